package by.telvavan.ssf.flk.models.pack.pu1;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Sex of a person as it is stored and written: "М" or "Ж".
 */
public enum eSex {
    MALE("М"),
    FEMALE("Ж");

    private final String name;

    eSex(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }
}
