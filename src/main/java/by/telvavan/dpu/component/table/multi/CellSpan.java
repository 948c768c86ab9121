package by.telvavan.dpu.component.table.multi;

public interface CellSpan {
    /**
     * Indexes into the int[] used by getSpan and setSpan: span[ROW] is the row span and
     * span[COLUMN] is the column span.
     */
    public static final int ROW    = 0;
    public static final int COLUMN = 1;

    /**
     * Get the cell span of cell(row, column)
     */
    public int[] getSpan(int row, int column);
    /**
     * Set cell span of cell(row, column) to int[ROW] and int[COLUMN]
     */
    public void setSpan(int[] span, int row, int column);
    /**
     * cell(row, column) whether to display
     *
     */
    public boolean isVisible(int row, int column);
    /**
     * merge the cell rectangle specified by rows[0], columns[0] and
     * row[rows - 1], columns[columns - 1]
     */
    public void combine(int[] rows, int[] columns);
    /**
     * split the cell specified by row and column
     */
    public void split(int row, int column);
    /**
     * split the table (all cell) by default
     */
    public void splitTable();
}
