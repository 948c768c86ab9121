/*
 * Shows PU2R2 entries as a read-only four-column table of position code, position name,
 * subdivision name and part-time code, one entry per row. setData replaces the list and notifies
 * listeners.
 */
package by.telvavan.dpu.component.table.model.pack.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class PU2R2InfoTableModel extends DefaultTableModel {

    private List<PU2R2> pu2R2s;

    public PU2R2InfoTableModel(List<PU2R2> pu2R2s) {
        super(new String[]{
                "<html>Код <br>должности</html>",
                "<html>Наименование</html>",
                "<html>Структурное <br>подразделение</html>",
                "<html>Код <br>совместитель</html>"
        }, pu2R2s.size());
        this.pu2R2s = pu2R2s;
    }

    @Override
    public int getRowCount() {
        // Guards against the field still being null while DefaultTableModel's constructor queries
        // the row count.
        return pu2R2s != null ? pu2R2s.size() : 0;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row index at or past the list size gives an empty cell.
        if (row >= pu2R2s.size()) {
            return null;
        }
        PU2R2 pu2R2 = pu2R2s.get(row);
        switch (column) {
            case 0:
                return pu2R2.getPositionCode();
            case 1:
                return pu2R2.getNamePosition();
            case 2:
                return pu2R2.getNameSubdivision();
            case 3:
                return pu2R2.getPartTimeCode();
        }
        return null;
    }

    public void setData(List<PU2R2> pu2R2s) {
        this.pu2R2s = pu2R2s;
        // Without this event, attached tables would keep the old row count and cells.
        fireTableDataChanged();
    }
}
