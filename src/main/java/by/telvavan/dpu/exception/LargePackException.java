/*
 * Checked exception that carries no message or cause, so only its type tells the condition.
 */
package by.telvavan.dpu.exception;

public class LargePackException extends Exception{

    public LargePackException() {
        super();
    }
}
