/*
 * Holds a single MONEY4FUND block of FirstForm amounts, which PzFromPortal nests under FICT;
 * Jackson omits money4Fund from JSON when it is null.
 */
package by.telvavan.dpu.model.pz;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Fict {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "MONEY4FUND")
    @JsonProperty("MONEY4FUND")
    protected FirstForm money4Fund;

}
