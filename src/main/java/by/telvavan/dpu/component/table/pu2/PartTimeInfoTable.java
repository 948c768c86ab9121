/*
 * Shows part-time job records in a single-selection table whose header groups columns 1–3 under
 * hiring and columns 4–7 under dismissal, leaving column 0 ungrouped. The constructor wraps the
 * list in a PartTimeInfoTableModel, and init installs it, sets up the groups and binds Enter.
 * Callers use update to refresh the view.
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PartTimeInfoTableModel;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class PartTimeInfoTable extends JTable {
    private PartTimeInfoTableModel partTimeInfoTableModel;

    public PartTimeInfoTable(List<PartTimeInfo> partTimeInfoList) {
        partTimeInfoTableModel = new PartTimeInfoTableModel(partTimeInfoList);
        init();

    }

    private void init() {
        setModel(partTimeInfoTableModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model needs at least eight columns, or getColumn throws
        // ArrayIndexOutOfBoundsException.
        TableColumnModel cm = getColumnModel();
        ColumnGroup g_name = new ColumnGroup("Сведения о приёме на работу");
        g_name.add(cm.getColumn(1));
        g_name.add(cm.getColumn(2));
        g_name.add(cm.getColumn(3));

        ColumnGroup u_name = new ColumnGroup("Сведения об увольнении с работы");
        u_name.add(cm.getColumn(4));
        u_name.add(cm.getColumn(5));
        u_name.add(cm.getColumn(6));
        u_name.add(cm.getColumn(7));
        // The cast holds because createDefaultTableHeader returns a GroupableTableHeader.
        GroupableTableHeader header = (GroupableTableHeader) this.getTableHeader();
        header.addColumnGroup(g_name);
        header.addColumnGroup(u_name);
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    /**
     * fireTableDataChanged makes the table reread every row from the model and also clears the
     * current selection.
     */
    public void update() {
        partTimeInfoTableModel.fireTableDataChanged();
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(columnModel);
    }
}
