package by.telvavan.ssf.flk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Format rules and conversions shared by the forms and the checks: dates, amounts, look-alike
 * letters, insurance numbers, UNP/UNPF, names and phones.
 */
public final class StringDpuUtils {

    /**
     * Open end of a period.
     */
    public static final LocalDate MAX_LOCAL_DATE = LocalDate.of(9999, 12, 31);

    /**
     * Month names, index = month - 1.
     */
    public static final String[] NAME_MONTH = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    /**
     * The date text of the forms (the date pickers' format).
     */
    private static final DateTimeFormatter DATE_FORMAT = strict("dd/MM/uuuu");

    /**
     * Accepted date texts: the forms', the dotted one and the database's ISO form.
     */
    private static final DateTimeFormatter[] DATE_PARSERS = {DATE_FORMAT, strict("dd.MM.uuuu"), strict("uuuu-MM-dd")};

    private static final String CYRILLIC = "АВЕКМНОРСТХУІаеорсух";
    private static final String LATIN = "ABEKMHOPCTXYIaeopcyx";

    private static final Pattern CLN = Pattern.compile("^\\d{7}[A-Z]\\d{3}[A-Z]{2}\\d$");
    private static final Pattern UNP = Pattern.compile("^(\\d{9}|[A-Z]{2}\\d{7})$");
    private static final Pattern UNPF = Pattern.compile("^\\d{9}$");
    private static final Pattern NAME = Pattern.compile("^[А-ЯЁІЎа-яёіў]+([ '’-][А-ЯЁІЎа-яёіў]+)*$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[\\d ()-]+$");
    private static final Pattern QUARTER_AND_YEAR = Pattern.compile("^(\\S+)-(\\d{4})$");

    private StringDpuUtils() {
    }

    private static DateTimeFormatter strict(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
    }

    // ---------------------------------------------------------------- dates

    /**
     * The date in any accepted form (dd/MM/yyyy, dd.MM.yyyy, yyyy-MM-dd); null for blank or
     * unparsable text.
     */
    public static LocalDate getLocalDateOrNull(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        for (DateTimeFormatter parser : DATE_PARSERS) {
            try {
                return LocalDate.parse(text.trim(), parser);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return null;
    }

    public static Date getDateOrNull(String text) {
        LocalDate date = getLocalDateOrNull(text);
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * dd/MM/yyyy; null for null.
     */
    public static String dateToString(LocalDate date) {
        return date == null ? null : date.format(DATE_FORMAT);
    }

    public static String dateToString(Date date) {
        return date == null ? null : dateToString(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * A typed-in date in one form: dd/MM/yyyy, or yyyy-MM-dd when iso is set; null when the text
     * is no date.
     */
    public static String getStringDate(String text, boolean iso) {
        LocalDate date = getLocalDateOrNull(text);
        if (date == null) {
            return null;
        }
        return iso ? date.toString() : dateToString(date);
    }

    /**
     * Whether the date lies in the period start..end, both inclusive; a blank bound is open. A null
     * date is in every period.
     */
    public static boolean dateInRange(String start, String end, LocalDate date) {
        if (date == null) {
            return true;
        }
        LocalDate from = getLocalDateOrNull(start);
        LocalDate to = getLocalDateOrNull(end);
        return (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
    }

    /**
     * Whether the period start..end (blank bound: open) overlaps the period given as
     * "quarter-year", e.g. "3-2024". A quarter outside 1..4 stands for the whole year; a period text
     * of another form filters nothing.
     */
    public static boolean rangeInRange(String start, String end, String period) {
        Matcher matcher = QUARTER_AND_YEAR.matcher(StringUtils.defaultString(period).trim());
        if (!matcher.matches()) {
            return true;
        }
        int year = Integer.parseInt(matcher.group(2));
        int quarter = StringUtils.isNumeric(matcher.group(1)) ? Integer.parseInt(matcher.group(1)) : 0;
        LocalDate periodStart = quarter >= 1 && quarter <= 4 ? LocalDate.of(year, quarter * 3 - 2, 1) : LocalDate.of(year, 1, 1);
        LocalDate periodEnd = quarter >= 1 && quarter <= 4 ? periodStart.plusMonths(3).minusDays(1) : LocalDate.of(year, 12, 31);
        LocalDate from = getLocalDateOrNull(start);
        LocalDate to = getLocalDateOrNull(end);
        return (from == null || !from.isAfter(periodEnd)) && (to == null || !to.isBefore(periodStart));
    }

    // ---------------------------------------------------------------- numbers

    /**
     * The amount of a text with a decimal comma or point and any spaces; zero for blank text.
     *
     * @throws NumberFormatException when the text is no number
     */
    public static BigDecimal getBigDecimalOrZero(String text) {
        return StringUtils.isBlank(text) ? BigDecimal.ZERO : parseNumber(text);
    }

    /**
     * The number of a text with a decimal comma or point and any spaces.
     *
     * @throws NumberFormatException when the text is blank or no number
     */
    public static BigDecimal parseNumber(String text) {
        return new BigDecimal(StringUtils.defaultString(replaceSpaceInNumber(text)).replace(',', '.'));
    }

    /**
     * The whole number of a text with any spaces.
     *
     * @throws NumberFormatException when the text is blank or no whole number
     */
    public static Long getInteger(String text) {
        return Long.valueOf(StringUtils.defaultString(replaceSpaceInNumber(text)));
    }

    /**
     * Two decimals after a comma, no grouping, e.g. "1234,50"; empty text for null.
     */
    public static String numberToString(BigDecimal number) {
        return number == null ? "" : getNumberFormat().format(number);
    }

    /**
     * Format of amounts: two decimals after a comma, no grouping (a new instance each call).
     */
    public static NumberFormat getNumberFormat() {
        DecimalFormat format = new DecimalFormat("0.00", symbols());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * Format of whole amounts, no grouping (a new instance each call).
     */
    public static NumberFormat getIntegerNumberFormat() {
        DecimalFormat format = new DecimalFormat("0", symbols());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private static DecimalFormatSymbols symbols() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setMinusSign('-');
        return symbols;
    }

    /**
     * The text without spaces (including no-break spaces), as typed group separators; null stays
     * null.
     */
    public static String replaceSpaceInNumber(String text) {
        return text == null ? null : text.replaceAll("[\\s\\u00A0\\u2007\\u202F]", "");
    }

    // ---------------------------------------------------------------- letters

    /**
     * Cyrillic letters that look like Latin ones become Latin (insurance numbers, UNP, documents).
     */
    public static String toLatin(String text) {
        return StringUtils.replaceChars(text, CYRILLIC, LATIN);
    }

    /**
     * Latin letters that look like Cyrillic ones become Cyrillic (names).
     */
    public static String toCyrillic(String text) {
        return StringUtils.replaceChars(text, LATIN, CYRILLIC);
    }

    /**
     * Upper case with look-alike Latin letters made Cyrillic.
     */
    public static String replaceOnUpperCyrillic(String text) {
        return text == null ? null : toCyrillic(text.toUpperCase());
    }

    public static String valueToUpperCase(String text) {
        return text == null ? null : text.toUpperCase();
    }

    /**
     * "Фамилия Имя Отчество" as "Фамилия И.О."; blank text gives an empty one.
     */
    public static String getShortName(String fullName) {
        if (StringUtils.isBlank(fullName)) {
            return "";
        }
        String[] parts = fullName.trim().split("[\\s.]+");
        StringBuilder result = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length && i < 3; i++) {
            result.append(i == 1 ? " " : "").append(parts[i].charAt(0)).append('.');
        }
        return result.toString();
    }

    // ---------------------------------------------------------------- checks

    /**
     * Whether the text is no insurance (identification) number: 7 digits, a letter, 3 digits,
     * 2 letters and a digit, e.g. "3010190A001PB1".
     */
    public static boolean isNotValidCln(String cln) {
        return cln == null || !CLN.matcher(cln.trim()).matches();
    }

    /**
     * Note the naming: true means the name is NOT valid. A valid name is Cyrillic words (Belarusian
     * letters included) joined by a space, hyphen or apostrophe.
     */
    public static boolean isValidName(String name) {
        return name == null || !NAME.matcher(name.trim()).matches();
    }

    /**
     * Note the naming: true means the UNP is NOT valid. A valid UNP is 9 digits, or 2 letters and
     * 7 digits (look-alike Cyrillic letters taken as Latin), and is not the UNPF typed again.
     */
    public static boolean isValidUnp(String unp, String unpf) {
        String value = toLatin(StringUtils.trimToEmpty(unp)).toUpperCase();
        return !UNP.matcher(value).matches() || value.equals(StringUtils.trimToEmpty(unpf));
    }

    /**
     * Note the naming: true means the UNPF is NOT valid. A valid UNPF is 9 digits.
     */
    public static boolean isValidUnpf(String unpf) {
        return unpf == null || !UNPF.matcher(unpf.trim()).matches();
    }

    /**
     * Whether the text is no phone number: digits with an optional leading "+", spaces, brackets
     * and hyphens, 5 to 12 digits in all.
     */
    public static boolean isNotValidPhone(String phone) {
        if (phone == null || !PHONE.matcher(phone.trim()).matches()) {
            return true;
        }
        int digits = phone.replaceAll("\\D", "").length();
        return digits < 5 || digits > 12;
    }

    // ---------------------------------------------------------------- lists

    /**
     * The list cut into consecutive new lists of at most size elements.
     */
    public static <P> List<List<P>> listSplitter(List<P> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        List<List<P>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
