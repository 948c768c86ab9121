/*
 * Shows PU2R2Qualification entries as a read-only seven-column table. Columns 0 to 2 come from the
 * entry's qualification category object, and columns 3 to 6 from its states qualification category
 * object. Cells are read straight from the list given to the constructor; there is no setter, so
 * that list stays the one shown for the model's lifetime.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class PU2R2QualificationInfoTableModel extends DefaultTableModel {

    private List<PU2R2Qualification> pu2R2Qualifications;

    /**
     * A null list throws at once, because its size is read for the superclass call.
     */
    public PU2R2QualificationInfoTableModel(List<PU2R2Qualification> pu2R2Qualifications) {
        super(new String[]{
                "<html>Дата <br>присвоения</html>",
                "<html>Дата <br>приказа</html>",
                "<html>Номер <br>приказа</html>",
                "<html>Разряд</html>",
                "<html>Квалифик. <br>категория</html>",
                "<html>Класс</html>",
                "<html>Класс гос. <br>гражд. <br>служащего</html>"
                }, pu2R2Qualifications.size());
        this.pu2R2Qualifications = pu2R2Qualifications;
    }

    @Override
    public int getRowCount() {
        // The null check covers the superclass constructor, which reads the row count before this
        // field is assigned.
        return pu2R2Qualifications != null ? pu2R2Qualifications.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >= pu2R2Qualifications.size()) {
            return null;
        }
        PU2R2Qualification pu2R2Qualification = pu2R2Qualifications.get(row);
        switch (column) {
            case 0:
                // Both nested category objects are read without null checks, so each entry needs
                // both of them present.
                return pu2R2Qualification.getQualificationCategory().getAssignmentDate();
            case 1:
                return pu2R2Qualification.getQualificationCategory().getOrderDate();
            case 2:
                return pu2R2Qualification.getQualificationCategory().getOrderNumber();
            case 3:
                return pu2R2Qualification.getStatesQualificationCategory().getDischarge();
            case 4:
                return pu2R2Qualification.getStatesQualificationCategory().getCategory();
            case 5:
                return pu2R2Qualification.getStatesQualificationCategory().getWorkClass();
            case 6:
                return pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass();
        }
        return null;
    }
}
