/*
 * Carries five amount strings, VPL, BLN, WST, VZN and UPL, each mapped to an XML and JSON element
 * of the same name. Each getter returns its field after StringDpuUtils.replaceSpaceInNumber, so
 * callers and Jackson serialization see that converted text, while noEmpty tests the raw fields.
 */
package by.telvavan.dpu.model.pz;

import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FirstForm {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "VPL")
    @JsonProperty("VPL")
    protected String vpl;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "BLN")
    @JsonProperty("BLN")
    protected String bln;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "WST")
    @JsonProperty("WST")
    protected String wst;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "VZN")
    @JsonProperty("VZN")
    protected String vzn;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "UPL")
    @JsonProperty("UPL")
    protected String upl;

    public String getVpl() {
        return StringDpuUtils.replaceSpaceInNumber(vpl);
    }

    public String getBln() {
        return StringDpuUtils.replaceSpaceInNumber(bln);
    }

    public String getWst() {
        return StringDpuUtils.replaceSpaceInNumber(wst);
    }

    public String getVzn() {
        return StringDpuUtils.replaceSpaceInNumber(vzn);
    }

    public String getUpl() {
        return StringDpuUtils.replaceSpaceInNumber(upl);
    }

    /**
     * True when at least one raw field is non-null and not exactly "0". So "0.00" or " 0" counts
     * as set, while all fields null or "0" gives false.
     */
    public boolean noEmpty(){
        return (((vpl != null) && !"0".equals(vpl)) || ((bln != null) && !"0".equals(bln)) || ((wst != null) && !"0".equals(wst)) || ((vzn != null) && !"0".equals(vzn)) || ((upl != null) && !"0".equals(upl)));
    }
}
