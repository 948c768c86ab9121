/*
 * Error dialog content: a 64 px error icon and the bold message sit on the first row, the Details
 * and Close buttons on the second, and a scroll pane with the exception's full stack trace, hidden
 * at first, on the third. Details toggles that pane and resizes the container four levels up to a
 * height of 302 or 148 px, keeping the panel's width. Close disposes the enclosing window.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorDialogPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(ErrorDialogPanel.class);

    private final Exception exception;
    private final String message;
    private JLabel iconLbl;
    private JTextArea msgLbl;
    private JScrollPane jScrollPane1;
    private JTextArea errorDetailsTxt;
    /**
     * Says what the next Details click does: true means show the trace.
     */
    private boolean showDetails = true;

    public ErrorDialogPanel(String message, Exception exception) {
        this.exception = exception;
        this.message = message;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        // One constraints object is reused for every add. GridBagLayout copies it on each add, so
        // every field that changes must be set again before the next add.
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 1;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;

        constraints.insets = new Insets(5, 5, 5, 5);

        iconLbl = new JLabel(DpuIcon.ERROR_64);

        msgLbl = new JTextArea(message);
        // The message area has a fixed 500x50 preferred size, so long text wraps inside that box.
        msgLbl.setPreferredSize(new Dimension(500, 50));
        msgLbl.setEditable(false);
        msgLbl.setCursor(null);
        msgLbl.setOpaque(false);
        msgLbl.setFocusable(false);
        msgLbl.setLineWrap(true);
        msgLbl.putClientProperty(FlatClientProperties.STYLE, "font:bold");

        errorDetailsTxt = new JTextArea(ExceptionUtils.getStackTrace(exception));
        errorDetailsTxt.setEditable(false);
        errorDetailsTxt.setLineWrap(true);
        // Caret at 0 keeps the scroll view at the top of the trace.
        errorDetailsTxt.setCaretPosition(0);

        JButton closeBtn = new JButton("Закрыть");
        closeBtn.setIcon(DpuIcon.ERROR_16);

        closeBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        JButton showDetailsBtn = new JButton("Детали");
        showDetailsBtn.setIcon(DpuIcon.DETAILS_16);

        showDetailsBtn.addActionListener(o -> hideShowDetails());

        jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(errorDetailsTxt);
        // Hidden at start to match showDetails being true.
        jScrollPane1.setVisible(false);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        add(iconLbl, constraints);

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 1;
        // REMAINDER lets the message fill the rest of the first row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(msgLbl, constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.weighty = 0;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        // With NONE and EAST the button panel keeps its natural size and sits against the right
        // edge.
        constraints.fill = GridBagConstraints.NONE;

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(showDetailsBtn);
        buttonPanel.add(closeBtn);

        add(buttonPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        // Only this row has weighty 1, so the details pane takes all the extra height.
        constraints.weighty = 1;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;

        add(jScrollPane1, constraints);
    }

    private void hideShowDetails() {
        log.debug("getWidth: {}; getHeight: {}", getWidth(), getHeight());
        jScrollPane1.setVisible(showDetails);
        if (showDetails) {
            // The panel must sit exactly four containers below the component that should resize;
            // with fewer ancestors getParent returns null and this call throws.
            getParent().getParent().getParent().getParent().setSize(new Dimension(getWidth(), 302));
        } else {
            getParent().getParent().getParent().getParent().setSize(getWidth(), 148);
        }
        showDetails = !showDetails;
    }

}
