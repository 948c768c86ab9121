/*
 * Checks the search field made by RowFilterUtil.createRowFilter: its text keeps the rows with a
 * cell containing it, case ignored and taken literally rather than as a regex, blank text shows
 * every row, and a given column index limits the search to that column.
 */
package by.telvavan.dpu.component.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class RowFilterUtilTest {

    private static JTable table() {
        return new JTable(new DefaultTableModel(new Object[][]{
                {"1", "ИВАНОВ", "Минск"},
                {"2", "Петров", "Брест"},
                {"3", "Сидоров", "иваново"},
        }, new Object[]{"id", "Фамилия", "Город"}));
    }

    @Test
    void typedTextKeepsRowsContainingItInAnyCaseAndClearingShowsAll() {
        JTable table = table();
        JTextField field = RowFilterUtil.createRowFilter(table, true);

        // Matches ИВАНОВ in row 0 and иваново in row 2, so the second shown row maps back to model
        // row 2.
        field.setText("иван");
        assertEquals(2, table.getRowCount());
        assertEquals(2, table.convertRowIndexToModel(1));

        // regex characters are searched as typed
        field.setText("(");
        assertEquals(0, table.getRowCount());

        // No cell holds a space, yet all three rows show, so blank text means no filter.
        field.setText(" ");
        assertEquals(3, table.getRowCount());
    }

    @Test
    void givenColumnIsTheOnlyOneSearched() {
        JTable table = table();
        // Only Фамилия is searched, so "иваново" in Город no longer matches and only ИВАНОВ, model
        // row 0, is left.
        JTextField field = RowFilterUtil.createRowFilter(table, true, 1);

        field.setText("иван");
        assertEquals(1, table.getRowCount());
        assertEquals(0, table.convertRowIndexToModel(0));
    }
}
