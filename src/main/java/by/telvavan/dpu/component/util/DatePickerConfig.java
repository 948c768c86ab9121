/*
 * Declares an empty public class with no fields or methods.
 */
package by.telvavan.dpu.component.util;

public class DatePickerConfig {
}
