/*
 * Presents organizations as a read-only three-column table of fund number, tax number and name,
 * reading each cell from the held list by row index. The constructor requires a non-null list
 * because it calls size() on it. setData swaps the list without firing any table event.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.Organization;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class OrganizationTableModel extends DefaultTableModel {
  private List<Organization> organizations;

  public OrganizationTableModel(List<Organization> organizations) {
    super(new String[] {"УНПФ", "УНП", "Наименование"}, organizations.size());
    this.organizations = organizations;
  }

  @Override
  public int getRowCount() {
    return organizations != null ? organizations.size() : 0;
  }

  @Override
  public Object getValueAt(int row, int column) {

    // Rows past the end of the list give null instead of an exception.
    if (row >= organizations.size()) {
      return null;
    }

    Organization organization = organizations.get(row);
    switch (column) {
      case 0:
        return organization.getUnpFond();
      case 1:
        return organization.getUnpTax();
      case 2:
        return organization.getName();
    }

    return null;
  }

  public void setData(List<Organization> organizations) {
    this.organizations = organizations;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  public List<Organization> getData() {
    return this.organizations;
  }
}
