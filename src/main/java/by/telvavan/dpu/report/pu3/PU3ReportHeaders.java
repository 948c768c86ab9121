/*
 * Holds the text form of a report's header values: a type plus four sums named like the BigDecimal
 * totals in PU3Calculate. Lombok @Data supplies equals, hashCode and toString, and the
 * hand-written accessors take the place of the ones Lombok would otherwise generate.
 */
package by.telvavan.dpu.report.pu3;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class PU3ReportHeaders {
    /**
     * Unlike the sums, type has no initial value and reads as null until it is set.
     */
    private String type;
    /**
     * The four sums start as empty strings, so an unset sum reads as "" rather than null.
     */
    private String paymentSum = "";
    private String aidSum = "";
    private String insPaidContribSum = "";
    private String insPayPercentsum = "";


    public String getType() {
        return type;
    }

    public String getPaymentSum() {
        return paymentSum;
    }

    public String getAidSum() {
        return aidSum;
    }

    public String getInsPaidContribSum() {
        return insPaidContribSum;
    }

    public String getInsPayPercentsum() {
        return insPayPercentsum;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPaymentSum(String paymentSum) {
        this.paymentSum = paymentSum;
    }

    public void setAidSum(String aidSum) {
        this.aidSum = aidSum;
    }

    public void setInsPaidContribSum(String insPaidContribSum) {
        this.insPaidContribSum = insPaidContribSum;
    }

    public void setInsPayPercentsum(String insPayPercentsum) {
        this.insPayPercentsum = insPayPercentsum;
    }
}
