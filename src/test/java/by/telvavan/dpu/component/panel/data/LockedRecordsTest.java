package by.telvavan.dpu.component.panel.data;

import static by.telvavan.dpu.Gui.onEdt;
import static by.telvavan.dpu.Gui.waitFor;
import static by.telvavan.dpu.database.DataSourceTest.pointAtFreshSchema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DataSourceTest;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.PU2Service;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.User;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pz.PZ;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A record that another program holds open, as the record dialog and the explanatory note screen
 * meet it: on a fresh PostgreSQL schema, this program logged in as admin with a payer chosen.
 */
class LockedRecordsTest {

    @BeforeAll
    static void configuration() {
        PreferencesService.getInstance().setConfiguration(new Configuration());
    }

    @BeforeEach
    void start() throws Exception {
        pointAtFreshSchema("dpu_lock_test");
        DataSourceTest.start();
        Organization payer = new Organization();
        payer.setName("ООО «Ромашка»");
        payer.setUnpFond("100000001");
        payer.setUnpTax("190000001");
        CurrentOrganizationService.getInstance().setCurrentOrganization(new OrganizationRepository().save(payer));
    }

    /** Another login holds the record open, as opening it for editing does. */
    private static void lockedByAnotherProgram(PackageType type, int id) throws Exception {
        User ivanova = new User();
        ivanova.setLogin("ivanova");
        CurrentUserService.getInstance().setCurrentUser(ivanova);
        DataSource.getInstance().lock(type, id);
        CurrentUserService.getInstance().setCurrentUser(new UserRepository().getUserByLogin("admin"));
    }

    /** Runs the step as a press runs it, closes the first dialog it shows and returns its title (null: none). */
    private static String titleOfTheDialogShownBy(Callable<?> step) throws Exception {
        FutureTask<?> task = new FutureTask<>(step);
        new Thread(task).start();
        Supplier<JDialog> showing = () -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        waitFor(() -> task.isDone() || showing.get() != null);
        JDialog dialog = showing.get();
        if (dialog == null) {
            // the step ended without a dialog: its own exception tells why
            task.get();
            return null;
        }
        String title = dialog.getTitle();
        SwingUtilities.invokeAndWait(dialog::dispose);
        task.get(30, TimeUnit.SECONDS);
        return title;
    }

    @Test
    void pu2RecordLockedByAnotherProgramIsNotOpened() throws Exception {
        PU2 pu2 = new PU2();
        pu2.setPackageId(1);
        new PU2Repository().save(pu2);
        lockedByAnotherProgram(PackageType.SECOND_PU, pu2.getId());
        AbstractPackage<PU2> pack = new AbstractPackage<>();
        pack.setYear(2025);
        pack.setQuarter(1);
        assertEquals("Ошибка", titleOfTheDialogShownBy(() -> new PU2Service().editPu(pu2, pack, false, null)));
    }

    @Test
    void noteLockedByAnotherProgramIsNotSaved() throws Exception {
        AbstractPackage<PZ> pack = DataSourceTest.storedNote();
        lockedByAnotherProgram(PackageType.THIRD_EXP_PU, pack.getData().get(0).getId());
        PZDataPanel panel = onEdt(() -> new PZDataPanel(new ArrayList<>()));
        // the screen loads its highlighted row 200 ms after it opens; that load is over here
        Thread.sleep(500);
        onEdt(() -> null);
        pack.getData().get(0).getBody().getMoney4Fund().setVpl("100,0");
        assertEquals("Ошибка", titleOfTheDialogShownBy(() -> {
            panel.updateExp(pack);
            return null;
        }));
        assertNotEquals("100,0", new PZRepository().getPackage(1).get(0).getBody().getMoney4Fund().getVpl());
    }
}
