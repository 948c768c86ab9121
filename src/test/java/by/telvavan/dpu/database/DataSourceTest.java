/*
 * Runs the database jobs through DataSource against two back ends: the nested SqLite class uses a
 * new file per test, the nested Postgre class a schema dropped and recreated per test. The
 * abstract inner DatabaseJobs holds the shared tests and a BeforeEach that first points at the new
 * database and then calls start, so each test begins on migrated, seeded data. The static helpers
 * start, pointAtFreshSchema, storedNote and env are public for other test classes. Postgre adds
 * tests for record locks, sequence resync and the notification listener.
 */
package by.telvavan.dpu.database;

import static by.telvavan.dpu.Gui.all;
import static by.telvavan.dpu.Gui.button;
import static by.telvavan.dpu.Gui.dialog;
import static by.telvavan.dpu.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.component.panel.LockedObjectsPanel;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.User;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pz.PZ;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database jobs through DataSource as the program runs them, on a fresh SQLite file and on a
 * fresh PostgreSQL schema (the server that .ci/postgres.sh starts on 127.0.0.1; PG* variables
 * override its defaults).
 */
public class DataSourceTest {

    /**
     * Shared by all SQLite tests; nanoTime file names keep their databases apart.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void configuration() {
        // Gives the preferences map that pointAtFreshSchema writes into.
        PreferencesService.getInstance().setConfiguration(new Configuration());
    }

    /**
     * What a start does: settings read afresh, the old connection closed, scripts run.
     */
    public static void start() {
        DataSource dataSource = DataSource.getInstance();
        dataSource.reloadSettings();
        // Closing the current connection makes the next use open one with the settings just read.
        dataSource.getConnection().close();
        dataSource.refreshAllDirectiories();
        dataSource.initDataSource();
    }

    /**
     * Points the program at a fresh PostgreSQL schema, as Настройки базы данных does.
     */
    public static void pointAtFreshSchema(String schema) throws Exception {
        // Drops any SQLite file an earlier test pointed at.
        System.clearProperty("ssf.datasource");
        Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
        preferences.put(Constants.DB_USE_PG, "true");
        preferences.put(Constants.DB_USE_SQLITE, "false");
        preferences.put(Constants.DB_HOST, "127.0.0.1");
        // Each PG* variable overrides its default, e.g. PGPORT unset gives port 5432.
        preferences.put(Constants.DB_PORT, env("PGPORT", "5432"));
        preferences.put(Constants.DB_DBNAME, env("PGDATABASE", "dpu"));
        preferences.put(Constants.DB_USER, env("PGUSER", "dpu"));
        preferences.put(Constants.DB_PASS, env("PGPASSWORD", "dpu"));
        preferences.put(Constants.DB_SCHEMA, schema);
        // The program's open transaction would block the drop.
        DataSource.getInstance().reloadSettings();
        DataSource.getInstance().getConnection().close();
        // The program never creates a schema: the administrator does, here the test.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:"
                + preferences.get(Constants.DB_PORT) + "/" + preferences.get(Constants.DB_DBNAME),
                preferences.get(Constants.DB_USER), preferences.get(Constants.DB_PASS));
             Statement statement = connection.createStatement()) {
            // CASCADE removes the tables a previous run left, so the migration scripts start from
            // nothing; the schema name goes unquoted into the SQL.
            statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            statement.execute("CREATE SCHEMA " + schema);
        }
    }

    /** A ПЗ pack of 2024 (id 1) with its note stored, as «Создать пачку» stores them. */
    public static AbstractPackage<PZ> storedNote() {
        AbstractPackage<PZ> pack = new AbstractPackage<>();
        // Id 1 is the id later read back with getPackage(1).
        pack.setId(1);
        pack.setYear(2024);
        pack.setPackageType(PackageType.THIRD_EXP_PU);
        pack.setPackageSubtype(PackageSubtype.SOURCE);
        new PZRepository().create(DataSource.getInstance().getConnection(), pack);
        return pack;
    }

    /** A PG* variable of the environment, or the CI server's default. */
    public static String env(String name, String otherwise) {
        String value = System.getenv(name);
        // A blank variable counts as unset: PGPORT set to "" still gives the default.
        return value == null || value.isBlank() ? otherwise : value;
    }

    /**
     * Non-static, so the nested classes can extend it; each inherits every test and the BeforeEach
     * below and only chooses the database.
     */
    abstract class DatabaseJobs {

        abstract void pointAtFreshDatabase() throws Exception;

        @BeforeEach
        void firstStart() throws Exception {
            // Must come before start, which reads the settings this sets.
            pointAtFreshDatabase();
            start();
        }

        @Test
        void firstStartMigratesAndSeedsAndSecondStartRunsNothingTwice() throws Exception {
            // The list of migration scripts in order; comparing lists checks both the set and the
            // order of the executed files.
            List<String> files = new ObjectMapper().readValue(getClass().getResourceAsStream("/sql/files.json"),
                    new TypeReference<List<String>>() {
                    });
            assertEquals(files, new DataBaseService().getExecutedFiles());
            assertEquals("admin", new UserRepository().getUserByLogin("admin").getLogin());
            List<Country> countries = DirectoryService.getInstance().getCountryDirectory();
            assertEquals("БЕЛАРУСЬ", countries.get(0).getName());
            // The country directory's order is checked at both ends.
            assertEquals("000", countries.get(countries.size() - 1).getCode());
            assertFalse(DirectoryService.getInstance().getAverageSalaryList().isEmpty());

            // A second start on the same database: the executed files are unchanged and there is
            // still one user, so no script or seed ran twice.
            start();
            assertEquals(files, new DataBaseService().getExecutedFiles());
            assertEquals(1, new UserRepository().getAll().size());
        }

        @Test
        void payerIsSavedAndReadBack() throws Exception {
            OrganizationRepository repository = new OrganizationRepository();
            // The payer dialog looks the UNPF up first; that closes the raw connection.
            assertEquals(0, repository.getIdOrganization("190000001"));
            Organization organization = new Organization();
            organization.setName("ООО «Ромашка»");
            organization.setUnpFond("190000001");
            organization.setShow4Fond(true);
            repository.save(organization);

            // Reads by the id that save assigned.
            Organization read = repository.findOne(organization.getId());
            assertEquals("ООО «Ромашка»", read.getName());
            assertTrue(read.isShow4Fond());
            assertEquals(organization.getId(), repository.getIdOrganization("190000001"));
        }

        @Test
        void userWithPasswordLogsIn() throws Exception {
            UserRepository repository = new UserRepository();
            User user = new User();
            user.setLogin("ivanova");
            user.setUserName("Иванова А.А.");
            user.setPassword("0");
            user.setPasswordEnabled(true);
            user.setRoles(new ArrayList<>(List.of("HR")));
            repository.save(user);

            // The repository stores and compares the digest string as given; it is not hashed
            // again on login.
            String md5 = UtilDpu.getString(MessageDigest.getInstance("MD5").digest("секрет".getBytes(StandardCharsets.UTF_8)));
            repository.updatePasswordByLogin("ivanova", md5);
            // The old password "0" no longer logs in after the update.
            assertNull(repository.getUserByLoginAndPassword("ivanova", "0"));
            User loggedIn = repository.getUserByLoginAndPassword("ivanova", md5);
            assertNotNull(loggedIn);
            assertTrue(loggedIn.isPasswordEnabled());
            assertEquals(List.of("HR"), loggedIn.getRoles());
        }

        @Test
        void pu3WithoutPeriodsIsFoundWithoutAnEmptyPeriod() {
            PU3 pu3 = new PU3();
            pu3.setPackageId(1);
            pu3.setYear("2024");
            pu3.setTypeDoc(PackageSubtype.SOURCE);
            new PU3Repository().save(pu3);

            PU3 found = new PU3Repository().findById(pu3.getId());
            assertEquals(List.of(), found.getExperience());
            // The experience list comes back empty, while payments still come back with 12
            // entries.
            assertEquals(12, found.getPayments().size());
        }

        @Test
        void portalSumOfTenMillionsIsStoredWrittenOut() {
            AbstractPackage<PZ> pack = storedNote();
            PZRepository repository = new PZRepository();
            // Previous-year UPL 12345678,5 is stored as the next-year sum -12345678,5: negated and
            // written out with a comma.
            repository.importPzFromPortal("<SUM><SUMPU3PREV><UPL>12345678,5</UPL></SUMPU3PREV><SUMPU3NEXT><UPL>0</UPL></SUMPU3NEXT>"
                    + "<CORR4PREV><UPL>0</UPL></CORR4PREV><CORR4NEXT><UPL>0</UPL></CORR4NEXT></SUM>", pack);
            assertEquals("-12345678,5", repository.getPackage(1).get(0).getBody().getSumForNextYearPU3().getUpl());
        }

        @Test
        void portalAnswerThatIsNotXmlIsShownAndEndsTheImport() throws Exception {
            AbstractPackage<PZ> pack = storedNote();
            PZRepository repository = new PZRepository();
            // The import shows a modal error, so it runs on its own thread while this one closes
            // the "Ошибка" dialog and then waits up to 30 s for the import to end.
            FutureTask<Void> task = new FutureTask<>(() -> repository.importPzFromPortal("Bad Gateway", pack), null);
            new Thread(task).start();
            SwingUtilities.invokeAndWait(dialog("Ошибка")::dispose);
            task.get(30, TimeUnit.SECONDS);
        }

        @Test
        void pu2ImportKeepsPartTimeAndPositionEntries() throws Exception {
            PU2 pu2 = new PU2();
            pu2.setId(1);
            pu2.setPackageId(1);
            PartTimeInfo partTime = new PartTimeInfo();
            partTime.setId(1);
            // The secondPuId of 1 ties each entry to the PU2 with id 1.
            partTime.setSecondPuId(1);
            partTime.setPositionCode("2421-001");
            pu2.getPartTimeInfo().add(partTime);
            PositionOrderInfo position = new PositionOrderInfo();
            position.setId(1);
            position.setSecondPuId(1);
            position.setPositionCode("2421-002");
            pu2.getPositionOrderInfo().add(position);
            new PU2Repository().importDataToPackage(List.of(pu2));

            // Reads package 1 back, so the entries must have been stored with their links.
            PU2 read = new PU2Repository().getPackage(1).get(0);
            assertEquals("2421-001", read.getPartTimeInfo().get(0).getPositionCode());
            assertEquals("2421-002", read.getPositionOrderInfo().get(0).getPositionCode());
        }
    }

    @Nested
    class SqLite extends DatabaseJobs {
        @Override
        void pointAtFreshDatabase() {
            System.setProperty("ssf.datasource", new File(dir, System.nanoTime() + ".db").getAbsolutePath());
        }
    }

    @Nested
    class Postgre extends DatabaseJobs {
        @Override
        void pointAtFreshDatabase() throws Exception {
            // Each Postgre test gets the dpu_test schema dropped and recreated.
            pointAtFreshSchema("dpu_test");
        }

        @Test
        void recordOpenedForEditingIsListedAndUnlockedByTheAdministrator() throws Exception {
            // the lock is the record's own: its pack does not matter here
            PU1 pu1 = new PU1();
            pu1.setPackageId(1);
            new PU1Repository().save(pu1);
            User ivanova = new User();
            ivanova.setLogin("ivanova");
            // Locks are taken in the current user's name, so another login is set first.
            CurrentUserService.getInstance().setCurrentUser(ivanova);
            // what opening the record for editing does
            DataSource.getInstance().lock(PackageType.FIRST_PU, pu1.getId());

            // Back as admin, the locked objects panel lists the lock held by ivanova.
            CurrentUserService.getInstance().setCurrentUser(new UserRepository().getUserByLogin("admin"));
            LockedObjectsPanel panel = onEdt(LockedObjectsPanel::new);
            JTable table = all(panel, JTable.class).get(0);
            // Column 1 holds the record id and column 2 the login holding the lock.
            assertEquals(List.of(pu1.getId(), "ivanova"), List.of(table.getValueAt(0, 1), table.getValueAt(0, 2)));
            onEdt(() -> {
                table.setRowSelectionInterval(0, 0);
                button(panel, "Разблокировать").doClick();
                return null;
            });
            // Unlocking removes both the table row and the lock itself; getLockBy then returns
            // null.
            assertEquals(0, table.getRowCount());
            assertNull(DataSource.getInstance().getLockBy(PackageType.FIRST_PU, pu1.getId()));
        }

        @Test
        void sequenceBehindRowsWithTheirOwnIdsIsResynchronisedAfterTheDuplicate() throws Exception {
            DpuConnection connection = DataSource.getInstance().getConnection();
            // rows that kept their ids, as an imported database leaves them
            try (Statement statement = connection.createStatement()) {
                // Explicit ids 1 and 2 leave the table's sequence behind, still handing out 1.
                statement.execute("INSERT INTO first_pu (id, package_id) VALUES (1, 1), (2, 1)");
            }
            // Committed first, because the failing insert below aborts the open PostgreSQL
            // transaction.
            connection.commit();
            // what a save then meets, before it resyncs the sequence and runs again
            try (Statement statement = connection.createStatement()) {
                // The sequence gives id 1, which is taken, so the insert fails on the duplicate
                // key.
                assertThrows(SQLException.class, () -> statement.execute("INSERT INTO first_pu (package_id) VALUES (1)"));
            }
            DataSource.getInstance().updateSequence("first_pu");
            // After the resync the next id is 3, one past the highest id 2.
            assertEquals(3, DataSource.getInstance().getNextIdForTable("first_pu"));
        }

        @Test
        void oneNotificationListenerRunsAfterReconnects() throws Exception {
            // Three lookups, three closed raw connections, three reconnects.
            for (int i = 0; i < 3; i++) {
                // the payer dialog looks the UNPF up, which closes the raw connection: the next use reconnects
                new OrganizationRepository().getIdOrganization("190000001");
            }
            // Gives any listener thread started by a reconnect time to reach listenMessages.
            Thread.sleep(500);
            // Counts live threads with listenMessages on their stack; exactly one means reconnects
            // did not start extra listeners.
            assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getMethodName().equals("listenMessages"))).count());
        }
    }
}
