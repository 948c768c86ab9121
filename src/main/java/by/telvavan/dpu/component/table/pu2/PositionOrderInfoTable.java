/*
 * Shows position-order records in a table whose header groups columns 1–4 under a basis caption
 * and columns 5–7 under qualification-category assignment, leaving column 0 ungrouped. The
 * constructor wraps the list in a PositionOrderInfoTableModel, and init installs it, adds the
 * groups and binds Enter to "Action.NextCel".
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PositionOrderInfoTableModel;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class PositionOrderInfoTable extends JTable {
    private PositionOrderInfoTableModel positionOrderInfoTableModel;

    public PositionOrderInfoTable(List<PositionOrderInfo> positionOrderInfos) {
        positionOrderInfoTableModel = new PositionOrderInfoTableModel(positionOrderInfos);
        init();
    }

    private void init() {
        setModel(positionOrderInfoTableModel);
        // The model needs at least eight columns, or getColumn throws
        // ArrayIndexOutOfBoundsException.
        TableColumnModel cm = getColumnModel();
        ColumnGroup osnovanie = new ColumnGroup("Основание");
        osnovanie.add(cm.getColumn(1));
        osnovanie.add(cm.getColumn(2));
        osnovanie.add(cm.getColumn(3));
        osnovanie.add(cm.getColumn(4));
        ColumnGroup kv_kat = new ColumnGroup("Присвоение квалификационной категории");
        kv_kat.add(cm.getColumn(5));
        kv_kat.add(cm.getColumn(6));
        kv_kat.add(cm.getColumn(7));
        GroupableTableHeader header = (GroupableTableHeader) this.getTableHeader();
        header.addColumnGroup(osnovanie);
        header.addColumnGroup(kv_kat);
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        // columnModel is already set when JTable's constructor calls this method, and setModel
        // later refills that same column model, so the header keeps tracking the grouped columns.
        return new GroupableTableHeader(columnModel);
    }
}
