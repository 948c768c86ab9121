package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Derivative codes (last segment DD of the position code GGGG-III-TT-C-DD) of workers'
 * professions, category 01. toString is the combo text; its only digits are the code.
 */
@Getter
@RequiredArgsConstructor
public enum DerivativeProfessionsCodes {
    P00("00", "основная профессия"),
    P01("01", "старший"),
    P02("02", "помощник");

    private final String code;
    private final String description;

    @Override
    public String toString() {
        return code + " - " + description;
    }
}
