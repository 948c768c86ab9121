/*
 * Opens a ModalDialog holding a Zu1Panel to edit or create a Zu1 record, and returns the same
 * object that was handed to the panel.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.zu1.Zu1Panel;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

import java.util.Set;

public class Zu1PackServiceImpl implements Zu1PackService {

    @Override
    public Zu1 editData(Zu1 data, AbstractPackage<Zu1> pack, boolean isViewMode, Set<ValidationResult> warnings) {
        // The record is locked by its id for the ZU1 type while the dialog is shown, and unlocked
        // after the ModalDialog constructor returns.
        DataSource.getInstance().lock(PackageType.ZU1, data.getId());
        new ModalDialog(String.format(PackageType.ZU1.getMsg(), data.getId()),
                new Zu1Panel(data, warnings, pack), false, isViewMode);

        DataSource.getInstance().unlock(PackageType.ZU1, data.getId());
        return data;
    }

    @Override
    public Zu1 createData(AbstractPackage<Zu1> pack) {
        Zu1 data = new Zu1();

        // A new record is tied to the package by the package id and numbered 1 before the panel
        // opens.
        data.setPackageId(pack.getId());
        data.setNum(1);
        new ModalDialog(PackageType.ZU1.getMsg(), new Zu1Panel(data, pack));

        return data;
    }
}
