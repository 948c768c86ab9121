/*
 * Orders and queries Money entries taken from payment lists. Entries are ranked by month, then by
 * a date parsed from getDtar with a fallback when it is missing, then by id. The same ranking
 * picks the first payment, and the month filter groups entries that share a month.
 */
package by.telvavan.dpu.service;

import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MoneyService {

    /**
     * Flattens the money lists of every Payments, drops entries with no month and sorts the rest;
     * among otherwise equal entries, those without an id come last.
     */
    public List<Money> getSortedMoneyList(List<Payments> paymentsList) {
        return paymentsList.stream()
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .filter(money -> money.getMonth() != null)
                .sorted(
                        Comparator.comparing(Money::getMonth)
                                .thenComparing(this::compareMoneyByDates)
                                .thenComparing(Money::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }


    /**
     * A null result from getLocalDateOrNull is replaced by the first day of the month in the other
     * entry's year, or the current year when both are null. E.g. a null dtar with month 3 against
     * a date in year Y becomes 1 March of Y. Months must be 1 to 12, or LocalDate.of throws
     * DateTimeException.
     */
    public int compareMoneyByDates(Money mon1, Money mon2) {
        LocalDate mon1Dtar = StringDpuUtils.getLocalDateOrNull(mon1.getDtar());
        LocalDate mon2Dtar = StringDpuUtils.getLocalDateOrNull(mon2.getDtar());
        mon1Dtar = mon1Dtar == null ? LocalDate.of(getYear(mon2Dtar), mon1.getMonth(), 1) : mon1Dtar;
        mon2Dtar = mon2Dtar == null ? LocalDate.of(getYear(mon1Dtar), mon1.getMonth(), 1) : mon2Dtar;
        return mon1Dtar.compareTo(mon2Dtar);
    }

    private int getYear(LocalDate monDtar) {
        return monDtar == null ? LocalDate.now().getYear() : monDtar.getYear();
    }

    /**
     * True when money's id equals the id of the earliest entry under the same ranking; a null id
     * never equals the -1 fallback.
     */
    public boolean isFirstPay(List<Money> moneyList, Money money) {
        return Objects.equals(getMinIdPayment(moneyList), money.getId());
    }

    /**
     * Only entries with an id are ranked; an empty result gives -1.
     */
    private int getMinIdPayment(List<Money> moneyList) {
        return moneyList
                .stream()
                .filter(money -> money.getId() != null)
                .min(Comparator.comparing(Money::getMonth)
                        .thenComparing(this::compareMoneyByDates)
                        .thenComparing(Money::getId))
                .map(Money::getId)
                .orElse(-1);
    }

    /**
     * Keeps the entries whose month equals money's month, skipping those with no month.
     */
    public List<Money> getCurrentMonthPayments(List<Money> moneyList, Money money) {
        return moneyList.stream()
                .filter(pay -> pay.getMonth() != null)
                .filter(pay -> pay.getMonth().equals(money.getMonth()))
                .collect(Collectors.toList());
    }

}
