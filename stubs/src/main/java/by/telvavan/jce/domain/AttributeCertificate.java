// Stand-in for the crypto wrapper's view of an attribute certificate (by.telvavan.jce.domain): the payer's
// УНП and УНПФ read from the attributes of an RFC 5755 attribute certificate.
package by.telvavan.jce.domain;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.telvavan.jce.cert.AvOIDS;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.cert.X509AttributeCertificateHolder;

@Getter
@AllArgsConstructor
public class AttributeCertificate {
    private final String attrUnp;
    private final String attrUnpf;

    public static AttributeCertificate of(X509AttributeCertificate certificate) throws IOException {
        X509AttributeCertificateHolder holder = new X509AttributeCertificateHolder(certificate.getEncoded());
        return new AttributeCertificate(value(holder, AvOIDS.PAYER_UNP), value(holder, AvOIDS.FSZN_PAYER_REGISTRATION_NUMBER));
    }

    private static String value(X509AttributeCertificateHolder holder, AvOIDS oid) {
        Attribute[] attributes = holder.getAttributes(new ASN1ObjectIdentifier(oid.getKey()));
        return attributes.length == 0 ? "" : ((ASN1String) attributes[0].getAttrValues().getObjectAt(0)).getString();
    }
}
