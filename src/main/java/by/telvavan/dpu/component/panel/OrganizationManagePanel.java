/*
 * Builds a Swing panel that lists payer organizations from the database in a filterable table
 * beside an edit form, and lets the user add, save, delete, import, export and choose the
 * organization used for current work. Row selection drives the form: the selection listener copies
 * the chosen row into OrganizationInfoPanel. One handler, actionButton, serves several buttons and
 * branches on the event source, always converting the selected view row to a model index before
 * reading the model's list. That list is edited in place and each edit is followed by the matching
 * table-model fire call. Choosing an organization stores it in CurrentOrganizationService, resets
 * the JCE session and closes the window that holds the panel.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.table.model.OrganizationTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.ImportOrganizationService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.Organization;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.validation.ValidationException;
import javax.validation.constraints.NotNull;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель для управления организациями
 */
public class OrganizationManagePanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(OrganizationManagePanel.class);

    private JTable organizationTable;
    private OrganizationTableModel organizationTableModel;

    private OrganizationInfoPanel organizationInfoPanel;

    /**
     * Static, so every instance of this panel shares one repository object.
     */
    private final static OrganizationRepository organizationRepository = new OrganizationRepository();
    private final ImportOrganizationService importOrganizationService = new ImportOrganizationService();

    /**
     * The save, select, add and delete buttons share actionButton, which tells them apart by event
     * source; import and export have their own lambdas.
     */
    private JButton importBtn, exportBtn, addBtn, deleteBtn, saveBtn, selectBtn;

    public OrganizationManagePanel() {
        initComponents();
    }

    private void initComponents() {
        // Select stays disabled until selectOrganization finds a saved, valid row or a save
        // succeeds.
        selectBtn = new JButton("Выбрать", DpuIcon.ACCEPT_16);
        selectBtn.setEnabled(false);
        selectBtn.addActionListener(this::actionButton);
        saveBtn = new JButton("Сохранить", DpuIcon.SAVE_16);
        saveBtn.addActionListener(ae -> actionButton(ae));

        // The whole organization list is loaded once, when the panel is built; later changes are
        // made both to the database and to this in-memory list.
        organizationTableModel = new OrganizationTableModel(organizationRepository.getAll());

        organizationTable = new JTable(organizationTableModel) {
            @Override
            public String getToolTipText(@NotNull MouseEvent e) {
                // Builds an HTML tooltip from columns 0, 1 and 2 of the hovered row, skipping null
                // cells. Outside any row or column the result is just "<html></html>". For
                // example, a row with values 123, 456 and a name gives "УНПФ: 123<br>УНП:
                // 456<br>name".
                StringBuilder tip = new StringBuilder("<html>");
                Point p = e.getPoint();
                // rowAtPoint and columnAtPoint return -1 when the point is not over a cell, which
                // the next check relies on.
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);

                if (rowIndex != -1 && colIndex != -1) {
                    // getValueAt on the table takes view indexes, so the tooltip matches what is
                    // shown even when the rows are sorted or filtered.
                    Object col0 = getValueAt(rowIndex, 0);
                    Object col1 = getValueAt(rowIndex, 1);
                    Object col2 = getValueAt(rowIndex, 2);
                    if (col0 != null) {
                        tip.append("УНПФ: ");
                        tip.append(col0.toString());
                    }
                    if (col1 != null) {
                        tip.append("<br>УНП: ");
                        tip.append(col1.toString());
                    }
                    if (col2 != null) {
                        tip.append("<br>");
                        tip.append(col2.toString());
                    }
                }
                tip.append("</html>");
                return tip.toString();
            }
        };

        // Single selection is required because every action reads only getSelectedRow().
        organizationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        organizationTable.setShowHorizontalLines(true);
        organizationTable.setFocusable(false);
        organizationTable.getColumnModel().getColumn(0).setPreferredWidth(90);
        organizationTable.getColumnModel().getColumn(0).setMaxWidth(120);
        organizationTable.getColumnModel().getColumn(1).setPreferredWidth(90);
        organizationTable.getColumnModel().getColumn(1).setMaxWidth(120);
        // The filter field can hide rows, so view and model row indexes can differ; the code
        // converts between them before indexing the model list.
        JTextField filterField = RowFilterUtil.createRowFilter(organizationTable, true);

        organizationInfoPanel = new OrganizationInfoPanel();

        // button panel
        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        addBtn.setToolTipText("Добавить нового плательщика");
        addBtn.addActionListener(this::actionButton);
        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.setToolTipText("Удалить данные плательщика");
        deleteBtn.addActionListener(this::actionButton);

        // organization selection
        organizationTable.getSelectionModel().addListSelectionListener(this::selectOrganization);

        // listen for double-click events on the organization table
        organizationTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A double-click on a selected row acts like pressing Select, so it is ignored
                // while Select is disabled.
                if (e.getClickCount() == 2 && organizationTable.getSelectedRow() != -1) {
                    selectBtn.doClick();
                }
            }
        });

        // пустой список: добавляем пустую запись для ввода
        if (CollectionUtils.isEmpty(organizationTableModel.getData())) {
            // With an empty database a blank Organization becomes the entry row, which also
            // guarantees that row 0 exists for the setRowSelectionInterval(0, 0) call at the end
            // of this method.
            organizationTableModel.getData().add(new Organization());
            organizationTableModel.fireTableDataChanged();
            deleteBtn.setEnabled(false);
        }

        importBtn = new JButton(DpuIcon.DOWNLOAD_16);
        // Import and export are built and wired but made invisible here, so the user cannot reach
        // them from this panel.
        importBtn.setVisible(false);
        importBtn.setToolTipText("Импортировать данные организации в программу");
        importBtn.addActionListener(o -> {
            SystemFileChooser fc = new SystemFileChooser(".");
            fc.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
            fc.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter("Файлы JSON", "json"));

            if (fc.showOpenDialog(this) == SystemFileChooser.APPROVE_OPTION) {
                File selectedFile = fc.getSelectedFile();
                try {
                    Organization organization = importOrganizationService.importOrg(selectedFile);
                    // The import is accepted only when the imported УНПФ is not the string "1".
                    // Otherwise it is not added, and the "already in the list" message is shown. A
                    // null УНПФ would throw here and end in the error dialog below.
                    if (!organization.getUnpFond().equals("1")) {
                        organizationTableModel.getData().add(organization);
                        organizationTableModel.fireTableDataChanged();
                        // Selects the newly appended row by its model index. This assumes it is
                        // also the last view row, which holds when the table is neither sorted nor
                        // filtered.
                        organizationTable.setRowSelectionInterval(organizationTableModel.getData().size() - 1, organizationTableModel.getData().size() - 1);
                        DpuDialog.showInfoDialog("Результат выполнения", "Загрузка данных завершена успешно.");
                    } else {
                        DpuDialog.showInfoDialog("Внимание", "УНПФ загружаемой организации присутствует в списке!");
                    }
                } catch (Exception e) {
                    DpuDialog.error("Возникла ошибка при импорте файла!", e);
                    log.error("Error on import file!", e);
                }
            }
        });
        exportBtn = new JButton(DpuIcon.UPLOAD_16);
        exportBtn.setToolTipText("Экспортировать данные выбранной организации в файл");
        exportBtn.setVisible(false);
        // The export runs inside TaskLoader.showLoader with the main window as owner. Nothing
        // happens if no row is selected.
        exportBtn.addActionListener(o ->
                TaskLoader.showLoader(MainView.getMain(), () -> {
                    if (organizationTable.getSelectedRow() != -1) {
                        int selectedIdx = organizationTable.convertRowIndexToModel(organizationTable.getSelectedRow());
                        Organization organization = organizationTableModel.getData().get(selectedIdx);

                        try {
                            String path = importOrganizationService.export(organization);
                            DpuDialog.showInfoDialog("Экспорт данных", "Данные организация выгружены в файл: \n" + path);
                        } catch (Exception e) {
                            log.error("Error export data!", e);
                            DpuDialog.error("Возникла ошибка при выгрузке данных!", e);
                        }
                    }
                }));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(organizationTable);

        JPanel leftPanel = new JPanel(new MigLayout("insets 2", "[grow]", "[][grow][]"));

        TitledBorder titleBorder = BorderFactory.createTitledBorder("Список плательщиков");
        titleBorder.setTitleFont(UIManager.getFont("h3.font"));
        leftPanel.setBorder(titleBorder);

        leftPanel.add(filterField, "growx,wrap");
        leftPanel.add(scrollPane, "h :350:,w 400:400:,grow,wrap"); //NON-NLS
        JPanel buttonPanel = new JPanel(new MigLayout("insets 4,fillx", "[min!][min!][][min!]"));

        buttonPanel.add(importBtn, "");
        buttonPanel.add(exportBtn, "");
        buttonPanel.add(addBtn, "right");
        buttonPanel.add(deleteBtn, "right");

        leftPanel.add(buttonPanel, "grow");

        JPanel rightPanel = new JPanel(new MigLayout("insets 4,fill", "[grow]", "[grow][min!]"));

        TitledBorder titlerightBorder = BorderFactory.createTitledBorder("Плательщик");
        titlerightBorder.setTitleFont(UIManager.getFont("h3.font"));
        rightPanel.setBorder(titlerightBorder);
        rightPanel.add(organizationInfoPanel, "grow,wrap");
        rightPanel.add(saveBtn, "right");

        // Two growing columns hold the list panel and the form panel; the whole layout sits in a
        // scroll pane so it stays reachable in a small window.
        JPanel bigPanel = new JPanel(new MigLayout("insets 0", "[grow]5[grow]", "[grow][min!]"));
        bigPanel.add(leftPanel, "grow");
        bigPanel.add(rightPanel, "grow");

        JScrollPane bigScrollPane = new JScrollPane(bigPanel);
        bigScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setLayout(new MigLayout("insets 3", "[grow]", "[grow]0[min!]"));
        add(bigScrollPane, "grow,wrap");
        add(selectBtn, "gapx 0px 3px,right");

        // select current organization
        Organization payer = CurrentOrganizationService.getInstance().getCurrentOrganization();
        // The current organization is looked up with List.indexOf, that is, by Organization
        // equality. If it is missing or unset, the first row is selected instead.
        if (payer != null && organizationTableModel.getData().indexOf(payer) > -1) {
            int row = organizationTableModel.getData().indexOf(payer);
            organizationTable.setRowSelectionInterval(row, row);
        } else {
            organizationTable.setRowSelectionInterval(0, 0);
        }
    }

    private void selectOrganization(final ListSelectionEvent e) {
        // Skips intermediate events while a selection is still changing, so the form is filled
        // once per final selection.
        if (!e.getValueIsAdjusting()) {
            final int selectedRow = organizationTable.getSelectedRow();

            if (selectedRow != -1) {
                // Fields are made editable for any selected row, including the blank entry row.
                organizationInfoPanel.setEditableFields(true);

                final Organization organization = organizationTableModel.getData().get(organizationTable.convertRowIndexToModel(selectedRow));
                log.trace("selectOrganization: {}", organization);
                organizationInfoPanel.setOrganization(organization);
                // Select is enabled only for a row that has a database id and passes the form's
                // validation, so an unsaved or invalid organization cannot be made current.
                selectBtn.setEnabled(organization.getId() != null && organizationInfoPanel.isValidData());
            }
        }
    }

    private void actionButton(ActionEvent ae) {
        log.trace("actionButton: [{}]", ae.getActionCommand());

        // сохранение данных организации
        if (ae.getSource() == saveBtn) {
            try {
                int selectedRow = organizationTable.getSelectedRow();
                int modelRow = organizationTable.convertRowIndexToModel(selectedRow);
                // The УНПФ is read from the list entry before checkOrganization builds the edited
                // organization, so the old value can be put back if the new one clashes.
                String oldUnpf = organizationTableModel.getData().get(organizationTable.convertRowIndexToModel(selectedRow)).getUnpFond();
                Organization editOrg = organizationInfoPanel.checkOrganization();
                String unpf = editOrg.getUnpFond();
                log.trace("checkOrganization: {}", editOrg);

                // Blocks a duplicate УНПФ. A new record (null id) is rejected if any organization
                // already has that УНПФ (getIdOrganization > 0). An existing record is rejected if
                // the found id is neither 0 nor its own id. Example: editing the organization with
                // id 5 to a УНПФ owned by id 7 gives 7 != 0 and 7 != 5, so the save stops and the
                // old УНПФ is restored.
                if (
                    // новая организация
                        (editOrg.getId() == null && organizationRepository.getIdOrganization(unpf) > 0)
                                // при сохранении данных УНПФ совпадает с данными другой организации
                                | (editOrg.getId() != null && organizationRepository.getIdOrganization(unpf) != 0
                                && organizationRepository.getIdOrganization(unpf) != editOrg.getId())
                ) {
                    DpuDialog.error("Уже существует организация с УНПФ: " + unpf);
                    editOrg.setUnpFond(oldUnpf);
                    organizationInfoPanel.setOrganization(editOrg);
                    // Repaints the row so the table shows the restored УНПФ instead of the
                    // rejected one.
                    organizationTableModel.fireTableRowsUpdated(modelRow, modelRow);
                    return;
                }
                organizationRepository.save(editOrg);
                organizationTableModel.fireTableRowsUpdated(modelRow, modelRow);
                // A successful save gives the record a usable state, so it can be chosen or
                // deleted.
                selectBtn.setEnabled(true);
                deleteBtn.setEnabled(true);
            } catch (ValidationException e) {
                log.error(e.getMessage());
                // On a validation failure only Select is disabled; the error is logged here
                // without a dialog.
                selectBtn.setEnabled(false);
            } catch (Exception e) {
                log.error("Error save to DB!", e);
                DpuDialog.error("Произошла ошибка при сохранении!", e);
            }
        }

        // выбор плательщика для текущей работы
        if (ae.getSource() == selectBtn) {
            if (organizationTable.getSelectedRow() != -1) {
                Organization selectNewOrg = organizationTableModel.getData().get(organizationTable.convertRowIndexToModel(organizationTable.getSelectedRow()));
                CurrentOrganizationService.getInstance().setCurrentOrganization(selectNewOrg);
                MainView.changeTitle();
                // Switches the main window to a fresh HomePanel for the newly chosen payer.
                MainView.changePanel(new HomePanel(), MainView.getMain().getContentPane());
                JceService.resetSession(); // при смене плательщика сбрасываем текущую сессию
                // Closes the window that holds this panel once the choice is made.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        }
        // добавление нового плательщика в таблицу
        if (ae.getSource() == addBtn) {
            // Only one unsaved row (null id) may exist at a time; pressing Add again while one
            // exists does nothing.
            if (!organizationTableModel.getData().stream().anyMatch(org -> org.getId() == null)) {
                organizationTableModel.getData().add(new Organization());
                int newRow = organizationTableModel.getData().size() - 1;
                organizationTableModel.fireTableRowsInserted(newRow, newRow);
                // The new row may be hidden by the current filter, in which case
                // convertRowIndexToView returns -1 and no row is selected.
                int newViewRow = organizationTable.convertRowIndexToView(newRow);
                if (newViewRow != -1) {
                    organizationTable.setRowSelectionInterval(newViewRow, newViewRow);
                }
                organizationInfoPanel.setEditableFields(true);
                deleteBtn.setEnabled(true);
            }
        }
        // удаление данных выбранной организации
        if (ae.getSource() == deleteBtn) {
            int selectedViewRow = organizationTable.getSelectedRow();
            if (selectedViewRow == -1) {
                return;
            }
            //  учитываем сортировку, берем актуальный индекс записи
            int modelRow = organizationTable.convertRowIndexToModel(selectedViewRow);
            Organization organization = organizationTableModel.getData().get(modelRow);
            // The confirmation text includes the name when one is set, and uses a generic message
            // for an unnamed, for example blank, row.
            int reply = DpuDialog.delete("Данные " + (organization.getName() != null ?
                    String.format("плательщика '%s' будут удалены!", organization.getName()) : "будут удалены!"));
            if (reply == JOptionPane.OK_OPTION) {
                log.debug("selected organization.id={}", organization.getId());
                // Rows without an id were never saved, so they are only removed from the list and
                // not from the database.
                if (organization.getId() != null) {
                    try {
                        organizationRepository.delete(organization.getId());
                        // удаляемая организация выбрана текущей - сбрасываем выбор
                        if (CurrentOrganizationService.getInstance().getCurrentOrganization() != null
                                && CurrentOrganizationService.getInstance().getCurrentOrganization().getId().equals(organization.getId())) {
                            CurrentOrganizationService.getInstance().setCurrentOrganization(null);
                        }
                    } catch (SQLException e) {
                        log.error("Error on delete!", e);
                        DpuDialog.error("Возникла ошибка при удалении!", e);
                        // When the database delete fails, the row stays in the list and the button
                        // states are left unchanged.
                        return;
                    }
                }
                // Removes the organization object itself rather than the index.
                // fireTableRowsDeleted then reports the model index found before the removal.
                organizationTableModel.getData().remove(organization);
                organizationTableModel.fireTableRowsDeleted(modelRow, modelRow);
                // пустой список: добавляем пустую запись для ввода
                if (CollectionUtils.isEmpty(organizationTableModel.getData())) {
                    organizationTableModel.getData().add(new Organization());
                    organizationTableModel.fireTableDataChanged();
                    deleteBtn.setEnabled(false);
                } else {
                    deleteBtn.setEnabled(true);
                }
                // After a deletion row 0 is always selected. It exists because an emptied list
                // gets a blank entry row just above.
                organizationTable.setRowSelectionInterval(0, 0);
            }
            // Editing is allowed only while some row is selected, and Add is enabled again because
            // a deletion may have removed the only unsaved row.
            organizationInfoPanel.setEditableFields(organizationTable.getSelectedRow() != -1);
            addBtn.setEnabled(true);
        }
    }
}
