package by.telvavan.dpu.component.table.multi;

import javax.swing.table.DefaultTableModel;

/**
 * Table model that carries per-cell attributes (the cell spans a MultiSpanCellTable paints).
 */
public class AttributiveCellTableModel extends DefaultTableModel {

    protected CellAttribute cellAtt;

    public AttributiveCellTableModel(Object[] columnNames, int numRows) {
        super(columnNames, numRows);
        cellAtt = new DefaultCellAttribute(numRows, columnNames.length);
    }

    /**
     * The object also implements CellSpan.
     */
    public CellAttribute getCellAttribute() {
        return cellAtt;
    }
}
