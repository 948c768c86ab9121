package by.telvavan.dpu.component.table.multi;

import java.awt.Dimension;

/**
 * Per-cell attribute storage sized as a Dimension, kept in step with the table by adding or
 * inserting rows and columns.
 */
public interface CellAttribute {
    /**
     * Add a row of cell at the end of table
     */
    public void addRow();
    /**
     * Add a column of cell at the end of table
     */
    public void addColumn();
    /**
     * Insert a row of cell at the position of the table row
     */
    public void insertRow(int row);
    /**
     *  Get the size of this attribute
     */
    public Dimension getSize();
    /**
     * Set the size of this attribute
     */
    public void setSize(Dimension size);
}
