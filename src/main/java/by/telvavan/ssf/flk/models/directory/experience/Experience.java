/*
 * Maps one STG element with DFROM and DTO date strings. The getters present hyphenated dates as
 * day/month/year, while the fields keep the stored text.
 */
package by.telvavan.ssf.flk.models.directory.experience;

import by.telvavan.ssf.flk.models.pack.CommonObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "STG")
@XmlAccessorType(XmlAccessType.FIELD)
public class Experience extends CommonObject {

	@XmlElement(name = "DFROM")
	private String dateFrom;
	
	@XmlElement(name = "DTO")
	private String dateTo;
	
	public String getDateFrom() {
		// JAXB uses field access here, so the conversion only affects code that calls the getters
		// and never the marshalled XML.
		if(dateFrom!=null)
			return dateFrom.contains("-") ? convertDate(dateFrom) : dateFrom;
		return null;
	}

	public void setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
	}

	public String getDateTo() {
		if(dateTo!=null)
			return dateTo.contains("-") ? convertDate(dateTo) : dateTo;
		return null;
	}

	public void setDateTo(String dateTo) {
		this.dateTo = dateTo;
	}

	// Reorders a "year-month-day" date into "day/month/year"
	private String convertDate(String date) {
		if(date == null || date.isEmpty()) return date;
		// For example, "2021-03-15" becomes "15/03/2021", and a value with fewer than three
		// hyphen-separated parts throws ArrayIndexOutOfBoundsException.
		String[] data =  date.split("-");
		return data[2]+"/"+data[1]+"/"+data[0];
	}

}
