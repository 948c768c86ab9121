package by.telvavan.dpu.component.table.multi;

import java.awt.Color;

/**
 * Per-cell foreground and background colors, package-private; each color has a single-cell setter
 * and an array form for a region given by row and column indexes.
 */
interface ColoredCell {
    /**
     * Get the foregound color of cell(row, column)
     */
    public Color getForeground(int row, int column);
    /**
     * Set the foregound color of cell(row, column) to c
     */
    public void setForeground(Color c, int row, int column);
    /**
     * Set the foregound color of a cell region specified by rows[] and columns[]
     * to color c
     */
    public void setForeground(Color c, int[] rows, int[] columns);
    /**
     * Get the background color of cell(row, column)
     */
    public Color getBackground(int row, int column);
    /**
     * Set the background color of a cell to c
     */
    public void setBackground(Color c, int row, int column);
    /**
     * Set the background color of a cell to c
     */
    public void setBackground(Color c, int[] rows, int[] columns);
}
