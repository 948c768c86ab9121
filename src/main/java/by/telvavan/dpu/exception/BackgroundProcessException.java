/*
 * Checked exception that carries either a plain message or a wrapped underlying cause.
 */
package by.telvavan.dpu.exception;

public class BackgroundProcessException extends Exception {
	public BackgroundProcessException(String msg) {
		super(msg);
	}

	public BackgroundProcessException(Throwable e) {
		super(e);
	}
}
