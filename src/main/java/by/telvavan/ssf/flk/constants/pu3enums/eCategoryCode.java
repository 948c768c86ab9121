package by.telvavan.ssf.flk.constants.pu3enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * PU-3 insured categories that have their own rules; name is the category code.
 */
@Getter
@RequiredArgsConstructor
public enum eCategoryCode {
    K10("10");

    private final String name;
}
