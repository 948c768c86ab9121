// Stand-in for the crypto provider's Base64 helper (by.peltelin.util), written for this build.
package by.peltelin.util;

public final class Base64 {

    private Base64() {
    }

    /**
     * Standard Base64 on one line, with no line breaks, so the text fits an HTTP header.
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
