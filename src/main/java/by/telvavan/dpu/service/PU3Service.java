/*
 * Handles the PU3 records of a package: it creates and edits them through a modal dialog, builds
 * the export file name and JSON data, and normalizes payment data. filterPayments keeps only valid
 * payments and money rows in place. addEmptyPaymentsToPack adds back money rows that are stored in
 * the repository but missing from the in-memory payments, cleared and given month-level values,
 * and then regroups all money rows by month. updatePu3 copies the package's year, quarter and
 * subtype into each record, then clears fields according to the year, rounds amounts and copies
 * month-level values down to each money row.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.pu3.PU3LargeDialogPanel;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.inner.pu3.ThirdPuJsonDto;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.service.exports.pu3.PU3Export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU3Service {
    private static final Logger log = LoggerFactory.getLogger(PU3Service.class);

    /**
     * Single repository instance shared by every method; it saves and deletes records and loads
     * stored payments.
     */
    private final PU3Repository pu3Repository = new PU3Repository();

    /**
     * Saves a new PU3 and opens the edit dialog for it; the record is removed again
     * if it is left empty.
     *
     * @return the created PU3, or null if nothing was entered
     */
    public PU3 createPu(AbstractPackage<PU3> puPackage) {
        PU3 pu3 = new PU3();
        pu3.setPackageId(puPackage.getId());
        pu3.setYear(String.valueOf(puPackage.getYear()));
        pu3.setQuarter(String.valueOf(puPackage.getQuarter()));
        pu3.setTypeDoc(puPackage.getPackageSubtype());
        // The record is saved before the panel receives it, so the dialog edits a stored record;
        // isEmpty is checked only after the dialog call, so a record left empty is deleted again
        // and null returned.
        new ModalDialog("Индивидуальные сведения ПУ-3", new PU3LargeDialogPanel(pu3Repository.save(pu3), puPackage));
        if (pu3.isEmpty()) {
            pu3Repository.delete(Collections.singletonList(pu3));
            return null;
        }
        log.trace("new PU3LargeDialogPanel");
        return pu3;
    }

    /**
     * Opens the edit dialog for an existing PU3.
     *
     * @return the edited PU3
     */
    public PU3 editPu(PU3 pu, AbstractPackage<PU3> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        // Nothing is saved here; the same instance is returned, so any changes are whatever the
        // panel made to it.
        new ModalDialog("Индивидуальные сведения ПУ-3", new PU3LargeDialogPanel(pu,
                puPackage, validationResults), false, readOnly);
        return pu;
    }

    public ThirdPuJsonDto getString(AbstractPackage<PU3> puPackage) {
        return new PU3Export().exportJsonData(puPackage);
    }

    public String getPackageName(AbstractPackage<PU3> puPackage) {
        Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        // Parts are joined by underscores and end with a yyyyMMddHHmmss timestamp; the period is
        // the year plus "0" and the quarter, so year 2020 with quarter 3 gives "202003", while a
        // null or -1 quarter gives "00", e.g. "201800".
        return "PU3" +
                "_" + currentOrganization.getUnpFond() +
                "_" + currentOrganization.getUnpTax() +
                "_" + getCodeByName(puPackage.getPackageSubtype()) +
                "_" + puPackage.getYear() + (puPackage.getQuarter() != null && puPackage.getQuarter() != -1 ? "0" + puPackage.getQuarter() : "00") +
                "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private String getCodeByName(PackageSubtype packageSubtype) {
        // SOURCE, CANCEL and PENSION map to "1", "2" and "3"; any other subtype returns null.
        switch (packageSubtype) {
            case SOURCE:
                return "1";
            case CANCEL:
                return "2";
            case PENSION:
                return "3";
            default:
                return null;
        }
    }

    public void filterPayments(AbstractPackage<PU3> puPackage) {
        puPackage.getData().forEach(pu3 -> {
            List<Payments> pu3Payments = pu3.getPayments();
            // Each record's payment list is replaced with only its valid payments; peek also
            // replaces each kept payment's money list with its valid money rows only.
            pu3.setPayments(
                    pu3Payments.stream()
                            .filter(Payments::isValid).peek(payment ->
                            payment.setMoney(payment.getMoney().stream()
                                    .filter(Money::isValid).collect(Collectors.toList()))
                    ).collect(Collectors.toList())
            );
        });
    }

    public void addEmptyPaymentsToPack(AbstractPackage<PU3> abstractPackage) {
        abstractPackage.getData().forEach(pu3 -> {
            List<Payments> validPayments = pu3.getPayments();
            // Stored money rows of this record, flattened from the repository's payments, are
            // compared by id with the rows currently in memory.
            List<Money> repositoryMoneys = getMoneyList(pu3Repository.getPayments(pu3.getId()));
            List<Money> pu3Money = getMoneyList(validPayments);
            repositoryMoneys.forEach(repPay -> {
                Money moneyById = getMoneyById(pu3Money, repPay.getId());
                if (moneyById == null) {
                    // A stored row with no in-memory match is cleared, then given minzp and soc
                    // values from a same-month valid payment if one exists, and appended, so every
                    // stored row is kept in the pack.
                    repPay.cleanData();
                    fillByValidPay(validPayments, repPay);
                    pu3Money.add(repPay);
                }

            });
            // Payments are rebuilt from the combined money rows, one payment per month.
            pu3.setPayments(createPaymentList(pu3Money));
        });
    }

    private void fillByValidPay(List<Payments> validPayments, Money repPay) {
        // Takes the first payment whose month equals the money row's month, so the row's month
        // must not be null; soc values fall back to zero through the OrZero getters, while minzp
        // is copied as is.
        validPayments.stream().filter(payments -> repPay.getMonth().equals(payments.getMonth()))
                .findFirst().ifPresent(payments -> {
            repPay.setMinzp(payments.getMinzp());
            repPay.setSoc1(payments.getSoc1OrZero());
            repPay.setSoc2(payments.getSoc2OrZero());
            repPay.setSoc3(payments.getSoc3OrZero());
        });
    }

    private List<Money> getMoneyList(List<Payments> paymentsList) {
        // Flattens the money rows of all given payments into one new list, which the caller then
        // appends to.
        return paymentsList.stream().map(Payments::getMoney).flatMap(Collection::stream).collect(Collectors.toList());
    }

    public Money getMoneyById(List<Money> moneyList, Integer id) {
        // Returns the first row with an equal id, or null; id must not be null because equals is
        // called on it.
        return moneyList.stream().filter(money -> id.equals(money.getId())).findFirst().orElse(null);
    }

    private List<Payments> createPaymentList(List<Money> moneyList) {
        // groupingBy throws if a month is null, and HashMap grouping gives no guaranteed month
        // order in the result.
        Map<Integer, List<Money>> monthMoneyMap = moneyList.stream().collect(Collectors.groupingBy(Money::getMonth));
        return monthMoneyMap.values().stream().map(this::createPaymentsByMoneyList).collect(Collectors.toList());
    }

    private Payments createPaymentsByMoneyList(List<Money> moneyList) {
        Payments payments = new Payments();
        payments.setMoney(moneyList);
        // Payment-level fields, including the id, come from the first money row of the month
        // group.
        if (moneyList.size() > 0) {
            Money money = moneyList.get(0);
            payments.setId(money.getId());
            payments.setMonth(money.getMonth());
            payments.setThirdPuId(money.getThirdPuId());
            payments.setMinzp(money.getMinzp());
            payments.setSoc1(money.getSoc1());
            payments.setSoc2(money.getSoc2());
            payments.setSoc3(money.getSoc3());
        }
        return payments;
    }

    public void updatePu3(AbstractPackage<PU3> puPackage) {
        updateMainFieldsInData(puPackage);
        final Integer year = puPackage.getYear();
        // Year is unboxed, so a null year throws; before 2019 the quarter becomes -1, which the
        // file name renders as "00".
        if (year < 2019) {
            puPackage.setQuarter(-1);
        }
        // For a cancel, every money row after the first in each payment is deleted from the
        // repository, then the record's data is cleared.
        if (PackageSubtype.CANCEL == puPackage.getPackageSubtype()) {
            puPackage.getData().forEach(thirdPu -> {
                deleteMoneyFromRepository(thirdPu);
                thirdPu.cleanData();
            });
        } else {
            for (PU3 pu3 : puPackage.getData()) {
                for (Experience experience : pu3.getExperience()) {
                    // OKPD is kept only for years 2003 to 2009 inclusive.
                    if (year < 2003 || year > 2009) {
                        experience.setOkpd(null);
                    }
                }
                // Only valid payments are processed; the invalid ones stay in the list unchanged.
                for (Payments payment : paymentsToFill(pu3)) {
                    // Null soc values become zero before rounding, so after this step they are
                    // never null.
                    payment.setSoc1(makeDenomination(year, payment.getMonth(), payment.getSoc1OrZero()));
                    payment.setSoc2(makeDenomination(year, payment.getMonth(), payment.getSoc2OrZero()));
                    payment.setSoc3(makeDenomination(year, payment.getMonth(), payment.getSoc3OrZero()));
                    // Before 2022 only soc1 stays; before 2019 minzp is cleared as well.
                    if (year < 2022) {
                        payment.setSoc2(null);
                        payment.setSoc3(null);
                        if (year < 2019) {
                            payment.setMinzp(null);
                        }
                    }
                    payment.getMoney().forEach(money -> {
                        // Clearing happens before rounding; makeDenomination passes null through,
                        // so cleared fields stay null.
                        if (year < 2022) {
                            money.setVip2(null);
                            money.setVip3(null);
                            money.setVip4(null);
                            money.setVip5(null);
                            if (year < 2013) {
                                money.setPayw(null);
                                money.setPayp(null);
                            }
                        }
                        money.setPayp(makeDenomination(year, money.getMonth(), money.getPayp()));
                        money.setPayw(makeDenomination(year, money.getMonth(), money.getPayw()));
                        money.setVznp(makeDenomination(year, money.getMonth(), money.getVznp()));
                        money.setVzns(makeDenomination(year, money.getMonth(), money.getVzns()));
                        money.setVznw(makeDenomination(year, money.getMonth(), money.getVznw()));
                        money.setVip(makeDenomination(year, money.getMonth(), money.getVip()));
                        money.setVip2(makeDenomination(year, money.getMonth(), money.getVip2()));
                        money.setVip3(makeDenomination(year, money.getMonth(), money.getVip3()));
                        money.setVip4(makeDenomination(year, money.getMonth(), money.getVip4()));
                        money.setVip5(makeDenomination(year, money.getMonth(), money.getVip5()));
                        // Runs after rounding, so the month-level values copied down are already
                        // rounded.
                        fillMoney(year, payment, money);
                    });
                }
            }
        }
    }

    private List<Payments> paymentsToFill(PU3 pu3) {
        return pu3.getPayments().stream().filter(Payments::isValid).collect(Collectors.toList());
    }

    private void updateMainFieldsInData(AbstractPackage<PU3> puPackage) {
        List<PU3> packageData = puPackage.getData();
        if (packageData != null) {
            packageData.forEach(data -> {
                data.setQuarter(String.valueOf(puPackage.getQuarter()));
                data.setYear(String.valueOf(puPackage.getYear()));
                data.setTypeDoc(puPackage.getPackageSubtype());
            });
        }
    }

    private void deleteMoneyFromRepository(PU3 thirdPu) {
        thirdPu.getPayments()
                .forEach(payments -> payments.getMoney().stream().skip(1).map(Money::getId).forEach(pu3Repository::deletePayment));
    }

    private void fillMoney(Integer year, Payments payments, Money money) {
        // The payment's soc values, zero if null, and its minzp are copied onto the money row
        // before the zero-fill rules apply.
        money.setSoc1(payments.getSoc1OrZero());
        money.setSoc2(payments.getSoc2OrZero());
        money.setSoc3(payments.getSoc3OrZero());
        money.setMinzp(payments.getMinzp());
        fillMoneyIfValid(money, year);
    }

    private void fillMoneyIfValid(Money money, Integer year) {
        // Only valid rows are touched: soc1 and vip become zero if null; from 2022 soc2, soc3 and
        // vip2 to vip5 are zero-filled too, and earlier years set them to null, so a 2021 soc2 of
        // zero copied by fillMoney ends up null.
        if (money.isValid()) {
            money.setSoc1(zeroIfNull(money.getSoc1(), true));
            money.setVip(zeroIfNull(money.getVip(), true));
            boolean isNeedToZeroFill = year != null && year > 2021;
            money.setSoc2(zeroIfNull(money.getSoc2(), isNeedToZeroFill));
            money.setSoc3(zeroIfNull(money.getSoc3(), isNeedToZeroFill));
            money.setVip2(zeroIfNull(money.getVip2(), isNeedToZeroFill));
            money.setVip3(zeroIfNull(money.getVip3(), isNeedToZeroFill));
            money.setVip4(zeroIfNull(money.getVip4(), isNeedToZeroFill));
            money.setVip5(zeroIfNull(money.getVip5(), isNeedToZeroFill));
        }
    }

    private BigDecimal zeroIfNull(BigDecimal value, boolean isNeedToZeroFill) {
        // With the flag off the value is discarded and null returned, even when it is non-null.
        if (!isNeedToZeroFill) {
            return null;
        } else return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal makeDenomination(int year, int month, BigDecimal bigDecimal) {
        if (bigDecimal == null) return null;
        int scale;
        // The && binds before ||, so two decimals apply from July 2016 onward and whole units
        // before that, rounded HALF_UP: month 6 of 2016 turns 12.5 into 13, month 7 turns 12.345
        // into 12.35.
        if (year == 2016 && month >= 7 || year > 2016) {
            scale = 2;
        } else scale = 0;
        return bigDecimal.setScale(scale, RoundingMode.HALF_UP);
    }
}
