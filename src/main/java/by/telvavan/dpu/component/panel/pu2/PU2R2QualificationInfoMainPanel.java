/*
 * Builds the panel that lists the qualification records of section 2 of a PU-2 form and wires its
 * toolbar actions through an anonymous PuFormAction handed to AbstractPuPanel. The add and card
 * actions split the position code into dash-separated parts, taking it from the position code
 * panel or else from pu2R2. They then open a modal dialog holding a PU2R2QualificationInfoPanel
 * for one record. The record list inside pu2R2 is the state the actions share, and each action
 * that changes it then fires fireTableDataChanged on the table model so the table is redrawn. The
 * clean and delete actions remove records through the repository first and then from that list.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2QualificationInfoTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2QualificationRepository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.collections.CollectionUtils;

/**
 * Панель со сведениями о присвоении квалификационной категории, разряда, класса, класса государственного служащего
 */
public class PU2R2QualificationInfoMainPanel extends AbstractPuPanel {
    /**
     * Конструктор
     *
     * @param positionCodePanel Панель с кодом должности (профессии)
     * @param puTable           Таблица со сведениями о присвоении квалификационной категории, разряда, класса, класса
     *                          государственного служащего
     * @param pu2R2             Данные раздела 2 формы ПУ-2
     * @param errorSet          Набор ошибок проверки
     * @param quarterAndYearPack Квартал и год пакета
     */
    public PU2R2QualificationInfoMainPanel(PositionCodePanel positionCodePanel, JTable puTable, PU2R2 pu2R2,
                                           Set<ValidationResult> errorSet, String quarterAndYearPack) {
        super(puTable, new PuFormAction() {
            @Override
            public void add() {
                String[] pos;
                // The code in the position code panel wins; only when it returns null is the code
                // stored in pu2R2 used, and with neither, pos stays null.
                if (positionCodePanel.getPositionCode() == null) {
                    pos = pu2R2.getPositionCode() != null ? pu2R2.getPositionCode().split("-") : null;
                } else {
                    pos = positionCodePanel.getPositionCode().split("-");
                }
                // The third part of the code picks the case: a code like "1234-5-00" gives "00",
                // so no record is added, while a null code or one with fewer than three parts
                // gives "", which asks for the code to be filled in.
                String type = (pos != null && pos.length >= 3) ? pos[2] : "";

                if (type.equals("00")) {
                    DpuDialog.showInfoDialog("Внимание", "При данном значении Кода должности (профессии) " +
                            "Подраздел 2.3 не заполняется");
                } else if (type.isEmpty()) {
                    DpuDialog.showInfoDialog("Внимание", "Код должности (профессии) должен быть заполнен");
                } else {
                    // Панель со сведениями о присвоении квалификационной категории, разряда, класса, класса 
                    // государственного служащего
                    PU2R2Qualification pu2R2Qualification = new PU2R2Qualification();
                    // The new record is linked to its parent section before the dialog edits it.
                    pu2R2Qualification.setPu2R2Id(pu2R2.getId());
                    // The panel edits pu2R2Qualification in place, and no error set is passed
                    // because a new record has no index in the error results yet.
                    new ModalDialog("Сведения о присвоении квалификационной категории, разряда, класса, класса " +
                            "государственного служащего",
                            new PU2R2QualificationInfoPanel(pos, pu2R2Qualification, null, quarterAndYearPack));

                    // Only a record that comes back from the dialog with an id is put into the
                    // list; one still without an id is dropped.
                    if (pu2R2Qualification.getId() != null) {
                        pu2R2.getPu2R2Qualification().add(pu2R2Qualification);
                    }

                    ((PU2R2QualificationInfoTableModel) puTable.getModel()).fireTableDataChanged();
                }
            }

            @Override
            public void card() {
                if (puTable.getSelectedRow() != -1 && pu2R2.getPu2R2Qualification().size() >= puTable.getSelectedRow()) {
                    Set<ValidationResult> qualificationErrorSet = null;

                    if (CollectionUtils.isNotEmpty(errorSet)) {
                        // Only errors whose name starts with "PU2_S2_3" and whose index equals the
                        // selected row are kept, so the card shows that record's own problems.
                        // With no errors at all, the set passed on stays null.
                        qualificationErrorSet = errorSet.stream().filter(secondPuValidationResult ->
                                secondPuValidationResult.getError().name().startsWith("PU2_S2_3") &&
                                        secondPuValidationResult.getIdx() == puTable.getSelectedRow()).collect
                                        (Collectors.toSet());
                    }

                    String[] pos = positionCodePanel.getPositionCode() == null
                            ? (pu2R2.getPositionCode() != null ? pu2R2.getPositionCode().split("-") : null)
                            : positionCodePanel.getPositionCode().split("-");
                    // As in add(), no code at all opens no card.
                    if (pos == null) {
                        DpuDialog.showInfoDialog("Внимание", "Код должности (профессии) должен быть заполнен");
                        return;
                    }

                    // The selected record is edited in place, so the list needs no update, only
                    // the table refresh below.
                    new ModalDialog("Должность (профессия)/квалификация (разряд)",
                            new PU2R2QualificationInfoPanel(pos,
                                    pu2R2.getPu2R2Qualification().get(puTable.getSelectedRow()),
                                    qualificationErrorSet, quarterAndYearPack));
                    ((PU2R2QualificationInfoTableModel) puTable.getModel()).fireTableDataChanged();
                }
            }

            // The check, print, view and save actions do nothing on this panel.
            @Override
            public void check() {

            }

            @Override
            public void print() {

            }

            @Override
            public void view() {

            }

            @Override
            public void save() {

            }

            @Override
            public void clean() {
                // Очистить
                int reply = DpuDialog.delete(String.format("Удалить %s %s?", pu2R2.getPu2R2Qualification().size(),
                        UtilDpu.getWordEnding(pu2R2.getPu2R2Qualification().size(), "запись", "записи", "записей")));

                // Any reply other than YES leaves both the list and the stored records untouched.
                if (reply == JOptionPane.YES_OPTION) {
                    // Удаляем все записи
                    PU2R2QualificationRepository repository = new PU2R2QualificationRepository();
                    // Each record is deleted through one repository before the list is cleared;
                    // clearing first would leave nothing to delete.
                    pu2R2.getPu2R2Qualification().forEach(repository::delete);
                    pu2R2.getPu2R2Qualification().clear();
                    ((PU2R2QualificationInfoTableModel) puTable.getModel()).fireTableDataChanged();
                }
            }

            @Override
            public void delete() {
                // No action is taken when no row is selected, because getSelectedRow then returns
                // -1.
                if (puTable.getSelectedRow() != -1 && pu2R2.getPu2R2Qualification().size() >= puTable.getSelectedRow()) {
                    int reply = DpuDialog.delete("Удалить запись?");

                    if (reply == JOptionPane.YES_OPTION) {
                        // The stored record is deleted first and then removed from the list at the
                        // same selected index, so the table rows and the list stay aligned.
                        new PU2R2QualificationRepository().delete(pu2R2.getPu2R2Qualification()
                                .get(puTable.getSelectedRow()));
                        pu2R2.getPu2R2Qualification().remove(puTable.getSelectedRow());
                        ((PU2R2QualificationInfoTableModel) puTable.getModel()).fireTableDataChanged();
                    }
                }
            }
        }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG, null);
    }
}
