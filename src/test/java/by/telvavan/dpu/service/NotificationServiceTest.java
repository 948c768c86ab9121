package by.telvavan.dpu.service;

import static by.telvavan.dpu.database.DataSourceTest.env;
import static org.junit.jupiter.api.Assertions.assertEquals;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.User;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Two programs on one PostgreSQL database (the server .ci/postgres.sh starts; PG* variables override its defaults)
 * tell each other of pack changes, on the network interface application.properties names (this machine's loopback).
 */
class NotificationServiceTest {

    /** The other program, in its own JVM: it saves a change of each pack given as an argument (0: a pack deleted). */
    public static void main(String[] args) {
        signedIn("ivanova");
        for (String id : args) {
            NotificationService.getInstance().packageEdited(Integer.parseInt(id));
        }
    }

    private static void signedIn(String login) {
        // the settings of Настройки базы данных that name the database (programs on one database share its JDBC URL)
        Configuration configuration = new Configuration();
        configuration.getPreferences().putAll(Map.of(Constants.DB_USE_PG, "true", Constants.DB_HOST, "127.0.0.1",
                Constants.DB_PORT, env("PGPORT", "5432"), Constants.DB_DBNAME, env("PGDATABASE", "dpu")));
        PreferencesService.getInstance().setConfiguration(configuration);
        DataSource.getInstance().reloadSettings();
        User user = new User();
        user.setLogin(login);
        CurrentUserService.getInstance().setCurrentUser(user);
        Organization payer = new Organization();
        payer.setUnpFond("100000077");
        CurrentOrganizationService.getInstance().setCurrentOrganization(payer);
    }

    @Test
    void packChangeOfOneProgramReachesTheOthersListener() throws Exception {
        signedIn("petrova");
        BlockingQueue<String> updated = new LinkedBlockingQueue<>();
        NotificationService.getInstance().setUpdateListener((id, login, own) -> updated.add(id + " " + login));
        // as DataSource's worker listens once the program is on PostgreSQL
        Thread listener = new Thread(NotificationService.getInstance()::listenMessages);
        listener.setDaemon(true);
        listener.start();

        Process other = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NotificationServiceTest.class.getName(), "4711", "0").inheritIO().start();
        assertEquals("4711 ivanova", updated.poll(60, TimeUnit.SECONDS));
        assertEquals("0 ivanova", updated.poll(60, TimeUnit.SECONDS));
        assertEquals(0, other.waitFor());
    }
}
