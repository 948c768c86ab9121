package by.telvavan.dpu.component.table.util;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders text wrapped at word boundaries to the column width. A row that is too low for the
 * wrapped text is made taller; rows are never made lower here. An "<html>" value (breaks already
 * marked with <br>) is rendered as HTML by a label.
 */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {

    private final DefaultTableCellRenderer htmlRenderer = new DefaultTableCellRenderer();

    public MultiLineCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setFont(table.getFont());
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(1, 2, 1, 2));
        setText(value == null ? "" : value.toString());
        Component component = getText().startsWith("<html>")
                ? htmlRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column) : this;

        // The preferred height of a wrapping text area follows its width, so the width is set
        // first.
        setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
        int height = component.getPreferredSize().height;
        if (table.getRowHeight(row) < height) {
            table.setRowHeight(row, height);
        }
        return component;
    }
}
