/*
 * Declares one contract: read access to preferences as a string-to-string map.
 */
package by.telvavan.dpu.api;

import java.util.Map;

public interface API {

    Map<String, String> getPreferences();
}
