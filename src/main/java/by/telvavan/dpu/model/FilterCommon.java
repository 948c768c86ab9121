package by.telvavan.dpu.model;

import lombok.Data;

/**
 * Criteria of the pack filter panel. A null or blank value matches every pack.
 */
@Data
public class FilterCommon {

    /**
     * Part of the pack's working name, compared case-insensitively.
     */
    private String name;
    private Integer year;
    private Integer quarter;
    /**
     * Compared with the name of the pack's subtype.
     */
    private String type;
    private String status;
}
