package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Derivative codes (last segment DD of the position code GGGG-III-TT-C-DD) of clerks' positions,
 * category 02. toString is the combo text; its only digits are the code.
 */
@Getter
@RequiredArgsConstructor
public enum DerivationCodes {
    D00("00", "основная должность"),
    D01("01", "ведущий"),
    D02("02", "главный"),
    D03("03", "старший"),
    D04("04", "заместитель"),
    D05("05", "помощник");

    private final String code;
    private final String description;

    @Override
    public String toString() {
        return code + " - " + description;
    }
}
