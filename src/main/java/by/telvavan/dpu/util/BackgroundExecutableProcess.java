/*
 * Defines a single no-argument task method that may throw any exception.
 */
package by.telvavan.dpu.util;

public interface BackgroundExecutableProcess {
    void execute() throws Exception;
}
