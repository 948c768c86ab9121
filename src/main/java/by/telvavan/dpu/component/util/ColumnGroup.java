package by.telvavan.dpu.component.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * A titled header cell over several columns of a GroupableTableHeader. It holds table columns
 * and nested groups in the order added; a nested group is drawn one header row lower.
 */
public class ColumnGroup {

    private final String text;
    private final List<Object> children = new ArrayList<>();

    public ColumnGroup(String text) {
        this.text = text;
    }

    public void add(TableColumn column) {
        children.add(column);
    }

    public void add(ColumnGroup group) {
        children.add(group);
    }

    String getText() {
        return text;
    }

    /**
     * The groups from this one down to the innermost one holding the column, or an empty list
     * when the column is not under this group.
     */
    List<ColumnGroup> pathTo(TableColumn column) {
        for (Object child : children) {
            if (child == column) {
                return new ArrayList<>(List.of(this));
            }
            if (child instanceof ColumnGroup) {
                List<ColumnGroup> path = ((ColumnGroup) child).pathTo(column);
                if (!path.isEmpty()) {
                    path.add(0, this);
                    return path;
                }
            }
        }
        return new ArrayList<>();
    }

    List<ColumnGroup> getGroups() {
        List<ColumnGroup> groups = new ArrayList<>();
        for (Object child : children) {
            if (child instanceof ColumnGroup) {
                groups.add((ColumnGroup) child);
            }
        }
        return groups;
    }
}
