/*
 * Builds a Swing panel for one PU3 record: an externally supplied table on top, then a tabbed pane
 * holding a payment table and an experience table. The constructor creates both table models and
 * takes the payment model's cell-span attribute, then initComponents builds the tabs and the first
 * payment table. changeData refills both models from a PU3 and merges the cells of payments that
 * fall in the same month. The year variant of changeData first rebuilds the payment table for the
 * new year, so paymentTbl is replaced while the models and cellAtt stay the same for the panel's
 * life.
 */
package by.telvavan.dpu.component.panel.pu3;

import by.telvavan.dpu.component.table.model.pack.pu3.PU3ExperienceTableModel;
import by.telvavan.dpu.component.table.model.pack.pu3.PU3PaymentTableModel;
import by.telvavan.dpu.component.table.multi.CellSpan;
import by.telvavan.dpu.component.table.multi.MultiSpanCellTable;
import by.telvavan.dpu.component.table.pu3.PU3PaymentTable;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.service.MoneyService;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.collections4.CollectionUtils;

public class PU3Panel extends JPanel {
    /**
     * Model column indices whose cells are merged vertically across a month's payments;
     * columnToMerge turns each into a view position, and any column not in the view is skipped.
     */
    private static final int[] MERGE_COLUMNS = {1, 7, 8, 9};

    private final JTable puTable;
    /**
     * Not final because updatePaymentTableModel swaps in a new table each time it runs.
     */
    private MultiSpanCellTable paymentTbl;
    private final PU3PaymentTableModel pu3PaymentTableModel;
    private final PU3ExperienceTableModel pu3ExperienceTableModel;
    private final MoneyService moneyService = new MoneyService();
    /**
     * Passed to the payment model and to each new PU3PaymentTable; replaced by the three-argument
     * changeData.
     */
    private Integer year;

    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JScrollPane paymentScp;
    /**
     * Taken from the payment model once in the constructor; because that model is never replaced,
     * every rebuilt payment table works with this same span attribute.
     */
    private final CellSpan cellAtt;

    /**
     * Bound to this panel at field initialisation, which runs before the constructor body;
     * initComponents installs it with setLayout.
     */
    private GroupLayout layout = new GroupLayout(this);

    public PU3Panel(JTable puTable, Integer year) {
        this.year = year;
        // Both models and cellAtt must exist before initComponents, because it builds the payment
        // table from them.
        pu3ExperienceTableModel = new PU3ExperienceTableModel();
        pu3PaymentTableModel = new PU3PaymentTableModel(true, year);
        cellAtt = (CellSpan) pu3PaymentTableModel.getCellAttribute();
        this.puTable = puTable;
        initComponents();
    }

    private void initComponents() {

        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        // The three buttons are in no ButtonGroup; the listeners below give them mutual exclusion
        // by clearing the other two whenever one is clicked, starting with the first selected.
        jRadioButton1.setSelected(true);

        jRadioButton3.addActionListener(o -> {
            jRadioButton1.setSelected(false);
            jRadioButton2.setSelected(false);
        });
        jRadioButton2.addActionListener(o -> {
            jRadioButton1.setSelected(false);
            jRadioButton3.setSelected(false);
        });
        jRadioButton1.addActionListener(o -> {
            jRadioButton3.setSelected(false);
            jRadioButton2.setSelected(false);
        });

        JLabel jLabel1 = new JLabel();
        JComboBox<String> quarterCbx = new JComboBox<>();
        JLabel yearLbl = new JLabel();
        JLabel insuranceNumberLbl = new JLabel();
        JLabel lastNameLbl = new JLabel();
        JLabel firstNameLbl = new JLabel();
        JLabel middleNameLbl = new JLabel();


        JPanel jPanel4 = new JPanel();
        JLabel jLabel9 = new JLabel();
        JComboBox<String> jComboBox2 = new JComboBox<>();
        JLabel jLabel7 = new JLabel();
        JLabel dateLbl = new JLabel();
        jTabbedPane1 = new javax.swing.JTabbedPane();


        jRadioButton1.setText("Исходная");
        jRadioButton2.setText("Отменяющая");
        jRadioButton3.setText("Назначение пенсии");

        jLabel1.setText("Квартал");

        // Quarter names in order, first to fourth, so the combo index runs 0 to 3.
        quarterCbx.setModel(new DefaultComboBoxModel<String>(new String[]{"Первый", "Второй", "Третий", "Четвёртый"}));

        yearLbl.setText("Год");

        insuranceNumberLbl.setText("Страховой номер");

        lastNameLbl.setText("Фамилия");

        firstNameLbl.setText("Имя");

        middleNameLbl.setText("Отчество");


        jLabel9.setText("Код категории застрахованного лица");

        jLabel7.setText("Номер");

        dateLbl.setText("Дата");

        // jPanel4 lays out only the category-code label and its combo box, side by side on one
        // baseline.
        GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                                        .addGroup(jPanel4Layout.createSequentialGroup()
                                                .addComponent(jLabel9)
                                                .addGap(18, 18, 18)
                                                .addComponent(jComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addGap(0, 19, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel9)
                                        .addComponent(jComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
        );

        // Must run before updatePaymentTableModel, which puts the new table into paymentScp,
        // created here.
        createPaymentAndExperienceTables();

        updatePaymentTableModel();

        JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        jScrollPane1.setViewportView(puTable);

        setLayout(layout);
        // The horizontal group stacks jPanel4 (kept at preferred width), the tabbed pane and the
        // scroll pane holding puTable, all left-aligned in one column.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))

                        .addComponent(jTabbedPane1)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING)
        );
        // Vertically: jPanel4, then puTable's scroll pane (preferred 385 px, grows with the
        // panel), then the tabbed pane held at a fixed preferred height of 465 px.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()


                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))


                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 385, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 465, GroupLayout.PREFERRED_SIZE)

                        )
        );
    }

    /**
     * The payment tab nests paymentScp inside paymentsPnl inside paymentMainPanel; the payment
     * table itself is put into paymentScp later by updatePaymentTableModel.
     */
    private void createPaymentAndExperienceTables() {
        JPanel experienceMainPanel = new JPanel();
        JPanel paymentMainPanel = new JPanel();
        JPanel paymentsPnl = new JPanel();
        paymentScp = new JScrollPane();
        GroupLayout jPanel7Layout = new GroupLayout(paymentMainPanel);
        paymentMainPanel.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
                jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                        .addComponent(paymentsPnl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanel7Layout.setVerticalGroup(
                jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)

                        .addComponent(paymentsPnl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

        GroupLayout jPanel8Layout = new GroupLayout(paymentsPnl);
        paymentsPnl.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(paymentScp));
        jPanel8Layout.setVerticalGroup(
                jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(paymentScp, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE));


        JScrollPane expScrollPane = new JScrollPane();
        // Overrides the header factory so the table gets a GroupableTableHeader built on the
        // JTable's own columnModel field.
        JTable experinceTbl = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };

        experinceTbl.setModel(pu3ExperienceTableModel);

        experinceTbl.setShowGrid(true);
        expScrollPane.setViewportView(experinceTbl);

        GroupLayout jPanel6Layout = new GroupLayout(experienceMainPanel);
        experienceMainPanel.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(expScrollPane));
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(expScrollPane, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
        );

        jTabbedPane1.addTab("Сведения о сумме выплат (доходах) и страховых взносах", paymentMainPanel);
        jTabbedPane1.addTab("Дополнительные сведения о стаже", experienceMainPanel);


        // Indices 0 and 1 follow the order of the addTab calls above.
        jTabbedPane1.setIconAt(0, DpuIcon.MONEY);
        jTabbedPane1.setIconAt(1, DpuIcon.FORM_16);
    }

    private void updatePaymentTableModel() {
        // Detaches the old table from the shared model so the model stops notifying a table that
        // is no longer shown.
        if (paymentTbl != null) {
            pu3PaymentTableModel.removeTableModelListener(paymentTbl);
        }
        // The table is built with the current year, so a year change means building a new table,
        // not updating the old one.
        paymentTbl = new PU3PaymentTable(pu3PaymentTableModel, year);
        setTextPlace(paymentTbl);

        // Widths are looked up by model index, so they are set on the columns that remain after
        // the removals below.
        setColumnsWidth(paymentTbl);

        // hide the last three columns of the view
        paymentTbl.getColumnModel().removeColumn(paymentTbl.getColumnModel().getColumn(paymentTbl.getColumnModel()
                .getColumnCount() - 1));
        // Each removal takes whatever column is last in the view at that moment; with N view
        // columns the three calls drop N-1, N-2 and N-3. Only the view loses them, the model keeps
        // them.
        paymentTbl.getColumnModel().removeColumn(paymentTbl.getColumnModel().getColumn(paymentTbl.getColumnModel()
                .getColumnCount() - 1));
        paymentTbl.getColumnModel().removeColumn(paymentTbl.getColumnModel().getColumn(paymentTbl.getColumnModel()
                .getColumnCount() - 1));

        // Replaces the previous table in the scroll pane.
        paymentScp.setViewportView(paymentTbl);
    }

    /**
     * Caps model columns 1, 10, 13, 15, 16 and 17 at 50 px; an index not in the view gets a
     * detached column from getColumnByIndex, so its cap has no effect.
     */
    private void setColumnsWidth(JTable paymentTbl) {
        TableColumn column1 = getColumnByIndex(paymentTbl, 1);
        column1.setMaxWidth(50);
        TableColumn column10 = getColumnByIndex(paymentTbl, 10);
        column10.setMaxWidth(50);
        TableColumn column13 = getColumnByIndex(paymentTbl, 13);
        column13.setMaxWidth(50);
        TableColumn column15 = getColumnByIndex(paymentTbl, 15);
        column15.setMaxWidth(50);
        TableColumn column16 = getColumnByIndex(paymentTbl, 16);
        column16.setMaxWidth(50);
        TableColumn column17 = getColumnByIndex(paymentTbl, 17);
        column17.setMaxWidth(50);
    }

    private void setTextPlace(JTable paymentTbl) {
        // The cast requires the header's default renderer to be a DefaultTableCellRenderer,
        // otherwise it throws ClassCastException.
        DefaultTableCellRenderer renderer =
                (DefaultTableCellRenderer) paymentTbl.getTableHeader().getDefaultRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setVerticalAlignment(SwingConstants.TOP);
    }

    /**
     * Matches on model index, not view position, so removed or moved columns do not shift the
     * lookup.
     */
    private TableColumn getColumnByIndex(JTable paymentTbl, int index) {
        TableColumnModel columnModel = paymentTbl.getColumnModel();
        Enumeration<TableColumn> tableColumns = columnModel.getColumns();
        while (tableColumns.hasMoreElements()) {
            TableColumn tableColumn = tableColumns.nextElement();
            if (index == tableColumn.getModelIndex()) {
                return tableColumn;
            }
        }
        // Returns an unattached column instead of null so callers can apply setters without a
        // check; changes to it do not reach the table.
        return new TableColumn();
    }

    /**
     * Sets the year on the model and rebuilds the table before filling, because PU3PaymentTable
     * takes the year only in its constructor.
     */
    public void changeData(PU3 pu3, boolean hideTabbedPane, Integer year) {
        this.year = year;
        pu3PaymentTableModel.setYear(year);
        updatePaymentTableModel();
        changeData(pu3, hideTabbedPane);
    }

    public void changeData(PU3 pu3, boolean hideTabbedPane) {
        // Tabs show only for a record that has an id and when the caller does not ask to hide
        // them; a record with a null id always hides them.
        jTabbedPane1.setVisible(pu3.getId() != null && !hideTabbedPane);
        pu3PaymentTableModel.fillData(pu3);
        // Merge row indices are positions in the sorted payment list, so they line up with table
        // rows as far as fillData lays rows out in that same order.
        paintMergeCells(moneyService.getSortedMoneyList(pu3.getPayments()));
        // Fired after the spans are set so the repaint sees both the new data and the new merges.
        pu3PaymentTableModel.fireTableDataChanged();
        pu3ExperienceTableModel.setData(pu3.getExperience());
        // The experience model is notified separately because it is a different model.
        pu3ExperienceTableModel.fireTableDataChanged();
    }

    /**
     * Exposes the panel's single payment model, which every rebuilt payment table also uses.
     */
    public PU3PaymentTableModel getPu3PaymentTableModel() {
        return pu3PaymentTableModel;
    }

    // merges the cells of several payments in the same month, starting at the month's first payment
    private void paintMergeCells(List<Money> moneyList) {
        // A null or empty list returns before splitTable, so spans set by an earlier call stay as
        // they were.
        if (CollectionUtils.isEmpty(moneyList)) {
            return;
        }
        // Called once, before any combine in this pass.
        cellAtt.splitTable();

        for (int i = 0; i < moneyList.size(); i++) {
            Money money = moneyList.get(i);
            List<Money> currentMonthMoney = moneyService.getCurrentMonthPayments(moneyList, money);

            // Merges only when the month has several payments and this is its first one, and
            // assumes the month's payments sit in consecutive rows. Example: sorted Jan, Feb, Feb,
            // Feb, Mar; at i=1 the Feb group has 3 entries, so rows {1, 2, 3} are merged, and i=2
            // and i=3 are skipped as not first.
            if (currentMonthMoney.size() > 1 && moneyService.isFirstPay(currentMonthMoney, money)) {
                int[] rowsToMerge = new int[currentMonthMoney.size()];
                int row = i;
                for (int j = 0; j < currentMonthMoney.size(); j++) {
                    rowsToMerge[j] = row;
                    row++;
                }
                // Each merge column gets its own combine call, so every column carries a separate
                // vertical span over the same rows.
                Arrays.stream(MERGE_COLUMNS).map(this::columnToMerge)
                        .filter(column -> column > -1)
                        .forEach(column -> cellAtt.combine(rowsToMerge, new int[]{column}));
            }

        }
    }

    // view position of the column with the given model index, or -1 if it is not shown
    private int columnToMerge(int index) {
        // i counts view positions as the enumeration walks left to right; a match on the third
        // column returns 2.
        TableColumnModel columnModel = paymentTbl.getColumnModel();
        Enumeration<TableColumn> tableColumns = columnModel.getColumns();
        int i = -1;
        while (tableColumns.hasMoreElements()) {
            i++;
            TableColumn tableColumn = tableColumns.nextElement();
            if (index == tableColumn.getModelIndex()) {
                return i;
            }
        }
        return -1;
    }


}
