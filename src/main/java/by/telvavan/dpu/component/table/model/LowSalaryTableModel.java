/*
 * Read-only two-column model of code and description for LowSalary entries. The constructor needs
 * a non-null list because it uses the list's size as the initial row count. getRowCount follows
 * the current list and treats null as empty, and setLowSalaryList replaces the list without a
 * change event and returns this for chaining.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.LowSalary;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class LowSalaryTableModel extends DefaultTableModel {

    private List<LowSalary> lowSalaryList;

    public LowSalaryTableModel(List<LowSalary> lowSalaryList) {
        super(new String[]{"Код", "Название"}, lowSalaryList.size());
        this.lowSalaryList = lowSalaryList;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the end return null, and so do columns other than 0 and 1.
        if (rowIndex >= lowSalaryList.size()) {
            return null;
        }
        LowSalary lowSalary = lowSalaryList.get(rowIndex);
        if (columnIndex == 0) {
            return lowSalary.getCode();
        } else if (columnIndex == 1) {
            return lowSalary.getDescription();
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return lowSalaryList != null ? lowSalaryList.size() : 0;
    }

    public LowSalaryTableModel setLowSalaryList(List<LowSalary> lowSalaryList) {
        this.lowSalaryList = lowSalaryList;
        return this;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
