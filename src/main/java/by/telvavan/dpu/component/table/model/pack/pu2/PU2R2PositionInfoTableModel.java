/*
 * Shows PU2R2Position entries as a read-only eight-column table: columns 0 to 3 come from each
 * entry's hire info, and columns 4 to 7 from its dismissal info. The list is set once in the
 * constructor; there is no setter, so showing a different list means building a new model.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class PU2R2PositionInfoTableModel extends DefaultTableModel {

    private List<PU2R2Position> pu2R2Positions;

    /**
     * The list must be non-null, since its size sets the initial row count passed to
     * DefaultTableModel.
     */
    public PU2R2PositionInfoTableModel(List<PU2R2Position> pu2R2Positions) {
        super(new String[]{
                "<html>Дата <br>приёма</html>",
                "<html>Дата <br>приказа</html>",
                "<html>Номер <br>приказа</html>",
                "<html>Код вида<br>ТД</html>",
                "<html>Дата <br>увольнения</html>",
                "<html>Дата <br>приказа</html>",
                "<html>Номер <br>приказа</html>",
                "<html>Код основания <br>увольнения</html>"
                }, pu2R2Positions.size());
        this.pu2R2Positions = pu2R2Positions;
    }

    @Override
    public int getRowCount() {
        // Null counts as zero rows because DefaultTableModel's constructor asks for the row count
        // before this field is set.
        return pu2R2Positions != null ? pu2R2Positions.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >= pu2R2Positions.size()) {
            return null;
        }
        PU2R2Position pu2R2Position = pu2R2Positions.get(row);
        switch (column) {
            case 0:
                // Every cell reads through getHireInfo or getDimissalInfo without a null check, so
                // each entry needs both parts.
                return pu2R2Position.getHireInfo().getEmploymentDate();
            case 1:
                return pu2R2Position.getHireInfo().getOrderDate();
            case 2:
                return pu2R2Position.getHireInfo().getOrderNumber();
            case 3:
                return pu2R2Position.getHireInfo().getPartTimeJobCode();
            case 4:
                return pu2R2Position.getDimissalInfo().getDismissDate();
            case 5:
                return pu2R2Position.getDimissalInfo().getOrderDate();
            case 6:
                return pu2R2Position.getDimissalInfo().getOrderNumber();
            case 7:
                return pu2R2Position.getDimissalInfo().getDismissGroundsCode();
        }
        return null;
    }


}
