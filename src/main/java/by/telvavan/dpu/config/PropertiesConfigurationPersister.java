/*
 * Reading starts from a default Configuration and overlays the keys found in the file. Writing
 * fills a fresh Properties from every field and rewrites the whole file. Both methods are
 * synchronized on the instance, so a load and a save through one persister never overlap. A null
 * look and feel or preference is not written, so it comes back as its default.
 */
package by.telvavan.dpu.config;

import by.telvavan.dpu.model.Configuration;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the configuration in a UTF-8 properties file. Each preference is stored under
 * "preferences." plus its key, the other fields under their own keys.
 */
public class PropertiesConfigurationPersister implements ConfigurationPersister {

    private static final Logger log = LoggerFactory.getLogger(PropertiesConfigurationPersister.class);

    private static final String PREFERENCES = "preferences.";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String X = "mainWindow.x";
    private static final String Y = "mainWindow.y";
    private static final String WIDTH = "mainWindow.width";
    private static final String HEIGHT = "mainWindow.height";
    private static final String MAXIMIZE = "mainWindow.maximize";

    private final Path file;

    public PropertiesConfigurationPersister(Path file) {
        this.file = file;
    }

    /**
     * Never returns null: without a file, or with one that cannot be read, the defaults are
     * returned. Keys missing from the file keep their defaults.
     */
    @Override
    public synchronized Configuration load() {
        Configuration configuration = new Configuration();
        // A missing file is expected on first start, so it is logged at info and not treated as an
        // error.
        if (!Files.exists(file)) {
            log.info("{} not found, the default configuration is used", file.toAbsolutePath());
            return configuration;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            // The key "preferences.theme" becomes the preference "theme". Keys without the prefix
            // are read only by the lookups below, and any unknown key is ignored.
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(PREFERENCES)) {
                    configuration.getPreferences().put(key.substring(PREFERENCES.length()), properties.getProperty(key));
                }
            }
            // The current value is passed as the fallback, so an absent key keeps the default.
            configuration.setLookAndFeel(properties.getProperty(LOOK_AND_FEEL, configuration.getLookAndFeel()));
            Point location = configuration.getMainWindowLocation();
            // A non-numeric value such as "mainWindow.x=abc" makes parseInt throw
            // NumberFormatException. The catch below takes it, and then the whole configuration
            // falls back to defaults, not just this field.
            configuration.setMainWindowLocation(new Point(
                    Integer.parseInt(properties.getProperty(X, String.valueOf(location.x))),
                    Integer.parseInt(properties.getProperty(Y, String.valueOf(location.y)))));
            Dimension size = configuration.getMainWindowSize();
            configuration.setMainWindowSize(new Dimension(
                    Integer.parseInt(properties.getProperty(WIDTH, String.valueOf(size.width))),
                    Integer.parseInt(properties.getProperty(HEIGHT, String.valueOf(size.height)))));
            // An absent key gives null, which parseBoolean turns into false. Any text other than
            // "true", ignoring case, also gives false.
            configuration.setMainWindowMaximize(Boolean.parseBoolean(properties.getProperty(MAXIMIZE)));
            return configuration;
        } catch (IOException | RuntimeException e) {
            log.error("Error reading " + file.toAbsolutePath() + ", the default configuration is used", e);
            // A new object is returned so that values already applied before the failure, such as
            // preferences, are dropped.
            return new Configuration();
        }
    }

    /**
     * Writes every field. Preferences with a null value are left out, so they load as absent.
     */
    @Override
    public synchronized void save(Configuration configuration) {
        Properties properties = new Properties();
        new HashMap<>(configuration.getPreferences()).forEach((key, value) -> {
            // Properties is a Hashtable and rejects null values, so these entries are skipped.
            if (value != null) {
                properties.setProperty(PREFERENCES + key, value);
            }
        });
        if (configuration.getLookAndFeel() != null) {
            properties.setProperty(LOOK_AND_FEEL, configuration.getLookAndFeel());
        }
        properties.setProperty(X, String.valueOf(configuration.getMainWindowLocation().x));
        properties.setProperty(Y, String.valueOf(configuration.getMainWindowLocation().y));
        properties.setProperty(WIDTH, String.valueOf(configuration.getMainWindowSize().width));
        properties.setProperty(HEIGHT, String.valueOf(configuration.getMainWindowSize().height));
        properties.setProperty(MAXIMIZE, String.valueOf(configuration.isMainWindowMaximize()));
        // newBufferedWriter creates or truncates the file. A write failure is only logged, so the
        // caller is not told.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, "DPU 3.0");
        } catch (IOException e) {
            log.error("Error writing " + file.toAbsolutePath(), e);
        }
    }
}
