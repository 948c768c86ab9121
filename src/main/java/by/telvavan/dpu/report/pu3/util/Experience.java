package by.telvavan.dpu.report.pu3.util;

import lombok.Data;

/**
 * One experience period as printed in the PU3 report; dates are already formatted.
 */
@Data
public class Experience {

    /**
     * Activity code.
     */
    private String vidd;
    private String dfrom;
    private String dto;
    /**
     * Indicator.
     */
    private String dop1;
    /**
     * Days (dn).
     */
    private String dop2;
}
