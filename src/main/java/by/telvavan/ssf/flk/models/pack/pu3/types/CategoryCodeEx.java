package by.telvavan.ssf.flk.models.pack.pu3.types;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * A PU-3 insured category code as the record holds it, e.g. "01". Equal by the code, written to JSON as the code.
 */
@EqualsAndHashCode
public class CategoryCodeEx {

    private final String name;

    public CategoryCodeEx(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }
}
