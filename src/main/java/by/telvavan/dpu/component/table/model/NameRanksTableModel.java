/*
 * Three-column model built on DynamicTableModel that reads a selection value, the position name
 * and its code for each NameRank in the inherited data field. setNameRankList swaps that list and
 * returns this for chaining.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.NameRank;

import java.util.List;

public class NameRanksTableModel extends DynamicTableModel<NameRank> {

    public NameRanksTableModel(List<NameRank> data) {
        super(new String[]{"_", "Наименование должности, профессии", "Код"});
        this.data = data;
    }

    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The row must lie inside data, because no range check is made here.
        NameRank nameRank = data.get(row);
        switch (column){
            case 0:
                return nameRank.getSelected();
            case 1:
                return nameRank.getName();
            case 2:
                return nameRank.getCode();
            default:
                return null;
        }
    }

    public NameRanksTableModel setNameRankList(List<NameRank> data){
        this.data = data;
        return this;
    }

}
