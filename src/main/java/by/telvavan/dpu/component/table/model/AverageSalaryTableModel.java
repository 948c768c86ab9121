/*
 * Read-only four-column model that shows year, month and two salary figures from a list of
 * AverageSalary entries. The row count follows the current list, and setAverageSalaryList swaps
 * the list and fires a full data change so that attached tables refresh. Salary cells are
 * formatted by StringDpuUtils.numberToString, and their fractional part is dropped when the text
 * ends in two zeros.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class AverageSalaryTableModel extends DefaultTableModel {

    private List<AverageSalary> averageSalaryList;

    public AverageSalaryTableModel(List<AverageSalary> averageSalaryList) {
        super(new String[]{"Год", "Месяц", "Средняя", "Минимальная"}, averageSalaryList.size());
        this.averageSalaryList = averageSalaryList;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(rowIndex >= averageSalaryList.size()){
            return null;
        }
        AverageSalary averageSalary = averageSalaryList.get(rowIndex);
        switch (columnIndex){
            case 0:
                return averageSalary.getYear();
            case 1:
                return averageSalary.getMonth();
            case 2:
                String val = StringDpuUtils.numberToString(averageSalary.getAverageSalary());
                // When the text ends in "00", everything from the first comma, dot or '|' onward
                // is removed. "1500,00" becomes "1500" and "1500,50" stays as it is. "200" has no
                // separator, so it also stays unchanged.
                if (val.endsWith("00")) {
                    return val.replaceAll("[,|\\.].+", "");
                }
                return val;
            case 3:
                String minimalSalaryStr = StringDpuUtils.numberToString(averageSalary.getMinimalSalary());
                // Uses the same trimming rule as column 2.
                if (minimalSalaryStr.endsWith("00")) {
                    return minimalSalaryStr.replaceAll("[,|\\.].+", "");
                }
                return minimalSalaryStr;
            default:
                return null;
        }
    }

    @Override
    public int getRowCount() {
        // A null list counts as zero rows.
        return averageSalaryList != null ? averageSalaryList.size() : 0;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public AverageSalaryTableModel setAverageSalaryList(List<AverageSalary> averageSalaryList) {
        this.averageSalaryList = averageSalaryList;
        fireTableDataChanged();
        return this;
    }

    public List<AverageSalary> getData(){
        return averageSalaryList;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
