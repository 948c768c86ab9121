package by.telvavan.dpu.util.table;

import by.telvavan.dpu.component.table.util.SelectAllHeader;

import javax.swing.JTable;

/**
 * Header of a Boolean check column in the directory tables: a click checks or clears every shown
 * row, as SelectAllHeader does.
 */
public class CheckBoxTableHeaderRenderer extends SelectAllHeader {

    public CheckBoxTableHeaderRenderer(JTable table, int column) {
        super(table, column);
    }
}
