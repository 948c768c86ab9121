/*
 * Connects the main window to its dialog controllers and keeps window geometry and preferences in
 * one shared Configuration. The constructor builds MainView with menu handlers. show registers the
 * configuration with PreferencesService and loads the provider. It then queues two event-thread
 * tasks: the first shows the window, the second builds the dialog controllers and attaches the
 * frame listener. If enabled, it also schedules an update check. The preferences dialog's callback
 * goes through getPreferences, which saves the configuration and passes the preferences back to
 * the view. MainFrameListener writes the frame's location, size and maximize flag into the same
 * Configuration object.
 */
package by.telvavan.dpu.controller;

import by.telvavan.dpu.api.API;
import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.config.preference.PreferencesPanelService;
import by.telvavan.dpu.feature.PreferencesChangeListener;
import by.telvavan.dpu.jce.LegacyDynamicLoader;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.UpdateService;
import by.telvavan.dpu.util.SwingUtil;
import by.telvavan.dpu.view.MainView;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements API {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * The same instance is handed to MainView, PreferencesService, the preferences dialog and
     * MainFrameListener, so changes made by any of them are seen by all and are saved together.
     */
    protected Configuration configuration;
    protected MainView mainView;
    protected PreferencesController preferencesController;
    protected AboutController aboutController;
    protected LicenseController licenseController;
    protected ChangeController changeController;

    /**
     * Two threads, so scheduled background tasks such as the delayed update check do not wait on
     * each other.
     */
    protected ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    public MainController(Configuration configuration) {
        this.configuration = configuration;
        // These handlers use controllers that the queued task in show creates. Until that task
        // has run, those fields are null.
        mainView = new MainView(configuration
                , e -> onPreferences()
                , e -> onLicense()
                , e -> onAbout()
                
        );

    }

    public void show() {

        PreferencesService.getInstance().setConfiguration(configuration);

        // The provider path comes from the preferences map and is loaded before any window is
        // shown.
        LegacyDynamicLoader.dynamicLoaderAvJCEProv(configuration.getPreferences().get("DpuGuiPreferences.AvJceProvPath"));
        SwingUtil.invokeLater(() -> {
            log.trace("mainWindowSize: {}", configuration.getMainWindowSize());
            mainView.show(configuration.getMainWindowLocation(), configuration.getMainWindowSize(), configuration.isMainWindowMaximize(),
                    Boolean.parseBoolean(configuration.getPreferences().getOrDefault("DpuGuiPreferences.showSystemTray", "false")));
        });
        // Views are built once the main frame exists
        SwingUtil.invokeLater(() -> {
            // Queued on the event thread after the show call, so the frame exists before getMain is read.
            JFrame mainFrame = MainView.getMain();
            preferencesController = new PreferencesController(configuration, mainFrame,
                    PreferencesPanelService.getInstance().getProviders());
            licenseController = new LicenseController(mainFrame);
            changeController = new ChangeController(mainFrame);
            aboutController = new AboutController(mainFrame);
            // Added only after the frame exists. Moves or resizes before this point are not
            // written back to the configuration.
            mainFrame.addComponentListener(new MainFrameListener(configuration));
        });

        // Only the exact string "true" enables the check. A missing key falls back to "false".
        if ("true".equals(PreferencesService.getInstance().getConfiguration().getPreferences().getOrDefault("DpuGuiPreferences.updateOnstart", "false"))) {
            // Runs on the executor after 10000 ms (10 seconds), off the event thread, so startup
            // is not held up by the check.
            executor.schedule(() -> {
                new UpdateService().checkForUpdate(false);
            }, 10000, TimeUnit.MILLISECONDS);
        }
    }

    protected void onPreferences() {
        // The view is handed a callback. When it runs, getPreferences saves the configuration, and
        // the returned map is pushed to the main view.
        preferencesController.show(() -> mainView.preferencesChanged(getPreferences()));
    }

    protected void onChange() {
        log.trace("onChange");
        changeController.show();
    }

    protected void onAbout() {
        log.trace("onAbout");
        aboutController.show();
    }

    protected void onLicense() {
        licenseController.show();
    }

    /**
     * Notifies a page only when the preferences map's hashCode differs from the one stored on that
     * page. On the first call the stored property is null, so the page is always notified. Later
     * calls with an unchanged map do nothing, because the new hash equals the stored one.
     */
    protected void checkPreferencesChange(JComponent page) {
        if (page instanceof PreferencesChangeListener) {
            Map<String, String> preferences = configuration.getPreferences();
            Integer currentHashcode = preferences.hashCode();
            Integer lastHashcode = (Integer) page.getClientProperty("preferences-hashCode");
            if (!currentHashcode.equals(lastHashcode)) {
                ((PreferencesChangeListener) page).preferencesChanged(preferences);
                page.putClientProperty("preferences-hashCode", currentHashcode);
            }
        }
    }

    /**
     * Keeps the configuration in step with the frame, so the next show call can restore the window
     * from the stored location, size and maximize flag.
     */
    protected class MainFrameListener extends ComponentAdapter {

        protected Configuration configuration;

        public MainFrameListener(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            JFrame mainFrame = MainView.getMain();
            // Both the horizontal and vertical maximized bits must be set. While maximized, only
            // the flag is stored, so the saved location stays the last unmaximized position.
            if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
                configuration.setMainWindowMaximize(true);
            } else {
                configuration.setMainWindowLocation(mainFrame.getLocation());
                configuration.setMainWindowMaximize(false);
            }
        }

        @Override
        public void componentResized(ComponentEvent e) {
            JFrame mainFrame = MainView.getMain();
            if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
                configuration.setMainWindowMaximize(true);
            } else {
                // As with moves, the size is stored only in the normal state. Restoring from
                // maximized therefore uses the last normal size.
                configuration.setMainWindowSize(mainFrame.getSize());
                configuration.setMainWindowMaximize(false);
            }
        }
    }

    @Override
    public Map<String, String> getPreferences() {
        // The look-and-feel is copied from the preferences map into its own configuration field
        // before the save.
        configuration.setLookAndFeel(configuration.getPreferences().get("DpuGuiPreferences.lookAndFeel"));
        configuration.setPreferences(configuration.getPreferences());
        PreferencesService.getInstance().setConfiguration(configuration);
        // Writes the whole configuration, window geometry included, through the persister that the
        // service returns.
        ConfigurationPersisterService.getInstance().get().save(configuration);
        return configuration.getPreferences();
    }

    /**
     * Only logs each argument at debug level; nothing else is done with them.
     */
    public void runApp(String[] args) {
        for (String path :
                args) {
            log.debug(path);
        }
    }
}
