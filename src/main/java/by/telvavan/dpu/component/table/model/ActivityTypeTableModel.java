/*
 * Read-only two-column model that takes code and description straight from the ActivityType list,
 * whose size the constructor also uses as the initial row count.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.ActivityType;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class ActivityTypeTableModel extends DefaultTableModel {

    private List<ActivityType> activityTypeList;

    public ActivityTypeTableModel(List<ActivityType> activityTypeList) {
        // The list must be non-null here, because its size is read before the field is set.
        super(new String[]{"Код", "Описание"}, activityTypeList.size());
        this.activityTypeList = activityTypeList;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Row -1 or a row past the list end returns null instead of throwing, and so does any
        // column other than 0 and 1.
        if(rowIndex == -1 || rowIndex >= activityTypeList.size()){
            return null;
        }
        ActivityType activityType = activityTypeList.get(rowIndex);
        if(columnIndex == 0){
            return activityType.getCode();
        }else if(columnIndex == 1){
            return activityType.getDescription();
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
