/*
 * JAXB root element LISTSTG holding a UNPF string and a WORKERS element, both read and written
 * directly through its fields.
 */
package by.telvavan.ssf.flk.models.directory.experience;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LISTSTG")
@XmlAccessorType(XmlAccessType.FIELD)
public class PayerStaffData {

	@XmlElement(name = "UNPF")
	private String unpf;
	
	@XmlElement(name = "WORKERS")
	private PayerStaff workers;

	public String getUnpf() {
		return unpf;
	}

	public void setUnpf(String unpf) {
		this.unpf = unpf;
	}

	/**
	 * On first access this creates and stores an empty PayerStaff, so the result is never null and
	 * the element is marshalled from then on.
	 */
	public PayerStaff getWorkers() {
		if(workers == null)
			workers = new PayerStaff();
		return workers;
	}

	public void setWorkers(PayerStaff workers) {
		this.workers = workers;
	}
}
