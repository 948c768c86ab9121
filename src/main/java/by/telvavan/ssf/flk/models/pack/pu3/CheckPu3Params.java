package by.telvavan.ssf.flk.models.pack.pu3;

import by.telvavan.ssf.flk.models.directory.experience.Staff;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the PU-3 checks need besides the pack: the payer's staff with their periods, its htp
 * parameter and whether the experience is checked.
 */
@Getter
@Setter
public class CheckPu3Params {

    private List<Staff> staffList;
    private String htpParam;
    private boolean checkExp;
}
