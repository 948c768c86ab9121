package by.telvavan.ssf.flk.service;

import by.telvavan.ssf.flk.models.directory.Directories;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The directories the checks read (okig codes, grounds of dismissal, ranks). The program records
 * them from the database into a file, and every instance reads them back from there.
 */
public class DirectoryInstance {

    private static final Logger log = LoggerFactory.getLogger(DirectoryInstance.class);
    private static final File FILE = new File("data", "directories.json");
    private static volatile DirectoryInstance instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private volatile Directories directories = new Directories();

    private DirectoryInstance() {
        reloadDirectories();
    }

    public static DirectoryInstance getInstance() {
        DirectoryInstance localInstance = instance;
        if (localInstance == null) {
            synchronized (DirectoryInstance.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DirectoryInstance();
                }
            }
        }
        return localInstance;
    }

    /**
     * Never null; before anything is recorded the lists are empty.
     */
    public Directories getDirectories() {
        return directories;
    }

    public void recordFileDirectories(Directories snapshot) {
        try {
            FILE.getAbsoluteFile().getParentFile().mkdirs();
            mapper.writeValue(FILE, snapshot);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Keeps the directories already loaded when the file is missing or unreadable.
     */
    public void reloadDirectories() {
        if (!FILE.exists()) {
            return;
        }
        try {
            directories = mapper.readValue(FILE, Directories.class);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }
}
