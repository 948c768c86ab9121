/*
 * Shows work-experience periods as a read-only table of start and end dates, with column titles
 * supplied by the caller. Only the first two columns have values; any further columns come back
 * null. setData replaces the list and fires a refresh, and a null list gives no rows.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.experience.Experience;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class StaffExpTableModel extends DefaultTableModel {

    private List<Experience> experienceList;

    public StaffExpTableModel(Object[] columnNames, List<Experience> experienceList) {
        super(columnNames, experienceList.size());
        this.experienceList = experienceList;
    }

    @Override
    public int getRowCount() {
        return experienceList != null ? experienceList.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {

        // There is no range check here, so a row index past the list end throws from List.get.
        Experience experience = experienceList.get(row);

        switch (column) {
            case 0:return experience.getDateFrom();
            case 1: return experience.getDateTo();
        }

        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public List<Experience> getListExperience() {
        return experienceList;
    }

    public void setData(List<Experience> data) {
        this.experienceList = data;
        fireTableDataChanged();
    }
}
