/*
 * Wraps the part-time records table of a PU2 form in the shared panel and supplies its form
 * actions, of which only card does anything while every other action has an empty body. The card
 * action opens the detail panel for the selected record in a modal dialog and then refreshes the
 * table.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.pu2.PartTimeInfoTable;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.util.Set;

import javax.swing.JTable;

public class PartTimeInfoMainPanel extends AbstractPuPanel {

    public PartTimeInfoMainPanel(final JTable puTable,
                                 final PU2 pu2,
                                 final Set<ValidationResult> errorSet,
                                 final String status) {
        super(puTable, new PuFormAction() {
                  @Override
                  public void view() {

                  }

                  @Override
                  public void check() {

                  }

                  @Override
                  public void save() {

                  }

                  @Override
                  public void print() {

                  }

                  @Override
                  public void add() {

                  }

                  @Override
                  public void card() {
                      // Runs only with a row selected; the selected row index is used directly as
                      // the index into the part-time list, and the table is cast to
                      // PartTimeInfoTable so it can reload after the dialog.
                      if (puTable.getSelectedRow() != -1 && pu2.getPartTimeInfo().size() >= puTable.getSelectedRow()) {
                          new ModalDialog(
                                  "Внутреннее совместительство",
                                  new PartTimeInfoPanel(pu2.getPartTimeInfo().get(puTable.getSelectedRow()), pu2));
                          ((PartTimeInfoTable) puTable).update();
                      }
                  }

                  @Override
                  public void clean() {

                  }

                  @Override
                  public void delete() {

                  }

              }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG,
                status);
    }

}
