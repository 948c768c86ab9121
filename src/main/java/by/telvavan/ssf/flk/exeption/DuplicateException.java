package by.telvavan.ssf.flk.exeption;

/**
 * A package file holds the same insurance number twice; the message is that number.
 */
public class DuplicateException extends Exception {

    public DuplicateException(String insuranceNumber) {
        super(insuranceNumber);
    }
}
