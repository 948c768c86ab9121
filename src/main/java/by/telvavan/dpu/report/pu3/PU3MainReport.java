/*
 * Holds the report-level data for a package of PU3Report entries: the organization name
 * (overriding the base class accessors), an owner name, a numeric organization id and a list of
 * PU3ReportHeaders.
 */
package by.telvavan.dpu.report.pu3;

import by.telvavan.ssf.flk.models.pack.AbstractPackage;

import java.util.ArrayList;
import java.util.List;

public class PU3MainReport extends AbstractPackage<PU3Report> {
    private String organizationName;
    private String ownerName;
    private int ogranizationId;
    /**
     * Starts empty with room for two entries; the setter below may replace it with null, which the
     * getter undoes.
     */
    private List<PU3ReportHeaders> thirdPuReportHeaders = new ArrayList<>(2);

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public int getOgranizationId() {
        return ogranizationId;
    }

    public void setOgranizationId(int ogranizationId) {
        this.ogranizationId = ogranizationId;
    }

    /**
     * Never returns null: if the list was nulled through the setter, a new empty one is created
     * and kept, so callers can add to the result directly.
     */
    public List<PU3ReportHeaders> getThirdPuReportHeaders() {
        if (thirdPuReportHeaders == null) {
            thirdPuReportHeaders = new ArrayList<>();
        }
        return thirdPuReportHeaders;
    }

    public void setThirdPuReportHeaders(List<PU3ReportHeaders> thirdPuReportHeaders) {
        this.thirdPuReportHeaders = thirdPuReportHeaders;
    }
}
