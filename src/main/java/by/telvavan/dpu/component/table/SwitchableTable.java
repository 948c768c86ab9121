/*
 * Links several JTables so that Tab and Enter move editing to the next editable cell, going on
 * across the tables in the order they were passed and wrapping from the last back to the first.
 * makeSwitchable must be called first: it stores the table list that editNextEditableCell later
 * searches from the event source's index, and it rebinds the keys on each table. Each search
 * commits the current cell, scans forward row by row, starts editing the first cell it can,
 * selects that cell and moves focus into its editor.
 */
package by.telvavan.dpu.component.table;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class SwitchableTable {

    /**
     * Tables in traversal order, set by makeSwitchable. indexOf on this list gives the table where
     * a search begins, and the list wraps the passed array, so its size is fixed.
     */
    private List<JTable> data;

    public void makeSwitchable(JTable... dataTables) {
        data = Arrays.asList(dataTables);

        // One action instance serves both keys on every table, and the table it acts on is taken
        // from the event source.
        final Action tabAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editNextEditableCell(e);
            }
        };

        for (JTable table: data) {
            table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            table.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ALT) {
                        editNextEditableCell(e);
                    } else {
                        super.keyTyped(e);
                    }
                }
            });

            InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            KeyStroke tab = KeyStroke.getKeyStroke("TAB");
            KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
            // Keeps the table's existing Tab and Enter bindings but puts tabAction under the
            // action names they point to, so these keys run the cross-table search instead of the
            // default cell move.
            table.getActionMap().put(im.get(tab), tabAction);
            table.getActionMap().put(im.get(enter), tabAction);
        }

    }

    /**
     * The event source must be one of the tables in data, because its index decides where the
     * search starts. Nothing happens when no row or no column is selected.
     */
    private void editNextEditableCell(AWTEvent e) {
        JTable table = (JTable) e.getSource();
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        if (row != -1 && column != -1) {
            // Commits the value in the selected cell's editor before moving on. The search runs
            // whether or not stopCellEditing accepts the value.
            table.getCellEditor(
                    row,
                    column
            ).stopCellEditing();
            boolean shouldBreak = false;
            // Each table is visited once, then the starting table once more from its first row.
            int visited = 0;
            // With three tables and a start at index 1, tableIndex goes 1, 2, wraps to 0, then
            // reaches 1 again with visited at 3, which is the last allowed pass. The next step
            // makes visited 4 and ends the loop.
            for (int tableIndex = data.indexOf(table); tableIndex < data.size() && visited <= data.size(); tableIndex++, visited++) {
                JTable currentTable = data.get(tableIndex);
                for (int rowIndex = (visited == 0)
                        ? row
                        : 0; rowIndex < currentTable.getRowCount(); rowIndex++) {
                    // In the selected row of the current table, the search starts one column to the
                    // right. Other rows start at column 1, so column 0 is never a target. With the
                    // selection at row 2, column 3 and five columns, the order is (2,4), then
                    // (3,1), (3,2) and so on.
                    for (int columnIndex = (visited == 0 && rowIndex == row)
                            ? column + 1
                            : 1; columnIndex < currentTable.getColumnCount(); columnIndex++) {
                        if (currentTable.isCellEditable(rowIndex, columnIndex)) {
                            // editCellAt can return false even for a cell that reports itself
                            // editable, and in that case the scan moves on to the next column.
                            if (currentTable.editCellAt(rowIndex, columnIndex)) {
                                shouldBreak = true;
                                currentTable.setColumnSelectionInterval(
                                        columnIndex,
                                        columnIndex
                                );
                                break;
                            }
                        }
                    }
                    if (shouldBreak) {
                        currentTable.setRowSelectionInterval(
                                rowIndex,
                                rowIndex
                        );
                        // An editor component exists once editCellAt has succeeded, and giving it
                        // focus sends typing straight into the new cell.
                        Component editor = currentTable.getEditorComponent();
                        editor.requestFocusInWindow();
                        break;
                    }
                }
                if (shouldBreak) {
                    return;
                } else if (tableIndex == data.size() - 1) {
                    // wrap around to the first table
                    tableIndex = -1;
                }
            }

        }
    }
}
