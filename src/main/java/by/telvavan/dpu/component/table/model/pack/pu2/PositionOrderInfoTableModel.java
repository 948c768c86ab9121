/*
 * Presents a list of PositionOrderInfo records as a read-only Swing table with eight columns.
 * Column 0 is the position code, columns 1–4 come from each record's getHireInfo() and columns 5–7
 * from its getQualificationCategory(). The list is kept by reference and the row count is read
 * from it on every call.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class PositionOrderInfoTableModel extends DefaultTableModel {

    private List<PositionOrderInfo> positionOrderInfos;

    public PositionOrderInfoTableModel(List<PositionOrderInfo> positionOrderInfos) {
        // The list must be non-null, because its size is read here to give the superclass its
        // initial row count.
        super(new String[]{"<html>Код <br>должности</html>", "<html>Дата <br>приказа</html>", "<html>Номер <br>приказа</html>",
                "<html>Дата <br>приёма\\перевода</html>", "<html>Код <br>вида ТД</html>",
                "<html>Дата <br>приказа</html>", "<html>Номер <br>приказа</html>", "<html>Дата <br>присвоения</html>"}, positionOrderInfos.size());
        this.positionOrderInfos = positionOrderInfos;
    }

    @Override
    public int getRowCount() {
        return positionOrderInfos != null ? positionOrderInfos.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row at or past the end of the list gives an empty cell instead of an index exception.
        if(row >= positionOrderInfos.size()){
            return null;
        }
        PositionOrderInfo positionOrderInfo = positionOrderInfos.get(row);
        switch (column) {
            case 0:
                return positionOrderInfo.getPositionCode();
            case 1:
                // Columns 1–4 need a non-null hire info object on the row, and columns 5–7 need a
                // non-null qualification category.
                return positionOrderInfo.getHireInfo().getOrderDate();
            case 2:
                return positionOrderInfo.getHireInfo().getOrderNumber();
            case 3:
                return positionOrderInfo.getHireInfo().getEmploymentDate();
            case 4:
                return positionOrderInfo.getHireInfo().getLaborActivityCode();
            case 5:
                return positionOrderInfo.getQualificationCategory().getOrderDate();
            case 6:
                return positionOrderInfo.getQualificationCategory().getOrderNumber();
            case 7:
                return positionOrderInfo.getQualificationCategory().getAssignmentDate();
        }
        return null;
    }
}
