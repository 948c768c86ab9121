/*
 * Shows rank directory entries as a read-only four-column table. Entries with text in their index
 * code act as detail rows and the rest act as headings. Heading rows get a bold name and blank
 * dates. Detail rows get their code indented by two spaces and show their dates. setData replaces
 * the list and fires a refresh.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.models.directory.Rank;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class RankTableModel extends DefaultTableModel {
  private static final Logger log = LoggerFactory.getLogger(RankTableModel.class);
  private List<Rank> rankList;

  public RankTableModel(List<Rank> rankList) {
    super(
        new String[] {
          "Код", "Название", "Начало", "Окончание"
        },
        rankList.size());
    this.rankList = rankList;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {

    if (rowIndex >= rankList.size()) {
      return null;
    }

    Rank rank = rankList.get(rowIndex);

    switch (columnIndex) {
      case 0:
        // Example: a rank with index code "1" and code "A" shows "  A"; with a blank index code it
        // shows "A".
        return StringUtils.hasText(rank.getIndexCode()) ? "  " + rank.getCode() : rank.getCode();
      case 1:
        return "<html>" + (StringUtils.hasText(rank.getIndexCode()) ? rank.getRank() : "<b>" + rank.getRank() + "<b>") + "</html>";
      case 2:
        return StringUtils.hasText(rank.getIndexCode()) ? rank.getStartDate() : "";
      case 3:
        // For a detail row, getEndDate() must not be null, since equals is called on it; the value
        // 01.01.4700 shows as blank.
        return (StringUtils.hasText(rank.getIndexCode()) && !rank.getEndDate().equals("01.01.4700")) ? rank.getEndDate() : "";
    }

    // Reached only for column indexes beyond 3; these fall back to DefaultTableModel's own
    // storage, which the constructor filled with empty rows.
    return super.getValueAt(rowIndex, columnIndex);
  }

  @Override
  public int getRowCount() {
    return rankList != null ? rankList.size() : 0;
  }

  public List<Rank> getRanksList() {
    return rankList;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  public List<Rank> getData() {
    return this.rankList;
  }

  public void setData(List<Rank> data) {
    this.rankList = data;
    fireTableDataChanged();
  }
}
