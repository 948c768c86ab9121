/*
 * Opens the PU-1 form in a modal dialog, either to edit an existing record while it is locked in
 * the database or to fill in a new registration record tied to a package.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.pu1.PU1Panel;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;

import java.util.Set;

public class PU1Service {
    private static String title = "Анкета застрахованного лица ПУ-1";

    /**
     * Locks the record by type and id before the dialog opens, even when read-only, and unlocks it
     * after; the same object is returned carrying whatever the panel changed.
     */
    public PU1 editPu(PU1 pu, AbstractPackage<PU1> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        DataSource.getInstance().lock(PackageType.FIRST_PU, pu.getId());
        new ModalDialog(title, new PU1Panel(pu, validationResults, puPackage), false, readOnly);
        DataSource.getInstance().unlock(PackageType.FIRST_PU, pu.getId());
        return pu;
    }

    /**
     * The new record gets the package id and the REGISTRATION subtype and is returned whatever
     * happens in the dialog.
     */
    public PU1 createPu(AbstractPackage<PU1> puPackage) {
        PU1 pu1 = new PU1();
        pu1.setPackageId(puPackage.getId());
        pu1.setType(PackageSubtype.REGISTRATION);

        new ModalDialog(title, new PU1Panel(pu1, puPackage));
        return pu1;
    }
}
