/*
 * Runs startup tasks through a lazily created singleton. relocateData finds a file named "config"
 * in the working directory, reads it as JSON database settings or else as a plain database path,
 * passes the result to DataSource, and then deletes the file. checkUpdates reads the request
 * frequency from preferences and sleeps one hour divided by that value per pass, until the value
 * reads as zero.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataBaseSetting;
import by.telvavan.dpu.database.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnstartService {
    /**
     * Volatile so that a thread reading the field outside the lock sees a fully constructed
     * instance.
     */
    private static volatile OnstartService instance;
    private final static Logger log = LoggerFactory.getLogger(OnstartService.class);

    private OnstartService() {
    }

    public static OnstartService getInstance() {
        // Copying to a local means the volatile field is read once on the common path where the
        // instance already exists.
        OnstartService localInstance = instance;
        if (localInstance == null) {
            synchronized (OnstartService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OnstartService();
                }
            }
        }
        return localInstance;
    }

    public void relocateData() {
        final File appRoot = new File(System.getProperty("user.dir"));
        // Because && binds tighter than ||, this runs when the working directory has at least one
        // entry, or when no datasource database preference is set.
        if (appRoot.isDirectory() && appRoot.listFiles() != null && Objects.requireNonNull(appRoot.listFiles()).length != 0 || !Objects.nonNull(PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.database"))) {
            File file = Arrays.stream(Objects.requireNonNull(appRoot.listFiles()))
                    .filter(f -> "config".equalsIgnoreCase(f.getName())).findFirst().orElse(null);
            if (file != null) {
                DataBaseSetting dataBaseSetting = null;
                try {
                    //--настройки в формате JSON
                    dataBaseSetting = new ObjectMapper().readValue(file, DataBaseSetting.class);
                } catch (Throwable e) {
                    //--старый формат: файл содержит путь к базе данных
                    try {
                        // Reached when the JSON read fails; the legacy format is the file's whole
                        // text taken as a database path.
                        if (file.exists()) {
                            String currentPath = new String(Files.readAllBytes(file.toPath()));
                            dataBaseSetting = new DataBaseSetting();
                            dataBaseSetting.setUseExternalSqLite(StringUtils.isNotBlank(currentPath));
                            if (dataBaseSetting.isUseExternalSqLite()) {
                                // Any path starting with "data" is replaced whole, so
                                // "data/old.db" becomes "data/data.db".
                                if (currentPath.startsWith("data")) {
                                    currentPath = "data" + File.separator + "data.db";
                                }
                                // The data directory is created even when the path points
                                // elsewhere, and an empty database file is created if none exists.
                                if (!Paths.get("data").toFile().isDirectory())
                                    Files.createDirectories(Paths.get("data"));
                                if (!Paths.get(currentPath).toFile().exists())
                                    Files.createFile(Paths.get(currentPath));
                            }
                            dataBaseSetting.setSqliteFilePath(Paths.get(currentPath).toFile().getAbsolutePath());
                        } else {
                            DataSource.getInstance().setDefaultConfig();
                        }
                    } catch (Exception e1) {
                        log.error(e1.getMessage(), e1);
                    }
                }
                try {
                    // The connection is opened and closed at once so that the new settings are
                    // tried straight away and any failure is shown in the dialog.
                    DataSource.getInstance().updateSettings(dataBaseSetting);
                    DataSource.getInstance().getConnection().close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Что-то пошло не так при переносе файла конфигурации", e);
                }
                try {
                    // The config file is deleted whatever the migration outcome, so the migration
                    // is not repeated on a later start.
                    file.delete();
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public void checkUpdates() {
        final Runnable runnable = () -> {
            log.trace("run checkUpdates");
            while (true) {
                long count = 0;
                try {
                    // A missing or non-numeric value makes parseLong throw, which leaves count at
                    // 0 and ends the loop.
                    count = Long.parseLong(PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.requestFrequency"));
                } catch (NumberFormatException e) {
                    log.error(e.getMessage());
                }
                if (count == 0) {//если пользователь отключит проверку
                    break;
                } else {
                    // Checks per hour become milliseconds per pass, e.g. 4 gives 3600000 / 4 =
                    // 900000 ms, 15 minutes.
                    count = 3600000 / count; //1 час в милиссекундах
                }
                try {
                    Thread.sleep(count);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        };
        // run() executes the loop on the calling thread, so this method returns only once the
        // frequency reads as zero.
        runnable.run();
    }

}
