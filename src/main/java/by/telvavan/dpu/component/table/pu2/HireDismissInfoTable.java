/*
 * Builds a Swing table of hiring and dismissal records whose header groups the columns under two
 * captions. The constructor wraps the list and the seven header titles in a
 * HireDismissInfoTableModel. Then init installs the model, groups columns 0–2 under hiring and 3–6
 * under dismissal, sets minimum widths on two columns and rebinds Enter. The grouping depends on
 * createDefaultTableHeader, which JTable's constructor calls before any of this.
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.HireDismissInfoTableModel;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class HireDismissInfoTable extends JTable {
    private HireDismissInfoTableModel hireDismissInfoTableModel;
    /**
     * Field initializers run after JTable's constructor but before this class's constructor body,
     * so the array is already set when it is handed to the model; the br tag splits each title
     * over two lines.
     */
    private String[] headers = {"<html>Дата <br>приёма</html>",
            "<html>Дата <br>приказа</html>",
            "<html>Номер <br>приказа</html>",
            "<html>Дата<br>увольнения</html>",
            "<html>Дата <br>приказа</html>",
            "<html>Номер <br>приказа</html>",
            "<html>Код основания<br>увольнения</html>",
    };

    public HireDismissInfoTable(List<HireDismissInfo> hireDismissInfos) {
        hireDismissInfoTableModel = new HireDismissInfoTableModel(headers, hireDismissInfos);
        init();

    }

    private void init() {
        setModel(hireDismissInfoTableModel);
        setShowGrid(true);

        TableColumnModel cm = getColumnModel();
        ColumnGroup g_name = new ColumnGroup("Сведения о приёме на работу");
        ColumnGroup u_name = new ColumnGroup("Сведения об увольнении с работы");
        g_name.add(cm.getColumn(0));
        g_name.add(cm.getColumn(1));
        g_name.add(cm.getColumn(2));
        u_name.add(cm.getColumn(3));
        u_name.add(cm.getColumn(4));
        u_name.add(cm.getColumn(5));
        u_name.add(cm.getColumn(6));
        GroupableTableHeader header = (GroupableTableHeader) this.getTableHeader();
        header.addColumnGroup(g_name);
        header.addColumnGroup(u_name);
        // Minimum widths in pixels for the dismissal-date column and the second order-number
        // column.
        cm.getColumn(3).setMinWidth(120);
        cm.getColumn(5).setMinWidth(100);

        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(columnModel);
    }
}
