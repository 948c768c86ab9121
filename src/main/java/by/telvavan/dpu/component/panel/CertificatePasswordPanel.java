/*
 * Asks for the key-container password of one certificate and passes it, with the initAuth flag, to
 * JceService.authenticate. The OK button and Enter in the password field both run okAction. A true
 * result closes the enclosing window; a false one outlines the field and keeps the window open.
 * The outcome stays in the success field, which the code that showed the panel reads through
 * isSuccess once the window is gone.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.jce.JceCertWrapper;
import by.telvavan.dpu.jce.JceService;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель ввода пароля к контейнеру выбранного сертификата.
 */
public class CertificatePasswordPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(CertificatePasswordPanel.class);

    private final JceCertWrapper jceCertWrapper;
    /**
     * Passed unchanged to authenticate on every attempt.
     */
    private final boolean initAuth;
    private JPasswordField pswdTxt;
    /**
     * Set only by a completed authenticate call, so it stays false if the window is closed without
     * one.
     */
    private boolean success;

    /**
     * @param jceCertWrapper выбранный сертификат.
     * @param initAuth флаг "обработка авторизация" на портале после открытия ключа.
     */
    public CertificatePasswordPanel(JceCertWrapper jceCertWrapper, boolean initAuth) {
        this.jceCertWrapper = jceCertWrapper;
        this.initAuth = initAuth;
        initComponents();
    }

    private void initComponents() {
        pswdTxt = new JPasswordField();
        // Enter in the password field fires this listener, so pressing Enter and clicking OK do
        // the same thing.
        pswdTxt.addActionListener(this::okAction);
        JButton okBtn = new JButton("OK", DpuIcon.ACCEPT_16);
        okBtn.addActionListener(this::okAction);

        setLayout(new MigLayout("insets 15,fill"));
        add(new JLabel(jceCertWrapper.toStringFormat()), "span,wrap");
        add(new JLabel("Пароль:", DpuIcon.PROTECT_16, SwingConstants.LEADING), "");
        add(pswdTxt, "w 200:200:,growx,wrap");
        add(okBtn, "span,right");
    }

    /**
     * A wrong password or an error keeps the window open for another try; success closes it.
     */
    private void okAction(ActionEvent event) {
        log.trace("okAction: {}", jceCertWrapper.getContainerName());
        // Clears the error outline left by an earlier wrong attempt before the new one is checked.
        pswdTxt.putClientProperty("JComponent.outline", "");
        try {
            // The char array from the field is turned into a String because authenticate takes
            // one.
            success = JceService.getInstance().authenticate(jceCertWrapper, new String(pswdTxt.getPassword()), initAuth);
        } catch (Exception e) {
            log.error("Error authenticate!", e);
            DpuDialog.error("Ошибка при открытии ключа", e);
            // On this path success is not assigned, so it keeps the value of the last completed
            // attempt.
            return;
        }
        if (success) {
            SwingUtilities.getWindowAncestor(this).dispose();
        } else {
            pswdTxt.putClientProperty("JComponent.outline", "error");
            DpuDialog.error("Неверный пароль к контейнеру!");
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
