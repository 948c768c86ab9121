/*
 * Builds a modal dialog that shows an HTML page of program changes loaded from the classpath,
 * falling back to a short error page if loading fails. The constructor hands the building to
 * SwingUtil.invokeLater, and that task sets changeDialog and okButton; show reads both, so it
 * depends on that task having run first.
 */
package by.telvavan.dpu.view;

import by.telvavan.dpu.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeView {
    private static final Logger log = LoggerFactory.getLogger(ChangeView.class);
    protected JDialog changeDialog;
    protected JButton okButton;

    public ChangeView(JFrame mainFrame) {
        SwingUtil.invokeLater(() -> {
            changeDialog = new JDialog(mainFrame, "Изменения в программе", true);
            JEditorPane jEditorPane = new JEditorPane();
            jEditorPane.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(jEditorPane);
            scrollPane.setPreferredSize(new Dimension(800, 500));
            jEditorPane.setFocusable(false);
            // The leading slash makes the name absolute, so it resolves from the classpath root
            // whatever class is used to look it up.
            URL url =
                    LicenseView.class.getResource("/data/change.html");
            try {
                // A missing resource gives a null URL, which setPage also rejects with an
                // IOException, so the fallback below covers that case too.
                jEditorPane.setPage(url);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                jEditorPane.setContentType("text/html");
                jEditorPane.setText("<html>Страница не найдена!</html>");
            }

            okButton = new JButton("OK");
            Action okActionListener = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    changeDialog.setVisible(false);
                }
            };
            okButton.addActionListener(okActionListener);

            // min! fixes the button row at its minimum height, so all extra height goes to the
            // scrolling page.
            JPanel panel = new JPanel(new MigLayout("fill", "[]", "[][min!]"));
            panel.add(scrollPane, "grow,wrap");
            panel.add(okButton,"right");
            changeDialog.add(panel, BorderLayout.CENTER);
            JRootPane rootPane = changeDialog.getRootPane();
            rootPane.setDefaultButton(okButton);
            changeDialog.pack();
        });

    }

    public void show() {
        SwingUtil.invokeLater(() -> {
            changeDialog.setLocationRelativeTo(changeDialog.getParent());
            changeDialog.setVisible(true);
            okButton.requestFocus();
        });
    }
}
