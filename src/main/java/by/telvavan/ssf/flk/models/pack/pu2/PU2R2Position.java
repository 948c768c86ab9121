package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A period in a position of section 2 of PU-2 (table second_pu_r2_position).
 */
@Getter
@Setter
public class PU2R2Position extends CommonObject {

    private Integer pu2R2Id;
    private HireInfo hireInfo = new HireInfo();
    private DimissalInfo dimissalInfo = new DimissalInfo();

    /**
     * True when neither the hire nor the dismissal is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return (hireInfo == null || hireInfo.isEmpty()) && (dimissalInfo == null || dimissalInfo.isEmpty());
    }
}
