package by.telvavan.ssf.flk.models.pack.pu2.integration;

import lombok.Data;

/**
 * A hire and dismissal of section 1 in the PU-2 file.
 */
@Data
public class ExportHireDismissInfo {

    private String dfr1;
    private String dpr11;
    private String npr11;
    private String sovm;
    private String dto1;
    private String koduv1;
    private String dpr12;
    private String npr12;
}
