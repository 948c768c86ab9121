/*
 * Builds a modal dialog with program details, version information, memory use and clickable
 * contact links. The constructor hands all building to SwingUtil.invokeLater, and that task sets
 * aboutDialog and aboutOkButton; show reads both fields, so it must be called only after that task
 * has run. The OK button and the Escape key share one Action that only hides the dialog, so the
 * same dialog can be shown again by later show calls.
 */
package by.telvavan.dpu.view;

import by.telvavan.dpu.config.sensor.MemoryBar;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.util.SwingUtil;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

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
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class AboutView {

    /**
     * Set only inside the constructor's task; it is hidden rather than disposed when closed, so
     * one instance serves every later show call.
     */
    protected JDialog aboutDialog;
    protected JButton aboutOkButton;

    public AboutView(JFrame mainFrame) {

        SwingUtil.invokeLater(() -> {
            // Modal with mainFrame as owner, so setVisible(true) in show does not return until the
            // dialog is hidden.
            aboutDialog = new JDialog(mainFrame, "О программе", true);
            aboutDialog.setResizable(true);

            // Outer layout: one column and two rows, the first growing to take the info panel and
            // the second holding the OK button.
            JPanel mainPanel = new JPanel(new MigLayout(
                    "insets 5,fill",
                    "[]",
                    "[grow][]"));
            // Two columns: captions sit in the first, values in the second, which takes any spare
            // width.
            JPanel panel = new JPanel(new MigLayout("fill", "[][grow]"));
            panel.setBorder(BorderFactory.createTitledBorder(""));
            JLabel logo = new JLabel(new FlatSVGIcon("icons/logo.svg", 0.3f));

            JLabel mainLabel = new JLabel("<html><div style=\"text-align: center;\">Ввод ДПУ 3.0" +
                    "<br>Программа ввода данных персонифицированного учета</div></html>");
            mainLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 14.0f));
            // Spanning one column and 15 rows keeps the logo at the top of the first column beside
            // the rows that follow, with gaps around it.
            panel.add(logo, "span 1 15,top,gap 20 20 40 0");
            panel.add(mainLabel, "span");

            // Width runs from a minimum of 450 to a preferred 500 pixels, height is at least 100,
            // and span gives the text a row of its own.
            panel.add(new JLabel("<html>Комплекс предназначен для использования на малых и средних предприятиях " +
                    "(численностью до 1000 человек), на которых нет своих автоматизированных систем кадров и систем " +
                    "бухгалтерского учета. Для предприятий, имеющих свои развитые АСУ РЕКОМЕНДУЕТСЯ формировать " +
                    "данные персонифицированного учета (текстовые файлы определённой структуры) своими средствами " +
                    "и пользоваться лишь контролем.</html>"), "w 450:500:,h 100:100:,grow,span");

            panel.add(new JLabel("Версия ПО: "), "");
            panel.add(new JLabel(DpuVersionService.getInstance().getVersion()), "wrap");

            panel.add(new JLabel("Версия ОС: "), "");
            panel.add(new JLabel(DpuVersionService.getInstance().getOsVersion()), "wrap");
            panel.add(new JLabel("Версия JDK: "));
            panel.add(new JLabel(DpuVersionService.getInstance().getJavaVmName() + "("
                    + DpuVersionService.getInstance().getJavaVersion() + ")"), "wrap");
            panel.add(new JLabel("Версия AvJCEProv: "));
            // Chosen by whether a provider library file exists at a fixed path; it is used only
            // when the version check below fails.
            String text = "";
            if (new File("C:\\Program Files\\Peltelin\\AvJCEProv\\win32\\avcext.dll").exists()) {
                text = "(Рекомендуется не ниже 1.4.1)";
            } else {
                text = "Отсутствуют файлы AvJCEProv";
            }
            // A passing version check shows the bare version; otherwise the version is followed by
            // the chosen note in red HTML text.
            panel.add(new JLabel(DpuVersionService.getInstance().isCorrectAvJCEProvVersion() ?
                    DpuVersionService.getInstance().getAvJCEProvVersion() :
                    "<html>"
                            + DpuVersionService.getInstance().getAvJCEProvVersion()
                            + " "
                            + "<font color=\"FF0000\">" + text + "</font></html>"), "wrap");
            panel.add(new JLabel("Поддерживаемые ОС:"), "");
            panel.add(new JLabel("<html>Windows XP/7/8.1/10/11, GNU/Linux</html>"), "wrap");

            panel.add(new JLabel("Загрузка ОЗУ:"), "");
            panel.add(new MemoryBar(), "growx,wrap");

            panel.add(new JLabel("Руководство пользователя:"), "");
            // Each link is a separate clickable pane; the entry containing @ opens a mail client
            // instead of a browser.
            panel.add(createLink("https://portal.example/ru/manual"), "wrap");
            panel.add(new JLabel("Консультации по заполнению форм:"));
            panel.add(createLink("https://portal.example/ru/contacts"), "wrap");
            panel.add(new JLabel("Техническая поддержка:"), "span");
            panel.add(createLink("http://portal.example/mainPage/#contact-anchor"), "span");
            panel.add(createLink("support@portal.example"), "span");
            panel.add(new JLabel("Тел: 8-000-000-00-00"), "span");
            panel.add(new JLabel("<html>По вопросам заполнения форм ПУ и ПЗ обращайтесь, пожалуйста," +
                    " в районный отдел ФСЗН.</html>"), "span");

            aboutOkButton = new JButton("OK");
            // One Action serves both the button click and the Escape binding below, so both close
            // the dialog the same way.
            Action aboutOkActionListener = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    aboutDialog.setVisible(false);
                }
            };
            aboutOkButton.addActionListener(aboutOkActionListener);

            mainPanel.add(panel, "grow,wrap");
            mainPanel.add(aboutOkButton, "right");

            aboutDialog.add(mainPanel);
            JRootPane rootPane = aboutDialog.getRootPane();
            // Makes Enter press OK while focus is in the dialog.
            rootPane.setDefaultButton(aboutOkButton);
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work from whichever component inside
            // the dialog holds focus; the key string must match the one put in the action map.
            rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "AboutView.ok");
            rootPane.getActionMap().put("AboutView.ok", aboutOkActionListener);
            aboutDialog.pack();
        });
    }

    /**
     * For links.
     */
    private JTextPane createLink(final String url) {
        // Builds a borderless, read-only HTML pane styled as a link whose visible text is the
        // target itself.
        JTextPane txt = new JTextPane();
        txt.setForeground(Color.BLUE);
        txt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        txt.setBorder(null);
        txt.setEditable(false);
        txt.setBackground(null);
        txt.setContentType("text/html");
        txt.setText(url);
        txt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left clicks act; a target containing @ gets a mailto: prefix and goes to
                // the mail client, and anything else is opened as a URI in the browser.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // A malformed URI, a failed launch or a platform without desktop support is
                    // swallowed, so the click simply does nothing.
                    try {
                        if (url.contains("@")) {
                            Desktop.getDesktop().mail(new URI("mailto:" + url));
                        } else {
                            Desktop.getDesktop().browse(new URI(url));
                        }
                    } catch (URISyntaxException | IOException | UnsupportedOperationException ignored) {
                        // do nothing
                    }
                }
            }
        });

        return txt;
    }

    /**
     * Centres the dialog over the main window each time before showing it.
     */
    public void show() {
        SwingUtil.invokeLater(() -> {
            aboutDialog.setLocationRelativeTo(MainView.getMain());
            // The modal dialog keeps dispatching events while open, so this runs once it is shown.
            SwingUtilities.invokeLater(aboutOkButton::requestFocus);
            aboutDialog.setVisible(true);
        });
    }

}
