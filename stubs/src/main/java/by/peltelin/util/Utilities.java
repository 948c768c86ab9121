// Stand-in for the crypto provider's byte helpers (by.peltelin.util), written for this build.
package by.peltelin.util;

import java.util.HexFormat;

public final class Utilities {

    private Utilities() {
    }

    /**
     * Upper-case hex, two digits a byte: {0x00, 0x80} gives "0080".
     */
    public static String array2hex(byte[] array) {
        return HexFormat.of().withUpperCase().formatHex(array);
    }
}
