/*
 * Holds a container name, UNP, UNPF and an attribute certificate. Lombok @Data generates the
 * accessors, equals and hashCode, and both string methods yield identical text.
 */
package by.telvavan.dpu.jce;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import lombok.Data;

@Data
public class JceCertWrapper {

    public String toStringFormat() {
        return containerName + " УНП: " + unp + " | " + "УНПФ: " + unpf;
    }

    @Override
    public String toString() {
        return containerName + " УНП: " + unp + " | " + "УНПФ: " + unpf;
    }

    private String containerName;
    private String unpf;
    private String unp;
    private X509AttributeCertificate x509AttributeCertificates;

}
