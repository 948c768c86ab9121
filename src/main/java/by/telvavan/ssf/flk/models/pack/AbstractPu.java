package by.telvavan.ssf.flk.models.pack;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of a record of a pack: the person it is about and the pack it belongs to. The getters stay
 * overridable (Staff and the report beans override them).
 */
@Getter
@Setter
public abstract class AbstractPu extends CommonObject {

    private String insuranceNumber;
    private String lastName;
    private String firstName;
    private String middleName;
    private Integer packageId;

    /**
     * The insurance number and the names, as the lists of records show and search them.
     */
    @Override
    public String toString() {
        return join(getInsuranceNumber(), getLastName(), getFirstName(), getMiddleName());
    }

    /**
     * Joins the non-blank parts with spaces.
     */
    protected static String join(String... parts) {
        return Stream.of(parts).filter(StringUtils::isNotBlank).collect(Collectors.joining(" "));
    }
}
