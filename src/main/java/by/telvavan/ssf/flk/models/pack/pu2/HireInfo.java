package by.telvavan.ssf.flk.models.pack.pu2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * The hire part of a period: date, order and codes. Dates are text.
 */
@Data
public class HireInfo {

    private String employmentDate;
    private String orderDate;
    private String orderNumber;
    private String partTimeJobCode;
    private String laborActivityCode;

    /**
     * True when nothing is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(employmentDate, orderDate, orderNumber, partTimeJobCode, laborActivityCode);
    }
}
