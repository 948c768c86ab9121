/*
 * Presents PU3 records in nine columns: selection flag, id, insurance number, the three name
 * parts, category name, and order number and date. Only cell reading is defined here. The row list
 * and column names are held by DynamicTableModel.
 */
package by.telvavan.dpu.component.table.model.pack.pu3;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;

public class PU3MainTableModel extends DynamicTableModel<PU3> {
    public PU3MainTableModel() {
        super(
                new String[]{"Выбор", "id", "Страховой номер", "Фамилия", "Имя", "Отчество", "Код категории ЗЛ", "Номер ГПД", "Дата заключ. ГПД"});
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Out-of-range rows, including -1 (the index JTable uses for no selected row), give null
        // instead of throwing.
        if (row < data.size() && row != -1) {
            PU3 pu3 = this.data.get(row);
            switch (col) {
                case 0:
                    return pu3.getSelected();
                case 1:
                    return pu3.getId();
                case 2:
                    return pu3.getInsuranceNumber();
                case 3:
                    return pu3.getLastName();
                case 4:
                    return pu3.getFirstName();
                case 5:
                    return pu3.getMiddleName();
                case 6:
                    // Shows the category's name, so each PU3 needs a non-null category code.
                    return pu3.getCategoryCode().getName();
                case 7:
                    return pu3.getOrderNumber();
                case 8:
                    return pu3.getOrderDate();
            }
        }
        return null;
    }
}
