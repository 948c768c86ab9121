package by.telvavan.ssf.flk.exeption;

/**
 * A line of a read file breaks the expected structure: carries the line and its number.
 */
public class InvalidFormatException extends RuntimeException {

    private final String line;
    private final int linerNumber;

    public InvalidFormatException(String message, String line, int lineNumber) {
        super(message);
        this.line = line;
        this.linerNumber = lineNumber;
    }

    public String getLine() {
        return line;
    }

    public int getLinerNumber() {
        return linerNumber;
    }
}
