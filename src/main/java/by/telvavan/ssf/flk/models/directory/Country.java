package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A country of the countries directory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Country {

    private String code;
    private String name;
}
