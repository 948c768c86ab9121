/*
 * Shows rates as a read-only four-column table of pension, social and worker values plus a note,
 * each cell read from the held list by row. The constructor needs a non-null list. setRateList
 * swaps the list, fires a refresh and returns the model for chaining.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.Rate;

import java.util.List;

import javax.swing.table.DefaultTableModel;

public class RateTableModel extends DefaultTableModel {
  private List<Rate> rateList;

  public RateTableModel(List<Rate> rateList) {
    super(new String[]{"Пенсионное", "Социальное", "Работник", "Примечание"}, rateList.size());
    this.rateList = rateList;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Rows past the end give null rather than an exception.
    if (rowIndex >= rateList.size()) {
      return null;
    }

    Rate rate = rateList.get(rowIndex);

    switch (columnIndex) {
      case 0:
        return rate.getPension();
      case 1:
        return rate.getSocial();
      case 2:
        return rate.getWorker();
      case 3:
        return rate.getNote();
    }
    return null;
  }

  @Override
  public int getRowCount() {
    return rateList != null ? rateList.size() : 0;
  }

  public RateTableModel setRateList(List<Rate> rateList) {
    this.rateList = rateList;
    fireTableDataChanged();
    return this;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
