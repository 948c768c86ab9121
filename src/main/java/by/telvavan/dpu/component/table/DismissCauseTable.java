/*
 * Builds a JTable for dismissal causes that limits column widths, uses tall rows and puts columns
 * 1 and 2 under one shared header caption. The grouping works only because
 * createDefaultTableHeader supplies a GroupableTableHeader, which init then casts the table header
 * to.
 */
package by.telvavan.dpu.component.table;

import by.telvavan.dpu.component.table.model.DismissCauseTableModel;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;

import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class DismissCauseTable extends JTable {

    public DismissCauseTable(DismissCauseTableModel dismissCauseTableModel){
        super(dismissCauseTableModel);
        init();
    }

    private void init() {
        TableColumnModel tableColumnModel = getColumnModel();

        tableColumnModel.getColumn(0).setMaxWidth(50);
        tableColumnModel.getColumn(1).setMinWidth(80);
        tableColumnModel.getColumn(1).setMaxWidth(550);

        setRowHeight(80);

        ColumnGroup cause = new ColumnGroup("Основание увольнения");
        cause.add(tableColumnModel.getColumn(1));
        cause.add(tableColumnModel.getColumn(2));

        // The cast holds because JTable's constructor installs its header through
        // createDefaultTableHeader, which this class overrides below.
        GroupableTableHeader header = (GroupableTableHeader) getTableHeader();
        header.addColumnGroup(cause);

        // Enter is bound to the name "Action.NextCel" in the focused-state input map, and the
        // action that runs is whatever the action map holds under that name.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(columnModel);
    }

}
