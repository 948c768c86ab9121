package by.telvavan.dpu.component.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header that draws column groups as extra header rows above their columns. Tables return
 * it from createDefaultTableHeader and add the groups afterwards. Without groups it paints and
 * sizes like a plain header, column dragging included.
 */
public class GroupableTableHeader extends JTableHeader {

    private final List<ColumnGroup> columnGroups = new ArrayList<>();

    public GroupableTableHeader(TableColumnModel model) {
        super(model);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setUI(new GroupableTableHeaderUI());
    }

    /**
     * Groups are drawn in column order, so moving a column would tear a group apart; reordering is
     * switched off once a group is added.
     */
    public void addColumnGroup(ColumnGroup group) {
        columnGroups.add(group);
        setReorderingAllowed(false);
        resizeAndRepaint();
    }

    /**
     * The list is still null while the JTableHeader constructor calls updateUI.
     */
    private boolean hasGroups() {
        return columnGroups != null && !columnGroups.isEmpty();
    }

    /**
     * Groups above the column, outermost first.
     */
    private List<ColumnGroup> groupsOf(TableColumn column) {
        for (ColumnGroup group : columnGroups) {
            List<ColumnGroup> path = group.pathTo(column);
            if (!path.isEmpty()) {
                return path;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Height of each group row: the tallest group title of that nesting level.
     */
    private List<Integer> levelHeights() {
        List<Integer> heights = new ArrayList<>();
        List<ColumnGroup> level = new ArrayList<>(columnGroups);
        while (!level.isEmpty()) {
            int height = 0;
            List<ColumnGroup> next = new ArrayList<>();
            for (ColumnGroup group : level) {
                height = Math.max(height, rendererComponent(getDefaultRenderer(), group.getText(), -1).getPreferredSize().height);
                next.addAll(group.getGroups());
            }
            heights.add(height);
            level = next;
        }
        return heights;
    }

    private static int sum(List<Integer> heights, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += heights.get(i);
        }
        return sum;
    }

    /**
     * Bounds of a group: from its first shown column over all its shown columns. Columns removed
     * from the column model do not count.
     */
    private Rectangle groupBounds(ColumnGroup group, int y, int height) {
        TableColumnModel cm = getColumnModel();
        int x = 0;
        Rectangle bounds = null;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn column = cm.getColumn(i);
            if (groupsOf(column).contains(group)) {
                if (bounds == null) {
                    bounds = new Rectangle(x, y, 0, height);
                }
                bounds.width += column.getWidth();
            }
            x += column.getWidth();
        }
        return bounds;
    }

    private TableCellRenderer rendererOf(TableColumn column) {
        return column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getDefaultRenderer();
    }

    private Component rendererComponent(TableCellRenderer renderer, Object value, int column) {
        return renderer.getTableCellRendererComponent(getTable(), value, false, false, -1, column);
    }

    private static class GroupableTableHeaderUI extends BasicTableHeaderUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            GroupableTableHeader h = (GroupableTableHeader) header;
            if (!h.hasGroups()) {
                super.paint(g, c);
                return;
            }
            List<Integer> levels = h.levelHeights();
            Rectangle clip = g.getClipBounds();
            TableColumnModel cm = h.getColumnModel();
            Set<ColumnGroup> painted = Collections.newSetFromMap(new IdentityHashMap<>());
            int x = 0;
            for (int i = 0; i < cm.getColumnCount(); i++) {
                TableColumn column = cm.getColumn(i);
                int width = column.getWidth();
                if (clip == null || (x + width > clip.x && x < clip.x + clip.width)) {
                    List<ColumnGroup> groups = h.groupsOf(column);
                    for (int depth = 0; depth < groups.size(); depth++) {
                        ColumnGroup group = groups.get(depth);
                        if (painted.add(group)) {
                            paintCell(g, h.rendererComponent(h.getDefaultRenderer(), group.getText(), -1),
                                    h.groupBounds(group, sum(levels, depth), levels.get(depth)));
                        }
                    }
                    int y = sum(levels, groups.size());
                    paintCell(g, h.rendererComponent(h.rendererOf(column), column.getHeaderValue(), i),
                            new Rectangle(x, y, width, h.getHeight() - y));
                }
                x += width;
            }
            rendererPane.removeAll();
        }

        private void paintCell(Graphics g, Component component, Rectangle r) {
            rendererPane.paintComponent(g, component, header, r.x, r.y, r.width, r.height, true);
        }

        /**
         * Tall enough for every column: its group rows plus its own title.
         */
        @Override
        public Dimension getPreferredSize(JComponent c) {
            GroupableTableHeader h = (GroupableTableHeader) header;
            Dimension size = super.getPreferredSize(c);
            if (!h.hasGroups()) {
                return size;
            }
            List<Integer> levels = h.levelHeights();
            TableColumnModel cm = h.getColumnModel();
            int height = 0;
            for (int i = 0; i < cm.getColumnCount(); i++) {
                TableColumn column = cm.getColumn(i);
                int own = h.rendererComponent(h.rendererOf(column), column.getHeaderValue(), i).getPreferredSize().height;
                height = Math.max(height, sum(levels, h.groupsOf(column).size()) + own);
            }
            size.height = height;
            return size;
        }
    }
}
