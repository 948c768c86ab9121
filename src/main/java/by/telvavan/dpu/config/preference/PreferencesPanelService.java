/*
 * Builds the fixed set of preference panels behind one shared instance. Callers get the panels
 * through getProviders and filter or display them.
 */
package by.telvavan.dpu.config.preference;

import by.telvavan.dpu.config.preference.provider.AppSettingProvider;
import by.telvavan.dpu.config.preference.provider.DigitalSignatureProvider;
import by.telvavan.dpu.config.preference.provider.ThemeProvider;
import by.telvavan.dpu.config.preference.provider.UpdateCenterProvider;
import by.telvavan.dpu.config.preference.provider.WorkDirectoryProvider;

import java.util.Collection;
import java.util.List;

/**
 * Creates the panels of the preferences dialog, in the order they are shown.
 */
public class PreferencesPanelService {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final PreferencesPanelService instance = new PreferencesPanelService();

    private PreferencesPanelService() {
    }

    public static PreferencesPanelService getInstance() {
        return instance;
    }

    /**
     * Each call creates new panels.
     */
    public Collection<PreferencesPanel> getProviders() {
        // The argument order is the order the dialog shows the panels. List.of gives an
        // unmodifiable list, so callers cannot add or remove panels.
        return List.of(new AppSettingProvider(), new ThemeProvider(), new UpdateCenterProvider(),
                new WorkDirectoryProvider(), new DigitalSignatureProvider());
    }
}
