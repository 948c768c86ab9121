/*
 * Shows SubdivisionName records with a selection check box in column 0 and the subdivision name in
 * column 1. The parent model limits editing to the check box.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.SubdivisionName;

import java.util.List;

public class SubdivisionNamesTableModel extends DynamicTableModel<SubdivisionName> {

    public SubdivisionNamesTableModel(List<SubdivisionName> data) {
        super(new String[]{"_", "Наименование структурного подразделения"});
        // Replaces the parent's empty list before any table is attached.
        this.data = data;
    }

    @Override
    public Object getValueAt(int row, int column) {
        SubdivisionName subdivisionName = data.get(row);
        switch (column) {
            case 0:
                return subdivisionName.getSelected();
            case 1:
                return subdivisionName.getNameSubdivision();
            default:
                return null;
        }
    }
}
