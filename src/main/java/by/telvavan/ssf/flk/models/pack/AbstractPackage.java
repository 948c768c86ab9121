package by.telvavan.ssf.flk.models.pack;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.PortalObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A pack of records of one form (table package) with its header.
 */
@Getter
@Setter
public class AbstractPackage<T extends AbstractPu> extends PortalObject {

    private List<T> data = new ArrayList<>();

    private Integer year;
    /**
     * Null or -1 when the pack has no quarter.
     */
    private Integer quarter;
    private Integer organizationId;
    private PackageSubtype packageSubtype;
    private PackageType packageType;

    private String name;
    private String alias;
    private String status;
    private String unp;
    private String unpf;
    private String nkplr;
    private String organizationName;
    private String headName;
    private String phone;
    private String form;
    private String formDate;
    private String countData;
    private String creatorRole;
}
