/*
 * Lists PU2 records with a check box, the id, the insurance number and three name columns. The
 * list starts empty from the parent and is filled through setData or add.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

/**
 * Main table of PU2 records. Column 0 holds the selection flag, column 1 the record id.
 */
public class PU2MainTableModel extends DynamicTableModel<PU2> {

    public PU2MainTableModel() {
        super(new String[]{"Выбрать", "id", "Страховой номер", "Фамилия", "Имя", "Отчество"});
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A row index past the end of the list yields null instead of an
        // IndexOutOfBoundsException.
        if (rowIndex >= data.size()) {
            return null;
        }
        PU2 pu2 = data.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return pu2.getSelected();
            case 1:
                return pu2.getId();
            case 2:
                return pu2.getInsuranceNumber();
            case 3:
                return pu2.getLastName();
            case 4:
                return pu2.getFirstName();
            case 5:
                return pu2.getMiddleName();
        }
        // Column indices outside 0 to 5 yield null.
        return null;
    }
}
