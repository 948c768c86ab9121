/*
 * A table panel for the position order entries of a PU2 pack, shown in child-dialog render mode.
 * Of its form actions, only card does any work. It opens a modal editor on the selected row's
 * entry, passes along the validation errors for that row, and then refreshes the table.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.PositionOrderInfoTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTable;

import org.apache.commons.collections.CollectionUtils;

public class PositionOrderInfoMainPanel extends AbstractPuPanel {

    public PositionOrderInfoMainPanel(JTable puTable, PU2 pu2, Set<ValidationResult> errorSet, String status) {

        // Every action except card is left with an empty body, so triggering it from this panel
        // does nothing.
        super(puTable, new PuFormAction() {
            @Override
            public void add() {
            }

            @Override
            public void card() {
                // Needs a selected row, whose index is used directly as the index into the PU2
                // position order list.
                if (puTable.getSelectedRow() != -1 && pu2.getPositionOrderInfo().size() >= puTable.getSelectedRow()) {
                    // Stays null when the pack has no errors, and then null is passed to the
                    // editor.
                    Set<ValidationResult> positionOrderErrorSet = null;
                    if (CollectionUtils.isNotEmpty(errorSet)) {
                        // Keeps errors whose name starts with "SP_PO" and whose index equals the
                        // selected row, e.g. an "SP_PO…" error at index 2 for row 2.
                        positionOrderErrorSet = errorSet.stream().filter(secondPuValidationResult -> secondPuValidationResult.getError().name()
                                .startsWith("SP_PO") && secondPuValidationResult.getIdx() == puTable.getSelectedRow()).collect(Collectors.toSet());
                    }
                    // The editor gets the list entry itself, and the table model is notified after
                    // this call returns so the rows redraw from that entry.
                    new ModalDialog("Должность (профессия)/квалификация (разряд)", new PositionOrderInfoPanel(pu2.getPositionOrderInfo().get(puTable.getSelectedRow()), positionOrderErrorSet));
                    ((PositionOrderInfoTableModel) puTable.getModel()).fireTableDataChanged();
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

            }

            @Override
            public void delete() {
            }

            @Override
            public void view() {
            }

        }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG, status);
    }
}
