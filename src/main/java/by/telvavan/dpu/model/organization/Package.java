/*
 * Mutable data holder for one package: its identifiers, period, organization details, portal
 * delivery state and nested record lists. Lombok @Data generates accessors, equals, hashCode and
 * toString over every field.
 */
package by.telvavan.dpu.model.organization;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.serializer.LocalDateDeserializer;
import by.telvavan.ssf.flk.serializer.LocalDateSerializer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

@Data
public class Package {

    /**
     * The primitive ints id and dataCount default to 0, while Integer fields such as quarter and
     * year stay null when unset.
     */
    private int id;
    private PackageSubtype packageSubtype;
    private Integer quarter;
    private Integer year;
    private String name;
    private String unp;
    private String unpf;
    private String status;
    private String creatorRole;
    private Integer organizationId;
    private PackageType packageType;

    private String alias;

    private String organizationName;
    private String phone;
    private String form;
    private String formDate;
    private int dataCount;
    private String headName;

    private Integer portalId;
    private PortalStatus portalStatus;
    private String portalTicket;
    private Integer fileId;
    private String filename;
    /**
     * Jackson uses the custom LocalDate deserializer and serializer pair for sendDate, so its JSON
     * form depends on those classes.
     */
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate sendDate;
    private PortalDocType portalDocType;

    /**
     * These lists start null, and equals and hashCode compare their full contents.
     */
    private List<PU1> pu1List;
    private List<PU2> pu2List;
    private List<PU3> pu3List;
    private List<PZ> pzList;

}
