package by.telvavan.ssf.flk.models.pack.pu3.types;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * A PU-3 activity code as the record holds it, any text (e.g. "12/3"). Equal by the code, written to JSON as the code.
 */
@EqualsAndHashCode
public class TypeActivityEx {

    private final String value;

    public TypeActivityEx(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
