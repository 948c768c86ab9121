package by.telvavan.ssf.flk.models.pack.pu3;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * The payments of one month: the values of the month and its rows of money. The id is that of the
 * first money row.
 */
@Getter
@Setter
public class Payments extends CommonObject {

    private Integer month;
    private Integer thirdPuId;
    private String minzp;
    private BigDecimal soc1;
    private BigDecimal soc2;
    private BigDecimal soc3;
    private List<Money> money = new ArrayList<>();

    @JsonIgnore
    public BigDecimal getSoc1OrZero() {
        return soc1 == null ? BigDecimal.ZERO : soc1;
    }

    @JsonIgnore
    public BigDecimal getSoc2OrZero() {
        return soc2 == null ? BigDecimal.ZERO : soc2;
    }

    @JsonIgnore
    public BigDecimal getSoc3OrZero() {
        return soc3 == null ? BigDecimal.ZERO : soc3;
    }

    /**
     * True when the month or one of its money rows holds a value.
     */
    @JsonIgnore
    public boolean isNotEmpty() {
        return StringUtils.isNotBlank(minzp) || soc1 != null || soc2 != null || soc3 != null
                || (money != null && money.stream().anyMatch(Money::isValid));
    }

    /**
     * True for a month that holds a value.
     */
    @JsonIgnore
    public boolean isValid() {
        return month != null && isNotEmpty();
    }

    /**
     * Clears the values of the month, once its last money row was cleared.
     */
    public void fillEmpty() {
        minzp = null;
        soc1 = null;
        soc2 = null;
        soc3 = null;
    }
}
