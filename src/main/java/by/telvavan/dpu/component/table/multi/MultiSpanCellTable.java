package by.telvavan.dpu.component.table.multi;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;

/**
 * Table whose cells can be merged through the CellSpan of its AttributiveCellTableModel. Spans
 * are kept in view columns. A merged area acts as its top-left cell: getCellRect gives the whole
 * area, a point anywhere in it maps to that cell, and only that cell is painted.
 */
public class MultiSpanCellTable extends JTable {

    public MultiSpanCellTable(AttributiveCellTableModel model) {
        super(model);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setUI(new MultiSpanCellTableUI());
    }

    private CellSpan cellSpan() {
        return getModel() instanceof AttributiveCellTableModel
                ? (CellSpan) ((AttributiveCellTableModel) getModel()).getCellAttribute() : null;
    }

    /**
     * The top-left cell {row, column} of the merged area holding the cell; the cell itself when it
     * is not merged or lies outside the table.
     */
    int[] anchorOf(int row, int column) {
        CellSpan span = cellSpan();
        if (span == null || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()
                || span.isVisible(row, column)) {
            return new int[]{row, column};
        }
        int[] offset = span.getSpan(row, column);
        return new int[]{row + offset[CellSpan.ROW], column + offset[CellSpan.COLUMN]};
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        CellSpan span = cellSpan();
        if (span == null || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return super.getCellRect(row, column, includeSpacing);
        }
        int[] anchor = anchorOf(row, column);
        int[] size = span.getSpan(anchor[0], anchor[1]);
        int lastRow = Math.min(anchor[0] + size[CellSpan.ROW], getRowCount()) - 1;
        int lastColumn = Math.min(anchor[1] + size[CellSpan.COLUMN], getColumnCount()) - 1;
        return super.getCellRect(anchor[0], anchor[1], includeSpacing)
                .union(super.getCellRect(lastRow, lastColumn, includeSpacing));
    }

    @Override
    public int rowAtPoint(Point point) {
        return anchorOf(super.rowAtPoint(point), super.columnAtPoint(point))[0];
    }

    @Override
    public int columnAtPoint(Point point) {
        return anchorOf(super.rowAtPoint(point), super.columnAtPoint(point))[1];
    }

    /**
     * The row under the point without regard to merges, for painting.
     */
    int rowAtPointIgnoringSpans(Point point) {
        return super.rowAtPoint(point);
    }
}
