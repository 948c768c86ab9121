/*
 * Section 2 tab of a PU2 record: it binds the toolbar actions of AbstractPuPanel to the record's
 * PU2R2 list, the repository and the shared table, refreshing the table model after each change.
 * Add saves an empty row linked to the parent before opening its editor, so the row has an id;
 * cancelling deletes it again and only rows that still have an id join the list. Card and view
 * open the selected row with only its PU2_S2 errors, view in read-only form. Clean and delete
 * remove rows from the repository and then from the list after confirmation; check, print and save
 * do nothing.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2InfoTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2Repository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.collections.CollectionUtils;

public class PU2R2MainPanel extends AbstractPuPanel {

    /**
     * Static, so one repository is shared by all panels; add uses it while clean and delete build
     * their own.
     */
    private static final PU2R2Repository pu2R2Repository = new PU2R2Repository();

    public PU2R2MainPanel(JTable puTable, PU2 pu2, Set<ValidationResult> errorSet, String status, String date) {
        // Every action casts the table model to PU2R2InfoTableModel, so puTable must use that
        // model.
        super(puTable, new PuFormAction() {

            @Override
            public void add() {
                final PU2R2 pu2R2 = new PU2R2();
                // The parent's id is the link, so the parent record must already be saved.
                pu2R2.setPu2Id(pu2.getId());

                pu2R2Repository.save(pu2R2);

                // The record is removed again if the dialog is cancelled
                new ModalDialog("Должность (профессия)/квалификация (разряд)", new PU2R2Panel(pu2R2, errorSet, null,
                        date), () -> {
                    pu2R2Repository.delete(pu2R2);
                    pu2R2.setId(null);
                });
                // A null id here means the cancel callback ran and the row was deleted.
                if (pu2R2.getId() != null) {
                    pu2.getPu2R2List().add(pu2R2);
                }
                ((PU2R2InfoTableModel) puTable.getModel()).fireTableDataChanged();
            }

            @Override
            public void card() {
                // getSelectedRow returns -1 when no row is selected, which skips the action.
                if (puTable.getSelectedRow() != -1 && pu2.getPu2R2List().size() >= puTable.getSelectedRow()) {
                    Set<ValidationResult> positionOrderErrorSet = null;
                    if (CollectionUtils.isNotEmpty(errorSet)) {
                        // Only PU2_S2 errors whose jdx equals the selected row pass; e.g. an error
                        // with jdx 2 appears only when row 2 is opened.
                        positionOrderErrorSet =
                                errorSet.stream().filter(secondPuValidationResult ->
                                        secondPuValidationResult.getError().name().startsWith("PU2_S2") &&
                                                secondPuValidationResult.getJdx() != null &&
                                                secondPuValidationResult.getJdx() == puTable.getSelectedRow()).collect(Collectors.toSet());
                    }

                    // Card passes a null status and leaves the panel enabled, so the row can be
                    // edited in place.
                    new ModalDialog("Сведения о периодах работы по должности (профессии)", new PU2R2Panel(pu2.getPu2R2List().get(puTable.getSelectedRow()),
                            positionOrderErrorSet, null, date));
                    ((PU2R2InfoTableModel) puTable.getModel()).fireTableDataChanged();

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
                // The prompt names the current row count with the word form matching that count.
                int reply = DpuDialog.delete(String.format("Удалить %s %s?", pu2.getPu2R2List().size(),
                        UtilDpu.getWordEnding(pu2.getPu2R2List().size(), "запись", "записи", "записей")));
                if (reply == JOptionPane.YES_OPTION) {
                    PU2R2Repository repository = new PU2R2Repository();
                    // Rows are deleted from the repository first, then the list is cleared in one
                    // step.
                    pu2.getPu2R2List().forEach(repository::delete);

                    pu2.getPu2R2List().clear();
                    ((PU2R2InfoTableModel) puTable.getModel()).fireTableDataChanged();
                }
            }

            @Override
            public void delete() {
                if (puTable.getSelectedRow() != -1 && pu2.getPu2R2List().size() >= puTable.getSelectedRow()) {
                    int reply = DpuDialog.delete("Удалить запись?");
                    if (reply == JOptionPane.YES_OPTION) {
                        PU2R2Repository pu2R2Repository = new PU2R2Repository();
                        // The selected index picks the row for the repository delete and then
                        // removes the same position from the list.
                        pu2R2Repository.delete(pu2.getPu2R2List().get(puTable.getSelectedRow()));
                        pu2.getPu2R2List().remove(puTable.getSelectedRow());
                        ((PU2R2InfoTableModel) puTable.getModel()).fireTableDataChanged();
                    }
                }
            }

            @Override
            public void view() {
                if (puTable.getSelectedRow() != -1 && pu2.getPu2R2List().size() >= puTable.getSelectedRow()) {
                    Set<ValidationResult> positionOrderErrorSet = null;
                    if (CollectionUtils.isNotEmpty(errorSet)) {
                        positionOrderErrorSet =
                                errorSet.stream().filter(secondPuValidationResult ->
                                        secondPuValidationResult.getError().name().startsWith("PU2_S2") &&
                                                secondPuValidationResult.getJdx() != null &&
                                                secondPuValidationResult.getJdx() == puTable.getSelectedRow()).collect(Collectors.toSet());
                    }

                    final PU2R2Panel pu2R2Panel = new PU2R2Panel(pu2.getPu2R2List().get(puTable.getSelectedRow()),
                            positionOrderErrorSet, status, date);
                    // Disabling every child component turns the editor into a read-only view.
                    ModalDialog.disableRecursive(pu2R2Panel);
                    new ModalDialog("Сведения о периодах работы по должности (профессии)", pu2R2Panel);
                    ((PU2R2InfoTableModel) puTable.getModel()).fireTableDataChanged();
                }
            }
        }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG, "pu2r2" + status);
    }
}
