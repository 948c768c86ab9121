/*
 * Panel that works on a staff member's experience records shown in the table it is given. The
 * constructor passes the parent AbstractPuPanel an anonymous PuFormAction. That action adds or
 * edits a record through an ExpMainPanel in a ModalDialog, deletes one record or clears all of
 * them through StaffRepository, and refreshes the table model afterwards; check, print, save and
 * view do nothing. A "Принять" button below runs the caller's save action and then closes the
 * window.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.ExpMainPanel;
import by.telvavan.dpu.component.table.model.StaffExpTableModel;
import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.PuFormAction;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.Staff;

import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель со списком всего стажа сотрудника
 */
public class StaffExpPanel extends AbstractPuPanel {
    private static final Logger log = LoggerFactory.getLogger(StaffExpPanel.class);


    private JPanel jPanel = new JPanel();
    private JButton selectBtn;
    /**
     * Assigned after super returns; the action handlers use the captured constructor parameter,
     * not this field.
     */
    private Staff staff;

    /**
     * puTable must be a JTable. add and card cast its model to DefaultTableModel, while clean and
     * delete cast it to StaffExpTableModel, so the model has to pass both casts.
     */
    public StaffExpPanel(Component puTable, Staff staff, Action saveEvent) {
        super(puTable, new PuFormAction() {
            @Override
            public void add() {
                // The new Experience goes to ExpMainPanel with the staff member and a true flag,
                // and the table is refreshed once the ModalDialog constructor returns.
                Experience experience = new Experience();
                new ModalDialog("Стаж", new ExpMainPanel(experience, staff, true));
                JTable table = (JTable) puTable;
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                model.fireTableDataChanged();
            }

            @Override
            public void card() {
                JTable table = (JTable) puTable;
                if (table.getSelectedRow() != -1) {
                    // The selected view row is used directly as an index into the staff's
                    // experience list, so rows must not be sorted or filtered apart from that
                    // list.
                    Experience experience = staff.getStgs().getExperienceList().get(table.getSelectedRow());
                    String dateFrom = experience.getDateFrom();
                    String dateTo = experience.getDateTo();
                    // The edit dialog is given a callback that writes the dates captured above
                    // back into the record, undoing date edits whenever ModalDialog runs it.
                    new ModalDialog("Стаж", new ExpMainPanel(experience, staff, false), () -> {
                        experience.setDateTo(dateTo);
                        experience.setDateFrom(dateFrom);
                    });
                    DefaultTableModel model = (DefaultTableModel) table.getModel();
                    model.fireTableDataChanged();
                }
            }

            @Override
            public void check() {

            }

            @Override
            public void print() {

            }

            @Override
            public void save() {
            }

            @Override
            public void clean() {
                JTable table = (JTable) puTable;
                StaffExpTableModel dynamicTableModel = (StaffExpTableModel) table.getModel();
                // Does nothing on an empty table. After confirmation, all of the staff member's
                // experience rows are deleted in the database before the model is replaced with an
                // empty list. Any exception is logged and shown, and the table is left as it was.
                if (CollectionUtils.isNotEmpty(dynamicTableModel.getData())) {
                    if (DpuDialog.delete("Удалить все записи?") == JOptionPane.OK_OPTION) {
                        StaffRepository staffRepository = new StaffRepository();
                        try {
                            staffRepository.deleteAllExperience(staff.getId());
                            dynamicTableModel.setData(new ArrayList<>());
                            dynamicTableModel.fireTableDataChanged();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            DpuDialog.error("Возникла ошибка при удлаении", e);
                        }
                    }
                }
            }

            @Override
            public void delete() {
                JTable table = (JTable) puTable;

                if (table.getSelectedRow() != -1) {
                    if (DpuDialog.delete("Удалить запись?") == JOptionPane.OK_OPTION) {
                        StaffExpTableModel dynamicTableModel = (StaffExpTableModel) table.getModel();
                        Experience selectedData = dynamicTableModel.getData().get(table.getSelectedRow());
                        StaffRepository staffRepository = new StaffRepository();
                        // A record without an id has never been stored, so it is only removed from
                        // the model. If the database delete fails, the method returns early and
                        // the row stays in the table.
                        if (selectedData.getId() != null) {
                            try {
                                staffRepository.deleteExperience(selectedData.getId());
                            } catch (DatabaseException | SQLException e) {
                                DpuDialog.error("Запись не удалена");
                                log.error(e.getMessage(), e);
                                return;
                            }
                        }
                        dynamicTableModel.getData().remove(selectedData);
                        dynamicTableModel.fireTableDataChanged();
                    }
                }
            }

            @Override
            public void view() {

            }
        }, AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG, null);
        this.staff = staff;

        selectBtn = new JButton();
        selectBtn.setText("Принять");
        selectBtn.setIcon(DpuIcon.ACCEPT_16);
        // The caller's save action runs before the window is disposed, so it can still read the
        // panel's state.
        selectBtn.addActionListener(event -> {
            saveEvent.actionPerformed(event);
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        GroupLayout layout = new GroupLayout(jPanel);
        jPanel.setLayout(layout);
        // Horizontally the button sits at the trailing edge behind a gap of at least 313 px that
        // can grow. Vertically it keeps the default top gap, with all spare height going below it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap(313, Short.MAX_VALUE)
                    .addComponent(selectBtn)
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(selectBtn)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Passes the button bar to the inherited paint(JPanel) together with the table and actions
        // given to super.
        paint(jPanel);
    }

}
