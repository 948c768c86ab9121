// Stand-in for the crypto provider's X.509 attribute certificate (by.peltelin.crypto.x509): it holds the
// DER encoding of an RFC 5755 attribute certificate made by the stand-in provider folder (stubs/avjceprov).
package by.peltelin.crypto.x509;

public class X509AttributeCertificate {

    private final byte[] encoded;

    public X509AttributeCertificate(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
