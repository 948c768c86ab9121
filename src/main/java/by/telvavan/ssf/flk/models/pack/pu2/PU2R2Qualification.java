package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A qualification assigned in a position of section 2 of PU-2. positionCode is the code of the
 * position, stamped for the print.
 */
@Getter
@Setter
public class PU2R2Qualification extends CommonObject {

    private Integer pu2R2Id;
    private String positionCode;
    private QualificationCategory qualificationCategory = new QualificationCategory();
    private StatesQualificationCategory statesQualificationCategory = new StatesQualificationCategory();

    /**
     * True when neither the assignment nor the qualification is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return (qualificationCategory == null || qualificationCategory.isEmpty())
                && (statesQualificationCategory == null || statesQualificationCategory.isEmpty());
    }
}
