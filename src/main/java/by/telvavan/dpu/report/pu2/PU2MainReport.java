/*
 * Holds header data for a package of PU2Report items: organization name, owner name, a numeric
 * organization id and a list of PU3 report headers that callers read and fill through the getter.
 */
package by.telvavan.dpu.report.pu2;

import by.telvavan.dpu.report.pu3.PU3ReportHeaders;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;

import java.util.ArrayList;
import java.util.List;

public class PU2MainReport extends AbstractPackage<PU2Report> {
	
	private String organizationName;
	
	private String ownerName;
	
	private int ogranizationId;
	
	/**
	 * Starts as an empty list with initial capacity two.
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

	public List<PU3ReportHeaders> getThirdPuReportHeaders() {
		// A null list left by the setter is replaced with a new empty one, so callers can add
		// headers without a null check.
		if (thirdPuReportHeaders == null){
			thirdPuReportHeaders = new ArrayList<>();
		}
		return thirdPuReportHeaders;
	}

	public void setThirdPuReportHeaders(List<PU3ReportHeaders> thirdPuReportHeaders) {
		// Keeps the caller's list itself, so later changes to it show through the getter.
		this.thirdPuReportHeaders = thirdPuReportHeaders;
	}
}
