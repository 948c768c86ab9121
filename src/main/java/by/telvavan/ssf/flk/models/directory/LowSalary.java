package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A code of the low salaries directory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class LowSalary {

    private String code;
    private String description;
}
