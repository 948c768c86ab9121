// Stand-in for the crypto wrapper's attribute certificate entry (by.telvavan.jce.domain): the encoded
// certificate together with the values read from it.
package by.telvavan.jce.domain;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FullAttributeCertificate {
    private final X509AttributeCertificate x509AttributeCertificate;
    private final AttributeCertificate attributeCertificate;
}
