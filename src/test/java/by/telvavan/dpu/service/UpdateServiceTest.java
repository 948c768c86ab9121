/*
 * Runs UpdateService.checkForUpdate against a PortalStub whose reported version each test sets,
 * and checks the question or error label that results. Setup shows an 800 by 600 frame and puts it
 * into MainView's private static main-frame field. question stores the server URL in the
 * preferences, queues the check on the event thread without waiting, and returns the message that
 * Gui.answer reads from the dialog after closing it. The down-server test starts and then stops a
 * server, so its port is known but nothing listens on it.
 */
package by.telvavan.dpu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.Gui;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.stub.PortalStub;

import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Файл → Проверить обновления against the update server's stand-in (stubs' PortalStub).
 */
class UpdateServiceTest {

    private static PortalStub server;

    @BeforeAll
    static void mainWindowAndServer() throws Exception {
        server = new PortalStub(0);
        server.start();
        PreferencesService.getInstance().setConfiguration(new Configuration());
        JFrame main = new JFrame("ДПУ 3.0");
        Field frame = MainView.class.getDeclaredField("mainJFrame");
        frame.setAccessible(true);
        // mainJFrame is a private static field, so it is set by reflection with a null receiver.
        frame.set(null, main);
        // The size and visibility are set on the event thread, and invokeAndWait returns only once
        // the frame is shown.
        SwingUtilities.invokeAndWait(() -> {
            main.setSize(800, 600);
            main.setVisible(true);
        });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the menu item's action on the event thread and gives the question it asks, left unanswered. */
    private static String question(String url) throws Exception {
        PreferencesService.getInstance().getConfiguration().getPreferences().put("UpdatePreferences.urlUpdate", url);
        // invokeLater is used because a modal dialog raised on the event thread would hold an
        // invokeAndWait caller until it closes, and the test thread must stay free to answer it.
        SwingUtilities.invokeLater(() -> new UpdateService().checkForUpdate(true));
        return Gui.answer(JOptionPane.CLOSED_OPTION);
    }

    @Test
    void sameVersionOffersToUpdateAgain() throws Exception {
        // With no version set on the server, the question names the program's own version and
        // offers to update again.
        server.setVersion(null);
        assertEquals("Программа \"Ввод ДПУ\" уже обновлена до версии " + DpuVersionService.getInstance().getVersion()
                + ". \nХотите обновить повторно?", question("http://127.0.0.1:" + server.getPort()));
    }

    @Test
    void newerVersionOffersToLoadIt() throws Exception {
        server.setVersion("99.0.0");
        // This URL ends in a slash while the other test's URL does not; both reach the same
        // server.
        assertEquals("Загрузить 'Ввод ДПУ' версии 99.0.0 ?", question("http://127.0.0.1:" + server.getPort() + "/"));
    }

    @Test
    void serverDownGivesAnUpdateErrorToast() throws Exception {
        PortalStub down = new PortalStub(0);
        down.start();
        // After stop, the port it held is used as a server that refuses connections.
        down.stop();
        PreferencesService.getInstance().getConfiguration().getPreferences().put("UpdatePreferences.urlUpdate", "http://127.0.0.1:" + down.getPort());
        // No modal question is expected here, so invokeAndWait can return once the check has run.
        SwingUtilities.invokeAndWait(() -> new UpdateService().checkForUpdate(true));
        // waitFor polls until the search finds a label with the error text, and that label must be
        // showing.
        assertTrue(Gui.waitFor(() -> Gui.all(MainView.getMain(), JLabel.class).stream()
                .filter(label -> "Ошибка обновления".equals(label.getText())).findFirst().orElse(null)).isShowing());
    }
}
