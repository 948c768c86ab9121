/*
 * Lombok @Data response model holding a numeric status, an error text, certificate identifiers, a
 * return URL and a list of attribute certificate entries, with accessors, equals, hashCode and
 * toString generated for each class.
 */
package by.telvavan.dpu.model.usd;

import java.util.List;

import lombok.Data;

@Data
public class ResponseUsd {
    private Integer status;
    private String error;
    private CertInfo certInfo;
    private String returnUrl;
    private List<AttrCerts> attrCerts;

    @Data
    public static class CertInfo {
        private String keyId;
        private String personalNumber;
        private String unp;
    }

    @Data
    public static class AttrCerts {
        private String authorityKeyIdentifier;
        private String hash;
        private String serialHex;
        private String status;
        private String attributeValue;
    }
}
