/*
 * Backs a seven-row, six-column Swing table that shows and edits sections of a PZ body in place.
 * Column 0 holds a fixed caption, columns 1 to 5 hold the vpl, bln, wst, vzn and upl values of one
 * body section per row, and row 6 holds the computed totals. Reads go through getValueAt, which
 * recalculates the totals every time a row 6 cell is requested, so any repaint of the last row
 * refreshes the PZ total block and the label. Edits pass through setValueAt, which normalises the
 * input to a number, writes it to the matching section, may derive that section's upl, and then
 * notifies the listener. isCellEditable decides which cells the user can reach, and setData swaps
 * in another PZ and forces a full reread.
 */
package by.telvavan.dpu.component.table.model.pack.pz;

import by.telvavan.dpu.component.table.util.ThirdPuChangeListener;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;

import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections.CollectionUtils;

import static by.telvavan.ssf.flk.utils.StringDpuUtils.getBigDecimalOrZero;
import static by.telvavan.ssf.flk.utils.StringDpuUtils.numberToString;

/**
 * The DefaultTableModel storage only supplies the row and column counts. Every displayed value is
 * read from, and every edit written to, the PZ object held here, which the model mutates in place.
 */
public class PZThirdTableModel extends DefaultTableModel {

    /**
     * Объект ПЗ.
     */
    private PZ pz;
    /**
     * Слушатель для обновления таблиц и label.
     */
    private ThirdPuChangeListener thirdPuChangeListener;
    /**
     * Label для переплаты.
     */
    private JLabel totalLbl;
    /**
     * Флаг только для чтения.
     */
    private boolean isReadOnly;

    /**
     * Holds one caption per table row, indexed by row number in getValueAt. Its length of seven
     * must match the row count passed to the superclass, or column 0 lookups go out of bounds.
     */
    private static String[] FIRST_COLUMN_DATA = {"5. Суммы, отраженные в отчете 4-фонд, в счет будущих периодов (учитываются при заполнении форм ПУ-3 в следующем отчетном году)",
            "6. Суммы, начисленные гражданам, на которых не открыты индивидуальные лицевые счета",
            "7. Сумма пособий по временной нетрудоспособности и (или) по беременности и родам после даты увольнения с работы,отраженная в отчете 4-фонд (заполняется для отчетных периодов 2013 - 2017 гг., с отчетного периода 2018 г. - \"0\")",
            "8. Переходящая сумма с предшествующего отчетного периода (отражена в отчете 4-фонд в предыдущем году, учитывается при заполнении форм ПУ-3 за отчетный год)",
            "9. Сумма, учтенная при заполнении форм ПУ-3 за отчетный год (подлежащая корректировке в отчете 4-фонд в следующем году) (\"+\"; \"-\")",
            "10. Суммы из отчета 4-фонд ликвидированных плательщиков (учитываются при заполнении форм ПУ-3 правопреемником) (\"+\"; \"-\")",
            "11. Итого по формам ПУ-3 за отчетный год <**>"};


    /**
     * Only stores its arguments. Nothing is calculated until the table first asks for a row 6
     * cell.
     */
    public PZThirdTableModel(PZ pz, ThirdPuChangeListener thirdPuChangeListener, JLabel totalLbl, boolean isReadOnly) {
        // Seven rows match the seven captions; six columns are the caption column plus five value
        // columns.
        super(7, 6);
        // The PZ, listener and label are kept by reference: calculate writes into pz and totalLbl,
        // and setValueAt calls the listener.
        this.pz = pz;
        this.totalLbl = totalLbl;
        this.thirdPuChangeListener = thirdPuChangeListener;
        this.isReadOnly = isReadOnly;
    }


    /**
     * {@inheritDoc}
     *
     * @param rowIndex    - номер строки.
     * @param columnIndex - номер колонки.
     * @return Object.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column 0 of every row returns the caption, so rowIndex must lie between 0 and 6.
        if (columnIndex == 0) {
            return FIRST_COLUMN_DATA[rowIndex];
        }
        // These five cells (row 1 columns 3 and 5, row 2 columns 1, 4 and 5) have no backing field
        // and return a cross icon. isCellEditable excludes the same cells, so the table never
        // opens an editor on them.
        if ((columnIndex == 1 && rowIndex == 2)
                || (columnIndex == 3 && rowIndex == 1)
                || (columnIndex == 4 && rowIndex == 2)
                || (columnIndex == 5 && rowIndex < 3 && rowIndex != 0)) {
            return DpuIcon.CROSS_48;
        }
        // Rows 0 to 5 each read one body section, with columns 1 to 5 mapping to vpl, bln, wst,
        // vzn and upl. Row 1 has no wst or upl, and row 2 has only bln and wst.
        if (rowIndex == 0) {
            switch (columnIndex) {
                case 1:
                    return pz.getBody().getSumForNextYearPU3().getVpl();
                case 2:
                    return pz.getBody().getSumForNextYearPU3().getBln();
                case 3:
                    return pz.getBody().getSumForNextYearPU3().getWst();
                case 4:
                    return pz.getBody().getSumForNextYearPU3().getVzn();
                case 5:
                    return pz.getBody().getSumForNextYearPU3().getUpl();
            }
        } else if (rowIndex == 1) {
            switch (columnIndex) {
                case 1:
                    return pz.getBody().getSumNotZL().getVpl();
                case 2:
                    return pz.getBody().getSumNotZL().getBln();
                case 4:
                    return pz.getBody().getSumNotZL().getVzn();
            }
        } else if (rowIndex == 2) {
            if (columnIndex == 2) {
                return pz.getBody().getAfterPU2().getBln();
            } else if (columnIndex == 3) {
                return pz.getBody().getAfterPU2().getWst();
            }
        } else if (rowIndex == 3) {
            switch (columnIndex) {
                case 1:
                    return pz.getBody().getSumPrevYearForPU3().getVpl();
                case 2:
                    return pz.getBody().getSumPrevYearForPU3().getBln();
                case 3:
                    return pz.getBody().getSumPrevYearForPU3().getWst();
                case 4:
                    return pz.getBody().getSumPrevYearForPU3().getVzn();
                case 5:
                    return pz.getBody().getSumPrevYearForPU3().getUpl();
            }
        } else if (rowIndex == 4) {
            switch (columnIndex) {
                case 1:
                    return pz.getBody().getCorr4FundNextYearInPU3().getVpl();
                case 2:
                    return pz.getBody().getCorr4FundNextYearInPU3().getBln();
                case 3:
                    return pz.getBody().getCorr4FundNextYearInPU3().getWst();
                case 4:
                    return pz.getBody().getCorr4FundNextYearInPU3().getVzn();
                case 5:
                    return pz.getBody().getCorr4FundNextYearInPU3().getUpl();
            }
        } else if (rowIndex == 5) {
            switch (columnIndex) {
                case 1:
                    return pz.getBody().getLiquidPlat().getVpl();
                case 2:
                    return pz.getBody().getLiquidPlat().getBln();
                case 3:
                    return pz.getBody().getLiquidPlat().getWst();
                case 4:
                    return pz.getBody().getLiquidPlat().getVzn();
                case 5:
                    return pz.getBody().getLiquidPlat().getUpl();
            }
        } else if (rowIndex == 6) {
            // Totals are recalculated on every read of a row 6 cell, so painting that row runs
            // calculate once per value cell. The shown totals therefore always follow the current
            // body, and the label is updated as a side effect of rendering.
            calculate();
            switch (columnIndex) {
                case 1:
                    return pz.getTotal().getVpl();
                case 2:
                    return pz.getTotal().getBln();
                case 3:
                    return pz.getTotal().getWst();
                case 4:
                    return pz.getTotal().getVzn();
                case 5:
                    return pz.getTotal().getUpl();
            }
        }
        // Reached for any cell that no branch above maps, which leaves that cell empty in the
        // table.
        return null;
    }

    /**
     * Перерасчет.
     */
    public void calculate() {
        // Accumulators for four of the value columns start at zero. The upl total is derived
        // separately at the end.
        BigDecimal blnSum = BigDecimal.ZERO;
        BigDecimal wstSum = BigDecimal.ZERO;
        BigDecimal vznSum = BigDecimal.ZERO;
        BigDecimal vplSum = BigDecimal.ZERO;

        // Correction entries for the report year add to the running sums, while entries for any
        // other year subtract. For example, a bln of 100 for the title year and 40 for another
        // year leave blnSum at 60.
        if (CollectionUtils.isNotEmpty(pz.getBody().getCorrection4Fund().getInfo())) {
            for (int i = 0; i < pz.getBody().getCorrection4Fund().getInfo().size(); i++) {
                Info info = pz.getBody().getCorrection4Fund().getInfo().get(i);
                if (info.getYear() != pz.getTitle().getYear()) {
                    blnSum = blnSum.subtract(getBigDecimalOrZero(info.getBln()));
                    wstSum = wstSum.subtract(getBigDecimalOrZero(info.getWst()));
                    vznSum = vznSum.subtract(getBigDecimalOrZero(info.getVzn()));
                    vplSum = vplSum.subtract(getBigDecimalOrZero(info.getVpl()));
                } else {
                    blnSum = blnSum.add(getBigDecimalOrZero(info.getBln()));
                    wstSum = wstSum.add(getBigDecimalOrZero(info.getWst()));
                    vznSum = vznSum.add(getBigDecimalOrZero(info.getVzn()));
                    vplSum = vplSum.add(getBigDecimalOrZero(info.getVpl()));
                }
            }
        }

        // The bln total adds Money4Fund, the previous-year, next-year-correction and
        // liquidated-payer sums to the correction result. It subtracts the next-year, no-account
        // and AfterPU2 sums.
        blnSum = blnSum.add(getBigDecimalOrZero(pz.getBody().getMoney4Fund().getBln()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getBln()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumNotZL().getBln()))
                .add(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getBln()))
                .add(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getBln()))
                .add(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getBln()))
                .subtract(getBigDecimalOrZero(pz.getBody().getAfterPU2().getBln()));
        // Totals are stored as formatted strings, so the gross total below parses them back.
        pz.getTotal().setBln(numberToString(blnSum));

        // The wst total follows the bln pattern but leaves out the no-account sum and adds
        // AfterPU2 instead of subtracting it. So an AfterPU2 value of 10 lowers the bln total by
        // 10 and raises the wst total by 10.
        wstSum = wstSum.add(getBigDecimalOrZero(pz.getBody().getMoney4Fund().getWst()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getWst()))
                .add(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getWst()))
                .add(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getWst()))
                .add(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getWst()))
                .add(getBigDecimalOrZero(pz.getBody().getAfterPU2().getWst()));
        pz.getTotal().setWst(numberToString(wstSum));

        // The vzn total, like the vpl total below, uses the bln pattern without the AfterPU2 term.
        vznSum = vznSum.add(getBigDecimalOrZero(pz.getBody().getMoney4Fund().getVzn()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getVzn()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumNotZL().getVzn()))
                .add(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getVzn()))
                .add(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getVzn()))
                .add(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getVzn()));
        pz.getTotal().setVzn(numberToString(vznSum));

        vplSum = vplSum.add(getBigDecimalOrZero(pz.getBody().getMoney4Fund().getVpl()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getVpl()))
                .subtract(getBigDecimalOrZero(pz.getBody().getSumNotZL().getVpl()))
                .add(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getVpl()))
                .add(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getVpl()))
                .add(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getVpl()));
        pz.getTotal().setVpl(numberToString(vplSum));

        // Gross amount: the bln and wst totals just written, plus the upl of the three pay
        // sections, of every correction entry whatever its year, and of four body sections. It
        // reads the SumForNextYearPU3 upl as stored before the no-debt branch below rewrites it.
        BigDecimal total = (getBigDecimalOrZero(pz.getTotal().getBln())).add(getBigDecimalOrZero(pz.getTotal().getWst()))
                .add(getBigDecimalOrZero(pz.getBody().getPayIndebtedness().getUpl()))
                .add(getBigDecimalOrZero(pz.getBody().getPayFromPrevYear().getUpl()))
                .add(getBigDecimalOrZero(pz.getBody().getPayInNextYear().getUpl()))
                .add(pz.getBody()
                        .getCorrection4Fund()
                        .getInfo()
                        .stream()
                        .map(tYear -> getBigDecimalOrZero(tYear.getUpl()))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO))
                .add(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getUpl()))
                .add(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getUpl()))
                .add(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getUpl()))
                .add(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getUpl()));

        BigDecimal totalVzn = getBigDecimalOrZero(pz.getTotal().getVzn());
        BigDecimal uplSum;
        // With debt 0, the row 0 upl is derived as bln + wst - vzn and the total upl is capped at
        // the vzn total. For example, gross 150 and vzn 100 give upl 100 with the label showing
        // 150, while gross 80 and vzn 100 give upl 80 and hide the label.
        if (pz.getTitle().getDebt() == 0) {
            pz.getBody()
                    .getSumForNextYearPU3()
                    .setUpl(numberToString((getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getBln()))
                            .add(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getWst()))
                            .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getVzn()))));
            int compareResult = total.compareTo(totalVzn);
            if (compareResult < 0) {
                uplSum = total;
                totalLbl.setVisible(false);
            } else {
                uplSum = getBigDecimalOrZero(pz.getTotal().getVzn());
                totalLbl.setText(numberToString(total));
                // The label stays hidden when the gross total compares equal to zero.
                totalLbl.setVisible(total.compareTo(BigDecimal.ZERO) != 0);
            }
        } else {
            // With any nonzero debt value, the whole gross total becomes the upl total and the
            // label is hidden.
            uplSum = total;
            totalLbl.setVisible(false);
        }

        // A zero vzn total overrides both branches above: upl becomes zero and the label shows the
        // gross total, even when that total is zero. compareTo treats a value such as 0.00 as zero
        // here.
        if (BigDecimal.ZERO.compareTo(totalVzn) == 0) {
            uplSum = BigDecimal.ZERO;
            totalLbl.setVisible(true);
            totalLbl.setText(numberToString(total));
        }

        // Written last because uplSum depends on every other total computed above.
        pz.getTotal().setUpl(numberToString(uplSum));
    }

    /**
     * {@inheritDoc}
     *
     * @param aValue      - значение.
     * @param row         - номер строки.
     * @param column      - номер колонки.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // Every input is parsed to a BigDecimal and formatted back to text before it is stored.
        // Each field below thus receives the same number format that calculate produces.
        aValue = numberToString(getBigDecimalOrZero(aValue.toString()));
        if (row == 0) {
            switch (column) {
                case 1:
                    pz.getBody().getSumForNextYearPU3().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getBody().getSumForNextYearPU3().setBln(aValue.toString());
                    break;
                case 3:
                    pz.getBody().getSumForNextYearPU3().setWst(aValue.toString());
                    break;
                case 4:
                    pz.getBody().getSumForNextYearPU3().setVzn(aValue.toString());
                    break;
                case 5:
                    pz.getBody().getSumForNextYearPU3().setUpl(aValue.toString());
                    break;
            }

            // With debt 0, the row 0 upl is overwritten as bln + wst - vzn after each edit, which
            // is why isCellEditable locks column 5 in that case. For example, bln 50, wst 30 and
            // vzn 20 give upl 60.
            if (pz.getTitle().getDebt() == 0) {
                pz.getBody()
                        .getSumForNextYearPU3()
                        .setUpl(numberToString((getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getBln()))
                                .add(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getWst()))
                                .subtract(getBigDecimalOrZero(pz.getBody().getSumForNextYearPU3().getVzn()))));
            }
        } else if (row == 1) {
            switch (column) {
                case 1:
                    pz.getBody().getSumNotZL().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getBody().getSumNotZL().setBln(aValue.toString());
                    break;
                case 4:
                    pz.getBody().getSumNotZL().setVzn(aValue.toString());
                    break;
            }
        } else if (row == 2) {
            // Editing row 2 bln also copies the same value into wst. The column 3 branch is
            // reached only by direct calls, since isCellEditable never opens row 2 column 3.
            if (column == 2) {
                pz.getBody().getAfterPU2().setBln(aValue.toString());
                pz.getBody().getAfterPU2().setWst(aValue.toString());
            } else if (column == 3) {
                pz.getBody().getAfterPU2().setWst(aValue.toString());
            }
        } else if (row == 3) {
            switch (column) {
                case 1:
                    pz.getBody().getSumPrevYearForPU3().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getBody().getSumPrevYearForPU3().setBln(aValue.toString());
                    break;
                case 3:
                    pz.getBody().getSumPrevYearForPU3().setWst(aValue.toString());
                    break;
                case 4:
                    pz.getBody().getSumPrevYearForPU3().setVzn(aValue.toString());
                    break;
                case 5:
                    pz.getBody().getSumPrevYearForPU3().setUpl(aValue.toString());
                    break;
            }

            // Rows 3 to 5 derive upl with the opposite sign to row 0, as vzn - wst - bln. For
            // example, vzn 100, wst 30 and bln 20 give upl 50.
            if (pz.getTitle().getDebt() == 0) {
                pz.getBody()
                        .getSumPrevYearForPU3()
                        .setUpl(numberToString(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getVzn())
                                .subtract(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getWst()))
                                .subtract(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getBln()))));
            }
        } else if (row == 4) {
            switch (column) {
                case 1:
                    pz.getBody().getCorr4FundNextYearInPU3().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getBody().getCorr4FundNextYearInPU3().setBln(aValue.toString());
                    break;
                case 3:
                    pz.getBody().getCorr4FundNextYearInPU3().setWst(aValue.toString());
                    break;
                case 4:
                    pz.getBody().getCorr4FundNextYearInPU3().setVzn(aValue.toString());
                    break;
                case 5:
                    pz.getBody().getCorr4FundNextYearInPU3().setUpl(aValue.toString());
                    break;
            }

            if (pz.getTitle().getDebt() == 0) {
                pz.getBody()
                        .getCorr4FundNextYearInPU3()
                        .setUpl(numberToString(getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getVzn())
                                .subtract(
                                        getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getWst()))
                                .subtract(
                                        getBigDecimalOrZero(pz.getBody().getCorr4FundNextYearInPU3().getBln()))));
            }
        } else if (row == 5) {
            switch (column) {
                case 1:
                    pz.getBody().getLiquidPlat().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getBody().getLiquidPlat().setBln(aValue.toString());
                    break;
                case 3:
                    pz.getBody().getLiquidPlat().setWst(aValue.toString());
                    break;
                case 4:
                    pz.getBody().getLiquidPlat().setVzn(aValue.toString());
                    break;
                case 5:
                    pz.getBody().getLiquidPlat().setUpl(aValue.toString());
                    break;
            }

            if (pz.getTitle().getDebt() == 0) {
                pz.getBody()
                        .getLiquidPlat()
                        .setUpl(numberToString(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getVzn())
                                .subtract(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getWst()))
                                .subtract(getBigDecimalOrZero(pz.getBody().getLiquidPlat().getBln()))));
            }
        } else if (row == 6) {
            // Row 6 writes straight into the total block. isCellEditable refuses this row, and the
            // next read of a row 6 cell recalculates and replaces these values.
            switch (column) {
                case 1:
                    pz.getTotal().setVpl(aValue.toString());
                    break;
                case 2:
                    pz.getTotal().setBln(aValue.toString());
                    break;
                case 3:
                    pz.getTotal().setWst(aValue.toString());
                    break;
                case 4:
                    pz.getTotal().setVzn(aValue.toString());
                    break;
                case 5:
                    pz.getTotal().setUpl(aValue.toString());
                    break;
            }
        }
        // Fires after every call, including one whose row and column matched no field, so the
        // other tables and the label can refresh.
        thirdPuChangeListener.valueChanged();
    }

    /**
     * {@inheritDoc}
     *
     * @param rowIndex    - номер строки.
     * @param columnIndex - номер колонки.
     * @return boolean.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // A read-only model blocks every cell before any other rule is checked.
        if (isReadOnly) {
            return false;
        }
        // The total row is only ever calculated.
        if (rowIndex == 6) {
            return false;
        }
        // Row 2 bln is editable only for report years 2013 to 2017, matching that row's caption.
        // For example, 2015 allows the edit and 2018 does not.
        if (rowIndex == 2
                && pz.getTitle().getYear() > 2012
                && pz.getTitle().getYear() < 2018
                && columnIndex == 2) {
            return true;
        } else if (columnIndex != 0
                && !(pz.getTitle().getDebt() == 0 && columnIndex == 5)
                && !(columnIndex == 3 && rowIndex == 1)
                && rowIndex != 2
                && !(columnIndex == 5 && rowIndex < 3 && rowIndex != 0)) {
            // Any other cell is editable unless it is the caption column, an upl cell while debt
            // is 0 (setValueAt derives it), a cross-icon cell, or in row 2.
            return true;
        }
        return false;
    }

    /**
     * Обновить данные.
     */
    public void setData(PZ pz, boolean isReadOnly) {
        // Replacing the PZ and the read-only flag takes effect on the next query.
        // fireTableDataChanged makes the table reread every cell, which also reruns calculate
        // through row 6.
        this.pz = pz;
        this.isReadOnly = isReadOnly;
        fireTableDataChanged();
    }

    /**
     * Column 0 reports String so captions are typed as text. The value columns keep the superclass
     * answer.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? String.class : super.getColumnClass(columnIndex);
    }
}
