package by.telvavan.dpu.component.toast;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import raven.modal.toast.ToastCustom;

/**
 * A toast with a bold title, a message and a close button. It stays until closed.
 */
public class SimpleNotificationToast extends JPanel implements ToastCustom {

    private ToastCustom.Action action;

    public SimpleNotificationToast(String title, String message) {
        super(new MigLayout("insets 8,wrap 2", "[grow][]"));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        JButton closeButton = new JButton("×");
        closeButton.setToolTipText("Закрыть");
        closeButton.putClientProperty("JButton.buttonType", "toolBarButton");
        closeButton.addActionListener(e -> {
            if (action != null) {
                action.close();
            }
        });
        add(titleLabel, "growx");
        add(closeButton, "top");
        // HTML lets a long message wrap within the width limit.
        add(new JLabel("<html>" + message + "</html>"), "span 2,wmax 400");
    }

    @Override
    public void initToastAction(ToastCustom.Action action) {
        this.action = action;
    }
}
