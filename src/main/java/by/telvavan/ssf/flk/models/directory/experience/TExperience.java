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
 * Maps the STGS element: the list of STG periods of a worker.
 */
@Getter
@Setter
@XmlType(name = "STGS")
@XmlAccessorType(XmlAccessType.FIELD)
public class TExperience {

	@XmlElement(name = "STG")
	private List<Experience> experienceList = new ArrayList<>();
}
