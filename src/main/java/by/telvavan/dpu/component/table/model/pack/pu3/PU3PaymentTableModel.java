/*
 * Backs a table model that shows one row per Money entry of a PU3 record, ordered by month,
 * followed by a totals row, and writes cell edits back into those Money objects and their month's
 * Payments. Reads rebuild the sorted row list on every getValueAt call, and the totals row sums
 * each amount column, dividing amounts of months before July 2016 by 10000. Edits go through
 * setValueAt, which parses input with toBigDecimal and copies month-wide values (code, benefit
 * sums) to every row of the same month. When the payment or a rate changes, setValueAt calls
 * fillData(Money, int, boolean), which spreads rates to neighbouring rows, recomputes
 * contributions through calculate, zero-fills empty fields by year and fires a full table refresh.
 * fillData(PU3) must run before any edit, because setValueAt and the code-column branch of
 * isCellEditable read the PU3 without a null check.
 */
package by.telvavan.dpu.component.table.model.pack.pu3;

import by.telvavan.dpu.component.table.multi.AttributiveCellTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.service.MoneyService;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a reference to the shown PU3 and changes its Money and Payments objects in place, so edits
 * are visible to any other holder of that PU3. The year field, not the PU3, decides the money
 * format and which fields are zero-filled.
 */
public class PU3PaymentTableModel extends AttributiveCellTableModel {

    /**
     * Receives parse exceptions from toBigDecimal before the user is shown the error dialog.
     */
    private static final Logger log = LoggerFactory.getLogger(PU3PaymentTableModel.class);

    /**
     * Supplies the row order (getSortedMoneyList) used by getValueAt and fillData, and the date
     * comparison used as the second sort key in getMoneyByRowIndex.
     */
    private final MoneyService moneyService = new MoneyService();
    
    /**
     * Rates are percentages, so calculate divides them by HUNDRED; TEN_THOUSAND scales amounts of
     * months before July 2016 in the totals row. Dividing by a power of ten always terminates, so
     * BigDecimal.divide without a scale does not throw here.
     */
    public static BigDecimal HUNDRED = new BigDecimal(100);
    public static BigDecimal TEN_THOUSAND = new BigDecimal(10000);
    
    /**
     * Position in this array is the column index handled by getValueAt and setValueAt: 0 month, 1
     * code, 2 to 6 vip to vip5, 7 to 9 soc1 to soc3, 10 to 12 vznw, vznp and vzns, 13 and 14 payw
     * and payp, 15 to 17 the rates and 18 the rate change date. The three empty headers at 19 to
     * 21 match no switch case, so those cells always read as null.
     */
    private static final String[] NAMES_TO_READ = new String[]{
        "Месяц", "<HTML>Код<br>начисл.<br>менее<br>МЗП</HTML>",
        "<HTML>всего выплат<br>(дохода)</HTML>",
        "<HTML>в т.ч. выплат<br>с умышлен.<br>неначисл.<br>страх.<br>взносов</HTML>",
        "<HTML>в т.ч. выплат<br>по<br>целодневным<br>(целосменным)<br>простоях не по<br>вине работника</HTML>",
        "<HTML>в т.ч. выплат<br>за дни отпуска с<br>частич. сохран.<br>ЗП (по иниц.<br>нанимат.)</HTML>",
        "<HTML>в т.ч. удержаний<br>из выплат<br>осужденному к<br>исправ. раб.<br>(размер по<br>приговору суда)</HTML>",
        "<HTML>пособий по<br>врем. нетрудо-<br>способн.</HTML>",
    	"<HTML>пособий <br>по бере-<br>менности и<br>родам</HTML>",
        "<HTML>оплаты<br>доп. свобод.<br>от работы<br>дня</HTML>",
        "<HTML>работ-<br>нику</HTML>",
        "<HTML>пенс.<br>страхов.</HTML>",
        "<HTML>соц.<br>страхов.</HTML>",
        "<HTML>работ-<br>ником</HTML>",
        "<HTML>плательщиком</HTML>",
        "<HTML>работ-<br>ник</HTML>",
        "<HTML>пенс.<br>страхов.</HTML>",
        "<HTML>соц.<br>страхов.</HTML>",
        "<HTML>Дата<br>изменения<br>размера<br>страх.<br>взносов</HTML>", 
        "", "", ""
    };
    
    /**
     * Null until fillData(PU3) runs; getValueAt and getTableSize tolerate null, but setValueAt and
     * fillData(Money, int, boolean) dereference it directly.
     */
    private PU3 pu3;
    /**
     * Package year: before 2016, and in 2016 for months 1 to 6, amounts are whole numbers. It also
     * sets the zero-fill thresholds (after 2012, after 2021) and when the code column is editable
     * (from 2019). Changed only by the constructor and setYear.
     */
    private int year;
    /**
     * Blocks editing of every column except column 1, whose rule in isCellEditable does not read
     * this flag.
     */
    private final boolean isReadOnly;

    public PU3PaymentTableModel(boolean isReadOnly, int year) {
        super(NAMES_TO_READ, 50);
        this.isReadOnly = isReadOnly;
        this.year = year;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Rebuilt on each cell read, so the view reflects the current PU3; a missing PU3 or
        // payments list gives an empty list, and every cell then reads as null.
        List<Money> moneyList = Optional.ofNullable(pu3)
            .map(PU3::getPayments)
            .map(moneyService::getSortedMoneyList)
            .orElseGet(Collections::emptyList);

        // the row after the last payment row holds the totals
        if (rowIndex <= moneyList.size() && moneyList.size() != 0) {
            // Stays null on the totals row; each case checks rowIndex against the list size before
            // touching it.
            Money money = null;

            if (rowIndex < moneyList.size()) {
                money = getMoneyByRowIndex(rowIndex, moneyList);
            }

            switch (columnIndex) {
                case 0: {
                    if (rowIndex == moneyList.size()) {
                        return "<html><b>Итого</b></html>";
                    } else {
                        // Months are 1-based, so month 3 reads NAME_MONTH[2].
                        return StringDpuUtils.NAME_MONTH[money.getMonth() - 1];
                    }
                }
                case 1: {
                    return (rowIndex < moneyList.size()) ? money.getMinzp() : null;
                }
                case 2: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            // Null amounts are skipped, so a column with no values totals 0 rather
                            // than null.
                            if (pmt.getVip() != null) {
                                // Amounts of rows before July 2016 are divided by 10000 and
                                // rounded half-up to two places before adding; later rows are
                                // added as stored. With year 2016, a June vip of 1500000 becomes
                                // 150.00 and a July vip of 200.50 is added as is, for a total of
                                // 350.50.
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVip().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVip().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVip();
                    }
                }
                // Columns 3 to 6 and 10 to 14 total their own field with the same null skip and
                // pre-July-2016 scaling as column 2.
                case 3: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVip2() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVip2().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVip2().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVip2();
                    }
                }
                case 4: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVip3() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVip3().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVip3().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVip3();
                    }
                }
                case 5: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVip4() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                            pmt.getVip4().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVip4().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVip4();
                    }
                }
                case 6: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVip5() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVip5().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVip5().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVip5();
                    }
                }
                case 7: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        // Sums over the Payments records rather than the sorted rows.
                        // setAidSumToPaymentsWithSameMonth writes the same soc1 to a month's
                        // Payments and to each of its rows, so each Payments record contributes
                        // its month's value once, however many rows the month has.
                        for (Payments pmt : pu3.getPayments()) {
                            BigDecimal soc1 = pmt.getSoc1();
                            if (soc1 != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        soc1.divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = soc1.add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        // Data rows read soc1 from the row itself, which the setter keeps equal to
                        // the month's Payments value.
                        return money.getSoc1();
                    }
                }
                case 8: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        // Same Payments-based total as column 7, here for soc2.
                        for (Payments pmt : pu3.getPayments()) {
                            BigDecimal soc2 = pmt.getSoc2();
                            if (soc2 != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        soc2.divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = soc2.add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getSoc2();
                    }
                }
                case 9: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        // Same Payments-based total as column 7, here for soc3.
                        for (Payments pmt : pu3.getPayments()) {
                            BigDecimal soc3 = pmt.getSoc3();
                            if (soc3 != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        soc3.divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = soc3.add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getSoc3();
                    }
                }
                case 10: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVznw() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVznw().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVznw().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVznw();
                    }
                }
                case 11: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVznp() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVznp().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVznp().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVznp();
                    }
                }
                case 12: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getVzns() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getVzns().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getVzns().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getVzns();
                    }
                }
                case 13: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getPayw() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getPayw().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getPayw().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getPayw();
                    }
                }
                case 14: {
                    if (rowIndex == moneyList.size()) {
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Money pmt : moneyList) {
                            if (pmt.getPayp() != null) {
                                if (year == 2016 && pmt.getMonth() < 7 || year < 2016) {
                                    sum = sum.add(
                                        pmt.getPayp().divide(TEN_THOUSAND).setScale(2, RoundingMode.HALF_UP)
                                    );
                                } else {
                                    sum = pmt.getPayp().add(sum);
                                }
                            }
                        }
                        return sum;
                    } else {
                        return money.getPayp();
                    }
                }
                // On the totals row the if is skipped and control falls through the cases for
                // columns 16 to 18 to the final return null, so rates and date show empty there.
                case 15: {
                    if (rowIndex < moneyList.size()) {
                        BigDecimal tarw = money.getTarw();
                        // Rates are shown as whole numbers: 28.6 shows as 29 with HALF_UP.
                        return (tarw != null) ? tarw.setScale(0, RoundingMode.HALF_UP) : null;
                    }
                }
                case 16: {
                    if (rowIndex < moneyList.size()) {
                        BigDecimal tarp = money.getTarp();
                        return (tarp != null) ? tarp.setScale(0, RoundingMode.HALF_UP) : null;
                    }
                }
                case 17: {
                    if (rowIndex < moneyList.size()) {
                        BigDecimal tars = money.getTars();
                        return (tars != null) ? tars.setScale(0, RoundingMode.HALF_UP) : null;
                    }
                }
                case 18: {
                    if (rowIndex < moneyList.size()) {
                        return money.getDtar();
                    }
                }
            }
            // Reached by columns with no case (19 to 21) and by the totals row of columns 15 to
            // 18.
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {

        // Needs fillData(PU3) first, since pu3 is dereferenced here without a null check.
        List<Payments> paymentsList = pu3.getPayments();

        // The flattened list is in Payments order, not display order; getMoneyByRowIndex sorts it
        // again to find the row. Edits on the totals row (row equal to the size) and on column 0
        // are ignored.
        List<Money> moneyList = paymentsList.stream()
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());


        if (row < moneyList.size()) {
            if (column > 0) {
                Money money = getMoneyByRowIndex(row, moneyList);
                // Only a changed payment (column 2) or a changed rate (columns 15 to 17) sets
                // needCalc and triggers recalculation through fillData; other columns just store
                // the value.
                boolean needCalc = false;
                // True when the row had no payment before this entry, so fillData also zero-fills
                // the row's empty fields.
                boolean isZeroFill = false;
                switch (column) {
                    case 1:
                        // The code arrives as a String and is copied to every Payments record and
                        // row of the same month.
                        String value = (String) aValue;
                        money.setMinzp(value);
                        setMinWageCodeToPaymentsWithSameMonth(paymentsList, money, value);
                        break;
                    case 2:
                        if (StringUtils.isNotBlank(aValue.toString())) {
                            // Recalculation is skipped when the typed text equals the text of the
                            // old value, as valueChanged decides.
                            needCalc = valueChanged(aValue, money.getVip());
                            isZeroFill = money.getVip() == null;
                            BigDecimal vipValue = toBigDecimal(money.getMonth(), aValue);
                            money.setVip(vipValue);
                            // In category 52 from 2022 on, the column 3 amount follows this one:
                            // entering 500 in column 2 also sets vip2 to 500.
                            if (pu3.isCategory(52) && !pu3.isYearBefore(2022)) {
                                money.setVip2(vipValue);
                            }
                        } else {
                            // Clearing the cell clears vip without recalculation; in category 52
                            // vip2 is cleared for any year.
                            money.setVip(null);
                            if (pu3.isCategory(52)) {
                                money.setVip2(null);
                            }
                        }
                        break;
                    case 3:
                        // Only category 52 may enter vip2; in any other category the cell stores
                        // zero whatever was typed.
                        if (pu3.isCategory(52)) {
                            money.setVip2(toBigDecimal(money.getMonth(), aValue));
                        } else {
                            money.setVip2(BigDecimal.ZERO);
                        }
                        break;
                    case 4:
                        // toBigDecimal returns null for blank, malformed or negative input, so a
                        // bad entry clears the field after the error dialog.
                        money.setVip3(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 5:
                        money.setVip4(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 6:
                        money.setVip5(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 7: {
                        // Benefit sums belong to the whole month: the value goes to that month's
                        // Payments records and to every row of that month.
                        setAidSumToPaymentsWithSameMonth(paymentsList, money, toBigDecimal(money.getMonth(), aValue));
                        break;
                    }
                    case 8:
                        setMaternitySumToPaymentsWithSameMonth(paymentsList, money, toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 9:
                        setAdditionalDaySumToPaymentsWithSameMonth(paymentsList, money, toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 10:
                        money.setVznw(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 11:
                        money.setVznp(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 12:
                        money.setVzns(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 13:
                        money.setPayw(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 14:
                        money.setPayp(toBigDecimal(money.getMonth(), aValue));
                        break;
                    case 15:
                        if (StringUtils.isNotBlank(aValue.toString())) {
                            needCalc = valueChanged(aValue, money.getTarw());
                            // Rates are stored rounded to whole numbers, so 6.5 becomes 7;
                            // needCalc is computed against the old stored rate before this
                            // rounding.
                            money.setTarw(StringDpuUtils.getBigDecimalOrZero(aValue.toString()).setScale(0, RoundingMode.HALF_UP));
                        } else {
                            // A blank rate is cleared without recalculation.
                            money.setTarw(null);
                        }
                        break;
                    case 16:
                        if (StringUtils.isNotBlank(aValue.toString())) {
                            needCalc = valueChanged(aValue, money.getTarp());
                            money.setTarp(StringDpuUtils.getBigDecimalOrZero(aValue.toString()).setScale(0, RoundingMode.HALF_UP));
                        } else {
                            money.setTarp(null);
                        }
                        break;
                    case 17:
                        if (StringUtils.isNotBlank(aValue.toString())) {
                            needCalc = valueChanged(aValue, money.getTars());
                            money.setTars(StringDpuUtils.getBigDecimalOrZero(aValue.toString()).setScale(0, RoundingMode.HALF_UP));
                        } else {
                            money.setTars(null);
                        }
                        break;
                    case 18:
                        // A null value leaves the stored date as it was; otherwise getStringDate
                        // converts the text.
                        if (aValue != null) {
                            money.setDtar(StringDpuUtils.getStringDate(aValue.toString(), false));
                        }
                        break;
                }
                if (needCalc) {
                    // row is the index in the order produced by getMoneyByRowIndex; fillData
                    // indexes moneyService.getSortedMoneyList with it.
                    fillData(money, row, isZeroFill);
                }
            }
        }
    }

    /**
     * Updates both the Payments records of the money's month and every Money inside them; peek
     * runs because forEach is a terminal operation that pulls each filtered Payments through the
     * pipeline.
     */
    private void setMinWageCodeToPaymentsWithSameMonth(List<Payments> paymentsList, Money money, String value) {
        paymentsList.stream()
                .filter(pay -> pay.getMonth().equals(money.getMonth()))
                .peek(pay -> pay.setMinzp(value))
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .forEach(sameMoney -> sameMoney.setMinzp(value));
    }

    /**
     * Same month-wide propagation as setMinWageCodeToPaymentsWithSameMonth, applied to soc1.
     */
    private void setAidSumToPaymentsWithSameMonth(List<Payments> paymentsList, Money money, BigDecimal value) {
        paymentsList.stream()
                .filter(pay -> pay.getMonth().equals(money.getMonth()))
                .peek(pay -> pay.setSoc1(value))
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .forEach(sameMoney -> sameMoney.setSoc1(value));
    }

    /**
     * Same month-wide propagation as setMinWageCodeToPaymentsWithSameMonth, applied to soc2.
     */
    private void setMaternitySumToPaymentsWithSameMonth(List<Payments> paymentsList, Money money, BigDecimal value) {
        paymentsList.stream()
                .filter(pay -> pay.getMonth().equals(money.getMonth()))
                .peek(pay -> pay.setSoc2(value))
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .forEach(sameMoney -> sameMoney.setSoc2(value));
    }

    /**
     * Same month-wide propagation as setMinWageCodeToPaymentsWithSameMonth, applied to soc3.
     */
    private void setAdditionalDaySumToPaymentsWithSameMonth(List<Payments> paymentsList, Money money, BigDecimal value) {
        paymentsList.stream()
                .filter(pay -> pay.getMonth().equals(money.getMonth()))
                .peek(pay -> pay.setSoc3(value))
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .forEach(sameMoney -> sameMoney.setSoc3(value));
    }

    /**
     * Builds a new list sorted by month, then moneyService.compareMoneyByDates, then id, and
     * returns the entry at rowIndex. setValueAt passes an unsorted flattened list, so this sort is
     * what maps its row index to a Money. The sort runs on every call, making each cell read O(n
     * log n).
     */
    private Money getMoneyByRowIndex(int rowIndex, List<Money> moneyList) {
        return moneyList.stream()
            .sorted(Comparator.comparing(Money::getMonth)
            .thenComparing(moneyService::compareMoneyByDates)
            .thenComparing(Money::getId))
            .collect(Collectors.toList())
            .get(rowIndex);
    }

    /**
     * Returns the first Payments whose month equals the money's month, skipping Payments without a
     * month. With no match it returns a new Payments that is not added to pu3, so values written
     * to it are not kept.
     */
    private Payments getPaymentsOfMonth(Money money) {
        return pu3.getPayments()
                .stream()
                .filter(payments -> payments.getMonth() != null)
                .filter(payments -> payments.getMonth().equals(money.getMonth()))
                .findFirst()
                .orElseGet(Payments::new);
    }

    /**
     * Parses a cell entry for the given month, returning null for blank input and, after an error
     * dialog, for malformed or negative numbers. Before July 2016 the text must be digits
     * optionally followed by separator characters and zeros, such as 1500 or 1500,00, while
     * 1500,50 fails the pattern. Later months accept whatever getBigDecimalOrZero parses without
     * throwing.
     */
    private BigDecimal toBigDecimal(int month, Object aValue) {
        boolean wrongValue = false;
        BigDecimal result = null;
        String val = String.valueOf(aValue).trim();
        if (StringUtils.isBlank(val)) {
            return null;
        }
        // before July 2016 only whole amounts are accepted
        if (year == 2016 && month < 7 || year < 2016) {
            if (!val.matches("^\\d+[\\.|,]*[00]*$")) {
                wrongValue = true;
            } else {
                try {
                    // longValue drops any fraction, so the result always has scale 0.
                    result = BigDecimal.valueOf(StringDpuUtils.parseNumber(val).longValue());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    wrongValue = true;
                }
            }
        } else {
            try {
                result = StringDpuUtils.getBigDecimalOrZero(val);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                wrongValue = true;
            }
        }

        if (wrongValue) {
            DpuDialog.error("Введено некорректное число!");
            return null;
        } else if (result.compareTo(BigDecimal.ZERO) < 0) {
            DpuDialog.error("Введено отрицательное число!");
            return null;
        } else {
            return result;
        }
    }

    @Override
    public int getRowCount() {
        // Optional.of on an int is never empty, so the count is always the Money row count plus
        // one totals row; with no PU3 the table has a single row whose cells read as null.
        return Optional.of(getTableSize(pu3)).map(size -> size + 1).orElse(0);
    }

    /**
     * Replaces the PU3 being shown. The whole table is announced as changed.
     */
    public void fillData(PU3 pu3) {
        this.pu3 = pu3;
        super.fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // The code column follows its own rule: editable only from 2019 for category codes 01, 07
        // and 30, regardless of isReadOnly and the row. Other columns are editable when not
        // read-only, outside the totals row (index getTableSize) and past the month column.
        return column == 1 ? year >= 2019 && ("01".equals(pu3.getCategoryCode().getName()) || "07".equals(pu3.getCategoryCode().getName()) || "30".equals(pu3.getCategoryCode().getName())) :
        		!isReadOnly &&  row != getTableSize(pu3) && column > 0;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == getTableSize(pu3) ? String.class : super.getColumnClass(columnIndex);
    }

    /**
     * Counts Money entries across all non-null Payments, skipping null or empty money lists, and
     * returns 0 for a null PU3 or payments list. getRowCount adds one to it, and isCellEditable
     * uses it as the totals row index.
     */
    private int getTableSize(PU3 pu3) {
        return (int) Optional.ofNullable(pu3)
                .map(PU3::getPayments)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .map(Payments::getMoney)
                .filter(CollectionUtils::isNotEmpty)
                .mapToLong(Collection::size)
                .sum();
    }


    /**
     * Recalculates after a payment or rate edit on the row at index row. A row without any rate
     * takes all three from the nearest earlier row of another month that has all three. A row with
     * rates pushes them to adjacent earlier and later rows that have a payment but no rate,
     * stopping at the first row with a rate or no payment. Example: January at 28, 6 and 1,
     * February and March with payments but no rates; setting January's rates fills both.
     */
    public void fillData(Money money, int row, boolean isZeroFill) {
    	// soc1 is zero-filled on every recalculation, unlike the other fields, which wait for
    	// isZeroFill.
    	if (money.getSoc1() == null) {
            money.setSoc1(BigDecimal.ZERO);                                    
        }
        // row indexes this list, so its order must match the one getMoneyByRowIndex used to pick
        // money.
        List<Money> moneySortedList = moneyService.getSortedMoneyList(pu3.getPayments());

        // Falls back to a new Payments not attached to pu3 when no month matches; the soc values
        // mirrored to it below are then not kept.
        Payments currentPayments = pu3.getPayments()
                .stream()
                .filter(payments -> payments.getMonth() != null)
                .filter(payments -> payments.getMonth().equals(money.getMonth()))
                .findFirst()
                .orElseGet(Payments::new);

        // without own rates take them from the nearest earlier month; otherwise spread them to neighbouring rows without rates
        if (money.getTarw() == null && money.getTarp() == null && money.getTars() == null) {
            // Starts at row itself, which has no rates and so never matches; the month check keeps
            // another row of the same month from supplying rates.
            for (int i = row; i >= 0; i--) {
                Money prevMoney = moneySortedList.get(i);
                log.trace(i + " getMonth=" + prevMoney.getMonth());
                if (prevMoney.getTarp() != null && prevMoney.getTarw() != null && prevMoney.getTars() != null && !prevMoney.getMonth().equals(money.getMonth())) {
                    money.setTarw(prevMoney.getTarw());
                    money.setTarp(prevMoney.getTarp());
                    money.setTars(prevMoney.getTars());
                    break;

                }
            }

        } else {
            for (int i = row - 1; i >= 0; i--) {
                Money prevMoney = moneySortedList.get(i);
                log.trace(i + " getMonth=" + prevMoney.getMonth());
                if (prevMoney.getTarp() == null && prevMoney.getTarw() == null && prevMoney.getTars() == null && prevMoney.getVip() != null) {
                    prevMoney.setTarw(money.getTarw());
                    prevMoney.setTarp(money.getTarp());
                    prevMoney.setTars(money.getTars());
                    // Neighbours filled here are also calculated and get their empty fields
                    // zero-filled, so they end up with contributions, not just rates.
                    calculate(prevMoney, this.year);
                    setNullsToPayment(prevMoney, getPaymentsOfMonth(prevMoney));
                } else {
                    // Any row that has a rate or lacks a payment ends the spread in this
                    // direction.
                    break;
                }
            }

            // Same spread forwards, up to the end of the list or the first row that has a rate or
            // no payment.
            for (int i = row + 1; i < moneySortedList.size(); i++) {
                Money nextMoney = moneySortedList.get(i);

                log.trace(i + " getMonth=" + nextMoney.getMonth());
                if (nextMoney.getTarp() == null && nextMoney.getTarw() == null && nextMoney.getTars() == null && nextMoney.getVip() != null) {
                    nextMoney.setTarw(money.getTarw());
                    nextMoney.setTarp(money.getTarp());
                    nextMoney.setTars(money.getTars());
                    calculate(nextMoney, this.year);
                    setNullsToPayment(nextMoney, getPaymentsOfMonth(nextMoney));
                } else {
                    break;
                }
            }
        }
        // Runs after the neighbour loops, so the edited row is computed with any rates it
        // inherited above.
        calculate(money, this.year);
        // Zero-fill applies only when this edit gave the row its first payment; soc values are
        // mirrored to the month's Payments so the column 7 to 9 totals, which read Payments,
        // include them.
        if (isZeroFill) {
            BigDecimal soc1 = money.getSoc1() == null ? BigDecimal.ZERO : money.getSoc1();
            money.setSoc1(soc1);
            currentPayments.setSoc1(soc1);
			// payw and payp are zero-filled only for years after 2012, and vip2 to vip5, soc2 and
			// soc3 only for years after 2021.
			if (this.year > 2012) {
				money.setPayp(money.getPayp() == null ? BigDecimal.ZERO : money.getPayp());
				money.setPayw(money.getPayw() == null ? BigDecimal.ZERO : money.getPayw());
			}
			if (this.year > 2021) {
				money.setVip2(money.getVip2() == null ? BigDecimal.ZERO : money.getVip2());
				money.setVip3(money.getVip3() == null ? BigDecimal.ZERO : money.getVip3());
				money.setVip4(money.getVip4() == null ? BigDecimal.ZERO : money.getVip4());
				money.setVip5(money.getVip5() == null ? BigDecimal.ZERO : money.getVip5());
				BigDecimal soc2 = money.getSoc2() == null ? BigDecimal.ZERO : money.getSoc2();
				money.setSoc2(soc2);
		        currentPayments.setSoc2(soc2);		        
		        BigDecimal soc3 = money.getSoc3() == null ? BigDecimal.ZERO : money.getSoc3();
		        money.setSoc3(soc3);
		        currentPayments.setSoc3(soc3);
			}
		}  		        
        // One full refresh covers every row changed above, including neighbours and the totals
        // row.
        fireTableDataChanged();
    }

    /**
     * Zero-fills a neighbour's empty fields with the same year thresholds as the isZeroFill branch
     * of fillData. soc1, soc2 and soc3 are written to the given Payments only when the row's own
     * value was null, so a filled value is never overwritten there.
     */
    private void setNullsToPayment(Money money, Payments currentPayments) {
    	if (money.getSoc1() == null) {    		
            money.setSoc1(BigDecimal.ZERO);       
            currentPayments.setSoc1(BigDecimal.ZERO);
        }    	    	
    	if (this.year > 2012) {
	        if (money.getPayw() == null) {
	            money.setPayw(BigDecimal.ZERO);
	        }
	        if (money.getPayp() == null) {
	            money.setPayp(BigDecimal.ZERO);
	        }
        }
        if (this.year > 2021) {
	        if (money.getVip2() == null) {
	        	money.setVip2(BigDecimal.ZERO);
	        }    
	        if (money.getVip3() == null) {
	        	money.setVip3(BigDecimal.ZERO);
	        }    
	        if (money.getVip4() == null) {
	        	money.setVip4(BigDecimal.ZERO);
	        }    
	        if (money.getVip5() == null) {
	        	money.setVip5(BigDecimal.ZERO);
	        }    
	        if (money.getSoc2() == null) {
	        	money.setSoc2(BigDecimal.ZERO);
	        	currentPayments.setSoc2(BigDecimal.ZERO);
	        } 
	        if (money.getSoc3() == null) {
	        	money.setSoc3(BigDecimal.ZERO);
	        	currentPayments.setSoc3(BigDecimal.ZERO);
	        } 
        }       
    }    

    /**
     * Sets vznp, vznw and vzns from vip and whichever rates are present, leaving a contribution
     * unchanged when its rate is null, and does nothing when vip is null. Results are rounded
     * half-up to 2 places from July 2016 on and to whole numbers before. vip 1500 at tarp 28 gives
     * 420 at scale 0, and vip 1234.56 gives 345.68 at scale 2.
     */
    public void calculate(Money money, int packageYear) {
        if (money.getVip() != null) {
        	log.trace("calculate getMonth=" + money.getMonth());        	
            int scale = packageYear == 2016 && money.getMonth() >= 7 || packageYear > 2016 ? 2 : 0;            
            if (money.getTarp() != null) {
                money.setVznp(money.getVip().multiply(money.getTarp().divide(HUNDRED)).setScale(scale, RoundingMode.HALF_UP));                
            }
            if (money.getTarw() != null) {
                money.setVznw(money.getVip().multiply(money.getTarw().divide(HUNDRED)).setScale(scale, RoundingMode.HALF_UP));
            }            
            if (money.getTars() != null) {
                money.setVzns(calcSocialPayment(money, scale).setScale(scale, RoundingMode.HALF_UP));
            }                        
        }
    }
    
    /**
     * Computes the social part as round(vip × (tarp + tars + tarw) / 100) minus the rounded
     * pension part and the rounded employee part, so the three rounded parts add up to the rounded
     * combined total. For example, vip 1234.56 with rates 28, 6 and 1 at scale 2 gives 432.10 −
     * 345.68 − 12.35 = 74.07. A zero or negative tars, or a missing tarp or tarw, gives
     * zero.
     */
    private BigDecimal calcSocialPayment(Money money, Integer scale) {
    	BigDecimal social;
    	if (money.getTars().compareTo(BigDecimal.ZERO) >= 1 && money.getTarp() != null && money.getTarw() != null) {
    		social = money.getVip().multiply(money.getTarp().add(money.getTars()).add(money.getTarw()).divide(HUNDRED)).setScale(scale, RoundingMode.HALF_UP)
    				.subtract(money.getVip().multiply(money.getTarp().divide(HUNDRED)).setScale(scale, RoundingMode.HALF_UP))
    				.subtract(money.getVip().multiply(money.getTarw().divide(HUNDRED)).setScale(scale, RoundingMode.HALF_UP));            	            	
		} else {
			social = BigDecimal.ZERO;
		}
    	return social;
    }

    /**
     * Sets payp to vznp plus vzns and payw to vznw, at the same scale as calculate. It reads those
     * fields without a null check, so calculate must run first with the same vip and rates, which
     * then sets them. With the calcSocialPayment example, payp is 345.68 + 74.07 = 419.75 and payw
     * is 12.35.
     */
    public void calculatePay(Money money, int packageYear) {       
        int scale = packageYear == 2016 && money.getMonth() >= 7 || packageYear > 2016 ? 2 : 0;
        if (money.getVip() != null && money.getTarp() != null && money.getTars() != null ) {                            
            money.setPayp(money.getVznp().add(money.getVzns()).setScale(scale, RoundingMode.HALF_UP));
        }
        if (money.getTarw() != null && money.getVip() != null) {                        
            money.setPayw(money.getVznw().setScale(scale, RoundingMode.HALF_UP));
        }            
    }
    
    
    /**
     * Compares the typed text with the text numberToString gives for the old value, so any entry
     * spelled differently from that text counts as a change, even when it is numerically equal.
     */
    private boolean valueChanged(Object newValue, BigDecimal oldValue) {
        return !newValue.toString().equals(StringDpuUtils.numberToString(oldValue));
    }

    /**
     * Does not refresh the table; the new year applies to later reads, parsing and recalculation.
     */
    public void setYear(Integer year) {
        this.year = year;
    }
    
}
