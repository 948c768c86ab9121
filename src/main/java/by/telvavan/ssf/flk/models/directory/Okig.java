package by.telvavan.ssf.flk.models.directory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.Data;

/**
 * An entry of the okig directory (ОКРБ «Занятия»). Dates are text dd.MM.yyyy. Category (clerks)
 * and rank (workers) are "-" separated lists and start empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Okig {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private Integer id;
    private Integer groupCode;
    private String indexCode;
    private String type;
    private String category = "";
    private String rank = "";
    private String name;
    private String startDate;
    private String endDate;

    /**
     * The start date as a date, null when it is blank or not dd.MM.yyyy.
     */
    @JsonIgnore
    public LocalDate getStartDateToLocalDate() {
        if (startDate == null || startDate.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(startDate.trim(), DATE_FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Starts with "groupCode-indexCode", the code the position editor builds.
     */
    @Override
    public String toString() {
        return groupCode + "-" + indexCode + " " + name;
    }
}
