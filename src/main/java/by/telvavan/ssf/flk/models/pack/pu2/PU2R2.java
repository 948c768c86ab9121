package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A position of section 2 of PU-2 (table second_pu_r2) with its periods and qualifications.
 */
@Getter
@Setter
public class PU2R2 extends CommonObject {

    private Integer pu2Id;
    /**
     * GGGG-III-TT-C-DD.
     */
    private String positionCode;
    private String namePosition;
    private String nameSubdivision;
    private String partTimeCode;
    private List<PU2R2Position> pu2R2Position = new ArrayList<>();
    private List<PU2R2Qualification> pu2R2Qualification = new ArrayList<>();

    /**
     * True when nothing is entered for the position, its periods and its qualifications.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(positionCode, namePosition, nameSubdivision, partTimeCode)
                && (pu2R2Position == null || pu2R2Position.stream().allMatch(PU2R2Position::isEmpty))
                && (pu2R2Qualification == null || pu2R2Qualification.stream().allMatch(PU2R2Qualification::isEmpty));
    }
}
