package by.telvavan.ssf.flk.models.directory;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A name of a position with its code, entered by the payer.
 */
@Getter
@Setter
public class NameRank extends CommonObject {

    private String code;
    private String name;
}
