package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * Section 1 of PU-2: a hire and its dismissal (table second_pu_hire_dismiss).
 */
@Getter
@Setter
public class HireDismissInfo extends CommonObject {

    private Integer secondPuId;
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
