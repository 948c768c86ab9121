/*
 * Runs format-logical checks over packs of records and collects findings per record. Both entry
 * points end in check: validate takes a pack already in memory, and execute first imports one from
 * file bytes. check copies the header findings into each record's set, then adds the rules of that
 * record's form: PU-1, PU-2, PU-3, PZ or ZU-1. validate keys the findings by record id, while
 * execute keys them by position and message text. The one shared mutable state is the singleton's
 * salary map: setSalary replaces it whole, the PU-3 minimal-salary rule reads it, and execute
 * reloads it before checking a PU-3 file.
 */
package by.telvavan.ssf.flk.service.validation;

import static by.telvavan.ssf.flk.Error.*;

import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.constants.DerivationCodes;
import by.telvavan.ssf.flk.constants.DerivativeProfessionsCodes;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.exeption.DuplicateExceptionInFile;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.models.directory.DimissCause;
import by.telvavan.ssf.flk.models.directory.OkigDirectory;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.models.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu3.CheckPu3Params;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.DirectoryInstance;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.service.validation.pz.PZValidator;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The format-logical control (FLK) of packs: in memory ({@link #validate}) and of pack files
 * ({@link #execute}). The rules are those the {@link Error} constants name.
 */
public class ValidationService {

    /**
     * Only setSalary writes to it, when reading the salary file fails with an IOException.
     */
    private static final Logger log = LoggerFactory.getLogger(ValidationService.class);
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private static volatile ValidationService instance;

    /** Place names: Cyrillic letters, digits and the usual punctuation. */
    private static final String PLACE = "[\\p{IsCyrillic}0-9 .,()'\"-]+";
    /** Names of positions and subdivisions. */
    private static final String TITLE = "[\\p{IsCyrillic}A-Za-z0-9 .,;:()'\"«»№/+-]+";
    /**
     * Upper-case Latin letters and digits only, with no case-insensitive flag, so "ab12" fails.
     * wrong() trims before matching, but the ZU-1 list number is matched untrimmed.
     */
    private static final String LATIN_OR_DIGITS = "[A-Z0-9]+";
    /**
     * Layout such as 1234-567-01-2-00; the substring offsets in wrongCode depend on these exact
     * widths.
     */
    private static final String POSITION_CODE = "\\d{4}-\\d{3}-\\d{2}-\\d-\\d{2}";
    /**
     * Compared with equals, so the value must be exactly these three characters to skip the
     * middle-name rules.
     */
    private static final String NO_MIDDLE_NAME = "555";
    /**
     * Compared exactly against the citizenship code; any other value, blank included, makes the
     * document serial required.
     */
    private static final String BELARUS = "112";
    /**
     * Passed as the only message argument of the finding given to a PZ record.
     */
    private static final String PZ_DUPLICATE_YEARS = "Дублирование сведений в строке №4 (тэг <Correction4Fund>)";
    /**
     * Filled once in the static block and only read afterwards; execute looks it up with the
     * upper-cased first three characters of the file name.
     */
    private static final Map<String, PackageType> FORMS = new HashMap<>();

    static {
        FORMS.put("PU1", PackageType.FIRST_PU);
        FORMS.put("PU2", PackageType.SECOND_PU);
        FORMS.put("PU3", PackageType.THIRD_PU);
        // PZ3 files hold PZ records, which check hands only to PZValidator.
        FORMS.put("PZ3", PackageType.THIRD_EXP_PU);
        FORMS.put("ZU1", PackageType.ZU1);
    }

    /** Section 1 or section 2.2 of PU-2: the rules of a hire and dismissal period. */
    private static final Error[] S1 = {PU2_S1_HIRE_ALL_FIELDS_REQUIRED, PU2_S1_DISMISS_ALL_FIELDS_REQUIRED,
            PU2_S1_DISMISS_BEFORE_HIRE, PU2_S1_HIRE_DATE_GREATER_TODAY, PU2_S1_DISMISS_DATE_GREATER_TODAY,
            PU2_S1_HIRE_ORDER_DATE_GREATER_TODAY, PU2_S1_DISMISS_ORDER_DATE_GREATER_TODAY,
            PU2_S1_EMPLOYMENT_DATE_NOT_IN_PERIOD, PU2_S1_DISMISS_DATE_NOT_IN_PERIOD, PU2_S1_DISMISS_GROUNDS_CODE,
            PU2_S1_NEW_DISMISSAL_GROUND_CODE, PU2_S1_CROSS_SENIORITY};
    /**
     * Must keep the same order as S1, because both arrays are read through the index constants
     * below. A new period rule needs an entry at the same position in each array.
     */
    private static final Error[] S2_2 = {PU2_S2_2_HIRE_ALL_FIELDS_REQUIRED, PU2_S2_2_DISMISS_ALL_FIELDS_REQUIRED,
            PU2_S2_2_DISMISS_BEFORE_HIRE, PU2_S2_2_HIRE_DATE_GREATER_TODAY, PU2_S2_2_DISMISS_DATE_GREATER_TODAY,
            PU2_S2_2_HIRE_ORDER_DATE_GREATER_TODAY, PU2_S2_2_DISMISS_ORDER_DATE_GREATER_TODAY,
            PU2_S2_2_HIRE_DATA_IN_NOT_PERIOD, PU2_S2_2_DISMISS_DATE_NOT_IN_PERIOD, PU2_S2_2_DISMISS_GROUNDS_CODE,
            PU2_S2_2_OLD_DISMISSAL_GROUND_CODE, PU2_S2_2_CROSS_SENIORITY};
    /**
     * Positions in S1 and S2_2. For example, GROUNDS_DATE (10) selects the new-ground-code error
     * in section 1 and the old-ground-code error in section 2.2.
     */
    private static final int HIRE_REQUIRED = 0, DISMISS_REQUIRED = 1, BEFORE_HIRE = 2, HIRE_FUTURE = 3,
            DISMISS_FUTURE = 4, HIRE_ORDER_FUTURE = 5, DISMISS_ORDER_FUTURE = 6, HIRE_PERIOD = 7,
            DISMISS_PERIOD = 8, GROUNDS = 9, GROUNDS_DATE = 10, CROSS = 11;

    /**
     * A single validator lives in the singleton and is shared by every call.
     */
    private final PZValidator pzValidator = new PZValidator();
    /** Minimal and average salary by "year-month", from the salary file. */
    private volatile Map<String, AverageSalary> salaries = new HashMap<>();

    /**
     * Instances come only from getInstance.
     */
    private ValidationService() {
    }

    public static ValidationService getInstance() {
        // The volatile field is read once into a local, so the common path after creation costs
        // one read and no lock.
        ValidationService localInstance = instance;
        if (localInstance == null) {
            synchronized (ValidationService.class) {
                // Read again under the lock, so two threads that both saw null create only one
                // instance.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ValidationService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Reads the salary file, lines year=month=average=minimal. A missing or unreadable file leaves
     * no salaries, and the minimal salary check is then skipped.
     */
    public void setSalary(String path) {
        // Filled separately and assigned at the end, so readers see the old map or the complete
        // new one, never a half-read file. When an InvalidFormatException propagates, salaries
        // keeps its previous value.
        Map<String, AverageSalary> read = new HashMap<>();
        try {
            File file = new File(path);
            // A missing file gives an empty list, so salaries becomes an empty map and every month
            // lookup in checkPu3 returns null.
            List<String> lines = file.exists() ? FileUtils.readLines(file, Charset.defaultCharset()) : Collections.emptyList();
            for (int i = 0; i < lines.size(); i++) {
                // Limit -1 keeps trailing empty fields, so a line whose last field is empty still
                // yields four values and passes the count check.
                String[] values = lines.get(i).split("=", -1);
                // Blank lines are skipped before the format check, so empty lines anywhere in the
                // file are allowed.
                if (StringUtils.isBlank(lines.get(i))) {
                    continue;
                }
                // Only year and month are required to be digits; the two salary fields are handed
                // to getBigDecimalOrZero unchecked. The reported line number is 1-based.
                if (values.length != 4 || !values[0].trim().matches("\\d+") || !values[1].trim().matches("\\d+")) {
                    throw new InvalidFormatException("Неверная строка файла заработной платы", lines.get(i), i + 1);
                }
                AverageSalary salary = new AverageSalary();
                salary.setYear(Integer.valueOf(values[0].trim()));
                salary.setMonth(Integer.valueOf(values[1].trim()));
                salary.setAverageSalary(StringDpuUtils.getBigDecimalOrZero(values[2]));
                salary.setMinimalSalary(StringDpuUtils.getBigDecimalOrZero(values[3]));
                // The key has no zero padding, so March of a year is "<year>-3", which matches the
                // key checkPu3 builds from an Integer month. A later line with the same year and
                // month replaces an earlier one.
                read.put(salary.getYear() + "-" + salary.getMonth(), salary);
            }
        } catch (IOException e) {
            // After an IOException the lines already read still replace salaries, because the
            // assignment below runs after the catch.
            log.error(e.getMessage(), e);
        }
        salaries = read;
    }

    /**
     * Checks a pack in memory. The key is the record id; an unsaved record is keyed by its
     * toString() (ZU-1: getUnique()). Findings of the pack header go to every record. The record
     * list is not changed; an empty map means no findings.
     */
    public Map<Object, Set<ValidationResult>> validate(AbstractPackage pack, CheckPu3Params params) {
        // check returns one set per record in the same order as this list, so the two are matched
        // by index.
        List<? extends AbstractPu> data = pack.getData();
        List<Set<ValidationResult>> found = check(pack, params);
        Map<Object, Set<ValidationResult>> result = new LinkedHashMap<>();
        for (int i = 0; i < data.size(); i++) {
            AbstractPu pu = data.get(i);
            // Key order is the saved id, then getUnique() for ZU-1, then toString(). Two unsaved
            // records that give equal keys end up sharing one merged set.
            Object key = pu.getId() != null ? pu.getId() : pu instanceof Zu1 ? ((Zu1) pu).getUnique() : pu.toString();
            // Records without findings get no entry, so an empty map means the whole pack passed.
            if (!found.get(i).isEmpty()) {
                result.computeIfAbsent(key, k -> new HashSet<>()).addAll(found.get(i));
            }
        }
        return result;
    }

    /**
     * Checks a pack file as its export writes it; the form comes from the first three characters
     * of the name. Keys are the record numbers in the file with the record, values the messages.
     * The third and fifth arguments carry nothing this check needs (callers pass "" and null).
     *
     * @throws DuplicateExceptionInFile when an insurance number is in the file twice
     * @throws InvalidFormatException   when the file does not follow the layout
     */
    public Map<Object, Set<String>> execute(byte[] data, String fileName, String unused, String salaryPath, Object none) {
        Map<Object, Set<String>> result = new LinkedHashMap<>();
        // StringUtils returns null for a null name, and HashMap.get(null) gives null, so a null or
        // short unknown name ends in the name message. For example, "pu3_report.xml" gives "PU3".
        PackageType type = FORMS.get(StringUtils.upperCase(StringUtils.left(fileName, 3)));
        if (type == null) {
            // The result is keyed by the file name and the data is never parsed.
            result.put(fileName, Collections.singleton("Имя файла должно начинаться с PU1, PU2, PU3, PZ3 или ZU1"));
            return result;
        }
        AbstractPackage<? extends AbstractPu> pack;
        try {
            // On a DuplicateException, its message is placed where the insurance number goes in
            // the new exception.
            pack = ImportService.getInstance().importPackageForDpu(type, data, fileName, true);
        } catch (DuplicateException e) {
            throw new DuplicateExceptionInFile(String.format("Страховой номер %s повторяется в файле %s", e.getMessage(), fileName));
        }
        // A file that imports to no records gets one NO_DATA message keyed by the file name.
        if (pack.getData().isEmpty()) {
            result.put(fileName, Collections.singleton(NO_DATA.getMsg()));
            return result;
        }
        // Only PU-3 files reload the salaries. Because the service is a singleton, later validate
        // calls also see the reloaded map.
        if (type == PackageType.THIRD_PU) {
            setSalary(salaryPath);
        }
        // Default params are passed, so the staff-period rules in checkExperience run only if a
        // new CheckPu3Params has isCheckExp set.
        List<Set<ValidationResult>> found = check(pack, new CheckPu3Params());
        for (int i = 0; i < found.size(); i++) {
            if (!found.get(i).isEmpty()) {
                // The key is the 1-based position, a dot and the record text, for example "3.
                // <text>", with the file name used when the text is blank. Messages go into a
                // TreeSet, so they come out sorted and equal texts collapse.
                result.put((i + 1) + ". " + StringUtils.defaultIfBlank(pack.getData().get(i).toString(), fileName),
                        found.get(i).stream().map(ValidationResult::getDetailMessage).collect(Collectors.toCollection(TreeSet::new)));
            }
        }
        return result;
    }

    private List<Set<ValidationResult>> check(AbstractPackage<? extends AbstractPu> pack, CheckPu3Params params) {
        // Header findings are computed once per pack rather than once per record.
        Set<ValidationResult> header = checkHeader(pack);
        List<Set<ValidationResult>> found = new ArrayList<>();
        for (AbstractPu pu : pack.getData()) {
            // Each record gets its own copy, so adding to one set never changes another record's
            // set.
            Set<ValidationResult> set = new HashSet<>(header);
            if (pu instanceof PU1) {
                checkPu1((PU1) pu, set);
            } else if (pu instanceof PU2) {
                checkPu2(pack, (PU2) pu, set);
            } else if (pu instanceof PU3) {
                checkPu3(pack, (PU3) pu, params, set);
            } else if (pu instanceof PZ && pzValidator.validateBody(((PZ) pu).getBody())) {
                // Reported under the PU3_DLL_RESULT constant, with the fixed duplication message
                // as its argument.
                set.add(new ValidationResult(PU3_DLL_RESULT, pu.getId(), new String[]{PZ_DUPLICATE_YEARS}));
            } else if (pu instanceof Zu1) {
                checkZu1(pack, (Zu1) pu, set);
            }
            found.add(set);
        }
        // Runs after the loop because markDuplicates needs a set for every record, indexed like
        // the data.
        if (pack.getPackageType() == PackageType.FIRST_PU) {
            // The unchecked cast relies on a FIRST_PU pack holding only PU1 records.
            List<PU1> data = (List<PU1>) pack.getData();
            markDuplicates(data, PU1::getInsuranceNumber, PU1_INSURANCE_NUMBER_IS_DUPLICATE, found);
            markDuplicates(data, PU1::getDocPersonalNumber, PU1_DOCUMENT_PERSONAL_NUMBER_IS_DUPLICATE, found);
        }
        return found;
    }

    /**
     * Only a pack whose header was filled (pack check, file) is checked; a single record comes in
     * a pack with only its period and type.
     */
    private Set<ValidationResult> checkHeader(AbstractPackage<?> pack) {
        Set<ValidationResult> set = new HashSet<>();
        // Only all three being null counts as "header not filled". Blank strings count as filled
        // and produce the empty-field findings below.
        if (pack.getUnp() == null && pack.getUnpf() == null && pack.getOrganizationName() == null) {
            return set;
        }
        // Header findings carry a null record id.
        add(set, StringUtils.isBlank(pack.getOrganizationName()), ORGANIZATION_ORGANIZATION_NAME_IS_EMPTY, null);
        // The name is trimmed first, so " AB " has length 2 and is reported as too short.
        add(set, StringUtils.isNotBlank(pack.getOrganizationName()) && pack.getOrganizationName().trim().length() < 3, ORGANIZATION_SHORT_NAME, null);
        add(set, StringUtils.isBlank(pack.getUnpf()), ORGANIZATION_UNPF_IS_EMPTY, null);
        add(set, StringUtils.isNotBlank(pack.getUnpf()) && StringDpuUtils.isValidUnpf(pack.getUnpf()), ORGANIZATION_UNPF_IS_WRONG, null);
        add(set, StringUtils.isBlank(pack.getUnp()), ORGANIZATION_UNP_IS_EMPTY, null);
        add(set, StringUtils.isNotBlank(pack.getUnp()) && StringDpuUtils.isValidUnp(pack.getUnp(), pack.getUnpf()), ORGANIZATION_UNP_IS_WRONG, null);
        // PU-2 and PU-3 carry the phone of the personnel or accounts department once formed.
        boolean phoneNeeded = (pack.getPackageType() == PackageType.SECOND_PU || pack.getPackageType() == PackageType.THIRD_PU)
                && StringUtils.isNotBlank(pack.getFormDate());
        // The phone is required only for PU-2 and PU-3 packs that have a form date.
        add(set, phoneNeeded && StringUtils.isBlank(pack.getPhone()), ORGANIZATION_PHONE_IS_EMPTY, null);
        // A phone that is given is checked for every form.
        add(set, StringUtils.isNotBlank(pack.getPhone()) && StringDpuUtils.isNotValidPhone(pack.getPhone()), ORGANIZATION_PHONE_IS_WRONG, null);
        return set;
    }

    // ---------------------------------------------------------------- PU-1

    private void checkPu1(PU1 pu1, Set<ValidationResult> set) {
        // Every finding of this record carries this id, which is null for an unsaved record.
        Integer id = pu1.getId();
        // Read once, so every date rule of the record compares against the same day.
        LocalDate today = LocalDate.now();
        // The insurance-certificate fields are checked for every subtype except REGISTRATION.
        if (pu1.getType() != PackageSubtype.REGISTRATION) {
            empty(set, id, pu1.getInsuranceNumber(), PU1_INSURANCE_NUMBER_IS_EMPTY);
            add(set, StringUtils.isNotBlank(pu1.getInsuranceNumber()) && StringDpuUtils.isNotValidCln(pu1.getInsuranceNumber()), PU1_INSURANCE_NUMBER_IS_WRONG, id);
            name(set, id, pu1.getInsuranceLastName(), PU1_INSURANCE_LAST_NAME_IS_EMPTY, PU1_INSURANCE_LAST_NAME_IS_WRONG);
            name(set, id, pu1.getInsuranceFirstName(), PU1_INSURANCE_FIRST_NAME_IS_EMPTY, PU1_INSURANCE_FIRST_NAME_IS_WRONG);
            name(set, id, pu1.getInsuranceMiddleName(), null, PU1_INSURANCE_MIDDLE_NAME_IS_WRONG);
            LocalDate insuranceIssued = date(set, id, pu1.getInsuranceIssuedDate(), PU1_INSURANCE_ISSUED_DATE_IS_EMPTY, PU1_INSURANCE_ISSUED_DATE_WRONG);
            add(set, insuranceIssued != null && insuranceIssued.isAfter(today), PU1_INSURANCE_ISSUED_DATE_AFTER_TODAY, id);
            // Applies only to dates not in the future. For example, a date ten years back plus
            // fourteen years lies after today, so the finding is added.
            add(set, insuranceIssued != null && !insuranceIssued.isAfter(today) && insuranceIssued.plusYears(14).isAfter(today), PU1_INSURANCE_BIRTHDAY_IS_LESS_14, id);
        }
        // RECOVERY checks only the insurance fields above, while REGISTRATION checks only the
        // personal and document fields below; other subtypes check both.
        if (pu1.getType() == PackageSubtype.RECOVERY) {
            return;
        }
        name(set, id, pu1.getLastName(), PU1_PERSONAL_LAST_NAME_IS_EMPTY, PU1_PERSONAL_LAST_NAME_IS_WRONG);
        name(set, id, pu1.getFirstName(), PU1_PERSONAL_FIRST_NAME_IS_EMPTY, PU1_PERSONAL_FIRST_NAME_IS_WRONG);
        // "555" stands for a person without a middle name.
        if (!NO_MIDDLE_NAME.equals(pu1.getMiddleName())) {
            name(set, id, pu1.getMiddleName(), PU1_PERSONAL_MIDDLE_NAME_IS_EMPTY, PU1_PERSONAL_MIDDLE_NAME_IS_WRONG);
        }
        // date() records the empty or unreadable finding and returns null in those cases, so the
        // comparisons after it are skipped.
        LocalDate birthday = date(set, id, pu1.getBirthday(), PU1_PERSONAL_BIRTHDAY_IS_EMPTY, PU1_PERSONAL_BIRTHDAY_IS_EMPTY);
        add(set, birthday != null && birthday.isAfter(today), PU1_PERSONAL_BIRTHDAY_AFTER_TODAY, id);
        // The same fourteen-year rule as for the insurance date, applied to the birthday.
        add(set, birthday != null && !birthday.isAfter(today) && birthday.plusYears(14).isAfter(today), PU1_PERSONAL_BIRTHDAY_IS_LESS_14, id);
        add(set, pu1.getSex() == null, PU1_PERSONAL_SEX_IS_EMPTY, id);
        empty(set, id, pu1.getCitizenship(), PU1_PERSONAL_CITIZENSHIP_IS_EMPTY);

        // A Belarusian document has no serial.
        if (!BELARUS.equals(pu1.getCitizenship())) {
            empty(set, id, pu1.getDocSerial(), PU1_DOCUMENT_SERIAL_IS_EMPTY);
            wrong(set, id, pu1.getDocSerial(), LATIN_OR_DIGITS, PU1_DOCUMENT_SERIAL_IS_WRONG);
        }
        empty(set, id, pu1.getDocNumber(), PU1_DOCUMENT_NUMBER_IS_EMPTY);
        wrong(set, id, pu1.getDocNumber(), LATIN_OR_DIGITS, PU1_DOCUMENT_NUMBER_IS_WRONG);
        empty(set, id, pu1.getDocPersonalNumber(), PU1_DOCUMENT_PERSONAL_NUMBER_IS_EMPTY);
        add(set, StringUtils.isNotBlank(pu1.getDocPersonalNumber()) && StringDpuUtils.isNotValidCln(pu1.getDocPersonalNumber()), PU1_DOCUMENT_PERSONAL_NUMBER_IS_WRONG, id);
        empty(set, id, pu1.getDocIssuedBy(), PU1_DOCUMENT_ISSUE_BY_IS_EMPTY);
        // Parsed once and compared both with today and with the birthday.
        LocalDate issued = date(set, id, pu1.getDocIssueDate(), PU1_DOCUMENT_ISSUE_DATE_IS_EMPTY, PU1_DOCUMENT_ISSUE_DATE_IS_EMPTY);
        add(set, issued != null && issued.isAfter(today), PU1_DOCUMENT_ISSUE_DATE_FUTURE, id);
        // Skipped unless both dates could be read.
        add(set, issued != null && birthday != null && issued.isBefore(birthday), PU1_DOCUMENT_ISSUE_DATE_BEFORE_BIRTHDAY, id);

        empty(set, id, pu1.getBirthplaceCountry(), PU1_BIRTHPLACE_COUNTY_IS_EMPTY);
        // Region and district are optional; each place field that is given must match PLACE after
        // trimming.
        wrong(set, id, pu1.getBirthplaceCountry(), PLACE, PU1_BIRTHPLACE_COUNTRY_IS_WRONG);
        wrong(set, id, pu1.getBirthplaceRegion(), PLACE, PU1_BIRTHPLACE_REGION_IS_WRONG);
        wrong(set, id, pu1.getBirthplaceDistrict(), PLACE, PU1_BIRTHPLACE_DISTRICT_IS_WRONG);
        empty(set, id, pu1.getBirthplaceCity(), PU1_BIRTHPLACE_CITY_IS_EMPTY);
        wrong(set, id, pu1.getBirthplaceCity(), PLACE, PU1_BIRTHPLACE_CITY_IS_WRONG);

        empty(set, id, pu1.getAddress(), PU1_LIVING_ADDRESS_IS_EMPTY);
        // The postal code is optional, but when given it must be exactly six digits once trimmed.
        wrong(set, id, pu1.getPostalCode(), "\\d{6}", PU1_LIVING_POSTAL_CODE_IS_WRONG);
        // Both phones are optional, and each is checked only when given.
        add(set, StringUtils.isNotBlank(pu1.getHomePhoneNumber()) && StringDpuUtils.isNotValidPhone(pu1.getHomePhoneNumber()), PU1_HOME_PHONE_NUMBER_IS_WRONG, id);
        add(set, StringUtils.isNotBlank(pu1.getWorkPhoneNumber()) && StringDpuUtils.isNotValidPhone(pu1.getWorkPhoneNumber()), PU1_WORK_PHONE_NUMBER_IS_WRONG, id);
    }

    private static <R extends AbstractPu> void markDuplicates(List<R> data, Function<R, String> key, Error error, List<Set<ValidationResult>> found) {
        // Counts are grouped by upper-cased value with blanks dropped, so "ab1" and "AB1" count as
        // 2 and both records are flagged.
        Map<String, Long> counts = data.stream().map(key).filter(StringUtils::isNotBlank)
                .collect(Collectors.groupingBy(String::toUpperCase, Collectors.counting()));
        for (int i = 0; i < data.size(); i++) {
            String value = key.apply(data.get(i));
            // For a non-blank value, counts always holds the upper-cased key, so get never returns
            // null here. found.get(i) is the set of data.get(i).
            add(found.get(i), StringUtils.isNotBlank(value) && counts.get(value.toUpperCase()) > 1, error, data.get(i).getId());
        }
    }

    // ---------------------------------------------------------------- PU-2

    private void checkPu2(AbstractPackage<?> pack, PU2 pu2, Set<ValidationResult> set) {
        Integer id = pu2.getId();
        // The person fields are checked for every PU-2 record, cancelling ones included.
        empty(set, id, pu2.getInsuranceNumber(), PU2_INSURANCE_NUMBER_IS_EMPTY);
        add(set, StringUtils.isNotBlank(pu2.getInsuranceNumber()) && StringDpuUtils.isNotValidCln(pu2.getInsuranceNumber()), PU2_INSURANCE_NUMBER_IS_WRONG, id);
        name(set, id, pu2.getLastName(), PU2_INSURANCE_LAST_NAME_IS_EMPTY, PU2_INSURANCE_LAST_NAME_IS_WRONG);
        name(set, id, pu2.getFirstName(), PU2_INSURANCE_FIRST_NAME_IS_EMPTY, PU2_INSURANCE_FIRST_NAME_IS_WRONG);
        name(set, id, pu2.getMiddleName(), null, PU2_INSURANCE_MIDDLE_NAME_IS_WRONG);
        // A cancelling pack carries the person only.
        if (pack.getPackageSubtype() == PackageSubtype.CANCEL) {
            return;
        }
        // Null when the pack has no year; every rule that compares with the period is then
        // skipped.
        LocalDate[] period = period(pack);
        // Section 2 applies from the third quarter of 2019 onward. A 2019 pack without a valid
        // quarter gets quarter 0, so section 2 does not apply to it.
        boolean sectionTwo = pack.getYear() != null && (pack.getYear() > 2019 || pack.getYear() == 2019 && quarterOf(pack) >= 3);
        // allMatch is true for an empty list, so a record without any rows also gets
        // PU2_S1_NO_DATA.
        add(set, pu2.getHireDismissInfo().stream().allMatch(info -> info.isEmpty())
                && (!sectionTwo || pu2.getPu2R2List().stream().allMatch(PU2R2::isEmpty)), PU2_S1_NO_DATA, id);

        List<HireInfo> hires = new ArrayList<>();
        List<DimissalInfo> dismissals = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        // j is the section 1 row index, passed as jdx to every finding of the row.
        for (int j = 0; j < pu2.getHireDismissInfo().size(); j++) {
            // Missing halves are replaced by empty objects before the emptiness test, so the
            // getters below never work on null.
            HireInfo hire = Objects.requireNonNullElseGet(pu2.getHireDismissInfo().get(j).getHireInfo(), HireInfo::new);
            DimissalInfo dismissal = Objects.requireNonNullElseGet(pu2.getHireDismissInfo().get(j).getDimissalInfo(), DimissalInfo::new);
            // Empty rows are skipped and also left out of the overlap check.
            if (pu2.getHireDismissInfo().get(j).isEmpty()) {
                continue;
            }
            boolean hireGiven = StringUtils.isNotBlank(hire.getEmploymentDate());
            boolean dismissGiven = StringUtils.isNotBlank(dismissal.getDismissDate());
            // A non-empty row needs at least one of the two dates.
            add(set, !hireGiven && !dismissGiven, PU2_S1_NO_HIRE_AND_DISMISS_DATE, id, j, null);
            // Hire order data without an employment date.
            add(set, !hireGiven && StringUtils.isNoneBlank(hire.getOrderDate(), hire.getOrderNumber()), PU2_S1_POSITION_EMP_DATE_REQUIRED, id, j, null);
            // Any dismissal data without a dismissal date.
            add(set, !dismissGiven && !StringUtils.isAllBlank(dismissal.getOrderDate(), dismissal.getOrderNumber(), dismissal.getDismissGroundsCode()),
                    PU2_S1_DISMISS_NO_DATE, id, j, null);
            // In section 1 a missing order date or number is reported only when the employment
            // date is given, because checkPeriod ties HIRE_REQUIRED to a hire date when sectionTwo
            // is false.
            checkPeriod(set, S1, id, j, null, hire, dismissal, period, false,
                    StringUtils.isAnyBlank(hire.getOrderDate(), hire.getOrderNumber()));
            // A hire of an earlier period belongs to this pack only with its dismissal.
            LocalDate hired = StringDpuUtils.getLocalDateOrNull(hire.getEmploymentDate());
            // checkPeriod reports only a hire after the period end. Here a hire before the period
            // start is also reported, but only when the row has no dismissal date.
            add(set, period != null && hired != null && !dismissGiven && hired.isBefore(period[0]), PU2_S1_EMPLOYMENT_DATE_NOT_IN_PERIOD, id, j, null);
            // The three lists stay parallel; rows keeps each kept row's original index for the
            // overlap findings.
            hires.add(hire);
            dismissals.add(dismissal);
            rows.add(j);
        }
        // Overlaps are checked only among the kept section 1 rows.
        crossing(set, PU2_S1_CROSS_SENIORITY, id, null, rows, hires, dismissals);

        if (!sectionTwo) {
            return;
        }
        // j is the index of the section 2 row and becomes jdx of its findings.
        for (int j = 0; j < pu2.getPu2R2List().size(); j++) {
            PU2R2 r2 = pu2.getPu2R2List().get(j);
            // A blank code is reported as missing, and a given code is checked against the okig
            // directory.
            add(set, StringUtils.isBlank(r2.getPositionCode()), PU2_S2_NO_JOB_CODE, id, j, null);
            add(set, StringUtils.isNotBlank(r2.getPositionCode()) && wrongCode(r2.getPositionCode()), PU2_S2_WRONG_CODE, id, j, null);
            // With all three fields blank, one finding replaces the three separate field findings.
            if (StringUtils.isAllBlank(r2.getNamePosition(), r2.getNameSubdivision(), r2.getPartTimeCode())) {
                add(set, true, PU2_S2_NO_DATA_PART_2_1, id, j, null);
            } else {
                add(set, StringUtils.isBlank(r2.getNamePosition()) || !r2.getNamePosition().trim().matches(TITLE), PU2_S2_NAME_POSITION_WRONG, id, j, null);
                add(set, StringUtils.isNotBlank(r2.getNameSubdivision()) && !r2.getNameSubdivision().trim().matches(TITLE), PU2_S2_NAME_SUBDIVISION_WRONG, id, j, null);
                // The part-time code must equal "0", "1" or "2" exactly; it is not trimmed, and
                // null fails.
                add(set, !Arrays.asList("0", "1", "2").contains(r2.getPartTimeCode()), PU2_S2_HIRE_PART_TIME_JOB_CODE, id, j, null);
            }
            // A row with neither positions nor qualifications, including one whose two lists are
            // empty.
            add(set, r2.getPu2R2Position().stream().allMatch(position -> position.isEmpty())
                    && r2.getPu2R2Qualification().stream().allMatch(PU2R2Qualification::isEmpty), PU2_S2_WRONG_DATA_PART_2_1, id, j, null);

            // New lists for each section 2 row, so overlaps are compared only within one row.
            hires = new ArrayList<>();
            dismissals = new ArrayList<>();
            rows = new ArrayList<>();
            for (int k = 0; k < r2.getPu2R2Position().size(); k++) {
                HireInfo hire = Objects.requireNonNullElseGet(r2.getPu2R2Position().get(k).getHireInfo(), HireInfo::new);
                DimissalInfo dismissal = Objects.requireNonNullElseGet(r2.getPu2R2Position().get(k).getDimissalInfo(), DimissalInfo::new);
                if (r2.getPu2R2Position().get(k).isEmpty()) {
                    continue;
                }
                // In section 2.2 the employment date and the part-time code are also required, and
                // the required-fields rule applies even when no hire date was read.
                checkPeriod(set, S2_2, id, j, k, hire, dismissal, period, true,
                        StringUtils.isAnyBlank(hire.getEmploymentDate(), hire.getOrderDate(), hire.getOrderNumber(), hire.getPartTimeJobCode()));
                hires.add(hire);
                dismissals.add(dismissal);
                rows.add(k);
            }
            // Within one section 2 row, overlaps are reported regardless of part-time code.
            crossing(set, PU2_S2_2_CROSS_SENIORITY, id, j, rows, hires, dismissals);

            for (int k = 0; k < r2.getPu2R2Qualification().size(); k++) {
                PU2R2Qualification qualification = r2.getPu2R2Qualification().get(k);
                if (qualification.isEmpty()) {
                    continue;
                }
                // Non-empty qualifications are expected to carry a category object; its getters
                // are used without a null check.
                String assignment = qualification.getQualificationCategory().getAssignmentDate();
                LocalDate assigned = StringDpuUtils.getLocalDateOrNull(assignment);
                LocalDate ordered = StringDpuUtils.getLocalDateOrNull(qualification.getQualificationCategory().getOrderDate());
                add(set, StringUtils.isAnyBlank(assignment, qualification.getQualificationCategory().getOrderDate(),
                        qualification.getQualificationCategory().getOrderNumber()) || qualification.getStatesQualificationCategory().isEmpty(),
                        PU2_S2_3_ALL_FIELDS_REQUIRED, id, j, k);
                // Only an assignment after the period end is reported; one from an earlier period
                // is accepted.
                add(set, assigned != null && period != null && assigned.isAfter(period[1]), PU2_S2_3_HIRE_DATA_IN_NOT_PERIOD, id, j, k);
                add(set, assigned != null && assigned.isAfter(LocalDate.now()), PU2_S2_3_HIRE_DATE_GREATER_TODAY, id, j, k);
                add(set, ordered != null && ordered.isAfter(LocalDate.now()), PU2_S2_3_HIRE_ORDER_DATE_DATE_GREATER_TODAY, id, j, k);
            }
        }
    }

    /**
     * The rules of one hire and dismissal period; {@code errors} holds the constants of the
     * section. In section 2.2 a period may have begun before the reporting period.
     */
    private static void checkPeriod(Set<ValidationResult> set, Error[] errors, Integer id, Integer jdx, Integer idx,
                                    HireInfo hire, DimissalInfo dismissal, LocalDate[] period, boolean sectionTwo, boolean hireFieldsMissing) {
        // Blank or unreadable texts parse to null, which switches off every comparison that needs
        // that date.
        LocalDate today = LocalDate.now();
        LocalDate hired = StringDpuUtils.getLocalDateOrNull(hire.getEmploymentDate());
        LocalDate dismissed = StringDpuUtils.getLocalDateOrNull(dismissal.getDismissDate());
        LocalDate hireOrder = StringDpuUtils.getLocalDateOrNull(hire.getOrderDate());
        LocalDate dismissOrder = StringDpuUtils.getLocalDateOrNull(dismissal.getOrderDate());
        // In section 1 this applies only with a hire date; in section 2.2 it applies to every
        // non-empty row.
        add(set, (hired != null || sectionTwo) && hireFieldsMissing, errors[HIRE_REQUIRED], id, jdx, idx);
        // && binds tighter than ||, so this reads: dismissed with a blank order field, or, in
        // section 2.2, dismissal data without a date.
        add(set, dismissed != null && StringUtils.isAnyBlank(dismissal.getOrderDate(), dismissal.getOrderNumber(), dismissal.getDismissGroundsCode())
                || sectionTwo && dismissed == null && !dismissal.isEmpty(), errors[DISMISS_REQUIRED], id, jdx, idx);
        // Unlike the other findings, this one carries the two date texts as message arguments; as
        // in add, idx replaces id when it is given.
        if (hired != null && dismissed != null && dismissed.isBefore(hired)) {
            set.add(new ValidationResult(errors[BEFORE_HIRE], idx == null ? id : idx, jdx, null, null,
                    new String[]{dismissal.getDismissDate(), hire.getEmploymentDate()}));
        }
        add(set, hired != null && hired.isAfter(today), errors[HIRE_FUTURE], id, jdx, idx);
        add(set, dismissed != null && dismissed.isAfter(today), errors[DISMISS_FUTURE], id, jdx, idx);
        add(set, hireOrder != null && hireOrder.isAfter(today), errors[HIRE_ORDER_FUTURE], id, jdx, idx);
        add(set, dismissOrder != null && dismissOrder.isAfter(today), errors[DISMISS_ORDER_FUTURE], id, jdx, idx);
        // Without a year no period is known, and both range rules are skipped.
        if (period != null) {
            add(set, hired != null && hired.isAfter(period[1]), errors[HIRE_PERIOD], id, jdx, idx);
            // The dismissal must fall inside the period, both bounds included.
            add(set, dismissed != null && (dismissed.isBefore(period[0]) || dismissed.isAfter(period[1])), errors[DISMISS_PERIOD], id, jdx, idx);
        }
        // The code is trimmed and matched ignoring case against the directory of dismissal causes.
        if (StringUtils.isNotBlank(dismissal.getDismissGroundsCode())) {
            List<DimissCause> causes = DirectoryInstance.getInstance().getDirectories().getDimissCauses().stream()
                    .filter(cause -> dismissal.getDismissGroundsCode().trim().equalsIgnoreCase(cause.getCode()))
                    .collect(Collectors.toList());
            add(set, causes.isEmpty(), errors[GROUNDS], id, jdx, idx);
            // GROUNDS_DATE fires when the code is known but none of its directory entries covers
            // the dismissal date. A code may have several entries, each with its own date range.
            add(set, dismissed != null && !causes.isEmpty()
                    && causes.stream().noneMatch(cause -> StringDpuUtils.dateInRange(cause.getStartDate(), cause.getEndDate(), dismissed)),
                    errors[GROUNDS_DATE], id, jdx, idx);
        }
    }

    /**
     * Periods of work that overlap; in section 1 ({@code jdx} null) only those with the same
     * part-time code. The finding points at the later of the two rows.
     */
    private static void crossing(Set<ValidationResult> set, Error error, Integer id, Integer jdx, List<Integer> rows,
                                 List<HireInfo> hires, List<DimissalInfo> dismissals) {
        // Every pair a < b is compared once, so n rows cost n(n-1)/2 comparisons.
        for (int a = 0; a < hires.size(); a++) {
            for (int b = a + 1; b < hires.size(); b++) {
                // A pair is skipped when either start is blank or unreadable.
                LocalDate startA = StringDpuUtils.getLocalDateOrNull(hires.get(a).getEmploymentDate());
                LocalDate startB = StringDpuUtils.getLocalDateOrNull(hires.get(b).getEmploymentDate());
                // Section 1 passes a null jdx, so only rows with equal part-time codes are
                // compared; Objects.equals treats two null codes as equal.
                if (startA == null || startB == null
                        || jdx == null && !Objects.equals(hires.get(a).getPartTimeJobCode(), hires.get(b).getPartTimeJobCode())) {
                    continue;
                }
                // A missing dismissal date means an open period, which ends at MAX_LOCAL_DATE.
                LocalDate endA = Objects.requireNonNullElse(StringDpuUtils.getLocalDateOrNull(dismissals.get(a).getDismissDate()), StringDpuUtils.MAX_LOCAL_DATE);
                LocalDate endB = Objects.requireNonNullElse(StringDpuUtils.getLocalDateOrNull(dismissals.get(b).getDismissDate()), StringDpuUtils.MAX_LOCAL_DATE);
                // The bounds are closed, so a period that ends on the day the other starts counts
                // as an overlap.
                if (!startA.isAfter(endB) && !startB.isAfter(endA)) {
                    // In section 1 the later row goes in the jdx position with the record id kept.
                    // In section 2.2 jdx stays the section row and the position index goes in idx,
                    // which add then uses in place of id.
                    add(set, true, error, id, jdx == null ? rows.get(b) : jdx, jdx == null ? null : rows.get(b));
                }
            }
        }
    }

    /**
     * A position code GGGG-III-TT-C-DD that the okig directory does not know: workers (01) and
     * clerks (02) need the qualification digit in the code's list and a known derivative code,
     * other codes a known prefix and derivative 00.
     */
    private static boolean wrongCode(String code) {
        // A code that does not fit the layout is rejected without consulting the directory.
        if (!code.matches(POSITION_CODE)) {
            return true;
        }
        OkigDirectory okig = DirectoryInstance.getInstance().getDirectories().getOkigDirectory();
        // For 1234-567-01-2-00 this gives prefix "1234-567-01", qualification "2" and derivative
        // "00".
        String prefix = code.substring(0, 11);
        String qualification = code.substring(12, 13);
        String derivative = code.substring(14);
        // The category is the two characters starting at offset 9.
        if (code.startsWith("01", 9)) {
            // A worker entry must start with the prefix and list the qualification digit after
            // offset 12. The derivative code must also be one of DerivativeProfessionsCodes, which
            // does not depend on the entry.
            return okig.getWorkers().stream().noneMatch(w -> w.getCode().startsWith(prefix) && w.getCode().length() > 12
                    && w.getCode().substring(12).contains(qualification)
                    && Arrays.stream(DerivativeProfessionsCodes.values()).anyMatch(d -> d.getCode().equals(derivative)));
        } else if (code.startsWith("02", 9)) {
            // The same rule as for workers, but derivatives come from DerivationCodes.
            return okig.getClerk().stream().noneMatch(w -> w.getCode().startsWith(prefix) && w.getCode().length() > 12
                    && w.getCode().substring(12).contains(qualification)
                    && Arrays.stream(DerivationCodes.values()).anyMatch(d -> d.getCode().equals(derivative)));
        }
        // Other categories need a directory code that prefixes the whole code, and the derivative
        // must be "00".
        return okig.getNoneCategory().stream().noneMatch(w -> code.startsWith(w.getCode())) || !"00".equals(derivative);
    }

    // ---------------------------------------------------------------- PU-3

    private void checkPu3(AbstractPackage<?> pack, PU3 pu3, CheckPu3Params params, Set<ValidationResult> set) {
        Integer id = pu3.getId();
        // PU-3 reuses the PU-1 error constants but reports them with owner "PU3" and the field
        // name.
        pu3Field(set, id, pu3.getInsuranceNumber(), PU1_INSURANCE_NUMBER_IS_EMPTY, "insuranceNumber");
        if (StringUtils.isNotBlank(pu3.getInsuranceNumber()) && StringDpuUtils.isNotValidCln(pu3.getInsuranceNumber())) {
            set.add(new ValidationResult(PU1_INSURANCE_NUMBER_IS_WRONG, id, null, "PU3", "insuranceNumber", new String[0]));
        }
        pu3Name(set, id, pu3.getLastName(), PU1_INSURANCE_LAST_NAME_IS_EMPTY, PU1_INSURANCE_LAST_NAME_IS_WRONG, "insuranceLastName");
        pu3Name(set, id, pu3.getFirstName(), PU1_INSURANCE_FIRST_NAME_IS_EMPTY, PU1_INSURANCE_FIRST_NAME_IS_WRONG, "insuranceFirstName");
        pu3Name(set, id, pu3.getMiddleName(), null, PU1_INSURANCE_MIDDLE_NAME_IS_WRONG, "insuranceMiddleName");
        // Without a year, the quarter, salary and staff-period rules are all skipped.
        Integer year = pack.getYear();
        if (year == null) {
            return;
        }
        // The quarter of the pack must be the last one with payments or periods of activity.
        int last = 0;
        // Only valid payments count. Month 5, for example, gives (5-1)/3+1 = 2, the second
        // quarter.
        for (Payments payments : pu3.getPayments()) {
            if (payments.isValid()) {
                last = Math.max(last, (payments.getMonth() - 1) / 3 + 1);
            }
        }
        // A blank end falls back to the start. Periods ending in a later year count as the fourth
        // quarter, and those ending before the pack year are ignored.
        for (Experience experience : pu3.getExperience()) {
            LocalDate end = StringDpuUtils.getLocalDateOrNull(StringUtils.defaultIfBlank(experience.getEndDate(), experience.getStartDate()));
            if (end != null && end.getYear() >= year) {
                // An end in November of the pack year gives (11-1)/3+1 = 4.
                last = Math.max(last, end.getYear() > year ? 4 : (end.getMonthValue() - 1) / 3 + 1);
            }
        }
        int quarter = quarterOf(pack);
        // Skipped when the pack has no valid quarter or nothing dated was found.
        add(set, quarter > 0 && last > 0 && last != quarter, ERR_3161, id);

        // A month paid below the minimal salary needs the code of its reason (minzp).
        for (Payments payments : pu3.getPayments()) {
            // Null when the month is missing or the salary file has no line for that year and
            // month, which skips the rule for that month.
            AverageSalary salary = payments.getMonth() == null ? null : salaries.get(year + "-" + payments.getMonth());
            // Sums the non-null vip amounts of the month; an empty list sums to zero.
            BigDecimal paid = payments.getMoney().stream().map(Money::getVip).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only a positive total below the minimum with a blank minzp is reported. For example,
            // 300 paid against a minimum of 400 gives a finding.
            if (salary != null && paid.signum() > 0 && paid.compareTo(salary.getMinimalSalary()) < 0 && StringUtils.isBlank(payments.getMinzp())) {
                set.add(new ValidationResult(PU3_DLL_RESULT, payments.getId(), null, "Payments", "minzp", new String[]{String.format(
                        "%s: выплаты %s меньше минимальной заработной платы %s, не указан код причины",
                        StringDpuUtils.NAME_MONTH[payments.getMonth() - 1], paid.toPlainString(), salary.getMinimalSalary().toPlainString())}));
            }
        }
        // Runs only with params that ask for it, and only for records of insured category 1 or 7.
        if (params != null && params.isCheckExp() && (pu3.isCategory(1) || pu3.isCategory(7))) {
            checkExperience(pu3, params, year, quarter, pack.getPackageSubtype(), set);
        }
    }

    /**
     * The periods and months of a PU-3 record against the payer's staff periods (insured
     * categories 01 and 07).
     */
    private static void checkExperience(PU3 pu3, CheckPu3Params params, int year, int quarter, PackageSubtype subtype, Set<ValidationResult> set) {
        // The first staff entry whose insurance number equals the record's, ignoring case. A null
        // staff list means no staff entry.
        Staff staff = params.getStaffList() == null ? null : params.getStaffList().stream()
                .filter(s -> s.getInsuranceNumber() != null && s.getInsuranceNumber().equalsIgnoreCase(pu3.getInsuranceNumber()))
                .findFirst().orElse(null);
        List<by.telvavan.ssf.flk.models.directory.experience.Experience> periods =
                staff == null ? Collections.emptyList() : staff.getStgs().getExperienceList();
        // Without staff periods a single finding is added and no other rule runs.
        if (periods.isEmpty()) {
            set.add(new ValidationResult(PU3_EXPERIENCE_NO_DATA, pu3.getId(), null, "PU3", null, new String[0]));
            return;
        }
        for (Experience experience : pu3.getExperience()) {
            LocalDate start = StringDpuUtils.getLocalDateOrNull(experience.getStartDate());
            LocalDate end = StringDpuUtils.getLocalDateOrNull(experience.getEndDate());
            // A period with an unreadable start or end is not checked. A staff period with no
            // start covers anything, and one with no end is open.
            boolean covered = start == null || end == null || periods.stream().anyMatch(p -> {
                LocalDate from = StringDpuUtils.getLocalDateOrNull(p.getDateFrom());
                LocalDate to = Objects.requireNonNullElse(StringDpuUtils.getLocalDateOrNull(p.getDateTo()), StringDpuUtils.MAX_LOCAL_DATE);
                // A staff period covers the record period only when it starts on or before its
                // start and ends on or after its end.
                return from == null || !from.isAfter(start) && !to.isBefore(end);
            });
            if (!covered) {
                set.add(new ValidationResult(PU3_EXPERIENCE_NOT_IN_RANGE, experience.getId(), null, "Experience", null,
                        new String[]{experience.getActivityCodeEx().getValue(), experience.getStartDate(), experience.getEndDate()}));
            }
        }
        for (Payments payments : pu3.getPayments()) {
            if (!payments.isValid()) {
                continue;
            }
            // The last day of the payment month in the pack year, which relies on a valid payment
            // having a month from 1 to 12.
            LocalDate monthEnd = LocalDate.of(year, payments.getMonth(), 1).with(TemporalAdjusters.lastDayOfMonth());
            // Outside only when every staff period has a start and misses the whole month; a
            // single period without a start prevents the finding.
            boolean outside = periods.stream().allMatch(p -> {
                LocalDate from = StringDpuUtils.getLocalDateOrNull(p.getDateFrom());
                LocalDate to = Objects.requireNonNullElse(StringDpuUtils.getLocalDateOrNull(p.getDateTo()), StringDpuUtils.MAX_LOCAL_DATE);
                return from != null && (monthEnd.isBefore(from) || to.isBefore(monthEnd.withDayOfMonth(1)));
            });
            if (outside) {
                set.add(new ValidationResult(PU3_EXPERIENCE_PAYMENTS_OUT_OF_RANGE, payments.getId(), null, "Payments", null,
                        new String[]{StringDpuUtils.NAME_MONTH[payments.getMonth() - 1]}));
            }
        }
        // Category 7 records stop here.
        if (!pu3.isCategory(1)) {
            return;
        }
        // Category 01: a month of the reported quarters inside a staff period must be paid.
        for (int month = 1; month <= quarter * 3; month++) {
            int m = month;
            // The first payment row for this month, if there is one.
            Payments payments = pu3.getPayments().stream().filter(p -> Objects.equals(p.getMonth(), m)).findFirst().orElse(null);
            if (payments != null && payments.isValid()) {
                continue;
            }
            LocalDate first = LocalDate.of(year, month, 1);
            boolean inside = false;
            for (by.telvavan.ssf.flk.models.directory.experience.Experience p : periods) {
                LocalDate from = StringDpuUtils.getLocalDateOrNull(p.getDateFrom());
                // A staff period without a start gets a finding and is ignored for this month; the
                // set keeps that finding only once across months.
                if (from == null) {
                    set.add(new ValidationResult(PU3_STAFF_DATA_EMPTY_DATE_TO, pu3.getId(), null, "PU3", null, new String[0]));
                    continue;
                }
                LocalDate to = StringDpuUtils.getLocalDateOrNull(p.getDateTo());
                if (to == null) {
                    // An open period of a pension pack ends with the last full month, this one on
                    // its last day.
                    to = subtype == PackageSubtype.PENSION ? LocalDate.now().plusDays(1).withDayOfMonth(1).minusDays(1) : StringDpuUtils.MAX_LOCAL_DATE;
                }
                // The staff start is moved back to the first of its month, so a period starting on
                // the 20th of March makes March count.
                inside |= !first.isBefore(from.withDayOfMonth(1)) && !first.isAfter(to);
            }
            if (inside) {
                // An invalid payment row for the month carries the finding; when there is no row
                // at all, the record does.
                set.add(payments != null
                        ? new ValidationResult(PU3_EXPERIENCE_NO_PAYMENTS, payments.getId(), null, "Payments", null, new String[]{StringDpuUtils.NAME_MONTH[month - 1]})
                        : new ValidationResult(PU3_EXPERIENCE_NO_PAYMENTS, pu3.getId(), null, "PU3", null, new String[]{StringDpuUtils.NAME_MONTH[month - 1]}));
            }
        }
    }

    /**
     * Adds the finding with owner "PU3" and the field name, so it can point at one field of the
     * record.
     */
    private static void pu3Field(Set<ValidationResult> set, Integer id, String value, Error error, String field) {
        if (StringUtils.isBlank(value)) {
            set.add(new ValidationResult(error, id, null, "PU3", field, new String[0]));
        }
    }

    /**
     * The same rule as name(), except that its findings carry owner "PU3" and the field name.
     */
    private static void pu3Name(Set<ValidationResult> set, Integer id, String value, Error emptyError, Error wrongError, String field) {
        if (emptyError != null) {
            pu3Field(set, id, value, emptyError, field);
        }
        if (StringUtils.isNotBlank(value) && StringDpuUtils.isValidName(value)) {
            set.add(new ValidationResult(wrongError, id, null, "PU3", field, new String[0]));
        }
    }

    // ---------------------------------------------------------------- ZU-1

    private static void checkZu1(AbstractPackage<?> pack, Zu1 zu1, Set<ValidationResult> set) {
        Integer id = zu1.getId();
        LocalDate today = LocalDate.now();
        // A blank or failing insurance number gives one shared error.
        add(set, StringUtils.isBlank(zu1.getIls()) || StringDpuUtils.isNotValidCln(zu1.getIls()), ZU1_CLN_ERROR, id);
        add(set, StringUtils.isBlank(zu1.getFzl()) || StringDpuUtils.isValidName(zu1.getFzl()), ZU1_LAST_NAME_ERROR, id);
        add(set, StringUtils.isBlank(zu1.getIzl()) || StringDpuUtils.isValidName(zu1.getIzl()), ZU1_FIRST_NAME_ERROR, id);
        // The number is checked only when requestUnpf is exactly the string "true".
        if ("true".equals(zu1.getRequestUnpf())) {
            add(set, StringUtils.isBlank(zu1.getUnpf()) || StringDpuUtils.isValidUnpf(zu1.getUnpf()), ZU1_NKPLR_IS_WRONG, id);
            // The record's number must differ from the pack's own number.
            add(set, StringUtils.isNotBlank(zu1.getUnpf()) && zu1.getUnpf().equals(pack.getUnpf()), NKPLR_EQUAL_UNPF_ERROR, id);
        }
        // Matched untrimmed, so surrounding spaces fail.
        add(set, StringUtils.isBlank(zu1.getNumMed()) || !zu1.getNumMed().matches(LATIN_OR_DIGITS), ZU1_LIST_NUMBER_ERROR, id);
        // Only the values 1 and 3 are accepted; null is reported.
        add(set, zu1.getPrRel() == null || zu1.getPrRel() != 1 && zu1.getPrRel() != 3, ZU1_SIGN_OF_EMP_RELATIONSHIP_ERROR, id);
        // Relationship 3 also requires the contract number and date.
        if (Integer.valueOf(3).equals(zu1.getPrRel())) {
            add(set, StringUtils.isBlank(zu1.getNdog()), ZU1_DOCUMENT_NUMBER_ERROR, id);
            LocalDate contract = StringDpuUtils.getLocalDateOrNull(zu1.getDdog());
            // A contract date that is missing, unreadable or in the future.
            add(set, contract == null || contract.isAfter(today), ZU1_DOCUMENT_DATE_ERROR, id);
        }
        // A cancelling record carries no dates and signs of the disability.
        if (!Integer.valueOf(1).equals(zu1.getType())) {
            return;
        }
        add(set, zu1.getPrMed() == null || zu1.getPrMed() != 1 && zu1.getPrMed() != 2, ZU1_TEMP_DISABILITY_ERROR, id);
        // The value must be 0, 1 or 2, and it must be 0 when the relationship is 3.
        add(set, zu1.getPrJoin() == null || zu1.getPrJoin() < 0 || zu1.getPrJoin() > 2
                || zu1.getPrJoin() != 0 && Integer.valueOf(3).equals(zu1.getPrRel()), ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR, id);
        LocalDate caseStart = StringDpuUtils.getLocalDateOrNull(zu1.getDfromIns());
        LocalDate start = StringDpuUtils.getLocalDateOrNull(zu1.getDfromMed());
        LocalDate end = StringDpuUtils.getLocalDateOrNull(zu1.getDtoMed());
        add(set, caseStart == null, ZU1_LIST_DATE_ERROR, id);
        add(set, caseStart != null && caseStart.isAfter(today), ZU1_LIST_DATE_AFTER_CURRENT_DATE, id);
        add(set, start == null, ZU1_DATE_START_ERROR, id);
        add(set, start != null && start.isAfter(today), ZU1_DATE_START_AFTER_CURRENT_DATE, id);
        // The start may not come before the case start date; the check is skipped unless both
        // dates are known.
        add(set, start != null && caseStart != null && start.isBefore(caseStart), ZU1_DATE_START_BEFORE_START_DATE, id);
        add(set, end == null, ZU1_DATE_END_ERROR, id);
        add(set, end != null && start != null && end.isBefore(start), ZU1_DATE_END_BEFORE_START_DATE, id);
    }

    // ---------------------------------------------------------------- helpers

    private static int quarterOf(AbstractPackage<?> pack) {
        // A null or out-of-range quarter becomes 0, which callers read as "no quarter".
        return pack.getQuarter() == null || pack.getQuarter() < 1 || pack.getQuarter() > 4 ? 0 : pack.getQuarter();
    }

    /**
     * The first and last day of the reporting quarter, or of the year for a pack without quarter;
     * null without a year.
     */
    private static LocalDate[] period(AbstractPackage<?> pack) {
        // Null for a missing or non-positive year, which switches off every period comparison.
        if (pack.getYear() == null || pack.getYear() < 1) {
            return null;
        }
        int quarter = quarterOf(pack);
        // Quarter 2 starts in month 2*3-2 = 4, so the period runs from the first of April to the
        // last of June. Quarter 0 covers the whole year.
        LocalDate start = LocalDate.of(pack.getYear(), quarter == 0 ? 1 : quarter * 3 - 2, 1);
        return new LocalDate[]{start, start.plusMonths(quarter == 0 ? 12 : 3).minusDays(1)};
    }

    /**
     * The record id goes in the index slot; the header passes null.
     */
    private static void add(Set<ValidationResult> set, boolean broken, Error error, Integer idx) {
        if (broken) {
            set.add(new ValidationResult(error, idx, new String[0]));
        }
    }

    private static void add(Set<ValidationResult> set, boolean broken, Error error, Integer id, Integer jdx, Integer idx) {
        if (broken) {
            // A given idx replaces id as the index, and jdx is stored separately as the section
            // row.
            set.add(new ValidationResult(error, idx == null ? id : idx, jdx, null, null, new String[0]));
        }
    }

    /**
     * Blank means null, empty or whitespace only.
     */
    private static void empty(Set<ValidationResult> set, Integer id, String value, Error error) {
        add(set, StringUtils.isBlank(value), error, id);
    }

    private static void wrong(Set<ValidationResult> set, Integer id, String value, String pattern, Error error) {
        // Trimmed before matching, and blank values are skipped, so optional fields use the same
        // helper.
        add(set, StringUtils.isNotBlank(value) && !value.trim().matches(pattern), error, id);
    }

    /**
     * A name that is blank ({@code emptyError}, when the name is required) or not valid.
     */
    private static void name(Set<ValidationResult> set, Integer id, String value, Error emptyError, Error wrongError) {
        if (emptyError != null) {
            empty(set, id, value, emptyError);
        }
        add(set, StringUtils.isNotBlank(value) && StringDpuUtils.isValidName(value), wrongError, id);
    }

    /**
     * A required date: blank gives {@code emptyError}, unreadable text {@code wrongError}.
     */
    private static LocalDate date(Set<ValidationResult> set, Integer id, String value, Error emptyError, Error wrongError) {
        // Parsed before the findings are added. The two findings exclude each other, because the
        // second needs non-blank text that failed to parse.
        LocalDate date = StringDpuUtils.getLocalDateOrNull(value);
        empty(set, id, value, emptyError);
        add(set, StringUtils.isNotBlank(value) && date == null, wrongError, id);
        return date;
    }
}
