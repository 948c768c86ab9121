package by.telvavan.ssf.flk.constants;

import java.util.Arrays;

import lombok.Getter;

/**
 * Kind of package. tableName is the table holding its records; package.package_type stores it
 * upper-cased.
 */
public enum PackageType {
    FIRST_PU("ПУ-1", "first_pu", PackageSubtype.UNKNOWN),
    SECOND_PU("ПУ-2", "second_pu", PackageSubtype.SOURCE, PackageSubtype.CANCEL),
    THIRD_PU("ПУ-3", "third_pu", PackageSubtype.SOURCE, PackageSubtype.CANCEL, PackageSubtype.PENSION),
    THIRD_EXP_PU("ПЗ к ПУ-3", "third_pu_explanatory", PackageSubtype.SOURCE, PackageSubtype.CANCEL),
    ZU1("ЗУ-1", "zu1", PackageSubtype.UNKNOWN);

    @Getter
    private final String msg;
    @Getter
    private final String tableName;
    private final PackageSubtype[] subtypes;

    PackageType(String msg, String tableName, PackageSubtype... subtypes) {
        this.msg = msg;
        this.tableName = tableName;
        this.subtypes = subtypes;
    }

    /**
     * The subtypes a package of this kind may have, as a new array.
     */
    public PackageSubtype[] getSubtypes() {
        return subtypes.clone();
    }

    public PackageSubtype[] getSubtypesWithoutCancel() {
        return Arrays.stream(subtypes).filter(s -> s != PackageSubtype.CANCEL).toArray(PackageSubtype[]::new);
    }

    /**
     * The type whose table name equals the text, ignoring case (the stored form is upper case);
     * null when none does.
     */
    public static PackageType getByTableName(String tableName) {
        return Arrays.stream(values()).filter(t -> t.tableName.equalsIgnoreCase(tableName)).findFirst().orElse(null);
    }
}
