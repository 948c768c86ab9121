/*
 * Lists the SVG icon resources the application uses. Each constant holds its resource path under
 * icons/, which FlatSVGIcon loads from the classpath.
 */
package by.telvavan.dpu.icon;

public enum IconName {
    LOGO("icons/logo.svg"),
    LOGO_FSZN_RB("icons/logo-FSZN-RB.svg"),
    FACTORY("icons/factory.svg"),
    FACTORY_BLUE("icons/factory-blue.svg"),
    PU1("icons/pu1.svg"),
    PU2("icons/pu2.svg"),
    PU3("icons/pu3.svg"),
    PU6("icons/pu6.svg"),
    PZPU3("icons/pzPu3.svg"),
    PPS("icons/pps.svg"),
    ZU1("icons/zu1.svg"),
    REPORT("icons/report.svg"),
    FILTER("icons/filter.svg"),
    FILTER_OFF("icons/filter-off.svg"),
    POSTGRESQL("icons/postgresql.svg"),
    SQLITE("icons/sqlite.svg"),
    SIGMA("icons/sigma.svg"),
    SEARCH("icons/search.svg"),
    REFRESH("icons/refresh.svg"),
    VALIDATE("icons/validate.svg"),
    VALIDATE_BLUE("icons/validate-blue.svg"),
    VERIFY("icons/verify.svg"),
    ARROW_RIGHT("icons/arrow-thin-right.svg"),
    ARROW_LEFT("icons/arrow-thin-left.svg"),
    ARROW_UP("icons/arrow-thin-up.svg"),
    ARROW_DOWN("icons/arrow-thin-down.svg"),
    ARROW_REVERSE("icons/arrow-reverse.svg");

    /**
     * Fixed per constant at declaration and never changed afterwards.
     */
    private final String path;

    IconName(String path) {
        this.path = path;
    }

    /**
     * Protected access lets classes in the same package, such as IconDpuSVG, read the path, but
     * not unrelated classes in other packages.
     */
    protected String getPath() {
        return path;
    }
}
