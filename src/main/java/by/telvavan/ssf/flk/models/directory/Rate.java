/*
 * Holds the pension, social and worker contribution rates as exact BigDecimal values with a note;
 * unknown JSON properties are ignored on read.
 */
package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The contribution rates: pension, social and worker part.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Rate {

    private Integer id;
    private BigDecimal pension;
    private BigDecimal social;
    private BigDecimal worker;
    private String note;
}
