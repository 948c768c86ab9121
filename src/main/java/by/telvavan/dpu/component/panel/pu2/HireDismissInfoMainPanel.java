/*
 * Provides the hire/dismiss records panel of a PU2 form. It hands AbstractPuPanel a PuFormAction
 * whose add, card, clean and delete work on the pu2's in-memory record list and on the table
 * showing it. check, print, save and view do nothing. Each change ends with fireTableDataChanged
 * so the table re-reads the list. Deletions go both to the shared repository and to the list.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.HireDismissInfoTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.dpu.database.repository.pack.pu2.HireDismissRepository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.collections.CollectionUtils;

public class HireDismissInfoMainPanel extends AbstractPuPanel {

    /**
     * A single static repository is shared by every instance of this panel.
     */
    private static final HireDismissRepository repository = new HireDismissRepository();

    public HireDismissInfoMainPanel(JTable hdTable, PU2Case pu2Case, PU2 pu2, Set<ValidationResult> errorSet, String status) {
        super(hdTable, new PuFormAction() {
            @Override
            public void add() {
                HireDismissInfo hireDismissInfo = new HireDismissInfo();
                // The new record is linked to the PU2 id before the dialog opens. It joins the
                // list only if the dialog gave it an id, that is, if it was saved.
                hireDismissInfo.setSecondPuId(pu2.getId());
                new ModalDialog("Приём/Увольнение", new HireDismissInfoPanel(pu2Case, hireDismissInfo, null));
                if (hireDismissInfo.getId() != null) {
                    pu2.getHireDismissInfo().add(hireDismissInfo);
                }
                ((HireDismissInfoTableModel) hdTable.getModel()).fireTableDataChanged();
            }

            @Override
            public void card() {
                // The selected view row is used directly as the list index, so table rows and list
                // order must line up.
                if (hdTable.getSelectedRow() != -1 && pu2.getHireDismissInfo().size() >= hdTable.getSelectedRow()) {
                    Set<ValidationResult> hireDismissErrors = null;
                    if (CollectionUtils.isNotEmpty(errorSet)) {
                        // Only errors whose code name starts with "PU2_S1" and whose idx equals
                        // the selected row go to the dialog. When errorSet is empty, null is
                        // passed.
                        hireDismissErrors = errorSet.stream().filter(secondPuValidationResult -> secondPuValidationResult.getError().name()
                                        .startsWith("PU2_S1")
                                        && secondPuValidationResult.getIdx() == hdTable.getSelectedRow())
                                .collect(Collectors.toSet());
                    }
                    new ModalDialog("Приём/Увольнение", new HireDismissInfoPanel(
                            pu2Case, pu2.getHireDismissInfo().get(hdTable.getSelectedRow()), hireDismissErrors));
                    ((HireDismissInfoTableModel) hdTable.getModel()).fireTableDataChanged();
                }
            }

            @Override
            public void check() {

            }

            @Override
            public void print() {

            }

            @Override
            public void save() {

            }

            @Override
            public void clean() {
                // The confirmation shows the count of all records in the list, since clean removes
                // every one of them.
                int reply = DpuDialog.delete(String.format("Удалить %s %s?",
                        pu2.getHireDismissInfo().size(), UtilDpu.getWordEnding(pu2.getHireDismissInfo().size(), "запись", "записи", "записей")));
                if (reply == JOptionPane.YES_OPTION) {
                    // Each record is deleted through the repository first, then the in-memory list
                    // is emptied.
                    pu2.getHireDismissInfo().forEach(repository::delete);
                    pu2.getHireDismissInfo().clear();
                    ((HireDismissInfoTableModel) hdTable.getModel()).fireTableDataChanged();
                }
            }

            @Override
            public void delete() {
                if (hdTable.getSelectedRow() != -1 && pu2.getHireDismissInfo().size() >= hdTable.getSelectedRow()) {
                    int reply = DpuDialog.delete("Удалить запись?");
                    if (reply == JOptionPane.YES_OPTION) {
                        repository.delete(pu2.getHireDismissInfo().get(hdTable.getSelectedRow()));
                        // getSelectedRow returns an int, so this calls remove(int) and removes by
                        // position, matching the record just deleted from the repository.
                        pu2.getHireDismissInfo().remove(hdTable.getSelectedRow());
                        ((HireDismissInfoTableModel) hdTable.getModel()).fireTableDataChanged();
                    }
                }

            }

            @Override
            public void view() {

            }
        }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG, status);
    }
}
