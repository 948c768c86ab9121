/*
 * Shows PU2 rows with a GroupableTableHeader. The constructor loads the list into a new
 * PU2MainTableModel and installs it, adding no column groups, grid setting or key binding.
 */
package by.telvavan.dpu.component.table.pu2;

import by.telvavan.dpu.component.table.model.pack.pu2.PU2MainTableModel;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class PU2Table extends JTable {
    public PU2Table(List<PU2> data) {
        PU2MainTableModel model = new PU2MainTableModel();
        model.setData(data);
        setModel(model);
    }

    // this method need for creating custom GroupableTableHeader
    protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(columnModel);
    }
}
