package by.telvavan.dpu.component.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Shared renderers for combo boxes.
 */
public final class CbxModel {

    /**
     * Marks a combo box whose value failed validation: the shown value (index -1) gets a red
     * frame and red text. The list items below stay as usual.
     */
    public static final ListCellRenderer<Object> ERROR_CBX_RENDERER = new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (index == -1) {
                Color red = UIManager.getColor("Actions.Red") != null ? UIManager.getColor("Actions.Red") : Color.RED;
                setForeground(red);
                setBorder(BorderFactory.createLineBorder(red));
            }
            return this;
        }
    };

    private CbxModel() {
    }
}
