/*
 * Shows the average-salary directory in a filterable table and lets the user add, edit, delete or
 * download its entries. Each change goes through DirectoryService. The panel then refreshes the
 * table model where the action needs it, writes the salary file and the directories file, and
 * finally asks DirectoryInstance to reload, in that order. Edit and delete convert the selected
 * view row to a model row before reading the model's list. The accept button only closes the
 * window that contains this panel.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.AverageSalaryTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.service.UpdateService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.service.DirectoryInstance;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AverageSalaryPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(AverageSalaryPanel.class);

    private final DirectoryService directoryService = DirectoryService.getInstance();
    private JButton deleteBtn;
    private JButton acceptBtn;
    private JButton editBtn;
    private JButton updateBtn;
    private JButton addBtn;
    private JTable table;
    /**
     * Backs the JTable. Its list comes from DirectoryService and is replaced after add, edit and
     * update.
     */
    private AverageSalaryTableModel tableModel;

    public AverageSalaryPanel() {
        initComponents();
    }

    private void initComponents() {
        // The model must exist before the table is built on it further down.
        tableModel = new AverageSalaryTableModel(directoryService.getAverageSalaryList());

        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        addBtn.addActionListener(ae -> actionButton(ae));
        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        // Edit and delete start disabled and are switched on by the first selection event. Nothing
        // switches them off again, so the handlers still check for row -1.
        editBtn.setEnabled(false);
        editBtn.addActionListener(ae -> actionButton(ae));
        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.setEnabled(false);
        deleteBtn.addActionListener(ae -> actionButton(ae));
        updateBtn = new JButton("Обновить", DpuIcon.WEB_16);
        updateBtn.setToolTipText("загрузить справочник с портала");
        updateBtn.addActionListener(ae -> actionButton(ae));
        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        // Closes the enclosing window; each action has already written its changes, so accepting
        // commits nothing further.
        acceptBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(AverageSalaryPanel.this).dispose());
        JLabel refLbl = new JLabel();
        refLbl.setForeground(new Color(118, 164, 230));
        refLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        refLbl.setToolTipText("открыть ссылку в браузере");
        refLbl.setText("<html>Дополнительная информация о среднемесячной ЗП и минимальной ЗП по стране.<html>");
        refLbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click opens the link. If the desktop API is unsupported, nothing
                // happens; if browsing throws, a dialog shows the link text for manual use.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    String uri = "https://www.belstat.gov.by/ofitsialnaya-statistika/realny-sector-ekonomiki/stoimost-rabochey-sily/operativnye-dannye/o-nachislennoy-sredney-zarabotnoy-plate-rabotnikov/";
                    try {
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().browse(new URI(uri));
                        }
                    } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
                        DpuDialog.showInfoDialog("Открыть URL", "Ваша платформа не поддерживает данный тип действий. Перейдите, пожалуйста, по ссылке вручную " + uri);
                    }
                }
            }
        });
        table = new JTable(tableModel);
        table.setShowHorizontalLines(true);

        table.setFocusable(false);
        table.getSelectionModel().addListSelectionListener(o -> {
            deleteBtn.setEnabled(true);
            editBtn.setEnabled(true);
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                JTable table = (JTable) mouseEvent.getSource();
                Point point = mouseEvent.getPoint();
                int row = table.rowAtPoint(point);
                // A double-click on a row opens the editor; rowAtPoint returns -1 when the click
                // falls below the last row, and that case is ignored.
                if (mouseEvent.getClickCount() == 2 && table.getSelectedRow() != -1
                        && row != -1) {
                    // The view index is converted so the right entry is edited when the table's
                    // rows are filtered or sorted.
                    editRow(table.convertRowIndexToModel(row));
                }
            }
        });

        JTextField searchTxt = RowFilterUtil.createRowFilter(table, true);

        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(table);

        // Uses a single growing column; the first row grows, and a 10-pixel gap separates the
        // second and third rows.
        setLayout(new MigLayout("", "[grow]", "[grow][]10[]"));

        add(searchTxt, "growx,span");
        add(jScrollPane1, "span,grow,wrap");

        // split 4 puts add, edit, delete and update in one cell; accept is pushed to the right and
        // ends the row.
        add(addBtn, "split 4");
        add(editBtn, "");
        add(deleteBtn, "");
        add(updateBtn, "");
        add(acceptBtn, "right,wrap");
        add(refLbl, "span");
    }

    private void editRow(int modelRow) {
        // A negative index comes from the edit button when nothing is selected.
        if (modelRow < 0) {
            DpuDialog.error("Выберите строку для редактирования.");
        } else {
            log.debug("edit modelRow: {}", modelRow);
            AverageSalary averageSalary = ((AverageSalaryTableModel) table.getModel()).getData().get(modelRow);
            // The refresh steps below run once the ModalDialog constructor returns, whether or not
            // the entry was changed.
            new ModalDialog("Редактирование записи", new SalaryDataPanel(averageSalary));
            // Reloads the list, writes both files, then reloads DirectoryInstance, the same order
            // the other actions use.
            tableModel.setAverageSalaryList(directoryService.getAverageSalaryList());
            directoryService.recordFileSalary();
            directoryService.recordFileDirectories();
            DirectoryInstance.getInstance().reloadDirectories();
        }
    }

    private void actionButton(ActionEvent ae) {
        if (ae.getSource() == addBtn) {
            new ModalDialog("Добавление записи", new SalaryDataPanel(new AverageSalary()));
            directoryService.getAverageSalaryList().clear();
            tableModel.setAverageSalaryList(directoryService.getAverageSalaryList());
            directoryService.recordFileSalary();
            directoryService.recordFileDirectories();
            DirectoryInstance.getInstance().reloadDirectories();
        }
        if (ae.getSource() == editBtn) {
            int selectedRow = table.getSelectedRow();
            editRow(selectedRow == -1 ? -1 : table.convertRowIndexToModel(selectedRow));
        }
        if (ae.getSource() == deleteBtn) {
            // Delete does nothing without a selected row, and it proceeds only when the
            // confirmation returns YES.
            if (table.getSelectedRow() != -1) {
                int reply = DpuDialog.delete("Запись будет удалена");
                if (reply == JOptionPane.YES_OPTION) {
                    // Looks up the entry through the model index, then removes it from the service
                    // and from the model's own list before telling the table to redraw.
                    AverageSalary averageSalary = tableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
                    directoryService.deleteAverageSalary(averageSalary);
                    tableModel.getData().remove(averageSalary);
                    tableModel.fireTableDataChanged();
                    directoryService.recordFileSalary();
                    directoryService.recordFileDirectories();
                    DirectoryInstance.getInstance().reloadDirectories();
                }
            }
        }
        if (ae.getSource() == updateBtn) {
            int reply = DpuDialog.showConfirmDialog(
                    "Обновление",
                    "Подтвердить обновление справочника?",
                    DpuIcon.ARCHIVE_DOWNLOAD_48);
            if (reply == JOptionPane.YES_OPTION) {
                // Runs the download inside TaskLoader with MainView as owner. The table is emptied
                // first, so no old rows show while loading.
                TaskLoader.showLoader(MainView.getMain(), () -> {
                    try {
                        tableModel.getData().clear();
                        tableModel.fireTableDataChanged();
                        List<AverageSalary> averageSalaries = new UpdateService().updateSalary();
                        // Stored entries are replaced only when the download returned at least one
                        // record. An empty or null result leaves the stored directory untouched,
                        // and the table stays empty.
                        if (CollectionUtils.isNotEmpty(averageSalaries)) {
                            directoryService.deleteAverageSalary();
                            for (AverageSalary averageSalary : averageSalaries) {
                                directoryService.addAverageSalary(averageSalary);
                            }
                            tableModel.setAverageSalaryList(directoryService.getAverageSalaryList());
                            tableModel.fireTableDataChanged();
                            directoryService.recordFileSalary();
                            directoryService.recordFileDirectories();
                            DirectoryInstance.getInstance().reloadDirectories();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        DpuDialog.error("Возникла ошибка при обновлении справочника", e);
                    }
                });
            }
        }
    }
}
