// Stand-in for the crypto wrapper's container entry (by.telvavan.jce.domain): one key container with its
// user certificate and the attribute certificates issued for it.
package by.telvavan.jce.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AllMixCertificate {
    private final String containerName;
    private final UserCertificate userCertificate;
    private final List<FullAttributeCertificate> listMixAttributeCertificate;
}
