/*
 * Builds a read-only panel that shows the outcome of a signature check from one SignVerifyResult.
 * The constructor hands the result to initComponents, which stacks one labelled row per field from
 * top to bottom. Rows hold the signer's organization, both УНП values, position, name, signing
 * time, the signature and certificate validity icons, and an error text row when the certificate
 * is not valid. Row titles come from the application's resource bundle, and the OK button closes
 * whichever window contains the panel.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.util.SwingUtil;
import by.telvavan.jce.domain.SignVerifyResult;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель результата проверки подписи
 */
public class SignValidationResult extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(SignValidationResult.class);
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once per construction from the PreferencesService configuration and used only for the
     * row titles; a missing key makes getString throw MissingResourceException.
     */
    private ResourceBundle resourceBundle;

    public SignValidationResult(SignVerifyResult signVerifyResult) {
        this.initComponents(signVerifyResult);
    }

    /**
     * Builds every row, aligns them, then adds them in display order. The user certificate,
     * signing date and both validity flags must be present, while the attribute certificate may be
     * null.
     */
    private void initComponents(SignVerifyResult signVerifyResult) {
        log.debug("{}", signVerifyResult);
        resourceBundle = PreferencesService.getInstance().getConfiguration().getResourceBundle();
        // A 12 px empty margin on every side, with rows stacked vertically.
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel orgPanel = new JPanel();
        orgPanel.setLayout(new BoxLayout(orgPanel, BoxLayout.X_AXIS));
        JLabel orgTitle = new JLabel(resourceBundle.getString("gui.sign.organization"));
        orgPanel.add(orgTitle);
        orgPanel.add(Box.createHorizontalStrut(20));
        // Two rows, one column, read-only and word-wrapped, so a long organization name wraps
        // inside the scroll pane instead of widening the row; the tooltip repeats the full name.
        JTextArea orgNameArea = new JTextArea(2, 1);
        orgNameArea.setEditable(false);
        orgNameArea.setLineWrap(true);
        orgNameArea.setWrapStyleWord(true);
        orgNameArea.setText(signVerifyResult.getUserCertificate().getVwname());
        orgNameArea.setToolTipText(signVerifyResult.getUserCertificate().getVwname());
        JScrollPane orgScrollPane = new JScrollPane(orgNameArea);
        orgScrollPane.setBorder(null);
        orgScrollPane.setAutoscrolls(true);
        orgPanel.add(orgScrollPane);

        JPanel unpfPanel = new JPanel();
        unpfPanel.setLayout(new BoxLayout(unpfPanel, BoxLayout.X_AXIS));
        JLabel unpfTitle = new JLabel("УНПФ:");
        unpfPanel.add(unpfTitle);
        unpfPanel.add(Box.createHorizontalStrut(20));
        // A missing attribute certificate leaves the УНПФ value empty rather than failing.
        JLabel unpfValue = new JLabel(Objects.isNull(signVerifyResult.getAttributeCertificate()) ? ""
            : signVerifyResult.getAttributeCertificate().getAttrUnpf());
        unpfPanel.add(unpfValue);

        JPanel unpPanel = new JPanel();
        unpPanel.setLayout(new BoxLayout(unpPanel, BoxLayout.X_AXIS));
        JLabel unpTitle = new JLabel("УНП:");
        unpPanel.add(unpTitle);
        unpPanel.add(Box.createHorizontalStrut(20));

        // The user certificate's УНП wins unless it is an empty string; then the attribute
        // certificate's value is used, or "" if there is none. For example, cwunp "" with no
        // attribute certificate gives "". getCwunp must not return null, because isEmpty is called
        // on it.
        String unp = signVerifyResult.getUserCertificate().getCwunp().isEmpty()
            ? (Objects.isNull(signVerifyResult.getAttributeCertificate()) ? ""
                : signVerifyResult.getAttributeCertificate().getAttrUnp())
            : signVerifyResult.getUserCertificate().getCwunp();
        unpPanel.add(new JLabel(unp));

        JPanel positionPanel = new JPanel();
        positionPanel.setLayout(new BoxLayout(positionPanel, BoxLayout.X_AXIS));
        JLabel positionTitle = new JLabel(resourceBundle.getString("gui.sign.position"));
        positionPanel.add(positionTitle);
        positionPanel.add(Box.createHorizontalStrut(20));
        positionPanel.add(new JLabel(signVerifyResult.getUserCertificate().getVwpos()));

        JPanel fioPanel = new JPanel();
        fioPanel.setLayout(new BoxLayout(fioPanel, BoxLayout.X_AXIS));
        JLabel fioTitle = new JLabel(resourceBundle.getString("gui.sign.fio"));
        fioPanel.add(fioTitle);
        fioPanel.add(Box.createHorizontalStrut(20));
        fioPanel.add(new JLabel(signVerifyResult.getUserCertificate().getVfio()));
        
        JPanel createdPanel = new JPanel();
        createdPanel.setLayout(new BoxLayout(createdPanel, BoxLayout.X_AXIS));
        JLabel createdTitle = new JLabel(resourceBundle.getString("gui.sign.create"));
        createdPanel.add(createdTitle);
        createdPanel.add(Box.createHorizontalStrut(20));
        // DateFormat.getInstance gives a short date and time in the default locale, so the signing
        // moment includes the time of day.
        createdPanel.add(new JLabel(DateFormat.getInstance().format(signVerifyResult.getSignGeneration())));

        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        JLabel nameTitle = new JLabel(resourceBundle.getString("gui.sign.name"));
        namePanel.add(nameTitle);
        namePanel.add(Box.createHorizontalStrut(20));
        JLabel signValidResultLbl = new JLabel();
        // The same flag picks both the check or cross icon and the matching tooltip; this row
        // shows no text beside its title.
        signValidResultLbl.setIcon(signVerifyResult.getValidSignature() ? DpuIcon.CHECKED_16 : DpuIcon.UNCHECKED_16);
        signValidResultLbl.setToolTipText(signVerifyResult.getValidSignature()
            ? "ЭЦП документа действительна."
            : "ЭЦП документа недействительна!");
        namePanel.add(signValidResultLbl);

        JPanel certPanel = new JPanel();
        certPanel.setLayout(new BoxLayout(certPanel, BoxLayout.X_AXIS));
        JLabel certTitle = new JLabel(resourceBundle.getString("gui.sign.certificate"));
        certPanel.add(certTitle);
        certPanel.add(Box.createHorizontalStrut(20));
        // Builds "<gui.sign.s> <from> <gui.sign.po> <to>" with date-only formatting, so the
        // certificate row shows its validity period next to the validity icon.
        StringBuilder period = new StringBuilder().append(resourceBundle.getString("gui.sign.s"))
            .append(" ")
            .append(DateFormat.getDateInstance().format(signVerifyResult.getUserCertificate().getDfrom()))
            .append(" ")
            .append(resourceBundle.getString("gui.sign.po"))
            .append(" ")
            .append(DateFormat.getDateInstance()
            .format(signVerifyResult.getUserCertificate().getDto()));
        JLabel certValidResultLbl = new JLabel(period.toString());
        certValidResultLbl.setIcon(signVerifyResult.getValidCertificate() ? DpuIcon.CHECKED_16 : DpuIcon.UNCHECKED_16);
        certPanel.add(certValidResultLbl);

        // The panel is always created and added below, but it gets content only when the
        // certificate is invalid, so a valid result leaves an empty row plus its spacing.
        JPanel messagePanel = new JPanel();
        if (!signVerifyResult.getValidCertificate()) {
            messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.X_AXIS));
            messagePanel.add(new JLabel(resourceBundle.getString("gui.sign.message")));
            messagePanel.add(Box.createHorizontalStrut(20));
            JTextArea messageArea = new JTextArea(2, 1);
            messageArea.setEditable(false);
            messageArea.setLineWrap(true);
            messageArea.setWrapStyleWord(true);
            messageArea.setText(signVerifyResult.getMessageResult());
            JScrollPane messageScrollPane = new JScrollPane(messageArea);
            messageScrollPane.setBorder(null);
            messageScrollPane.setAutoscrolls(true);
            messagePanel.add(messageScrollPane);
        }

        // BoxLayout places children by their alignmentX, so this panel and every row are set to
        // LEFT_ALIGNMENT to keep all rows flush left.
        JComponent[] panels = {orgPanel, unpfPanel, unpPanel, positionPanel, fioPanel, createdPanel, namePanel,
            certPanel, messagePanel, this};
        for (int i = 0; i < panels.length; i++) {
            panels[i].setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        JButton acceptBtn = new JButton("OK");
        acceptBtn.setIcon(DpuIcon.ACCEPT_16);
        // Disposes the enclosing window, so the panel must already sit inside a window when the
        // button is pressed.
        acceptBtn.addActionListener(event -> SwingUtilities.getWindowAncestor(this).dispose());

        // A right-aligned FlowLayout with zero gaps pushes the button to the right edge, and the
        // 1×1 grid makes the button fill its cell.
        JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        flow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel grid = new JPanel(new GridLayout(1, 1));
        grid.add(acceptBtn);
        flow.add(grid);

        // Passes the eight row title labels to SwingUtil.makeSameSize; the message row's title
        // label is not among them.
        SwingUtil.makeSameSize(new JComponent[]{orgTitle, unpfTitle, unpTitle, positionTitle, fioTitle, createdTitle,
            nameTitle, certTitle});

        // The order of adds sets the on-screen order, with 8 px between rows and 20 px before the
        // button bar.
        add(orgPanel);
        add(Box.createVerticalStrut(8));
        add(unpfPanel);
        add(Box.createVerticalStrut(8));
        add(unpPanel);
        add(Box.createVerticalStrut(8));
        add(positionPanel);
        add(Box.createVerticalStrut(8));
        add(fioPanel);
        add(Box.createVerticalStrut(8));
        add(createdPanel);
        add(Box.createVerticalStrut(8));
        add(namePanel);
        add(Box.createVerticalStrut(8));
        add(certPanel);
        add(Box.createVerticalStrut(8));
        add(messagePanel);
        add(Box.createVerticalStrut(20));
        add(flow);
    }
}
