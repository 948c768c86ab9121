/*
 * Shows, for one portal document type, the records stored in the local portal-object repository,
 * and lets the user send new files, refresh statuses, view protocols and delete records. The list
 * in data is loaded by reloadData and handed to the table model. Row indices from the table are
 * used directly to index that list, so table rows and list entries must stay in the same order.
 * Buttons start disabled and are switched on by state. Choosing a valid file enables sending, a
 * row selection enables viewing and deleting, and existing records enable the status request.
 * Sending goes through certificate choice, signing, upload, storing the signed file and saving a
 * new record, after which the table is reloaded.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.PortalDocumentStatusModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.database.repository.FileRepository;
import by.telvavan.dpu.database.repository.PortalObjectRepository;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.model.portal.UploadResult;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.PortalService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalErrorCode;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель отправки документов на портал и просмотра их статусов
 */
public class PortalDocStatusPanel<T extends AbstractPu> extends JPanel {
  private static final Logger log = LoggerFactory.getLogger(PortalDocStatusPanel.class);

  private JButton btnChooseFile;
  private JButton btnSendFile;
  private JButton btnStatus;
  private JButton btnDelete;
  private JButton btnShowTicket;
  private JButton closeBtn;
  private JTable table;
  private JTextField txtFieldPath;

  private final PortalService<T> portalService;
  /**
   * Replaced as a whole by each reloadData call; showTicket and the delete branch index it with
   * table row numbers, which match because no row sorter is installed on the table.
   */
  private List<PortalObject> data;
  private final PortalDocType portalDocType;
  private final PortalObjectRepository portalObjectRepository = new PortalObjectRepository();
  private PortalDocumentStatusModel portalDocumentStatusModel = null;

  private SystemFileChooser fileChooser;

  /**
   * @param portalDocType портал тип документа
   */
  public PortalDocStatusPanel(PortalDocType portalDocType) {
    this.portalService = new PortalService<>();
    this.portalDocType = portalDocType;
    initComponents();
  }

  /**
   * The table model is created before reloadData so that setData has a target, and reloadData runs
   * before the row-count check that decides whether the status button starts enabled.
   */
  private void initComponents() {

    fileChooser = new SystemFileChooser();
    fileChooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
    fileChooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter(
        "Файлы " + portalDocType.getFileExtension(),
        portalDocType.getFileExtension()));

    txtFieldPath = new JTextField();
    txtFieldPath.setEditable(false);
    txtFieldPath.setBorder(BorderFactory.createEmptyBorder());

    // Every button made through createJButton starts disabled; only the choose button is enabled
    // straight away, and the others wait for a file, a selection or loaded rows.
    btnSendFile = createJButton("Подписать и отправить", DpuIcon.ACCEPT_16, ae -> actionEventButton(ae));
    btnShowTicket = createJButton("Просмотр протокола", DpuIcon.CONTROL_16, ae -> showTicket(table.getSelectedRow()));
    btnStatus = createJButton("Запросить статусы ",
        new FlatSVGIcon("icons/refresh.svg", 1.0f), ae -> actionEventButton(ae));
    btnDelete = createJButton("Удалить", DpuIcon.DELETE_16, ae -> actionEventButton(ae));

    btnChooseFile = createJButton("Выбрать", DpuIcon.PACKAGE_SEARCH_16, ae -> actionEventButton(ae));
    btnChooseFile.setEnabled(true);
    closeBtn = new JButton("Закрыть", DpuIcon.ACCEPT_16);
    // Disposes whichever window holds this panel, so the panel works in any dialog that embeds it.
    closeBtn.addActionListener(ae -> SwingUtilities.getWindowAncestor(PortalDocStatusPanel.this).dispose());

    // The header is replaced by a GroupableTableHeader built on the table's own column model.
    table = new JTable() {
      @Override
      protected JTableHeader createDefaultTableHeader() {
        return new GroupableTableHeader(columnModel);
      }
    };
    portalDocumentStatusModel = new PortalDocumentStatusModel(Collections.emptyList());
    table.setModel(portalDocumentStatusModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Widths are set by column index, so they depend on the column order defined by
    // PortalDocumentStatusModel; columns 2 and 4 are left free to absorb the remaining width.
    table.getColumnModel().getColumn(0).setMaxWidth(25);
    table.getColumnModel().getColumn(1).setMaxWidth(40);


    table.getColumnModel().getColumn(3).setPreferredWidth(100);
    table.getColumnModel().getColumn(3).setMaxWidth(100);
    table.getColumnModel().getColumn(5).setMaxWidth(80);
    // Viewing and deleting are allowed only while a row is selected; clearing the selection
    // disables both again.
    table.getSelectionModel().addListSelectionListener(o -> {
      btnShowTicket.setEnabled(table.getSelectedRow() != -1);
      btnDelete.setEnabled(table.getSelectedRow() != -1);
    });

    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem menuItem = new JMenuItem("Просмотреть протокол");
    menuItem.addActionListener(o -> showTicket(table.getSelectedRow()));
    popupMenu.add(menuItem);
    table.setComponentPopupMenu(popupMenu);

    // A double click opens the protocol of the row selected by that click.
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          showTicket(table.getSelectedRow());
        }
      }
    });

    reloadData();

    // With no stored records the status button stays disabled, since there is nothing to query.
    if (table.getRowCount() > 0) {
      btnStatus.setEnabled(true);
    }

    final JScrollPane jScrollPane1 = new JScrollPane();
    jScrollPane1.setViewportView(table);
    jScrollPane1.setPreferredSize(new Dimension(800, 200));

    // The first and third rows keep their minimum height, so the middle row holding the table
    // takes all extra space.
    setLayout(new MigLayout("fill", "",
        "[min!][][min!]"));
    // The label, path field, choose button and send button share one split cell across the top
    // row.
    add(new JLabel("Файл:"), "split 4,span");
    add(txtFieldPath, "");
    add(btnChooseFile, "");
    add(btnSendFile, "wrap");
    add(jScrollPane1, "grow,span");
    add(btnStatus, "split 3");
    add(btnShowTicket, "");
    add(btnDelete, "");
    add(closeBtn, "span,right");
  }

  private JButton createJButton(String text, ImageIcon icon, ActionListener actionListener) {
    JButton button = new JButton(text, icon);
    button.setEnabled(false);
    button.addActionListener(actionListener);
    return button;
  }

  /**
   * Обновляем статус пакетов.
   */
  private void refreshStatus() {
    // Statuses are updated in place on the objects in data, then all of them are written back and
    // the table is repainted. On success the button shows the update time in ISO format and is
    // disabled. On failure it is re-enabled so the request can be retried.
    try {
      log.debug("run refreshStatus...");
      portalService.checkoutStatusesForPackages(data);
      portalObjectRepository.update(data);
      btnStatus.setText("Обновлено: " + LocalTime.now().format(DateTimeFormatter.ISO_TIME));
      btnStatus.setEnabled(false);
      portalDocumentStatusModel.fireTableDataChanged();
      log.debug("end refreshStatus");
    } catch (Exception e) {
      log.error("Error refresh status!", e);
      DpuDialog.error("Возникла ошибка при запросе статусов!", e);
      btnStatus.setEnabled(true);
    }
  }

  /**
   * Перезагрузить данные для таблицы
   */
  private void reloadData() {
    // If getAll throws, data and the model keep their previous contents and only an error dialog
    // is shown.
    try {
      data = portalObjectRepository.getAll(portalDocType);
      if (log.isTraceEnabled()) {
        data.forEach(po -> log.trace("{}", po));
      }
      portalDocumentStatusModel.setData(data);
    } catch (Exception e) {
      DpuDialog.error("Ошибка чтения данных", e);
    }
  }

  /**
   * Просмотр протокола
   * @param selectedRow выбранный элемент
   */
  private void showTicket(int selectedRow) {
    log.trace("showTicket selectedRow: {}", selectedRow);
    // Only the current table selection decides whether anything happens; the row number passed in
    // is then used to pick the record.
    if (table.getSelectedRow() != -1) {
      PortalObject portalObject = data.get(selectedRow);
      if (portalObject == null) {
        return;
      }
      // A protocol is fetched from the portal only when none is stored yet and the status is 4, 7,
      // 8 or 9. It is then written to the database, so later views read it locally. If the fetch
      // fails, the error is logged and shown, and the protocol dialog does not open.
      if (StringUtils.isBlank(portalObject.getPortalTicket()) && (PortalStatus.STATUS_4 == portalObject.getPortalStatus() ||
          PortalStatus.STATUS_7 == portalObject.getPortalStatus() ||
          PortalStatus.STATUS_8 == portalObject.getPortalStatus() ||
          PortalStatus.STATUS_9 == portalObject.getPortalStatus())) {
        try {
          portalObject.setPortalTicket(portalService.getTicket(portalObject.getPortalId()));
          portalObjectRepository.update(Collections.singletonList(portalObject));
        } catch (Exception ex) {
          log.error("Error get ticket!", ex);
          DpuDialog.error("Возникла ошибка при получении протокола!", ex);
          return;
        }
      }
      // When no fetch is made, for example with status 1 or with a protocol already stored, the
      // dialog shows whatever protocol text the record holds.
      new ModalDialog("Просмотр протокола", new PortalTicketPanel<>(portalObject.getFilename(), portalObject.getPortalTicket()));
    }
  }

  private void actionEventButton(ActionEvent ae) {
    if (ae.getSource() == btnChooseFile) {

      // The button is disabled while the chooser is open and re-enabled afterwards, whatever the
      // result.
      btnChooseFile.setEnabled(false);
      // Only the first selected file is checked; its name is upper-cased before the suffix test,
      // so the check ignores the case of the file name.
      fileChooser.setApproveCallback((selectedFiles, c) -> {
        if (!selectedFiles[0].getName().toUpperCase().endsWith(portalDocType.getFileExtension())) {
          c.showMessageDialog(JOptionPane.WARNING_MESSAGE, "Файл должен иметь формат: " + portalDocType.getFileExtension(), null, 0);
          return JFileChooser.CANCEL_OPTION;
        }
        return JFileChooser.APPROVE_OPTION;
      });

      int result = fileChooser.showOpenDialog(this);
      // On approval the full path is shown, with the same path as tooltip for long names, and
      // sending becomes possible.
      if (result == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        txtFieldPath.setText(selectedFile.getAbsolutePath());
        txtFieldPath.setToolTipText(txtFieldPath.getText());
        btnSendFile.setEnabled(true);
        revalidate();
      }

      btnChooseFile.setEnabled(true);
    }
    if (ae.getSource() == btnSendFile) {
      log.trace("pushed btnSendFile");
      try {
        // The certificate dialog is built from the current organization's two UNP values. If no
        // certificate is chosen, nothing is sent and the event is only logged.
        Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        CertificatePanel certificatePanel = new CertificatePanel(currentOrganization.getUnpTax(), currentOrganization.getUnpFond(), true);
        new ModalDialog("Выбор сертификата", certificatePanel);
        if (certificatePanel.isSelectedCert()) {
          Path path = Paths.get(txtFieldPath.getText());
          File sing = JceService.getInstance().sing(path.toFile(), false);
          // If signing yields no file, nothing is uploaded or saved and no message is shown.
          if (sing != null && sing.isFile()) {
            UploadResult uploadResult = portalService.send(sing.toPath(), portalDocType.getPortalType(), null);
            // The signed file is stored before the outcome is checked, so its id is linked to the
            // record in all three outcomes below.
            Integer fileId = new FileRepository<>().save(sing);
            PortalObject portalObject = new PortalObject();
            portalObject.setPortalId(uploadResult.getId());
            portalObject.setSendDate(LocalDate.now());
            portalObject.setPortalStatus(PortalStatus.STATUS_1);
            // The record keeps the name of the unsigned source file, not the signed one.
            portalObject.setFilename(path.toFile().getName());
            portalObject.setFileId(fileId);
            portalObject.setPortalDocType(portalDocType);

            // Three outcomes are possible. On success the record keeps status 1. With an error
            // code it gets status 99 and the error text as its protocol. With neither, an error
            // dialog is shown, but the record is still saved with status 1.
            if (uploadResult.isSuccess()) {
              DpuDialog.showInfoDialog("Результат", String.format("Файл успешно отправлен. id документа %s ", uploadResult.getId()));
            } else if (uploadResult.getErrorCode() != null) {
              portalObject.setPortalStatus(PortalStatus.STATUS_99);
              // An error code that is not in PortalErrorCode is stored as the raw code, so the record
              // is still saved.
              PortalErrorCode portalErrorCode = EnumUtils.getEnum(PortalErrorCode.class, uploadResult.getErrorCode());
              portalObject.setPortalTicket(portalErrorCode != null ? portalErrorCode.getDescription() : uploadResult.getErrorCode());
              DpuDialog.error(String.format("Ошибка отправки на портал ФСЗН. От портала получен ответ: \"%s\"", portalObject.getPortalTicket()));
            } else {
              DpuDialog.error("Файл не был принят порталом ФСЗН");
            }
            // Saved in every outcome above and then reloaded, so the new row appears in the table.
            new PortalObjectRepository().save(portalObject);
            reloadData();
          }
        } else {
          log.debug("упс! не выбран сертификат");
        }
      } catch (Exception e) {
        DpuDialog.error("Возникла ошибка при отправке на портал", e);
      }
    }

    if (ae.getSource() == btnStatus) {
      log.trace("pushed btnStatus");
      // Statuses are requested only after the Peltelin version dialog is confirmed. The table is then
      // reloaded from the database.
      if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.OK_OPTION) {
        refreshStatus();
        reloadData();
      }
    }
    if (ae.getSource() == btnShowTicket) {
      refreshStatus();
    }

    if (ae.getSource() == btnDelete) {
      log.trace("pushed btnDelete");
      if (data != null) {
        // Rows whose selected flag is set take priority over the table selection. For example,
        // with three flagged rows the prompt reads "(3 шт.)" even if a different row is
        // highlighted.
        List<? extends PortalObject> toDelete = portalDocumentStatusModel.getData().stream()
            .filter(CommonObject::getSelected)
            .collect(Collectors.toList());
        // With no flagged rows, the highlighted row alone is deleted, if there is one.
        if (toDelete.size() == 0 && table.getSelectedRow() != -1) {
          toDelete = Collections.singletonList(data.get(table.getSelectedRow()));
        }
        if (toDelete.size() > 0 && DpuDialog.delete(String.format("Удалить информацию по отправленным документам (%s шт.)?", toDelete.size())) == JOptionPane.YES_OPTION) {
          for (PortalObject portalObject : toDelete) {
            // A record that fails to delete is only logged and the loop continues; the reload then
            // shows which records remain.
            try {
              portalObjectRepository.delete(portalObject.getId());
            } catch (SQLException e) {
              log.error(e.getMessage(), e);
            }
          }
          reloadData();
        }
      }
    }
  }
}
