/*
 * Asks for the manager's full name in a small panel whose OK button closes the window that
 * contains it. After the window closes, the caller reads the entered name through getOwnerTxt. The
 * canceled flag starts false and changes only through setCanceled, since the panel's own button
 * never touches it.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class OwnerPrintPanel extends JPanel {
    private JTextField ownerTxt;
    private JButton confirmBtn;
    private boolean canceled = false;

    public OwnerPrintPanel() {
        init();
    }

    private void init() {
        this.confirmBtn = new JButton("OK", DpuIcon.ACCEPT_16);
        // The panel must already sit inside a window when OK is pressed, because the listener
        // looks up that window and disposes it.
        this.confirmBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(OwnerPrintPanel.this).dispose());
        this.ownerTxt = new JTextField(50);
        // Three rows hold the label, the text field and the button; the last row is kept at its
        // minimum height.
        setLayout(new MigLayout("fill,wrap 1", "[grow]", "[][][min!]"));
        add(new JLabel("ФИО руководителя:"), "");
        add(ownerTxt, "growx");
        add(confirmBtn, "right");
    }

    public JTextField getOwnerTxt() {
        return ownerTxt;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
