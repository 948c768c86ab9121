package by.telvavan.ssf.flk.models.pack.pu3;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of payments of a month (table third_pu_payments). minzp and soc1 to soc3 repeat the
 * values of the month.
 */
@Getter
@Setter
public class Money extends CommonObject {

    private Integer month;
    private Integer thirdPuId;
    private String minzp;
    private BigDecimal soc1;
    private BigDecimal soc2;
    private BigDecimal soc3;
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
    /**
     * The date the tariff changed.
     */
    private String dtar;

    /**
     * True when the row belongs to a month and holds a value.
     */
    @JsonIgnore
    public boolean isValid() {
        return month != null && (StringUtils.isNotBlank(minzp) || StringUtils.isNotBlank(dtar)
                || Stream.of(soc1, soc2, soc3, vip, vip2, vip3, vip4, vip5, vznp, vzns, vznw, payp, payw, tarp, tars, tarw)
                .anyMatch(Objects::nonNull));
    }

    /**
     * Clears every value; the id and the month stay.
     */
    public void cleanData() {
        minzp = null;
        soc1 = null;
        soc2 = null;
        soc3 = null;
        vip = null;
        vip2 = null;
        vip3 = null;
        vip4 = null;
        vip5 = null;
        vznp = null;
        vzns = null;
        vznw = null;
        payp = null;
        payw = null;
        tarp = null;
        tars = null;
        tarw = null;
        dtar = null;
    }
}
