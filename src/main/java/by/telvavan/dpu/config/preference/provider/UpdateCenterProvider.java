/*
 * Edits the update-server address and the number of update checks per hour, stored under two
 * preference keys. Typing in the URL field fires document events into onTextChange, which
 * recolours the field according to arePreferencesValid and notifies the listener. Spinner changes
 * are not reported and are read only in savePreferences. init supplies the error colour, which is
 * red until then.
 */
package by.telvavan.dpu.config.preference.provider;

import by.telvavan.dpu.config.preference.PreferencesPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpdateCenterProvider is used to define panel used to setup UpdateCenterProvider preferences
 * in Preferences panel.
 *
 */

public class UpdateCenterProvider extends JPanel implements PreferencesPanel, DocumentListener, ActionListener {

     private static final Logger log = LoggerFactory.getLogger(UpdateCenterProvider.class);

    /**
     * Preferences panel change listener.
     */
    protected PreferencesPanelChangeListener listener = null;

    protected JTextField urlUpdate;
    protected JSpinner requestFrequency;
    protected Color errorBackgroundColor = Color.RED;
    protected Color defaultBackgroundColor;

    /**
    * Creates a new instance.
    */
    public UpdateCenterProvider() {
        // One column. The CENTER constraints passed to add below are ignored by GridLayout, so the
        // URL row comes first and the frequency row second, in the order they are added.
        super(new GridLayout(0, 1));
        urlUpdate = new JTextField();
        urlUpdate.getDocument().addDocumentListener(this);

        JPanel urlPanel = new JPanel(new BorderLayout());
        urlPanel.add(new JLabel("URL:   "), BorderLayout.WEST);
        urlPanel.add(urlUpdate, BorderLayout.CENTER);
        add(urlPanel, BorderLayout.CENTER);

        JPanel timePanel = new JPanel(new BorderLayout());
        timePanel.add(new JLabel("Количество запросов обновлений в час:   "), BorderLayout.WEST);
        // Starts at 1 and steps by 1 between 0 and 6 checks per hour.
        requestFrequency = new JSpinner(new SpinnerNumberModel(1, 0, 6, 1));
        // A DefaultEditor shows the value in a read-only field, so the number changes only through
        // the arrow buttons.
        requestFrequency.setEditor(new JSpinner.DefaultEditor(requestFrequency));
        timePanel.add(requestFrequency, BorderLayout.EAST);
        add(timePanel, BorderLayout.CENTER);

        // Captured once so that onTextChange can restore the normal colour when the URL becomes
        // valid again.
        defaultBackgroundColor = urlUpdate.getBackground();

        log.trace("create UpdateCenterProvider");
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public String getPreferencesGroupTitle() {
        return "Центр обновлений";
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
        this.errorBackgroundColor = errorBackgroundColor;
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
        String dpuUrlUpdate = preferences.get("UpdatePreferences.urlUpdate");
        // A missing key gives null and leaves the field empty. The resulting document events
        // recolour the field and notify the listener.
        urlUpdate.setText(dpuUrlUpdate);

        try {
            // Integer.parseInt throws NumberFormatException both for a missing key (null) and for
            // a non-numeric string, so either case resets the spinner to 0.
            requestFrequency.setValue(Integer.parseInt(preferences.get("DpuGuiPreferences.requestFrequency")));
        } catch (NumberFormatException e) {
            requestFrequency.setValue(0);
        }

    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void savePreferences(Map<String, String> preferences) {
        // The spinner's Integer value is written as decimal text, e.g. 3 becomes "3".
        preferences.put("DpuGuiPreferences.requestFrequency", requestFrequency.getModel().getValue().toString());
        preferences.put("UpdatePreferences.urlUpdate", urlUpdate.getText());
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean arePreferencesValid() {
        return urlUpdate.getText().length()>12;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void addPreferencesChangeListener(PreferencesPanelChangeListener listener) {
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
        urlUpdate.setBackground(arePreferencesValid() ? defaultBackgroundColor : errorBackgroundColor);

        // notify listener
        if (listener != null) {
            // Runs on every document event, valid or not, after the colour has been updated.
            listener.preferencesPanelChanged(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
