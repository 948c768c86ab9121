package by.telvavan.dpu.component.table.multi;

import java.awt.Dimension;
import java.util.Arrays;

/**
 * Cell spans of a table. A merged area is stored at its top-left cell as {rows, columns}; every
 * other cell of the area holds the negative offset back to that cell and is not painted on its
 * own. Cells outside the stored size count as single, visible cells, so a model whose row count
 * grows without telling the attribute still works.
 */
public class DefaultCellAttribute implements CellAttribute, CellSpan {

    private int[][][] span;
    private int columnCount;

    public DefaultCellAttribute(int numRows, int numColumns) {
        setSize(new Dimension(numColumns, numRows));
    }

    private boolean isInside(int row, int column) {
        return row >= 0 && column >= 0 && row < span.length && column < span[row].length;
    }

    @Override
    public int[] getSpan(int row, int column) {
        return isInside(row, column) ? span[row][column] : new int[]{1, 1};
    }

    @Override
    public void setSpan(int[] span, int row, int column) {
        if (isInside(row, column)) {
            this.span[row][column] = span;
        }
    }

    @Override
    public boolean isVisible(int row, int column) {
        int[] cell = getSpan(row, column);
        return cell[ROW] >= 1 && cell[COLUMN] >= 1;
    }

    /**
     * Merges the rectangle from rows[0], columns[0] over rows.length rows and columns.length
     * columns. Nothing changes when a cell of it already belongs to another merge; the stored size
     * grows when the rectangle reaches beyond it.
     */
    @Override
    public void combine(int[] rows, int[] columns) {
        int firstRow = rows[0];
        int firstColumn = columns[0];
        Dimension size = getSize();
        if (firstRow + rows.length > size.height || firstColumn + columns.length > size.width) {
            setSize(new Dimension(Math.max(size.width, firstColumn + columns.length), Math.max(size.height, firstRow + rows.length)));
        }
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                int[] cell = span[firstRow + i][firstColumn + j];
                if (cell[ROW] != 1 || cell[COLUMN] != 1) {
                    return;
                }
            }
        }
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                span[firstRow + i][firstColumn + j] = new int[]{-i, -j};
            }
        }
        span[firstRow][firstColumn] = new int[]{rows.length, columns.length};
    }

    @Override
    public void split(int row, int column) {
        if (!isInside(row, column)) {
            return;
        }
        int[] cell = span[row][column];
        int firstRow = row + Math.min(cell[ROW], 0);
        int firstColumn = column + Math.min(cell[COLUMN], 0);
        int[] first = span[firstRow][firstColumn];
        for (int i = 0; i < first[ROW]; i++) {
            for (int j = 0; j < first[COLUMN]; j++) {
                span[firstRow + i][firstColumn + j] = new int[]{1, 1};
            }
        }
    }

    @Override
    public void splitTable() {
        for (int[][] row : span) {
            for (int j = 0; j < row.length; j++) {
                row[j] = new int[]{1, 1};
            }
        }
    }

    @Override
    public void addRow() {
        setSize(new Dimension(columnCount, span.length + 1));
    }

    @Override
    public void addColumn() {
        setSize(new Dimension(columnCount + 1, span.length));
    }

    @Override
    public void insertRow(int row) {
        addRow();
        System.arraycopy(span, row, span, row + 1, span.length - row - 1);
        span[row] = newRow(columnCount);
    }

    @Override
    public Dimension getSize() {
        return new Dimension(columnCount, span.length);
    }

    /**
     * Keeps the spans of the cells that stay; new cells are single.
     */
    @Override
    public void setSize(Dimension size) {
        int[][][] resized = new int[size.height][][];
        for (int i = 0; i < size.height; i++) {
            resized[i] = newRow(size.width);
            if (span != null && i < span.length) {
                System.arraycopy(span[i], 0, resized[i], 0, Math.min(size.width, span[i].length));
            }
        }
        span = resized;
        columnCount = size.width;
    }

    private static int[][] newRow(int columns) {
        int[][] row = new int[columns][];
        Arrays.setAll(row, j -> new int[]{1, 1});
        return row;
    }
}
