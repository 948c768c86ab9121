package by.telvavan.ssf.flk.models.pack.pz;

import lombok.Getter;
import lombok.Setter;

/**
 * The title of the explanatory note: pack name (number), payer (name), date (datee, yyyy-MM-dd),
 * doctype (0 cancelling, 1 other) and whether the payer has a debt.
 */
@Getter
@Setter
public class Title {

    private String number;
    private String name;
    private String datee;
    private Byte doctype;
    private String unp;
    private String unpf;
    private Integer year;
    private Byte debt = 0;
}
