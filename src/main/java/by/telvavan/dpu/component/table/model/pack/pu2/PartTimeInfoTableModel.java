/*
 * Shows part-time job records as a read-only eight-column table. The columns are position code,
 * three hire fields, then dismissal date, dismissal grounds code, and the dismissal order date and
 * number. setData replaces the list and fires a data-changed event so views redraw.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class PartTimeInfoTableModel extends DefaultTableModel {

    private List<PartTimeInfo> partTimeInfoList;

    /**
     * Passing null fails here, because the size is read for the initial row count.
     */
    public PartTimeInfoTableModel(List<PartTimeInfo> partTimeInfo) {
        super(new String[]{
                "<html>Код <br> должности</html>",
                "<html>Дата <br> приёма</html>",
                "<html>Дата <br> приказа</html>",
                "<html>Номер <br> приказа</html>",
                "<html>Дата <br> увольнения</html>",
                "<html>Код основания <br> увольнения</html>",
                "<html>Дата <br> приказа</html>",
                "<html>Номер <br> приказа</html>"
        }, partTimeInfo.size());
        this.partTimeInfoList = partTimeInfo;
    }

    @Override
    public int getRowCount() {
        // DefaultTableModel's constructor reads the row count before this field is assigned, so
        // null must mean zero rows.
        return partTimeInfoList != null ? partTimeInfoList.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >= partTimeInfoList.size()) {
            return null;
        }
        PartTimeInfo partTimeInfo = partTimeInfoList.get(row);
        switch (column) {
            case 0:
                return partTimeInfo.getPositionCode();
            case 1:
                return partTimeInfo.getHireInfo().getEmploymentDate();
            case 2:
                return partTimeInfo.getHireInfo().getOrderDate();
            case 3:
                return partTimeInfo.getHireInfo().getOrderNumber();
            case 4:
                return partTimeInfo.getDimissalInfo().getDismissDate();
            // Here the grounds code comes before the dismissal order date and number, matching the
            // header order above.
            case 5:
                return partTimeInfo.getDimissalInfo().getDismissGroundsCode();
            case 6:
                return partTimeInfo.getDimissalInfo().getOrderDate();
            case 7:
                return partTimeInfo.getDimissalInfo().getOrderNumber();
        }
        return null;
    }

    public void setData(List<PartTimeInfo> partTimeInfo){
        this.partTimeInfoList = partTimeInfo;
        // Listeners re-query the row count and cells after this event, so they pick up the new
        // list.
        fireTableDataChanged();
    }
    
}
