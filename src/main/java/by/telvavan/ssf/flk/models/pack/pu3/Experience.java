package by.telvavan.ssf.flk.models.pack.pu3;

import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.pack.CommonObject;
import by.telvavan.ssf.flk.models.pack.pu3.types.TypeActivityEx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A period of a kind of activity of a PU-3 record (table third_pu_experience). Dates are text.
 */
@Getter
@Setter
public class Experience extends CommonObject {

    /**
     * Any code, also one that is no eTypeActivity value (e.g. "12/3"); written to JSON as it is.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty("activityCode")
    private String activityCode;
    private String startDate;
    private String endDate;
    private String indicator;
    private String dn;
    private String okpd;
    private Integer thirdPuId;

    /**
     * The kind of activity of the code, null when the code is none of them.
     */
    @JsonIgnore
    public eTypeActivity getActivityCode() {
        return Arrays.stream(eTypeActivity.values()).filter(t -> t.getValue().equals(activityCode)).findFirst().orElse(null);
    }

    /**
     * The code as it is, never null.
     */
    @JsonIgnore
    public TypeActivityEx getActivityCodeEx() {
        return new TypeActivityEx(activityCode);
    }

    /**
     * True when nothing is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(activityCode, startDate, endDate, indicator, dn, okpd);
    }
}
