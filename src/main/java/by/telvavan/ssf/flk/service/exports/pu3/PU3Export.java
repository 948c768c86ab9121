/*
 * Converts a PU-3 pack into a ThirdPuJsonDto tree: header fields from the pack, then one Person
 * per PU3 record with its months and activity periods. A month is written only if Payments.isValid
 * holds (a month number plus at least one value), a money row only if Money.isValid holds, and a
 * period only if it is not empty. The document date is the moment of export, so two exports of one
 * pack can differ in it. ImportService.readPu3 reads the same tree back and maps the type number
 * to the subtype in the opposite direction.
 */
package by.telvavan.ssf.flk.service.exports.pu3;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.inner.pu3.ThirdPuJsonDto;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.Date;

/**
 * Builds the PU-3 file: the pack header, then per person the months that hold values with their
 * money rows and the periods of activity that are entered.
 */
public class PU3Export {

    /**
     * The nested lists (data, payments, money, experience) are filled through their getters, so a
     * new DTO and each new Person or Month must hand out non-null lists.
     */
    public ThirdPuJsonDto exportJsonData(AbstractPackage<PU3> pack) {
        ThirdPuJsonDto dto = new ThirdPuJsonDto();
        dto.setForma("PU3");
        dto.setVer("1.0");
        dto.setPck(pack.getName());
        dto.setPlat(pack.getOrganizationName());
        dto.setTel(pack.getPhone());
        dto.setUnp(pack.getUnp());
        dto.setUnpf(pack.getUnpf());
        dto.setYear(pack.getYear());
        dto.setKv(pack.getQuarter());
        dto.setType(typeOf(pack.getPackageSubtype()));
        // The current date, not the pack's form date, becomes ddoc.
        dto.setDdoc(StringDpuUtils.dateToString(new Date()));
        for (PU3 pu3 : pack.getData()) {
            ThirdPuJsonDto.Person person = new ThirdPuJsonDto.Person();
            person.setIls(pu3.getInsuranceNumber());
            person.setFzl(pu3.getLastName());
            person.setIzl(pu3.getFirstName());
            person.setOzl(pu3.getMiddleName());
            // Each record needs a category code; a null one ends the export with a
            // NullPointerException.
            person.setKzl(pu3.getCategoryCode().getName());
            person.setNdog(pu3.getOrderNumber());
            person.setDdog(pu3.getOrderDate());
            // Months without a number or without any value are left out of the file entirely,
            // together with their money rows.
            pu3.getPayments().stream().filter(Payments::isValid).forEach(payments -> {
                ThirdPuJsonDto.Month month = new ThirdPuJsonDto.Month();
                month.setMonth(payments.getMonth());
                month.setMinzp(payments.getMinzp());
                month.setSoc1(payments.getSoc1());
                month.setSoc2(payments.getSoc2());
                month.setSoc3(payments.getSoc3());
                // Only the sums of each row are written; the month values were set once on the
                // Month above, while the import copies them back into every Money.
                payments.getMoney().stream().filter(Money::isValid).forEach(money -> {
                    ThirdPuJsonDto.Sum sum = new ThirdPuJsonDto.Sum();
                    sum.setVip(money.getVip());
                    sum.setVip2(money.getVip2());
                    sum.setVip3(money.getVip3());
                    sum.setVip4(money.getVip4());
                    sum.setVip5(money.getVip5());
                    sum.setVznp(money.getVznp());
                    sum.setVzns(money.getVzns());
                    sum.setVznw(money.getVznw());
                    sum.setPayp(money.getPayp());
                    sum.setPayw(money.getPayw());
                    sum.setTarp(money.getTarp());
                    sum.setTars(money.getTars());
                    sum.setTarw(money.getTarw());
                    sum.setDtar(money.getDtar());
                    month.getMoney().add(sum);
                });
                person.getPayments().add(month);
            });
            // Empty periods are dropped here; the import keeps every period it reads, so they are
            // filtered only on the way out.
            pu3.getExperience().stream().filter(experience -> !experience.isEmpty()).forEach(experience -> {
                ThirdPuJsonDto.Activity activity = new ThirdPuJsonDto.Activity();
                // Every written period needs a non-null activity code object; its text becomes
                // vidd.
                activity.setVidd(experience.getActivityCodeEx().getValue());
                activity.setDfrom(experience.getStartDate());
                activity.setDto(experience.getEndDate());
                activity.setDop1(experience.getIndicator());
                activity.setDop2(experience.getDn());
                activity.setOkpd(experience.getOkpd());
                person.getExperience().add(activity);
            });
            dto.getData().add(person);
        }
        return dto;
    }

    /**
     * The type of the document as in the file name: 1 source, 2 cancelling, 3 pension.
     */
    private static Integer typeOf(PackageSubtype subtype) {
        // Any subtype other than CANCEL or PENSION, null included, gives 1; e.g. SOURCE gives 1,
        // PENSION gives 3, matching what readPu3 maps back.
        if (subtype == PackageSubtype.CANCEL) {
            return 2;
        }
        return subtype == PackageSubtype.PENSION ? 3 : 1;
    }
}
