package by.telvavan.ssf.flk.constants.pu3enums;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Kind of activity in the PU-3 experience section. value is the code written to the form; number
 * is the id of the activity-type directory row (null: not offered in the directory).
 */
@Getter
@RequiredArgsConstructor
public enum eTypeActivity {
    VD01(1, "01", "Вид деятельности 01"),
    VD02(2, "02", "Вид деятельности 02"),
    VD03(3, "03", "Вид деятельности 03"),
    VD50(50, "50", "Вид деятельности 50"),
    VD87(87, "87", "Вид деятельности 87");

    private final Integer number;
    private final String value;
    private final String description;

    /**
     * Numbers of the activity kinds offered for an insured category in a period, as a mutable set
     * the caller narrows further. No category or period limits are known beyond those the callers
     * apply, so every kind with a number is offered.
     */
    public static Set<Integer> getByCategoryCodeAndYear(int category, Integer year, Integer quarter) {
        return Arrays.stream(values())
                .map(eTypeActivity::getNumber)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(java.util.HashSet::new));
    }
}
