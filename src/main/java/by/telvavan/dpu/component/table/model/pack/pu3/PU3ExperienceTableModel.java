/*
 * Shows Experience records in a six-column table: start and end dates, profession code, activity
 * code, indicator and days. setData sorts the caller's list in place by parsed start date and then
 * keeps that same list, so getData returns it with any later writes from setValueAt. Cells report
 * as not editable, but setValueAt still writes text back into the record when it is called
 * directly.
 */
package by.telvavan.dpu.component.table.model.pack.pu3;

import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.table.DefaultTableModel;

public class PU3ExperienceTableModel extends DefaultTableModel {
    /**
     * Stays null until setData is called. getRowCount reports zero until then, while getValueAt
     * and setValueAt expect it to be set.
     */
    private List<Experience> data;

    public PU3ExperienceTableModel() {
        super(new String[]{"Дата начала работы", "Дата окончания работы", "Код профессии ОКПД", "Код вида деятельности", "Показатель", "Дни"}, 0);
    }

    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (data.size() >= row) {
            Experience experience = data.get(row);
            switch (column) {
                case 0:
                    return experience.getStartDate();
                case 1:
                    return experience.getEndDate();
                case 2:
                    return experience.getOkpd();
                case 3:
                    // The activity code column shows only the value held inside the nested
                    // activity code object, so that object must be non-null.
                    return experience.getActivityCodeEx().getValue();
                case 4:
                    return experience.getIndicator();
                case 5:
                    return experience.getDn();
            }
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (data.size() >= row) {
            Experience experience = data.get(row);
            switch (column) {
                case 0:
                    // A null date is ignored, so writing null to columns 0 and 1 leaves the stored
                    // date as it was. Columns 3–5 always store String.valueOf(value), which turns
                    // null into the text "null".
                    if (value != null) {
                        experience.setStartDate(String.valueOf(value));
                    }
                    break;
                case 1:
                    if (value != null) {
                        experience.setEndDate(String.valueOf(value));
                    }
                    break;
                // Column 2 (the profession code) has no case here, so writes to it are dropped.
                case 3:
                    experience.setActivityCode(String.valueOf(value));
                    break;
                case 4:
                    experience.setIndicator(String.valueOf(value));
                    break;
                case 5:
                    experience.setDn(String.valueOf(value));
                    break;
            }
        }
    }

    public void setData(List<Experience> data) {
        // sort by start date, rows without a date last
        data.sort(Comparator.comparing(getCompareFunction(), Comparator.nullsLast(Comparator.naturalOrder())));
        // The list is kept after the sort, so the caller and this model share one list in the new
        // order.
        this.data = data;
        // Makes attached tables re-read the row count and every cell.
        super.fireTableDataChanged();
    }

    private Function<Experience, Date> getCompareFunction() {
        // Dates compare in natural chronological order. Start strings that getDateOrNull maps to
        // null count as missing and sort to the end.
        return experience -> StringDpuUtils.getDateOrNull(experience.getStartDate());
    }

    public List<Experience> getData() {
        return this.data;
    }
}
