/*
 * Shows one checkbox for the "password_enable" setting. It is read from the Settings singleton
 * when the panel is built, written back as "1" or "0" on Save, and then the enclosing window is
 * closed.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.Settings;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationSettingPanel extends javax.swing.JPanel {
    private static final Logger log = LoggerFactory.getLogger(ApplicationSettingPanel.class);

    private javax.swing.JCheckBox enablePasswordProtectionCbx;

    public ApplicationSettingPanel() {
        initComponents();
    }

    private void initComponents() {
        enablePasswordProtectionCbx = new JCheckBox("Требовать ввод пароля (для всех пользователей)");
        JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);

        String password_enable = Settings.getInstance().getSettings().get("password_enable");
        log.trace("ApplicationSettingPanel.password_enable: {}", password_enable);
        // Any value other than "1", including a missing key, leaves the box unticked.
        enablePasswordProtectionCbx.setSelected("1".equals(password_enable));

        saveBtn.addActionListener(event -> {
            // Writes the checkbox state as "1" or "0", the same form read at startup, then closes
            // the window.
            Settings.getInstance().update("password_enable", enablePasswordProtectionCbx.isSelected() ? "1" : "0");
            SwingUtilities.getWindowAncestor(this).dispose();
        });


        setLayout(new MigLayout("fill"));
        add(enablePasswordProtectionCbx, "growx,wrap");
        add(saveBtn, "right");
    }
}
