package by.telvavan.ssf.flk.constants;

/**
 * Error codes the portal returns for a rejected upload, looked up with valueOf. The portal's codes
 * are not known to the program, so the list is empty: valueOf of any code throws
 * IllegalArgumentException, which every caller catches and reports as a failed upload.
 */
public enum PortalErrorCode {
    ;

    private final String description;

    PortalErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
