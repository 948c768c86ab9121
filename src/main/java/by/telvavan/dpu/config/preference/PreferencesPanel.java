package by.telvavan.dpu.config.preference;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;

/**
 * PreferencesPanel is used to define panels shown in Preferences
 * dialog.
 *
 */
public interface PreferencesPanel {

  /**
   * Gets preference specific preference details group title.
   * @return preference group title
   */
  public String getPreferencesGroupTitle();

  /**
   * Gets preference specific preference details panel title.
   * @return preference details panel title
   */
  public String getPreferencesPanelTitle();

  /**
   * Gets preference panel.
   *
   * @return actual instance of preference JPanel
   */
  public JComponent getPanel();

  /**
   * Init preference panel
   *
   * @param errorBackgroundColor background color used for invalid values
   */
  public void init(Color errorBackgroundColor);

  /**
   * Determines whether the preference provider should be shown and used if activated.
   *
   * @return true if enabled
   */
  public boolean isActivated();

  /**
   * Loads stored preferences into the panel.
   *
   * @param preferences the preferences to load
   */
  public void loadPreferences(Map<String, String> preferences);

  /**
   * Saves preference values from the panel to the provided map.
   *
   * @param preferences Map with all preferences
   */
  public void savePreferences(Map<String, String> preferences);

  /**
   * Gets true if preferences values in the panel are valid.
   *
   * @return true if valid
   */
  public boolean arePreferencesValid();

  /**
   * Adds preference panel change listener.
   *
   * @param listener the listener to add
   */
  public void addPreferencesChangeListener(PreferencesPanelChangeListener listener);

  /**
   * Preferences panel change listener.
   */
  public static interface PreferencesPanelChangeListener {

    /**
     * Called when panel changes
     *
     * @param panel the panel changed
     */
    public void preferencesPanelChanged(PreferencesPanel panel);
  }
}
