/*
 * Lists PU1 records in a table with a check-box column, the record id, the type name, the
 * insurance number and the three parts of a person's name; only the check-box column is editable.
 */
package by.telvavan.dpu.component.table.model.pack.pu1;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;

import org.apache.commons.lang3.StringUtils;

public class PU1MainTableModel extends DynamicTableModel<PU1> {


    public PU1MainTableModel() {
        super(new String[]{"Выбрать", "id", "Тип", "Страховой номер", "Фамилия", "Имя", "Отчество"});
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex >= data.size()) {
            return null;
        }
        PU1 pu1 = data.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return pu1.getSelected();
            case 1:
                return pu1.getId();
            case 2:
                // A missing type shows as a blank cell.
                return pu1.getType() == null ? "" : pu1.getType().getName();
            case 3:
                return pu1.getInsuranceNumber();
            case 4:
                // Each name column prefers the insured-person field and falls back to the plain
                // name field when the preferred one is null, empty or whitespace only.
                return StringUtils.isNotBlank(pu1.getInsuranceLastName()) ? pu1.getInsuranceLastName() : pu1.getLastName();
            case 5:
                return StringUtils.isNotBlank(pu1.getInsuranceFirstName()) ? pu1.getInsuranceFirstName() : pu1.getFirstName();
            case 6:
                return StringUtils.isNotBlank(pu1.getInsuranceMiddleName()) ? pu1.getInsuranceMiddleName() : pu1.getMiddleName();
        }

        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }
}
