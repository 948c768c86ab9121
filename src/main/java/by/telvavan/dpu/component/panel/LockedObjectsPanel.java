/*
 * Lists locked objects in a read-only table and unlocks the selected ones. reload fetches the list
 * from the repository and rebuilds the table rows in the same order, so model row i and element i
 * of lockedObjects describe the same object. The unlock button depends on that pairing. After
 * unlocking, the whole list is fetched again instead of rows being removed one by one.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.model.LockedObject;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Объекты, заблокированные пользователями (PostgreSQL); выбранные строки снимаются с блокировки.
 */
public class LockedObjectsPanel extends JPanel {

    /**
     * Cells are never editable; the table only displays and selects.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new String[]{"Тип", "ID", "Заблокировал"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Replaced on each reload and indexed by model row.
     */
    private List<LockedObject> lockedObjects;

    public LockedObjectsPanel() {
        JTable table = new JTable(tableModel);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        JButton unlockBtn = new JButton("Разблокировать", DpuIcon.UNLOCK_16);
        unlockBtn.setEnabled(false);
        // The unlock button is enabled only while at least one row is selected.
        table.getSelectionModel().addListSelectionListener(e -> unlockBtn.setEnabled(table.getSelectedRowCount() > 0));
        unlockBtn.addActionListener(e -> {
            for (int row : table.getSelectedRows()) {
                // The view index is mapped to a model index before it is used as a list index.
                LockedObject lockedObject = lockedObjects.get(table.convertRowIndexToModel(row));
                DataSource.getInstance().unlock(lockedObject.getPackageType(), lockedObject.getObjectId());
            }
            // A single reload after all unlocks, so every index used in the loop refers to the
            // list it was taken from.
            reload();
        });
        JButton okBtn = new JButton(Messages.getString("gui.button.ok"), DpuIcon.ACCEPT_16);
        okBtn.addActionListener(e -> SwingUtilities.getWindowAncestor(this).dispose());

        setLayout(new MigLayout("", "[grow]", "[grow][]"));
        add(scrollPane, "grow,span");
        add(unlockBtn, "");
        add(okBtn, "right");
        reload();
    }

    private void reload() {
        lockedObjects = new AbstractPackageRepository<>().getAllLockedObjects();
        tableModel.setRowCount(0);
        for (LockedObject lockedObject : lockedObjects) {
            // An object without a package type shows an empty Type cell instead of failing on
            // null.
            tableModel.addRow(new Object[]{lockedObject.getPackageType() != null ? lockedObject.getPackageType().getMsg() : "",
                    lockedObject.getObjectId(), lockedObject.getLockedBy()});
        }
    }
}
