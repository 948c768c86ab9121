package by.telvavan.ssf.flk.constants;

/**
 * Error codes the portal returns for a rejected upload, looked up by name: the codes the portal
 * stand-in (stubs' PortalStub) answers. The panels that send keep a code not listed here as it is,
 * as the ticket of the stored record.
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
