/*
 * Shows hire and dismissal details as a read-only Swing table. Column headers come from the
 * caller, and cells are read straight from this model's own list rather than from
 * DefaultTableModel's row vectors. setData swaps in a new list and fires a data-changed event so
 * attached tables reload.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class HireDismissInfoTableModel extends DefaultTableModel {

    private List<HireDismissInfo> hireDismissInfoList;

    /**
     * The list must be non-null, because its size is read before super returns. getValueAt fills
     * seven columns, 0 to 6, so columnNames should have that many entries.
     */
    public HireDismissInfoTableModel(String[] columnNames, List<HireDismissInfo> hireDismissInfoList){
        super(columnNames, hireDismissInfoList.size());
        this.hireDismissInfoList = hireDismissInfoList;
    }

    @Override
    public int getRowCount() {
        // DefaultTableModel's constructor calls getRowCount before this field is assigned, so null
        // must count as zero rows.
        return hireDismissInfoList != null ? hireDismissInfoList .size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row index at or past the list size gives an empty cell instead of an exception.
        if (row >= hireDismissInfoList.size()) {
            return null;
        }
        HireDismissInfo hireDismissInfo = hireDismissInfoList.get(row);
        switch (column) {
            case 0:
                return hireDismissInfo.getHireInfo().getEmploymentDate();
            case 1:
                return hireDismissInfo.getHireInfo().getOrderDate();
            case 2:
                return hireDismissInfo.getHireInfo().getOrderNumber();
            case 3:
                return hireDismissInfo.getDimissalInfo().getDismissDate();
            case 4:
                return hireDismissInfo.getDimissalInfo().getOrderDate();
            case 5:
                return hireDismissInfo.getDimissalInfo().getOrderNumber();
            case 6:
                return hireDismissInfo.getDimissalInfo().getDismissGroundsCode();
        }
        return null;
    }

    public void setData(List<HireDismissInfo> hireDismissInfoList) {
        this.hireDismissInfoList = hireDismissInfoList;
        fireTableDataChanged();
    }
}
