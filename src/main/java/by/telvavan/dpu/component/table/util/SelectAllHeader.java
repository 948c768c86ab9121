package by.telvavan.dpu.component.table.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Header renderer of a Boolean selection column. It shows "\u25FC" while every shown row is
 * checked and "\u25FB" otherwise. A click on it checks every shown row, or clears them all when
 * all are checked, through the model's setValueAt, then tells the action listeners; the action
 * command is the symbol that was clicked, so "\u25FB" means the rows have just been checked.
 */
public class SelectAllHeader implements TableCellRenderer {

    private static final String NOT_ALL = "\u25FB";
    private static final String ALL = "\u25FC";

    private final JTable table;
    private final int modelColumn;
    private final List<ActionListener> actionListeners = new ArrayList<>();

    /**
     * The column is a view index of the table as it is now; it is kept as a model index, so
     * columns removed from the view later do not move it.
     */
    public SelectAllHeader(JTable table, int column) {
        this.table = table;
        this.modelColumn = table.convertColumnIndexToModel(column);
        JTableHeader header = table.getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = header.columnAtPoint(e.getPoint());
                // Only the header this renderer is installed on reacts, even when several were
                // made for the same table.
                if (viewColumn != -1 && header.getColumnModel().getColumn(viewColumn).getHeaderRenderer() == SelectAllHeader.this) {
                    toggle();
                }
            }
        });
        table.getModel().addTableModelListener(e -> header.repaint());
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    private boolean isAllSelected() {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (!Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), modelColumn))) {
                return false;
            }
        }
        return table.getRowCount() > 0;
    }

    private void toggle() {
        String clicked = isAllSelected() ? ALL : NOT_ALL;
        Boolean value = NOT_ALL.equals(clicked);
        // Model rows are taken first: setting a value may re-sort or re-filter the view.
        int[] rows = new int[table.getRowCount()];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = table.convertRowIndexToModel(row);
        }
        TableModel model = table.getModel();
        for (int row : rows) {
            model.setValueAt(value, row, modelColumn);
        }
        table.getTableHeader().repaint();
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, clicked);
        actionListeners.forEach(listener -> listener.actionPerformed(event));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return this.table.getTableHeader().getDefaultRenderer()
                .getTableCellRendererComponent(this.table, isAllSelected() ? ALL : NOT_ALL, false, false, row, column);
    }
}
