/*
 * Drives the user administration panel and the main window through Swing, each test on its own new
 * SQLite file where the admin seeded by the start scripts is the first user. The Gui helpers press
 * buttons, find dialogs by title and answer option panes, and onEdt runs component changes on the
 * event thread. The first test adds a user, is refused a second user with the same login, renames
 * the first, then deletes it. The second test shows that after changeDB with two users in the
 * database nobody is logged in, and Change user then asks for a login.
 */
package by.telvavan.dpu.component.panel.user;

import static by.telvavan.dpu.Gui.all;
import static by.telvavan.dpu.Gui.answer;
import static by.telvavan.dpu.Gui.button;
import static by.telvavan.dpu.Gui.dialog;
import static by.telvavan.dpu.Gui.field;
import static by.telvavan.dpu.Gui.menuItem;
import static by.telvavan.dpu.Gui.onEdt;
import static by.telvavan.dpu.Gui.press;
import static by.telvavan.dpu.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.controller.MainController;
import by.telvavan.dpu.database.DataSourceTest;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.Organization;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Администрирование → Управление пользователями and Файл → Сменить пользователя, on a fresh SQLite
 * file that holds the seeded admin.
 */
class UsersTest {

    /**
     * Static, so all tests share one directory; each test still gets its own database file inside
     * it.
     */
    @TempDir
    static File dir;

    @BeforeEach
    void freshDatabase() {
        // Replaces any configuration an earlier test changed before the database is opened.
        PreferencesService.getInstance().setConfiguration(new Configuration());
        // The nanoTime name makes each test's file new, so the seeded admin is the first user
        // there.
        System.setProperty("ssf.datasource", new File(dir, System.nanoTime() + ".db").getAbsolutePath());
        DataSourceTest.start();
    }

    @Test
    void userIsAddedChangedAndDeletedAndATakenLoginIsRefused() throws Exception {
        // At first the table holds one row, the admin; the wait below for two rows counts the
        // added user.
        UserManagmentPanel panel = onEdt(UserManagmentPanel::new);
        JTable table = all(panel, JTable.class).get(0);
        press(button(panel, "Добавить"));
        JDialog add = user("Добавить пользователя", "Иванова А.А.");
        press(button(add, "Принять"));
        waitFor(() -> table.getRowCount() == 2);

        press(button(panel, "Добавить"));
        // Same login "ivanova" with another name, so this add must be refused.
        JDialog refused = user("Добавить пользователя", "Петрова В.В.");
        press(button(refused, "Принять"));
        // The refusal shows a message pane; answer dismisses it with OK, and its text is compared
        // here.
        assertEquals("Логин занят", answer(JOptionPane.OK_OPTION));
        onEdt(() -> {
            refused.dispose();
            return null;
        });

        onEdt(() -> {
            // Row 1 is the added user, row 0 the admin, as the check on login "ivanova" below
            // confirms.
            table.setRowSelectionInterval(1, 1);
            return null;
        });
        press(button(panel, "Изменить"));
        JDialog edit = dialog("Изменить пользователя");
        // Editing and accepting happen in one event-thread task, and the repository read below
        // relies on the accept having run when onEdt returns.
        onEdt(() -> {
            field(edit, "ФИО").setText("Иванова Б.Б.");
            button(edit, "Принять").doClick();
            return null;
        });
        assertEquals("Иванова Б.Б.", new UserRepository().getUserByLogin("ivanova").getUserName());

        onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            return null;
        });
        press(button(panel, "Удалить"));
        // Confirms the deletion question with "Да".
        answer("Да");
        waitFor(() -> table.getRowCount() == 1);
        // For a login that is gone the repository returns a user whose id is null, not null
        // itself.
        assertNull(new UserRepository().getUserByLogin("ivanova").getId());
    }

    /**
     * Waits for the dialog titled title, fills login "ivanova", the given name and ticks the
     * "Кадры" role box, leaving the dialog open for the caller to accept; orElseThrow fails the
     * test if the box is missing.
     */
    private static JDialog user(String title, String name) throws Exception {
        JDialog dialog = dialog(title);
        onEdt(() -> {
            field(dialog, "Логин").setText("ivanova");
            field(dialog, "ФИО").setText(name);
            all(dialog, JCheckBox.class).stream().filter(box -> "Кадры".equals(box.getText())).findFirst().orElseThrow().setSelected(true);
            return null;
        });
        return dialog;
    }

    @Test
    void changeUserAfterADatabaseSwitchAsksForTheLogin() throws Exception {
        // Saved before the main window opens, so the window title can be waited on for the payer's
        // name.
        Organization payer = new Organization();
        payer.setName("ООО «Ромашка»");
        payer.setUnpFond("100000001");
        new OrganizationRepository().save(payer);
        new MainController(ConfigurationPersisterService.getInstance().get().load()).show();
        waitFor(() -> MainView.getMain() != null && MainView.getMain().getTitle().contains("Ромашка"));

        // a switch ends in changeDB, which logs nobody in where the database holds several users
        press(button(onEdt(UserManagmentPanel::new), "Добавить"));
        // Adding a second user is what makes changeDB leave nobody logged in.
        press(button(user("Добавить пользователя", "Иванова А.А."), "Принять"));
        onEdt(() -> {
            MainView.changeDB();
            return null;
        });
        assertNull(CurrentUserService.getInstance().getCurrentUser());

        // With no current user, this menu item opens the login dialog, which is closed to end the
        // test.
        press(menuItem("Файл", "Сменить пользователя"));
        JDialog login = dialog("Авторизация");
        onEdt(() -> {
            login.dispose();
            return null;
        });
    }
}
