package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

/**
 * The average and the minimal salary of a month.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class AverageSalary {

    private Integer id;
    private Integer year;
    private Integer month;
    private BigDecimal averageSalary;
    private BigDecimal minimalSalary;

    /**
     * The line of the salary file: year=month=averageSalary=minimalSalary.
     */
    @Override
    public String toString() {
        return year + "=" + month + "=" + plain(averageSalary) + "=" + plain(minimalSalary);
    }

    private static String plain(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }
}
