/*
 * Edits the per-year correction rows of a PZ, which come from
 * pz.getBody().getCorrection4Fund().getInfo(). Each row has a year column and five amount columns.
 * Amounts are stored on Info as strings and shown as BigDecimal through getBigDecimalOrZero. Each
 * edit writes through to the Info record, recalculates the paid amount when the title has no debt,
 * and then notifies the ThirdPuChangeListener. setData swaps in another PZ and read-only flag and
 * makes the table reload.
 */
package by.telvavan.dpu.component.table.model.pack.pz;

import by.telvavan.dpu.component.table.util.ThirdPuChangeListener;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;

import javax.swing.table.DefaultTableModel;

public class PZSecondTableModel extends DefaultTableModel {

    private PZ pz;
    private final ThirdPuChangeListener thirdPuChangeListener;
    private boolean isReadOnly;

    public PZSecondTableModel(PZ pz, ThirdPuChangeListener thirdPuChangeListener, boolean isReadOnly) {
        // Creates six unnamed columns and no stored rows, because getRowCount and getValueAt read
        // everything from the PZ.
        super(0, 6);
        this.pz = pz;
        this.thirdPuChangeListener = thirdPuChangeListener;
        this.isReadOnly = isReadOnly;
    }

    @Override
    public int getRowCount() {
        return pz != null ? pz.getBody().getCorrection4Fund().getInfo().size() : 0;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // The year is reported as Integer and the amounts as BigDecimal, so JTable chooses numeric
        // renderers and editors; these classes match what getValueAt returns.
        return columnIndex == 0 ? Integer.class : BigDecimal.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // There is no bounds check here. Rows are limited by getRowCount, which gives zero while
        // pz is null.
        Info info = pz.getBody().getCorrection4Fund().getInfo().get(row);
        switch (column) {
            case 0:
                return info.getYear();
            case 1:
                return StringDpuUtils.getBigDecimalOrZero(info.getVpl());
            case 2:
                return StringDpuUtils.getBigDecimalOrZero(info.getBln());
            case 3:
                return StringDpuUtils.getBigDecimalOrZero(info.getWst());
            case 4:
                return StringDpuUtils.getBigDecimalOrZero(info.getVzn());
            case 5:
                return StringDpuUtils.getBigDecimalOrZero(info.getUpl());
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        if (row < pz.getBody().getCorrection4Fund().getInfo().size()) {
            Info info = pz.getBody().getCorrection4Fund().getInfo().get(row);
            switch (column) {
                case 0:
                    // The year goes through Integer.parseInt, so non-numeric text throws
                    // NumberFormatException. Amounts are parsed to BigDecimal and formatted back
                    // to text, so Info always holds the normalized form.
                    info.setYear(Integer.parseInt(aValue.toString()));
                    break;
                case 1:
                    info.setVpl(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 2:
                    info.setBln(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 3:
                    info.setWst(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 4:
                    info.setVzn(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 5:
                    info.setUpl(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
            }

            // When the title has zero debt, the paid amount is derived. For the title's own year,
            // upl = vzn − bln − wst, for example 1000 − 200 − 100 = 700. For any other year, upl =
            // bln + wst − vzn, for example 200 + 100 − 1000 = −700. This replaces whatever column
            // 5 held.
            if (pz.getTitle().getDebt() == 0) {
                BigDecimal upl;
                if (info.getYear() == pz.getTitle().getYear()) {
                    upl = StringDpuUtils.getBigDecimalOrZero(info.getVzn());
                    upl = upl.subtract(StringDpuUtils.getBigDecimalOrZero(info.getBln()));
                    upl = upl.subtract(StringDpuUtils.getBigDecimalOrZero(info.getWst()));
                } else {
                    upl = StringDpuUtils.getBigDecimalOrZero(info.getBln())
                            .add(StringDpuUtils.getBigDecimalOrZero(info.getWst()))
                            .subtract(StringDpuUtils.getBigDecimalOrZero(info.getVzn()));
                }
                info.setUpl(StringDpuUtils.numberToString(upl));
            }
        }
        // Runs after every call, even when the row index was out of range and nothing was written.
        this.thirdPuChangeListener.valueChanged();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (isReadOnly) {
            return false;
        }
        // When not read-only, every cell is editable except column 5 while debt is zero, because
        // that value is recomputed on each edit.
        return pz.getTitle().getDebt() != 0 || column != 5;
    }

    public void setData(PZ pz, boolean isReadOnly) {
        this.pz = pz;
        this.isReadOnly = isReadOnly;
        fireTableDataChanged();
    }

}
