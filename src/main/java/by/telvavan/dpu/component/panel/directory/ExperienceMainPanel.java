/*
 * Supplies the add, edit, delete and clear-all actions for the experience entries of one PU3
 * record to the AbstractPuPanel base. Each action changes pu3.getExperience() and then refreshes
 * the shared table model, so the table rows must follow that list's order. Edits go through an
 * ExperiencePanel shown in a ModalDialog. Deletions go straight to PU3Repository and then to the
 * list.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.model.pack.pu3.PU3ExperienceTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ExperienceMainPanel extends AbstractPuPanel {

    public ExperienceMainPanel(final JTable puTable, final PU3 pu3, final AbstractPackage<PU3> puPackage) {
        super(puTable, new PuFormAction() {
                  // Opens an editor for a fresh Experience and reads its data right after the
                  // dialog call, so the dialog must have closed by then.
                  @Override
                  public void add() {
                      final ExperiencePanel experiencePanel = new ExperiencePanel(new Experience(), pu3.getId(), pu3.getCategoryCode().getName(), puPackage);

                      new ModalDialog("Дополнительные сведения о стаже", experiencePanel);

                      // Only an entry that came back with an id is added; a cancelled or unsaved
                      // form leaves the list unchanged.
                      if ((experiencePanel.getData() != null) && (experiencePanel.getData().getId() != null)) {
                          pu3.getExperience().add(experiencePanel.getData());
                          // Keeps the list ordered by parsed start date, with entries whose date
                          // converts to null placed after all dated ones. The table shows the list
                          // in that order.
                          pu3.getExperience().sort(Comparator.comparing(experience -> StringDpuUtils.getDateOrNull(experience.getStartDate()), Comparator.nullsLast(Comparator.naturalOrder())));
                          ((PU3ExperienceTableModel) puTable.getModel()).fireTableDataChanged();
                      }
                  }

                  // Left empty, so the view action does nothing for this panel; save, print and
                  // check below are also empty.
                  @Override
                  public void view() {
                  }

                  @Override
                  public void card() {
                      // Edits the selected entry in place, using the model index so that table
                      // sorting or filtering cannot pick the wrong list element.
                      if (puTable.getSelectedRow() != -1) {
                          new ModalDialog("Дополнительные сведения о стаже", new ExperiencePanel(pu3.getExperience().get(puTable.convertRowIndexToModel(puTable.getSelectedRow())), pu3.getId(), pu3.getCategoryCode().getName(), puPackage));
                          // Re-sorts because the edit may have changed the start date, then
                          // refreshes so the rows follow the new order.
                          pu3.getExperience().sort(Comparator.comparing(experience -> StringDpuUtils.getDateOrNull(experience.getStartDate()), Comparator.nullsLast(Comparator.naturalOrder())));
                          ((PU3ExperienceTableModel) puTable.getModel()).fireTableDataChanged();
                      }
                  }

                  @Override
                  public void save() {
                  }

                  @Override
                  public void delete() {
                      if (puTable.getSelectedRow() != -1) {
                          final int reply = DpuDialog.delete("Удалить запись?");
                          if (reply == JOptionPane.YES_OPTION) {

                              // Removal happens only after the user confirms. The repository row
                              // is deleted by id first and the list entry after, with both acting
                              // on the same selected object.
                              final Experience experience = pu3.getExperience().get(puTable.convertRowIndexToModel(puTable.getSelectedRow()));
                              if (experience != null) {
                                  new PU3Repository().deleteExperience(experience.getId());
                                  pu3.getExperience().remove(experience);
                                  ((DefaultTableModel) puTable.getModel()).fireTableDataChanged();
                              }
                          }
                      }
                  }

                  @Override
                  public void clean() {
                      // The prompt states the current number of entries with the noun form UtilDpu
                      // chooses for that count. An empty list still asks, with a count of zero.
                      final int reply = DpuDialog.delete(String.format("Удалить %s %s?", pu3.getExperience().size(), UtilDpu.getWordEnding(pu3.getExperience().size(), "запись", "записи", "записей")));
                      if (reply == JOptionPane.YES_OPTION) {
                          final PU3Repository pu3Repository = new PU3Repository();
                          // Each stored row is deleted by id before the in-memory list is cleared;
                          // reversing these steps would leave nothing to iterate.
                          pu3.getExperience().forEach(experience -> pu3Repository.deleteExperience(experience.getId()));
                          pu3.getExperience().clear();
                          ((DefaultTableModel) puTable.getModel()).fireTableDataChanged();
                      }
                  }

                  @Override
                  public void print() {
                  }

                  @Override
                  public void check() {
                  }
              }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG,
                null);

    }

    /**
     * Exposes the base panel's edit button so that code outside the class can reach it.
     */
    public JButton getEditBtn() {
        return this.editBtn;
    }


}
