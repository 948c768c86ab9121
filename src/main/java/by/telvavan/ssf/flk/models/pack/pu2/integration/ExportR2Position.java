package by.telvavan.ssf.flk.models.pack.pu2.integration;

import lombok.Data;

/**
 * A period in a position in the PU-2 file.
 */
@Data
public class ExportR2Position {

    private String dfr3;
    private String dpr31;
    private String npr31;
    private String kod;
    private String dto3;
    private String dpr32;
    private String npr32;
    private String koduv3;
}
