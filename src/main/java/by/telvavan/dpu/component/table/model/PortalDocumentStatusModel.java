/*
 * Lists portal documents with a selection checkbox, a one-based row number, file name, send date,
 * status name and a result icon chosen from the status code. Only the checkbox column is editable,
 * and edits write straight back to each document's selected flag, so the data list itself holds
 * the selection state. setData replaces the list and fires a refresh; a null list gives an empty
 * table.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

public class PortalDocumentStatusModel extends DefaultTableModel {
  private List<? extends PortalObject> data;

  public PortalDocumentStatusModel(List<? extends PortalObject> abstractPackages) {
    // Starts with no stored rows; the row count comes from the list in getRowCount.
    super(new String[] {"", "№", "Имя файла", "Дата отправки", "Статус", "Результат"}, 0);
    this.data = abstractPackages;
  }

  @Override
  public Object getValueAt(int row, int column) {

    if ((data == null) || (row >= data.size())) {
      return null;
    }

    PortalObject portalObject = data.get(row);
    switch (column) {
      case 0:
        return portalObject.getSelected();
      case 1:
        return row + 1;
      case 2:
        return portalObject.getFilename();
      case 3:
        return StringDpuUtils.dateToString(portalObject.getSendDate());
      case 4:
        return portalObject.getPortalStatus().getName();
      case 5:
        // The code string must parse as an int, or NumberFormatException is thrown while the cell
        // renders. For example, "8" gives the green icon, "99" the red one and "1" the black one.
        int code = Integer.parseInt(portalObject.getPortalStatus().getCode());
        return code == 8
                ? DpuIcon.MAIL_GREEN_16
                : (code == 9) || (code == 7) || (code == 5) || (code == 4) || (code == 99)
                ? DpuIcon.MAIL_RED_16
                : DpuIcon.MAIL_BLACK_16;
    }

    return null;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return Boolean.class;
    } else if (columnIndex == 5) {
      return ImageIcon.class;
    } else {
      return Object.class;
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // JTable calls this only for editable cells, so here the value is column 0's Boolean.
    data.get(rowIndex).setSelected((Boolean) aValue);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return column == 0;
  }

  @Override
  public int getRowCount() {
    return data != null ? data.size() : 0;
  }

  public void setData(List<? extends PortalObject> data) {
    this.data = data;
    fireTableDataChanged();
  }

  private ImageIcon convertStatusToIcon(PortalStatus status) {
    // A null status, and any constant not listed below, falls back to the empty round icon.
    if (status != null) {
      switch (status) {
        case STATUS_1:
        case STATUS_2:
        case STATUS_3:
        case STATUS_5:
        case STATUS_6:
          return DpuIcon.ROUND_UNKNOWN_16;
        case STATUS_4:
        case STATUS_7:
        case STATUS_99:
          return DpuIcon.ROUND_ERROR_16;
        case STATUS_8:
          return DpuIcon.ROUND_SUCCESS_16;
        case STATUS_9:
          return DpuIcon.ROUND_HZ_16;
      }
    }
    return DpuIcon.EMPTY_ROUND_16;
  }

  public List<? extends PortalObject> getData() {
    return data;
  }
}
