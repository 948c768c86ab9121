/*
 * Stores files as Base64 text in the portal_file_storage table and reads them back, using the
 * shared connection from DataSource. save(File) reads the file's bytes, encodes them, inserts a
 * row, commits and returns the generated id. save(Map) inserts strings that are already encoded
 * and maps each caller key to its new row id. getFile(package) decodes the stored text into a zip
 * file under the working directory. getFile(int) returns the raw Base64 text. The type parameter
 * only constrains which packages getFile accepts.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRepository<T extends AbstractPu> {

    private static final Logger log = LoggerFactory.getLogger(FileRepository.class);


    public Integer save(File file) throws SQLException, IOException {

        try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement("INSERT INTO portal_file_storage (data) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            // The whole file is read into memory and stored as one Base64 string, about four
            // thirds the size of the raw bytes.
            preparedStatement.setString(1,Base64.encodeBase64String(Files.readAllBytes(file.toPath())));
            preparedStatement.executeUpdate();
            // Commits before reading the generated keys. The key is read from the statement, which
            // is still open inside the try block.
            DataSource.getInstance().getConnection().commit();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Each entry is inserted and committed on its own. An entry that fails is logged and left out,
     * so the returned map can have fewer keys than the input.
     */
    public Map<Integer,Integer> save(Map<Integer,String> portalFiles) {
        Map<Integer,Integer> mappingId = new HashMap<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        portalFiles.keySet().forEach(f -> {
            try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO portal_file_storage (data) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
                preparedStatement.setString(1, portalFiles.get(f));
                preparedStatement.executeUpdate();
                connection.commit();
                ResultSet rs = preparedStatement.getGeneratedKeys();
                rs.next();
                // Keys are the caller's map keys and values are the new row ids. For example,
                // input {7 → text} might return {7 → 42}.
                mappingId.put(f, rs.getInt(1));
            } catch (Exception e) {
                log.error(e.getMessage(),e);
            }
        });
        return mappingId;
    }

    public File getFile(AbstractPackage<T> abstractPackage) throws SQLException, IOException {
        try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement("SELECT data FROM portal_file_storage WHERE id=?")) {
            preparedStatement.setInt(1, abstractPackage.getFileId());
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                byte[] data = Base64.decodeBase64(resultSet.getString("data"));
                // The path is user.dir/tmp/<name>.zip. For a package named "p1" that is
                // tmp/p1.zip, which is overwritten on each call.
                File file = new File(System.getProperty("user.dir") + File.separator + "tmp" + File.separator + abstractPackage.getName() + ".zip");
                FileUtils.writeByteArrayToFile(file, data);
                return file;
            }
            // null means no row has the package's file id.
            return null;
        }
    }

    /**
     * Returns the stored text undecoded, or null when no row has the id.
     */
    public String getFile(int id) throws SQLException {
        try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement("SELECT data FROM portal_file_storage WHERE id=?")) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString("data");
            }
            return null;
        }
    }
}
