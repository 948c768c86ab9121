package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Qualification category of a clerk's position (segment C of the position code). The description
 * starts with the code digit, which the forms take back from it.
 */
@Getter
@RequiredArgsConstructor
public enum QualificationCategoryDescription {
    Q1("1", "1 - высшая квалификационная категория"),
    Q2("2", "2 - первая квалификационная категория"),
    Q3("3", "3 - вторая квалификационная категория"),
    Q4("4", "4 - без квалификационной категории");

    private final String code;
    private final String description;
}
