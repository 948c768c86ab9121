/*
 * Holds one set of insurance percentage strings, a fee change date and a month as plain text.
 * isNotEmpty, equals and hashCode all look only at the three percentages and the change date, so
 * month never affects emptiness or identity. toString prints the percentages and the month but
 * leaves out the change date.
 */
package by.telvavan.dpu.report.pu3.util;

import java.util.Objects;

import static org.apache.commons.lang3.StringUtils.isEmpty;

public class ShortPayments {
    private String insPayPercentWorker;
    private String insPayPercentPension;
    private String insPayPercentSocial;
    private String insuranceFeeCangeDate;
    private String month;

    @Override
    public String toString() {
        return "ShortPayments{" +
            "insPayPercentWorker='" + insPayPercentWorker + '\'' +
            ", insPayPercentPension='" + insPayPercentPension + '\'' +
            ", insPayPercentSocial='" + insPayPercentSocial + '\'' +
            ", month='" + month + '\'' +
            '}';
    }

    /**
     * True when any percentage or the change date is non-empty; a record with only a month set
     * counts as empty.
     */
    public boolean isNotEmpty() {
        return !isEmpty(insPayPercentWorker) ||
            !isEmpty(insPayPercentPension) ||
            !isEmpty(insPayPercentSocial) ||
            !isEmpty(insuranceFeeCangeDate);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ShortPayments)) {
            return false;
        }

        ShortPayments shortPayments = (ShortPayments) o;

        // Month is left out, so two records that differ only in month are equal, which matches
        // hashCode.
        return    Objects.equals(shortPayments.getInsPayPercentWorker(),   insPayPercentWorker)    &&
                  Objects.equals(shortPayments.getInsPayPercentPension(),  insPayPercentPension)   &&
                  Objects.equals(shortPayments.getInsPayPercentSocial(),   insPayPercentSocial)    &&
                  Objects.equals(shortPayments.getInsuranceFeeCangeDate(), insuranceFeeCangeDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(insPayPercentWorker, insPayPercentPension, insPayPercentSocial, insuranceFeeCangeDate);
    }

    public String getInsPayPercentWorker() {
        return insPayPercentWorker;
    }

    public String getInsPayPercentPension() {
        return insPayPercentPension;
    }

    public String getInsPayPercentSocial() {
        return insPayPercentSocial;
    }

    public String getInsuranceFeeCangeDate() {
        return insuranceFeeCangeDate;
    }

    public String getMonth() {
        return month;
    }

    public void setInsPayPercentWorker(final String insPayPercentWorker) {
        this.insPayPercentWorker = insPayPercentWorker;
    }

    public void setInsPayPercentPension(final String insPayPercentPension) {
        this.insPayPercentPension = insPayPercentPension;
    }

    public void setInsPayPercentSocial(final String insPayPercentSocial) {
        this.insPayPercentSocial = insPayPercentSocial;
    }

    public void setInsuranceFeeCangeDate(final String insuranceFeeCangeDate) {
        this.insuranceFeeCangeDate = insuranceFeeCangeDate;
    }

    public void setMonth(final String month) {
        this.month = month;
    }
}
