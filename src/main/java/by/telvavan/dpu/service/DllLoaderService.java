/*
 * Lazily created singleton that, on Windows only, copies a native library bundled per CPU
 * architecture into a local dll folder and loads it. On other platforms, constructing the instance
 * does nothing.
 */
package by.telvavan.dpu.service;

import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DllLoaderService {

    private static final Logger log = LoggerFactory.getLogger(DllLoaderService.class);

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile DllLoaderService instance;

    private DllLoaderService() {
        if (Platform.isWindows()) {
            copyAndLoadDll();
        }
    }

    /**
     * The first caller pays for the copy and load; later callers read the local copy without
     * locking.
     */
    public static DllLoaderService getInstance() {
        DllLoaderService localInstance = instance;
        if (localInstance == null) {
            synchronized (DllLoaderService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DllLoaderService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Copies the bundled win32-ARCH/checklib.dll resource to dll/checklib.dll and loads it.
     */
    private void copyAndLoadDll() {
        // A relative path, so it resolves against the process working directory.
        String pathDll = "dll" + File.separator + "checklib.dll";
        try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("win32-" + Platform.ARCH + "/checklib.dll")) {
            File dest = new File(pathDll);

            // mkdir creates only one level, which suffices for the single dll directory.
            if (!dest.getParentFile().exists()) { // create destination directory
                dest.getParentFile().mkdir();
            }
            // REPLACE_EXISTING overwrites a copy left by an earlier run.
            long sizeDll = Files.copy(resourceAsStream, Paths.get(pathDll), StandardCopyOption.REPLACE_EXISTING);
            log.trace("load " + pathDll + " size=" + sizeDll);

        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            // Placed in finally, so loading is attempted even when the copy failed and an earlier
            // copy is still on disk.
            System.loadLibrary("dll/checklib");
        }
    }
}
