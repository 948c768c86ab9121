/*
 * Shows a small undecorated modal dialog with an animated loader GIF over the main frame while a
 * task runs on a SwingWorker background thread. The dialog is disposed in a finally block, so it
 * closes whether the task returns or throws. Because the modal setVisible call blocks until then,
 * showLoader returns only after the task has ended.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.util.SwingUtil;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class TaskLoader {
    /**
     * Classpath resource for the animated loader icon.
     */
    private static final String LOADER = "/ico/loader.gif";

    public static void showLoader(JFrame mainJFrame, Runnable runnable) {
        showLoaderImpl(mainJFrame, runnable);
    }

    private static JPanel loadingPanel() {
        JPanel panel = new JPanel();
        BoxLayout layoutMgr = new BoxLayout(panel, BoxLayout.PAGE_AXIS);
        panel.setLayout(layoutMgr);

        final ImageIcon imageIcon = SwingUtil.newImageIcon(LOADER);
        final JLabel iconLabel = new JLabel(imageIcon);
        // With the label as image observer, each GIF frame repaints the label, which keeps the
        // animation running.
        imageIcon.setImageObserver(iconLabel);
        final JLabel label = new JLabel("Loading...");
        panel.add(iconLabel);
        panel.add(label);
        return panel;
    }

    private static void showLoaderImpl(JFrame mainJFrame, Runnable runnable) {
        final JDialog dialog = new JDialog(mainJFrame);
        dialog.setModal(true);
        dialog.setUndecorated(true);
        JPanel panel = new JPanel();
        ImageIcon imageIcon = SwingUtil.newImageIcon(LOADER);
        JLabel iconLabel = new JLabel(imageIcon);
        panel.add(iconLabel);
        panel.setOpaque(false);
        imageIcon.setImageObserver(iconLabel);
        dialog.setContentPane(panel);
        // A fully transparent background together with the non-opaque panel leaves only the icon
        // visible.
        dialog.setBackground(new Color(0, 0, 0, 0));
        dialog.pack();
        new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() {
                try {
                    runnable.run();
                } finally {
                    // Disposal is queued to the event thread, where Swing components must be
                    // changed, and it ends the modal setVisible call below.
                    SwingUtilities.invokeLater(dialog::dispose);
                }
                return "complete";
            }
        }.execute();
        dialog.setLocationRelativeTo(mainJFrame);
        // Called after the worker has started, because a modal dialog blocks here until it is
        // disposed.
        dialog.setVisible(true);
    }
}
