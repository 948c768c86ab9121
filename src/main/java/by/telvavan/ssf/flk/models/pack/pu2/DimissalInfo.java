package by.telvavan.ssf.flk.models.pack.pu2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The dismissal part of a period: date, ground and order. Dates are text.
 */
@Data
public class DimissalInfo {

    private String dismissDate;
    private String dismissGroundsCode;
    private String orderDate;
    private String orderNumber;

    /**
     * True when nothing is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(dismissDate, dismissGroundsCode, orderDate, orderNumber);
    }
}
