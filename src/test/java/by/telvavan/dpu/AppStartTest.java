/*
 * Checks two start paths: the full start of the main window on a fresh database, and the hand-over
 * of command-line arguments from a second instance to one already listening. The window test
 * deletes the database file, loads the configuration and opens the main controller. It then polls
 * with waitFor until the window shows, dismisses the payer dialog a fresh database raises, and
 * reads the menu bar on the event thread. The second test listens and sends within one process and
 * waits on a future for what arrives.
 */
package by.telvavan.dpu;

import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.controller.MainController;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.util.InterProcessCommunicationUtil;
import by.telvavan.dpu.view.MainView;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the main window as AppDpu does (the working directory is a fresh folder, see the surefire
 * configuration), and hands arguments to a running instance.
 */
class AppStartTest {

    @Test
    void mainWindowStartsWithMenusTitleAndFreshDatabase() throws Exception {
        // Removing the file makes the start create the database anew, which the isFile check at
        // the end relies on; deleteIfExists does not fail when there is no file.
        Files.deleteIfExists(Paths.get("data", "data.db"));
        Configuration configuration = ConfigurationPersisterService.getInstance().get().load();
        // The loaded configuration is put into preferences before the controller is built, so code
        // that reads preferences sees the same values.
        PreferencesService.getInstance().setConfiguration(configuration);
        new MainController(configuration).show();

        waitFor(() -> MainView.getMain() != null && MainView.getMain().isShowing());
        // a fresh database has no payer, so the start asks for one; closing the dialog goes on with the start
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
                && "Добавить организацию".equals(((JDialog) w).getTitle())));
        // This disposes every showing dialog in a task run later on the event thread, without the
        // test thread waiting for it.
        SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .forEach(Window::dispose));
        // The title proves the start went on past the dialog: with no payer chosen it is this text
        // followed by the program version.
        waitFor(() -> ("Не выбран плательщик " + DpuVersionService.getInstance().getVersion()).equals(MainView.getMain().getTitle()));

        List<String> menus = new ArrayList<>();
        // Swing components are read on the event thread, and invokeAndWait makes sure the list is
        // filled before the assertion reads it.
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = MainView.getMain().getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus.add(bar.getMenu(i).getText());
            }
        });
        // containsAll accepts extra menus and any order; the message lists the menus found.
        assertTrue(menus.containsAll(Arrays.asList("Справочники", "Сервис", "Настройки", "Справка")), menus.toString());
        assertTrue(new File("data/data.db").isFile());
        JFrame main = MainView.getMain();
        // Disposing the window keeps it from outliving the test.
        SwingUtilities.invokeAndWait(main::dispose);
    }

    @Test
    void secondInstanceHandsItsArgumentsToTheFirst() throws Exception {
        CompletableFuture<String[]> received = new CompletableFuture<>();
        // The listener is registered before the send so the message has a receiver; complete fills
        // the future with the array received.
        InterProcessCommunicationUtil.listen(received::complete);
        InterProcessCommunicationUtil.send(new String[]{"pack.txt", "-x"});
        // The timed get fails the test instead of hanging if nothing arrives; the values and their
        // order must match.
        assertArrayEquals(new String[]{"pack.txt", "-x"}, received.get(10, TimeUnit.SECONDS));
    }

    /**
     * Polls every 200 ms for up to 60 s and fails with "timed out" once the deadline passes with
     * the condition still false; a condition that is already true returns at once.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }
}
