/*
 * Shows PU2R2 rows in a grid-lined table with a GroupableTableHeader and no column groups. The
 * constructor wraps the list in a PU2R2InfoTableModel, then init installs it and binds Enter to
 * "Action.NextCel".
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2InfoTableModel;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;

public class PU2R2Table extends JTable {
    private PU2R2InfoTableModel pu2R2InfoTableModel;

    public PU2R2Table(List<PU2R2> pu2R2s) {
        pu2R2InfoTableModel = new PU2R2InfoTableModel(pu2R2s);
        init();

    }

    private void init() {
        // setModel rebuilds the columns inside the existing column model, which the header built
        // during construction already shares.
        setModel(pu2R2InfoTableModel);
        setShowGrid(true);
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Action.NextCel");
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        // This runs inside JTable's constructor, before pu2R2InfoTableModel is assigned.
        return new GroupableTableHeader(columnModel);
    }
}
