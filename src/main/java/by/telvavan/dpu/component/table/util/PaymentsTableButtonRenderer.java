package by.telvavan.dpu.component.table.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a button with the icon in every row of the payments table but the last one, which holds
 * the totals and stays blank.
 */
public class PaymentsTableButtonRenderer extends JButton implements TableCellRenderer {

    private final JLabel blank = new JLabel();

    public PaymentsTableButtonRenderer(Icon icon) {
        super(icon);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return row == table.getRowCount() - 1 ? blank : this;
    }
}
