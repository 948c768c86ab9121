/*
 * Selects panel mode; CASE_ONE locks all order fields and the ground code.
 */
package by.telvavan.dpu.component.panel.pu2;

public enum PU2Case {
    CASE_ONE,
    CASE_TWO,
}
