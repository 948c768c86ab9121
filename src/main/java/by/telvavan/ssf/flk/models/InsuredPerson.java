/*
 * Holds one entry of the insured persons directory read from JSON; unknown properties are skipped,
 * so extra input fields don't fail the read.
 */
package by.telvavan.ssf.flk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of the insured persons directory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class InsuredPerson {

    private Integer id;
    private String insuranceNumber;
    private String lastName;
    private String firstName;
    private String middleName;
}
