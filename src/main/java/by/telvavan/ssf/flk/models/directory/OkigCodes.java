package by.telvavan.ssf.flk.models.directory;

import lombok.Data;

/**
 * A position code prefix built from an okig row, "group-index-type" and its rank or category list.
 */
@Data
public class OkigCodes {

    private String code;
    private String name;
    private String startDate;
    private String endDate;
}
