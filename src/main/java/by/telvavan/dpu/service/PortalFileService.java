/*
 * Stores files and reads back a package's file through one FileRepository, checking the package's
 * file id and name before reading and wrapping read failures in DatabaseException.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.database.repository.FileRepository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class PortalFileService<T extends AbstractPu> {

    private final FileRepository<T> fileRepository = new FileRepository<>();

    public PortalFileService() {
    }

    /**
     * Returns the repository's Integer result; IO and SQL exceptions pass straight to the caller.
     */
    public Integer saveFile(File file) throws IOException, SQLException {
        return fileRepository.save(file);
    }

    public File getFile(AbstractPackage<T> abstractPackage) throws DatabaseException {
        // These checks run before the try block, so their IllegalArgumentException reaches the
        // caller unwrapped.
        if (abstractPackage.getFileId() == null) {
            throw new IllegalArgumentException("No file id!");
        }
        if (StringUtils.isBlank(abstractPackage.getName())) {
            throw new IllegalArgumentException("No package name!");
        }
        try {
            return fileRepository.getFile(abstractPackage);
        } catch (Exception exception) {
            throw new DatabaseException(exception);
        }
    }
}
