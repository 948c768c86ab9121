/*
 * Stores files as Base64 text in the portal_file_storage table and restores them to disk. save
 * reads a whole file, encodes it, inserts it and returns the generated row id. getFile later finds
 * that row through a package's file id and writes the decoded bytes to a zip file under the
 * working directory's tmp folder.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.util.DataSource;
import by.telvavan.ssf.flk.domain.pack.AbstractPackage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import static java.sql.Statement.RETURN_GENERATED_KEYS;

public class FileRepository {

    public Integer save(File file) throws SQLException, IOException {

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    "INSERT INTO portal_file_storage (data) VALUES (?)",
                    RETURN_GENERATED_KEYS);

            // The whole file is read into memory and encoded as one string, so the column holds
            // the full content.
            preparedStatement.setString(1, Base64.encodeBase64String(Files.readAllBytes(file.toPath())));

            preparedStatement.executeUpdate();

            // The commit happens before the generated key is read, and the key is then taken from
            // the same statement.
            DataSource.getInstance().getConnection().commit();

            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            return rs.getInt(1);

        } catch (Exception e) {
           throw e;
        } finally {

            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
    }


    public File getFile(AbstractPackage abstractPackage) throws SQLException, IOException {

        try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement("SELECT data FROM portal_file_storage WHERE id=?")) {
            preparedStatement.setInt(1, abstractPackage.getFileId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (resultSet.next()) {

                    byte[] data = Base64.decodeBase64(resultSet.getString("data"));
                    // The target is <working dir>/tmp/<package name>.zip, so a package named pack1
                    // gives tmp/pack1.zip, and an existing file with that name is overwritten.
                    File file = new File(System.getProperty("user.dir") + File.separator + "tmp" + File.separator + abstractPackage.getName()+".zip");
                    FileUtils.writeByteArrayToFile(file, data);
                    return file;
                }
            }
        }

        // When no row is stored for the file id, the result is null rather than an exception.
        return null;
    }
}
