package by.telvavan.dpu.model;

import by.telvavan.ssf.flk.constants.PackageType;

import lombok.Data;

/**
 * A record held by a user: its id, the login in locked_by and the form whose table holds it.
 */
@Data
public class LockedObject {

    private Integer objectId;
    private String lockedBy;
    private PackageType packageType;
}
