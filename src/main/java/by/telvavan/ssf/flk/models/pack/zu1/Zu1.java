package by.telvavan.ssf.flk.models.pack.zu1;

import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A ZU-1 record (table zu1): a request for the average salary of an insured person for a sick
 * list (prMed 1) or another allowance. Dates are text.
 */
@Getter
@Setter
public class Zu1 extends AbstractPu {

    private Integer num;
    private Integer type = 1;
    private Integer prMed;
    private Integer prRel;
    private Integer prJoin;
    /**
     * The insurance number and the last, first and middle name.
     */
    private String ils;
    private String fzl;
    private String izl;
    private String ozl;
    /**
     * The number of the sick list.
     */
    private String numMed;
    private String dfromIns;
    private String dfromMed;
    private String dtoMed;
    private String ddog;
    private String ndog;
    private String requestUnpf;
    private String unpf;

    /**
     * What tells a record without an id from the others: the person and the sick list number.
     */
    @JsonIgnore
    public String getUnique() {
        return join(ils, fzl, izl, ozl, numMed);
    }

    @Override
    public String toString() {
        return join(ils, fzl, izl, ozl);
    }
}
