/*
 * A Swing form for creating or editing one user record: the login, the full name, a no-password
 * flag, two role checkboxes and an access-to-all flag. The no-argument constructor leaves the user
 * field null, which gives an empty form for a new user. The User constructor fills the controls
 * through setData, which must run after initComponents because it writes into the controls that
 * method creates. The accept button checks the input, copies the control values into the user
 * (creating one if none exists), stores it through UserRepository and then closes the enclosing
 * window.
 */
package by.telvavan.dpu.component.panel.user;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.ssf.flk.models.User;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

public class UserPanel extends JPanel {
    /**
     * Null for a new user until a successful accept. After save or update it holds the object the
     * repository returned.
     */
    private User user;

    private JButton jButton1;

    /**
     * Closes the enclosing window without touching the user or the repository.
     */
    private JButton canelBtn;

    /**
     * Holds the inverse of the user's passwordEnabled flag in both setData and the accept handler.
     */
    private JCheckBox withoutPassword;

    private JCheckBox hrCbx;

    private JCheckBox accCbx;

    private JCheckBox accessToAll;

    private JLabel jLabel1;

    private JLabel jLabel2;

    private JPanel jPanel1;

    private JPanel jPanel2;

    private JTextField loginTxt;

    private JTextField userNameTxt;

    /**
     * With user left null, accept builds a new User and also runs the taken-login check.
     */
    public UserPanel() {
        this.initComponents();
    }

    /**
     * The user must be non-null, because setData reads its login and roles at once.
     */
    public UserPanel(User user) {
        this.user = user;

        this.initComponents();

        this.setData();
    }

    /**
     * Role codes map to checkboxes by membership, so a user whose roles hold only "HR" gets hrCbx
     * ticked and accCbx cleared.
     */
    private void setData() {
        this.loginTxt.setText(this.user.getLogin());
        this.userNameTxt.setText(this.user.getUserName());
        this.withoutPassword.setSelected(!this.user.isPasswordEnabled());

        this.accCbx.setSelected(this.user.getRoles().contains("ACC"));
        this.hrCbx.setSelected(this.user.getRoles().contains("HR"));
        this.accessToAll.setSelected(this.user.isAccessToAll());

        // Every control is locked for the "admin" login. The accept handler skips the empty-field
        // and role checks for it, so accepting writes back the values already shown.
        if ("admin".equals(this.user.getLogin())) {
            this.loginTxt.setEnabled(false);
            this.userNameTxt.setEnabled(false);
            this.withoutPassword.setEnabled(false);
            this.hrCbx.setEnabled(false);
            this.accCbx.setEnabled(false);
            this.accessToAll.setEnabled(false);
        }

        // Runs for every edited user, not just admin, so an existing login can never change
        // through this form.
        this.loginTxt.setEnabled(false);
    }

    /**
     * Builds the controls and three nested GroupLayouts: jPanel1 is the titled roles box, jPanel2
     * the button row, and the panel's own layout stacks everything.
     */
    private void initComponents() {
        this.jLabel1 = new JLabel();
        this.jLabel2 = new JLabel();
        this.withoutPassword = new JCheckBox();
        this.loginTxt = new JTextField();
        this.userNameTxt = new JTextField();
        this.jPanel1 = new JPanel();
        this.hrCbx = new JCheckBox();
        this.accCbx = new JCheckBox();
        this.accessToAll = new JCheckBox();
        this.jPanel2 = new JPanel();
        this.jButton1 = new JButton();
        this.canelBtn = new JButton();

        this.jLabel1.setText("Логин");

        this.jLabel2.setText("ФИО");

        this.withoutPassword.setText("Без пароля");

        this.jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Роли пользователя"));

        this.hrCbx.setText("Кадры");

        this.accCbx.setText("Бухгалтерия");

        // Places the two role checkboxes on one row, 29 pixels apart, with slack space to their
        // right.
        GroupLayout jPanel1Layout = new GroupLayout(this.jPanel1);
        this.jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.hrCbx)
                        .addGap(29, 29, 29)
                        .addComponent(this.accCbx)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.hrCbx)
                                .addComponent(this.accCbx))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        this.accessToAll.setText("Доступ ко всем пачкам");

        // One repository per panel, captured by the accept lambda and used for both the login
        // lookup and the save or update.
        UserRepository userRepository = new UserRepository();

        this.jButton1.setText("Принять");
        this.jButton1.setIcon(DpuIcon.ACCEPT_16);
        this.jButton1.addActionListener(actionEvent -> {
            List<String> errors = new ArrayList<>();
            // The whole-string match fails on any whitespace character, so "ivan petrov" is
            // rejected. An empty login passes this test and is caught by the emptiness check
            // below.
            if (this.loginTxt.getText().matches(".*\\s.*"))
                errors.add("Логин пользователя не может содержать пробелы");

            // Errors are collected rather than returned early, so one dialog lists them all. For
            // example, an empty login with no role ticked yields two messages. The admin login
            // skips this block.
            if (this.user == null || !"admin".equals(this.user.getLogin())) {
                if (this.loginTxt.getText().length() == 0) errors.add("Не указан логин пользователя");
                if (this.userNameTxt.getText().length() == 0) errors.add("Не указано ФИО пользователя");
                if (!this.accCbx.isSelected() && !this.hrCbx.isSelected()) errors.add("Не выбрана роль");

                // the login of an existing user cannot be edited, so only new users are checked
                if (this.user == null && userRepository.getAll().stream().anyMatch(user -> user.getLogin().equals(this.loginTxt.getText())))
                    errors.add("Логин занят");
            }

            // On any error, the window stays open and the user object is left unchanged.
            if (errors.size() > 0) {
                DpuDialog.error(errors);
            } else {
                // A new User is created only once validation passes, so a cancelled or failed new
                // form persists nothing.
                if (this.user == null) this.user = new User();

                // Roles are rebuilt from the checkboxes, so unticking one removes that role. With
                // both boxes ticked the list becomes "ACC" then "HR".
                this.user.getRoles().clear();
                if (this.accCbx.isSelected()) this.user.getRoles().add("ACC");
                if (this.hrCbx.isSelected()) this.user.getRoles().add("HR");

                this.user.setAccessToAll(this.accessToAll.isSelected());
                this.user.setPasswordEnabled(!this.withoutPassword.isSelected());
                this.user.setUserName(this.userNameTxt.getText());
                this.user.setLogin(this.loginTxt.getText());
                this.user.setPassword("0");

                // A non-null id means the record already exists and is updated. Otherwise it is
                // saved as new.
                if (this.user.getId() != null) {
                    this.user = userRepository.update(this.user);
                } else {
                    this.user = userRepository.save(this.user);
                }

                // Requires the panel to sit inside a window, since getWindowAncestor returns null
                // otherwise.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        });

        this.canelBtn.setText("Отмена");
        this.canelBtn.addActionListener(actionEvent -> SwingUtilities.getWindowAncestor(this).dispose());
        this.canelBtn.setIcon(DpuIcon.CANCEL_16);

        // Right-aligns the buttons, with Cancel to the left of accept and a flexible gap before
        // them.
        GroupLayout jPanel2Layout = new GroupLayout(this.jPanel2);
        this.jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.canelBtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.jButton1)
                        .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.jButton1)
                                .addComponent(this.canelBtn)))
        );

        // Horizontally, the labels column, an 18-pixel gap and then the fields column. The name
        // field has a preferred width of 100 and can grow, and the login field shares that column.
        // The button row spans the full width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.accessToAll)
                                .addComponent(this.withoutPassword)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(this.jLabel1)
                                                .addComponent(this.jLabel2))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(this.userNameTxt, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                                .addComponent(this.loginTxt)))
                                .addComponent(this.jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(this.jPanel2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Top-to-bottom order: login row, name row, no-password box, roles box, access-to-all box,
        // then the buttons. Most gaps are 18 pixels, and there is a flexible gap at the bottom.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.jLabel1)
                                .addComponent(this.loginTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.jLabel2)
                                .addComponent(this.userNameTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addComponent(this.withoutPassword)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(this.accessToAll)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
