/*
 * Shows four checkboxes for application-wide options and maps each one to a "true" or "false"
 * preference string. The dialog calls loadPreferences to fill the boxes from the stored map and
 * savePreferences to write them back. Both methods consult the data source's database setting, so
 * the archive option is offered and stored only when isUseExternalPg is false. The panel ignores
 * change listeners and always reports itself valid, so its state is read only when saving.
 */
package by.telvavan.dpu.config.preference.provider;

import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.database.DataSource;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppSettingProvider is used to define panel used to setup AppSettingProvider preferences
 * in Preferences panel.
 *
 */

public class AppSettingProvider extends JPanel implements PreferencesPanel {

     private static final Logger log = LoggerFactory.getLogger(AppSettingProvider.class);

    protected JCheckBox singleInstanceTabsCheckBox = new JCheckBox("Запускать только один экземпляр");

    protected JCheckBox closeOnEscCheckBox = new JCheckBox("Закрывать диалоговые окна по Esc");

    protected JCheckBox showSystemTrayCheckBox = new JCheckBox("Показывать в системном трее");

    protected JCheckBox dataBaseArchiving = new JCheckBox("Архивировать базу данных (SQLite) перед выходом");


    /**
    * Creates a new instance.
    */
    public AppSettingProvider() {
        // One column with as many rows as components, so the checkboxes stack in the order they
        // are added below.
        super(new GridLayout(0, 1));
        add(singleInstanceTabsCheckBox);
        add(closeOnEscCheckBox);
        add(showSystemTrayCheckBox);
        add(dataBaseArchiving);
        log.trace("create AppSettingProvider");
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesGroupTitle() {
        return "Настройки программы";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesPanelTitle() {
        return "";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public JComponent getPanel() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Color errorBackgroundColor) {
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean isActivated() {
        // The panel is offered on every platform except macOS, as reported by PlatformService.
        return !PlatformService.getInstance().isMac();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void loadPreferences(Map<String, String> preferences) {
        // Comparing against the literal "true" turns a missing key or any other value into an
        // unchecked box, e.g. both null and "TRUE" give false.
        singleInstanceTabsCheckBox.setSelected("true".equals(preferences.get("UIMainWindowPreferencesProvider.singleInstance")));
        closeOnEscCheckBox.setSelected("true".equals(preferences.get("UIMainWindowPreferencesProvider.closeOnESC")));
        showSystemTrayCheckBox.setSelected("true".equals(preferences.get("DpuGuiPreferences.showSystemTray")));
        dataBaseArchiving.setSelected("true".equals(preferences.get("DpuGuiPreferences.dataBaseArchiving")));
        // With isUseExternalPg set, the archive option is cleared and locked whatever the stored
        // value says. Otherwise it is re-enabled, in case an earlier load had locked it.
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()){
            dataBaseArchiving.setEnabled(false);
            dataBaseArchiving.setSelected(false);
        } else {
            dataBaseArchiving.setEnabled(true);
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void savePreferences(Map<String, String> preferences) {
        preferences.put("UIMainWindowPreferencesProvider.singleInstance",
                Boolean.toString(singleInstanceTabsCheckBox.isSelected()));
        preferences.put("UIMainWindowPreferencesProvider.closeOnESC", Boolean.toString(closeOnEscCheckBox.isSelected()));
        preferences.put("DpuGuiPreferences.showSystemTray", Boolean.toString(showSystemTrayCheckBox.isSelected()));
        // The archive key is skipped when isUseExternalPg is set, so whatever value the map
        // already holds for it is left as is instead of being overwritten by the disabled, cleared
        // checkbox.
        if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            preferences.put("DpuGuiPreferences.dataBaseArchiving", Boolean.toString(dataBaseArchiving.isSelected()));
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean arePreferencesValid() {
        // no additional check required
        return true;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void addPreferencesChangeListener(PreferencesPanelChangeListener listener) {
        // listener is not used
    }
}
