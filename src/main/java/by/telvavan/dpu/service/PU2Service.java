/*
 * Creates and edits PU-2 records through a modal form, saving them with PU2Repository and keeping
 * the package's data list in step. A record left empty is deleted and removed from the package,
 * and null is returned to signal this.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.pu2.PU2Panel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.util.Set;

public class PU2Service {

    private final PU2Repository pu2Repository;

    public PU2Service() {
        pu2Repository = new PU2Repository();
    }

    /**
     * The record is saved before the form opens; the cancel callback deletes it and clears its id,
     * and the null-id check below detects that.
     */
    public PU2 createPu(AbstractPackage<PU2> puPackage) {
        PU2 pu2 = new PU2();
        pu2.setPackageId(puPackage.getId());
        new ModalDialog("Сведения о приёме и увольнении ПУ-2",
                new PU2Panel(pu2Repository.save(pu2), true, puPackage), () -> {
                    pu2Repository.delete(pu2);
                    puPackage.getData().remove(pu2);
                    pu2.setId(null);
                });
        // A null id means the form was cancelled.
        if (pu2.getId() == null) {
            puPackage.getData().remove(pu2);
            return null;
        }
        // Saved but left empty, so it is deleted as well; otherwise the changes are written with
        // update, and its result is returned.
        if (pu2.isEmpty()) {
            pu2Repository.delete(pu2);
            puPackage.getData().remove(pu2);
            return null;
        }
        return pu2Repository.update(pu2);
    }


    /**
     * The lock is taken only when not read-only; if another user holds it, an error is shown and
     * the record comes back unchanged. An empty record is deleted after the dialog even in
     * read-only mode.
     */
    public PU2 editPu(PU2 pu, AbstractPackage<PU2> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        if (!readOnly) {
            if (!DataSource.getInstance().isNotLocked(PackageType.SECOND_PU, pu.getId())) {
                DpuDialog.error("Запись заблокирована другим пользователем");
                return pu;
            }
            DataSource.getInstance().lock(PackageType.SECOND_PU, pu.getId());
        }
        new ModalDialog("Сведения о приёме и увольнении ПУ-2",
                new PU2Panel(pu, false, puPackage, validationResults), false, readOnly);
        if (!readOnly) {
            DataSource.getInstance().unlock(PackageType.SECOND_PU, pu.getId());
        }
        if (pu.isEmpty()) {
            pu2Repository.delete(pu);
            puPackage.getData().remove(pu);
            return null;
        }
        return pu2Repository.update(pu);
    }
}
