/*
 * Checks cell spanning: CellSpan, taken from the model's cell attribute, combines ranges of rows
 * and columns, and MultiSpanCellTable then reports the whole merged rectangle for any covered cell
 * and maps points inside it to the anchor cell. Cell rectangles from a plain JTable over the same
 * model serve as the geometry without spans.
 */
package by.telvavan.dpu.component.table.multi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class MultiSpanCellTableTest {

    /**
     * Five rows and three columns; JUnit builds a new instance per test, so spans never carry over
     * between tests.
     */
    private final AttributiveCellTableModel model = new AttributiveCellTableModel(new Object[]{"Месяц", "Код", "Сумма"}, 5);
    private final MultiSpanCellTable table = new MultiSpanCellTable(model);
    private final CellSpan span = (CellSpan) model.getCellAttribute();

    /**
     * Where the cell lies in an ordinary JTable, which ignores spans.
     */
    private Rectangle plain(int row, int column) {
        return new JTable(model).getCellRect(row, column, false);
    }

    @Test
    void combinedCellsActAsOneCell() {
        // Rows 1 to 3 of column 1 become one cell anchored at (1, 1).
        span.combine(new int[]{1, 2, 3}, new int[]{1});

        // From the top of row 1 to the bottom of row 3; the anchor and the covered row 3 both
        // report it.
        Rectangle merged = plain(1, 1).union(plain(3, 1));
        assertEquals(merged, table.getCellRect(1, 1, false));
        assertEquals(merged, table.getCellRect(3, 1, false));
        // Covered cells are hidden, while the same row's cell in another column stays visible.
        assertFalse(span.isVisible(2, 1));
        assertTrue(span.isVisible(2, 2));

        // Two pixels above the merged area's bottom edge, so inside row 3; rowAtPoint still
        // answers the anchor row 1.
        Point insideRow3 = new Point(merged.x + 2, merged.y + merged.height - 2);
        assertEquals(1, table.rowAtPoint(insideRow3));
        assertEquals(1, table.columnAtPoint(insideRow3));
        // Same height but in column 2, which has no span, so row 3 is reported.
        Point besideIt = new Point(plain(3, 2).x + 2, insideRow3.y);
        assertEquals(3, table.rowAtPoint(besideIt));
    }

    @Test
    void overlapIsRefusedAndSplitTableRestoresSingleCells() {
        span.combine(new int[]{0, 1}, new int[]{0});
        // Overlaps row 1 of the first span, so it is refused: row 2 stays visible and the anchor
        // still spans 2 rows by 1 column.
        span.combine(new int[]{1, 2}, new int[]{0});
        assertTrue(span.isVisible(2, 0));
        assertArrayEquals(new int[]{2, 1}, span.getSpan(0, 0));

        // Undoes every span, so the formerly covered row 1 is a single visible cell again.
        span.splitTable();
        assertTrue(span.isVisible(1, 0));
        assertEquals(plain(1, 0), table.getCellRect(1, 0, false));
    }

    @Test
    void rowsBeyondTheStoredSizeAreSingleAndCanBeCombined() {
        // Row 60 lies far past the five model rows and counts as a single visible cell.
        assertArrayEquals(new int[]{1, 1}, span.getSpan(60, 0));
        assertTrue(span.isVisible(60, 0));

        // Rows 5 and 6 are past the model's rows 0 to 4, yet the span of 3 rows by 1 column is
        // kept.
        span.combine(new int[]{4, 5, 6}, new int[]{2});
        assertFalse(span.isVisible(6, 2));
        assertArrayEquals(new int[]{3, 1}, span.getSpan(4, 2));
    }
}
