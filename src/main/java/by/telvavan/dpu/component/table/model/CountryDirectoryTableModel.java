/*
 * Read-only two-column model of country code and name, backed by a list that can be replaced. The
 * row count follows the current list, and a null list counts as empty.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.Country;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class CountryDirectoryTableModel extends DefaultTableModel {

    private List<Country> countryList;

    public CountryDirectoryTableModel(List<Country> countryList) {
        super(new String[]{"Код", "Название"}, countryList.size());
        this.countryList = countryList;
    }


    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows past the list end return null, and so do columns other than 0 and 1. The
        // constructor reads the size of the same list, so the list must be non-null at
        // construction.
        if(rowIndex >= countryList.size()){
            return null;
        }
        Country country = countryList.get(rowIndex);
        if(columnIndex == 0){
            return country.getCode();
        }else if(columnIndex == 1){
            return country.getName();
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return countryList != null ? countryList.size() : 0;
    }

    /**
     * Swaps the list without firing a change event and returns this for chaining.
     */
    public CountryDirectoryTableModel setCountryList(List<Country> countryList){
        this.countryList = countryList;
        return this;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
