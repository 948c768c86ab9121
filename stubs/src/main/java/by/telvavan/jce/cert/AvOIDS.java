// Stand-in for the crypto wrapper's attribute OIDs (by.telvavan.jce.cert). The OIDs are the stand-in's own,
// under a UUID arc (2.25, ITU-T X.667); the stand-in provider folder writes them into its certificates.
package by.telvavan.jce.cert;

public enum AvOIDS {
    /**
     * УНПФ: the payer's registration number in the fund, carried by the attribute certificate.
     */
    FSZN_PAYER_REGISTRATION_NUMBER("2.25.194125359220760563464138799353807723118.1"),
    /**
     * УНП: the payer's tax number, carried by the user certificate's subject and the attribute certificate.
     */
    PAYER_UNP("2.25.194125359220760563464138799353807723118.2");

    private final String key;

    AvOIDS(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
