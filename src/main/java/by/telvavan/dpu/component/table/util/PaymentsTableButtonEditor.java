package by.telvavan.dpu.component.table.util;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Cell editor that is a button with the icon. One click on the cell presses it: editing stops and
 * the action runs. The clicked row is then the table's selected row, which the action reads.
 */
public class PaymentsTableButtonEditor extends DefaultCellEditor {

    private final JButton button;

    public PaymentsTableButtonEditor(JCheckBox checkBox, Icon icon, Runnable action) {
        super(checkBox);
        setClickCountToStart(1);
        button = new JButton(icon);
        button.addActionListener(e -> {
            stopCellEditing();
            action.run();
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return button;
    }
}
