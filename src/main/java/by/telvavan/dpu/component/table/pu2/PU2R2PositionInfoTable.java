/*
 * Shows PU2R2Position rows in a table whose header groups columns 0–3 under a hiring-or-transfer
 * caption and columns 4–7 under a dismissal caption. The constructor builds the model from the
 * list, and init installs it, adds the groups and binds Enter.
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2PositionInfoTableModel;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class PU2R2PositionInfoTable extends JTable {
    private PU2R2PositionInfoTableModel pu2R2PositionInfoTableModel;

    public PU2R2PositionInfoTable(List<PU2R2Position> pu2R2Positions) {
        pu2R2PositionInfoTableModel = new PU2R2PositionInfoTableModel(pu2R2Positions);
        init();

    }

    private void init() {
        setModel(pu2R2PositionInfoTableModel);
        setShowGrid(true);
        // getColumn throws ArrayIndexOutOfBoundsException unless the model yields at least eight
        // columns.
        TableColumnModel cm = getColumnModel();
        ColumnGroup g_name = new ColumnGroup("Сведения о приеме (переводе) на работу");
        g_name.add(cm.getColumn(0));
        g_name.add(cm.getColumn(1));
        g_name.add(cm.getColumn(2));
        g_name.add(cm.getColumn(3));
        ColumnGroup u_name = new ColumnGroup("Сведения об увольнении с работы");
        u_name.add(cm.getColumn(4));
        u_name.add(cm.getColumn(5));
        u_name.add(cm.getColumn(6));
        u_name.add(cm.getColumn(7));
        GroupableTableHeader header = (GroupableTableHeader) this.getTableHeader();
        header.addColumnGroup(g_name);
        header.addColumnGroup(u_name);

        // Binds Enter to the "Action.NextCel" action key while the table has focus.
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        // columnModel is already set when JTable's constructor calls this method, and setModel
        // later refills that same column model, so the header keeps tracking the grouped columns.
        return new GroupableTableHeader(columnModel);
    }
}
