/*
 * Shows a list of Okig directory entries as a read-only nine-column Swing table. Each cell is read
 * straight from the list on every request, not from DefaultTableModel's own row storage. The
 * constructor needs a non-null list because it calls size() on it. setOkigList later swaps the
 * list and fires a data-changed event so an attached JTable redraws.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.Okig;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class OkigTableModel extends DefaultTableModel {

  private List<Okig> okigList;

  public OkigTableModel(List<Okig> okigList) {
    // The HTML headers let a JTable draw centred, multi-line column titles; the last, blank-titled
    // column holds the composite key built in getValueAt.
    super(new String[]{
      "<html><center>Код начальной группы занятий</center></html>",
      "<html><center>Порядковый номер должности служащего</center></html>",
      "<html><br><br>Наименование</html>",
      "<html><center><br>Код категории работников</center></html>",
      "<html><center>Код квалификационной категории должности служащего</center></html>",
      "<html><center><br>Разряд рабочего</center></html>",
      "<html><center><br><br>Начало</center></html>",
      "<html><br><br>Окончание</html>",
      ""
    }, okigList.size());
    this.okigList = okigList;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  @Override
  public int getRowCount() {
    // A null list passed to setOkigList shows as an empty table.
    return okigList != null ? okigList.size() : 0;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {

    if (rowIndex >= okigList.size()) {
      return null;
    }

    Okig okig = okigList.get(rowIndex);

    switch (columnIndex) {
      case 0:
        return okig.getGroupCode();
      case 1:
        return okig.getIndexCode();
      case 2:
        return okig.getName();
      case 3:
        return okig.getType();
      case 4:
        return okig.getCategory();
      case 5:
        return okig.getRank();
      case 6:
        return okig.getStartDate();
      case 7:
        // An end date equal to the string 01.01.4700 shows as a blank cell; any other value, null
        // included, is passed through unchanged.
        return okig.getEndDate() != null && okig.getEndDate().equals("01.01.4700") ? "" : okig.getEndDate();
      case 8:
        // Example: a group code of 12 and an index code of 3 give "12-3".
        return okig.getGroupCode() + "-" + okig.getIndexCode();
    }

    return null;
  }

  public OkigTableModel setOkigList(List<Okig> okigList) {
    this.okigList = okigList;
    // Returning this lets the call be chained.
    fireTableDataChanged();
    return this;
  }

  public List<Okig> getOkigList() {
    return okigList;
  }
}
