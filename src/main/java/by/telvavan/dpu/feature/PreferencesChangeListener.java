/*
 * Callback interface that receives preferences as a map of string keys to values.
 */
package by.telvavan.dpu.feature;

import java.util.Map;

public interface PreferencesChangeListener {
    void preferencesChanged(Map<String, String> preferences);
}
