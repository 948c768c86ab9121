/*
 * Root SUM document of the portal payload, bound to XML with JAXB and to JSON with Jackson. It
 * groups six FirstForm sections, one SecondForm section under PU3 and a Fict wrapper, and JSON
 * output omits any section left null.
 */
package by.telvavan.dpu.model.pz;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "SUM")
@XmlAccessorType(XmlAccessType.FIELD)
public class PzFromPortal {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "MONEY4FUND")
    @JsonProperty("MONEY4FUND")
    protected FirstForm money4Fund;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "TOTAL")
    @JsonProperty("TOTAL")
    protected FirstForm total;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "SUMPU3NEXT")
    @JsonProperty("SUMPU3NEXT")
    protected FirstForm sumPu3Next;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "CORR4NEXT")
    @JsonProperty("CORR4NEXT")
    protected FirstForm corr4Next;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "SUMPU3PREV")
    @JsonProperty("SUMPU3PREV")
    protected FirstForm sumPu3Prev;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "CORR4PREV")
    @JsonProperty("CORR4PREV")
    protected FirstForm corr4Prev;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "PU3")
    @JsonProperty("PU3")
    protected SecondForm pu3;
    /**
     * Holds a second MONEY4FUND block under FICT, separate from the top-level money4Fund field
     * above.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "FICT")
    @JsonProperty("FICT")
    protected Fict fict;

}
