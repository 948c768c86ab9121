/*
 * Tests the directory panels and directory import and export at the UI level, each test on a new
 * SQLite file. Before each test, ssf.datasource points at a file named by nanoTime,
 * DataSourceTest.start opens it, and a saved payer with UNPF 100000001 becomes the current
 * organization. Tests build panels on the event thread through Gui.onEdt, press buttons, fill
 * dialogs found by title and answer option panes with Gui.answer. They then read the results back
 * through a repository or DirectoryService, calling DataSourceTest.start again before reads that
 * must see stored values. The nested Exchange class moves data through files, in one test between
 * two databases.
 */
package by.telvavan.dpu.service.directory;

import static by.telvavan.dpu.Gui.all;
import static by.telvavan.dpu.Gui.answer;
import static by.telvavan.dpu.Gui.button;
import static by.telvavan.dpu.Gui.choose;
import static by.telvavan.dpu.Gui.dialog;
import static by.telvavan.dpu.Gui.field;
import static by.telvavan.dpu.Gui.onEdt;
import static by.telvavan.dpu.Gui.press;
import static by.telvavan.dpu.Gui.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.component.panel.ExportDirectoriesPanel;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.PayerExperiencePanel;
import by.telvavan.dpu.component.panel.directory.RateDataPanel;
import by.telvavan.dpu.database.DataSourceTest;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.ImportDirectoryService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.directory.LowSalary;
import by.telvavan.ssf.flk.models.directory.Rate;
import by.telvavan.ssf.flk.service.DirectoryInstance;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Справочники and Сервис → Выгрузить / Загрузить справочники through the panels and services the
 * menu items open, on a fresh SQLite file with one payer chosen.
 */
class DirectoriesTest {

    private static final String NUMBER = "3010180A001PB5";

    @TempDir
    static File dir;

    @BeforeAll
    static void configuration() {
        // A new empty Configuration keeps preferences from other classes from reaching these
        // tests.
        PreferencesService.getInstance().setConfiguration(new Configuration());
        // file choosers as Swing dialogs, which a test can answer
        System.setProperty("flatlaf.useSystemFileChooser", "false");
    }

    @BeforeEach
    void freshDatabaseWithPayer() throws Exception {
        // Each test gets its own file in the shared temp folder, and the property must be set
        // before DataSourceTest.start opens it.
        System.setProperty("ssf.datasource", new File(dir, System.nanoTime() + ".db").getAbsolutePath());
        DataSourceTest.start();
        Organization payer = new Organization();
        payer.setName("ООО «Ромашка»");
        payer.setUnpFond("100000001");
        // The payer is saved through the repository first, and the object returned by save becomes
        // the current organization.
        CurrentOrganizationService.getInstance().setCurrentOrganization(new OrganizationRepository().save(payer));
    }

    @Test
    void insuredPersonIsAddedEditedAndDeletedAndATakenNumberRefused() throws Exception {
        InsuredPersonsDirectoryPanel panel = onEdt(InsuredPersonsDirectoryPanel::new);
        JTable table = all(panel, JTable.class).get(0);
        press(button(panel, "Добавить"));
        save(person("Добавление ЗЛ", "ИВАНОВ"));
        // The table reloads after the dialog closes, so the test polls until it shows the one row.
        waitFor(() -> table.getRowCount() == 1);

        press(button(panel, "Добавить"));
        // The second person uses the same insurance number, so saving is refused with the message
        // read below.
        JDialog refused = person("Добавление ЗЛ", "ПЕТРОВ");
        press(button(refused, "Сохранить"));
        assertEquals("Застрахованное лицо с номером " + NUMBER + " уже существует", answer(JOptionPane.OK_OPTION));
        // This dialog is not closed through save, so it is disposed on the event thread before the
        // test moves on.
        onEdt(() -> {
            refused.dispose();
            return null;
        });

        select(table);
        press(button(panel, "Редактировать"));
        save(person("Редактирование ЗЛ", "СИДОРОВ"));
        // Editing keeps a single stored person and replaces the last name.
        assertEquals(List.of("СИДОРОВ"), lastNames());

        select(table);
        press(button(panel, "Удалить"));
        // The delete needs a confirming Да before the row goes.
        answer("Да");
        waitFor(() -> table.getRowCount() == 0);
        assertEquals(List.of(), lastNames());
    }

    /** Selects the last row in an event of its own, so after the reload that ends the last dialog's handler. */
    private static void select(JTable table) throws Exception {
        onEdt(() -> {
            // The last row index is the count minus 1, so the table needs at least one row when
            // this is called.
            table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
            return null;
        });
    }

    private static JDialog person(String title, String lastName) throws Exception {
        // The dialog is looked up by title after the button that opens it has been pressed.
        JDialog dialog = dialog(title);
        onEdt(() -> {
            // Each field is found by the label text next to it.
            field(dialog, "Фамилия:").setText(lastName);
            field(dialog, "Имя:").setText("ИВАН");
            field(dialog, "Страховой номер:").setText(NUMBER);
            return null;
        });
        return dialog;
    }

    private static List<String> lastNames() {
        // Reads the stored persons straight from the repository, not from the panel's table.
        return new InsuredPersonRepository().getInsuredPersonList().stream().map(InsuredPerson::getLastName).collect(toList());
    }

    @Test
    void rateIsAddedEditedAndDeleted() throws Exception {
        RateDataPanel panel = onEdt(() -> new RateDataPanel(true));
        JTable table = all(panel, JTable.class).get(0);
        press(button(panel, "Добавить"));
        JDialog add = dialog("Добавить запись");
        onEdt(() -> {
            // The first spinner is the pension field, as the later check of getPension equal to 25
            // on the added rate shows.
            all(add, JSpinner.class).get(0).setValue(25);
            field(add, "Примечание:").setText("Льготный");
            return null;
        });
        save(add);
        // The table goes from one row to two, so a new database starts with exactly one rate.
        waitFor(() -> table.getRowCount() == 2);

        select(table);
        press(button(panel, "Изменить"));
        JDialog edit = dialog("Редактировать запись");
        onEdt(() -> {
            field(edit, "Примечание:").setText("Льготный тариф");
            return null;
        });
        save(edit);
        // Reopening before the read makes DirectoryService return the stored rates, and index 1 is
        // the rate added above.
        DataSourceTest.start();
        assertEquals("Льготный тариф", DirectoryService.getInstance().getRateList().get(1).getNote());
        assertEquals(25, DirectoryService.getInstance().getRateList().get(1).getPension().intValue());

        select(table);
        press(button(panel, "Удалить"));
        answer("Да");
        // The table is back to the single starting rate after the delete.
        waitFor(() -> table.getRowCount() == 1);
        DataSourceTest.start();
        assertEquals(1, DirectoryService.getInstance().getRateList().size());
    }

    @Test
    void storedRateStepsByItsSpinnerArrow() throws Exception {
        RateDataPanel panel = onEdt(() -> new RateDataPanel(true));
        // Nothing is added first, so the last row selected is the one rate a new database starts
        // with.
        select(all(panel, JTable.class).get(0));
        press(button(panel, "Изменить"));
        JDialog edit = dialog("Редактировать запись");
        onEdt(() -> {
            JSpinner pension = all(edit, JSpinner.class).get(0);
            // getNextValue is one step of the spinner model, the same as one press of its up
            // arrow.
            pension.setValue(pension.getNextValue());
            return null;
        });
        save(edit);
        DataSourceTest.start();
        // After that one step the stored pension must read 29.
        assertEquals(29, DirectoryService.getInstance().getRateList().get(0).getPension().intValue());
    }

    private static void save(JDialog dialog) throws Exception {
        press(button(dialog, "Сохранить"));
        // The dialog hides itself once its save handler has finished, so waiting for that orders
        // the next step after the save.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    void staffFileOfAnotherPayerIsRefusedAndAddsNoInsuredPersons() throws Exception {
        File file = new File(dir, "staff.xml");
        // The file's UNPF 100000002 differs from the payer's 100000001.
        Files.writeString(file.toPath(), "<LISTSTG><UNPF>100000002</UNPF><WORKERS><WORKER><CLN>" + NUMBER + "</CLN>"
                + "<VFAM>ИВАНОВ</VFAM><VNAME>ИВАН</VNAME><VOTCH>ИВАНОВИЧ</VOTCH>"
                + "<STGS><STG><DFROM>2020-01-01</DFROM><DTO>2020-12-31</DTO></STG></STGS></WORKER></WORKERS></LISTSTG>");
        PayerExperiencePanel panel = onEdt(PayerExperiencePanel::new);
        press(button(panel, "Загрузить"));
        choose(file);
        assertEquals("УНПФ в файле 100000002 не соответствует УНПФ плательщика 100000001", answer(JOptionPane.OK_OPTION));
        // The refused file leaves the insured-person list empty.
        assertEquals(List.of(), lastNames());
    }

    @Test
    void staffEntryWithoutStartDateIsSkippedAndTheOthersLoaded() throws Exception {
        File file = new File(dir, "staff-dates.xml");
        // The first worker's period has no DFROM, while the second worker's period has both dates.
        Files.writeString(file.toPath(), "<LISTSTG><UNPF>100000001</UNPF><WORKERS><WORKER><CLN>" + NUMBER + "</CLN>"
                + "<VFAM>ИВАНОВ</VFAM><VNAME>ИВАН</VNAME><VOTCH>ИВАНОВИЧ</VOTCH><STGS><STG><DTO>2020-12-31</DTO></STG></STGS></WORKER>"
                + "<WORKER><CLN>3010180A002PB5</CLN><VFAM>ПЕТРОВА</VFAM><VNAME>АННА</VNAME><VOTCH>СЕРГЕЕВНА</VOTCH>"
                + "<STGS><STG><DFROM>2020-01-01</DFROM><DTO>2020-12-31</DTO></STG></STGS></WORKER></WORKERS></LISTSTG>");
        PayerExperiencePanel panel = onEdt(PayerExperiencePanel::new);
        press(button(panel, "Загрузить"));
        choose(file);
        // The message counts the loaded and the skipped worker, one each.
        assertEquals("Загружено 1 записей, не загружено 1 записей", answer(JOptionPane.OK_OPTION));
    }

    @Nested
    class Exchange {

        @Test
        void whatOneDatabaseExportsAFreshOneImportsAndKeeps() throws Exception {
            InsuredPerson person = new InsuredPerson();
            person.setLastName("ИВАНОВ");
            person.setFirstName("ИВАН");
            person.setInsuranceNumber(NUMBER);
            new InsuredPersonRepository().save(person);
            Rate rate = new Rate();
            rate.setNote("Льготный");
            DirectoryService.getInstance().addRate(rate);
            // The snapshot is taken before export, and the same lists are read again after import
            // into the second database.
            List<Object> exported = directories();

            ExportDirectoriesPanel panel = onEdt(ExportDirectoriesPanel::new);
            onEdt(() -> {
                new JFrame().add(panel);
                JTable table = all(panel, JTable.class).get(0);
                for (int row = 0; row < table.getRowCount(); row++) {
                    // Setting the first column of every row to true ticks every directory for
                    // export.
                    table.setValueAt(true, row, 0);
                }
                return null;
            });
            press(button(panel, "Выгрузить"));
            // The exported file's path is the text between the message's <br> and </html>.
            File file = new File(StringUtils.substringBetween(answer(JOptionPane.OK_OPTION), "<br>", "</html>"));

            // Calling the per-test setup again switches to a new, empty database with a newly
            // saved payer, before the file is imported.
            freshDatabaseWithPayer();
            new ImportDirectoryService().updateDirectory(file);
            DataSourceTest.start();
            assertEquals(exported, directories());
        }

        private List<Object> directories() {
            DirectoryService directories = DirectoryService.getInstance();
            // The comparison covers insured last names, rate notes and the sizes of five more
            // directories.
            return List.of(lastNames(), directories.getRateList().stream().map(Rate::getNote).collect(toList()),
                    directories.getCountryDirectory().size(), directories.getLowSalaryList().size(),
                    directories.getAverageSalaryList().size(), directories.getOkig().size(), directories.getDimissCauses().size());
        }

        @Test
        void countriesLowSalaryCausesAndRatesAreEachKeptAfterReopening() throws Exception {
            // one list a file, so that no later section's commit takes an earlier one's rows along
            for (String json : List.of("{\"countryList\": [{\"code\": \"112\", \"name\": \"БЕЛАРУСЬ\"}, {\"code\": \"000\", \"name\": \"БЕЗ ГРАЖДАНСТВА\"}]}",
                    "{\"lowSalaryList\": [{\"code\": \"9\", \"description\": \"Из файла\"}]}",
                    "{\"rateList\": [{\"pension\": 28, \"social\": 6, \"worker\": 1, \"note\": \"Из файла\"}]}")) {
                // Each list is imported from its own file, and the database is reopened before the
                // next file.
                new ImportDirectoryService().updateDirectory(file(json));
                DataSourceTest.start();
            }
            DirectoryService directories = DirectoryService.getInstance();
            // The countries must come back in the file's order.
            assertEquals(List.of("112", "000"), directories.getCountryDirectory().stream().map(Country::getCode).collect(toList()));
            assertEquals(List.of("Из файла"), directories.getLowSalaryList().stream().map(LowSalary::getDescription).collect(toList()));
            assertEquals(List.of("Из файла"), directories.getRateList().stream().map(Rate::getNote).collect(toList()));
        }

        @Test
        void importedOkigCodesReachTheCheckAtOnce() throws Exception {
            // No reopen follows this import, so the check below reads directly what the import
            // left in DirectoryInstance.
            new ImportDirectoryService().updateDirectory(file("{\"okigList\": [{\"groupCode\": 7212, \"indexCode\": \"014\","
                    + " \"name\": \"Сварщик\", \"rank\": \"2-3-4\", \"type\": \"01\", \"startDate\": \"01.01.2020\", \"endDate\": \"01.01.4700\"}]}"));
            // The worker code joins groupCode, indexCode, type and rank with hyphens: 7212, 014,
            // 01 and 2-3-4 give 7212-014-01-2-3-4.
            assertTrue(DirectoryInstance.getInstance().getDirectories().getOkigDirectory().getWorkers().stream()
                    .anyMatch(code -> code.getCode().equals("7212-014-01-2-3-4")));
        }

        private File file(String json) throws Exception {
            // A nanoTime name gives each JSON file its own path inside the shared folder.
            File file = new File(dir, System.nanoTime() + ".json");
            Files.writeString(file.toPath(), json);
            return file;
        }

        @Test
        void oldInsuredPersonsFileIsStoredAndItsPersonsCounted() throws Exception {
            File file = new File(dir, "zl.txt");
            // Each line holds number, last name, first name and middle name, each followed by =,
            // and the file is written in windows-1251.
            Files.write(file.toPath(), List.of(NUMBER + "=ИВАНОВ=ИВАН=ИВАНОВИЧ=", "3010180A002PB5=ПЕТРОВА=АННА=СЕРГЕЕВНА="),
                    Charset.forName("windows-1251"));
            // importData runs on the event thread through invokeLater, because it shows a message
            // that the test thread answers.
            SwingUtilities.invokeLater(() -> new InsuranceDirectoryService().importData(file.getPath()));
            assertTrue(answer(JOptionPane.OK_OPTION).endsWith("Успешно импортировано записей: 2"));
            DataSourceTest.start();
            // The persons are read back in the order of the file's lines.
            assertEquals(List.of("ИВАНОВ", "ПЕТРОВА"), lastNames());
        }
    }
}
