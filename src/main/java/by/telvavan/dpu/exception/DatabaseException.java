package by.telvavan.dpu.exception;

/**
 * Checked and kept apart from SQLException, so both can be caught together in one multi-catch.
 */
public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
