package by.telvavan.ssf.flk.constants;

/**
 * Error codes the portal returns for a rejected upload, looked up with valueOf: the codes the
 * portal stand-in (stubs' PortalStub) answers. A code not listed here makes valueOf throw
 * IllegalArgumentException, which every caller catches and reports as a failed upload.
 */
public enum PortalErrorCode {
    FILE_NOT_ZIP("Файл не является zip-архивом"),
    FILE_IS_EMPTY("Файл не содержит данных");

    private final String description;

    PortalErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
