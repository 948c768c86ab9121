package by.telvavan.ssf.flk.models.pack.pu2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The qualification assigned: discharge, category, work class, civil servant class.
 */
@Data
public class StatesQualificationCategory {

    private String discharge;
    private String category;
    private String workClass;
    private String civilServantClass;

    /**
     * True when nothing is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(discharge, category, workClass, civilServantClass);
    }
}
