/*
 * Holds one row of a PU2 report: a position code, position and subdivision names, a one-character
 * part-time code, and two lists of PU2R2Position and PU2R2Qualification entries. Instances are
 * filled through setters and nested in the dataPu2 list of PU2Report, whose equals, hashCode and
 * toString call into this class for each row. Value equality covers all six fields, including list
 * contents and their order.
 */
package by.telvavan.dpu.report.pu2;

import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.util.ArrayList;
import java.util.List;

public class PU2R2Report {
    private String positionCode;
    private String namePosition;
    private String nameSubdivision;
    private String partTimeCode;
    /**
     * Both lists start empty rather than null, so a fresh row can be filled through the getters
     * without any setter call. The setters below can still replace them with null, which equals,
     * hashCode and toString each tolerate.
     */
    private List<PU2R2Position> pu2R2Position = new ArrayList<>();
    private List<PU2R2Qualification> pu2R2Qualification = new ArrayList<>();

    /**
     * Keeps only the first character of the given code, so "2x" is stored as "2". Null stays null,
     * but an empty string makes substring throw StringIndexOutOfBoundsException, so callers must
     * pass null or at least one character. This is the only setter that changes the value it
     * receives.
     */
    public void setPartTimeCode(String partTimeCode) {
        this.partTimeCode = partTimeCode != null ? partTimeCode.substring(0, 1) : null;
    }

    public String getPositionCode() {
        return this.positionCode;
    }

    public String getNamePosition() {
        return this.namePosition;
    }

    public String getNameSubdivision() {
        return this.nameSubdivision;
    }

    public String getPartTimeCode() {
        return this.partTimeCode;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this row and its equals
     * and hashCode results.
     */
    public List<PU2R2Position> getPu2R2Position() {
        return this.pu2R2Position;
    }

    public List<PU2R2Qualification> getPu2R2Qualification() {
        return this.pu2R2Qualification;
    }

    public void setPositionCode(final String positionCode) {
        this.positionCode = positionCode;
    }

    public void setNamePosition(final String namePosition) {
        this.namePosition = namePosition;
    }

    public void setNameSubdivision(final String nameSubdivision) {
        this.nameSubdivision = nameSubdivision;
    }


    public void setPu2R2Position(final List<PU2R2Position> pu2R2Position) {
        this.pu2R2Position = pu2R2Position;
    }

    public void setPu2R2Qualification(final List<PU2R2Qualification> pu2R2Qualification) {
        this.pu2R2Qualification = pu2R2Qualification;
    }

    /**
     * Compares all six fields through their getters with null-safe equality. The two lists are
     * equal only when they hold equal elements in the same order, which depends on the element
     * types' own equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PU2R2Report)) return false;
        final PU2R2Report other = (PU2R2Report) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse equality
        // in both directions, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$positionCode = this.getPositionCode();
        final Object other$positionCode = other.getPositionCode();
        if (this$positionCode == null ? other$positionCode != null : !this$positionCode.equals(other$positionCode))
            return false;
        final Object this$namePosition = this.getNamePosition();
        final Object other$namePosition = other.getNamePosition();
        if (this$namePosition == null ? other$namePosition != null : !this$namePosition.equals(other$namePosition))
            return false;
        final Object this$nameSubdivision = this.getNameSubdivision();
        final Object other$nameSubdivision = other.getNameSubdivision();
        if (this$nameSubdivision == null ? other$nameSubdivision != null : !this$nameSubdivision.equals(other$nameSubdivision))
            return false;
        final Object this$partTimeCode = this.getPartTimeCode();
        final Object other$partTimeCode = other.getPartTimeCode();
        if (this$partTimeCode == null ? other$partTimeCode != null : !this$partTimeCode.equals(other$partTimeCode))
            return false;
        final Object this$pu2R2Position = this.getPu2R2Position();
        final Object other$pu2R2Position = other.getPu2R2Position();
        if (this$pu2R2Position == null ? other$pu2R2Position != null : !this$pu2R2Position.equals(other$pu2R2Position))
            return false;
        final Object this$pu2R2Qualification = this.getPu2R2Qualification();
        final Object other$pu2R2Qualification = other.getPu2R2Qualification();
        if (this$pu2R2Qualification == null ? other$pu2R2Qualification != null : !this$pu2R2Qualification.equals(other$pu2R2Qualification))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PU2R2Report;
    }

    /**
     * Folds the fields in declaration order as result*59 plus the field's hash, with 43 standing
     * in for null. For example, a null positionCode turns the starting 1 into 1*59+43 = 102. The
     * result follows mutable fields, so a row must not be changed while it sits in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $positionCode = this.getPositionCode();
        result = result * PRIME + ($positionCode == null ? 43 : $positionCode.hashCode());
        final Object $namePosition = this.getNamePosition();
        result = result * PRIME + ($namePosition == null ? 43 : $namePosition.hashCode());
        final Object $nameSubdivision = this.getNameSubdivision();
        result = result * PRIME + ($nameSubdivision == null ? 43 : $nameSubdivision.hashCode());
        final Object $partTimeCode = this.getPartTimeCode();
        result = result * PRIME + ($partTimeCode == null ? 43 : $partTimeCode.hashCode());
        final Object $pu2R2Position = this.getPu2R2Position();
        result = result * PRIME + ($pu2R2Position == null ? 43 : $pu2R2Position.hashCode());
        final Object $pu2R2Qualification = this.getPu2R2Qualification();
        result = result * PRIME + ($pu2R2Qualification == null ? 43 : $pu2R2Qualification.hashCode());
        return result;
    }

    /**
     * The lists are printed through their own toString, so how each element appears depends on
     * PU2R2Position and PU2R2Qualification.
     */
    @Override
    public String toString() {
        return "PU2R2Report(positionCode=" + this.getPositionCode() + ", namePosition=" + this.getNamePosition() + ", nameSubdivision=" + this.getNameSubdivision() + ", partTimeCode=" + this.getPartTimeCode() + ", pu2R2Position=" + this.getPu2R2Position() + ", pu2R2Qualification=" + this.getPu2R2Qualification() + ")";
    }
}
