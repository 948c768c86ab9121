/*
 * Lists the installed Swing look and feels in a combo box and applies a choice at once across all
 * open windows. Selecting an item runs actionPerformed, which passes the display name to
 * updateTheme. savePreferences later turns the current name into a class name through
 * getSelectedLookAndFeelClassName and stores it under one key. The combo starts on the look and
 * feel that is active when the panel is created.
 */
package by.telvavan.dpu.config.preference.provider;

import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.view.MainView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThemeProvider is used to define panel used to setup ThemeProvider preferences
 * in Preferences panel.
 *
 */

public class ThemeProvider extends JPanel implements PreferencesPanel, ActionListener {

     private static final Logger log = LoggerFactory.getLogger(ThemeProvider.class);

    /**
     * Preferences panel change listener.
     */
    protected PreferencesPanelChangeListener listener = null;

    protected JComboBox<String> themeCbx = new JComboBox<>();

    protected JLabel messageLabel;

    /**
    * Creates a new instance.
    */
    public ThemeProvider() {
        super(new BorderLayout());

        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lookAndFeelInfo : lookAndFeels) {
            themeCbx.addItem(lookAndFeelInfo.getName());
        }
        // If the active look and feel's name is not in the list, the non-editable combo ignores
        // the call and keeps its first item.
        themeCbx.setSelectedItem(UIManager.getLookAndFeel().getName());

        // Registered only after the items are added and preselected, so filling the combo does not
        // run updateTheme during construction.
        themeCbx.addActionListener(this);

        messageLabel = new JLabel("Для полного применения темы перезапустите приложение.");
        messageLabel.setVisible(false);
        add(new JLabel("Тема:  "), BorderLayout.WEST);
        add(themeCbx, BorderLayout.CENTER);
        add(messageLabel, BorderLayout.SOUTH);

        log.trace("create ThemeProvider");
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesGroupTitle() {
        return "Настройки внешнего вида";
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesPanelTitle() {
        return "";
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
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean isActivated() {
        return true;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void loadPreferences(Map<String, String> preferences) {
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void savePreferences(Map<String, String> preferences) {
        // Stores the class name rather than the display name. A name with no match falls back to
        // the active look and feel's class.
        preferences.put("DpuGuiPreferences.lookAndFeel", getSelectedLookAndFeelClassName((String) themeCbx.getSelectedItem()));
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean arePreferencesValid() {
        return false;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void addPreferencesChangeListener(PreferencesPanelChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Handles an action occurred on the component.
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each selection is applied at once, before the preferences are saved.
        if (e.getSource() == themeCbx) {
            log.trace("actionPerformed getSelectedItem: " + themeCbx.getSelectedItem());
            updateTheme((String) themeCbx.getSelectedItem());
        }
    }

    /**
     * Returns the class name of the installed LookAndFeel with the given name,
     * or the class name of the current LookAndFeel if none matches.
     */
    public String getSelectedLookAndFeelClassName(String name) {
        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lookAndFeelInfo : lookAndFeels) {
            // Names are compared ignoring case, e.g. "metal" matches "Metal" and returns
            // javax.swing.plaf.metal.MetalLookAndFeel.
            if (name.equalsIgnoreCase(lookAndFeelInfo.getName())) {
                return lookAndFeelInfo.getClassName();
            }
        }
        // Falling back to the current class makes an unknown name simply reinstall the look
        // already in use.
        return UIManager.getLookAndFeel().getClass().getName();
    }

    public void updateTheme(String name) {
        try {
            UIManager.setLookAndFeel(getSelectedLookAndFeelClassName(name));
            // The main window and the container holding this panel are refreshed first, then every
            // window the application has created, so dialogs that are already open pick up the new
            // UI delegates.
            SwingUtilities.updateComponentTreeUI(MainView.getMain());
            SwingUtilities.updateComponentTreeUI(this.getParent());
            for (Window w : Window.getWindows()) {
                SwingUtilities.updateComponentTreeUI(w);
                // Non-resizable frames and dialogs, and windows of any other type, are repacked
                // because their size was fixed for the old look's fonts and borders. Resizable
                // frames and dialogs keep their size. Only displayable windows are packed.
                if (w.isDisplayable() && ((w instanceof Frame) ? !((Frame) w).isResizable() : (!(w instanceof Dialog) || !((Dialog) w).isResizable()))) {
                    w.pack();
                }
            }
        } catch (Exception ex) {
            // Only the exception's message is logged; the caller gets no error.
            log.error(ex.getMessage());
        }
    }
}
