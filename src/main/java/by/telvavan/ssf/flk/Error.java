/*
 * Defines the findings the format-logical control can report, each paired with the Russian text
 * shown to the user. Constants are grouped by area: general checks, the payer header, PU1 personal
 * data, the PU2 insured person and its sections 1, 2.1 to 2.3, PU3 experience, and ZU1 fields. A
 * message is read raw through getMsg. The templated ones must be filled with String.format before
 * they are shown. None of the other texts contains '%', so String.format leaves them unchanged.
 */
package by.telvavan.ssf.flk;

/**
 * Findings of the format-logical control. The message is a String.format template; only the
 * constants documented with arguments take any, the others have no format specifiers.
 */
public enum Error {
    /**
     * Belongs to none of the named groups. Its text says the quarter must equal the highest
     * quarter that has accruals or activity periods.
     */
    ERR_3161("Квартал должен быть равен максимальному кварталу, за который указаны начисления или периоды по видам деятельности."),
    /**
     * A general text with no form or field. PU2_S1_NO_DATA and PU3_EXPERIENCE_NO_DATA carry
     * narrower wording.
     */
    NO_DATA("Нет данных"),
    /**
     * Reports an equality between two numbers. A malformed requesting payer number has its own
     * constant, ZU1_NKPLR_IS_WRONG.
     */
    NKPLR_EQUAL_UNPF_ERROR("Учетный номер плательщика, запросившего сведения, совпадает с УНПФ"),

    /**
     * Header checks for the payer. The EMPTY and WRONG pairs keep a missing value apart from a
     * malformed one.
     */
    ORGANIZATION_ORGANIZATION_NAME_IS_EMPTY("Не заполнено наименование плательщика"),
    ORGANIZATION_PHONE_IS_EMPTY("Не заполнен номер телефона"),
    ORGANIZATION_PHONE_IS_WRONG("Неверный формат номера телефона"),
    ORGANIZATION_SHORT_NAME("Наименование плательщика слишком короткое"),
    ORGANIZATION_UNPF_IS_EMPTY("Не заполнен УНПФ"),
    /**
     * The UNPF text requires exactly nine digits.
     */
    ORGANIZATION_UNPF_IS_WRONG("Неверный УНПФ: должно быть 9 цифр"),
    ORGANIZATION_UNP_IS_EMPTY("Не заполнен УНП"),
    /**
     * Unlike the UNPF rule, the UNP text asks for nine characters of any kind and also forbids a
     * value equal to the UNPF. One wrong UNP can therefore match either condition.
     */
    ORGANIZATION_UNP_IS_WRONG("Неверный УНП: должно быть 9 знаков, не совпадающих с УНПФ"),

    /**
     * PU1 findings for birthplace, identity document, phones, insurance certificate and personal
     * data. Most fields have an EMPTY constant and a WRONG constant.
     */
    PU1_BIRTHPLACE_CITY_IS_EMPTY("Не заполнен населенный пункт места рождения"),
    PU1_BIRTHPLACE_CITY_IS_WRONG("Неверно указан населенный пункт места рождения"),
    PU1_BIRTHPLACE_COUNTRY_IS_WRONG("Неверно указана страна места рождения"),
    PU1_BIRTHPLACE_COUNTY_IS_EMPTY("Не заполнена страна места рождения"),
    PU1_BIRTHPLACE_COUNTY_IS_WRONG("Неверно указана область места рождения"),
    PU1_BIRTHPLACE_DISTRICT_IS_EMPTY("Не заполнен район места рождения"),
    PU1_BIRTHPLACE_DISTRICT_IS_WRONG("Неверно указан район места рождения"),
    PU1_BIRTHPLACE_REGION_IS_EMPTY("Не заполнен регион места рождения"),
    PU1_BIRTHPLACE_REGION_IS_WRONG("Неверно указан регион места рождения"),
    PU1_DOCUMENT_ISSUE_BY_IS_EMPTY("Не указан орган, выдавший документ"),
    PU1_DOCUMENT_ISSUE_DATE_BEFORE_BIRTHDAY("Дата выдачи документа раньше даты рождения"),
    PU1_DOCUMENT_ISSUE_DATE_FUTURE("Дата выдачи документа больше текущей даты"),
    PU1_DOCUMENT_ISSUE_DATE_IS_EMPTY("Не заполнена дата выдачи документа"),
    PU1_DOCUMENT_NUMBER_IS_EMPTY("Не заполнен номер документа"),
    PU1_DOCUMENT_NUMBER_IS_WRONG("Неверный номер документа"),
    /**
     * The wording makes this a check across the whole pack, not within a single record, as with
     * PU1_INSURANCE_NUMBER_IS_DUPLICATE.
     */
    PU1_DOCUMENT_PERSONAL_NUMBER_IS_DUPLICATE("Личный номер документа повторяется в пачке"),
    PU1_DOCUMENT_PERSONAL_NUMBER_IS_EMPTY("Не заполнен личный номер документа"),
    PU1_DOCUMENT_PERSONAL_NUMBER_IS_WRONG("Неверный личный номер документа"),
    PU1_DOCUMENT_SERIAL_IS_EMPTY("Не заполнена серия документа"),
    PU1_DOCUMENT_SERIAL_IS_WRONG("Неверная серия документа"),
    PU1_HOME_PHONE_NUMBER_IS_EMPTY("Не заполнен домашний телефон"),
    PU1_HOME_PHONE_NUMBER_IS_WRONG("Неверный формат домашнего телефона"),
    PU1_INSURANCE_BIRTHDAY_AFTER_TODAY("Дата больше текущей даты"),
    /**
     * The age limit in the text is 14 years, the same as PU1_PERSONAL_BIRTHDAY_IS_LESS_14.
     */
    PU1_INSURANCE_BIRTHDAY_IS_LESS_14("Застрахованному лицу меньше 14 лет"),
    PU1_INSURANCE_FIRST_NAME_IS_EMPTY("Не заполнено имя застрахованного лица"),
    PU1_INSURANCE_FIRST_NAME_IS_WRONG("Имя застрахованного лица содержит недопустимые символы"),
    PU1_INSURANCE_ISSUED_DATE_AFTER_TODAY("Дата выдачи страхового свидетельства больше текущей даты"),
    PU1_INSURANCE_ISSUED_DATE_IS_EMPTY("Не заполнена дата выдачи страхового свидетельства"),
    PU1_INSURANCE_ISSUED_DATE_WRONG("Неверная дата выдачи страхового свидетельства"),
    PU1_INSURANCE_LAST_NAME_IS_EMPTY("Не заполнена фамилия застрахованного лица"),
    PU1_INSURANCE_LAST_NAME_IS_WRONG("Фамилия застрахованного лица содержит недопустимые символы"),
    PU1_INSURANCE_MIDDLE_NAME_IS_WRONG("Отчество застрахованного лица содержит недопустимые символы"),
    PU1_INSURANCE_NUMBER_IS_DUPLICATE("Страховой номер повторяется в пачке"),
    PU1_INSURANCE_NUMBER_IS_EMPTY("Не заполнен страховой номер"),
    PU1_INSURANCE_NUMBER_IS_WRONG("Неверный формат страхового номера"),
    PU1_LIVING_ADDRESS_IS_EMPTY("Не заполнен адрес места жительства"),
    PU1_LIVING_POSTAL_CODE_IS_WRONG("Неверный почтовый индекс"),
    PU1_PERSONAL_BIRTHDAY_AFTER_TODAY("Дата рождения больше текущей даты"),
    PU1_PERSONAL_BIRTHDAY_IS_EMPTY("Не заполнена дата рождения"),
    PU1_PERSONAL_BIRTHDAY_IS_LESS_14("Лицу меньше 14 лет"),
    PU1_PERSONAL_CITIZENSHIP_IS_EMPTY("Не заполнено гражданство"),
    PU1_PERSONAL_FIRST_NAME_IS_EMPTY("Не заполнено имя"),
    PU1_PERSONAL_FIRST_NAME_IS_WRONG("Имя содержит недопустимые символы"),
    PU1_PERSONAL_LAST_NAME_IS_EMPTY("Не заполнена фамилия"),
    PU1_PERSONAL_LAST_NAME_IS_WRONG("Фамилия содержит недопустимые символы"),
    PU1_PERSONAL_MIDDLE_NAME_IS_EMPTY("Не заполнено отчество"),
    PU1_PERSONAL_MIDDLE_NAME_IS_WRONG("Отчество содержит недопустимые символы"),
    PU1_PERSONAL_SEX_IS_EMPTY("Не указан пол"),
    PU1_PERSONAL_SEX_IS_WRONG("Неверно указан пол"),
    PU1_WORK_PHONE_NUMBER_IS_EMPTY("Не заполнен рабочий телефон"),
    PU1_WORK_PHONE_NUMBER_IS_WRONG("Неверный формат рабочего телефона"),

    /**
     * These texts are word for word the same as the PU1_INSURANCE_* texts. Only the constant tells
     * which form raised the finding.
     */
    PU2_INSURANCE_FIRST_NAME_IS_EMPTY("Не заполнено имя застрахованного лица"),
    PU2_INSURANCE_FIRST_NAME_IS_WRONG("Имя застрахованного лица содержит недопустимые символы"),
    PU2_INSURANCE_LAST_NAME_IS_EMPTY("Не заполнена фамилия застрахованного лица"),
    PU2_INSURANCE_LAST_NAME_IS_WRONG("Фамилия застрахованного лица содержит недопустимые символы"),
    PU2_INSURANCE_MIDDLE_NAME_IS_WRONG("Отчество застрахованного лица содержит недопустимые символы"),
    PU2_INSURANCE_NUMBER_IS_EMPTY("Не заполнен страховой номер"),
    PU2_INSURANCE_NUMBER_IS_WRONG("Неверный формат страхового номера"),

    /**
     * Section 1 covers hire and dismissal. Most of these texts start with the section label, so
     * the user can see where the finding is.
     */
    PU2_S1_CROSS_SENIORITY("Раздел 1: периоды работы пересекаются"),
    PU2_S1_DISMISS_ALL_FIELDS_REQUIRED("Раздел 1: при увольнении должны быть заполнены все сведения об увольнении"),
    /** Arguments: dismissal date, hire date. */
    PU2_S1_DISMISS_BEFORE_HIRE("Раздел 1: дата увольнения %s раньше даты приема %s"),
    /**
     * Each GREATER_TODAY constant compares its date with the current date.
     */
    PU2_S1_DISMISS_DATE_GREATER_TODAY("Раздел 1: дата увольнения больше текущей даты"),
    PU2_S1_DISMISS_DATE_NOT_IN_PERIOD("Раздел 1: дата увольнения не входит в отчетный период"),
    PU2_S1_DISMISS_GROUNDS_CODE("Раздел 1: неверный код основания увольнения"),
    PU2_S1_DISMISS_NO_DATE("Раздел 1: не указана дата увольнения"),
    PU2_S1_DISMISS_ORDER_DATE_GREATER_TODAY("Раздел 1: дата приказа об увольнении больше текущей даты"),
    PU2_S1_EMPLOYMENT_DATE_NOT_IN_PERIOD("Раздел 1: дата приема не входит в отчетный период"),
    PU2_S1_HIRE_ALL_FIELDS_REQUIRED("Раздел 1: при приеме должны быть заполнены все сведения о приеме"),
    PU2_S1_HIRE_DATE_GREATER_TODAY("Раздел 1: дата приема больше текущей даты"),
    PU2_S1_HIRE_ORDER_DATE_GREATER_TODAY("Раздел 1: дата приказа о приеме больше текущей даты"),
    PU2_S1_NEW_DISMISSAL_GROUND_CODE("Раздел 1: код основания увольнения не действует на дату увольнения"),
    PU2_S1_NO_DATA("Раздел 1: нет сведений о приеме и увольнении"),
    PU2_S1_NO_HIRE_AND_DISMISS_DATE("Раздел 1: не указаны ни дата приема, ни дата увольнения"),
    PU2_S1_POSITION_EMP_DATE_REQUIRED("Раздел 1: не указана дата приема на должность"),

    /**
     * Subsection 2.2 repeats the section 1 checks for positions. Its DISMISS_BEFORE_HIRE text has
     * no placeholders, unlike the section 1 one, so no dates are passed to it.
     */
    PU2_S2_2_CROSS_SENIORITY("Подраздел 2.2: периоды работы по должности пересекаются"),
    PU2_S2_2_DISMISS_ALL_FIELDS_REQUIRED("Подраздел 2.2: при увольнении должны быть заполнены все сведения об увольнении"),
    PU2_S2_2_DISMISS_BEFORE_HIRE("Подраздел 2.2: дата увольнения раньше даты приема"),
    PU2_S2_2_DISMISS_DATE_GREATER_TODAY("Подраздел 2.2: дата увольнения больше текущей даты"),
    PU2_S2_2_DISMISS_DATE_NOT_IN_PERIOD("Подраздел 2.2: дата увольнения не входит в отчетный период"),
    PU2_S2_2_DISMISS_GROUNDS_CODE("Подраздел 2.2: неверный код основания увольнения"),
    PU2_S2_2_DISMISS_ORDER_DATE_GREATER_TODAY("Подраздел 2.2: дата приказа об увольнении больше текущей даты"),
    PU2_S2_2_HIRE_ALL_FIELDS_REQUIRED("Подраздел 2.2: при приеме должны быть заполнены все сведения о приеме"),
    PU2_S2_2_HIRE_DATA_IN_NOT_PERIOD("Подраздел 2.2: дата приема не входит в отчетный период"),
    PU2_S2_2_HIRE_DATE_GREATER_TODAY("Подраздел 2.2: дата приема больше текущей даты"),
    PU2_S2_2_HIRE_ORDER_DATE_GREATER_TODAY("Подраздел 2.2: дата приказа о приеме больше текущей даты"),
    PU2_S2_2_OLD_DISMISSAL_GROUND_CODE("Подраздел 2.2: код основания увольнения не действует на дату увольнения"),

    /**
     * Subsection 2.3 is about assigning a category or grade. The constant names say HIRE, but the
     * texts speak of the assignment date and order.
     */
    PU2_S2_3_ALL_FIELDS_REQUIRED("Подраздел 2.3: должны быть заполнены все сведения о присвоении категории (разряда)"),
    PU2_S2_3_HIRE_DATA_IN_NOT_PERIOD("Подраздел 2.3: дата присвоения не входит в отчетный период"),
    PU2_S2_3_HIRE_DATE_GREATER_TODAY("Подраздел 2.3: дата присвоения больше текущей даты"),
    PU2_S2_3_HIRE_ORDER_DATE_DATE_GREATER_TODAY("Подраздел 2.3: дата приказа о присвоении больше текущей даты"),

    /**
     * General section 2 checks that apply to the position record as a whole.
     */
    PU2_S2_HIRE_PART_TIME_JOB_CODE("Раздел 2: неверный код работы по совместительству"),
    PU2_S2_NAME_POSITION_WRONG("Раздел 2: наименование должности (профессии) содержит недопустимые символы"),
    PU2_S2_NAME_SUBDIVISION_WRONG("Раздел 2: наименование структурного подразделения содержит недопустимые символы"),
    PU2_S2_NO_DATA_PART_2_1("Раздел 2: не заполнен подраздел 2.1"),
    /**
     * A job code that is not given is kept apart from PU2_S2_WRONG_CODE, which covers a code that
     * is given but not found in the classifier.
     */
    PU2_S2_NO_JOB_CODE("Раздел 2: не указан код должности (профессии)"),
    PU2_S2_WRONG_CODE("Раздел 2: код должности (профессии) отсутствует в классификаторе"),
    PU2_S2_WRONG_DATA_PART_2_1("Раздел 2: неверные сведения подраздела 2.1"),

    /** Argument: the message of the package file check. */
    PU3_DLL_RESULT("%s"),
    /** Arguments: activity code, start date, end date. */
    PU3_EXPERIENCE_NOT_IN_RANGE("Период по виду деятельности %s с %s по %s не входит в периоды работы по данным о стаже"),
    /**
     * PU3 findings compare experience periods, monthly accruals and the staff data.
     */
    PU3_EXPERIENCE_NO_DATA("Нет сведений о стаже застрахованного лица"),
    /** Argument: month name. */
    PU3_EXPERIENCE_NO_PAYMENTS("Нет начислений за месяц %s, входящий в период работы"),
    /** Argument: month name. */
    PU3_EXPERIENCE_PAYMENTS_OUT_OF_RANGE("Начисления за месяц %s вне периодов работы по данным о стаже"),
    PU3_STAFF_DATA_EMPTY_DATE_TO("В сведениях о стаже не указана дата начала периода"),

    /**
     * ZU1 field checks. This text is the same as the PU1 and PU2 insurance number texts.
     */
    ZU1_CLN_ERROR("Неверный формат страхового номера"),
    ZU1_DATE_END_BEFORE_START_DATE("Дата окончания раньше даты начала"),
    ZU1_DATE_END_ERROR("Неверная дата окончания"),
    /**
     * Each date has START, END or LIST constants for three cases: later than today, earlier than
     * the allowed date, or malformed.
     */
    ZU1_DATE_START_AFTER_CURRENT_DATE("Дата начала больше текущей даты"),
    ZU1_DATE_START_BEFORE_START_DATE("Дата начала раньше допустимой даты"),
    ZU1_DATE_START_ERROR("Неверная дата начала"),
    ZU1_DOCUMENT_DATE_ERROR("Неверная дата документа"),
    ZU1_DOCUMENT_NUMBER_ERROR("Неверный номер документа"),
    ZU1_FIRST_NAME_ERROR("Имя содержит недопустимые символы"),
    /**
     * The three ZU1 flag constants that end this group report a choice that is missing, not a bad
     * value.
     */
    ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR("Не указано место работы, по которому назначается пособие"),
    ZU1_LAST_NAME_ERROR("Фамилия содержит недопустимые символы"),
    ZU1_LIST_DATE_AFTER_CURRENT_DATE("Дата листка нетрудоспособности больше текущей даты"),
    ZU1_LIST_DATE_BEFORE_START_DATE("Дата листка нетрудоспособности раньше допустимой даты"),
    ZU1_LIST_DATE_ERROR("Неверная дата листка нетрудоспособности"),
    ZU1_LIST_NUMBER_ERROR("Неверный номер листка нетрудоспособности"),
    ZU1_NKPLR_IS_WRONG("Неверный учетный номер плательщика, запросившего сведения"),
    ZU1_SIGN_OF_EMP_RELATIONSHIP_ERROR("Не указан вид договора: трудовой или гражданско-правовой"),
    /**
     * The semicolon ends the constant list. Any new constant must go before it, with a message.
     */
    ZU1_TEMP_DISABILITY_ERROR("Не указан вид листка: временная нетрудоспособность или беременность и роды");

    /**
     * Fixed for each constant when the enum is initialised and never changed afterwards.
     */
    private final String msg;

    Error(String msg) {
        this.msg = msg;
    }

    /**
     * Returns the raw template. For example, String.format(PU3_EXPERIENCE_NO_PAYMENTS.getMsg(),
     * "март") gives "Нет начислений за месяц март, входящий в период работы". Showing the raw text
     * would display a literal %s.
     */
    public String getMsg() {
        return msg;
    }
}
