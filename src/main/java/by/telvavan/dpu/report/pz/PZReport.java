/*
 * Holds one report row as plain text fields plus a list of Info entries, on top of the AbstractPu
 * base. Lombok generates the accessors, and two hand-written parts add canceled-named accessors
 * and a getInfo that never returns null.
 */
package by.telvavan.dpu.report.pz;

import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Equality and hash code also include the AbstractPu fields, so two reports with the same own
 * fields but different base data are not equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PZReport extends AbstractPu {

    private String unpf;
    private String unp;
    private String organizationName;
    /**
     * Starts as false, unlike hasDebt, which stays null until it is set.
     */
    private Boolean isCanceled = false;
    private Boolean hasDebt;
    private String date;
    private String name;
    private String year;
    private String pfVpl;
    private String pfBln;
    private String pfWst;
    private String pfVzn;
    private String pfUpl;
    private String pfpyUpl;
    private String pinyUpl;
    private String piUpl;
    private String sfnyVpl;
    private String sfnyVln;
    private String sfnyWst;
    private String sfnyVzn;
    private String sfnyUpl;
    private String smzlVpl;
    private String smzlBln;
    private String smzlVzn;
    private String apu2Bln;
    private String apu2Wst;
    private String spyfpu3Vpl;
    private String spyfpu3Bln;
    private String spyfpu3Wst;
    private String spyfpu3Vzn;
    private String spyfpu3Upl;
    private String c4fnyipu3Vpl;
    private String c4fnyipu3Bln;
    private String c4fnyipu3Wst;
    private String c4fnyipu3Vzn;
    private String c4fnyipu3Upl;
    private String lpVpl;
    private String lpBln;
    private String lpWst;
    private String lpVzn;
    private String lpUpl;
    private String ttlVpl;
    private String ttlBln;
    private String ttlWst;
    private String ttlVzn;
    private String ttlUpl;
    private String type;
    private List<Info> info;

    /**
     * Gives the flag accessors named after canceled, alongside the isCanceled ones that Lombok
     * generates for this Boolean field.
     */
    public void setCanceled(Boolean canceled) {
        isCanceled = canceled;
    }
    public Boolean getCanceled() {
        return isCanceled;
    }
    public List<Info> getInfo() {
        // Creates the list on first read, and again after setInfo(null), so callers can add
        // entries without a null check.
        if(info == null){
            info = new ArrayList<>();
        }
        return info;
    }
}
