/*
 * Read-only four-column model listing insurance number, last name, first name and middle name for
 * each InsuredPerson in a list that can be replaced. The constructor sets the base rows from the
 * list size, so the list must be non-null there, while getRowCount follows whatever list is
 * current. setInsuredPersonList swaps the list and returns this without firing a change event.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.InsuredPerson;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class InsuredPersonTableModel extends DefaultTableModel {

    private List<InsuredPerson> insuredPersonList;

    public InsuredPersonTableModel(List<InsuredPerson> insuredPersonList) {
        super(new String[]{"Страховой номер", "Фамилия", "Имя", "Отчество"}, insuredPersonList.size());
        this.insuredPersonList = insuredPersonList;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows past the list end return null, and so do columns beyond 3.
        if(row >= insuredPersonList.size()){
            return null;
        }
        InsuredPerson insuredPerson = insuredPersonList.get(row);
        switch (col){
            case 0:
                return insuredPerson.getInsuranceNumber();
            case 1:
                return insuredPerson.getLastName();
            case 2:
                return insuredPerson.getFirstName();
            case 3:
                return insuredPerson.getMiddleName();
            default:
                return null;
        }
    }

    @Override
    public int getRowCount() {
        return insuredPersonList != null ? insuredPersonList.size() : 0;
    }

    public List<InsuredPerson> getInsuredPersonList() {
        return insuredPersonList;
    }

    public InsuredPersonTableModel setInsuredPersonList(List<InsuredPerson> insuredPersonList) {
        this.insuredPersonList = insuredPersonList;
        return this;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
