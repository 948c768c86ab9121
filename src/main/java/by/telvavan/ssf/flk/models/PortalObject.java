/*
 * Holds a document sent to the portal, adding to CommonObject the portal's id, status, ticket,
 * file reference, document kind and send date; the date is read and written through the project's
 * own LocalDate deserializer and serializer.
 */
package by.telvavan.ssf.flk.models;

import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.pack.CommonObject;
import by.telvavan.ssf.flk.serializer.LocalDateDeserializer;
import by.telvavan.ssf.flk.serializer.LocalDateSerializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * A document sent to the portal (table portal_data_table) and the portal part of a package.
 */
@Getter
@Setter
public class PortalObject extends CommonObject {

    private Integer portalId;
    /**
     * A code the portal doesn't know, or a blank one, comes back from PortalStatus.getStatusByCode
     * as NULL, the "no status" value.
     */
    private PortalStatus portalStatus;
    private String portalTicket;
    private Integer fileId;
    private String filename;
    private PortalDocType portalDocType;

    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate sendDate;
}
