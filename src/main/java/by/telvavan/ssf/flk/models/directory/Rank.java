package by.telvavan.ssf.flk.models.directory;

import lombok.Data;

/**
 * A rank of the ranks directory; rows without an index code head a group.
 */
@Data
public class Rank {

    private String indexCode;
    private String code;
    private String rank;
    private String startDate;
    private String endDate;
}
