package by.telvavan.ssf.flk.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Subtype of a package or of a PU-1 record. The name is the Russian display text, stored in the
 * database and read back with getByName; number is the type digit of the form (PU-1 record types
 * 0, 5, 6; PU-3 file names 1, 2, 3). UNKNOWN has an empty name: a package without a subtype.
 */
@Getter
@RequiredArgsConstructor
public enum PackageSubtype {
    SOURCE("Исходная", "Исх.", 1),
    CANCEL("Отменяющая", "Отм.", 2),
    PENSION("Назначение пенсии", "Пенс.", 3),
    REGISTRATION("Регистрация", "Рег.", 0),
    CHANGE("Изменение данных", "Изм.", 5),
    RECOVERY("Восстановление", "Восст.", 6),
    REVOKE("Отзыв", "Отз.", 2),
    UNKNOWN("", "", -1);

    private final String name;
    private final String shortName;
    private final int number;

    /**
     * The subtype with this display name; null, blank or unknown text gives UNKNOWN.
     */
    public static PackageSubtype getByName(String name) {
        for (PackageSubtype subtype : values()) {
            if (subtype.name.equals(name)) {
                return subtype;
            }
        }
        return UNKNOWN;
    }

    /**
     * The display name, so that combo boxes show it and callers can compare the selected item's text.
     */
    @Override
    public String toString() {
        return name;
    }
}
