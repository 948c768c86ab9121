/*
 * Turns one PU1 form into a flat report row by copying its values into string fields when the row
 * is built, together with a form date that the caller supplies. Lombok generates getters, setters,
 * equals, hashCode and toString over the fields declared here, so a row can be read or changed
 * after it is built.
 */
package by.telvavan.dpu.report.pu1;

import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PU1Row extends AbstractPu {

    /**
     * The only column not read from the PU1 form, since the caller passes it into the constructor.
     */
    private String formDate;

    private String type;
    private String sex;
    private String birthday;
    private String citizenship;
    private String address;
    private String postalCode;
    private String homePhoneNumber;
    private String workPhoneNumber;

    private String docSerial;
    private String docNumber;
    private String docPersonalNumber;
    private String docIssueDate;
    private String docIssuedBy;
    private String docBirthday;
    private String birthplaceCity;
    private String birthplaceRegion;
    private String birthplaceDistrict;
    private String birthplaceCountry;

    private String firstName;
    private String lastName;
    private String middleName;
    private String insuranceNumber;

    /**
     * These are filled from their own getters rather than from firstName, lastName and middleName,
     * so the two name sets are kept separately in the row.
     */
    private String insuranceFirstName;
    private String insuranceLastName;
    private String insuranceMiddleName;
    private String insuranceIssuedDate;

    /**
     * The pu1 argument must not be null, because its getters are called directly; formDate is
     * stored unchanged.
     */
    public PU1Row(PU1 pu1, String formDate) {
        this.formDate = formDate;

        // A missing type or sex (a recovery has none) becomes an empty string, so these columns
        // are never null.
        this.type = pu1.getType() == null ? "" : pu1.getType().getName();
        this.sex = pu1.getSex() == null ? "" : pu1.getSex().getName();
        // From here on, values are copied as they are, so a null from the form stays null in the
        // row, unlike type and sex.
        this.birthday = pu1.getBirthday();
        this.citizenship = pu1.getCitizenship();
        this.address = pu1.getAddress();
        this.postalCode = pu1.getPostalCode();
        this.homePhoneNumber = pu1.getHomePhoneNumber();
        this.workPhoneNumber = pu1.getWorkPhoneNumber();

        this.docSerial = pu1.getDocSerial();
        this.docNumber = pu1.getDocNumber();
        this.docPersonalNumber = pu1.getDocPersonalNumber();
        this.docIssueDate = pu1.getDocIssueDate();
        this.docIssuedBy = pu1.getDocIssuedBy();
        this.docBirthday = pu1.getDocBirthday();
        this.birthplaceCity = pu1.getBirthplaceCity();
        this.birthplaceRegion = pu1.getBirthplaceRegion();
        this.birthplaceDistrict = pu1.getBirthplaceDistrict();
        this.birthplaceCountry = pu1.getBirthplaceCountry();

        this.firstName = pu1.getFirstName();
        this.lastName = pu1.getLastName();
        this.middleName = pu1.getMiddleName();
        this.insuranceNumber = pu1.getInsuranceNumber();

        this.insuranceFirstName = pu1.getInsuranceFirstName();
        this.insuranceLastName = pu1.getInsuranceLastName();
        this.insuranceMiddleName = pu1.getInsuranceMiddleName();
        this.insuranceIssuedDate = pu1.getInsuranceIssuedDate();
    }

}
