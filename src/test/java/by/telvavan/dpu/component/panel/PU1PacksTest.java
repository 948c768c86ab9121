/*
 * Drives the ПУ-1 pack screen and repositories end to end against a real database. startWithPacks
 * is the shared setup: it starts the data source chosen beforehand, sets the current user and a
 * saved payer, stores two draft packs with their records, and builds the panel on the event
 * thread. The instance fields panel, packA and packB carry that state into each test. SQLite tests
 * get a new file per test; Postgre tests point at a fresh schema and check record locks against
 * deletion and on exit.
 */
package by.telvavan.dpu.component.panel;

import static by.telvavan.dpu.Gui.answer;
import static by.telvavan.dpu.Gui.button;
import static by.telvavan.dpu.Gui.dialog;
import static by.telvavan.dpu.Gui.field;
import static by.telvavan.dpu.Gui.menuItem;
import static by.telvavan.dpu.Gui.onEdt;
import static by.telvavan.dpu.Gui.press;
import static by.telvavan.dpu.Gui.waitFor;
import static by.telvavan.dpu.database.DataSourceTest.pointAtFreshSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.component.panel.data.PU1DataPanel;
import by.telvavan.dpu.controller.MainController;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DataSourceTest;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.User;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.dpu.view.MainView;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ПУ-1 pack jobs as the pack screen (PU1DataPanel) and the person search run them: payer
 * 100000001 / 190000001, login admin, packs stored as «Создать пачку» stores them and records as the
 * record dialog saves them; on a fresh SQLite file, the lock check and Файл → Выход on a fresh PostgreSQL schema.
 */
class PU1PacksTest {

    /**
     * The folder is static and so shared by all tests of the class; each SQLite test names a new
     * file in it.
     */
    @TempDir
    static File dir;

    /**
     * Rebuilt by each call of startWithPacks, and replaced in one test by a panel opened on a
     * found pack.
     */
    PU1DataPanel panel;
    /**
     * Saved through pack, so after setup it carries the id the database gave it.
     */
    AbstractPackage<PU1> packA;
    AbstractPackage<PU1> packB;

    /**
     * A blank Configuration is set once before any test, so code reading preferences finds a
     * configuration without any file being loaded.
     */
    @BeforeAll
    static void configuration() {
        PreferencesService.getInstance().setConfiguration(new Configuration());
    }

    /**
     * A start on the chosen database, the payer chosen, «ПАЧКА А» with three registrations and a
     * recovery, «ПАЧКА Б» with a registration and a recovery of the same person, the screen opened.
     */
    void startWithPacks() throws Exception {
        // Starts on whatever the test chose beforehand, the ssf.datasource file or the fresh
        // schema, so that choice must come first.
        DataSourceTest.start();
        CurrentUserService.getInstance().setCurrentUser(new UserRepository().getUserByLogin("admin"));
        Organization payer = new Organization();
        payer.setName("ООО «Ромашка»");
        payer.setUnpFond("100000001");
        payer.setUnpTax("190000001");
        // The saved payer, carrying its database id, becomes current; pack reads its id, name and
        // codes from here, so this must precede the pack calls.
        CurrentOrganizationService.getInstance().setCurrentOrganization(new OrganizationRepository().save(payer));
        // ПАЧКА А gets four records and ПАЧКА Б two; each recovery has the same insurance number,
        // which the search tests rely on.
        packA = pack("ПАЧКА А", registration("ЛЕВЧУК", "ЯНА", "ПЕТРОВНА"), registration("СИМОНОВ", "АНТОН", "ИГОРЕВИЧ"),
                registration("ТКАЧ", "ОЛЕГ", "ПАВЛОВИЧ"), recovery());
        packB = pack("ПАЧКА Б", registration("ОРЛОВА", "ВЕРА", "ИВАНОВНА"), recovery());
        // The panel is a Swing component, so it is built on the event thread; a checked exception
        // from loading is wrapped because the Runnable cannot throw it.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The packs are loaded only after both are stored, so both appear in the pack
                // table.
                panel = new PU1DataPanel(new AbstractPackageRepository<PU1>().getActiveOrganizationPackages(PackageType.FIRST_PU));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Saves the pack first so it gets an id, then stamps that id on each record before saving it;
     * with no records it stores an empty pack.
     */
    private AbstractPackage<PU1> pack(String alias, PU1... records) throws Exception {
        Organization payer = CurrentOrganizationService.getInstance().getCurrentOrganization();
        AbstractPackage<PU1> pack = new AbstractPackage<>();
        // The tax code goes into unp and the fund code into unpf.
        pack.setUnp(payer.getUnpTax());
        pack.setUnpf(payer.getUnpFond());
        pack.setPackageType(PackageType.FIRST_PU);
        pack.setYear(0);
        pack.setQuarter(0);
        pack.setAlias(alias);
        pack.setStatus("DRAFT");
        pack.setOrganizationId(payer.getId());
        pack.setOrganizationName(payer.getName());
        new AbstractPackageRepository<PU1>().save(pack);
        for (PU1 record : records) {
            record.setPackageId(pack.getId());
            new PU1Repository().save(record);
        }
        return pack;
    }

    /**
     * Builds an unsaved registration; the fields are cleared for the type after setType and before
     * the name and sex are set.
     */
    private static PU1 registration(String lastName, String firstName, String middleName) {
        PU1 pu1 = new PU1();
        pu1.setType(PackageSubtype.REGISTRATION);
        pu1.clearFieldsForRegistration();
        pu1.setLastName(lastName);
        pu1.setFirstName(firstName);
        pu1.setMiddleName(middleName);
        pu1.setSex("М");
        return pu1;
    }

    /**
     * Every call returns a new record with the same insurance number and name, so each pack given
     * one holds the same person.
     */
    private static PU1 recovery() {
        PU1 pu1 = new PU1();
        pu1.setType(PackageSubtype.RECOVERY);
        pu1.clearFieldsForRecovery();
        pu1.setInsuranceNumber("3010190A001PB1");
        pu1.setInsuranceLastName("ИВАНОВ");
        pu1.setInsuranceFirstName("ЯКОВ");
        return pu1;
    }

    /**
     * Highlights the pack's row on the «ДПУ в работе» tab, which shows its records.
     */
    private void highlight(AbstractPackage<PU1> pack) throws Exception {
        // The model holds pack objects loaded apart from packA and packB, so the row is found by
        // id; orElseThrow fails if the pack is missing, and convertRowIndexToView maps through any
        // sort to the visible row.
        SwingUtilities.invokeAndWait(() -> {
            List<AbstractPackage<PU1>> packs = panel.getActivePackageTableModel().getData();
            int row = panel.activeTable.convertRowIndexToView(packs.indexOf(packs.stream()
                    .filter(p -> p.getId().equals(pack.getId())).findFirst().orElseThrow()));
            panel.activeTable.setRowSelectionInterval(row, row);
        });
    }

    /**
     * Maps the selected view row to the model and reads column 4, which the tests treat as the
     * last name; callers run it on the event thread.
     */
    private String selectedLastName() {
        return (String) panel.getTableModel().getValueAt(panel.abstractPuTable.convertRowIndexToModel(panel.abstractPuTable.getSelectedRow()), 4);
    }

    @Nested
    class SqLite {

        @BeforeEach
        void start() throws Exception {
            // A nanoTime file name gives each test an empty database, so packs made by one test
            // never reach the next.
            System.setProperty("ssf.datasource", new File(dir, System.nanoTime() + ".db").getAbsolutePath());
            startWithPacks();
        }

        @Test
        void createdPackIsThereAfterTheConnectionIsReopened() throws Exception {
            // The press runs later on the event thread so the dialog can open without blocking
            // this thread; dialog then waits for it.
            press(panel.activeAddBtn);
            JDialog dialog = dialog("Создать пачку");
            // Filling the field and pressing Сохранить happen in one event-thread task.
            onEdt(() -> {
                field(dialog, "Рабочее название:").setText("ПУСТАЯ 1");
                button(dialog, "Сохранить").doClick();
                return null;
            });
            // The dialog closing is taken as the sign the save has finished.
            waitFor(() -> !dialog.isShowing());
            // Closing the connection makes the next query use a reopened one, so the pack must
            // come from what was stored.
            DataSource.getInstance().getConnection().close();
            assertTrue(new AbstractPackageRepository<PU1>().getActiveOrganizationPackages(PackageType.FIRST_PU).stream()
                    .anyMatch(pack -> "ПУСТАЯ 1".equals(pack.getAlias())));
        }

        @Test
        void highlightedLastPackDeletedByAnotherProgramLeavesWithItsRecords() throws Exception {
            highlight(packB);
            // The repository deletes the pack directly, outside the panel, so the panel still
            // lists it until notified.
            new AbstractPackageRepository<PU1>().delete(packB.getId(), PackageType.FIRST_PU);
            // the other program's deletion notice
            SwingUtilities.invokeAndWait(() -> panel.packageUpdated(0, "ivanova", false));
            // Only ПАЧКА А is left, and the record table, which showed ПАЧКА Б's records, is
            // emptied.
            assertEquals(List.of("ПАЧКА А"), panel.getActivePackageTableModel().getData().stream().map(AbstractPackage::getAlias).collect(Collectors.toList()));
            assertTrue(panel.getTableModel().getData().isEmpty());
        }

        @Test
        void recordMovedToAnotherPackIsThereAfterTheConnectionIsReopened() throws Exception {
            highlight(packA);
            SwingUtilities.invokeAndWait(() -> {
                // The record's model index is found by last name and converted to a view index
                // before selecting, since the two can differ under a sort.
                int levchuk = panel.getTableModel().getData().stream().map(PU1::getLastName).collect(Collectors.toList()).indexOf("ЛЕВЧУК");
                panel.abstractPuTable.setRowSelectionInterval(panel.abstractPuTable.convertRowIndexToView(levchuk), panel.abstractPuTable.convertRowIndexToView(levchuk));
                // Clicking the popup item named after ПАЧКА Б acts on the record just selected
                // within the same task.
                Arrays.stream(panel.activeTablePopupItems.getMenuComponents())
                        .filter(item -> "ПАЧКА Б".equals(((AbstractButton) item).getText()))
                        .forEach(item -> ((AbstractButton) item).doClick());
            });
            DataSource.getInstance().getConnection().close();
            assertTrue(new PU1Repository().getPackage(packB.getId()).stream().anyMatch(pu1 -> "ЛЕВЧУК".equals(pu1.getLastName())));
            // ПАЧКА А had four records, so three shows the record was moved out rather than
            // copied.
            assertEquals(3, new PU1Repository().getPackage(packA.getId()).size());
        }

        @Test
        void packStaysHighlightedAfterAMoveInASortedPackTable() throws Exception {
            // Sorting column 1 descending makes view rows differ from model rows, which is what
            // the highlight must survive.
            SwingUtilities.invokeAndWait(() -> panel.activeTable.getRowSorter()
                    .setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING))));
            highlight(packA);
            SwingUtilities.invokeAndWait(() -> Arrays.stream(panel.activeTablePopupItems.getMenuComponents())
                    .filter(item -> "ПАЧКА Б".equals(((AbstractButton) item).getText()))
                    .forEach(item -> ((AbstractButton) item).doClick()));
            // The pack highlighted before the move is still the current one after it.
            assertEquals(packA.getId(), panel.getCurrentPackage().getId());
        }

        @Test
        void numberInTwoPacksIsFoundInBoth() throws Exception {
            // Both recoveries carry this number, so both packs are found; the aliases are sorted
            // because the test does not depend on the result order.
            List<FindPanelResult> found = new AbstractPackageRepository<PU1>().findPersonPackages("3010190A001PB1");
            assertEquals(List.of("ПАЧКА А", "ПАЧКА Б"), found.stream().map(result -> result.getAbstractPackage().getAlias()).sorted().collect(Collectors.toList()));
        }

        @Test
        void packWithRecoveryIsPrinted() throws Exception {
            // The PDF is expected in a pdf folder of the working directory, named after the pack's
            // alias.
            File pdf = new File("pdf", packA.getAlias() + ".pdf");
            try {
                // Files.writeString returns the path, so the text file exists before it is passed.
                new PrintService().pu1CreateReport(packA, false, Files.writeString(dir.toPath().resolve("PU1.txt"), "pack").toFile());
            } catch (Exception e) {
                // the viewer is opened after the PDF is written and fails without a desktop
                if (!pdf.isFile()) throw e;
            }
            // delete returns true only if the file existed, and removing it keeps later runs from
            // finding a leftover.
            assertTrue(pdf.delete());
        }

        @Test
        void goingToAPersonOfAnArchivedPackOpensThatPack() throws Exception {
            // formed as «Сформировать пачку» forms them, ПАЧКА А the later, so listed first
            for (AbstractPackage<PU1> pack : List.of(packA, packB)) {
                // Each pack is marked as formed before update stores it.
                pack.setPackageSubtype(PackageSubtype.UNKNOWN);
                pack.setStatus("PACKAGED");
                pack.setFormDate("01.02.2025");
                pack.setName("PU1_100000001_190000001_0_000000_2025020110000" + (pack == packA ? 1 : 0));
                new AbstractPackageRepository<PU1>().update(pack);
            }
            // Picks the result for ПАЧКА Б, the pack not listed first.
            FindPanelResult found = new AbstractPackageRepository<PU1>().findPersonPackages("3010190A001PB1").stream()
                    .filter(result -> result.getAbstractPackage().getId().equals(packB.getId())).findFirst().orElseThrow();
            // The panel gets an empty pack list, the found pack and the found result's id.
            SwingUtilities.invokeAndWait(() -> panel = new PU1DataPanel(new ArrayList<>(), (AbstractPackage<PU1>) found.getAbstractPackage(), found.getId()));
            // The panel opens the pack of the found person even though it is not the first listed.
            assertEquals(packB.getId(), panel.getCurrentPackage().getId());
        }

        @Test
        void registrationsAreCopiedIntoAPackHoldingARegistration() throws Exception {
            // The pack's records are loaded first, so the copy sees the registration it already
            // holds.
            packB.setData(panel.getPackageData(packB));
            panel.copyDataToPackage(packB, new ArrayList<>(List.of(registration("ГРОМОВ", "ПЁТР", "ЮРЬЕВИЧ"))));
            // ПАЧКА Б held a registration and a recovery; one copied registration makes three.
            assertEquals(3, new PU1Repository().getPackage(packB.getId()).size());
        }

        @Test
        void findInPackSelectsTheMatchingRowsOfASortedTable() throws Exception {
            highlight(packA);
            List<String> selected = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                // Sorting column 5 ascending makes the record table's view order differ from its
                // model order.
                panel.abstractPuTable.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(5, SortOrder.ASCENDING)));
                // The find panel's parts are taken by position: the text field at 0 and the two
                // buttons at 1 and 2.
                FindPanel find = ((AbstractControlPanel<PU1>) panel).findPanel;
                JTextField criteria = (JTextField) find.getComponent(0);
                criteria.setText("И");
                // Each key listener is called directly with a key press, as typing into the field
                // would call them.
                for (KeyListener listener : criteria.getKeyListeners()) {
                    listener.keyPressed(new KeyEvent(criteria, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, 'Ч'));
                }
                // The first match in view order is selected; by the expected list, button 2 then
                // moves on to ТКАЧ and button 1 back to СИМОНОВ.
                selected.add(selectedLastName());
                ((AbstractButton) find.getComponent(2)).doClick();
                selected.add(selectedLastName());
                ((AbstractButton) find.getComponent(1)).doClick();
                selected.add(selectedLastName());
            });
            assertEquals(List.of("СИМОНОВ", "ТКАЧ", "СИМОНОВ"), selected);
        }
    }

    /**
     * No BeforeEach here: each test points at a fresh schema and calls startWithPacks itself.
     */
    @Nested
    class Postgre {

        @Test
        void highlightedPackWithARecordLockedByAnotherProgramIsNotDeleted() throws Exception {
            // Only the other login's lock is taken here.
            assertDeleteRefusedWithRecordOpenHere(false);
        }

        @Test
        void packWithARecordOpenHereAndOneLockedByAnotherProgramIsNotDeleted() throws Exception {
            // Here this program's own lock on another record is taken before the foreign one.
            assertDeleteRefusedWithRecordOpenHere(true);
        }

        @Test
        void fileExitReleasesTheRecordsOpenHere() throws Exception {
            // The schema named here is made fresh before startWithPacks connects to it.
            pointAtFreshSchema("dpu_pack_test");
            startWithPacks();
            // The first record of ПАЧКА А is locked by admin, the current user.
            int id = new PU1Repository().getPackage(packA.getId()).get(0).getId();
            DataSource.getInstance().lock(PackageType.FIRST_PU, id);
            // The main window is opened so its Файл menu exists, and the wait lets it finish
            // showing.
            new MainController(PreferencesService.getInstance().getConfiguration()).show();
            waitFor(() -> MainView.getMain() != null && MainView.getMain().isShowing());
            List<Integer> exits = new ArrayList<>();
            // The security manager records the exit status and throws, so System.exit does not end
            // the test run; checkPermission is empty so every other check passes.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    exits.add(status);
                    throw new SecurityException("exit " + status);
                }

                @Override
                public void checkPermission(Permission permission) {
                }
            });
            try {
                // The menu item is pressed and the confirmation pane answered with Да.
                press(menuItem("Файл", "Выход"));
                answer("Да");
                // An exit attempt means the steps the exit path runs before it have run.
                waitFor(() -> !exits.isEmpty());
            } finally {
                // The finally removes the manager and disposes the window even when the wait times
                // out.
                System.setSecurityManager(null);
                SwingUtilities.invokeAndWait(MainView.getMain()::dispose);
            }
            // locked_by is read straight from the table; null means the lock taken above was
            // released during exit.
            assertNull(DataSource.getInstance().queryForObject("SELECT locked_by FROM " + PackageType.FIRST_PU.getTableName()
                    + " WHERE id = ?", resultSet -> resultSet.getString(1), id));
        }

        private void assertDeleteRefusedWithRecordOpenHere(boolean openHere) throws Exception {
            pointAtFreshSchema("dpu_pack_test");
            startWithPacks();
            List<PU1> records = new PU1Repository().getPackage(packA.getId());
            if (openHere) {
                // this program's own record, locked first and so found first
                DataSource.getInstance().lock(PackageType.FIRST_PU, records.get(1).getId());
            }
            // The other program: another login holding a record open, as opening it for editing does.
            User ivanova = new User();
            ivanova.setLogin("ivanova");
            // The current user is switched only around the lock call, so that lock is stored under
            // the other login and admin is current again for the deletion.
            CurrentUserService.getInstance().setCurrentUser(ivanova);
            DataSource.getInstance().lock(PackageType.FIRST_PU, records.get(0).getId());
            CurrentUserService.getInstance().setCurrentUser(new UserRepository().getUserByLogin("admin"));
            highlight(packA);
            // invokeLater keeps this thread free while the error dialog shows.
            SwingUtilities.invokeLater(() -> panel.activeDeleteBtn.doClick());
            // The first showing dialog is taken whatever its title; the title is read before it is
            // disposed.
            JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
            String title = dialog.getTitle();
            SwingUtilities.invokeAndWait(dialog::dispose);
            assertEquals("Ошибка", title);
            // All four records remain, so the pack was not deleted.
            assertEquals(4, new PU1Repository().getPackage(packA.getId()).size());
        }
    }
}
