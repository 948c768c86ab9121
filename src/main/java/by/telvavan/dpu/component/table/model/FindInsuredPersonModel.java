/*
 * Read-only four-column model of search results: the person, the package type message, the package
 * alias and a status label. It starts with no data and shows zero rows until setData supplies a
 * list and fires a full refresh. Each row reads the insured person and the package held by one
 * FindPanelResult.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.ssf.flk.models.InsuredPerson;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class FindInsuredPersonModel extends DefaultTableModel {

    private List<FindPanelResult> data;

    public FindInsuredPersonModel() {
        super(
                new String[]{
                        "Застрахованное лицо",
                        "Тип пачки",
                        "Имя пачки",
                        "Статус"
                },
                0
        );
    }

    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Expects setData to have supplied a list, since this check reads its size. Rows past the
        // end return null.
        if(row >= data.size()){
            return null;
        }
        FindPanelResult findPanelResult = data.get(row);
        switch (column){
            case 0:
                InsuredPerson insuredPerson = findPanelResult.getInsuredPerson();
                // Joins insurance number, last name and first name with single spaces, and
                // String.join writes a null part as "null".
                return String.join(" ", insuredPerson.getInsuranceNumber(), insuredPerson.getLastName(), insuredPerson.getFirstName());
            case 1:
                return findPanelResult.getAbstractPackage().getPackageType().getMsg();
            case 2:
                return findPanelResult.getAbstractPackage().getAlias();
            case 3:
                // Only the status "DRAFT" gets the in-progress label, and every other status is
                // shown as archived.
                if(findPanelResult.getAbstractPackage().getStatus().equals("DRAFT")) {
                    return "В РАБОТЕ";
                } else {
                    return "В АРХИВЕ";
                }
            default:
                // An unknown column yields an empty string, whereas the other models here return
                // null.
                return "";
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void setData(List<FindPanelResult> data){
        this.data = data;
        fireTableDataChanged();
    }

    public List<FindPanelResult> getData(){
        return data;
    }
}
