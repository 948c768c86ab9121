package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A ground of dismissal, valid from startDate to endDate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DimissCause {

    private Integer id;
    private String code;
    private String article;
    private String cause;
    private String startDate;
    private String endDate;
}
