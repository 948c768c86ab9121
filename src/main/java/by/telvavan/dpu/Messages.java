package by.telvavan.dpu;

import java.util.ResourceBundle;

/**
 * Texts of the user interface, read from the messages bundle on the classpath.
 */
public class Messages {

    public static final String BUNDLE_NAME = "messages";

    private Messages() {
    }

    public static String getString(String key) {
        return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    }
}
