// Stand-in for the crypto wrapper's OS check (by.telvavan.jce.condition), written for this build.
package by.telvavan.jce.condition;

public final class OSValidator {

    private OSValidator() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
