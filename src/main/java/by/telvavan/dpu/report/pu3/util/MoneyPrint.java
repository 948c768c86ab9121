/*
 * Carries fourteen string values under short field names, with nothing but getters and setters:
 * vip and its four numbered variants, the vzn and pay fields, dtar and the tar fields. No field
 * has a default, so every value reads as null until its setter runs. Lombok @Data,
 * @EqualsAndHashCode and @ToString add value equality and a string form over the fields. Because
 * every getter and setter is written out by hand, Lombok generates only the methods that are
 * missing.
 */
package by.telvavan.dpu.report.pu3.util;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class MoneyPrint {

    /**
     * The fields vip, vznp, vzns, vznw, payw and payp share their names with Money getters that
     * PU3CalculateService reads as BigDecimal amounts, while this class keeps them as text.
     */
    private String vip;
    private String vip2;
    private String vip3;
    private String vip4;
    private String vip5;
    private String vznp;
    private String vzns;
    private String vznw;
    private String payw;
    private String payp;
    private String dtar;
    private String tarp;
    private String tarw;
    private String tars;

    /**
     * equals and hashCode take every field into account, so two instances that differ in any one
     * value are not equal.
     */
    public String getVip() {
        return vip;
    }

    public String getVip2() {
        return vip2;
    }

    public String getVip3() {
        return vip3;
    }

    public String getVip4() {
        return vip4;
    }

    public String getVip5() {
        return vip5;
    }

    public String getVznp() {
        return vznp;
    }

    public String getVzns() {
        return vzns;
    }

    public String getVznw() {
        return vznw;
    }

    public String getPayw() {
        return payw;
    }

    public String getPayp() {
        return payp;
    }

    public String getDtar() {
        return dtar;
    }

    public String getTarp() {
        return tarp;
    }

    public String getTarw() {
        return tarw;
    }

    public String getTars() {
        return tars;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setVip2(String vip2) {
        this.vip2 = vip2;
    }

    public void setVip3(String vip3) {
        this.vip3 = vip3;
    }

    public void setVip4(String vip4) {
        this.vip4 = vip4;
    }

    public void setVip5(String vip5) {
        this.vip5 = vip5;
    }

    public void setVznp(String vznp) {
        this.vznp = vznp;
    }

    public void setVzns(String vzns) {
        this.vzns = vzns;
    }

    public void setVznw(String vznw) {
        this.vznw = vznw;
    }

    public void setPayw(String payw) {
        this.payw = payw;
    }

    public void setPayp(String payp) {
        this.payp = payp;
    }

    public void setDtar(String dtar) {
        this.dtar = dtar;
    }

    public void setTarp(String tarp) {
        this.tarp = tarp;
    }

    public void setTarw(String tarw) {
        this.tarw = tarw;
    }

    public void setTars(String tars) {
        this.tars = tars;
    }
}
