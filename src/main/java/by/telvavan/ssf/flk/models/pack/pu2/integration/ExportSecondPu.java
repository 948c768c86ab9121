package by.telvavan.ssf.flk.models.pack.pu2.integration;

import java.util.List;

import lombok.Data;

/**
 * A person of the PU-2 file with section 1 (r1) and section 2 (r2).
 */
@Data
public class ExportSecondPu {

    private String ils;
    private String izl;
    private String fzl;
    private String ozl;
    private List<ExportHireDismissInfo> r1;
    private List<ExportPU2R2> r2;
}
