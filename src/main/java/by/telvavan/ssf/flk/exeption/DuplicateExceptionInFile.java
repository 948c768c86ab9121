package by.telvavan.ssf.flk.exeption;

/**
 * A checked package file repeats a record; the message is shown to the user as it is.
 */
public class DuplicateExceptionInFile extends RuntimeException {

    public DuplicateExceptionInFile(String message) {
        super(message);
    }
}
