/*
 * Prints a throwable's stack trace to standard error and returns true.
 */
package by.telvavan.dpu.exception;

public class ExceptionUtil {
    public static boolean printStackTrace(Throwable e) {
        e.printStackTrace();
        return true;
    }
}
