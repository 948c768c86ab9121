package by.telvavan.ssf.flk.models.pack.pz.body;

import lombok.Data;

/**
 * A block of amounts of the explanatory note; each block fills the subset of the amounts its row
 * has.
 */
@Data
public class Money4Fund {

    private String vpl;
    private String bln;
    private String wst;
    private String vzn;
    private String upl;
}
