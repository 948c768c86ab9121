/*
 * Checks the form validation rules end to end through the shared ValidationService singleton. Each
 * rule test builds a sample record with the PackFilesTest helpers. It first asserts that the
 * unchanged sample, wrapped in a SOURCE pack, yields an empty result map. It then runs one
 * Executable per rule, each of which rebuilds the sample, applies a single change and expects the
 * named Error among the results. The directory codes added in the @BeforeAll method and the salary
 * path set in pu3Rules live on singletons, so every test in the class sees them. The last two
 * tests check the result keys and a PZ body check on their own.
 */
package by.telvavan.ssf.flk.service;

import static by.telvavan.ssf.flk.Error.*;
import static by.telvavan.ssf.flk.service.PackFilesTest.pack;
import static by.telvavan.ssf.flk.service.PackFilesTest.pu1;
import static by.telvavan.ssf.flk.service.PackFilesTest.pu2;
import static by.telvavan.ssf.flk.service.PackFilesTest.pu3;
import static by.telvavan.ssf.flk.service.PackFilesTest.zu1;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.DimissCause;
import by.telvavan.ssf.flk.models.directory.OkigCodes;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.models.directory.experience.TExperience;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu3.CheckPu3Params;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.validation.ValidationService;
import by.telvavan.ssf.flk.service.validation.pz.PZValidator;
import by.telvavan.ssf.flk.models.pack.pz.Body;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules by form: the sample record of each form passes, and each change breaks the rule named.
 */
class ValidationRulesTest {

    /**
     * One instance serves all tests, so the salary path that pu3Rules sets applies to whatever
     * runs after it until that test resets it at its end.
     */
    private static final ValidationService SERVICE = ValidationService.getInstance();

    @BeforeAll
    static void directories() {
        OkigCodes clerk = new OkigCodes();
        clerk.setCode("2411-001-02-1-2-3");
        DirectoryInstance.getInstance().getDirectories().getOkigDirectory().getClerk().add(clerk);
        DimissCause cause = new DimissCause();
        cause.setCode("44.1");
        cause.setStartDate("01/01/2000");
        cause.setEndDate("31/12/2019");
        DirectoryInstance.getInstance().getDirectories().getDimissCauses().add(cause);
    }

    /**
     * Returns the case as an Executable instead of running it, so assertAll can run every case and
     * report all that fail. The supplier is called inside the lambda, so each case changes a fresh
     * record and no change leaks into the next case. The check is for presence only, so other
     * errors raised by the same change do not fail the case.
     */
    private static <T extends AbstractPu> Executable rule(Error error, PackageType type, Supplier<T> sample, Consumer<AbstractPackage<T>> change, CheckPu3Params params) {
        return () -> {
            AbstractPackage<T> pack = pack(type, PackageSubtype.SOURCE, sample.get());
            change.accept(pack);
            // validate maps each record key to its set of results. All the sets are merged, so it
            // does not matter which record the expected error is filed under.
            Set<Error> found = SERVICE.validate(pack, params).values().stream().flatMap(Set::stream)
                    .map(ValidationResult::getError).collect(Collectors.toSet());
            assertTrue(found.contains(error), error + " not in " + found);
        };
    }

    private static <T extends AbstractPu> void assertPasses(PackageType type, T record, CheckPu3Params params) {
        // A pass means the whole map is empty, not merely free of the error in question: any
        // result on any record fails it. The pack subtype here is always SOURCE.
        assertEquals(Collections.emptyMap(), SERVICE.validate(pack(type, PackageSubtype.SOURCE, record), params));
    }

    /**
     * Each header rule is broken by one setter on the pack itself. Every case runs on a ZU1 pack
     * except the empty-phone case, which runs on a SECOND_PU pack.
     */
    @Test
    void packHeader() {
        Supplier<Zu1> sample = () -> zu1("3010190A001PB1");
        assertAll(Stream.of(
                rule(ORGANIZATION_ORGANIZATION_NAME_IS_EMPTY, PackageType.ZU1, sample, p -> p.setOrganizationName(""), null),
                rule(ORGANIZATION_SHORT_NAME, PackageType.ZU1, sample, p -> p.setOrganizationName("ОО"), null),
                rule(ORGANIZATION_UNPF_IS_EMPTY, PackageType.ZU1, sample, p -> p.setUnpf(null), null),
                rule(ORGANIZATION_UNPF_IS_WRONG, PackageType.ZU1, sample, p -> p.setUnpf("12345"), null),
                rule(ORGANIZATION_UNP_IS_EMPTY, PackageType.ZU1, sample, p -> p.setUnp(""), null),
                rule(ORGANIZATION_UNP_IS_WRONG, PackageType.ZU1, sample, p -> p.setUnp("100000001"), null),
                rule(ORGANIZATION_PHONE_IS_WRONG, PackageType.ZU1, sample, p -> p.setPhone("12"), null),
                rule(ORGANIZATION_PHONE_IS_EMPTY, PackageType.SECOND_PU, () -> pu2("3010190A001PB1"), p -> p.setPhone(null), null)));
    }

    @Test
    void pu1Rules() {
        // This baseline guards the cases below: without it, an error already present in the sample
        // would satisfy any case that expects it.
        assertPasses(PackageType.FIRST_PU, pu1("3010190A001PB1"), null);
        Supplier<by.telvavan.ssf.flk.models.pack.pu1.PU1> sample = () -> pu1("3010190A001PB1");
        PackageType t = PackageType.FIRST_PU;
        // Both duplicate errors come from the same change, a second record built from the same
        // number. PU1_INSURANCE_BIRTHDAY_IS_LESS_14 is reached through the issue date 01/01/2020,
        // not the birthday. PU1_DOCUMENT_SERIAL_IS_EMPTY is reached through citizenship code 643
        // alone, with the serial left untouched.
        assertAll(Stream.of(
                rule(PU1_INSURANCE_NUMBER_IS_EMPTY, t, sample, p -> p.getData().get(0).setInsuranceNumber(""), null),
                rule(PU1_INSURANCE_NUMBER_IS_WRONG, t, sample, p -> p.getData().get(0).setInsuranceNumber("301019"), null),
                rule(PU1_INSURANCE_NUMBER_IS_DUPLICATE, t, sample, p -> p.getData().add(pu1("3010190A001PB1")), null),
                rule(PU1_DOCUMENT_PERSONAL_NUMBER_IS_DUPLICATE, t, sample, p -> p.getData().add(pu1("3010190A001PB1")), null),
                rule(PU1_INSURANCE_LAST_NAME_IS_WRONG, t, sample, p -> p.getData().get(0).setInsuranceLastName("IVANOV"), null),
                rule(PU1_INSURANCE_ISSUED_DATE_WRONG, t, sample, p -> p.getData().get(0).setInsuranceIssuedDate("32/13/2000"), null),
                rule(PU1_INSURANCE_BIRTHDAY_IS_LESS_14, t, sample, p -> p.getData().get(0).setInsuranceIssuedDate("01/01/2020"), null),
                rule(PU1_PERSONAL_MIDDLE_NAME_IS_EMPTY, t, sample, p -> p.getData().get(0).setMiddleName(""), null),
                rule(PU1_PERSONAL_BIRTHDAY_AFTER_TODAY, t, sample, p -> p.getData().get(0).setBirthday("01/01/2999"), null),
                rule(PU1_PERSONAL_SEX_IS_EMPTY, t, sample, p -> p.getData().get(0).setSex(""), null),
                rule(PU1_DOCUMENT_SERIAL_IS_EMPTY, t, sample, p -> p.getData().get(0).setCitizenship("643"), null),
                rule(PU1_DOCUMENT_NUMBER_IS_WRONG, t, sample, p -> p.getData().get(0).setDocNumber("12 34"), null),
                rule(PU1_DOCUMENT_ISSUE_DATE_BEFORE_BIRTHDAY, t, sample, p -> p.getData().get(0).setDocIssueDate("01/01/1980"), null),
                rule(PU1_BIRTHPLACE_CITY_IS_WRONG, t, sample, p -> p.getData().get(0).setBirthplaceCity("MINSK"), null),
                rule(PU1_LIVING_POSTAL_CODE_IS_WRONG, t, sample, p -> p.getData().get(0).setPostalCode("2200"), null),
                rule(PU1_WORK_PHONE_NUMBER_IS_WRONG, t, sample, p -> p.getData().get(0).setWorkPhoneNumber("тел"), null)));
        // A registration has no insured person section, a recovery only that section.
        by.telvavan.ssf.flk.models.pack.pu1.PU1 registration = pu1("3010190A001PB1");
        // assertPasses always wraps the record in a SOURCE pack, so registration and recovery are
        // marked in the record's own type field by subtype name. Each clear call matches the
        // subtype set just before it.
        registration.setType(PackageSubtype.REGISTRATION.getName());
        registration.clearFieldsForRegistration();
        assertPasses(t, registration, null);
        by.telvavan.ssf.flk.models.pack.pu1.PU1 recovery = pu1("3010190A001PB1");
        recovery.setType(PackageSubtype.RECOVERY.getName());
        recovery.clearFieldsForRecovery();
        assertPasses(t, recovery, null);
    }

    @Test
    void pu2Rules() {
        assertPasses(PackageType.SECOND_PU, pu2("3010190A001PB1"), null);
        Supplier<PU2> sample = () -> pu2("3010190A001PB1");
        PackageType t = PackageType.SECOND_PU;
        // hire(p) and r2(p) reach into the first record's first entries, so every change hits a
        // part that the baseline proved valid. The dismissal cases set one field at a time: the
        // date alone is expected to raise PU2_S1_DISMISS_ALL_FIELDS_REQUIRED, and the order number
        // alone PU2_S1_DISMISS_NO_DATE. dismiss() fills every field, so those cases turn on its
        // date and code. PU2_S1_CROSS_SENIORITY appends the first entry of another sample record
        // to the same person.
        assertAll(Stream.of(
                rule(PU2_INSURANCE_NUMBER_IS_WRONG, t, sample, p -> p.getData().get(0).setInsuranceNumber("X"), null),
                rule(PU2_INSURANCE_LAST_NAME_IS_EMPTY, t, sample, p -> p.getData().get(0).setLastName(null), null),
                rule(PU2_S1_NO_DATA, t, sample, p -> p.getData().get(0).cleanData(), null),
                rule(PU2_S1_HIRE_ALL_FIELDS_REQUIRED, t, sample, p -> hire(p).getHireInfo().setOrderNumber(""), null),
                rule(PU2_S1_DISMISS_BEFORE_HIRE, t, sample, p -> dismiss(hire(p), "01/03/2024", "44.1"), null),
                rule(PU2_S1_DISMISS_ALL_FIELDS_REQUIRED, t, sample, p -> hire(p).getDimissalInfo().setDismissDate("10/05/2024"), null),
                rule(PU2_S1_DISMISS_NO_DATE, t, sample, p -> hire(p).getDimissalInfo().setOrderNumber("1"), null),
                rule(PU2_S1_EMPLOYMENT_DATE_NOT_IN_PERIOD, t, sample, p -> hire(p).getHireInfo().setEmploymentDate("01/02/2024"), null),
                rule(PU2_S1_DISMISS_GROUNDS_CODE, t, sample, p -> dismiss(hire(p), "10/05/2024", "99"), null),
                rule(PU2_S1_NEW_DISMISSAL_GROUND_CODE, t, sample, p -> dismiss(hire(p), "10/05/2024", "44.1"), null),
                rule(PU2_S1_CROSS_SENIORITY, t, sample, p -> p.getData().get(0).getHireDismissInfo().add(pu2("1").getHireDismissInfo().get(0)), null),
                rule(PU2_S2_NO_JOB_CODE, t, sample, p -> r2(p).setPositionCode(null), null),
                rule(PU2_S2_WRONG_CODE, t, sample, p -> r2(p).setPositionCode("2411-001-02-9-00"), null),
                rule(PU2_S2_HIRE_PART_TIME_JOB_CODE, t, sample, p -> r2(p).setPartTimeCode("7"), null),
                rule(PU2_S2_NO_DATA_PART_2_1, t, sample, p -> { r2(p).setNamePosition(null); r2(p).setNameSubdivision(null); r2(p).setPartTimeCode(null); }, null),
                rule(PU2_S2_WRONG_DATA_PART_2_1, t, sample, p -> { r2(p).getPu2R2Position().clear(); r2(p).getPu2R2Qualification().clear(); }, null),
                rule(PU2_S2_2_HIRE_ALL_FIELDS_REQUIRED, t, sample, p -> r2(p).getPu2R2Position().get(0).getHireInfo().setPartTimeJobCode(null), null),
                rule(PU2_S2_2_HIRE_DATA_IN_NOT_PERIOD, t, sample, p -> r2(p).getPu2R2Position().get(0).getHireInfo().setEmploymentDate("01/07/2024"), null),
                rule(PU2_S2_3_ALL_FIELDS_REQUIRED, t, sample, p -> r2(p).getPu2R2Qualification().get(0).getStatesQualificationCategory().setCategory(null), null),
                rule(PU2_S2_3_HIRE_DATE_GREATER_TODAY, t, sample, p -> r2(p).getPu2R2Qualification().get(0).getQualificationCategory().setAssignmentDate("01/01/2999"), null)));
        // A cancelling pack carries the person only.
        PU2 person = pu2("3010190A001PB1");
        person.cleanData();
        // The pack is built with pack() directly, since assertPasses would force SOURCE. The same
        // cleanData that raises PU2_S1_NO_DATA in a SOURCE pack is expected to give no result at
        // all under CANCEL.
        AbstractPackage<PU2> cancel = pack(t, PackageSubtype.CANCEL, person);
        assertEquals(Collections.emptyMap(), SERVICE.validate(cancel, null));
    }

    /**
     * Returns the first hire and dismissal entry of the first record; List.get throws
     * IndexOutOfBoundsException if the sample has none.
     */
    private static HireDismissInfo hire(AbstractPackage<PU2> pack) {
        return pack.getData().get(0).getHireDismissInfo().get(0);
    }

    /**
     * Fills all four dismissal fields, with the order date equal to the dismissal date and the
     * order number fixed at 2. A case then turns only on the date and code it passes in, such as
     * 01/03/2024 for a dismissal before hire.
     */
    private static void dismiss(HireDismissInfo info, String date, String code) {
        info.getDimissalInfo().setDismissDate(date);
        info.getDimissalInfo().setOrderDate(date);
        info.getDimissalInfo().setOrderNumber("2");
        info.getDimissalInfo().setDismissGroundsCode(code);
    }

    /**
     * Returns the first section 2 entry of the first record, which is the entry all the section 2
     * cases change.
     */
    private static by.telvavan.ssf.flk.models.pack.pu2.PU2R2 r2(AbstractPackage<PU2> pack) {
        return pack.getData().get(0).getPu2R2List().get(0);
    }

    @Test
    void pu3Rules(@TempDir Path dir) throws Exception {
        File salary = dir.resolve("salary.txt").toFile();
        Files.writeString(salary.toPath(), "2024=5=2000=626\n");
        SERVICE.setSalary(salary.getPath());
        // The staff list holds the sample's insurance number with one experience period starting
        // 01/04/2024; under this setting the sample passes.
        CheckPu3Params params = params("01/04/2024");
        assertPasses(PackageType.THIRD_PU, pu3("3010190A001PB1"), params);
        Supplier<PU3> sample = () -> pu3("3010190A001PB1");
        PackageType t = PackageType.THIRD_PU;
        // The last three cases leave the record unchanged and vary only the period start.
        // 01/05/2024 is expected to raise PU3_EXPERIENCE_PAYMENTS_OUT_OF_RANGE, 01/01/2024
        // PU3_EXPERIENCE_NO_PAYMENTS, and a null start PU3_STAFF_DATA_EMPTY_DATE_TO.
        // PU3_EXPERIENCE_NO_DATA comes from an insurance number that is absent from the staff
        // list. The PU3 last name is checked under the PU1 error code.
        assertAll(Stream.of(
                rule(PU1_INSURANCE_LAST_NAME_IS_WRONG, t, sample, p -> p.getData().get(0).setLastName("S1DOROV"), params),
                rule(ERR_3161, t, sample, p -> p.setQuarter(3), params),
                rule(PU3_DLL_RESULT, t, sample, p -> p.getData().get(0).getPayments().get(1).getMoney().get(0).setVip(new BigDecimal("500")), params),
                rule(PU3_EXPERIENCE_NO_DATA, t, sample, p -> p.getData().get(0).setInsuranceNumber("3010190A009PB9"), params),
                rule(PU3_EXPERIENCE_NOT_IN_RANGE, t, sample, p -> p.getData().get(0).getExperience().get(0).setStartDate("01/01/2024"), params),
                rule(PU3_EXPERIENCE_PAYMENTS_OUT_OF_RANGE, t, sample, p -> { }, params("01/05/2024")),
                rule(PU3_EXPERIENCE_NO_PAYMENTS, t, sample, p -> { }, params("01/01/2024")),
                rule(PU3_STAFF_DATA_EMPTY_DATE_TO, t, sample, p -> { }, params(null))));
        // The experience rules are only for categories 01 and 07.
        PU3 other = pu3("3010190A001PB1");
        other.setCategoryCode("52");
        // Category 52 passes under the same 01/01/2024 period that raises
        // PU3_EXPERIENCE_NO_PAYMENTS for the sample.
        assertPasses(t, other, params("01/01/2024"));
        // Points the shared service at a file that is never written, so later tests do not keep
        // the path of this test's temporary file, which JUnit removes after the test.
        SERVICE.setSalary(dir.resolve("none.txt").toString());
    }

    /**
     * Builds parameters with experience checking switched on and one staff entry for the sample's
     * insurance number. That entry holds a single period whose start is from and whose end is not
     * set; a null from leaves the start unset as well.
     */
    private static CheckPu3Params params(String from) {
        Experience period = new Experience();
        period.setDateFrom(from);
        Staff staff = new Staff();
        staff.setInsuranceNumber("3010190A001PB1");
        staff.setStgs(new TExperience());
        staff.getStgs().getExperienceList().add(period);
        CheckPu3Params params = new CheckPu3Params();
        params.setStaffList(List.of(staff));
        params.setCheckExp(true);
        return params;
    }

    @Test
    void zu1Rules() {
        assertPasses(PackageType.ZU1, zu1("3010190A001PB1"), null);
        Supplier<Zu1> sample = () -> zu1("3010190A001PB1");
        PackageType t = PackageType.ZU1;
        // The two NKPLR cases switch the request flag on, as the string "true", before setting the
        // number. 12 is expected to be rejected as malformed, and the pack's own unpf as equal to
        // it. PrRel 3 alone raises the document number error, and PrRel 3 together with PrJoin 1
        // raises the allowance error.
        assertAll(Stream.of(
                rule(ZU1_CLN_ERROR, t, sample, p -> p.getData().get(0).setIls("3010"), null),
                rule(ZU1_LAST_NAME_ERROR, t, sample, p -> p.getData().get(0).setFzl("IVANOVA"), null),
                rule(ZU1_NKPLR_IS_WRONG, t, sample, p -> { p.getData().get(0).setRequestUnpf("true"); p.getData().get(0).setUnpf("12"); }, null),
                rule(NKPLR_EQUAL_UNPF_ERROR, t, sample, p -> { p.getData().get(0).setRequestUnpf("true"); p.getData().get(0).setUnpf(p.getUnpf()); }, null),
                rule(ZU1_LIST_NUMBER_ERROR, t, sample, p -> p.getData().get(0).setNumMed(""), null),
                rule(ZU1_DOCUMENT_NUMBER_ERROR, t, sample, p -> p.getData().get(0).setPrRel(3), null),
                rule(ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR, t, sample, p -> { p.getData().get(0).setPrRel(3); p.getData().get(0).setPrJoin(1); }, null),
                rule(ZU1_TEMP_DISABILITY_ERROR, t, sample, p -> p.getData().get(0).setPrMed(null), null),
                rule(ZU1_LIST_DATE_AFTER_CURRENT_DATE, t, sample, p -> p.getData().get(0).setDfromIns("01/01/2999"), null),
                rule(ZU1_DATE_START_BEFORE_START_DATE, t, sample, p -> p.getData().get(0).setDfromMed("01/02/2024"), null),
                rule(ZU1_DATE_END_BEFORE_START_DATE, t, sample, p -> p.getData().get(0).setDtoMed("01/02/2024"), null)));
        // A cancelling record carries no dates.
        Zu1 cancel = zu1("3010190A001PB1");
        // Zu1 takes its type as a number, unlike the PU1 string subtype names. Type 2 with all
        // three dates null is expected to pass.
        cancel.setType(2);
        cancel.setDfromIns(null);
        cancel.setDfromMed(null);
        cancel.setDtoMed(null);
        assertPasses(t, cancel, null);
    }

    @Test
    void unsavedRecordsAreKeyedAsTheEditorsLookThemUp() {
        // The number 3010 is the same value that raises ZU1_CLN_ERROR above, so validation has a
        // result to key.
        Zu1 zu1 = zu1("3010");
        Map<Object, Set<ValidationResult>> found = SERVICE.validate(pack(PackageType.ZU1, PackageSubtype.SOURCE, zu1), null);
        // Without an id, the key is the record's getUnique() value; once an id is set, as 7 here,
        // the id itself is the key.
        assertEquals(Set.of(zu1.getUnique()), found.keySet());
        zu1.setId(7);
        assertEquals(Set.of(7), SERVICE.validate(pack(PackageType.ZU1, PackageSubtype.SOURCE, zu1), null).keySet());
    }

    @Test
    void correctionRowsOfOneYearAreDuplicates() {
        // PZValidator is called directly on a body, without a pack or the service. validateBody
        // answers true when two correction rows share a year: 2022 and 2023 give false, and moving
        // the second row to 2022 gives true.
        Body body = new Body();
        for (int i = 0; i < 2; i++) {
            Info info = new Info();
            info.setYear(2022 + i);
            body.getCorrection4Fund().getInfo().add(info);
        }
        PZValidator validator = new PZValidator();
        assertEquals(false, validator.validateBody(body));
        body.getCorrection4Fund().getInfo().get(1).setYear(2022);
        assertEquals(true, validator.validateBody(body));
    }
}
