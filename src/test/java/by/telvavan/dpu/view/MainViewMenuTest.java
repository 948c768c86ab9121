/*
 * Drives the started main window through its menus and a home-panel button using the static Gui
 * helpers, after one static setup creates a SQLite file with a single payer and opens the main
 * controller. Every test shares that window and database, so none restarts the program. The title
 * showing the payer's name marks the program as ready. The archive tests read each written zip
 * back through payerIn and unzip, which open the extracted copy with the SQLite JDBC driver. The
 * help test finds the extracted change log through tempPdf by its modification time.
 */
package by.telvavan.dpu.view;

import static by.telvavan.dpu.Gui.all;
import static by.telvavan.dpu.Gui.answer;
import static by.telvavan.dpu.Gui.choose;
import static by.telvavan.dpu.Gui.dialog;
import static by.telvavan.dpu.Gui.menuItem;
import static by.telvavan.dpu.Gui.press;
import static by.telvavan.dpu.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.component.panel.data.PU1DataPanel;
import by.telvavan.dpu.controller.MainController;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.ssf.flk.models.Organization;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Справка, Сервис → Заархивировать базу and Файл → Выход menu items, a form button of the home panel and the
 * loader of a started program, with one payer in a fresh SQLite file (-Dssf.datasource) and archiving on exit switched on.
 */
class MainViewMenuTest {

    @TempDir
    static Path dir;

    /**
     * Order matters: the properties and preferences are set before the data source is initialised,
     * so it opens the file under dir with archiving on exit enabled. The payer is saved before the
     * controller shows the window, so a title containing its name shows the program has loaded it.
     */
    @BeforeAll
    static void startWithOnePayer() throws Exception {
        // Keeps FlatLaf file choosers as Swing components instead of native dialogs, so Swing
        // lookups from the test can reach them.
        System.setProperty("flatlaf.useSystemFileChooser", "false");
        System.setProperty("ssf.datasource", dir.resolve("data.db").toString());
        Configuration configuration = new Configuration();
        // This preference makes exit offer the archive copy that
        // exitWithArchivingWritesTheDatabaseZip accepts.
        configuration.getPreferences().put("DpuGuiPreferences.dataBaseArchiving", "true");
        PreferencesService.getInstance().setConfiguration(configuration);
        DataSource.getInstance().initDataSource();
        Organization organization = new Organization();
        organization.setName("ООО «Архив»");
        organization.setUnpFond("100000009");
        organization.setUnpTax("190000009");
        new OrganizationRepository().save(organization);

        new MainController(configuration).show();
        waitFor(() -> MainView.getMain() != null && MainView.getMain().getTitle().contains("ООО «Архив»"));
    }

    @Test
    void helpItemsOpenTheLicenceTheAboutBoxAndTheChangeLog() throws Exception {
        press(menuItem("Справка", "Пользовательское соглашение"));
        JDialog licence = dialog("Пользовательское соглашение");
        JEditorPane text = all(licence, JEditorPane.class).get(0);
        // The licence text fills in after the dialog appears, so the document length is polled
        // before the content is read.
        waitFor(() -> text.getDocument().getLength() > 0);
        assertTrue(text.getDocument().getText(0, text.getDocument().getLength()).contains("достоверность введённых сведений"));
        // Hiding each dialog on the event thread keeps it from being matched by the next dialog
        // lookup.
        SwingUtilities.invokeAndWait(() -> licence.setVisible(false));

        press(menuItem("Справка", "О программе"));
        JDialog about = dialog("О программе");
        SwingUtilities.invokeAndWait(() -> about.setVisible(false));

        // Moved one second back so a temp file whose timestamp is rounded down to whole seconds
        // still counts as written after the click.
        long start = System.currentTimeMillis() - 1000;
        press(menuItem("Справка", "Изменения в программе"));
        // The PDF written to the temp directory must match the bundled classpath resource byte for
        // byte.
        byte[] changeLog = getClass().getResourceAsStream("/change_log.pdf").readAllBytes();
        waitFor(() -> tempPdf(start).isPresent());
        assertArrayEquals(changeLog, Files.readAllBytes(tempPdf(start).get().toPath()));
    }

    @Test
    void formButtonOfTheHomePanelOpensTheForm() throws Exception {
        // the home panel is laid out after the title shows the payer
        JButton pu1 = waitFor(() -> all(MainView.getMain().getContentPane(), JButton.class).stream()
                .filter(b -> "Форма ПУ-1".equals(b.getText())).findFirst().orElse(null));
        // A MOUSE_CLICKED event reaches the button's mouse listeners, which doClick would not
        // fire; it is sent on the event thread at point (5,5) with a click count of 1.
        SwingUtilities.invokeLater(() -> pu1.dispatchEvent(new MouseEvent(pu1, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        waitFor(() -> !all(MainView.getMain().getContentPane(), PU1DataPanel.class).isEmpty());
    }

    /**
     * showLoader runs on the event thread through invokeAndWait with a job that throws. The test
     * passes only if the call returns within 30 seconds, and the preemptive timeout abandons the
     * waiting thread instead of hanging the run.
     */
    @Test
    void loaderOfAJobThatFailsCloses() {
        // as the screens run their jobs under the loader
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> SwingUtilities.invokeAndWait(() ->
                TaskLoader.showLoader(MainView.getMain(), () -> {
                    throw new IllegalStateException("the job failed");
                })));
    }

    @Test
    void archiveHoldsTheDatabaseWithThePayer() throws Exception {
        press(menuItem("Сервис", "Заархивировать базу"));
        choose(dir.toFile());
        // The archive name is the database file name, a dash, LocalDate's yyyy-MM-dd form of today
        // and .zip, inside the folder chosen above.
        File zip = dir.resolve("data.db-" + LocalDate.now() + ".zip").toFile();
        waitFor(zip::isFile);
        assertEquals("ООО «Архив»", payerIn(zip));
    }

    @Test
    void exitWithArchivingWritesTheDatabaseZip() throws Exception {
        // The exit archive goes to a fixed path relative to the working directory; deleting it
        // first means waitFor only sees the file written by this exit.
        File zip = new File("dataBaseArch", "database.zip");
        Files.deleteIfExists(zip.toPath());
        // checkExit turns System.exit into a SecurityException, so the JVM survives the Выход
        // item. The empty checkPermission keeps the installed manager from denying anything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            press(menuItem("Файл", "Выход"));
            // answer presses Да and returns the dialog's message: first the exit confirmation,
            // then the archive prompt enabled in setup.
            assertEquals("Вы желаете выйти из программы Ввод ДПУ 3.0?", answer("Да"));
            assertTrue(answer("Да").contains("Создать архивную копию базы данных?"));
            waitFor(zip::isFile);
            assertEquals("ООО «Архив»", payerIn(zip));
        } finally {
            // Restored in finally so an exit attempted later in the run is not blocked, even when
            // an assertion above fails.
            System.setSecurityManager(null);
        }
    }

    /**
     * Copies the zip's database into a fresh temp file in dir, retrying until the copy is
     * complete, then returns the first organization name read over JDBC, or null when the table
     * has no rows.
     */
    private static String payerIn(File zip) throws Exception {
        Path copy = Files.createTempFile(dir, "unzipped", ".db");
        // A zero length means the file exists but is not yet written, and unzip returns false on
        // an I/O error, so waitFor keeps retrying while the program writes.
        waitFor(() -> zip.length() > 0 && unzip(zip, copy));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + copy);
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT name FROM organization")) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    /**
     * Reads only the first entry, which must be named data.db, and reports true once a non-empty
     * copy has been written to target.
     */
    private static boolean unzip(File zip, Path target) {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("data.db", entry.getName());
            Files.write(target, in.readAllBytes());
            return Files.size(target) > 0;
        } catch (java.io.IOException e) {
            return false; // still being written
        }
    }

    /**
     * Lists the system temp directory for tmp*.pdf files modified at or after since, skips empty
     * ones that are still being written, and returns the first match.
     */
    private static Optional<File> tempPdf(long since) {
        File[] files = new File(System.getProperty("java.io.tmpdir"))
                .listFiles(f -> f.getName().startsWith("tmp") && f.getName().endsWith(".pdf") && f.lastModified() >= since);
        return Arrays.stream(files).filter(f -> f.length() > 0).findFirst();
    }
}
