package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Code of the insured person's category on PU-3, offered as "key - value". EMPTY comes first: the
 * form starts on it until a category is chosen. Values hold no digits, because the form keeps only
 * the digits of the chosen item as the code.
 */
@Getter
@RequiredArgsConstructor
public enum CategoryCode {
    EMPTY("", "не выбран"),
    K01("01", "работающие по трудовым договорам"),
    K03("03", "работающие по договорам (с номером и датой договора)"),
    K04("04", "категория застрахованного лица"),
    K07("07", "категория застрахованного лица"),
    K10("10", "категория застрахованного лица"),
    K11("11", "работающие по договорам (с номером и датой договора)"),
    K30("30", "категория застрахованного лица"),
    K52("52", "категория застрахованного лица");

    private final String key;
    private final String value;
}
