/*
 * Declares a public class that has no fields or methods.
 */
package by.telvavan.dpu.service.directory;

public class StaffService {
}
