/*
 * Lets the user pick one package from a single-column table, which can be filtered with a search
 * field. The chosen package ends up in the selected field, where the caller reads it through
 * getSelected once the window has closed. Two paths set that field: the table's selection listener
 * and the move button. The button starts disabled and is enabled by the first real selection. The
 * table model reads the same list that this panel indexes into, so row numbers in the model are
 * positions in data.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Панель для выбора пачки
 */
public class PackageSelectorPanel<P extends AbstractPu> extends JPanel {
    private final List<AbstractPackage<P>> data;
    /**
     * Null until a row is chosen or setSelected is called; clearing the table selection later does
     * not reset it.
     */
    private AbstractPackage<P> selected;
    private JTextField searchTxt;

    public PackageSelectorPanel(List<AbstractPackage<P>> data) {
        this.data = data;
        initComponents();
    }

    private void initComponents() {
        PackTableModel model = new PackTableModel(data);
        JTable packageListTable = new JTable(model);
        // Because rows can be filtered, a view row may differ from a model row, which is why both
        // listeners below call convertRowIndexToModel.
        searchTxt = RowFilterUtil.createRowFilter(packageListTable, true);
        JButton selectBtn = new JButton("Переместить", DpuIcon.SAVE_16);
        selectBtn.setToolTipText("перенести выбранные документы в указанную пачку");
        selectBtn.setEnabled(false);
        selectBtn.addActionListener(o -> {
            // If no row is selected when the button is pressed, the earlier value of selected is
            // kept. For example, with five packages and a filter showing only the fourth, view row
            // 0 maps to model index 3, so data.get(3) is stored.
            if (packageListTable.getSelectedRow() != -1) {
                selected = data.get(packageListTable.convertRowIndexToModel(packageListTable.getSelectedRow()));
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        packageListTable.setFocusable(false);
        packageListTable.setShowGrid(true);
        packageListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        packageListTable.getSelectionModel().addListSelectionListener(event -> {
            // Intermediate events during a mouse drag are skipped. A -1 row, such as when the
            // selection is cleared, leaves both selected and the button as they were.
            if (packageListTable.getSelectedRow() != -1 && !event.getValueIsAdjusting()) {
                selected = data.get(packageListTable.convertRowIndexToModel(packageListTable.getSelectedRow()));
                selectBtn.setEnabled(true);
            }
        });
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(packageListTable);

        // The layout has three rows: the search field, the table and the button row, which is kept
        // at its minimum height.
        setLayout(new MigLayout("wrap 1", "[grow]", "[grow][grow][min!]"));
        add(searchTxt, "growx");
        add(jScrollPane, "grow");
        add(selectBtn, "right");
    }

    public AbstractPackage<P> getSelected() {
        return selected;
    }

    public void setSelected(AbstractPackage<P> selected) {
        this.selected = selected;
    }

    /**
     * Declared as an inner class so it shares the panel's type parameter P; it shows one read-only
     * column holding each package's alias.
     */
    class PackTableModel extends AbstractTableModel {
        private final List<AbstractPackage<P>> packs;
        private final String[] columnNames = new String[]{"Пачки 'ДПУ в работе'"};

        public PackTableModel(List<AbstractPackage<P>> packs) {
            this.packs = packs;
        }

        @Override
        public int getRowCount() {
            return packs.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Only column 0 exists, so any other index falls through and returns null.
            switch (columnIndex) {
                case 0:
                    return packs.get(rowIndex).getAlias();
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // No cell can be edited, so a click only selects its row.
            return false;
        }
    }
}
