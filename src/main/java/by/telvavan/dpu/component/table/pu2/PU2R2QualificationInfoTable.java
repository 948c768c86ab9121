/*
 * Shows PU2R2Qualification rows in a grid-lined table with a GroupableTableHeader but no column
 * groups. The constructor wraps the list in its model, and init installs the model and binds Enter
 * to the "Action.NextCel" action key.
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2QualificationInfoTableModel;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;

public class PU2R2QualificationInfoTable extends JTable {
    private PU2R2QualificationInfoTableModel pu2R2QualificationInfoTableModel;

    public PU2R2QualificationInfoTable(List<PU2R2Qualification> pu2R2Qualifications) {
        pu2R2QualificationInfoTableModel = new PU2R2QualificationInfoTableModel(pu2R2Qualifications);
        init();

    }

    private void init() {
        setModel(pu2R2QualificationInfoTableModel);
        setShowGrid(true);
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    protected JTableHeader createDefaultTableHeader() {
        // Uses the table's column model, which setModel later fills from the qualification model.
        return new GroupableTableHeader(columnModel);
    }
}
