/*
 * Checks the properties-file persister: load yields full defaults when the file is missing or any
 * value in it cannot be read, and a saved configuration loads back with its preferences, look and
 * feel and window geometry.
 */
package by.telvavan.dpu.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.model.Configuration;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesConfigurationPersisterTest {

    /**
     * A non-static field, so each test gets its own directory and starts without a file.
     */
    @TempDir
    Path dir;

    /**
     * The defaults: font size 13, empty provider path, light FlatLaf theme, window at 0,0 with the
     * default size, not maximized.
     */
    private void assertDefaults(Configuration configuration) {
        assertEquals("13", configuration.getPreferences().get(Constants.GUI_FONT_SIZE));
        assertEquals("", configuration.getPreferences().get(Constants.AVJCEPROV_PATH));
        assertEquals(FlatLightLaf.class.getName(), configuration.getLookAndFeel());
        assertEquals(new Point(0, 0), configuration.getMainWindowLocation());
        assertEquals(new Dimension(Constants.DEFAULT_WIDTH, Constants.DEFAULT_HEIGHT), configuration.getMainWindowSize());
        assertFalse(configuration.isMainWindowMaximize());
    }

    @Test
    void firstRunAndUnreadableFileGiveDefaults() throws Exception {
        Path file = dir.resolve(Constants.CONFIG_FILENAME);
        // No file yet, as on a first run.
        assertDefaults(new PropertiesConfigurationPersister(file).load());

        // The non-numeric window x makes the whole load fall back: the font size comes out 13, not
        // the 20 written.
        Files.writeString(file, "mainWindow.x=left\npreferences.DpuGuiPreferences.fontSize=20\n");
        assertDefaults(new PropertiesConfigurationPersister(file).load());
    }

    @Test
    void savedChangesSurviveRestart() {
        Path file = dir.resolve(Constants.CONFIG_FILENAME);
        Configuration configuration = new PropertiesConfigurationPersister(file).load();
        configuration.getPreferences().put(Constants.CLOSE_ON_ESC, "true");
        // A non-ASCII path has to survive the file's encoding.
        configuration.getPreferences().put("DpuGuiPreferences.workingDir", "/home/бухгалтер/дпу");
        // A null value is not written, so the loaded map has no such key at all.
        configuration.getPreferences().put(Constants.DB_HOST, null);
        configuration.setLookAndFeel(FlatDarkLaf.class.getName());
        // Negative coordinates are kept as they are.
        configuration.setMainWindowLocation(new Point(-8, 40));
        configuration.setMainWindowSize(new Dimension(1400, 900));
        configuration.setMainWindowMaximize(true);
        new PropertiesConfigurationPersister(file).save(configuration);

        Configuration loaded = new PropertiesConfigurationPersister(file).load();
        assertEquals("true", loaded.getPreferences().get(Constants.CLOSE_ON_ESC));
        assertEquals("/home/бухгалтер/дпу", loaded.getPreferences().get("DpuGuiPreferences.workingDir"));
        // A preference left untouched still loads with its default.
        assertEquals("13", loaded.getPreferences().get(Constants.GUI_FONT_SIZE));
        assertFalse(loaded.getPreferences().containsKey(Constants.DB_HOST));
        assertEquals(FlatDarkLaf.class.getName(), loaded.getLookAndFeel());
        assertEquals(new Point(-8, 40), loaded.getMainWindowLocation());
        assertEquals(new Dimension(1400, 900), loaded.getMainWindowSize());
        assertTrue(loaded.isMainWindowMaximize());
    }
}
