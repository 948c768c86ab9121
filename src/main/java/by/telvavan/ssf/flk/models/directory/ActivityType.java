package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A kind of activity of PU-3 (the eTypeActivity number, its code and description).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ActivityType {

    private Integer id;
    private String code;
    private String description;
}
