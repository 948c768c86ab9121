/*
 * Root of the PZ3 XML that ImportService.readPz parses: the Title, Body and Total elements map to
 * the three fields.
 */
package by.telvavan.ssf.flk.models.pack.pz;

import by.telvavan.ssf.flk.models.pack.pz.body.Money4Fund;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The PZ3 file (the explanatory note to PU-3) as XML.
 */
@Getter
@Setter
@JacksonXmlRootElement(localName = "PZ3")
public class PZ3 {

    @JacksonXmlProperty(localName = "Title")
    private Title title = new Title();
    /**
     * Body and total start null here, so a file without them leaves them null; readPz fills them
     * by calling PZ.init.
     */
    @JacksonXmlProperty(localName = "Body")
    private Body body;
    @JacksonXmlProperty(localName = "Total")
    private Money4Fund total;
}
