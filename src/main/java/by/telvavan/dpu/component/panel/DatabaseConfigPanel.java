/*
 * Swing panel for choosing a database: the SQLite tab takes a file picked with a system file
 * chooser, and the PostgreSQL tab takes host, port, database, user, password and schema. Fields
 * and the selected tab are filled from the shared preferences map when the panel is built. The
 * Save button is turned on only by a successful Check, and it is turned off again by a tab switch,
 * a cleared field, a newly chosen file, an empty field or a failed check. Save runs the check
 * again and hands the settings to a TaskLoader task that writes and persists them, updates the
 * DataSource and refreshes the main view when they differ from the active settings; the panel then
 * disposes its window.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.JTextFieldLmt;
import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.database.Connect;
import by.telvavan.dpu.database.DataBaseSetting;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.PostgreConnect;
import by.telvavan.dpu.database.SqLiteConnect;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.view.MainView;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DatabaseConfigPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfigPanel.class);

    private JPasswordField pswdTxt;
    private JTextField hostTxt;
    private JTextField portTxt;
    private JTextField userTxt;
    private JTextField sqliteFilePathTxt;
    private JTextField pgDatabseTxt;
    private JTextField schemaTxt;
    private JButton fileChooserBtn;
    private JButton checkBtn;
    private JButton saveBtn;
    private JLabel messageLabel;
    private JTabbedPane tabs;

    public DatabaseConfigPanel() {
        initComponents();
    }

    private void initComponents() {

        messageLabel = new JLabel();
        messageLabel.setFont(UIManager.getFont("h5.font"));

        fileChooserBtn = new JButton("Обзор", DpuIcon.FOLDER_16);
        fileChooserBtn.addActionListener(this::actionButton);

        sqliteFilePathTxt = new JTextField();
        sqliteFilePathTxt.setEditable(false);

        hostTxt = createJTextField();

        portTxt = new JTextFieldLmt(5);
        portTxt.putClientProperty(FlatClientProperties.TEXT_FIELD_SHOW_CLEAR_BUTTON, true);
        // Clearing the port disables Save and marks the field red, so a new check is needed;
        // unlike the callback from createJTextField, this one leaves the message label as it is.
        portTxt.putClientProperty(FlatClientProperties.TEXT_FIELD_CLEAR_CALLBACK, (Runnable) () -> {
            saveBtn.setEnabled(false);
            portTxt.setText("");
            portTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
        });

        pgDatabseTxt = createJTextField();
        schemaTxt = createJTextField();
        userTxt = createJTextField();

        pswdTxt = new JPasswordField();
        pswdTxt.putClientProperty(FlatClientProperties.STYLE, "showRevealButton: true");

        JPanel sqlitePanel = new JPanel(new MigLayout("", "[grow][]"));
        sqlitePanel.add(new JLabel("Файл базы даных SQLite:"), "span");
        sqlitePanel.add(sqliteFilePathTxt, "growx");
        sqlitePanel.add(fileChooserBtn, "");

        JPanel pgPanel = new JPanel(new MigLayout("fill", "[][grow][]", ""));
        pgPanel.add(new JLabel("Хост:"));
        pgPanel.add(hostTxt, "growx");
        pgPanel.add(portTxt, "growx,wrap");

        pgPanel.add(new JLabel("База данных:"));
        pgPanel.add(pgDatabseTxt, "growx,span");

        pgPanel.add(new JLabel("Пользователь:"));
        pgPanel.add(userTxt, "growx,span");

        pgPanel.add(new JLabel("Пароль:"));
        pgPanel.add(pswdTxt, "growx,span");

        pgPanel.add(new JLabel("Схема:"));
        pgPanel.add(schemaTxt, "growx,span");

        tabs = new JTabbedPane();
        // Tab order is part of the contract: index 0 means SQLite and index 1 means PostgreSQL in
        // setData, checkParameters and getCurrentSettings.
        tabs.addTab("SQLite", new FlatSVGIcon("icons/sqlite.svg", 0.032f), sqlitePanel, "Настройки SQLite");
        tabs.addTab("PostgreSQL", new FlatSVGIcon("icons/postgresql.svg", 0.032f), pgPanel, "Настройки PostgreSQL");
        // Any tab switch invalidates an earlier successful check.
        tabs.addChangeListener(ce -> stateChanged(ce));

        checkBtn = new JButton(Messages.getString("gui.button.check"), DpuIcon.CONNECT_16);
        checkBtn.setToolTipText("Проверить соединение");
        checkBtn.addActionListener(this::actionButton);

        saveBtn = new JButton(Messages.getString("gui.button.save"), DpuIcon.SAVE_16);
        saveBtn.setEnabled(false);
        saveBtn.addActionListener(this::actionButton);

        // Three rows: the tabs, the message label with a 50 px preferred height, and the buttons
        // kept at minimum height.
        setLayout(new MigLayout("fill", "[grow]", "[][][min!]"));

        add(tabs, "grow,span");
        add(messageLabel, "h :50:,grow,span");
        add(checkBtn, "");
        add(saveBtn, "right");

        // This must run last, because setData writes into every field and into the tabs.
        setData(PreferencesService.getInstance().getConfiguration().getPreferences());
    }

    private void setData(Map<String, String> preferences) {
        // A missing key yields null, and setText(null) just leaves the field empty.
        hostTxt.setText(preferences.get("dpu.datasource.host"));
        portTxt.setText(preferences.get("dpu.datasource.port"));
        pgDatabseTxt.setText(preferences.get("dpu.datasource.pgDatabase"));
        schemaTxt.setText(preferences.get("dpu.datasource.pg-schema-name"));
        userTxt.setText(preferences.get("dpu.datasource.user-name"));
        pswdTxt.setText(preferences.get("dpu.datasource.password"));
        sqliteFilePathTxt.setText(preferences.get("dpu.datasource.sqliteFilePth"));

        // A missing key counts as "true" and selects the SQLite tab; any other value, for example
        // "false" or "no", selects PostgreSQL (index 1).
        tabs.setSelectedIndex("true".equalsIgnoreCase(preferences.getOrDefault("dpu.datasource.use-external-sqLite", "true"))
                ? 0
                : 1);
    }

    private void stateChanged(ChangeEvent ce) {
        saveBtn.setEnabled(false);
        messageLabel.setText("");
    }

    /**
     * Empty fields are flagged first but do not stop the test. The Connect implementation is
     * picked by tab index and gets the current settings. Exceptions reach actionButton, which
     * shows them; a false result changes no label.
     */
    private boolean checkParameters() throws Exception {
        highlightField();

        final DataBaseSetting settings = getCurrentSettings();
        Connect connect = tabs.getSelectedIndex() == 0 ? new SqLiteConnect() : new PostgreConnect();
        return connect.connectIsExist(settings);
    }

    /**
     * Fields from both tabs are read whatever tab is shown. All of them are trimmed except the
     * SQLite path and the password. The two use-external flags are exclusive and follow the tab
     * index.
     */
    private DataBaseSetting getCurrentSettings() {
        DataBaseSetting dataBaseSetting = new DataBaseSetting();
        dataBaseSetting.setSqliteFilePath(sqliteFilePathTxt.getText());

        dataBaseSetting.setHost(hostTxt.getText().trim());
        dataBaseSetting.setPort(portTxt.getText().trim());
        dataBaseSetting.setPgDatabase(pgDatabseTxt.getText().trim());
        dataBaseSetting.setPgSchemaName(schemaTxt.getText().trim());
        dataBaseSetting.setUserName(userTxt.getText().trim());
        dataBaseSetting.setPassword(new String(pswdTxt.getPassword()));

        dataBaseSetting.setUseExternalPg(tabs.getSelectedIndex() == 1);
        dataBaseSetting.setUseExternalSqLite(tabs.getSelectedIndex() == 0);

        log.info("dataBaseSetting: {}", dataBaseSetting);
        return dataBaseSetting;
    }

    /**
     * Writes into the same map returned by getPreferences, sets it back on the configuration and
     * saves the whole configuration through the persister service.
     */
    private void saveSettings() {
        Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
        preferences.put("dpu.datasource.host", hostTxt.getText().trim());
        preferences.put("dpu.datasource.port", portTxt.getText().trim());
        preferences.put("dpu.datasource.pgDatabase", pgDatabseTxt.getText().trim());
        preferences.put("dpu.datasource.pg-schema-name", schemaTxt.getText().trim());
        preferences.put("dpu.datasource.user-name", userTxt.getText().trim());
        // String.valueOf on the char array gives the password text.
        preferences.put("dpu.datasource.password", String.valueOf(pswdTxt.getPassword()));
        preferences.put("dpu.datasource.sqliteFilePth", sqliteFilePathTxt.getText().trim());

        PreferencesService.getInstance().getConfiguration().setPreferences(preferences);
        ConfigurationPersisterService.getInstance().get().save(PreferencesService.getInstance().getConfiguration());
    }

    /**
     * Factory for the plain text fields. Its clear button disables Save, blanks the message,
     * empties the field and marks it red, so the user must check again.
     */
    private JTextField createJTextField() {
        JTextField txtField = new JTextField();
        txtField.putClientProperty(FlatClientProperties.TEXT_FIELD_SHOW_CLEAR_BUTTON, true);
        txtField.putClientProperty(FlatClientProperties.TEXT_FIELD_CLEAR_CALLBACK, (Runnable) () -> {
            saveBtn.setEnabled(false);
            messageLabel.setText("");
            txtField.setText("");
            txtField.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
        });

        return txtField;
    }

    /**
     * Only direct children of the selected tab's panel are scanned. JPasswordField extends
     * JTextField, so the password counts, and so does the read-only SQLite path. Blank or
     * whitespace-only text gets an error outline; any other text has its outline reset.
     */
    private void highlightField() {
        for (Component component : ((JPanel) tabs.getSelectedComponent()).getComponents()) {
            if (component instanceof JTextField) {
                if (!StringUtils.hasText(((JTextField) component).getText())) {
                    ((JTextField) component).putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    saveBtn.setEnabled(false);
                    messageLabel.setText("");
                    log.trace("Error field! {}", component);
                } else {
                    ((JTextField) component).putClientProperty(FlatClientProperties.OUTLINE, "");
                }
            }
        }
    }

    /**
     * One listener serves all three buttons and dispatches on the event source.
     */
    private void actionButton(ActionEvent ae) {
        log.trace("actionButton: [{}]", ae.getActionCommand());

        if (ae.getSource() == fileChooserBtn) {
            // The button is off while the chooser dialog is shown and is turned back on whether or
            // not a file is approved.
            fileChooserBtn.setEnabled(false);
            // The chooser starts from the saved preference path, not from the text now in the
            // field.
            SystemFileChooser fc = new SystemFileChooser(
                    PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.sqliteFilePth")
            );

            fc.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
            fc.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter("Файлы SQLite", "db", "DB"));
            if (fc.showOpenDialog(DatabaseConfigPanel.this) == SystemFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                sqliteFilePathTxt.setText(file.getAbsolutePath());
                sqliteFilePathTxt.setToolTipText(file.getAbsolutePath());
                messageLabel.setText("");
                messageLabel.setToolTipText("");
                // A newly picked file needs a new check before it can be saved.
                saveBtn.setEnabled(false);
            }
            fileChooserBtn.setEnabled(true);
        }

        if (ae.getSource() == checkBtn) {
            try {
                if (checkParameters()) {
                    messageLabel.setForeground(new Color(10, 200, 100));
                    messageLabel.setText("Соединение установлено!");
                    messageLabel.setToolTipText("Соединение установлено!");
                    saveBtn.setEnabled(true);
                }
            } catch (Exception e) {
                messageLabel.setForeground(Color.RED);
                // Wrapping the text in html lets a long error message wrap inside the label.
                messageLabel.setText("<html>Ошибка! " + e.getMessage() + "</html>");
                messageLabel.setToolTipText("Ошибка! " + e.getMessage());
                saveBtn.setEnabled(false);
            }
        }

        if (ae.getSource() == saveBtn) {
            try {
                // Save runs the check again, so edits made after Check are still tested; a false
                // result does nothing.
                if (checkParameters()) {
                    TaskLoader.showLoader(
                            MainView.getMain(),
                            () -> {
                                try {
                                    DataBaseSetting newSettings = getCurrentSettings();
                                    // Preferences are written, the data source is updated and the
                                    // main view is refreshed only when the settings differ from
                                    // the active ones. Errors here are logged and shown to the user.
                                    if (!newSettings.equals(DataSource.getInstance().getDataBaseSetting())) {
                                        log.debug("DataBaseSetting changed!");
                                        saveSettings();
                                        DataSource.getInstance().updateSettings(newSettings);
                                        MainView.changeDB();
                                    } else {
                                        log.debug("DataBaseSetting NOT changed.");
                                    }
                                } catch (Exception e1) {
                                    log.error("Error save settings!", e1);
                                    // The error dialog is created through invokeLater so that it
                                    // is built on the Swing event thread.
                                    SwingUtilities.invokeLater(() -> DpuDialog.error("Возникла ошибка при сохранении настроек!", e1));
                                }
                            }
                    );

                    // Closes the window that contains this panel once showLoader returns.
                    SwingUtilities.getWindowAncestor(DatabaseConfigPanel.this).dispose();
                }
            } catch (Exception e) {
                // Catches failures from the repeated check or from starting the loader.
                log.error("Error save settings!", e);
                DpuDialog.error("Возникла ошибка при сохранении настроек!", e);
            }
        }
    }
}
