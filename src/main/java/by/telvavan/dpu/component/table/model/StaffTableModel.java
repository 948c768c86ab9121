/*
 * Shows Staff records in five columns: a selection check box, the insurance number, and the last,
 * first and middle names. getValueAt reads the row's Staff; the inherited setValueAt changes only
 * the check box.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.experience.Staff;

import java.util.List;

/**
 * Workers of the payer's staff-experience list: check box, insurance number and names.
 */
public class StaffTableModel extends DynamicTableModel<Staff> {

    public StaffTableModel(List<Staff> data) {
        super(new String[]{"_", "Страховой номер", "Фамилия", "Имя", "Отчество"});
        // Replaces the empty list made by the parent constructor. No event is needed because no
        // table listens yet.
        this.data = data;
    }

    @Override
    public Object getValueAt(int row, int column) {
        Staff staff = data.get(row);
        switch (column) {
            case 0:
                return staff.getSelected();
            case 1:
                return staff.getInsuranceNumber();
            case 2:
                return staff.getLastName();
            case 3:
                return staff.getFirstName();
            case 4:
                return staff.getMiddleName();
            default:
                // Columns outside 0 to 4 yield null.
                return null;
        }
    }
}
