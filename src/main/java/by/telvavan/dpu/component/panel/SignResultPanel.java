/*
 * Builds a read-only two-column form that shows the outcome of a signature check for one file.
 * Each row pairs a caption with a value taken from the SignVerifyResult's user certificate, its
 * optional attribute certificate, or its validity flags. The constructor does all the work, so the
 * panel is complete as soon as it is created, and its OK button closes whatever window holds it.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.jce.domain.SignVerifyResult;

import java.text.DateFormat;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель результата проверки ЭЦП.
 */
public class SignResultPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(SignResultPanel.class);


    public SignResultPanel(SignVerifyResult signVerifyResult, String file) {
        initComponents(signVerifyResult, file);
    }


    private void initComponents(SignVerifyResult signVerifyResult, String file) {
        // "wrap 2" starts a new row after every second add, so captions and values must be added
        // strictly in pairs; one unpaired add would shift every later caption into the value
        // column. The first column is right-aligned and the second takes the spare width.
        setLayout(new MigLayout("fill,wrap 2", "[right][grow]"));

        add(new JLabel("Файл:"), "");
        add(new JLabel(file), "");

        add(new JLabel(Messages.getString("gui.sign.organization")), "");
        add(new JLabel(signVerifyResult.getUserCertificate().getVwname()), "");

        add(new JLabel("УНПФ:"), "");
        // The attribute certificate may be absent, in which case the UNPF value is shown as an
        // empty label.
        JLabel unpfLbl = new JLabel(Objects.isNull(signVerifyResult.getAttributeCertificate()) ? "" : signVerifyResult.getAttributeCertificate().getAttrUnpf());
        add(unpfLbl, "");

        add(new JLabel("УНП:"), "");
        // The user certificate's UNP wins unless it is an empty string; only then is the attribute
        // certificate's UNP used, or "" when that certificate is null. For example, an empty Cwunp
        // with an attribute certificate present shows its AttrUnp.
        String unp = !signVerifyResult.getUserCertificate().getCwunp().isEmpty() ? signVerifyResult.getUserCertificate().getCwunp() : Objects.isNull(signVerifyResult.getAttributeCertificate()) ? "" : signVerifyResult.getAttributeCertificate().getAttrUnp();
        add(new JLabel(unp), "");


        add(new JLabel(Messages.getString("gui.sign.position")), "");
        add(new JLabel(signVerifyResult.getUserCertificate().getVwpos()), "");

        add(new JLabel(Messages.getString("gui.sign.fio")), "");
        add(new JLabel(signVerifyResult.getUserCertificate().getVfio()), "");

        add(new JLabel(Messages.getString("gui.sign.create")), "");
        // getInstance formats both date and time in the default locale's short style, unlike the
        // certificate period below, which shows dates only.
        add(new JLabel(DateFormat.getInstance().format(signVerifyResult.getSignGeneration())), "");

        add(new JLabel(Messages.getString("gui.sign.name")), "");
        JLabel signValidResultLbl = new JLabel();
        // Signature validity is shown only by the icon; the wording is available solely as the
        // tooltip.
        signValidResultLbl.setIcon(signVerifyResult.getValidSignature() ? DpuIcon.CHECKED_16 : DpuIcon.UNCHECKED_16);
        signValidResultLbl.setToolTipText(signVerifyResult.getValidSignature() ? "ЭЦП документа действительна." : "ЭЦП документа недействительна!");
        add(signValidResultLbl, "");

        add(new JLabel(Messages.getString("gui.sign.certificate")), "");
        // Produces "<s> <from> <po> <to>" from localized words and the certificate's validity
        // dates, and the label's icon marks whether the certificate is valid.
        StringBuilder period = new StringBuilder()
                .append(Messages.getString("gui.sign.s")).append(" ")
                .append(DateFormat.getDateInstance().format(signVerifyResult.getUserCertificate().getDfrom()))
                .append(" ").append(Messages.getString("gui.sign.po"))
                .append(" ")
                .append(DateFormat.getDateInstance().format(signVerifyResult.getUserCertificate().getDto()));
        JLabel certValidResultLbl = new JLabel(period.toString());
        certValidResultLbl.setIcon(signVerifyResult.getValidCertificate() ? DpuIcon.CHECKED_16 : DpuIcon.UNCHECKED_16);
        add(certValidResultLbl, "");

        // The message row exists only for an invalid certificate; "grow" lets the two-row wrapping
        // text area expand, and its scroll pane handles longer messages.
        if (!signVerifyResult.getValidCertificate()) {
            add(new JLabel(Messages.getString("gui.sign.message")), "");
            JTextArea messageArea = new JTextArea(2, 1);
            messageArea.setEditable(false);
            messageArea.setLineWrap(true);
            messageArea.setWrapStyleWord(true);
            messageArea.setText(signVerifyResult.getMessageResult());
            JScrollPane jScrollPane1 = new JScrollPane(messageArea);
            jScrollPane1.setBorder(null);
            jScrollPane1.setAutoscrolls(true);
            add(jScrollPane1, "grow");
        }
        JButton acceptBtn = new JButton("OK", DpuIcon.ACCEPT_16);
        // The window is looked up at click time, so the panel must already be inside a window when
        // OK is pressed.
        acceptBtn.addActionListener(e -> SwingUtilities.getWindowAncestor(this).dispose());
        // "span" gives the button its own full-width row, aligned to the right edge.
        add(acceptBtn, "span,right");
    }
}
