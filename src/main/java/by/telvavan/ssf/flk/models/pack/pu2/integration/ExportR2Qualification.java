package by.telvavan.ssf.flk.models.pack.pu2.integration;

import lombok.Data;

/**
 * A qualification in a position in the PU-2 file.
 */
@Data
public class ExportR2Qualification {

    private String dfr22;
    private String dpr22;
    private String npr22;
    private String rzrd;
    private String ktgr;
    private String kls;
    private String klsgos;
}
