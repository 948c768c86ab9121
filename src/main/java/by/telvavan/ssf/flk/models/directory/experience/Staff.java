/*
 * JAXB mapping of one WORKER element with an insurance number, last, first and middle names, and a
 * nested STGS experience block. It also builds a text form and an emptiness check from the four
 * personal fields.
 */
package by.telvavan.ssf.flk.models.directory.experience;

import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

@XmlType(name = "WORKER")
@XmlAccessorType(XmlAccessType.FIELD)
public class Staff extends AbstractPu {

	@XmlElement(name = "CLN")
	private String insuranceNumber;
	
	@XmlElement(name = "VFAM")
	private String lastName;

	@XmlElement(name = "VNAME")
	private String firstName;
	
	@XmlElement(name = "VOTCH")
	private String middleName;

	@XmlElement(name = "STGS")
	private TExperience stgs;

	@Override
	public String getInsuranceNumber() {
		return insuranceNumber;
	}

	public void setInsuranceNumber(String insuranceNumber) {
		this.insuranceNumber = insuranceNumber;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * Lazily creates and stores an empty TExperience, so after this call callers and later
	 * marshalling see an STGS block.
	 */
	public TExperience getStgs() {
		if(stgs == null)
			stgs = new TExperience();
		return stgs;
	}

	public void setStgs(TExperience stgs) {
		this.stgs = stgs;
	}

	@Override
	public String toString() {
		// Joins the non-blank values in this order with single spaces. For example, number 123,
		// first name Anna, a blank last name and a null middle name give "123 Anna".
		return Stream.of(insuranceNumber,
				firstName,
				lastName,
				middleName).filter(StringUtils::isNotBlank).collect(Collectors.joining(" "));
	}

	@JsonIgnore
	public boolean isEmpty() {
		return StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName) && StringUtils.isBlank(middleName) && StringUtils.isBlank(insuranceNumber);
	}
}
