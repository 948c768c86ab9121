/*
 * Calls the static helpers of StringDpuUtils and DateUtils directly, with no service or pack. Each
 * check pairs good and bad input inside assertAll, so one failing case does not hide the others.
 */
package by.telvavan.ssf.flk.utils;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The format checks and conversions of StringDpuUtils and DateUtils, each on a good and a bad value.
 */
class FormatRulesTest {

    @Test
    void identifiersAndNames() {
        // isValidUnp flags a value equal to its second argument, as in the third case, as well as
        // the eight-digit value; the first case, which contains Cyrillic letters, passes. Among
        // phones, 12-34 fails, and so does a number containing letters.
        assertAll(
                () -> assertFalse(StringDpuUtils.isNotValidCln("3010190A001PB1")),
                () -> assertTrue(StringDpuUtils.isNotValidCln("3010190A001PB")),
                // the "isValid" checks answer true for an invalid value, as their callers read them
                () -> assertFalse(StringDpuUtils.isValidName("ІВАНОЎ-ПЕТРОВ")),
                () -> assertTrue(StringDpuUtils.isValidName("IVANOV")),
                () -> assertFalse(StringDpuUtils.isValidUnp("АВ1234567", "100000001")),
                () -> assertTrue(StringDpuUtils.isValidUnp("19000000", "100000001")),
                () -> assertTrue(StringDpuUtils.isValidUnp("100000001", "100000001")),
                () -> assertFalse(StringDpuUtils.isValidUnpf("100000001")),
                () -> assertTrue(StringDpuUtils.isValidUnpf("10000000A")),
                () -> assertFalse(StringDpuUtils.isNotValidPhone("+375 29 1234567")),
                () -> assertTrue(StringDpuUtils.isNotValidPhone("12-34")),
                () -> assertTrue(StringDpuUtils.isNotValidPhone("8029abc")));
    }

    @Test
    void datesInEveryStoredFormAndRanges() {
        LocalDate date = LocalDate.of(2020, 3, 5);
        // Slash, dot and ISO dates all parse to the same day, and 31/02/2020 gives null instead of
        // rolling over into March. An empty end in dateInRange leaves the range open, so
        // 05/03/2020 lies inside it, while an end of 04/03/2020 excludes that day.
        assertAll(
                () -> assertEquals(date, StringDpuUtils.getLocalDateOrNull("05/03/2020")),
                () -> assertEquals(date, StringDpuUtils.getLocalDateOrNull("05.03.2020")),
                () -> assertEquals(date, StringDpuUtils.getLocalDateOrNull("2020-03-05")),
                () -> assertNull(StringDpuUtils.getLocalDateOrNull("31/02/2020")),
                () -> assertEquals("05/03/2020", StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull("2020-03-05"))),
                () -> assertEquals("2020-03-05", StringDpuUtils.getStringDate("05.03.2020", true)),
                () -> assertNull(StringDpuUtils.getStringDate("5 марта", false)),
                () -> assertEquals("2020-03-05", DateUtils.getDefaultLocalDateString("05/03/2020")),
                () -> assertNull(DateUtils.getDefaultLocalDateString("2020-13-01")),
                () -> assertTrue(StringDpuUtils.dateInRange("01.01.2020", "", date)),
                () -> assertFalse(StringDpuUtils.dateInRange("01.01.2020", "04.03.2020", date)),
                () -> assertTrue(StringDpuUtils.rangeInRange("01/04/2024", null, "2-2024")),
                () -> assertFalse(StringDpuUtils.rangeInRange("01/04/2024", null, "1-2024")),
                () -> assertFalse(StringDpuUtils.rangeInRange(null, "31/12/2023", "-1-2024")));
    }

    @Test
    void amountsLettersAndNames() {
        // Spaces are dropped and a decimal comma is read, so 1 234,56 becomes 1234.56. A blank
        // string gives zero, but letters throw NumberFormatException. numberToString writes two
        // decimals with a comma. toLatin and toCyrillic swap look-alike letters, and getShortName
        // copes with a double space and gives an empty string for null. listSplitter cuts five
        // items into chunks of 2, 2 and 1.
        assertAll(
                () -> assertEquals(new BigDecimal("1234.56"), StringDpuUtils.getBigDecimalOrZero("1 234,56")),
                () -> assertEquals(BigDecimal.ZERO, StringDpuUtils.getBigDecimalOrZero(" ")),
                () -> assertThrows(NumberFormatException.class, () -> StringDpuUtils.getBigDecimalOrZero("12a")),
                () -> assertEquals(150L, StringDpuUtils.parseNumber("150,00").longValue()),
                () -> assertEquals("1234,50", StringDpuUtils.numberToString(new BigDecimal("1234.5"))),
                () -> assertEquals("3010190A001PB1", StringDpuUtils.toLatin("3010190А001РВ1")),
                () -> assertEquals("СЕМЕНОВ", StringDpuUtils.toCyrillic("CEMEHOB")),
                () -> assertEquals("Иванов И.И.", StringDpuUtils.getShortName("Иванов  Иван Иванович")),
                () -> assertEquals("", StringDpuUtils.getShortName(null)),
                () -> assertEquals(Arrays.asList(2, 2, 1), StringDpuUtils.listSplitter(Arrays.asList(1, 2, 3, 4, 5), 2)
                        .stream().map(java.util.List::size).collect(java.util.stream.Collectors.toList())));
    }
}
