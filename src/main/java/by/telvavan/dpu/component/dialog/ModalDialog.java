/*
 * Shows a panel in a modal dialog owned by the main window: the constructors set flags, then init
 * packs, centres and shows it, blocking until the user closes it. Read-only mode walks the panel
 * tree with disableRecursive, disabling leaf components and stripping their mouse listeners while
 * leaving scroll containers usable. An optional OnCLoseOperation callback runs when the window
 * receives a close request from its frame.
 */
package by.telvavan.dpu.component.dialog;

import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.view.MainView;

import com.formdev.flatlaf.extras.FlatSVGUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModalDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(ModalDialog.class);
    /**
     * When true the dialog has no frame or title bar, gets a light gray border instead, and
     * ignores the Escape preference.
     */
    private boolean hideCloseBtn = false;
    private boolean readOnly;

    public ModalDialog(String title, JPanel panel, boolean hideCloseBtn, boolean readOnly) {
        super(MainView.getMain(), true); // Modal dialog
        this.readOnly = readOnly;
        this.hideCloseBtn = hideCloseBtn;
        init(panel, title);
    }

    public ModalDialog(String title, JPanel panel) {
        super(MainView.getMain(), true); // Modal dialog
        init(panel, title);
    }

    public ModalDialog(String title, JPanel panel, OnCLoseOperation onCLoseOperation) {
        super(MainView.getMain(), true); // Modal dialog
        // Added before init, which blocks until close; dispose from the Escape binding raises no
        // windowClosing, so the callback runs only on a frame close.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCLoseOperation.action();
            }
        });
        init(panel, title);

    }

    private void init(JPanel panel, String title) {
        // Must be set before pack makes the dialog displayable, otherwise Swing throws
        // IllegalComponentStateException.
        setUndecorated(hideCloseBtn);
        setTitle(title);

        if (hideCloseBtn) {
            panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        } else if ("true".equals(PreferencesService.getInstance().getConfiguration().getPreferences().get("UIMainWindowPreferencesProvider.closeOnESC"))) {
            // Bound only when the closeOnESC preference is exactly "true"; the key literal above
            // must stay equal to Constants.CLOSE_ON_ESC.
            Action closeListener = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    dispose();
                }
            };
            JRootPane rootPane = getRootPane();
            rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ModalDialog.ok");
            rootPane.getActionMap().put("ModalDialog.ok", closeListener);
        }

        // One title is exempt by exact match and stays editable; title must be non-null when
        // readOnly is true.
        if (readOnly && !title.equals("Сведения о приёме и увольнении ПУ-2")) {
            disableRecursive(panel);
        }

        getContentPane().add(panel);
        setIconImages(FlatSVGUtils.createWindowIconImages("/icons/logo.svg"));

        repaint();
        setResizable(true);

        pack(); // Compute to fit the panel
        setLocationRelativeTo(MainView.getMain()); // Centre on the parent, not the screen.
        log.trace("show window: {}; class: {}", title, panel);
        setVisible(true); // Blocks until closed.
    }

    public static void disableRecursive(JComponent root) {

        // Only the listed container types are recursed into; any other component, including other
        // containers, is disabled and its children are left as they are.
        for (Component component : root.getComponents()) {

            if (component instanceof JTabbedPane) {
                disableRecursive((JTabbedPane) component);
            } else if (component instanceof JPanel) {
                disableRecursive((JPanel) component);
            } else if (component instanceof JScrollPane) {
                // Kept enabled so read-only content can still be scrolled.
                component.setEnabled(true);
                disableRecursive((JScrollPane) component);
            } else if (component instanceof JViewport) {
                disableRecursive((JViewport) component);
            } else if (component instanceof JScrollBar) {
                disableRecursive((JScrollBar) component);
            } else {
                component.setEnabled(false);
                // Removing every mouse listener, including any installed by the look and feel,
                // stops the disabled component from handling mouse events through them.
                if (component.getMouseListeners() != null && component.getMouseListeners().length > 0) {
                    // iterate over a snapshot so removal does not shift the remaining listeners
                    MouseListener[] listeners = component.getMouseListeners();
                    for (int i = 0; i < listeners.length; i++) {
                        component.removeMouseListener(listeners[i]);
                    }
                }
            }
        }
    }

    /**
     * Callback run from windowClosing in the third constructor.
     */
    public interface OnCLoseOperation {
        void action();
    }

}
