package by.telvavan.dpu.report.zu1;

import lombok.Data;

/**
 * Bean of the ZU1 print (AvrSalDataReport): the pack header and the one record of the pack.
 */
@Data
public class Zu1Report {

    private String ver;
    private String forma;
    private String unp;
    private String unpf;
    private String nkplr;
    private String plat;
    private int type;
    private String pck;
    private String tel;
    private String ddoc;
    private Integer ndoc;
    private String ils;
    private String fzl;
    private String ozl;
    private String izl;
    private String numMed;
    private String dfromIns;
    private String dfromMed;
    private String dtoMed;
    private Integer prMed;
    private Integer prRel;
    private Integer prJoin;
    private String ddog;
    private String ndog;
}
