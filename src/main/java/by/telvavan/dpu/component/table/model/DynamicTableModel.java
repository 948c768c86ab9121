package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model over a list of records. Column 0 is the row's check box, bound to the record's
 * selected flag, and it is the only editable column; subclasses supply the other columns in
 * getValueAt.
 */
public abstract class DynamicTableModel<T> extends DefaultTableModel {

    /**
     * Never null once the constructor has run; the list is held, not copied.
     */
    protected List<T> data;

    protected DynamicTableModel(String[] columns) {
        super(columns, 0);
        data = new ArrayList<>();
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
        fireTableDataChanged();
    }

    public void add(T row) {
        data.add(row);
        fireTableRowsInserted(data.size() - 1, data.size() - 1);
    }

    public void delete(T row) {
        data.remove(row);
        fireTableDataChanged();
    }

    /**
     * The DefaultTableModel constructor asks for the row count before data is set.
     */
    @Override
    public int getRowCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? Boolean.class : Object.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == 0) {
            ((CommonObject) data.get(row)).setSelected((Boolean) value);
            fireTableCellUpdated(row, column);
        }
    }
}
