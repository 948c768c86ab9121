package by.telvavan.ssf.flk.models.directory;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A name of a subdivision, entered by the payer.
 */
@Getter
@Setter
public class SubdivisionName extends CommonObject {

    private String nameSubdivision;
}
