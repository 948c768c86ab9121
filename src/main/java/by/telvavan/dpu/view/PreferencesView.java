package by.telvavan.dpu.view;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.util.SwingUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The modal preferences dialog. It is built once from the activated panels and shown again on
 * every call, each time loaded from the configuration.
 */
public class PreferencesView {

    private static final Logger log = LoggerFactory.getLogger(PreferencesView.class);

    /**
     * Background of invalid fields while the errorBackgroundColor preference is not set.
     */
    private static final String DEFAULT_ERROR_BACKGROUND = "#FFC0C0";

    protected Configuration configuration;
    protected List<PreferencesPanel> panels;
    protected JDialog preferencesDialog;
    protected Runnable okCallback;

    public PreferencesView(Configuration configuration, JFrame mainFrame, Collection<PreferencesPanel> panels) {
        this.configuration = configuration;
        this.panels = panels.stream().filter(PreferencesPanel::isActivated).collect(Collectors.toList());
        Color errorBackgroundColor = Color.decode(configuration.getPreferences()
                .getOrDefault(Constants.ERROR_BACKGROUND_COLOR, DEFAULT_ERROR_BACKGROUND));

        SwingUtil.invokeLater(() -> {
            preferencesDialog = new JDialog(mainFrame, "Настройки программы", true);
            preferencesDialog.setResizable(true);

            JPanel mainPanel = new JPanel(new MigLayout("insets 5,fill", "[grow]", ""));
            // Each panel sits in a box titled with its group, under its own title if it has one.
            for (PreferencesPanel panel : this.panels) {
                panel.init(errorBackgroundColor);
                JPanel group = new JPanel(new MigLayout("fill", "[grow]"));
                group.setBorder(BorderFactory.createTitledBorder(panel.getPreferencesGroupTitle()));
                if (!panel.getPreferencesPanelTitle().isEmpty()) {
                    group.add(new JLabel(panel.getPreferencesPanelTitle()), "wrap");
                }
                group.add(panel.getPanel(), "growx");
                mainPanel.add(group, "growx,wrap");
            }

            // Validity is not awaited: the theme panel never reports valid, and a first run has
            // empty path fields.
            JButton okButton = new JButton("OK");
            okButton.addActionListener(e -> {
                for (PreferencesPanel panel : this.panels) {
                    panel.savePreferences(configuration.getPreferences());
                }
                preferencesDialog.setVisible(false);
                log.trace("preferences saved");
                okCallback.run();
            });
            Action cancelAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    preferencesDialog.setVisible(false);
                }
            };
            JButton cancelButton = new JButton("Отмена");
            cancelButton.addActionListener(cancelAction);
            mainPanel.add(okButton, "split 2,right,sg buttons");
            mainPanel.add(cancelButton, "sg buttons");

            preferencesDialog.add(mainPanel);
            JRootPane rootPane = preferencesDialog.getRootPane();
            rootPane.setDefaultButton(okButton);
            rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "PreferencesView.cancel");
            rootPane.getActionMap().put("PreferencesView.cancel", cancelAction);
            preferencesDialog.pack();
        });
    }

    /**
     * Loads every panel from the configuration and shows the dialog. OK saves the panels into the
     * configuration, hides the dialog and runs okCallback; cancel only hides it.
     */
    public void show(Runnable okCallback) {
        SwingUtil.invokeLater(() -> {
            this.okCallback = okCallback;
            for (PreferencesPanel panel : panels) {
                panel.loadPreferences(configuration.getPreferences());
            }
            preferencesDialog.setLocationRelativeTo(preferencesDialog.getParent());
            preferencesDialog.setVisible(true);
        });
    }
}
