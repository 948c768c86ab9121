/*
 * Holds the staff list that PayerStaffData binds under the LISTSTG root, one Staff per WORKER
 * element.
 */
package by.telvavan.ssf.flk.models.directory.experience;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps the WORKERS element: the list of WORKER elements.
 */
@Getter
@Setter
@XmlType(name = "WORKERS")
@XmlAccessorType(XmlAccessType.FIELD)
public class PayerStaff {

	/**
	 * Starts empty, so callers can add staff without creating the list.
	 */
	@XmlElement(name = "WORKER")
	private List<Staff> staffList = new ArrayList<>();
}
