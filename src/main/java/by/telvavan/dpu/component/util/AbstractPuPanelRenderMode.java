/*
 * Three constants naming render modes; the enum itself carries no behavior.
 */
package by.telvavan.dpu.component.util;

public enum AbstractPuPanelRenderMode {
    SECOND_PU_CHILD_DIALOG,
    THIRD_EXP,
    VIEW_ALL
}
