package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A part-time job of the older PU-2 layout.
 */
@Getter
@Setter
public class PartTimeInfo extends CommonObject {

    private Integer secondPuId;
    private String positionCode;
    private HireInfo hireInfo = new HireInfo();
    private DimissalInfo dimissalInfo = new DimissalInfo();
}
