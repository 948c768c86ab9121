package by.telvavan.dpu.model.portal;

import lombok.Data;

/**
 * The portal's answer to a file upload. errorCode is a PortalErrorCode name when the file was
 * refused.
 */
@Data
public class UploadResult {

    private Integer id;
    private boolean success;
    private String errorCode;
}
