/*
 * Swing panel that lets the user pick a file with the extension required by a portal document
 * type, then sign it and upload it to the portal. The path field is read-only and filled only by
 * the chooser. Its document listener re-checks after each change that the path names an existing
 * regular file, and that check enables the send button. Sending checks the extension, asks for a
 * certificate in a modal dialog, signs the file, uploads and stores the signed copy, then records
 * a PortalObject with the upload outcome. Any exception in that sequence is shown as an error
 * dialog.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GBC;
import by.telvavan.dpu.database.repository.FileRepository;
import by.telvavan.dpu.database.repository.PortalObjectRepository;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.model.portal.UploadResult;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.PortalService;
import by.telvavan.dpu.util.FileChooser;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalErrorCode;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.PortalObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel registers itself as the listener on its own path field's document in initComponents,
 * and all three callbacks route to validateFile.
 */
public class PortalPanel extends JPanel implements DocumentListener {

    private static final Logger log = LoggerFactory.getLogger(PortalPanel.class);

    private JButton buttonSendFile;
    private JTextField textFieldPath;

    /**
     * One service instance per panel, reused for each upload.
     */
    private final PortalService portalService = new PortalService();

    /**
     * Sets the extension that both the chooser filter and the send check use, and the portal type
     * passed to the upload.
     */
    private final PortalDocType portalDocType;
    private FileChooser fileChooser;

    /**
     * portalDocType must be non-null, because both button handlers dereference it when clicked.
     */
    public PortalPanel(PortalDocType portalDocType) {
        this.portalDocType = portalDocType;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        JLabel labelFile = new JLabel("Файл:");
        fileChooser = new FileChooser();
        textFieldPath = new JTextField();
        // With editing off, the text changes only through the chooser's setText, which fires the
        // listener added below.
        textFieldPath.setEditable(false);
        textFieldPath.setName("textFieldPath");
        textFieldPath.setColumns(20);
        textFieldPath.getDocument().addDocumentListener(this);
        JButton buttonChooseFile = new JButton("Выбрать", DpuIcon.PACKAGE_SEARCH_16);
        buttonChooseFile.addActionListener((ActionEvent event) -> {
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The filter is rebuilt on every click from the document type's extension, passed both
            // as given and lower-cased.
            FileFilter filter = new FileNameExtensionFilter(portalDocType.getFileExtension() + " files", portalDocType.getFileExtension(), portalDocType.getFileExtension().toLowerCase());
            fileChooser.setFileFilter(filter);
            if (fileChooser.showOpenDialog(MainView.getMain()) == JFileChooser.APPROVE_OPTION) {
                textFieldPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
                textFieldPath.setToolTipText(textFieldPath.getText());
            }
        });

        buttonSendFile = new JButton("Подписать и отправить", DpuIcon.ACCEPT_16);
        // Stays disabled until validateFile sees an existing regular file.
        buttonSendFile.setEnabled(false);
        buttonSendFile.addActionListener((ActionEvent event) -> {
            Path path = Paths.get(textFieldPath.getText());
            // Only the file name is upper-cased before the suffix test, so for example
            // "report.xml" passes when the extension is "XML".
            if (!path.getFileName().toString().toUpperCase().endsWith(portalDocType.getFileExtension())) {
                DpuDialog.error("Файл для отправки должен быть " + portalDocType.getFileExtension());
                return;
            }
            try {
                final JceService jceService = JceService.getInstance();
                Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
                final CertificatePanel certificatePanel = new CertificatePanel(currentOrganization.getUnpTax(), currentOrganization.getUnpFond(), true);
                // certificatePanel is inspected right after this call, so the choice made in the
                // dialog decides whether signing happens.
                new ModalDialog("Выбор сертификата", certificatePanel);
                if (certificatePanel.isSelectedCert()) {
                    // The returned signed file, not the original, is what gets uploaded and
                    // stored.
                    final File sing = jceService.sing(path.toFile(), false);
                    if (sing != null && sing.isFile()) {
                        // Upload runs before anything is saved, so an exception here leaves no
                        // stored file and no record.
                        final UploadResult uploadResult = portalService.send(sing.toPath(), portalDocType.getPortalType(), null);

                        final Integer fileId = new FileRepository<>().save(sing);
                        final PortalObject portalObject = new PortalObject();
                        portalObject.setPortalId(uploadResult.getId());
                        portalObject.setSendDate(LocalDate.now());
                        // The record starts as STATUS_1 and changes only when the portal reports
                        // an error code. A rejection without a code keeps STATUS_1.
                        portalObject.setPortalStatus(PortalStatus.STATUS_1);
                        // Stores the original unsigned file's name, read again from the field.
                        portalObject.setFilename(Paths.get(textFieldPath.getText()).toFile().getName());
                        portalObject.setFileId(fileId);
                        portalObject.setPortalDocType(portalDocType);
                        if (uploadResult.isSuccess()) {
                            DpuDialog.showInfoDialog("Готово", String.format("Файл успешно отправлен. id документа %s ", uploadResult.getId()));
                        } else if (uploadResult.getErrorCode() != null) {
                            portalObject.setPortalStatus(PortalStatus.STATUS_99);
                            // Enum valueOf throws for a code that names no constant; the raw
                            // code is then kept as the ticket.
                            String ticket;
                            try {
                                ticket = PortalErrorCode.valueOf(uploadResult.getErrorCode()).getDescription();
                            } catch (IllegalArgumentException ex) {
                                ticket = uploadResult.getErrorCode();
                            }
                            portalObject.setPortalTicket(ticket);
                            DpuDialog.error(String.format("Ошибка отправки на портал ФСЗН. От портала получен ответ: \"%s\"", portalObject.getPortalTicket()));
                        } else {
                            DpuDialog.error("Файл не был принят порталом ФСЗН");
                        }

                        // Reached in all three outcome branches, so failed uploads are recorded
                        // too.
                        new PortalObjectRepository().save(portalObject);

                    }
                    // Closes the enclosing window whenever a certificate was chosen, even if
                    // signing produced no file. Inside the lambda, this is still the panel.
                    SwingUtilities.getWindowAncestor(this).dispose();
                }else {
                    // Without a certificate, nothing is signed and the window stays open for
                    // another attempt.
                    log.debug("упс! не выбран сертификат");
                }
            } catch (Exception e) {
                // Catches failures from any step, including a repository save that fails after a
                // successful upload.
                DpuDialog.error("Возникла ошибка при отправке на портал", e);
            }
        });
        // Row one holds the label, the path field that stretches horizontally, and the chooser
        // button. Row two holds the send button, which spans all three columns and is
        // right-aligned.
        add(labelFile, new GBC(0, 0).setInsets(5));
        add(textFieldPath, new GBC(1, 0).setWeight(1, 0).setFill(GridBagConstraints.HORIZONTAL).setInsets(5));
        add(buttonChooseFile, new GBC(2, 0).setInsets(5));
        add(buttonSendFile, new GBC(0, 1).setSpan(3, 1).setAnchor(GridBagConstraints.EAST).setInsets(5));
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        validateFile(textFieldPath.getText());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        validateFile(textFieldPath.getText());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        validateFile(textFieldPath.getText());
    }

    /**
     * An empty path gives a File that does not exist, so clearing the field disables sending.
     */
    private void validateFile(String path) {
        final File file = new File(path);
        buttonSendFile.setEnabled(file.exists() && file.isFile());
    }


}
