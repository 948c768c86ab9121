// Stand-in for the crypto wrapper's view of a user certificate (by.telvavan.jce.domain): the fields the
// signature panels show, read from the subject and validity of an X.509 certificate.
package by.telvavan.jce.domain;

import by.telvavan.jce.cert.AvOIDS;

import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

@Getter
@AllArgsConstructor
public class UserCertificate {
    /** Organization (O). */
    private final String vwname;
    /** УНП, "" when the subject has none. */
    private final String cwunp;
    /** Position (T). */
    private final String vwpos;
    /** Full name of the holder (CN). */
    private final String vfio;
    private final Date dfrom;
    private final Date dto;

    public static UserCertificate of(X509Certificate certificate) {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        return new UserCertificate(value(subject, BCStyle.O), value(subject, new ASN1ObjectIdentifier(AvOIDS.PAYER_UNP.getKey())),
                value(subject, BCStyle.T), value(subject, BCStyle.CN), certificate.getNotBefore(), certificate.getNotAfter());
    }

    private static String value(X500Name name, ASN1ObjectIdentifier oid) {
        RDN[] rdns = name.getRDNs(oid);
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }
}
