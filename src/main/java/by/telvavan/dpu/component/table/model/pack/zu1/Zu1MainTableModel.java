/*
 * Shows Zu1 records as nine columns: a selection flag, id, insurance number, three name parts,
 * sheet number, start date and a type label. getValueAt maps each column index to one getter on
 * the row's record, and only column 0 is editable.
 */
package by.telvavan.dpu.component.table.model.pack.zu1;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

public class Zu1MainTableModel extends DynamicTableModel<Zu1> {
    public static final Integer VN_CODE = 1;

    public Zu1MainTableModel() {
        super(new String[]{"Выбрать", "id", "Страховой номер", "Фамилия", "Имя", "Отчество", "Номер листка", "Дата начала", "Признак ВР"});
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the end of the data list return null instead of failing.
        if (rowIndex >= data.size()) return null;

        Zu1 salary = data.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return salary.getSelected();
            case 1:
                return salary.getId();
            case 2:
                return salary.getIls();
            case 3:
                return salary.getFzl();
            case 4:
                return salary.getIzl();
            case 5:
                return salary.getOzl();
            case 6:
                return salary.getNumMed();
            case 7:
                return salary.getDfromMed();
            case 8:
                // Integer.equals matches only a prMed of 1, so null and every other value show
                // "БиР".
                return VN_CODE.equals(salary.getPrMed()) ? "ВН" : "БиР";
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }
}
