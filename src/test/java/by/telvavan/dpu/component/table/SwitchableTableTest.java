/*
 * Links two read-only tables with makeSwitchable and invokes the Tab action of the first one
 * directly, failing if that action does not return within five seconds.
 */
package by.telvavan.dpu.component.table;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.event.ActionEvent;
import java.time.Duration;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class SwitchableTableTest {

    private static JTable readOnlyTable() {
        return new JTable(new DefaultTableModel(3, 3) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
    }

    @Test
    void tabInReadOnlyTablesReturns() {
        JTable first = readOnlyTable();
        JTable second = readOnlyTable();
        new SwitchableTable().makeSwitchable(first, second);
        first.changeSelection(1, 1, false, false);
        // The action is found the way a Tab key press inside the table would find it, then run
        // without any window or focus.
        Object tab = first.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke("TAB"));

        // Runs the action on another thread and fails after 5 s, so an action that never returns
        // fails the test instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> first.getActionMap().get(tab)
                .actionPerformed(new ActionEvent(first, ActionEvent.ACTION_PERFORMED, "")));
    }
}
