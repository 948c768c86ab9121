/*
 * Lazily created singleton that reports the application, updater and AvJCEProv versions plus OS
 * and Java details. determinateVersion fills the version fields from the classpath manifests, a
 * version.properties file under a path stored in preferences, and the manifest of bin/updater.jar.
 * getVersion and getAvJCEProvVersion trigger it while their value is empty. getUpdaterVersion and
 * isCorrectAvJCEProvVersion only read fields, so they give null or false until one of those
 * getters has run.
 */
package by.telvavan.dpu.util;

import by.telvavan.dpu.service.PreferencesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Используется для получения версии приложения, модуля обновления и окружения.
 */

public class DpuVersionService {

    private static final Logger log = LoggerFactory.getLogger(DpuVersionService.class);

    private static DpuVersionService instance;

    private String dpuVersion;

    private String updaterVersion;

    private String avJCEProvVersion = "";

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the recheck
     * inside the lock stops two threads from each creating an instance.
     */
    public static DpuVersionService getInstance() {
        DpuVersionService localInstance = instance;
        if (localInstance == null) {
            synchronized (DpuVersionService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DpuVersionService();
                }
            }
        }
        return localInstance;
    }

    private DpuVersionService() {

    }

    public String getVersion() {
        // hasText treats null as empty too, so each call retries the lookup until a version has
        // been found.
        if (!StringUtils.hasText(dpuVersion)) determinateVersion();
        return dpuVersion;
    }

    public String getUpdaterVersion() {
        return updaterVersion;
    }

    public String getOsVersion() {
        return System.getProperty("os.name") + "-" + System.getProperty("os.version");
    }

    public String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getJavaVmName() {
        return System.getProperty("java.vm.name");
    }

    public String getAvJCEProvVersion() {
        if (!StringUtils.hasText(avJCEProvVersion)) determinateVersion();
        return avJCEProvVersion;
    }

    public boolean isCorrectAvJCEProvVersion() {
        try {
            // Dots are removed before the number comparison: "1.4.3" becomes 143 and passes,
            // "1.4.2" becomes 142 and fails; null or non-numeric text ends in the catch and
            // returns false.
            return Integer.parseInt(avJCEProvVersion.replace(".", "")) > 142;
        } catch (Exception e) {
            return false;
        }
    }

    public String getUserAgent() {
        return "VvodDPU" + " " + getVersion() + ", " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION;
    }

    private void determinateVersion() {
        try {
            Enumeration<URL> enumeration = this.getClass().getClassLoader()
                    .getResources("META-INF/MANIFEST.MF");
            // The first manifest titled VvodDPU wins; manifests of other jars are skipped.
            while (enumeration.hasMoreElements()) {
                try (InputStream stream = enumeration.nextElement().openStream()) {
                    Manifest manifest = new Manifest(stream);
                    Attributes attributes = manifest.getMainAttributes();
                    String version = attributes.getValue("Implementation-Version");
                    String title = attributes.getValue("Implementation-Title");

                    if (version != null && title != null && title.equals("VvodDPU")) {
                        dpuVersion = version;
                        break;
                    }
                }
            }
            String versionProp = PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.AvJceProvPath") + File.separator + "version.properties";
            // A missing or unreadable file raises IOException, which skips the updater lookup and
            // the debug log; values set earlier stay.
            try (InputStream input = new FileInputStream(versionProp)) {
                Properties prop = new Properties();
                prop.load(input);
                // getProperty gives null when the key is absent, which leaves the field empty, so
                // the next getter call retries.
                avJCEProvVersion = prop.getProperty("AvJCEProv");
            }
            // Relative path, resolved against the process working directory.
            try (JarFile jarFile = new JarFile(new File("bin/updater.jar"))) {
                Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    Attributes mainAttributes = manifest.getMainAttributes();
                    updaterVersion = mainAttributes.getValue("Implementation-Version");
                }
            }
            log.debug("dpuVersion: {}, updaterVersion: {}, avJCEProvVersion: {}", dpuVersion, updaterVersion, avJCEProvVersion);
        } catch (IOException ignored) {

        }
    }

}
