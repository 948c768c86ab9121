/*
 * Holds the report's header fields, its string totals and three row lists as a Lombok data bean
 * extending AbstractPu, whose generated equals and hashCode also take in the inherited state.
 */
package by.telvavan.dpu.report.pu3;

import by.telvavan.dpu.report.pu3.util.Experience;
import by.telvavan.dpu.report.pu3.util.PaymentsPrint;
import by.telvavan.dpu.report.pu3.util.ShortPayments;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

@EqualsAndHashCode(callSuper = true)
@Data
public class PU3Report extends AbstractPu {
    private String type;
    private String tel;
    private String unpf;
    private String unp;
    private String headName;
    private String plat;
    private String date;
    private String name;
    private String year;
    private String quarter;
    private String ils;
    private String fzl;
    private String izl;
    private String ozl;
    private String ddoc;
    private String kzl;
    private String ndog;
    private String ddog;

    private String paymentSumTotal;
    private String aidSumTotal;
    private String insAccruedContribWorkerTotal;
    private String insAccruedContribPensionTotal;
    private String insAccruedContribSocialTotal;
    private String insPaidContribWorkerTotal;
    private String insPaidContribPayerTotal;
    private String ownerName;

    /**
     * The lists start empty, but the generated setters still accept null.
     */
    private List<Experience> experience = new ArrayList<>();
    private List<PaymentsPrint> payments = new ArrayList<>();
    private List<ShortPayments> shortPayments = new ArrayList<>();

    /**
     * Replaces Lombok's getter: a null list, for example after setExperience(null), is swapped for
     * a new empty list, so callers can add rows without a null check.
     */
    public List<Experience> getExperience() {
        if (experience == null) {
            experience = new ArrayList<>();
        }
        return experience;
    }

    /**
     * Uses the same fallback as getExperience; shortPayments keeps its plain Lombok getter, which
     * returns null once set to null.
     */
    public List<PaymentsPrint> getPayments() {
        if (payments == null) {
            payments = new ArrayList<>();
        }
        return payments;
    }

}
