/*
 * Shows all users in a single-selection table and lets the operator add, edit or delete them. The
 * table model is filled from UserRepository when the panel is created, and reload swaps in a fresh
 * list after every change. Add and edit open a UserPanel in a ModalDialog and reload afterwards,
 * whether or not anything was saved. Delete asks for confirmation, removes the user by id, sends a
 * removal notification and reloads. Edit and delete stay disabled until a row is selected.
 */
package by.telvavan.dpu.component.panel.user;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.UserTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.service.NotificationService;
import by.telvavan.ssf.flk.models.User;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Управление пользователями: список, добавление, изменение и удаление. UserPanel сохраняет сам.
 */
public class UserManagmentPanel extends JPanel {

    /**
     * Declared before tableModel because the model's initializer already reads all users from it.
     */
    private final UserRepository userRepository = new UserRepository();
    private final UserTableModel tableModel = new UserTableModel(userRepository.getAll());
    private final JTable table = new JTable(tableModel);

    public UserManagmentPanel() {
        // With at most one row selected, getSelected names the single user that edit and delete
        // act on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        JButton addBtn = new JButton(Messages.getString("gui.button.add"), DpuIcon.ADD_16);
        addBtn.addActionListener(e -> {
            new ModalDialog("Добавить пользователя", new UserPanel());
            // Reloads right after the dialog call, saved or not, so the table matches the
            // repository.
            reload();
        });
        JButton editBtn = new JButton(Messages.getString("gui.button.edit"), DpuIcon.EDIT_16);
        editBtn.setEnabled(false);
        editBtn.addActionListener(e -> {
            new ModalDialog("Изменить пользователя", new UserPanel(getSelected()));
            reload();
        });
        JButton deleteBtn = new JButton(Messages.getString("gui.button.delete"), DpuIcon.DELETE_16);
        deleteBtn.setEnabled(false);
        deleteBtn.addActionListener(e -> {
            User user = getSelected();
            if (DpuDialog.delete("Удалить пользователя " + user.getLogin() + "?") == JOptionPane.YES_OPTION) {
                userRepository.delete(user.getId());
                // The id is sent as a string, and only after the repository delete has returned.
                NotificationService.getInstance().userRemoved(String.valueOf(user.getId()));
                reload();
            }
        });
        table.getSelectionModel().addListSelectionListener(e -> {
            // getSelectedRow is -1 when nothing is selected, which disables both buttons.
            editBtn.setEnabled(table.getSelectedRow() != -1);
            deleteBtn.setEnabled(table.getSelectedRow() != -1);
        });
        JButton okBtn = new JButton(Messages.getString("gui.button.ok"), DpuIcon.ACCEPT_16);
        okBtn.addActionListener(e -> SwingUtilities.getWindowAncestor(this).dispose());

        setLayout(new MigLayout("", "[grow]", "[grow][]"));
        add(scrollPane, "grow,span");
        // split 3 keeps add, edit and delete in one cell; OK follows in the next cell, pushed
        // right.
        add(addBtn, "split 3");
        add(editBtn, "");
        add(deleteBtn, "");
        add(okBtn, "right");
    }

    private User getSelected() {
        // Maps the view row to a model row before indexing the model's list.
        return tableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
    }

    private void reload() {
        // setData fires a data-changed event, so the table redraws from the new list.
        tableModel.setData(userRepository.getAll());
    }
}
