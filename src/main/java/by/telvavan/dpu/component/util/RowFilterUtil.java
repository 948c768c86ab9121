package by.telvavan.dpu.component.util;

import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Search fields that filter the rows of a table as the user types.
 */
public final class RowFilterUtil {

    private RowFilterUtil() {
    }

    /**
     * Filters over all columns.
     */
    public static JTextField createRowFilter(JTable table, boolean ignoreCase) {
        return createRowFilter(table, ignoreCase, -1);
    }

    /**
     * Installs a row sorter on the table's current model and returns a field whose text keeps a
     * row when the text occurs in the given column (any column when column is negative). Rows are
     * filtered only, never re-sorted, so after typing the view row must be converted with
     * convertRowIndexToModel before the model is read.
     */
    public static JTextField createRowFilter(JTable table, boolean ignoreCase, int column) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel()) {
            @Override
            public boolean isSortable(int col) {
                return false;
            }
        };
        table.setRowSorter(sorter);

        JTextField field = new JTextField();
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                filter();
            }

            private void filter() {
                String text = field.getText().trim();
                if (text.isEmpty()) {
                    sorter.setRowFilter(null);
                    return;
                }
                String regex = (ignoreCase ? "(?iu)" : "") + Pattern.quote(text);
                sorter.setRowFilter(column < 0 ? RowFilter.regexFilter(regex) : RowFilter.regexFilter(regex, column));
            }
        });
        return field;
    }
}
