package by.telvavan.dpu.constants;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Values of the PU3 form shared by the editor, the import and the check.
 */
public final class Pu3Constants {

    /**
     * Salary file, relative to the working directory: one "YYYY=M=avg=min" line per month. The
     * directory service writes it, the PU3 check reads it.
     */
    public static final String SALARY_PATH = "dll" + File.separator + "salary.txt";

    /**
     * Activity codes (eTypeActivity values) whose indicator and days are not filled in: the
     * editor disables both fields and the import clears them. The fund's list of these codes is
     * not in the program, so it is empty until it is supplied.
     */
    public static final Collection<String> CODES = Collections.emptySet();

    /**
     * Activity codes whose indicator must be a number from 1 to 15 and whose days are not filled
     * in. The fund's list is not in the program, so it is empty until it is supplied.
     */
    public static final Collection<String> UNIQ_PU3_CODES = Collections.emptySet();

    private Pu3Constants() {
    }
}
