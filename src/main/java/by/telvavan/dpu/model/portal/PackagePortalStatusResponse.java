package by.telvavan.dpu.model.portal;

import lombok.Data;

/**
 * One entry of the portal's status list: the document id and its PortalStatus code.
 */
@Data
public class PackagePortalStatusResponse {

    private Integer id;
    private String status;
}
