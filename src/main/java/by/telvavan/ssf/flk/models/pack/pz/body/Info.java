package by.telvavan.ssf.flk.models.pack.pz.body;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the correction list (row 4, table third_pu_explanatory_fond): the amounts of a year.
 * The id and the delete mark belong to the database and are not written to files.
 */
@Getter
@Setter
public class Info {

    @JsonIgnore
    private Integer id;
    private Integer year;
    private String upl;
    private String bln;
    private String vpl;
    private String vzn;
    private String wst;
    /**
     * Marked rows are deleted on the next save.
     */
    @JsonIgnore
    private boolean delete;
}
