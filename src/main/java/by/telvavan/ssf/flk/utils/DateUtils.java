package by.telvavan.ssf.flk.utils;

import java.time.LocalDate;

/**
 * Date texts of the printed forms.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * A stored date (any form StringDpuUtils accepts) as yyyy-MM-dd, which sorts as text; null for
     * blank or unparsable text.
     */
    public static String getDefaultLocalDateString(String date) {
        LocalDate localDate = StringDpuUtils.getLocalDateOrNull(date);
        return localDate == null ? null : localDate.toString();
    }
}
