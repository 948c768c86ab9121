package by.telvavan.dpu.report.pu1;

import by.telvavan.dpu.report.pu3.PU3ReportHeaders;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean of the main PU1 print: the pack header with its rows in data.
 */
public class PU1Report extends AbstractPackage<PU1Row> {

    private String ownerName;

    private final List<PU3ReportHeaders> thirdPuReportHeaders = new ArrayList<>(2);

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public List<PU3ReportHeaders> getThirdPuReportHeaders() {
        return thirdPuReportHeaders;
    }
}
