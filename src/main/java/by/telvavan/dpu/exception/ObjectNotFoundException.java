/*
 * Unchecked exception type with a no-message and a message constructor.
 */
package by.telvavan.dpu.exception;

public class ObjectNotFoundException extends RuntimeException {
    public ObjectNotFoundException() {
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
