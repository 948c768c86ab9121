/*
 * Serves users as a read-only table of id, login and name, taken from the held list by row index.
 * setData replaces the list and fires a refresh so a bound JTable redraws; a null list gives an
 * empty table.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.User;

import java.util.List;

import javax.swing.table.DefaultTableModel;

/** @description: Модель таблицы пользователей */

public class UserTableModel extends DefaultTableModel {
  private List<User> data;

  public UserTableModel(List<User> data) {
    super(new String[] {"ID", "Логин", "Имя"}, data.size());
    this.data = data;
  }

  @Override
  public Object getValueAt(int row, int column) {
    // Row -1, which JTable reports when nothing is selected, and rows past the end both return
    // null.
    if ((row >= data.size()) || (row == -1)) {
      return null;
    }

    User user = data.get(row);

    switch (column) {
      case 0:
        return user.getId();
      case 1:
        return user.getLogin();
      case 2:
        return user.getUserName();
    }

    return null;
  }

  @Override
  public int getRowCount() {
    return data != null ? data.size() : 0;
  }

  public void setData(List<User> data) {
    this.data = data;
    fireTableDataChanged();
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  public List<User> getData() {
    return data;
  }
}
