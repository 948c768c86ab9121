package by.telvavan.dpu.component.table.multi;

import java.awt.Font;

/**
 * Per-cell font access; the array form sets one font on a cell region given by row and column
 * indexes.
 */
public interface CellFont {
    /**
     * Get the font of cell(row, column)
     */
    public Font getFont(int row, int column);
    /**
     * Set the font of cell to font
     */
    public void setFont(Font font, int row, int column);
    /**
     * Set the font of cell(rows[], columns[]) to font
     */
    public void setFont(Font font,int[] rows, int[] columns);
}
