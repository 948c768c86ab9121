/*
 * Turns a package of PU3 records into one PU3Report per record. convert copies header fields from
 * the package and from each record. It builds one PaymentsPrint per non-empty monthly Payments,
 * with money rows formatted by decimalToString. It then appends a summary row labelled Итого,
 * built from the getTotal* helpers, and drops rows with no content through filterEmptyPayments.
 * Experience periods are mapped and sorted separately. The only shared state is the NumberFormat
 * set up in the constructor.
 */
package by.telvavan.dpu.report.pu3.util;

import by.telvavan.dpu.report.pu3.PU3Report;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.DateUtils;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static by.telvavan.ssf.flk.utils.StringDpuUtils.numberToString;
import static java.math.BigDecimal.ZERO;
import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.stream.Collectors.toList;

public class PU3Converter {

    /**
     * Uses the default locale, so grouping and decimal separators follow it. NumberFormat is not
     * synchronized, so one converter instance should not format from several threads at once.
     */
    private final NumberFormat numberFormat;

    /**
     * Fixes output at exactly two fraction digits with half-up rounding, so even whole amounts
     * print with two decimals.
     */
    public PU3Converter() {
        this.numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Each PU3 in the package yields exactly one report, in input order. The package year must be
     * non-null, because it is unboxed for formatting and for the 2012 checks.
     */
    public List<PU3Report> convert(AbstractPackage<PU3> abstractPackage) {
        List<PU3Report> pu3Reports = new ArrayList<>();
        for (PU3 pu3 : abstractPackage.getData()) {
            PU3Report pu3Report = new PU3Report();

            List<Payments> paymentsList = pu3.getPayments();
            // Keeps only the digits of the category name; a name such as "K-03" becomes "03", and
            // a missing category gives an empty string.
            pu3Report.setKzl(pu3.getCategoryCode()!= null ? pu3.getCategoryCode().getName().replaceAll("[^\\d]", "") : "");
            pu3Report.setDdog(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu3.getOrderDate())));
            pu3Report.setNdog(pu3.getOrderNumber());
            pu3Report.setType(abstractPackage.getPackageSubtype().getName());
            // Only the first letter of the first name is kept; a null or blank name gives an empty
            // string instead of failing on substring.
            pu3Report.setIzl(StringUtils.isNotBlank(pu3.getFirstName()) ? pu3.getFirstName().substring(0, 1) : "");
            pu3Report.setFzl(pu3.getLastName());
            pu3Report.setOzl(StringUtils.isNotBlank(pu3.getMiddleName()) ? pu3.getMiddleName().substring(0, 1) : "");
            pu3Report.setTel(abstractPackage.getPhone());
            pu3Report.setOwnerName(abstractPackage.getHeadName());
            pu3Report.setPlat(abstractPackage.getOrganizationName());
            // Without a form date, today's date is formatted and used as the document date.
            if (abstractPackage.getFormDate() == null) {
                pu3Report.setDdoc(StringDpuUtils.dateToString(new Date()));
            } else {
                pu3Report.setDdoc(abstractPackage.getFormDate());
            }

            pu3Report.setIls(pu3.getInsuranceNumber());
            pu3Report.setUnp(abstractPackage.getUnp());
            pu3Report.setUnpf(abstractPackage.getUnpf());
            pu3Report.setYear(abstractPackage.getYear().toString());
            Integer quarter = abstractPackage.getQuarter();
            // Both null and -1 mean no quarter and print as an empty string.
            pu3Report.setQuarter((quarter != null && quarter != -1) ? quarter.toString() : "");
            pu3Report.setName(abstractPackage.getName());

            ArrayList<PaymentsPrint> paymentsPrints = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(paymentsList)) {
                paymentsList.forEach(payments -> {
                    if (payments.isNotEmpty()) {
                        PaymentsPrint paymentsPrint = new PaymentsPrint();

                        Integer paymentsMonth = payments.getMonth();
                        // A month outside 1..12 leaves the month name unset but still builds the
                        // row. The month must be non-null, since it is unboxed here and in
                        // decimalToString.
                        if (paymentsMonth > 0 && paymentsMonth <= 12) {
                            paymentsPrint.setMonth(StringDpuUtils.NAME_MONTH[paymentsMonth - 1]);
                        }
                        paymentsPrint.setMinzp(payments.getMinzp());

                        paymentsPrint.setSoc1(decimalToString(payments.getSoc1(), abstractPackage.getYear(), paymentsMonth));
                        paymentsPrint.setSoc2(decimalToString(payments.getSoc2(), abstractPackage.getYear(), paymentsMonth));
                        paymentsPrint.setSoc3(decimalToString(payments.getSoc3(), abstractPackage.getYear(), paymentsMonth));
                        // Money rows whose fields all come out empty are dropped, so a month may
                        // end up with an empty money list.
                        List<MoneyPrint> moneyPrints = payments.getMoney().stream()
                            .map(money ->  getMoneyPrint(abstractPackage, paymentsMonth, money))
                            .filter(this::isNotEmptyMoneyPrint)
                            .collect(Collectors.toList());
                        paymentsPrint.setMoneyPrints(moneyPrints);

                        paymentsPrints.add(paymentsPrint);
                    }
                });

                // Flattens money from every Payments, including ones skipped above as empty, so
                // the totals cover all months.
                List<Money> moneyList = paymentsList.stream()
                    .map(Payments::getMoney)
                    .flatMap(Collection::stream)
                    .collect(toList());

                // Summary row over all months
                PaymentsPrint paymentsPrint = new PaymentsPrint();
                MoneyPrint moneyPrint = new MoneyPrint();

                // Pay totals exist only for years after 2012. For those years an absence of values
                // prints as an empty string, while earlier years get null.
                moneyPrint.setPayp(abstractPackage.getYear() > 2012 ? getTotalMoneySumOrEmpty(moneyList, Money::getPayp) : null);
                moneyPrint.setPayw(abstractPackage.getYear() > 2012 ? getTotalMoneySumOrEmpty(moneyList, Money::getPayw) : null);

                // These totals stay null when no record has a value. Totals go through
                // numberToString rather than decimalToString, so the July 2016 scale rule does not
                // apply to them.
                moneyPrint.setVzns(getTotalMoneySumOrNull(moneyList, Money::getVzns));
                moneyPrint.setVznp(getTotalMoneySumOrNull(moneyList, Money::getVznp));
                moneyPrint.setVznw(getTotalMoneySumOrNull(moneyList, Money::getVznw));
                moneyPrint.setVip(getTotalMoneySumOrNull(moneyList, Money::getVip));
                moneyPrint.setVip2(getTotalMoneySumOrNull(moneyList, Money::getVip2));
                moneyPrint.setVip3(getTotalMoneySumOrNull(moneyList, Money::getVip3));
                moneyPrint.setVip4(getTotalMoneySumOrNull(moneyList, Money::getVip4));
                moneyPrint.setVip5(getTotalMoneySumOrNull(moneyList, Money::getVip5));

                // The summary always carries exactly one money row, so isNotEmptyPaymentsPrint
                // keeps it even when every total is null.
                paymentsPrint.setMoneyPrints(Collections.singletonList(moneyPrint));
                paymentsPrint.setSoc1(getTotalSum(paymentsList, Payments::getSoc1));
                paymentsPrint.setSoc2(getTotalSum(paymentsList, Payments::getSoc2));
                paymentsPrint.setSoc3(getTotalSum(paymentsList, Payments::getSoc3));
                paymentsPrint.setMonth("Итого");

                // For cancel packages the monthly rows are not set, so only the summary row is
                // added to the report's existing payments list.
                if (!PackageSubtype.CANCEL.getName().equals(pu3Report.getType())) {
                    pu3Report.setPayments(paymentsPrints);
                }

                pu3Report.getPayments().add(paymentsPrint);
                // Must run after the summary row is added; it replaces the report's list with a
                // filtered copy.
                filterEmptyPayments(pu3Report);
            }

            if (CollectionUtils.isNotEmpty(pu3.getExperience())) {
                pu3Report.getExperience().addAll(getExperienceSortedList(pu3));
            }
            pu3Reports.add(pu3Report);
        }
        return pu3Reports;
    }

    /**
     * Formats soc through decimalToString when the flag is true, otherwise returns null.
     */
    private String getValueOrNull(boolean valueIsNotNull, BigDecimal soc, Integer year, Integer paymentsMonth) {
        return valueIsNotNull ? decimalToString(soc, year, paymentsMonth) : null;
    }

    /**
     * Null entries are skipped. Sorting compares the formatted date strings, so the order follows
     * the string order of that format, with missing dates and activity codes last.
     */
    private List<Experience> getExperienceSortedList(PU3 pu3) {
        return pu3.getExperience().stream()
            .filter(Objects::nonNull)
            .map(experience -> {
                Experience experienceReport = new Experience();
                eTypeActivity activityCode = experience.getActivityCode();
                // Without an activity code the vidd field stays unset and sorts last.
                if (activityCode != null) {
                    experienceReport.setVidd(activityCode.getValue());
                }
                experienceReport.setDop2(experience.getDn());
                experienceReport.setDto(DateUtils.getDefaultLocalDateString(experience.getEndDate()));
                experienceReport.setDop1(experience.getIndicator());
                experienceReport.setDfrom(DateUtils.getDefaultLocalDateString(experience.getStartDate()));
                return experienceReport;
            })
            .sorted(
                comparing(Experience::getDfrom, nullsLast(naturalOrder()))
                    .thenComparing(Experience::getDto, nullsLast(naturalOrder()))
                    .thenComparing(Experience::getVidd, nullsLast(naturalOrder()))
            )
            .collect(toList());
    }

    /**
     * Amounts are scaled by the package year and month. Tariff values print via toString, or as an
     * empty string when null, and dtar is copied unchanged.
     */
    private MoneyPrint getMoneyPrint(AbstractPackage<PU3> abstractPackage, Integer paymentsMonth, Money money) {
        MoneyPrint printMoneyPrint = new MoneyPrint();
        printMoneyPrint.setVip(decimalToString(money.getVip(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVip2(decimalToString(money.getVip2(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVip3(decimalToString(money.getVip3(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVip4(decimalToString(money.getVip4(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVip5(decimalToString(money.getVip5(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVznw(decimalToString(money.getVznw(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVznp(decimalToString(money.getVznp(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setVzns(decimalToString(money.getVzns(), abstractPackage.getYear(), paymentsMonth));
        printMoneyPrint.setPayp(getPayValue(abstractPackage, paymentsMonth, money.getPayp()));
        printMoneyPrint.setPayw(getPayValue(abstractPackage, paymentsMonth, money.getPayw()));
        printMoneyPrint.setTarw(money.getTarw() != null ? money.getTarw().toString() : "");
        printMoneyPrint.setTarp(money.getTarp() != null ? money.getTarp().toString() : "");
        printMoneyPrint.setTars(money.getTars() != null ? money.getTars().toString() : "");
        printMoneyPrint.setDtar(money.getDtar());
        return printMoneyPrint;
    }

    /**
     * Returns null for 2012 and earlier, so pay columns stay blank for those years.
     */
    private String getPayValue(AbstractPackage<PU3> abstractPackage, Integer paymentsMonth, BigDecimal value) {
        return abstractPackage.getYear() > 2012
            ? decimalToString(value, abstractPackage.getYear(), paymentsMonth)
            : null;
    }


    /**
     * A null amount gives an empty string, which later counts as empty in the filter checks.
     */
    private String decimalToString(BigDecimal bigDecimal, int year, int month) {
        if (bigDecimal == null) {
            return "";
        }
        // Amounts from July 2016 on keep two decimal places, earlier ones are rounded to whole numbers
        int scale = ((year == 2016 && month >= 7) || year > 2016) ? 2 : 0;
        // For example, 10.5 in March 2015 is scaled to 11 and printed as "11.00" in a locale using
        // a dot, while 10.555 in July 2016 becomes "10.56".
        return numberFormat.format(bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP));
    }

    // True when at least one field of the print has a value
    private boolean isNotEmptyMoneyPrint(MoneyPrint moneyPrint) {
        return
            StringUtils.isNotEmpty(moneyPrint.getDtar()) ||
                StringUtils.isNotEmpty(moneyPrint.getPayp()) ||
                StringUtils.isNotEmpty(moneyPrint.getPayw()) ||
                StringUtils.isNotEmpty(moneyPrint.getTarp()) ||
                StringUtils.isNotEmpty(moneyPrint.getTars()) ||
                StringUtils.isNotEmpty(moneyPrint.getTarw()) ||
                StringUtils.isNotEmpty(moneyPrint.getVip()) ||
                StringUtils.isNotEmpty(moneyPrint.getVip2()) ||
                StringUtils.isNotEmpty(moneyPrint.getVip3()) ||
                StringUtils.isNotEmpty(moneyPrint.getVip4()) ||
                StringUtils.isNotEmpty(moneyPrint.getVip5()) ||
                StringUtils.isNotEmpty(moneyPrint.getVzns()) ||
                StringUtils.isNotEmpty(moneyPrint.getVznw()) ||
                StringUtils.isNotEmpty(moneyPrint.getVznp());
    }

    /**
     * Drops null rows and rows with neither money rows nor any filled minzp or soc field.
     */
    private void filterEmptyPayments(PU3Report pu3Report) {
        List<PaymentsPrint> payments = pu3Report.getPayments();
        List<PaymentsPrint> filteredPayments = payments.stream()
            .filter(Objects::nonNull)
            .filter(this::isNotEmptyPaymentsPrint)
            .collect(toList());
        pu3Report.setPayments(filteredPayments);
    }

    // True when the print has money rows or at least one filled field
    private boolean isNotEmptyPaymentsPrint(PaymentsPrint paymentsPrint) {
        return CollectionUtils.isNotEmpty(paymentsPrint.getMoneyPrints()) ||
            StringUtils.isNotEmpty(paymentsPrint.getMinzp()) ||
            StringUtils.isNotEmpty(paymentsPrint.getSoc1()) ||
            StringUtils.isNotEmpty(paymentsPrint.getSoc2()) ||
            StringUtils.isNotEmpty(paymentsPrint.getSoc3());
    }

    /**
     * Turns a null total into an empty string; a non-null total passes through unchanged.
     */
    private String getTotalMoneySumOrEmpty(List<Money> moneyList, Function<Money, BigDecimal> sumGetter) {
        return StringUtils.defaultString(getTotalMoneySumOrNull(moneyList, sumGetter));
    }

    /**
     * Null values are ignored before summing. For example, 1.50, null and 2.25 give 3.75, while a
     * list with only nulls gives null rather than zero.
     */
    private String getTotalMoneySumOrNull(List<Money> moneyList, Function<Money, BigDecimal> sumGetter) {
        List<BigDecimal> listMoneyValue = getListMoneyValue(moneyList, sumGetter);
        return CollectionUtils.isEmpty(listMoneyValue) ? null : numberToString(listMoneyValue.stream().reduce(ZERO, BigDecimal::add));
    }

    private List<BigDecimal> getListMoneyValue(List<Money> moneyList, Function<Money, BigDecimal> sumGetter) {
        return moneyList.stream()
            .map(sumGetter)
            .filter(Objects::nonNull)
            .collect(toList());
    }

    /**
     * Same rule as the money totals, applied to one field across all monthly Payments, including
     * empty ones.
     */
    private String getTotalSum(List<Payments> payments, Function<Payments, BigDecimal> sumGetter) {
        List<BigDecimal> paymentsValueList = getPaymentsValueList(payments, sumGetter);
        return CollectionUtils.isEmpty(paymentsValueList) ? null : numberToString(paymentsValueList.stream().reduce(ZERO, BigDecimal::add));
    }

    private List<BigDecimal> getPaymentsValueList(List<Payments> payments, Function<Payments, BigDecimal> sumGetter) {
        return payments.stream()
            .map(sumGetter)
            .filter(Objects::nonNull)
            .collect(toList());
    }
}
