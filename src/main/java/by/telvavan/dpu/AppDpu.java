/*
 * Starts the desktop application: loads the configuration and saves it again at JVM exit,
 * optionally enforces a single running instance, applies FlatLaf themes, font and locale, then
 * builds and shows the main window. Launch requests from later instances that arrive before the
 * controller exists are queued in pendingLaunches and replayed after show; later ones go straight
 * to controller.runApp. Both static fields are shared with the listener thread under the AppDpu
 * class lock.
 */
package by.telvavan.dpu;

import by.telvavan.dpu.config.ConfigurationPersister;
import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.controller.MainController;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.util.InterProcessCommunicationUtil;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.fonts.roboto.FlatRobotoFont;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.formdev.flatlaf.util.FontUtils;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDpu {
    private static final Logger log = LoggerFactory.getLogger(AppDpu.class);
    /**
     * Null until the window is built; the listener reads it only after pendingLaunches is null,
     * which happens after this is assigned.
     */
    protected static MainController controller;
    /**
     * Becomes null once queued launches are replayed; the listener uses that to choose between
     * queuing a request and running it directly.
     */
    private static List<Runnable> pendingLaunches = new ArrayList<>();
    protected static final String DEFAULT_THEME = "com.formdev.flatlaf.FlatLightLaf";

    public static void main(String[] args) {

        System.setProperty("jna.encoding", "UTF-8");
        if (PlatformService.getInstance().isLinux())
            JFrame.setDefaultLookAndFeelDecorated(true);



        //загружаем конфигурацию, дабы не забыть сохранить в случае чего и задаём сохранение конфигурации при выходе
        ConfigurationPersister persister = ConfigurationPersisterService.getInstance().get();
        Configuration configuration = persister.load();
        // Saves this same object, so later changes to it, such as the fallback look and feel
        // below, are persisted at exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            persister.save(configuration);
        }));
        PreferencesService.getInstance().setConfiguration(configuration);
        //разрешена работа единственного экземпляра -> готовимся к открытке последующих экземпляров;
        if ("true".equals(configuration.getPreferences().get(Constants.SINGLE_INSTANCE))) {
            new InterProcessCommunicationUtil();
            // If listen throws, this process forwards its own arguments to the running instance
            // and exits with status 0 before creating any window.
            try {
                InterProcessCommunicationUtil.listen(receivedArgs -> {
                    synchronized (AppDpu.class) {
                        if (pendingLaunches != null) {
                            pendingLaunches.add(() -> controller.runApp(receivedArgs));
                            return;
                        }
                    }
                    controller.runApp(receivedArgs);
                });
            } catch (Exception notTheFirstInstanceException) {
                log.warn(notTheFirstInstanceException.getMessage(), notTheFirstInstanceException);
                InterProcessCommunicationUtil.send(args);
                System.exit(0);
            }
        }

        try {
            FlatLaf.registerCustomDefaultsSource("com.formdev.flatlaf.custom");
            FlatLightLaf.installLafInfo();
            FlatDarkLaf.installLafInfo();
            FlatMacDarkLaf.installLafInfo();
            FlatMacLightLaf.installLafInfo();
            FlatDarculaLaf.installLafInfo();
            FlatIntelliJLaf.installLafInfo();
            FlatRobotoFont.install();
            UIManager.put("defaultFont", FontUtils.getCompositeFont(FlatRobotoFont.FAMILY, Font.PLAIN,
                    Integer.valueOf(configuration.getPreferences().get(Constants.GUI_FONT_SIZE))));
            // Only a class name containing flatlaf is used; a stored Metal class name, for
            // example, falls back to FlatLightLaf.
            UIManager.setLookAndFeel(configuration.getLookAndFeel().contains("flatlaf") ? configuration.getLookAndFeel() : DEFAULT_THEME);
        } catch (Exception e) {
            log.error("Error UIManager!", e);
            UIManager.put("swing.boldMetal", Boolean.FALSE);
            configuration.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }


        try {
            // Region is always RU; a malformed language throws and the default locale stays
            // unchanged.
            Locale locale = new Locale.Builder().setLanguage(configuration.getPreferences().getOrDefault(Constants.DPU_LOCALE, "ru"))
                    .setRegion("RU").build();
            Locale.setDefault(locale);
        } catch (Exception e) {
            log.error("Error set Locale!", e);
        }

        //создание окна
        controller = new MainController(configuration);
        controller.show();
        List<Runnable> launches;
        // Each request is either queued before this swap and replayed below, or sees null and runs
        // directly, so none is lost or run twice.
        synchronized (AppDpu.class) {
            launches = pendingLaunches;
            pendingLaunches = null;
        }
        launches.forEach(Runnable::run);

        if (log.isDebugEnabled()) {
            System.getProperties().forEach((k, v) -> {
                log.debug("{}: {}", k.toString(), v.toString());
            });
        }
    }
}
