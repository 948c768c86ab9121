/*
 * Paints only the rows that meet the clip, across every column, mapping each visited cell to the
 * top-left cell of its merged area with anchorOf and taking the whole area's rectangle from
 * getCellRect. A set of anchors makes sure an area reached from several of its cells is painted
 * once. Each painted area then draws its own bottom and right grid lines.
 */
package by.telvavan.dpu.component.table.multi;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Paints a MultiSpanCellTable: each merged area once, as one cell over its whole rectangle, with
 * the grid drawn around the areas rather than around single cells.
 */
public class MultiSpanCellTableUI extends BasicTableUI {

    @Override
    public void paint(Graphics g, JComponent c) {
        MultiSpanCellTable spanTable = (MultiSpanCellTable) table;
        Rectangle clip = g.getClipBounds();
        if (table.getRowCount() == 0 || table.getColumnCount() == 0) {
            return;
        }
        // The raw row is used because rowAtPoint would return the row of the merged area's
        // top-left cell. The loop must cover exactly the clipped rows, and areas that start above
        // them are still reached through anchorOf.
        int firstRow = spanTable.rowAtPointIgnoringSpans(new Point(0, clip.y));
        int lastRow = spanTable.rowAtPointIgnoringSpans(new Point(0, clip.y + clip.height - 1));
        // -1 means the point lies above the first row or below the last one. A clip reaching past
        // the bottom therefore paints down to getRowCount() - 1.
        firstRow = firstRow == -1 ? 0 : firstRow;
        lastRow = lastRow == -1 ? table.getRowCount() - 1 : lastRow;

        // For a 2x3 merged area, the loop visits its cells six times, but only the first add
        // succeeds.
        Set<Point> painted = new HashSet<>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                int[] anchor = spanTable.anchorOf(row, column);
                // Spacing is included so that the area covers the grid lines drawn in paintCell.
                Rectangle area = table.getCellRect(anchor[0], anchor[1], true);
                if (area.intersects(clip) && painted.add(new Point(anchor[0], anchor[1]))) {
                    paintCell(g, anchor[0], anchor[1], area);
                }
            }
        }
        // Releases the renderer components that paintComponent added to rendererPane.
        rendererPane.removeAll();
    }

    private void paintCell(Graphics g, int row, int column, Rectangle area) {
        Rectangle inner = table.getCellRect(row, column, false);
        // The editor is a child of the table and paints itself, so only its bounds are set to the
        // merged area.
        if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
            Component editor = table.getEditorComponent();
            editor.setBounds(inner);
            editor.validate();
        } else {
            Component component = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            rendererPane.paintComponent(g, component, table, inner.x, inner.y, inner.width, inner.height, true);
        }
        g.setColor(table.getGridColor());
        // For an area with x = 0 and width 75, the line falls on x = 74, the last pixel inside it.
        int right = area.x + area.width - 1;
        int bottom = area.y + area.height - 1;
        if (table.getShowHorizontalLines()) {
            g.drawLine(area.x, bottom, right, bottom);
        }
        if (table.getShowVerticalLines()) {
            g.drawLine(right, area.y, right, bottom);
        }
    }
}
