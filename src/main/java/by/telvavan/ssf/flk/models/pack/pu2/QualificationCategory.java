package by.telvavan.ssf.flk.models.pack.pu2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The assignment of a qualification: date and order. Dates are text.
 */
@Data
public class QualificationCategory {

    private String assignmentDate;
    private String orderDate;
    private String orderNumber;

    /**
     * True when nothing is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(assignmentDate, orderDate, orderNumber);
    }
}
