/*
 * Dialog content for creating a password for one login, with an entry field, a confirmation field
 * and a save button. The button is enabled only while the confirmation equals the entry, checked
 * again on each edit of the confirmation field. Saving by the button or by Enter in the
 * confirmation field validates the input, stores an MD5 hash through UserRepository and closes the
 * enclosing window. LoginPanel reads the typed text back through getPswdTxt.
 */
package by.telvavan.dpu.component.panel.user;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.util.UtilDpu;

import com.formdev.flatlaf.FlatClientProperties;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.validation.constraints.NotNull;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPasswordPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(SetPasswordPanel.class);
    private final String login;
    private JPasswordField pass;
    private JPasswordField passRep;
    private JButton saveBtn;

    public SetPasswordPanel(String login) {
        this.login = login;
        initComponents();
    }

    private void initComponents() {
        this.pass = createJPasswordField();
        this.passRep = createJPasswordField();
        this.saveBtn = new JButton("Сохранить", DpuIcon.PASSWORD_16);
        // Stays disabled until the confirmation first matches the entry.
        saveBtn.setEnabled(false);

        // Enter ignores the button's enabled state, so savePassword repeats the match check
        // itself.
        passRep.addActionListener(ae -> savePassword(login, new String(pass.getPassword())));
        passRep.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {onChangePassRep();}

            @Override
            public void removeUpdate(DocumentEvent e) {onChangePassRep();}

            // Attribute changes leave the text unchanged, so no check is needed.
            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
        saveBtn.addActionListener((o)-> savePassword(login, new String(pass.getPassword())));

        this.setLayout(new MigLayout("fill,insets 10"));
        add(new JLabel("Пользователь: ", DpuIcon.CUSTOMER_16, SwingConstants.LEADING), "");
        add(new JLabel(login), "w 100:100:,wrap");
        add(new JLabel("Пароль:", DpuIcon.PROTECT_16, SwingConstants.LEADING), "");
        add(pass, "growx,wrap");
        add(new JLabel("Подтверждение:", DpuIcon.PROTECT_16, SwingConstants.LEADING), "");
        add(passRep, "growx,wrap");
        add(saveBtn, "span,right");
    }

    private void savePassword(@NotNull String login, @NotNull String password) {
        List<String> errors = new ArrayList<>();
        // Whitespace anywhere rejects the password, for example "ab c".
        if (password.matches(".*\\s.*")) {
            pass.putClientProperty("JComponent.outline", "error");
            errors.add("Пароль не должен содержать пробелы!");
        }
        if (pass.getPassword().length == 0) {
            pass.putClientProperty("JComponent.outline", "error");
            errors.add("Пароль не должен быть пустым!");
        }
        // Failed rules are collected and shown together in one dialog. For an empty entry and a
        // confirmation "x", both the empty and the mismatch messages appear.
        if (!Arrays.equals(pass.getPassword(), passRep.getPassword())) {
            passRep.putClientProperty("JComponent.outline", "error");
            errors.add("Пароли не совпадают!");
        }
        if (errors.size() > 0) {
            DpuDialog.error(errors);
        } else {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // Hashed the same way LoginPanel hashes the typed password, so the stored value
                // can match at login.
                new UserRepository().updatePasswordByLogin(login, UtilDpu.getString(md5.digest(password.getBytes())));
                DpuDialog.showInfoDialog("Подтверждение", "Пароль успешно сохранён");
                SwingUtilities.getWindowAncestor(this).dispose();
            } catch (Exception e) {
                DpuDialog.error("Данные не сохранены!", e);
            }
        }
    }

    private void onChangePassRep() {
        // Only edits to the confirmation field call this. Changing the entry afterwards keeps the
        // old button state until the confirmation is edited again.
        if (Arrays.equals(pass.getPassword(), passRep.getPassword())) {
            saveBtn.setEnabled(true);
            passRep.putClientProperty("JComponent.outline", "");
        } else {
            saveBtn.setEnabled(false);
            passRep.putClientProperty("JComponent.outline", "error");
        }
    }

    private JPasswordField createJPasswordField() {
        JPasswordField passwordField = new JPasswordField();
        passwordField.putClientProperty(FlatClientProperties.TEXT_FIELD_SHOW_CLEAR_BUTTON, true);
        passwordField.putClientProperty(FlatClientProperties.STYLE, "showRevealButton: true");
        passwordField.putClientProperty(FlatClientProperties.PLACEHOLDER_TEXT, "пароль");
        return passwordField;
    }

    /**
     * Returns the entry field's text whether or not it was saved.
     */
    public String getPswdTxt() {
        return new String(pass.getPassword());
    }
}
