package by.telvavan.ssf.flk.models.inner.pu3;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The PU-3 file: the header of the pack and one entry per person with the payments by month and
 * the periods by kind of activity. Dates are text dd/MM/yyyy.
 */
@Data
public class ThirdPuJsonDto {

    private String forma;
    private String ver;
    private String pck;
    private String plat;
    private String tel;
    private String unp;
    private String unpf;
    private Integer year;
    private Integer kv;
    private Integer type;
    private String ddoc;
    private List<Person> data = new ArrayList<>();

    /**
     * A person: insurance number, names, category (kzl) and the contract (ndog, ddog).
     */
    @Data
    public static class Person {
        private String ils;
        private String fzl;
        private String izl;
        private String ozl;
        private String kzl;
        private String ndog;
        private String ddog;
        private List<Month> payments = new ArrayList<>();
        private List<Activity> experience = new ArrayList<>();
    }

    /**
     * The values of a month and its rows of money.
     */
    @Data
    public static class Month {
        private Integer month;
        private String minzp;
        private BigDecimal soc1;
        private BigDecimal soc2;
        private BigDecimal soc3;
        private List<Sum> money = new ArrayList<>();
    }

    /**
     * A row of money of a month.
     */
    @Data
    public static class Sum {
        private BigDecimal vip;
        private BigDecimal vip2;
        private BigDecimal vip3;
        private BigDecimal vip4;
        private BigDecimal vip5;
        private BigDecimal vznp;
        private BigDecimal vzns;
        private BigDecimal vznw;
        private BigDecimal payp;
        private BigDecimal payw;
        private BigDecimal tarp;
        private BigDecimal tars;
        private BigDecimal tarw;
        private String dtar;
    }

    /**
     * A period of a kind of activity: code (vidd), dates, indicator (dop1), dn (dop2), okpd.
     */
    @Data
    public static class Activity {
        private String vidd;
        private String dfrom;
        private String dto;
        private String dop1;
        private String dop2;
        private String okpd;
    }
}
