package by.telvavan.ssf.flk.models;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A payer. Two objects of the same payer are equal by id, so a reloaded list finds the current
 * payer again.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Organization {

    @EqualsAndHashCode.Include
    private Integer id;
    private String name;
    private String unpFond;
    private String unpTax;
    private String phoneHrd;
    private String nameHrd;
    private String phoneAcc;
    private String nameAcc;
    private String headName;
    private String headPhone;
    private String htpParam = "";
    private boolean show4Fond;
    private boolean showSixthForm;
    private boolean showForIe;
    private boolean checkExp;
}
