/*
 * Unchecked exception whose only constructor takes a code as its message.
 */
package by.telvavan.dpu.exception;

public class PortalException extends RuntimeException {
    public PortalException(String code) {
        super(code);
    }
}
