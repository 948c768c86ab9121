/*
 * Checks a PU3 record against the experience periods stored for the staff member with the same
 * insurance number. It collects a ValidationResult for each problem it finds. Checks run only when
 * the current organization enables experience checking and the category code is 01 or 07. There
 * are three passes over the same period list. Each PU3 experience period must fit inside a stored
 * period. Each non-empty payment month must fall in some stored period. For category 01, empty
 * payments in months that a period covers are reported.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.model.experience.Staff;
import by.telvavan.dpu.repository.StaffRepository;
import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.domain.pack.PackageSubtype;
import by.telvavan.ssf.flk.domain.pack.pu3.Experience;
import by.telvavan.ssf.flk.domain.pack.pu3.PU3;
import by.telvavan.ssf.flk.domain.pack.pu3.Payments;
import by.telvavan.ssf.flk.validation.util.StringValidation;
import by.telvavan.ssf.flk.validation.util.ValidationResult;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU3ValidateService {

    private static final Logger log = LoggerFactory.getLogger(PU3ValidateService.class);

    /**
     * Supplies the staff record whose experience list every check reads.
     */
    private StaffRepository staffRepository;

    public PU3ValidateService(StaffRepository staffRepository) {
        this.staffRepository = staffRepository;
    }

    /**
     * Returns errors in the order found. The list is empty when checking is off, the category is
     * neither 01 nor 07 (case-insensitive), or nothing fails. year and quarter place payment
     * months in time, and subtype only affects open-ended periods in the category 01 pass.
     */
    public List<ValidationResult> expErrorList(PU3 Pu3Validate, int year, int quarter, PackageSubtype subtype){
        List<ValidationResult> result = new ArrayList<>();
        if (CurrentOrganizationService.getInstance().getCurrentOrganization().isCheckExp() && ("01".equalsIgnoreCase(Pu3Validate.getCategoryCode())|| "07".equalsIgnoreCase(Pu3Validate.getCategoryCode()))) {
            Staff staff = null;
            // A lookup failure is logged and rethrown; an unknown insurance number is reported as
            // missing experience data.
            try {
                staff = staffRepository.getByInsuranceNumber(Pu3Validate.getInsuranceNumber());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Wrapped as IllegalStateException, so a failed lookup aborts the whole validation
                // instead of returning partial results.
                throw new IllegalStateException(e);
            }
            if (staff == null) {
                result.add(new ValidationResult(Error.PU3_EXPERIENCE_NO_DATA, Pu3Validate.getId(), new String[0]));
                return result;
            }
            // An empty experience list gives the same single error, so the later passes always
            // have at least one period.
            if (staff.getStgs().getExperienceList().isEmpty()) {
                result.add(new ValidationResult(Error.PU3_EXPERIENCE_NO_DATA, Pu3Validate.getId(), new String[0]));
                return result;
            }

            for (Experience experience : Pu3Validate.getExperience()) {
                // A PU3 period fails only when no stored period contains it. A stored period
                // without a start date, or a PU3 period missing either date, counts as containing
                // it, so such periods are never reported.
                if (staff.getStgs().getExperienceList().stream().noneMatch(exp -> {
                    LocalDate startDate = StringValidation.getLocalDateOrNull(exp.getDateFrom());
                    LocalDate endDate = StringValidation.getLocalDateOrNull(exp.getDateTo());
                    endDate = endDate != null
                            ? endDate
                            : StringValidation.MAX_DATE.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    if (startDate == null || experience.getStartDate() == null || experience.getEndDate() == null)
                        return true;
                    return startDate.compareTo(experience.getStartDate()) <= 0
                            && endDate.compareTo(experience.getEndDate()) >= 0;
                })
                ) {
                    result.add(new ValidationResult(Error.PU3_EXPERIENCE_NOT_IN_RANGE, experience.getId(),
                            new String[] {
                                    experience.getActivityCode(),
                                    StringValidation.dateToString(experience.getStartDate()),
                                    StringValidation.dateToString(experience.getEndDate())
                            }));
                }
            }

            // a non-empty payment is an error when its month lies outside every experience period
            for (Payments payments : Pu3Validate.getPayments()) {
                if (!payments.isEmpty()) {
                    if (staff.getStgs().getExperienceList().stream().allMatch(exp -> {
                        LocalDate startDate = StringValidation.getLocalDateOrNull(exp.getDateFrom());
                        LocalDate endDate = StringValidation.getLocalDateOrNull(exp.getDateTo());
                        endDate = endDate != null ? endDate : StringValidation.MAX_LOCAL_DATE;
                        // A stored period without a start date counts as not covering the payment.
                        if (startDate == null)
                            return true;
                        // The payment is dated to its month's last day, and a month equal to the
                        // end date's year and month stays in range. For example, with an end of
                        // 2023-03-15, March 2023 gives 2023-03-31, which is after the end but in
                        // its month, so it is covered.
                        LocalDate paymentDate = LocalDate
                                .of(year, payments.getMonth(), 1)
                                .with(TemporalAdjusters.lastDayOfMonth());
                        return paymentDate.isBefore(startDate)
                                || (paymentDate.getYear() != endDate.getYear() || endDate.getMonthValue() != payments.getMonth()) && paymentDate.isAfter(endDate);
                    })) {
                        result.add(new ValidationResult(Error.PU3_EXPERIENCE_PAYMENTS_OUT_OF_RANGE, payments.getId(),
                                new String[]{StringValidation.MONTH[payments.getMonth() - 1]}));
                    }
                }
            }

            if (Pu3Validate.getCategoryCode().equals("01")){
                // Copied to an effectively final local so the lambda below can read it.
                Staff finalStaff = staff;
                ((List<Payments>)Pu3Validate.getPayments().stream().filter(prevPayments -> quarter * 3 >= prevPayments.getMonth() && prevPayments.isEmpty()).collect(Collectors.toList())).forEach(emptyPmt -> {
                    if (finalStaff.getStgs().getExperienceList().stream().anyMatch(experience -> {
                        LocalDate dateTo = StringValidation.getLocalDateOrNull(experience.getDateTo());
                        LocalDate dateFrom = StringValidation.getLocalDateOrNull(experience.getDateFrom());
                        if (dateTo == null){
                            // For the pension subtype, an open end becomes today if today is the
                            // month's last day. Otherwise it is today minus (day-of-month + 1), so
                            // 10 May gives 29 April. Other subtypes use MAX_LOCAL_DATE.
                            if (subtype.equals(PackageSubtype.PENSION)){
                                LocalDate dateNow = LocalDate.now();
                                if (dateNow.getDayOfMonth() == dateNow.lengthOfMonth()){
                                    dateTo = dateNow;
                                }else {
                                    dateTo = dateNow.minusDays(dateNow.getDayOfMonth() + 1);
                                }
                            }else {
                                dateTo = StringValidation.MAX_LOCAL_DATE;
                            }
                        }
                        if (dateFrom == null) {
                            // Added once for each empty payment scanned, and the period is then
                            // treated as not covering that month.
                            result.add(new ValidationResult(Error.PU3_STAFF_DATA_EMPTY_DATE_TO, Pu3Validate.getId(), new String[0]));
                            return false;
                        }
                        LocalDate paymentDate = LocalDate.of(year, emptyPmt.getMonth(), 1);
                        // The month's first day must lie strictly between start and end, so a
                        // period starting on that exact day does not flag the month.
                        return paymentDate.isBefore(dateTo) && paymentDate.isAfter(dateFrom);
                    })){
                        result.add(new ValidationResult(Error.PU3_EXPERIENCE_NO_PAYMENTS, emptyPmt.getId(), new String[]{StringValidation.MONTH[emptyPmt.getMonth() - 1]}));
                    }
                });
            }
        }

        return result;
    }
}
