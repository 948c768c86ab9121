/*
 * Builds a Swing panel that shows the payer's staff experience records in a filterable table and
 * lets the user load them from an XML file, add, edit, delete or clear them, and close the window.
 * All setup happens in initComponents, which reads the table model once from StaffRepository and
 * then wires each button to an action. Each action that writes to the repository reloads the model
 * from selectAll, so the table shows the repository's last read rather than edits made in memory.
 * The load path reads PayerStaffData with JAXB, checks its UNPF against the current organization,
 * passes it to InsuranceDirectoryService and then replaces all stored staff.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.StaffTableModel;
import by.telvavan.dpu.component.table.util.SelectAllHeader;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.directory.InsuranceDirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.PayerStaffData;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.xml.bind.JAXBContext;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель справочника сведений плательщика о стаже работающих.
 */
public class PayerExperiencePanel extends JPanel {
    private final static Logger log = LoggerFactory.getLogger(PayerExperiencePanel.class);

    private JButton cleanBtn;
    private JButton uploadBtn;
    private JButton addBtn;
    private JButton editBtn;
    private JButton deleteBtn;
    private JButton btnOk;
    private JPanel panelButton;
    private JScrollPane scrollPane;
    private JTable table;

    private StaffRepository staffRepository;
    /**
     * Set in initComponents. It is never left null after construction, because a failed first read
     * falls back to an empty list.
     */
    private StaffTableModel staffTableModel = null;

    public PayerExperiencePanel() {
        initComponents();
    }

    private void initComponents() {
        staffRepository = new StaffRepository();

        try {
            // The constructor reads the whole directory once. If it fails, the user sees an error
            // dialog, the failure is logged and the model starts empty, so the panel is still
            // built.
            staffTableModel = new StaffTableModel(staffRepository.selectAll().getWorkers().getStaffList());
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при чтении справочника", e);
            log.error(e.getMessage(), e);
            staffTableModel = new StaffTableModel(new ArrayList<>());
        }

        // Таблица с результатами
        btnOk = new JButton("Ok", DpuIcon.ACCEPT_16);
        // Closes the enclosing window, so the panel must be shown inside a window before Ok is
        // pressed.
        btnOk.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());
        table = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                // Replaces the default header with a GroupableTableHeader over the same column
                // model.
                return new GroupableTableHeader(columnModel);
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setModel(staffTableModel);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click acts like pressing Edit. editBtn is assigned further down, but it
                // is only read when a click happens, and by then initComponents has finished.
                if (e.getClickCount() == 2)
                    editBtn.doClick();
            }
        });

        // Кнопки загрузки/добавления/редактирования/удаления
        uploadBtn = new JButton("Загрузить", DpuIcon.FOLDER_16);
        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        // The filter can hide rows, so the actions below convert view row indexes with
        // convertRowIndexToModel before indexing the model's data list.
        JTextField filterField = RowFilterUtil.createRowFilter(table, true);

        addBtn.addActionListener(o -> {
            // Starts from an empty Staff object, so the dialog opens blank.
            Staff staff = new Staff();
            new ModalDialog("Сведения работника о стаже", new PersonalPanel(staff));
            try {
                // Reloads from the repository once the dialog call returns. If the reload throws,
                // the table keeps its previous rows.
                staffTableModel.setData(staffRepository.selectAll().getWorkers().getStaffList());
            } catch (Exception ignored) {}
        });

        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        editBtn.addActionListener(o -> {
            if (table.getSelectedRow() != -1) {
                Staff staff = staffTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
                try {
                    // Fills the chosen record's experience list from the repository by id before
                    // the dialog shows it. A failure here is only logged, and the dialog still
                    // opens with whatever list the object already holds.
                    staff.getStgs().setExperienceList(staffRepository.getStaffExperience(staff.getId()));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                new ModalDialog("Сведения работника о стаже", new PersonalPanel(staff));
                try {
                    staffTableModel.setData(staffRepository.selectAll().getWorkers().getStaffList());
                } catch (Exception ignored) {} // TODO возможно вернуть предыдущее состояние таблицы
            }
        });

        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.addActionListener(o -> {
            // Rows ticked through their selected flag take priority. Only when none are ticked
            // does the highlighted row become the single record to delete.
            List<Staff> toDelete = staffTableModel.getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(toDelete) && table.getSelectedRow() != -1)
                toDelete = Collections.singletonList(staffTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow())));

            if (CollectionUtils.isNotEmpty(toDelete)) {
                // The confirmation shows the count. For example, three ticked rows give the
                // message "3 записей будут удалены".
                int confirm = DpuDialog.delete(String.format("%s записей будут удалены, продолжить?", toDelete.size()));
                if (confirm == JOptionPane.YES_OPTION) {
                    for (Staff staff : toDelete) {
                        try {
                            // Each record is deleted on its own, so one failure shows an error
                            // with that record's insurance number, and the loop still goes on to
                            // the others.
                            staffRepository.delete(staff);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            DpuDialog.error(String.format("Запись %s не была удалена, возникла ошибка!", staff.getInsuranceNumber()), e);
                        }
                    }
                    try {
                        staffTableModel.setData(staffRepository.selectAll().getWorkers().getStaffList());
                    } catch (Exception ignored) {} // TODO возможно вернуть предыдущее состояние таблицы
                }
            }
        });

        cleanBtn = new JButton("Очистить", DpuIcon.CLEAN_16);
        cleanBtn.addActionListener(o -> {
            int result = DpuDialog.delete("Вы действительно хотите удалить все записи?");
            if(result == JOptionPane.YES_OPTION) {
                try {
                    // The model is emptied only after deleteAll succeeds. On failure the table
                    // keeps its rows and an error dialog is shown.
                    staffRepository.deleteAll();
                    staffTableModel.setData(new ArrayList<>());
                    staffTableModel.fireTableDataChanged();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Произошла ошибка при очистке справочника", e);
                }
            }
        });

        uploadBtn.addActionListener(o -> {
            SystemFileChooser chooser = new SystemFileChooser();
            chooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
            chooser.addChoosableFileFilter(
                    new SystemFileChooser.FileNameExtensionFilter(
                            "Файлы XML", "xml", "XML"
                    )
            );

            // An empty table skips the overwrite warning. Otherwise the user must confirm before
            // the file chooser opens, and declining does nothing.
            if ((staffTableModel.getRowCount() == 0) || DpuDialog.showConfirmDialog("Внимание", "Все существующие записи будут перезаписаны", null) == JOptionPane.YES_OPTION) {
                if(chooser.showOpenDialog(MainView.getMain()) == SystemFileChooser.APPROVE_OPTION) {
                    try {
                        PayerStaffData payerStaffData = (PayerStaffData) JAXBContext
                                .newInstance(PayerStaffData.class)
                                .createUnmarshaller()
                                .unmarshal(chooser.getSelectedFile());

                        // Проверка УНПФ плательщика и УНПФ в файле
                        if(CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond().equalsIgnoreCase(payerStaffData.getUnpf())) {
                            // Добавляем записи в справочник управления
                            new InsuranceDirectoryService().importPayerStaffData(payerStaffData);
                            // Переносим данные по таблицам по стажу
                            staffRepository.deleteAll();
                            // Counts down from the file's record total: each record skipped below
                            // takes one off.
                            int successLoad = payerStaffData.getWorkers().getStaffList().size();
                            for (Staff staff : payerStaffData.getWorkers().getStaffList()) {
                                // A record with more than one experience entry is always saved.
                                // With exactly one entry, it is skipped when that entry's start
                                // date is null or empty.
                                if(staff.getStgs().getExperienceList().size() > 1) {
                                    for (Experience experience : staff.getStgs().getExperienceList()) {
                                        if(experience.getDateFrom() != null)
                                            experience.setDateFrom(experience.getDateFrom());
                                        if(experience.getDateTo() != null)
                                            experience.setDateTo(experience.getDateTo());
                                    }
                                } else if (staff.getStgs().getExperienceList().get(0).getDateFrom() == null
                                        || staff.getStgs().getExperienceList().get(0).getDateFrom().isEmpty()) {
                                    successLoad--;
                                    continue;
                                }
                                // Records reach this line only when they passed the check above.
                                staffRepository.save(staff);
                            }

                            // Обновление таблицы в окне управления
                            staffTableModel.setData(staffRepository.selectAll().getWorkers().getStaffList());
                            // Chooses the message from the counts. For example, 5 records with 2
                            // skipped give "Загружено 3 записей, не загружено 2 записей". 5 of 5
                            // gives the plain success text, and 0 loaded gives "Неудача".
                            if(payerStaffData.getWorkers().getStaffList().size() == successLoad)
                                DpuDialog.showInfoDialog("Успех", String.format("Загружено %s записей", payerStaffData.getWorkers().getStaffList().size()));
                            else if (successLoad > 0)
                                DpuDialog.showInfoDialog("Успех", String.format(
                                        "Загружено %s записей, не загружено %s записей",
                                        successLoad,
                                        payerStaffData.getWorkers().getStaffList().size() - successLoad));
                            else
                                DpuDialog.showInfoDialog("Неудача", "Не загружено ни одной записи");
                        } else
                            DpuDialog.error(String.format(
                                    "УНПФ в файле %s не соответствует УНПФ плательщика %s",
                                    payerStaffData.getUnpf(),
                                    CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()
                            ));
                    } catch (Exception e) {
                        // Any exception, from reading the file or from a repository call, stops
                        // the remaining steps and is reported here. Steps that already ran are not
                        // undone.
                        log.error(e.getMessage(), e);
                        DpuDialog.error("Возникла ошибка при загрузке документа", e);
                    }
                }
            }
        });

        TableColumn tc = table.getColumnModel().getColumn(0);
        tc.setMaxWidth(25);
        // Column 0 is narrowed to 25 pixels and given a SelectAllHeader bound to this table and
        // column index 0.
        tc.setHeaderRenderer(new SelectAllHeader(table, 0));

        // Компоновка
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        // Two columns: "split 5" puts the first five buttons together in the first cell, and Ok
        // goes to the right edge of the growing second column.
        panelButton = new JPanel(new MigLayout("", "[][grow]"));
        panelButton.add(uploadBtn, "split 5");
        panelButton.add(cleanBtn, "");
        panelButton.add(addBtn, "");
        panelButton.add(editBtn, "");
        panelButton.add(deleteBtn, "");
        panelButton.add(btnOk, "right");

        // One column that grows; the middle row holding the table takes the spare height, between
        // the filter field above and the buttons below.
        setLayout(new MigLayout("wrap 1", "[grow]", "[][grow][]"));
        add(filterField, "growx");
        add(scrollPane, "grow");
        add(panelButton, "growx");
    }
}
