/*
 * Builds an editing view over one PZ object from three tables stacked in a single MigLayout
 * column: jTable1 over PZTableModel, jTable2 over PZSecondTableModel for the list of 4-fund
 * correction Info rows, and jTable3 over PZThirdTableModel, which also gets the total label. All
 * three models are handed one shared ThirdPuChangeListener. Whenever it fires (the debt checkbox
 * and row deletion fire it here), it redraws every table and has the third model recalculate.
 * Selecting a row in one table clears the selection in the other two. setData swaps in another PZ
 * and read-only flag after construction.
 */
package by.telvavan.dpu.component.panel.pz;

import by.telvavan.dpu.component.table.SwitchableTable;
import by.telvavan.dpu.component.table.model.pack.pz.PZSecondTableModel;
import by.telvavan.dpu.component.table.model.pack.pz.PZTableModel;
import by.telvavan.dpu.component.table.model.pack.pz.PZThirdTableModel;
import by.telvavan.dpu.component.table.pz.PZFirstTable;
import by.telvavan.dpu.component.table.util.MultiLineCellRenderer;
import by.telvavan.dpu.component.table.util.NumberCellEditor;
import by.telvavan.dpu.component.table.util.ThirdPuChangeListener;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;

import com.formdev.flatlaf.FlatClientProperties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PZPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(PZPanel.class);
    private JButton add4FondBtn;
    private JButton delete4Fond;
    private JLabel jLabel2;
    private JCheckBox hasDebtChk;
    private JTable jTable1;
    private JTable jTable2;
    private JTable jTable3;
    private JLabel total;
    /**
     * Current document. The button and checkbox handlers read this field when they run, so after
     * setData they act on the replaced PZ.
     */
    private PZ pz;
    private PZThirdTableModel pzThirdTableModel;
    private PZSecondTableModel pzSecondTableModel;
    private PZTableModel pzTableModel;
    private ThirdPuChangeListener thirdPuChangeListener;
    /**
     * Set at construction only. setData takes its own flag and leaves this one as is, and the
     * delete handler still passes this one when it rebuilds the second model.
     */
    private final boolean isReadOnly;
    /**
     * Width in pixels for the first column of each table. Setting preferred, minimum and maximum
     * to this one value pins the column at 500, and the number columns share what is left.
     */
    private static int WIDTH_FIRST_COLUMN = 500;

    public PZPanel(PZ pz, boolean isReadOnly) {
        this.pz = pz;
        this.isReadOnly = isReadOnly;
        initComponents();
    }

    private void initComponents() {

        // Starts hidden and is handed to the third model below. showPanels does not make it
        // visible again.
        this.total = new JLabel("");
        total.setHorizontalAlignment(SwingConstants.RIGHT);
        total.putClientProperty(FlatClientProperties.STYLE, "font:bold +3");
        total.setVisible(false);
        total.setToolTipText("Сумма уплаты в результате расчета");

        // Shared refresh: the first two tables only redraw from the PZ, while the third model runs
        // calculate() before its redraw so it shows values computed from the latest state.
        this.thirdPuChangeListener = () -> {
            pzTableModel.fireTableDataChanged();
            pzSecondTableModel.fireTableDataChanged();
            pzThirdTableModel.calculate();
            pzThirdTableModel.fireTableDataChanged();
        };

        this.pzSecondTableModel = new PZSecondTableModel(pz, thirdPuChangeListener, isReadOnly);
        this.pzThirdTableModel = new PZThirdTableModel(pz, thirdPuChangeListener, total, isReadOnly);

        // Separate instances for the third and second tables. Each serves as both the number
        // editor and the renderer of its table's non-first columns, since the getCellRenderer
        // overrides return it.
        NumberCellEditor numberCellEditor = new NumberCellEditor(true);
        NumberCellEditor numberCellEditorSecondTable = new NumberCellEditor(true);

        this.pzTableModel = new PZTableModel(pz, thirdPuChangeListener, isReadOnly);
        this.jTable1 = new PZFirstTable(pzTableModel);
        jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.jTable2 = new JTable() {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // Column 0 keeps the normal renderer for the row caption, and every other column
                // renders through the number editor.
                if (column == 0)
                    return super.getCellRenderer(row, column);
                else
                    return numberCellEditorSecondTable;
            }
        };
        jTable2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable2.setModel(pzSecondTableModel);
        // Starts at 1 so the caption column keeps the default editor.
        for (int i = 1; i < jTable2.getColumnModel().getColumnCount(); i++)
            jTable2.getColumnModel().getColumn(i).setCellEditor(numberCellEditorSecondTable);


        this.jTable3 = new JTable() {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                // The icon test below uses the model column, while the caption test uses the view
                // column.
                int modelColumn = convertColumnIndexToModel(column);
                // Icon cells by model column and row: column 1 row 2, column 3 row 1, column 4 row
                // 2, and column 5 rows 1 and 2 (row < 3 and row != 0). For example, model column 5
                // row 0 falls through to the number renderer.
                if ((modelColumn == 1 && row == 2) || (modelColumn == 3 && row == 1) || (modelColumn == 4 && row == 2) || (modelColumn == 5 && row < 3 && row != 0)) {
                    return getDefaultRenderer(Icon.class);
                } else if (column == 0)
                    return super.getCellRenderer(row, column);
                else
                    return numberCellEditor;
            }
        };
        jTable3.setModel(pzThirdTableModel);
        jTable3.setTableHeader(null);
        jTable3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Fixed to columns 1 to 5, so the third model must expose at least six columns or
        // getColumn throws.
        for (int i = 1; i < 6; i++)
            jTable3.getColumnModel().getColumn(i).setCellEditor(numberCellEditor);

        this.add4FondBtn = new JButton("", DpuIcon.ADD_16);
        // Appends a correction row with all five amounts set to "0". The cast requires the second
        // table's model to be a DefaultTableModel.
        this.add4FondBtn.addActionListener(o -> {
            Info info = new Info();
            info.setUpl("0");
            info.setWst("0");
            info.setVzn("0");
            info.setBln("0");
            info.setVpl("0");
            pz.getBody().getCorrection4Fund().getInfo().add(info);
            ((DefaultTableModel) jTable2.getModel()).fireTableDataChanged();
        });

        this.delete4Fond = new JButton("", DpuIcon.DELETE_16);
        // Does nothing without a selection. A row already stored (non-null id) is also deleted in
        // the database before it leaves the list, while a row added in this session only leaves
        // the list.
        this.delete4Fond.addActionListener(o -> {
            if (jTable2.getSelectedRow() != -1) {
                // The view row index is used directly as the list index, which holds while the
                // table is neither sorted nor filtered.
                Info remove = pz.getBody().getCorrection4Fund().getInfo().get(jTable2.getSelectedRow());
                if (remove.getId() != null) {
                    new PZRepository().deleteCorrectFondData(remove.getId());
                }
                pz.getBody().getCorrection4Fund().getInfo().remove(remove);
                // setModel rebuilds the column model from the new model and drops per-column
                // editors and widths, so both are applied again below.
                pzSecondTableModel = new PZSecondTableModel(pz, thirdPuChangeListener, isReadOnly);
                jTable2.setModel(pzSecondTableModel);
                for (int i = 1; i < jTable2.getColumnModel().getColumnCount(); i++)
                    jTable2.getColumnModel().getColumn(i).setCellEditor(numberCellEditorSecondTable);
                thirdPuChangeListener.valueChanged();
                jTable2.getColumnModel().getColumn(0).setPreferredWidth(WIDTH_FIRST_COLUMN);
                jTable2.getColumnModel().getColumn(0).setMaxWidth(WIDTH_FIRST_COLUMN);
                jTable2.getColumnModel().getColumn(0).setMinWidth(WIDTH_FIRST_COLUMN);
                repaint();
            }
        });

        this.hasDebtChk = new JCheckBox(" имеется просроченная задолженность");
        // Mirrors the checkbox into the title's debt byte (1 or 0) and into the first model, then
        // fires the shared refresh so the third model recalculates with the new debt state.
        hasDebtChk.addActionListener(ae -> {
            log.debug("ae check: {}", hasDebtChk.isSelected());
            if (hasDebtChk.isSelected()) {
                pz.getTitle().setDebt((byte) 1);
                pzTableModel.setDebt(true);
            } else {
                pz.getTitle().setDebt((byte) 0);
                pzTableModel.setDebt(false);
            }
            thirdPuChangeListener.valueChanged();
        });

        jTable1.getColumnModel().getColumn(0).setCellRenderer(new MultiLineCellRenderer());
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(WIDTH_FIRST_COLUMN);
        jTable1.getColumnModel().getColumn(0).setMaxWidth(WIDTH_FIRST_COLUMN);
        jTable1.getColumnModel().getColumn(0).setMinWidth(WIDTH_FIRST_COLUMN);

        jTable2.getColumnModel().getColumn(0).setPreferredWidth(WIDTH_FIRST_COLUMN);
        jTable2.getColumnModel().getColumn(0).setMaxWidth(WIDTH_FIRST_COLUMN);
        jTable2.getColumnModel().getColumn(0).setMinWidth(WIDTH_FIRST_COLUMN);

        jTable3.getColumnModel().getColumn(0).setCellRenderer(new MultiLineCellRenderer());
        jTable3.getColumnModel().getColumn(0).setPreferredWidth(WIDTH_FIRST_COLUMN);
        jTable3.getColumnModel().getColumn(0).setMaxWidth(WIDTH_FIRST_COLUMN);
        jTable3.getColumnModel().getColumn(0).setMinWidth(WIDTH_FIRST_COLUMN);

        // A settled selection in one table clears the other two; intermediate events while the
        // user is still dragging are ignored.
        jTable1.getSelectionModel().addListSelectionListener(o -> {
            if (!o.getValueIsAdjusting()) {
                jTable3.clearSelection();
                jTable2.clearSelection();
            }
        });
        jTable2.getSelectionModel().addListSelectionListener(o -> {
            if (!o.getValueIsAdjusting()) {
                jTable1.clearSelection();
                jTable3.clearSelection();
            }
        });
        jTable3.getSelectionModel().addListSelectionListener(o -> {
            if (!o.getValueIsAdjusting()) {
                jTable1.clearSelection();
                jTable2.clearSelection();
            }
        });

        this.jLabel2 = new JLabel("4. Скорректировано в отчете 4-фонд (не начислено своевременно \"+\"; излишне начислено \"-\"):");

        setLayout(new MigLayout("", "[grow]"));
        add(hasDebtChk, "growx,span");
        // A table outside a scroll pane shows no header of its own, so jTable1's header is added
        // as a separate row above it.
        jTable1.getTableHeader().setBorder(BorderFactory.createTitledBorder(""));
        add(jTable1.getTableHeader(), "growx,span");
        add(jTable1, "growx,span");
        // The label and the delete and add buttons share one row, and "wrap" after the add button
        // ends it.
        add(jLabel2, "split 3");
        add(delete4Fond, "");
        add(add4FondBtn, "wrap");
        add(jTable2, "grow,span");
        add(jTable3, "grow,span");
        add(total, "w 120::,gapright 10,span,right");

        SwitchableTable switchableTable = new SwitchableTable();
        switchableTable.makeSwitchable(jTable1, jTable2, jTable3);
    }

    /**
     * Replaces the document in the panel and all three models. The checkbox is selected only when
     * the title's debt byte is 1, and the editing controls are enabled only when not read-only.
     * The shared refresh listener is not fired here.
     */
    public void setData(PZ pz, boolean isReadOnly) {
        this.pz = pz;

        pzSecondTableModel.setData(pz, isReadOnly);
        pzThirdTableModel.setData(pz, isReadOnly);
        pzTableModel.setData(pz, isReadOnly);

        hasDebtChk.setSelected(1 == pz.getTitle().getDebt());
        hasDebtChk.setEnabled(!isReadOnly);
        add4FondBtn.setEnabled(!isReadOnly);
        delete4Fond.setEnabled(!isReadOnly);
    }

    /**
     * Hides every component including total. showPanels reverses this except for total.
     */
    public void hidePanels() {
        jTable1.setVisible(false);
        jTable2.setVisible(false);
        jTable3.setVisible(false);
        hasDebtChk.setVisible(false);
        delete4Fond.setVisible(false);
        add4FondBtn.setVisible(false);
        jLabel2.setVisible(false);
        total.setVisible(false);
    }

    public void showPanels() {
        jTable1.setVisible(true);
        jTable2.setVisible(true);
        jTable3.setVisible(true);
        hasDebtChk.setVisible(true);
        delete4Fond.setVisible(true);
        add4FondBtn.setVisible(true);
        jLabel2.setVisible(true);
    }

    public PZ getPz() {
        return pz;
    }
}
