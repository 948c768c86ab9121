package by.telvavan.dpu.model;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.Messages;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings kept between runs: the preferences map, the look and feel and the main window geometry.
 * A new instance holds the defaults of a first run.
 */
@Getter
@Setter
public class Configuration {

    /**
     * The live map: callers put into it directly. Values may be null, so it is a HashMap.
     */
    private Map<String, String> preferences = new HashMap<>();

    private String lookAndFeel = FlatLightLaf.class.getName();

    private Point mainWindowLocation = new Point(0, 0);

    private Dimension mainWindowSize = new Dimension(Constants.DEFAULT_WIDTH, Constants.DEFAULT_HEIGHT);

    private boolean mainWindowMaximize;

    public Configuration() {
        // AppDpu parses the font size as an integer, and MainController hands the provider path
        // to Paths.get, so neither may be missing.
        preferences.put(Constants.GUI_FONT_SIZE, "13");
        preferences.put(Constants.AVJCEPROV_PATH, "");
    }

    /**
     * The same bundle as Messages. It is looked up on each call, because the default locale is set
     * after the configuration is loaded.
     */
    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(Messages.BUNDLE_NAME);
    }
}
