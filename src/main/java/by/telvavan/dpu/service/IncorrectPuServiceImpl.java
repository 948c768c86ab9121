/*
 * Moves records that failed checks out of the package open in the control panel into another
 * package of the same subtype, which the user picks in a modal dialog. Candidate targets come from
 * the active package table model. When there are none, the user may create one through an
 * add-package panel, and the new package is appended to that model. After the move, the target's
 * record count text is raised, the table is refreshed and the earlier row is selected again.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AddPackPanel;
import by.telvavan.dpu.component.panel.ControlPanel;
import by.telvavan.dpu.component.panel.PackageSelectorPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.IncorrectPuService;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the control panel, whose active table and model it reads and updates, and the package type
 * used when a new target package is made.
 */
public class IncorrectPuServiceImpl<P extends AbstractPu> implements IncorrectPuService<P> {
    private ControlPanel<P> controlPanel;
    private PackageType packageType;

    private AbstractPackageRepository<P> packageRepository = new AbstractPackageRepository<>();
    public IncorrectPuServiceImpl(ControlPanel<P> controlPanel, PackageType packageType) {
        this.controlPanel = controlPanel;
        this.packageType = packageType;
    }


    @Override
    public boolean moveIncorrectToAnotherPack(AbstractPackage<P> abstractPackage, List<P> incorrectData) {

        // Read before any dialog opens so the same row can be selected again after the model
        // refresh below.
        int selectedRow = controlPanel.getActiveTable().getSelectedRow();

        // Stays 0 when suitable packages already exist, so the selection step runs without a
        // prompt; only the create-package prompt can change it.
        int result = 0;
        AbstractPackage<P> currentPackage = controlPanel.getCurrentPackage();
        // Candidates are the other packages in the active model that share the current package's
        // subtype; e.g. from A (current, subtype X), B (X) and C (Y), only B remains.
        List<AbstractPackage<P>> collect = controlPanel.getActivePackageTableModel().getData().stream()
                .filter(pAbstractPackage1 -> !pAbstractPackage1.equals(currentPackage) && pAbstractPackage1.getPackageSubtype().equals(currentPackage.getPackageSubtype()))
                .collect(Collectors.toList());


        if (CollectionUtils.isEmpty(collect)){
            // With no candidate, the user is asked whether to create a package; only an answer of
            // 0 goes on to creation and selection.
            result = DpuDialog.showConfirmDialog("Внимание", "Нет подходящей пачки для переноса, создать новую ?", DpuIcon.ERROR_64);
            if (result == 0){
                AddPackPanel<P> pAddPackPanel = new AddPackPanel<P>(packageType,abstractPackage.getPackageSubtype());

                // The package is read right after the dialog is constructed; null means none was
                // created, and collect stays empty.
                new ModalDialog("Создание пачки", pAddPackPanel);
                if (pAddPackPanel.getPackage() != null){
                    collect = Collections.singletonList(pAddPackPanel.getPackage());
                    // Adding it to the model's data makes the new package show in the table once
                    // fireTableDataChanged runs.
                    controlPanel.getActivePackageTableModel().getData().add(pAddPackPanel.getPackage());
                }
            }
        }

        if (result == 0) {
            PackageSelectorPanel<P> packageSelectorPanel = new PackageSelectorPanel<P>(collect);

            // The cancel callback clears the selection, so closing this way returns false and
            // moves nothing.
            new ModalDialog("Выбор пачки для переноса документов", packageSelectorPanel, () -> packageSelectorPanel.setSelected(null));
            if (packageSelectorPanel.getSelected() != null){
                // The records are reassigned in the repository first, then the target's countData
                // text is raised by the number moved.
                packageRepository.changePackage(incorrectData, packageSelectorPanel.getSelected());
                packageSelectorPanel.getSelected().setCountData(summ(packageSelectorPanel.getSelected().getCountData(),incorrectData.size()));
                controlPanel.getActivePackageTableModel().fireTableDataChanged();
                controlPanel.getActiveTable().setRowSelectionInterval(selectedRow,selectedRow);
                return true;
            }

            return false;
        }else{
            return false;
        }
    }

    /**
     * Adds to a count kept as text; e.g. "12" plus 3 gives "15", while null or non-numeric text is
     * returned unchanged.
     */
    private String summ(String countData, int incorrectDataSize) {
        try {
            return String.valueOf(Integer.valueOf(countData) + incorrectDataSize);
        }catch (NumberFormatException e){
            return countData;
        }
    }
}
