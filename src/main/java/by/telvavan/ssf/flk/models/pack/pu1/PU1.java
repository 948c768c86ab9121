package by.telvavan.ssf.flk.models.pack.pu1;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A PU-1 record (table first_pu). The insurance* fields are the insured person section, the
 * names of AbstractPu the personal section. Dates are text.
 */
@Getter
@Setter
public class PU1 extends AbstractPu {

    /**
     * Written as its display name, the form setType(String) reads.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private PackageSubtype type;
    @Setter(AccessLevel.NONE)
    private eSex sex;

    private String insuranceFirstName;
    private String insuranceLastName;
    private String insuranceMiddleName;
    private String insuranceIssuedDate;
    private String birthday;
    private String citizenship;
    private String docSerial;
    private String docNumber;
    private String docPersonalNumber;
    private String docIssueDate;
    private String docIssuedBy;
    private String docBirthday;
    private String birthplaceCountry;
    private String birthplaceCity;
    private String birthplaceDistrict;
    private String birthplaceRegion;
    private String postalCode;
    private String address;
    private String homePhoneNumber;
    private String workPhoneNumber;

    /**
     * The insurance number and the names, the insured person section first as in the table.
     */
    @Override
    public String toString() {
        return join(getInsuranceNumber(),
                StringUtils.isNotBlank(insuranceLastName) ? insuranceLastName : getLastName(),
                StringUtils.isNotBlank(insuranceFirstName) ? insuranceFirstName : getFirstName(),
                StringUtils.isNotBlank(insuranceMiddleName) ? insuranceMiddleName : getMiddleName());
    }

    public void setType(PackageSubtype type) {
        this.type = type;
    }

    /**
     * Takes the display name of the subtype; null gives no type.
     */
    public void setType(String type) {
        this.type = type == null ? null : PackageSubtype.getByName(type);
    }

    /**
     * Takes "М" or "Ж"; any other text gives no sex.
     */
    public void setSex(String sex) {
        this.sex = Arrays.stream(eSex.values()).filter(s -> s.getName().equals(sex)).findFirst().orElse(null);
    }

    /**
     * Clears the insured person section, which a registration does not have.
     */
    public void clearFieldsForRegistration() {
        setInsuranceNumber("");
        insuranceFirstName = "";
        insuranceLastName = "";
        insuranceMiddleName = "";
        insuranceIssuedDate = "";
    }

    /**
     * Clears the personal, document, birthplace and residence sections, which a recovery does not
     * have.
     */
    public void clearFieldsForRecovery() {
        setLastName("");
        setFirstName("");
        setMiddleName("");
        birthday = "";
        citizenship = "";
        sex = null;
        docSerial = "";
        docNumber = "";
        docPersonalNumber = "";
        docIssueDate = "";
        docIssuedBy = "";
        docBirthday = "";
        birthplaceCountry = "";
        birthplaceCity = "";
        birthplaceDistrict = "";
        birthplaceRegion = "";
        postalCode = "";
        address = "";
        homePhoneNumber = "";
        workPhoneNumber = "";
    }
}
