/*
 * Holds the four totals that PU3CalculateService.calculate computes, each stored at two decimal
 * places. Every total starts at BigDecimal.ZERO, so a fresh instance reports zero rather than
 * null.
 */
package by.telvavan.dpu.report.pu3.util;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class PU3Calculate {
    /**
     * calculate sets all four totals through the setters. A caller that passes null to a setter
     * leaves that total null.
     */
    private BigDecimal paymentSum = BigDecimal.ZERO;
    private BigDecimal aidSum = BigDecimal.ZERO;
    private BigDecimal insPaidContribSum = BigDecimal.ZERO;
    private BigDecimal insPayPercentsum = BigDecimal.ZERO;


    public BigDecimal getPaymentSum() {
        return paymentSum;
    }

    public BigDecimal getAidSum() {
        return aidSum;
    }

    public BigDecimal getInsPaidContribSum() {
        return insPaidContribSum;
    }

    public BigDecimal getInsPayPercentsum() {
        return insPayPercentsum;
    }

    public void setPaymentSum(BigDecimal paymentSum) {
        this.paymentSum = paymentSum;
    }

    public void setAidSum(BigDecimal aidSum) {
        this.aidSum = aidSum;
    }

    public void setInsPaidContribSum(BigDecimal insPaidContribSum) {
        this.insPaidContribSum = insPaidContribSum;
    }

    public void setInsPayPercentsum(BigDecimal insPayPercentsum) {
        this.insPayPercentsum = insPayPercentsum;
    }
}
