/*
 * Wraps the correction rows so they appear as repeated Info elements directly under
 * Correction4Fund.
 */
package by.telvavan.ssf.flk.models.pack.pz.body;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The correction list (row 4) of the explanatory note.
 */
@Getter
@Setter
public class Correction4Fund {

    /**
     * With wrapping off, the Info elements sit inside Correction4Fund with no extra element named
     * after the list.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Info")
    private List<Info> info = new ArrayList<>();
}
