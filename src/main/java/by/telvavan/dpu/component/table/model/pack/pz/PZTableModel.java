/*
 * Shows a fixed four-row summary of a PZ. Row 0 is the 4-fund report, with five amount columns
 * from Money4Fund. Rows 1–3 carry only a paid amount in column 5, taken from the previous-year,
 * next-year and indebtedness blocks, and their other amount cells show a cross icon. Column 0
 * holds fixed row captions. Edits are normalized through BigDecimal into text, and some row-0
 * edits also change pz.getTotal().getUpl() depending on the flag set through setDebt. Each edit
 * ends by notifying the ThirdPuChangeListener.
 */
package by.telvavan.dpu.component.table.model.pack.pz;

import by.telvavan.dpu.component.table.util.ThirdPuChangeListener;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.body.Money4Fund;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;

import javax.swing.table.DefaultTableModel;

public class PZTableModel extends DefaultTableModel {
    private PZ pz;
    private final ThirdPuChangeListener thirdPuChangeListener;
    /**
     * False until setDebt is called, and setData leaves it unchanged. It decides whether row-0
     * edits in columns 2 and 3 or in column 4 change the total paid amount.
     */
    private boolean debt;
    private boolean isReadOnly;

    /**
     * One caption per row, indexed by row number, so its length must match the four rows passed to
     * the constructor.
     */
    private static final String[] FIRST_COLUMN_DATA = {
            "1. Данные ведомственной отчетности по форме 4-фонд \"Отчет о средствах бюджета государственного внебюджетного фонда социальной защиты населения Республики Беларусь\"(далее - отчет 4-фонд) <*>",
            "1.1. в том числе сумма уплаченных страховых взносов за отчетный год в отчетном году",
            "2. Сумма уплаченных страховых взносов за  отчетный  период  в   следующем году",
            "3. Задолженность по страховым взносам Фонда плательщику на 01.01 отчетного (n) периода"};

    public PZTableModel(PZ pz, ThirdPuChangeListener thirdPuChangeListener, boolean isReadOnly) {
        // The four rows are fixed, since getRowCount is not overridden. The superclass only stores
        // empty cells, and every value comes from getValueAt.
        super(new String[]{"Имя колонки",
                "<html>Выплат, на которые<br>начисляются<br>страховые взносы</html>",
                "<html>Пособий по временной<br>нетрудоспособности</html>",
                "<html>Расходов за счет<br>средств Фонда,не<br>отражаемых в формах ПУ-3</html>",
                "Страховых взносов",
                "<html>Уплачено страховых<br>взносов,рублей</html>"}, 4);
        this.pz = pz;
        this.thirdPuChangeListener = thirdPuChangeListener;
        this.isReadOnly = isReadOnly;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? String.class : BigDecimal.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return FIRST_COLUMN_DATA[rowIndex];
        } else if (rowIndex != 0 && columnIndex < 5) {
            return DpuIcon.CROSS_48;
        } else if (rowIndex == 0) {
            Money4Fund money4Fund = this.pz.getBody().getMoney4Fund();
            switch (columnIndex) {
                case 1:
                    return money4Fund.getVpl();
                case 2:
                    return money4Fund.getBln();
                case 3:
                    return money4Fund.getWst();
                case 4:
                    return money4Fund.getVzn();
                case 5:
                    return money4Fund.getUpl();
            }
        }

        // Reached for rows 1–3 at column 5 or above, and for row 0 past column 5, which yields
        // null.
        switch (rowIndex) {
            case 1:
                return this.pz.getBody().getPayFromPrevYear().getUpl();
            case 2:
                return this.pz.getBody().getPayInNextYear().getUpl();
            case 3:
                return this.pz.getBody().getPayIndebtedness().getUpl();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex == 0) {
            Money4Fund money4Fund = pz.getBody().getMoney4Fund();
            // The input is normalized once: it is parsed with getBigDecimalOrZero and formatted
            // with numberToString, so every setter below receives the same text form.
            aValue = StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString()));
            switch (columnIndex) {
                case 1:
                    money4Fund.setVpl(aValue.toString());
                    break;
                case 2:
                    money4Fund.setBln(aValue.toString());
                    // The total paid amount changes only when debt is set. It becomes the old
                    // total plus row 0's bln and upl, for example 50 + 30 + 100 = 180. Each
                    // further edit adds again on top of the new total.
                    BigDecimal bln = StringDpuUtils.getBigDecimalOrZero(money4Fund.getBln())
                            .add(StringDpuUtils.getBigDecimalOrZero(money4Fund.getUpl()));
                    if (this.debt) {
                        pz.getTotal().setUpl(StringDpuUtils.numberToString(bln.add(StringDpuUtils.getBigDecimalOrZero(pz.getTotal().getUpl()))));
                    }
                    break;
                case 3:
                    money4Fund.setWst(aValue.toString());
                    // Works the same way as the column 2 case, with wst in place of bln.
                    BigDecimal wst = StringDpuUtils.getBigDecimalOrZero(money4Fund.getWst())
                            .add(StringDpuUtils.getBigDecimalOrZero(money4Fund.getUpl()));
                    if (this.debt) {
                        pz.getTotal().setUpl(StringDpuUtils.numberToString(wst.add(StringDpuUtils.getBigDecimalOrZero(pz.getTotal().getUpl()))));
                    }
                    break;
                case 4:
                    money4Fund.setVzn(aValue.toString());
                    // With debt set, a column-4 edit stores only vzn, and the total is left
                    // unchanged.
                    BigDecimal vzn = StringDpuUtils.getBigDecimalOrZero(money4Fund.getVzn())
                            .add(StringDpuUtils.getBigDecimalOrZero(money4Fund.getUpl()));
                    // Without debt, if total bln + wst is below the entered vzn, that sum becomes
                    // the total paid amount. For example, 80 + 40 = 120 < 200 sets 120. Otherwise,
                    // the vzn + upl sum computed above is added to the total.
                    if (!this.debt) {
                        BigDecimal wstBlnSum = StringDpuUtils.getBigDecimalOrZero(pz.getTotal().getBln())
                                .add(StringDpuUtils.getBigDecimalOrZero(pz.getTotal().getWst()));
                        if (wstBlnSum.compareTo(StringDpuUtils.getBigDecimalOrZero(money4Fund.getVzn())) < 0) {
                            pz.getTotal().setUpl(StringDpuUtils.numberToString(wstBlnSum));
                        } else {
                            pz.getTotal().setUpl(StringDpuUtils.numberToString(vzn.add(StringDpuUtils.getBigDecimalOrZero(pz.getTotal().getUpl()))));
                        }
                    }
                    break;
                case 5:
                    // Stores only the paid amount. It is added into the total by later edits to
                    // columns 2–4.
                    money4Fund.setUpl(aValue.toString());
                    break;
            }
        } else if (columnIndex == 5) {
            switch (rowIndex) {
                case 1:
                    pz.getBody().getPayFromPrevYear().setUpl(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 2:
                    pz.getBody().getPayInNextYear().setUpl(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
                case 3:
                    pz.getBody().getPayIndebtedness().setUpl(StringDpuUtils.numberToString(StringDpuUtils.getBigDecimalOrZero(aValue.toString())));
                    break;
            }
        }
        // Runs after every call, including writes that were dropped.
        this.thirdPuChangeListener.valueChanged();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (isReadOnly) {
            return false;
        }
        if (col == 0) {
            return false;
        } else {
            // Row 0 is editable past the caption column. Rows 1–3 are editable only at column 5
            // and above, so the icon cells stay read-only.
            return row == 0 || col >= 5;
        }
    }

    /**
     * Replaces the PZ and read-only flag, keeps the debt flag, and makes attached tables re-read
     * every cell.
     */
    public void setData(PZ pz, boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
        this.pz = pz;
        fireTableDataChanged();
    }

    public void setDebt(boolean debt) {
        this.debt = debt;
    }
}
