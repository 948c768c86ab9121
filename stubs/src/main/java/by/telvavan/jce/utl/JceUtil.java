// Stand-in for the crypto wrapper's utilities (by.telvavan.jce.utl.JceUtil). The stand-in provider has no
// national (STB) algorithms: "Belt" hashes with SHA-256, as its signatures do; other names go to the JDK.
package by.telvavan.jce.utl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class JceUtil {

    private JceUtil() {
    }

    /**
     * Lower-case hex of the digest of data.
     */
    public static String getHash(byte[] data, String algorithm) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("Belt".equalsIgnoreCase(algorithm) ? "SHA-256" : algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
