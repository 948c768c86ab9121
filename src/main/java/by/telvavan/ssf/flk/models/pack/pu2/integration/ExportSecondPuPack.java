/*
 * Top-level object of the PU-2 export file: the pack header fields, then data with one
 * ExportSecondPu per person.
 */
package by.telvavan.ssf.flk.models.pack.pu2.integration;

import java.util.List;

import lombok.Data;

/**
 * The PU-2 file: header and one entry per person.
 */
@Data
public class ExportSecondPuPack {

    private String forma;
    private Integer kv;
    private String pck;
    private String plat;
    private String tel;
    /**
     * A primitive, so it is 0 when never set.
     */
    private int type;
    private String unp;
    private String unpf;
    private String ver;
    private String year;
    private String ddoc;
    private List<ExportSecondPu> data;
}
