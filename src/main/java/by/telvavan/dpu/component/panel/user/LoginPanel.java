/*
 * Login form that authenticates a user by login name and, when required, by a password compared as
 * an MD5 hash. Pressing Enter in either field or clicking the login button runs loginAction. That
 * method looks the user up and decides whether a password is needed. A user whose stored password
 * is "0" creates one through SetPasswordPanel. On success it stores the user in
 * CurrentUserService, updates the main window title and closes the enclosing window.
 */
package by.telvavan.dpu.component.panel.user;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.Settings;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.User;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.event.ActionEvent;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(LoginPanel.class);
    private JLabel pswdLbl;
    private JTextField loginTxt;
    private JPasswordField pswdTxt;
    private UserRepository userRepository = new UserRepository();

    public LoginPanel() {
        initComponents();
    }

    private void initComponents() {
        this.pswdLbl = new JLabel("Пароль:", DpuIcon.PROTECT_16, SwingConstants.LEADING);
        this.loginTxt = new JTextField();
        loginTxt.addActionListener(this::loginAction);
        this.pswdTxt = new JPasswordField();
        pswdTxt.addActionListener(this::loginAction);
        JButton loginBtn = new JButton("Войти", DpuIcon.PASSWORD_16);
        loginBtn.addActionListener(this::loginAction);
        // Only the exact value "0" (in any case) hides the password row, and a missing setting
        // leaves it shown.
        boolean passwordProtectionDisabled = "0".equalsIgnoreCase(Settings.getInstance().getSettings().get("password_enable"));
        pswdLbl.setVisible(!passwordProtectionDisabled);
        pswdTxt.setVisible(!passwordProtectionDisabled);
        JLabel authLbl = new JLabel(" Авторизация ");
        authLbl.putClientProperty(FlatClientProperties.STYLE, "font:bold +3");
        JButton exitBtn = new JButton("Выход", DpuIcon.EXIT_16);
        // Ends the whole application, not just this window.
        exitBtn.addActionListener((o)->System.exit(0));

        this.setLayout(new MigLayout("insets 15,fill"));
        add(authLbl, "center,span");
        add(new JLabel("Логин:", DpuIcon.CUSTOMER_16, SwingConstants.LEADING), "");
        add(loginTxt, "w 120:120:,growx,wrap");
        add(pswdLbl, "");
        add(pswdTxt, "growx,wrap");
        add(exitBtn, "span,split 2,right");
        add(loginBtn, "");
    }

    private void loginAction(ActionEvent event) {
        log.trace("loginAction: {}", event.getActionCommand());
        // Clears error outlines from the previous attempt before validating again.
        loginTxt.putClientProperty("JComponent.outline", "");
        pswdTxt.putClientProperty("JComponent.outline", "");
        List<String> errors = new ArrayList<>();
        // A login of only spaces counts as empty, but the lookup below uses the untrimmed text.
        if (loginTxt.getText().trim().length() == 0) {
            loginTxt.putClientProperty("JComponent.outline", "error");
            errors.add("Не указан логин!");
        }
        if (errors.size() == 0) {
            User userByLogin = userRepository.getUserByLogin(loginTxt.getText());
            log.debug("{}", userByLogin);
            // A returned user with a null id is treated as not found.
            if (userByLogin.getId() != null) {
                // A password is required when the global setting is exactly "1" or the user's own
                // flag is set. Example: with the setting absent and the user flag false, the else
                // branch logs in without checking the visible password field.
                if ("1".equals(Settings.getInstance().getSettings().get("password_enable")) || userByLogin.isPasswordEnabled()) {
                    try {
                        // A stored password of "0" marks a user with no password yet. The text
                        // typed in the set-password panel is copied into pswdTxt so the check
                        // below uses it.
                        if ("0".equals(userByLogin.getPassword())) {
                            SetPasswordPanel setPasswordPanel = new SetPasswordPanel(userByLogin.getLogin());
                            new ModalDialog("Создание пароля", setPasswordPanel);
                            pswdTxt.setText(setPasswordPanel.getPswdTxt());
                        }
                        // If the setting hid the row but this user needs a password, the first
                        // press only reveals and focuses the field, and the next press does the
                        // check.
                        if (pswdTxt.isVisible()) {
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            // The typed characters are turned into bytes in the platform default
                            // charset, hashed and formatted by UtilDpu.getString, the same way
                            // SetPasswordPanel builds the stored value.
                            User user = userRepository.getUserByLoginAndPassword(loginTxt.getText(), UtilDpu.getString(md5.digest(new String(pswdTxt.getPassword()).getBytes())));
                            if (user != null) {
                                // userByLogin becomes the current user; user only confirms that
                                // login and hash match.
                                CurrentUserService.getInstance().setCurrentUser(userByLogin);
                                MainView.changeTitle();
                                SwingUtilities.getWindowAncestor(this).dispose();
                            } else {
                                loginTxt.putClientProperty("JComponent.outline", "error");
                                pswdTxt.putClientProperty("JComponent.outline", "error");
                                DpuDialog.error("Неверный логин и/или пароль!");
                            }
                        } else {
                            pswdTxt.setVisible(true);
                            pswdLbl.setVisible(true);
                            pswdTxt.requestFocus();
                        }
                    } catch (NoSuchAlgorithmException e) {
                        // Only logged, so the user sees no dialog and stays on the form.
                        log.error("Error login!", e);
                    }
                } else {
                    CurrentUserService.getInstance().setCurrentUser(userByLogin);
                    MainView.changeTitle();
                    SwingUtilities.getWindowAncestor(this).dispose();
                }
            } else {
                loginTxt.putClientProperty("JComponent.outline", "error");
                DpuDialog.error(String.format("Пользователь [%s] не найден!", loginTxt.getText()));
            }
        } else {
            DpuDialog.error(errors);
        }
    }
}
