/*
 * Shows one staff member's name, insurance number and list of work-experience periods, and lets
 * the user add, edit, delete and save them. The constructor builds the widgets, then copies the
 * Staff fields into the text fields. The Staff object's experience list is shared with the table
 * model, so dialogs and deletions change it in place and then refresh the table. Saving copies the
 * text fields back into Staff, checks the insurance number against the repository, inserts or
 * updates, and closes the enclosing window.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.ExpMainPanel;
import by.telvavan.dpu.component.table.model.StaffExpTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.Staff;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PersonalPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(PersonalPanel.class);

    // GUI Variables
    private JLabel insuranceNumberLbl;
    private JLabel lastNameLbl;
    private JLabel firstNameLbl;
    private JLabel middleNameLbl;
    private JTextField insuranceNumberTxt;
    private JTextField lastNameTxt;
    private JTextField firstNameTxt;
    private JTextField middleNameTxt;
    /**
     * Edited in place; replaced by a new Staff in initComponents when the constructor receives
     * null.
     */
    private Staff staff;
    private JTable table;
    /**
     * Wraps the same list object returned by staff.getStgs().getExperienceList(), so row indexes
     * in the table map directly to list indexes.
     */
    private StaffExpTableModel staffExpTableModel;

    private JButton addBtn;
    private JButton editBtn;
    private JButton delBtn;
    private JButton saveBtn;

    public PersonalPanel(Staff staff) {
        this.staff = staff;
        initComponents();
        // Passes this.staff rather than the parameter, so a null argument uses the Staff created
        // in initComponents.
        setData(this.staff);
    }

    private void initComponents() {

        // Must run before any staff access below, since the sort and table model read
        // staff.getStgs().
        if (staff == null) {
            staff = new Staff();
        }

        insuranceNumberLbl = new JLabel(Messages.getString("gui.label.insuranceNumber") + ":");
        lastNameLbl = new JLabel(Messages.getString("gui.label.lastName") + ":");
        firstNameLbl = new JLabel(Messages.getString("gui.label.firstName") + ":");
        middleNameLbl = new JLabel(Messages.getString("gui.label.middleName") + ":");

        // Read-only; its value comes from the stored Staff or from the directory dialog, never
        // from typing.
        insuranceNumberTxt = new UpperCaseTextField(true, 14);
        insuranceNumberTxt.setEditable(false);
        lastNameTxt = new UpperCaseTextField(50);
        firstNameTxt = new UpperCaseTextField(50);
        middleNameTxt = new UpperCaseTextField(50);

        addBtn = new JButton(Messages.getString("gui.button.add"), DpuIcon.ADD_16);
        addBtn.addActionListener( ae ->  actionEvent(ae) );

        editBtn = new JButton(Messages.getString("gui.button.edit"), DpuIcon.EDIT_16);
        editBtn.setEnabled(false);
        editBtn.addActionListener(ae -> actionEvent(ae));

        delBtn = new JButton(Messages.getString("gui.button.delete"), DpuIcon.DELETE_16);
        delBtn.setEnabled(false);
        delBtn.addActionListener(ae -> actionEvent(ae));

        saveBtn = new JButton(Messages.getString("gui.button.save"), DpuIcon.SAVE_16);
        saveBtn.addActionListener(ae -> actionEvent(ae));

        // Dialog for choosing an insured person
        if (!StringUtils.hasText(staff.getInsuranceNumber())) {
            insuranceNumberTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            insuranceNumberTxt.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    InsuredPersonsDirectoryPanel insuredPersonsDirectoryPanel = new InsuredPersonsDirectoryPanel();

                    new ModalDialog("Справочник застрахованных лиц", insuredPersonsDirectoryPanel);
                    // A null person after the dialog call means nothing was chosen, and the fields
                    // are left as they were.
                    if (insuredPersonsDirectoryPanel.getInsuredPerson() != null) {
                        insuranceNumberTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getInsuranceNumber());
                        firstNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getFirstName());
                        lastNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getLastName());
                        middleNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getMiddleName());
                        // Adding experience becomes possible only once an insurance number has
                        // been filled in, matching the rule in setData.
                        addBtn.setEnabled(true);
                    }
                }
            });
        }

        // Sort experience by start date
        staff.getStgs().getExperienceList().sort((f1, f2) -> {
            LocalDate o1 = LocalDate.parse(f1.getDateFrom(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            LocalDate o2 = LocalDate.parse(f2.getDateFrom(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            return o1.compareTo(o2);
        });
        staffExpTableModel = new StaffExpTableModel(new String[]{Messages.getString("gui.label.dataBeginWork"), Messages.getString("gui.label.dataEndWork")}, staff.getStgs().getExperienceList());

        table = new JTable(staffExpTableModel) {
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                //If double click
                if (e.getClickCount() == 2) {
                    editBtn.doClick();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Edit and delete are enabled only while a row is selected; with SINGLE_SELECTION there is
        // at most one such row.
        table.getSelectionModel().addListSelectionListener(o -> {
            editBtn.setEnabled(table.getSelectedRow() != -1);
            delBtn.setEnabled(table.getSelectedRow() != -1);
        });

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);

        // Sizes the viewport for the current rows plus room for extra rows: header +
        // spacing×(rows+1) + rowHeight×(rows+2). For example, header 20, spacing 1, row height 16
        // and 3 rows give 20 + 4 + 80 = 104.
        int newHeight = table.getTableHeader().getPreferredSize().height + table.getIntercellSpacing().height * (table.getRowCount() + 1) + (table.getRowHeight() * (table.getRowCount() + 2));
        scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, newHeight));

        // Three rows: the name fields, the growing table, and the button bar kept at minimum
        // height.
        setLayout(new MigLayout("", "[grow]", "[][grow][min!]"));
        add(insuranceNumberLbl, "split 2");
        add(insuranceNumberTxt, "width :140:,span");
        add(lastNameLbl, "split 2");
        add(lastNameTxt, "growx");
        add(firstNameLbl, "split 2");
        add(firstNameTxt, "growx");
        add(middleNameLbl, "split 2");
        add(middleNameTxt, "growx,wrap");

        add(scrollPane, "grow,span");

        JPanel panelButton = new JPanel();
        panelButton.setLayout(new MigLayout("", "[][][][grow]"));
        panelButton.add(addBtn, "");
        panelButton.add(editBtn, "");
        panelButton.add(delBtn, "");
        panelButton.add(saveBtn, "right");
        add(panelButton, "left,span,growx");
    }

    /**
     * Handles all four buttons by comparing the event source; each branch refreshes the table
     * after its dialog or removal so it shows the current list.
     */
    private void actionEvent(ActionEvent ae) {

        if (ae.getSource() == addBtn) {
            // A fresh Experience is handed to the panel along with staff and a true flag; the
            // table is refreshed once the dialog call returns.
            new ModalDialog("Стаж", new ExpMainPanel(new Experience(),staff, true));
            staffExpTableModel.fireTableDataChanged();
        }

        if (ae.getSource() == editBtn) {
            if (table.getSelectedRow() != -1) {
                // Looks up the row directly in the model's list, which works because the table has
                // no sorter that would reorder view rows.
                Experience selected = staffExpTableModel.getListExperience().get(table.getSelectedRow());
                new ModalDialog( "Стаж" , new ExpMainPanel(selected,staff, false));
                staffExpTableModel.fireTableDataChanged();
            }
        }
        if (ae.getSource() == delBtn) {
            if (table.getSelectedRow() != -1) {
                if (DpuDialog.delete("Удалить запись?") == JOptionPane.OK_OPTION) {
                    Experience selected = staffExpTableModel.getListExperience().get(table.getSelectedRow());

                    StaffRepository staffRepository = new StaffRepository();
                    // Rows without an id have not been stored yet, so they are only removed from
                    // the list.
                    if (selected.getId() != null) {
                        try {
                            staffRepository.deleteExperience(selected.getId());
                        } catch (DatabaseException | SQLException e) {
                            DpuDialog.error("Запись не удалена");
                            log.error(e.getMessage(), e);
                            // Returning here keeps the row in the list when the database delete
                            // fails, so the table still matches the stored data.
                            return;
                        }
                    }
                    staffExpTableModel.getListExperience().remove(selected);
                    staffExpTableModel.fireTableDataChanged();
                }
            }
        }

        if (ae.getSource() == saveBtn) {
            // Copies the text fields into staff before the empty check and the repository calls
            // read it.
            getData();

            if (this.staff.isEmpty()) {
                return;
            }

            StaffRepository staffRepository = new StaffRepository();
            try {

                // A non-null id names a stored staff record with this insurance number; it
                // conflicts only when it belongs to a different record than the one being edited.
                Integer existsId = staffRepository.staffNotExist(this.staff);
                if (existsId != null && !existsId.equals(this.staff.getId())) {
                    DpuDialog.error("Уже имеется работник с данным страховым номером!");
                    return;
                }

                // A null id means the record has never been stored, so it is inserted; otherwise
                // the existing row is updated.
                if (this.staff.getId() == null) {
                    staffRepository.save(this.staff);
                } else {
                    staffRepository.update(this.staff);
                }

            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                DpuDialog.error("Возникла ошибка при сохранении", ex);
            }

            // Closes the window holding this panel, which assumes the panel is shown inside one.
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }

    private void setData(Staff staff) {
        lastNameTxt.setText(staff.getLastName());
        firstNameTxt.setText(staff.getFirstName());
        middleNameTxt.setText(staff.getMiddleName());
        insuranceNumberTxt.setText(staff.getInsuranceNumber());
        // Add stays disabled until an insurance number is present; the directory picker enables it
        // later.
        addBtn.setEnabled(StringUtils.hasText(staff.getInsuranceNumber()));
    }

    /**
     * Counterpart of setData; writes only the four text fields, leaving id and experience list
     * untouched.
     */
    private void getData() {
        staff.setFirstName(firstNameTxt.getText());
        staff.setLastName(lastNameTxt.getText());
        staff.setMiddleName(middleNameTxt.getText());
        staff.setInsuranceNumber(insuranceNumberTxt.getText());
    }
}
