/*
 * Carries one row of payment data as plain text: a month, a minimum wage code, payment and aid
 * sums, accrued and paid insurance contributions, contribution percentages and a fee change date.
 * Every field is a String with a matching getter and setter, and nothing is parsed, checked or
 * converted, so formatting and number handling rest with the code that fills or reads it. No field
 * has a default, so each reads as null until set.
 */
package by.telvavan.dpu.report.pu3.util;

public class Payments {
    /**
     * Kept as text with no range check, so any value is stored exactly as given.
     */
    private String month;
    private String minWageCode;
    /**
     * Sums are Strings, so adding or comparing them needs parsing first; plain string comparison
     * orders by characters, putting "9" after "10".
     */
    private String paymentSum;
    private String aidSum;
    private String insAccruedContribWorker;
    private String insAccruedContribPension;
    private String insAccruedContribSocial;
    private String insPaidContribWorker;
    private String insPaidContribPayer;
    /**
     * Percentages are stored as given; no link between them and the accrued amounts is computed or
     * enforced here.
     */
    private String insPayPercentWorker;
    private String insPayPercentPension;
    private String insPayPercentSocial;
    /**
     * Stored as text rather than a date type, so no date format is checked.
     */
    private String insuranceFeeCangeDate;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMinWageCode() {
        return minWageCode;
    }

    public void setMinWageCode(String minWageCode) {
        this.minWageCode = minWageCode;
    }

    public String getPaymentSum() {
        return paymentSum;
    }

    public void setPaymentSum(String paymentSum) {
        this.paymentSum = paymentSum;
    }

    public String getAidSum() {
        return aidSum;
    }

    public void setAidSum(String aidSum) {
        this.aidSum = aidSum;
    }

    public String getInsAccruedContribWorker() {
        return insAccruedContribWorker;
    }

    public void setInsAccruedContribWorker(String insAccruedContribWorker) {
        this.insAccruedContribWorker = insAccruedContribWorker;
    }

    public String getInsAccruedContribPension() {
        return insAccruedContribPension;
    }

    public void setInsAccruedContribPension(String insAccruedContribPension) {
        this.insAccruedContribPension = insAccruedContribPension;
    }

    public String getInsAccruedContribSocial() {
        return insAccruedContribSocial;
    }

    public void setInsAccruedContribSocial(String insAccruedContribSocial) {
        this.insAccruedContribSocial = insAccruedContribSocial;
    }

    public String getInsPaidContribWorker() {
        return insPaidContribWorker;
    }

    public void setInsPaidContribWorker(String insPaidContribWorker) {
        this.insPaidContribWorker = insPaidContribWorker;
    }

    public String getInsPaidContribPayer() {
        return insPaidContribPayer;
    }

    public void setInsPaidContribPayer(String insPaidContribPayer) {
        this.insPaidContribPayer = insPaidContribPayer;
    }

    public String getInsPayPercentWorker() {
        return insPayPercentWorker;
    }

    public void setInsPayPercentWorker(String insPayPercentWorker) {
        this.insPayPercentWorker = insPayPercentWorker;
    }

    public String getInsPayPercentPension() {
        return insPayPercentPension;
    }

    public void setInsPayPercentPension(String insPayPercentPension) {
        this.insPayPercentPension = insPayPercentPension;
    }

    public String getInsPayPercentSocial() {
        return insPayPercentSocial;
    }

    public void setInsPayPercentSocial(String insPayPercentSocial) {
        this.insPayPercentSocial = insPayPercentSocial;
    }

    public String getInsuranceFeeCangeDate() {
        return insuranceFeeCangeDate;
    }

    public void setInsuranceFeeCangeDate(String insuranceFeeCangeDate) {
        this.insuranceFeeCangeDate = insuranceFeeCangeDate;
    }
}
