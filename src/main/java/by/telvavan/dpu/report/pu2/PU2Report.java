/*
 * Carries the data of one PU2 report: an insurance number and three name parts, pack quarter and
 * year, organization and submission details held as plain strings, and four lists, the last of
 * which nests PU2R2Report rows. It extends AbstractPu and supplies the insurance number and name
 * getters that its supertype declares. Its equals and hashCode first defer to the parent and then
 * fold in all seventeen fields of this class. Every setter stores its value unchanged, with no
 * validation or conversion.
 */
package by.telvavan.dpu.report.pu2;

import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;

import java.util.ArrayList;
import java.util.List;

public class PU2Report extends AbstractPu {
    private String insuranceNumber;
    private String lastName;
    private String firstName;
    private String middleName;
    /**
     * Quarter, year and formDate are kept as text, so equality is textual: "1" and "01" count as
     * different quarters.
     */
    private String packQuarter;
    private String packYear;
    private String organizationName;
    private String unpf;
    private String type;
    private String ownerName;
    private String hash;
    private String accPhone;
    private String formDate;
    /**
     * Each list starts as an empty ArrayList, so a new report can be filled through the getters. A
     * setter can still swap a list for null, which equals, hashCode and toString each handle.
     */
    private List<HireDismissInfo> hireDismissInfo = new ArrayList<>();
    private List<PartTimeInfo> partTimeInfo = new ArrayList<>();
    private List<PositionOrderInfo> positionOrderInfo = new ArrayList<>();
    /**
     * Because equals, hashCode and toString walk into this list, each nested PU2R2Report and its
     * two lists is also compared, hashed or printed. Their cost therefore grows with the total
     * number of rows.
     */
    private List<PU2R2Report> dataPu2 = new ArrayList<>();

    /**
     * Checks run cheapest first: identity, then type, then canEqual, then the parent's state, then
     * the seventeen fields in declaration order. The first mismatch returns false without looking
     * at the remaining fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PU2Report)) return false;
        final PU2Report other = (PU2Report) o;
        // Calling canEqual on the other object, not this one, means a subclass that narrows
        // canEqual cannot compare equal to a plain PU2Report in just one direction.
        if (!other.canEqual(this)) return false;
        // The original object is passed to the parent, and what it compares is decided there. A
        // false result stops before any field of this class is examined.
        if (!super.equals(o)) return false;
        final Object this$insuranceNumber = this.getInsuranceNumber();
        final Object other$insuranceNumber = other.getInsuranceNumber();
        if (this$insuranceNumber == null ? other$insuranceNumber != null : !this$insuranceNumber.equals(other$insuranceNumber))
            return false;
        final Object this$lastName = this.getLastName();
        final Object other$lastName = other.getLastName();
        if (this$lastName == null ? other$lastName != null : !this$lastName.equals(other$lastName))
            return false;
        final Object this$firstName = this.getFirstName();
        final Object other$firstName = other.getFirstName();
        if (this$firstName == null ? other$firstName != null : !this$firstName.equals(other$firstName))
            return false;
        final Object this$middleName = this.getMiddleName();
        final Object other$middleName = other.getMiddleName();
        if (this$middleName == null ? other$middleName != null : !this$middleName.equals(other$middleName))
            return false;
        final Object this$packQuarter = this.getPackQuarter();
        final Object other$packQuarter = other.getPackQuarter();
        if (this$packQuarter == null ? other$packQuarter != null : !this$packQuarter.equals(other$packQuarter))
            return false;
        final Object this$packYear = this.getPackYear();
        final Object other$packYear = other.getPackYear();
        if (this$packYear == null ? other$packYear != null : !this$packYear.equals(other$packYear))
            return false;
        final Object this$organizationName = this.getOrganizationName();
        final Object other$organizationName = other.getOrganizationName();
        if (this$organizationName == null ? other$organizationName != null : !this$organizationName.equals(other$organizationName))
            return false;
        final Object this$unpf = this.getUnpf();
        final Object other$unpf = other.getUnpf();
        if (this$unpf == null ? other$unpf != null : !this$unpf.equals(other$unpf))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type))
            return false;
        final Object this$ownerName = this.getOwnerName();
        final Object other$ownerName = other.getOwnerName();
        if (this$ownerName == null ? other$ownerName != null : !this$ownerName.equals(other$ownerName))
            return false;
        final Object this$hash = this.getHash();
        final Object other$hash = other.getHash();
        if (this$hash == null ? other$hash != null : !this$hash.equals(other$hash))
            return false;
        final Object this$accPhone = this.getAccPhone();
        final Object other$accPhone = other.getAccPhone();
        if (this$accPhone == null ? other$accPhone != null : !this$accPhone.equals(other$accPhone))
            return false;
        final Object this$formDate = this.getFormDate();
        final Object other$formDate = other.getFormDate();
        if (this$formDate == null ? other$formDate != null : !this$formDate.equals(other$formDate))
            return false;
        final Object this$hireDismissInfo = this.getHireDismissInfo();
        final Object other$hireDismissInfo = other.getHireDismissInfo();
        if (this$hireDismissInfo == null ? other$hireDismissInfo != null : !this$hireDismissInfo.equals(other$hireDismissInfo))
            return false;
        final Object this$partTimeInfo = this.getPartTimeInfo();
        final Object other$partTimeInfo = other.getPartTimeInfo();
        if (this$partTimeInfo == null ? other$partTimeInfo != null : !this$partTimeInfo.equals(other$partTimeInfo))
            return false;
        final Object this$positionOrderInfo = this.getPositionOrderInfo();
        final Object other$positionOrderInfo = other.getPositionOrderInfo();
        if (this$positionOrderInfo == null ? other$positionOrderInfo != null : !this$positionOrderInfo.equals(other$positionOrderInfo))
            return false;
        // Nested rows compare through List.equals and then PU2R2Report.equals, so two reports with
        // the same rows in a different order are not equal.
        final Object this$dataPu2 = this.getDataPu2();
        final Object other$dataPu2 = other.getDataPu2();
        if (this$dataPu2 == null ? other$dataPu2 != null : !this$dataPu2.equals(other$dataPu2))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PU2Report;
    }

    /**
     * Starts from super.hashCode() instead of 1, so parent state takes part in the hash just as it
     * does in equals. Each field then adds result*59 plus its hash, or 43 for null. With a parent
     * hash h and a null insuranceNumber, the first step gives h*59+43. Int overflow wraps
     * silently, which only spreads the bits. Any field added to equals must also be added here, or
     * equal reports could hash differently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $insuranceNumber = this.getInsuranceNumber();
        result = result * PRIME + ($insuranceNumber == null ? 43 : $insuranceNumber.hashCode());
        final Object $lastName = this.getLastName();
        result = result * PRIME + ($lastName == null ? 43 : $lastName.hashCode());
        final Object $firstName = this.getFirstName();
        result = result * PRIME + ($firstName == null ? 43 : $firstName.hashCode());
        final Object $middleName = this.getMiddleName();
        result = result * PRIME + ($middleName == null ? 43 : $middleName.hashCode());
        final Object $packQuarter = this.getPackQuarter();
        result = result * PRIME + ($packQuarter == null ? 43 : $packQuarter.hashCode());
        final Object $packYear = this.getPackYear();
        result = result * PRIME + ($packYear == null ? 43 : $packYear.hashCode());
        final Object $organizationName = this.getOrganizationName();
        result = result * PRIME + ($organizationName == null ? 43 : $organizationName.hashCode());
        final Object $unpf = this.getUnpf();
        result = result * PRIME + ($unpf == null ? 43 : $unpf.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $ownerName = this.getOwnerName();
        result = result * PRIME + ($ownerName == null ? 43 : $ownerName.hashCode());
        final Object $hash = this.getHash();
        result = result * PRIME + ($hash == null ? 43 : $hash.hashCode());
        final Object $accPhone = this.getAccPhone();
        result = result * PRIME + ($accPhone == null ? 43 : $accPhone.hashCode());
        final Object $formDate = this.getFormDate();
        result = result * PRIME + ($formDate == null ? 43 : $formDate.hashCode());
        final Object $hireDismissInfo = this.getHireDismissInfo();
        result = result * PRIME + ($hireDismissInfo == null ? 43 : $hireDismissInfo.hashCode());
        final Object $partTimeInfo = this.getPartTimeInfo();
        result = result * PRIME + ($partTimeInfo == null ? 43 : $partTimeInfo.hashCode());
        final Object $positionOrderInfo = this.getPositionOrderInfo();
        result = result * PRIME + ($positionOrderInfo == null ? 43 : $positionOrderInfo.hashCode());
        final Object $dataPu2 = this.getDataPu2();
        result = result * PRIME + ($dataPu2 == null ? 43 : $dataPu2.hashCode());
        return result;
    }

    @Override
    public String getInsuranceNumber() {
        return this.insuranceNumber;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    @Override
    public String getMiddleName() {
        return this.middleName;
    }

    public String getPackQuarter() {
        return this.packQuarter;
    }

    public String getPackYear() {
        return this.packYear;
    }

    public String getOrganizationName() {
        return this.organizationName;
    }

    public String getUnpf() {
        return this.unpf;
    }

    public String getType() {
        return this.type;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public String getHash() {
        return this.hash;
    }

    public String getAccPhone() {
        return this.accPhone;
    }

    public String getFormDate() {
        return this.formDate;
    }

    public List<HireDismissInfo> getHireDismissInfo() {
        return this.hireDismissInfo;
    }

    public List<PartTimeInfo> getPartTimeInfo() {
        return this.partTimeInfo;
    }

    public List<PositionOrderInfo> getPositionOrderInfo() {
        return this.positionOrderInfo;
    }

    /**
     * Returns the stored list itself, not a copy, so callers can append rows directly. Doing so
     * changes this report's equals and hashCode results.
     */
    public List<PU2R2Report> getDataPu2() {
        return this.dataPu2;
    }

    public void setInsuranceNumber(final String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(final String middleName) {
        this.middleName = middleName;
    }

    public void setPackQuarter(final String packQuarter) {
        this.packQuarter = packQuarter;
    }

    public void setPackYear(final String packYear) {
        this.packYear = packYear;
    }

    public void setOrganizationName(final String organizationName) {
        this.organizationName = organizationName;
    }

    public void setUnpf(final String unpf) {
        this.unpf = unpf;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    public void setAccPhone(final String accPhone) {
        this.accPhone = accPhone;
    }

    public void setFormDate(final String formDate) {
        this.formDate = formDate;
    }

    public void setHireDismissInfo(final List<HireDismissInfo> hireDismissInfo) {
        this.hireDismissInfo = hireDismissInfo;
    }

    public void setPartTimeInfo(final List<PartTimeInfo> partTimeInfo) {
        this.partTimeInfo = partTimeInfo;
    }

    public void setPositionOrderInfo(final List<PositionOrderInfo> positionOrderInfo) {
        this.positionOrderInfo = positionOrderInfo;
    }

    /**
     * Stores the caller's list reference, so later changes made through either reference show up
     * in both places. Passing null is accepted.
     */
    public void setDataPu2(final List<PU2R2Report> dataPu2) {
        this.dataPu2 = dataPu2;
    }

    /**
     * Prints only this class's fields, not the parent's. Nested rows appear through
     * PU2R2Report.toString, so a report with many rows produces a long string.
     */
    @Override
    public String toString() {
        return "PU2Report(insuranceNumber=" + this.getInsuranceNumber() + ", lastName=" + this.getLastName() + ", firstName=" + this.getFirstName() + ", middleName=" + this.getMiddleName() + ", packQuarter=" + this.getPackQuarter() + ", packYear=" + this.getPackYear() + ", organizationName=" + this.getOrganizationName() + ", unpf=" + this.getUnpf() + ", type=" + this.getType() + ", ownerName=" + this.getOwnerName() + ", hash=" + this.getHash() + ", accPhone=" + this.getAccPhone() + ", formDate=" + this.getFormDate() + ", hireDismissInfo=" + this.getHireDismissInfo() + ", partTimeInfo=" + this.getPartTimeInfo() + ", positionOrderInfo=" + this.getPositionOrderInfo() + ", dataPu2=" + this.getDataPu2() + ")";
    }
}
