/*
 * Holds the four amount strings of the PU3 section, VPL, BLN, VZN and UPL, each mapped to an XML
 * and JSON element of the same name. It matches FirstForm without WST and without a noEmpty check.
 */
package by.telvavan.dpu.model.pz;

import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SecondForm {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "VPL")
    @JsonProperty("VPL")
    protected String vpl;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "BLN")
    @JsonProperty("BLN")
    protected String bln;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "VZN")
    @JsonProperty("VZN")
    protected String vzn;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "UPL")
    @JsonProperty("UPL")
    protected String upl;

    /**
     * These hand-written getters replace Lombok's and return each field after
     * StringDpuUtils.replaceSpaceInNumber. The generated setters store the text unchanged, so the
     * fields keep the original text.
     */
    public String getVpl() {
        return StringDpuUtils.replaceSpaceInNumber(vpl);
    }

    public String getBln() {
        return StringDpuUtils.replaceSpaceInNumber(bln);
    }

    public String getVzn() {
        return StringDpuUtils.replaceSpaceInNumber(vzn);
    }

    public String getUpl() {
        return StringDpuUtils.replaceSpaceInNumber(upl);
    }
}
