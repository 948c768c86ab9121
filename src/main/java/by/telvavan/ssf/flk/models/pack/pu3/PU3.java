package by.telvavan.ssf.flk.models.pack.pu3;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu3.types.CategoryCodeEx;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A PU-3 record (table third_pu): payments by month and periods by kind of activity of a person.
 * Year, quarter and category are set as text, as the database and the pack give them.
 */
@Getter
@Setter
public class PU3 extends AbstractPu {

    /**
     * The contract number and date.
     */
    private String orderNumber;
    private String orderDate;
    @Setter(AccessLevel.NONE)
    private Integer year;
    @Setter(AccessLevel.NONE)
    private Integer quarter;
    /**
     * Never null; its name is "" when no category is set.
     */
    @Setter(AccessLevel.NONE)
    private CategoryCodeEx categoryCode = new CategoryCodeEx("");
    private PackageSubtype typeDoc;
    private List<Payments> payments = new ArrayList<>();
    private List<Experience> experience = new ArrayList<>();

    /**
     * Takes the year as text; "null" or other text that is no number gives no year.
     */
    public void setYear(String year) {
        this.year = toInteger(year);
    }

    /**
     * Takes the quarter as text; "null" or other text that is no number gives no quarter, "-1"
     * stays -1 (no quarter).
     */
    public void setQuarter(String quarter) {
        this.quarter = toInteger(quarter);
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = new CategoryCodeEx(categoryCode == null ? "" : categoryCode);
    }

    /**
     * True when the category code is the given number ("01" is 1).
     */
    public boolean isCategory(int code) {
        return Integer.valueOf(code).equals(toInteger(categoryCode.getName()));
    }

    /**
     * True when the record has a year before the given one.
     */
    public boolean isYearBefore(int year) {
        return this.year != null && this.year < year;
    }

    /**
     * True when neither the person nor the contract, a payment or a period is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(getInsuranceNumber(), getLastName(), getFirstName(), getMiddleName(), orderNumber, orderDate)
                && payments.stream().noneMatch(Payments::isNotEmpty)
                && experience.stream().allMatch(Experience::isEmpty);
    }

    /**
     * Keeps the person only, as a cancelling pack needs: each month keeps its first money row,
     * cleared, and the periods are dropped.
     */
    public void cleanData() {
        payments.forEach(payment -> {
            if (payment.getMoney().size() > 1) {
                payment.setMoney(new ArrayList<>(payment.getMoney().subList(0, 1)));
            }
            payment.getMoney().forEach(Money::cleanData);
            payment.fillEmpty();
        });
        experience.clear();
    }

    private static Integer toInteger(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
