package by.telvavan.ssf.flk.models.pack.pz;

import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pz.body.Correction4Fund;
import by.telvavan.ssf.flk.models.pack.pz.body.Money4Fund;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * The explanatory note to PU-3 (tables third_pu_explanatory and third_pu_explanatory_fond): title,
 * rows and total. None of its parts is null on a new PZ.
 */
@Getter
@Setter
public class PZ extends AbstractPu {

    private Title title;
    private Body body;
    private Money4Fund total;

    public PZ() {
        init();
    }

    /**
     * Creates every missing part: title, body, total and the correction list (a new Body has all
     * its blocks).
     */
    public void init() {
        if (title == null) {
            title = new Title();
        }
        if (body == null) {
            body = new Body();
        }
        if (total == null) {
            total = new Money4Fund();
        }
        if (body.getCorrection4Fund() == null) {
            body.setCorrection4Fund(new Correction4Fund());
        }
        if (body.getCorrection4Fund().getInfo() == null) {
            body.getCorrection4Fund().setInfo(new ArrayList<>());
        }
    }

    /**
     * Empties every block of amounts and the total, as a cancelling pack needs. The title and the
     * correction list stay (the caller deletes the stored rows of the list itself).
     */
    public void clear() {
        Correction4Fund correction4Fund = body.getCorrection4Fund();
        body = new Body();
        body.setCorrection4Fund(correction4Fund);
        total = new Money4Fund();
    }
}
