package by.telvavan.ssf.flk.models.pack;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of every stored record: its id and the check-box state of its table row. Equality stays
 * the identity of the object. JAXB binds none of these members (staff XML subclasses).
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.NONE)
public abstract class CommonObject {

    private Integer id;

    /**
     * Starts as FALSE, because callers use getSelected as a predicate.
     */
    private Boolean selected = Boolean.FALSE;
}
