/*
 * Tests the check-box column of the PU2 main table model and the SelectAllHeader placed on it.
 * Column 0 is a Boolean, editable column whose values are each record's selected flag; other
 * columns are not editable. A header click sets or clears that flag only for rows the row filter
 * leaves visible, and fires one action command per click.
 */
package by.telvavan.dpu.component.table.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.component.table.model.pack.pu2.PU2MainTableModel;
import by.telvavan.dpu.component.table.util.SelectAllHeader;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.ssf.flk.models.pack.CommonObject;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class DynamicTableModelTest {

    /**
     * A PU2 with only its last name set, the value the filter and the selected helper look at.
     */
    private static PU2 pu2(String lastName) {
        PU2 pu2 = new PU2();
        pu2.setLastName(lastName);
        return pu2;
    }

    /**
     * Last names of the records whose selected flag is set, in data order.
     */
    private static List<String> selected(List<PU2> data) {
        return data.stream().filter(CommonObject::getSelected).map(PU2::getLastName).collect(Collectors.toList());
    }

    /**
     * Sends one left click straight to the header at (5, 5), which lies in column 0 since the
     * first column starts at x 0.
     */
    private static void click(JTableHeader header) {
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void checkBoxColumnSetsTheSelectedFlagAndIsTheOnlyEditableOne() {
        PU2MainTableModel model = new PU2MainTableModel();
        model.setData(new ArrayList<>(List.of(pu2("ИВАНОВ"), pu2("ПЕТРОВ"))));

        // Row 1, column 0 is ПЕТРОВ's check box, so only that record's flag becomes true.
        model.setValueAt(Boolean.TRUE, 1, 0);

        assertEquals(List.of("ПЕТРОВ"), selected(model.getData()));
        assertEquals(Boolean.TRUE, model.getValueAt(1, 0));
        assertEquals(Boolean.class, model.getColumnClass(0));
        assertTrue(model.isCellEditable(0, 0));
        // Column 3 stands for any data column.
        assertFalse(model.isCellEditable(0, 3));
    }

    @Test
    void headerClickChecksTheShownRowsThenClearsThem() {
        PU2MainTableModel model = new PU2MainTableModel();
        model.setData(new ArrayList<>(List.of(pu2("ИВАНОВ"), pu2("ПЕТРОВ"), pu2("ИВАНЬКОВ"))));
        JTable table = new JTable(model);
        // The filter "ИВАН" leaves ИВАНОВ and ИВАНЬКОВ shown and hides ПЕТРОВ.
        RowFilterUtil.createRowFilter(table, true).setText("ИВАН");
        SelectAllHeader header = new SelectAllHeader(table, 0);
        table.getColumnModel().getColumn(0).setHeaderRenderer(header);
        List<String> commands = new ArrayList<>();
        header.addActionListener(e -> commands.add(e.getActionCommand()));

        click(table.getTableHeader());
        // ПЕТРОВ stays unchecked because it is hidden by the filter, though it is still in the
        // model.
        assertEquals(List.of("ИВАНОВ", "ИВАНЬКОВ"), selected(model.getData()));

        click(table.getTableHeader());
        assertEquals(List.of(), selected(model.getData()));
        // One command per click, in click order, telling which of the two states the header
        // switched to.
        assertEquals(List.of("\u25FB", "\u25FC"), commands);
    }
}
