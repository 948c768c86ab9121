/*
 * Lets the user pick a folder for the AvJCEProv files and stores its path under one preference
 * key. The text field is read-only, so the path changes only through loadPreferences or through
 * the folder chooser opened by the "..." button. Every such change fires document events that run
 * onTextChange, which recolours the field according to arePreferencesValid and then notifies the
 * registered listener. init replaces the red default error colour with the dialog's colour.
 */
package by.telvavan.dpu.config.preference.provider;

import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.exception.ExceptionUtil;
import by.telvavan.dpu.view.MainView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DigitalSignatureProvider is used to define panel used to setup DigitalSignatureProvider preferences
 * in Preferences panel.
 *
 */

public class DigitalSignatureProvider extends JPanel implements PreferencesPanel, DocumentListener, ActionListener {

    private static final Logger log = LoggerFactory.getLogger(DigitalSignatureProvider.class);

    /**
     * Preferences panel change listener.
     */
    protected PreferencesPanelChangeListener listener = null;

    protected JTextField pathToAvJceTextField;
    protected JButton pathButton;
    protected Color errorBackgroundColor = Color.RED;
    protected Color defaultBackgroundColor;

    /**
    * Creates a new instance.
    */
    public DigitalSignatureProvider() {
        super(new BorderLayout());

        pathToAvJceTextField = new JTextField();
        pathToAvJceTextField.setEditable(false);
        pathToAvJceTextField.getDocument().addDocumentListener(this);
        add(pathToAvJceTextField, BorderLayout.CENTER);

        pathButton = new JButton("...");
        pathButton.setToolTipText("Изменить путь");
        pathButton.addActionListener(this);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(pathButton, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.EAST);

        // Captured right after creation so that onTextChange can restore the field's normal colour
        // once the path becomes valid again.
        defaultBackgroundColor = pathToAvJceTextField.getBackground();

        log.trace("create DigitalSignatureProvider");
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesGroupTitle() {
        return "Настройки ЭЦП";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesPanelTitle() {
        return "Путь к файлам AvJCEProv:";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public JComponent getPanel() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Color errorBackgroundColor) {
        this.errorBackgroundColor = errorBackgroundColor;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean isActivated() {
        return !PlatformService.getInstance().isMac();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void loadPreferences(Map<String, String> preferences) {
        String pathToAvJce = preferences.get("DpuGuiPreferences.AvJceProvPath");
        log.trace(pathToAvJce);
        // A missing key gives null, which leaves the field empty. setText replaces the whole text,
        // so the listener can be called once for the removal and once for the insertion.
        pathToAvJceTextField.setText(pathToAvJce);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void savePreferences(Map<String, String> preferences) {
        // The text is saved as is, including an empty string when no folder has been chosen.
        preferences.put("DpuGuiPreferences.AvJceProvPath", pathToAvJceTextField.getText());
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean arePreferencesValid() {
        try {
            // Any path of two or more characters counts as valid, e.g. "C:" passes while "" or "/"
            // fails. Whether the folder exists is not checked.
            return pathToAvJceTextField.getText().length()>1;
        } catch (NumberFormatException e) {
            assert ExceptionUtil.printStackTrace(e);
            return false;
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void addPreferencesChangeListener(PreferencesPanelChangeListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void insertUpdate(DocumentEvent e) {
        onTextChange();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void removeUpdate(DocumentEvent e) {
        onTextChange();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void changedUpdate(DocumentEvent e) {
        onTextChange();
    }

    /**
    * On text change notify listener.
    */
    public void onTextChange() {
        // update text field background color
        pathToAvJceTextField.setBackground(arePreferencesValid() ? defaultBackgroundColor : errorBackgroundColor);

        // notify listener
        if (listener != null) {
            // Runs on every document event, after the recolouring, whether or not the value is
            // valid.
            listener.preferencesPanelChanged(this);
        }
    }

    /**
     * Handles an action occurred on the component.
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == pathButton) {

            // show select directory dialog
            String ecpFolder = pathToAvJceTextField.getText();
            // The chooser opens at the current path when it is non-blank and otherwise at the
            // user's home directory, so reopening it starts at the last choice.
            JFileChooser chooser = new JFileChooser((StringUtils.isNotBlank(ecpFolder)) ? new File(ecpFolder) : FileSystemView.getFileSystemView().getHomeDirectory());
            chooser.setApproveButtonText("Выбрать");
            // Only directories can be picked, and with the all-files filter removed the filter
            // list offers nothing else.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            // Reapplies the current look and feel to the chooser's components before it is shown.
            SwingUtilities.updateComponentTreeUI(chooser);
            int returnValue = chooser.showOpenDialog(MainView.getMain());
            // update folder location if folder was selected
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                // Setting the absolute path fires the document listener, so validation and
                // notification follow on their own. Cancelling leaves the old path unchanged.
                pathToAvJceTextField.setText(chooser.getSelectedFile().getAbsolutePath());
            }

        }
    }
}
