/*
 * Shows a list of subdivision names from the repository in a table, with a text filter, a checkbox
 * column and add, edit, delete and accept buttons. The list is loaded once at construction and
 * reloaded from the repository after each add, edit or delete. The accept button stores the
 * selected row and closes the window that holds the panel, after which getSubdivisionName returns
 * the chosen name. The "0 - Подразделение отсутствует" row is kept from being edited or deleted in
 * two ways: the button state and a filter on the delete list.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.SubdivisionNamesTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.database.repository.SubdivisionNameRepository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.util.table.CheckBoxTableHeaderRenderer;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;
import by.telvavan.ssf.flk.models.pack.CommonObject;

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
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubdivisionNamesPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(SubdivisionNamesPanel.class);

    /**
     * Set only by change(). It stays null until accept is pressed with a row selected.
     */
    private SubdivisionName subdivisionName;
    private SubdivisionNameRepository subdivisionNameRepository;
    private SubdivisionNamesTableModel subdivisionNamesTableModel;

    private JButton editBtn;
    private JButton acceptBtn;
    private JButton deleteBtn;

    private JTable table;
    private JTextField textFieldFilter;

    public SubdivisionNamesPanel() {
        initComponents();
    }

    @SuppressWarnings("serial")
    private void initComponents() {
        JButton addBtn;
        JScrollPane scrollPane;
        // If loading fails, the error is shown and the table starts with an empty list, so the
        // panel is still built.
        try {
            subdivisionNameRepository = new SubdivisionNameRepository();
            subdivisionNamesTableModel = new SubdivisionNamesTableModel(subdivisionNameRepository.getSubdivisionNameList());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            DpuDialog.error("Возникла ошибка при получении справочника", ex);
            subdivisionNamesTableModel = new SubdivisionNamesTableModel(new ArrayList<>());
        }

        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);

        acceptBtn.addActionListener(o -> change());

        deleteBtn.addActionListener(o -> {
            // Collects the model rows whose checkbox flag is set. These come from the model's own
            // data, so the text filter does not hide checked rows from deletion.
            List<SubdivisionName> toDelete = subdivisionNamesTableModel.getData().stream()
                    .filter(CommonObject::getSelected)
                    .collect(Collectors.toList());
            // The placeholder row is dropped from the checked set, so ticking it never deletes it.
            toDelete.removeIf(subdivisionName -> subdivisionName.getNameSubdivision().equals("0 - Подразделение отсутствует"));

            // Only when nothing is checked does deletion fall back to the single selected row.
            // convertRowIndexToModel maps the view index, which is shifted by filtering or
            // sorting, back to the data list.
            if (CollectionUtils.isEmpty(toDelete) && table.getSelectedRow() != -1) {
                toDelete = Collections.singletonList(subdivisionNamesTableModel.getData()
                        .get(table.convertRowIndexToModel(table.getSelectedRow())));
            }
            if (CollectionUtils.isNotEmpty(toDelete)) {
                int reply = DpuDialog.delete(String.format("Удалить %s %s?",
                        toDelete.size(), UtilDpu.getWordEnding(toDelete.size(), "запись", "записи", "записей")));
                if (reply == JOptionPane.YES_OPTION) {
                    for (SubdivisionName subdivisionName : toDelete) {
                        // Each record is deleted separately. A failure reports that record by name
                        // and the loop goes on with the next one.
                        try {
                            subdivisionNameRepository.delete(subdivisionName.getId());
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            DpuDialog.error(String.format("Запись %s не была удалена, возникла ошибка!",
                                    subdivisionName.getNameSubdivision()), e);
                        }
                    }
                    try {
                        // The reload runs once after the loop, so the table shows only the
                        // deletions that succeeded. A failure here is only logged.
                        subdivisionNamesTableModel.setData(subdivisionNameRepository.getSubdivisionNameList());
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
        });

        table = new JTable();
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click goes through the edit button. doClick does not fire on a disabled
                // button, so double-clicking the placeholder row opens no editor.
                if (e.getClickCount() == 2) {
                    editBtn.doClick();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setModel(subdivisionNamesTableModel);
        textFieldFilter = RowFilterUtil.createRowFilter(table, true, 1);

        TableColumn tc;
        tc = table.getColumnModel().getColumn(0);
        tc.setMaxWidth(25);
        // Reordering is disabled so that the checkbox column stays at view index 0, which the
        // header renderer is bound to.
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new CheckBoxTableHeaderRenderer(table, 0));

        scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);

        // All three buttons start disabled and are enabled by the selection listener once a row is
        // selected.
        acceptBtn.setEnabled(false);
        editBtn.setEnabled(false);
        deleteBtn.setEnabled(false);

        table.getSelectionModel().addListSelectionListener(o -> {
            acceptBtn.setEnabled(table.getSelectedRow() != -1);

            editBtn.setEnabled(table.getSelectedRow() != -1);
            deleteBtn.setEnabled(table.getSelectedRow() != -1);

            // On the placeholder row, edit and delete are turned off again, but accept stays on,
            // so the row can still be chosen.
            if (table.getSelectedRow() != -1
                    && subdivisionNamesTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()))
                            .getNameSubdivision().equals("0 - Подразделение отсутствует")) {
                editBtn.setEnabled(false);
                deleteBtn.setEnabled(false);
            }
        });

        addBtn.addActionListener(o -> {
            SubdivisionNamePanel subdivisionNamePanel = new SubdivisionNamePanel(new SubdivisionName());
            // The list is reloaded after the dialog call, so a record saved through the dialog
            // shows up in the table.
            new ModalDialog("Добавить запись", subdivisionNamePanel);
            try {
                subdivisionNamesTableModel.setData(subdivisionNameRepository.getSubdivisionNameList());
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        });
        editBtn.addActionListener(o -> {
            // Editing needs a selected row. The row is mapped to the model index before the record
            // is taken from the data list.
            if (table.getSelectedRow() != -1) {
                SubdivisionName subdivisionName = subdivisionNamesTableModel.getData()
                        .get(table.convertRowIndexToModel(table.getSelectedRow()));
                new ModalDialog("Редактировать запись", new SubdivisionNamePanel(subdivisionName));
                try {
                    subdivisionNamesTableModel.setData(subdivisionNameRepository.getSubdivisionNameList());
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        });

        setLayout(new MigLayout("", "[grow]"));
        add(textFieldFilter, "growx,span");
        add(scrollPane, "grow,span");

        add(addBtn, "split 3");
        add(editBtn, "");
        add(deleteBtn, "");

        add(acceptBtn, "right");
    }

    public String getSubdivisionName() {
        // Returns null when nothing has been accepted yet.
        return subdivisionName != null ? subdivisionName.getNameSubdivision() : null;
    }

    private void change() {
        if (table.getSelectedRow() != -1) {
            // If no row is selected, the previously accepted value is kept.
            subdivisionName = subdivisionNamesTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
        }
        // The panel must be inside a window when accept is pressed, because the window ancestor is
        // disposed here.
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
