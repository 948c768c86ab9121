/*
 * Static helpers that show modal JOptionPane dialogs over the main window: yes/no confirmations
 * with Russian captions, information messages and error messages. Confirmations return the index
 * of the chosen button in YES_NO, or JOptionPane.CLOSED_OPTION (-1) when the dialog is closed
 * without a choice. An error with an exception goes to a ModalDialog holding an ErrorDialogPanel.
 */
package by.telvavan.dpu.component.util;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.ErrorDialogPanel;
import by.telvavan.dpu.view.MainView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DpuDialog {

    /**
     * Index 0 is yes and 1 is no; the returned option index and the defaultButton argument both
     * follow this order.
     */
    private static Object[] YES_NO = new Object[]{"Да", "Нет"};

    public static int showConfirmDialog(String title, String message, DpuIcon icon) {
        return showConfirmDialog(title, message, icon, 0);
    }

    /**
     * defaultButton indexes YES_NO, so only 0 or 1 is valid; 2 throws
     * ArrayIndexOutOfBoundsException before any dialog appears.
     */
    public static int showConfirmDialog(String title, String message, DpuIcon icon, int defaultButton) {
        return JOptionPane.showOptionDialog(MainView.getMain(), message, title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icon,
                YES_NO, YES_NO[defaultButton]);
    }

    public static int delete(String message) {
        // The initial selection is No (index 1), so accepting the default returns 1, not a
        // confirmation.
        return JOptionPane.showOptionDialog(MainView.getMain(), message, "Подтверждение удаления",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                DpuIcon.DELETE_48,
                YES_NO, YES_NO[1]);
    }

    public static void showInfoDialog(String title, String message) {
        JOptionPane.showMessageDialog(MainView.getMain(), message, title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfoDialog(Component parentComponent, String title, String message) {
        JOptionPane.showMessageDialog(parentComponent, message, title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfoDialog(String title, String message, ImageIcon imageIcon) {
        JOptionPane.showMessageDialog(MainView.getMain(), message, title,
                JOptionPane.INFORMATION_MESSAGE, imageIcon);
    }

    public static void showInfoDialog(JLabel jLabel) {
        JOptionPane.showMessageDialog(MainView.getMain(), jLabel, "Внимание", JOptionPane.INFORMATION_MESSAGE);
    }

    List<String> errros = new ArrayList<>();

    public static void error(List<String> errros) {
        // Lines are joined with CRLF; an empty list shows an empty message and a null list throws
        // NullPointerException.
        JOptionPane.showMessageDialog(MainView.getMain(), errros.stream().collect(Collectors.joining("\r\n")), "Ошибка",
                JOptionPane.ERROR_MESSAGE);
    }

    public static void error(Object body) {
        JOptionPane.showMessageDialog(MainView.getMain(), body, "Ошибка",
                JOptionPane.ERROR_MESSAGE);
    }

    public static void error(String message, Exception e) {
        error("Ошибка", message, e);
    }

    public static void error(String title, String message, Exception e) {
        new ModalDialog(title, new ErrorDialogPanel(message, e));
    }

}
