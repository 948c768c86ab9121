// Stand-in for the crypto wrapper's signature check result (by.telvavan.jce.domain).
package by.telvavan.jce.domain;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class SignVerifyResult {
    private final UserCertificate userCertificate;
    /** Null when the signature carries no attribute certificate. */
    private final AttributeCertificate attributeCertificate;
    private final Date signGeneration;
    private final Boolean validSignature;
    private final Boolean validCertificate;
    /** Why the certificate is not valid; null when it is. */
    private final String messageResult;
}
