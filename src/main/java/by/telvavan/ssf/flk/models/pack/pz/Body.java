/*
 * Holds the ten amount blocks and the correction list of the explanatory note, each mapped by
 * Jackson XML to an element named by its localName. Every field starts as a new object, so readers
 * of a fresh Body need no null checks. PZ.clear swaps in a new Body and puts the old correction
 * list back, so only the amount blocks are emptied.
 */
package by.telvavan.ssf.flk.models.pack.pz;

import by.telvavan.ssf.flk.models.pack.pz.body.Correction4Fund;
import by.telvavan.ssf.flk.models.pack.pz.body.Money4Fund;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The rows of the explanatory note: ten blocks of amounts and the correction list. None is null on
 * a new Body.
 */
@Getter
@Setter
public class Body {

    /**
     * The localName is the element name both when the PZ3 XML is written and when ImportService
     * reads it, so renaming one changes the file layout.
     */
    @JacksonXmlProperty(localName = "Money4Fund")
    private Money4Fund money4Fund = new Money4Fund();
    @JacksonXmlProperty(localName = "PayFromPrevYear")
    private Money4Fund payFromPrevYear = new Money4Fund();
    @JacksonXmlProperty(localName = "PayInNextYear")
    private Money4Fund payInNextYear = new Money4Fund();
    @JacksonXmlProperty(localName = "PayIndebtedness")
    private Money4Fund payIndebtedness = new Money4Fund();
    @JacksonXmlProperty(localName = "SumForNextYearPU3")
    private Money4Fund sumForNextYearPU3 = new Money4Fund();
    @JacksonXmlProperty(localName = "SumNotZL")
    private Money4Fund sumNotZL = new Money4Fund();
    @JacksonXmlProperty(localName = "AfterPU2")
    private Money4Fund afterPU2 = new Money4Fund();
    @JacksonXmlProperty(localName = "SumPrevYearForPU3")
    private Money4Fund sumPrevYearForPU3 = new Money4Fund();
    @JacksonXmlProperty(localName = "Corr4FundNextYearInPU3")
    private Money4Fund corr4FundNextYearInPU3 = new Money4Fund();
    @JacksonXmlProperty(localName = "LiquidPlat")
    private Money4Fund liquidPlat = new Money4Fund();
    /**
     * Unlike the ten amount blocks, this list survives PZ.clear.
     */
    @JacksonXmlProperty(localName = "Correction4Fund")
    private Correction4Fund correction4Fund = new Correction4Fund();
}
