package by.telvavan.ssf.flk.models.pack.pu2.integration;

import java.util.List;

import lombok.Data;

/**
 * A position of section 2 in the PU-2 file with its periods (r22) and qualifications (r23).
 */
@Data
public class ExportPU2R2 {

    private String prof2;
    private String nameprf;
    private String podr;
    private String sovm;
    private List<ExportR2Position> r22;
    private List<ExportR2Qualification> r23;
}
