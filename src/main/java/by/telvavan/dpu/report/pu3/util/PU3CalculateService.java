/*
 * Turns a package of PU3 records into four money totals. getMoneyList flattens the payments of
 * every record into one ordered Money list. calculate streams that list once per total: vip
 * amounts; soc1 to soc3 over entries deduplicated by thirdPuId and month; vzns, vznp and vznw; and
 * payp and payw. Each amount passes through getSum, and each total is rounded to two places into a
 * new PU3Calculate.
 */
package by.telvavan.dpu.report.pu3.util;

import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PU3CalculateService {
    private static final BigDecimal oldFactor = new BigDecimal(10000);

    /**
     * Takes the month from the Money entry and the year from the package. A null amount yields
     * zero. With denomination on, year 2016, month 6 and amount 250000 give 25.0000, while month 7
     * gives 250000.0000. The exact divide cannot throw, because dividing by 1 or 10000 always
     * terminates.
     */
    private static BigDecimal getSum(BigDecimal data, int month, int year, boolean makeDenomination) {
        BigDecimal factor = BigDecimal.ONE;
        // amounts dated before July 2016 are divided by the denomination factor
        if (makeDenomination) {
            if (year < 2016 || (year == 2016 && month < 7)) {
                factor = oldFactor;
            }
        }
        return data != null ? data.divide(factor).setScale(4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    public static PU3Calculate calculate(AbstractPackage<PU3> abstractPackage, boolean makeDenomination) {
        PU3Calculate pu3Calculate = new PU3Calculate();

        // The list is built once and reused for all four totals. Empty data gives an empty list,
        // and each reduce then falls back to zero.
        List<Money> moneyList = getMoneyList(abstractPackage);
        BigDecimal paymentSum = moneyList
                .stream()
                .filter(money -> money.getVip() != null)
                .map(money -> getSum(money.getVip(), money.getMonth(), abstractPackage.getYear(), makeDenomination))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);

        // Soc amounts count only once per thirdPuId and month. If two entries share id 7 and month
        // 3 with soc1 of 100 and 200, only the first one, 100, is added.
        List<Money> uniqueMoneyListForAidSum = getUniqueMoneyListForAidSum(moneyList);
        BigDecimal aidSum = uniqueMoneyListForAidSum
                .stream()
                .map(money -> calcAidSum(abstractPackage, makeDenomination, money))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);

        // Each entry adds whichever of its three amounts are non-null, and an entry with none of
        // them adds zero.
        BigDecimal insPaidContribSum = moneyList
                .stream()
                .map(money -> {
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    if (money.getVzns() != null) {
                        bigDecimal = bigDecimal.add(getSum(money.getVzns(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
                    }
                    if (money.getVznp() != null) {
                        bigDecimal = bigDecimal.add(getSum(money.getVznp(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
                    }
                    if (money.getVznw() != null) {
                        bigDecimal = bigDecimal.add(getSum(money.getVznw(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
                    }
                    return bigDecimal;
                })
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        BigDecimal insPayPercentsum = moneyList
                .stream()
                .map(money -> {
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    if (money.getPayp() != null) {
                        bigDecimal = bigDecimal.add(getSum(money.getPayp(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
                    }
                    if (money.getPayw() != null) {
                        bigDecimal = bigDecimal.add(getSum(money.getPayw(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
                    }
                    return bigDecimal;
                })
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // Rounding is applied once to each four-decimal total, not to each entry. Two amounts of
        // 0.0050 sum to 0.0100 and round to 0.01, whereas rounding each one first would give 0.02.
        pu3Calculate.setAidSum(aidSum.setScale(2, RoundingMode.HALF_UP));
        pu3Calculate.setPaymentSum(paymentSum.setScale(2, RoundingMode.HALF_UP));
        pu3Calculate.setInsPaidContribSum(insPaidContribSum.setScale(2, RoundingMode.HALF_UP));
        pu3Calculate.setInsPayPercentsum(insPayPercentsum.setScale(2, RoundingMode.HALF_UP));

        return pu3Calculate;
    }

    // keeps only the first entry for each thirdPuId and month pair
    private static ArrayList<Money> getUniqueMoneyListForAidSum(List<Money> moneyList) {
        // The first entry wins because the list keeps the order from getMoneyList. Each entry is
        // compared with every entry already kept, and Objects.equals lets null ids or months match
        // each other.
        return moneyList.stream().reduce(new ArrayList<>(), (resultList, money) -> {
            boolean isUnique = resultList.stream().noneMatch(m -> Objects.equals(m.getThirdPuId(), money.getThirdPuId()) && Objects.equals(m.getMonth(), money.getMonth()));
            if (isUnique)
                resultList.add(money);

            return resultList;
        }, (resultList1, resultList2) -> resultList1);
    }

    /**
     * Skips null soc values, so the result is never null even when all three are missing.
     */
    @NotNull
    private static BigDecimal calcAidSum(AbstractPackage<PU3> abstractPackage, boolean makeDenomination, Money money) {
        BigDecimal aidSum = BigDecimal.ZERO;
        if (money.getSoc1() != null) {
            aidSum = aidSum.add(getSum(money.getSoc1(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
        }
        if (money.getSoc2() != null) {
            aidSum = aidSum.add(getSum(money.getSoc2(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
        }
        if (money.getSoc3() != null) {
            aidSum = aidSum.add(getSum(money.getSoc3(), money.getMonth(), abstractPackage.getYear(), makeDenomination));
        }
        return aidSum;
    }

    /**
     * Walks the package data, then the payments of each record, then the money entries of each
     * payment, and keeps that nesting order in the flat list.
     */
    private static List<Money> getMoneyList(AbstractPackage<PU3> abstractPackage) {
        return abstractPackage.getData()
                .stream()
                .map(PU3::getPayments)
                .flatMap(Collection::stream)
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

    }

}
