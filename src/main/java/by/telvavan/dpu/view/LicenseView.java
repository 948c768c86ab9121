/*
 * Builds a modal agreement dialog that shows an HTML page from the classpath and closes through an
 * accept button, falling back to a short error page if loading fails. The constructor hands the
 * building to SwingUtil.invokeLater, and show reads the fields that task sets.
 */
package by.telvavan.dpu.view;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.util.SwingUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Страница с лицензионным соглашением
 */
public class LicenseView {
    private static final Logger log = LoggerFactory.getLogger(LicenseView.class);
    protected JDialog licenseDialog;
    protected JButton okButton;

    public LicenseView(JFrame mainFrame) {
        SwingUtil.invokeLater(() -> {
            licenseDialog = new JDialog(mainFrame, "Пользовательское соглашение", true);
            JEditorPane jEditorPane = new JEditorPane();
            jEditorPane.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(jEditorPane);
            scrollPane.setPreferredSize(new Dimension(800, 450));
            jEditorPane.setFocusable(false);
            URL url =
                    LicenseView.class.getResource("/data/license.html");
            try {
                // setPage also throws IOException when getResource returned null, so a missing
                // license file lands in this fallback.
                jEditorPane.setPage(url);
            } catch (IOException e) {
                log.error("Not found file!", e);
                jEditorPane.setContentType("text/html");
                jEditorPane.setText("<html>Страница не найдена!</html>");
            }

            // The caption comes from the Messages lookup under this key.
            okButton = new JButton(Messages.getString("gui.button.accept"));
            // Accepting only hides the dialog; it is kept for later show calls.
            okButton.addActionListener(ae -> {
                licenseDialog.setVisible(false);
            });

            // The page row grows and the button row is fixed at its minimum height by min!.
            var panel = new JPanel(new MigLayout("fill", "[]", "[][min!]"));
            panel.add(scrollPane, "grow,wrap");
            panel.add(okButton, "right");
            licenseDialog.add(panel);
            var rootPane = licenseDialog.getRootPane();
            rootPane.setDefaultButton(okButton);
            licenseDialog.pack();
        });

    }

    public void show() {
        SwingUtil.invokeLater(() -> {
            // Centred over the owner frame passed to the constructor.
            licenseDialog.setLocationRelativeTo(licenseDialog.getParent());
            licenseDialog.setVisible(true);
            okButton.requestFocus();
            log.trace("licenseView.show");
        });
    }
}
