/*
 * Edits one PU3 record: category, insured person, order number and date in form fields, plus
 * payment and experience tables in two tabs. The constructor builds the widgets, loads payments
 * and experience from PU3Repository when the record has an id but no payments, then copies the
 * record in with setData. Form text reaches the record only through changeData, which validate and
 * save call first; the payment table's button columns change the Payments and Money lists directly
 * and persist added or deleted rows at once. errorSet drives the error highlights, and months with
 * several entries show as merged cells.
 */
package by.telvavan.dpu.component.panel.pu3;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.PersonalPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.panel.directory.DirectoryPanel;
import by.telvavan.dpu.component.panel.directory.ExperienceMainPanel;
import by.telvavan.dpu.component.panel.directory.RateDataPanel;
import by.telvavan.dpu.component.table.model.LowSalaryTableModel;
import by.telvavan.dpu.component.table.model.pack.pu3.PU3ExperienceTableModel;
import by.telvavan.dpu.component.table.model.pack.pu3.PU3PaymentTableModel;
import by.telvavan.dpu.component.table.multi.CellSpan;
import by.telvavan.dpu.component.table.pu3.PU3PaymentTable;
import by.telvavan.dpu.component.table.util.DateCellEditor;
import by.telvavan.dpu.component.table.util.ErrorTableRenderer;
import by.telvavan.dpu.component.table.util.NumberCellEditor;
import by.telvavan.dpu.component.table.util.PaymentsTableButtonEditor;
import by.telvavan.dpu.component.table.util.PaymentsTableButtonRenderer;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.MoneyService;
import by.telvavan.dpu.service.PU3Service;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.constants.CategoryCode;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.LowSalary;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.CheckPu3Params;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.models.pack.pu3.types.CategoryCodeEx;
import by.telvavan.ssf.flk.service.validation.ValidationService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import raven.datetime.DatePicker;

public class PU3LargeDialogPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(PU3LargeDialogPanel.class);
    private final DirectoryService directoryService = DirectoryService.getInstance();
    /**
     * Both table models are created in the constructor; the payment model takes the package year
     * and supplies the cell-span attribute kept in cellAtt.
     */
    private final PU3ExperienceTableModel pu3ExperienceTableModel;
    private final PU3PaymentTableModel pu3PaymentTableModel;
    private final PU3Repository pu3Repository = new PU3Repository();
    private final PU3Service pu3Service = new PU3Service();
    private final MoneyService moneyService = new MoneyService();
    /**
     * The record being edited; buttons and cell editors change it in place, and save writes it
     * back with pu3Repository.update.
     */
    private final PU3 pu3;
    /**
     * Reassigned inside initComponents; the experience table's double-click listener reads this
     * field at click time, so it reaches the panel that ends up in the second tab.
     */
    private ExperienceMainPanel experienceMainPanel;
    private JButton calculationBtn;
    private JButton fillPaymentBtn;
    /**
     * Reporting year of the package; it picks which payment columns get number renderers, which
     * category codes and low-salary reasons are offered, and whether column 2 of the experience
     * table is shown.
     */
    private final Integer year;
    private final PackageSubtype packageSubtype;
    private JButton expBtn;
    private final StaffRepository staffRepository = new StaffRepository();
    /**
     * Null means no highlighting was requested, and highlightInvalidFields returns at once; an
     * empty set makes it run and clear the outlines after a clean validation.
     */
    private Set<ValidationResult> errorSet;
    private final AbstractPackage<PU3> puPackage;
    private JComboBox<String> categoryCodeCbx;
    private JTabbedPane jTabbedPane1;
    private JTable paymentTable;
    private JTable experienceTable;
    private JTextField insuranceNumberTxt;
    private JTextField lastNameTxt;
    private JTextField firstNameTxt;
    private JTextField middleNameTxt;
    private JTextField orderNumberTxt;
    private JFormattedTextField orderDateTxt;
    private DatePicker orderDateDp;
    /**
     * Span attribute of the payment model, split and recombined by repaintMergeCells whenever
     * entries are added or removed.
     */
    private final CellSpan cellAtt;
    /**
     * Model indexes of payment columns merged across all entries of one month; repaintMergeCells
     * maps them to view indexes and skips any column the view does not show.
     */
    private static final int[] MERGE_COLUMNS = {1, 7, 8, 9};

    /**
     * Used when the record comes with stored validation results; the two-argument constructor
     * builds everything first, so the widgets exist when the results are applied.
     */
    public PU3LargeDialogPanel(PU3 pu3, AbstractPackage<PU3> puPackage, Set<ValidationResult> errorSet) {
        this(pu3, puPackage);
        this.errorSet = errorSet;
        highlightInvalidFields(puPackage.getYear());
    }

    public PU3LargeDialogPanel(PU3 pu3, AbstractPackage<PU3> puPackage) {
        log.trace("PU3 Id: " + pu3.getId() + " ThirdPu PackageId: " + pu3.getPackageId() + " InsuranceNumber: " + pu3.getInsuranceNumber());
        // year must be set before the payment model is created, since the model takes it as an
        // argument.
        year = puPackage.getYear();
        pu3PaymentTableModel = new PU3PaymentTableModel(false, year);
        cellAtt = (CellSpan) pu3PaymentTableModel.getCellAttribute();
        pu3ExperienceTableModel = new PU3ExperienceTableModel();
        this.pu3 = pu3;
        this.puPackage = puPackage;
        this.packageSubtype = puPackage.getPackageSubtype();
        // initComponents runs before the load below, so its own repaintMergeCells and experience
        // setData see only the lists the record held on entry; setData and the repaintMergeCells
        // call after the load refresh both.
        initComponents();
        // A record with an id but no payments in memory is treated as not yet loaded, so
        // experience and payments are read from the repository; a record without an id keeps its
        // lists as given.
        if (pu3.getId() != null && CollectionUtils.isEmpty(pu3.getPayments())) {
            pu3.setExperience(pu3Repository.getExperiences(pu3.getId()));
            pu3.setPayments(pu3Repository.getPayments(pu3.getId()));
        }
        setData();
        // Merged cells depend on the payment rows, so they are rebuilt once any loaded payments
        // are in the model.
        repaintMergeCells(moneyService.getSortedMoneyList(pu3.getPayments()));
        // showExp reads the category code without a null check; initComponents guarantees one by
        // defaulting to the first combo item.
        showExp();
    }

    private void initComponents() {

        JButton validateBtn = new JButton("Проверить", DpuIcon.CONTROL_16);
        validateBtn.addActionListener(o -> {
            log.trace("push validateBtn");

            // Validates only this record: it is placed alone in a fresh package carrying the
            // original year, quarter, subtype and type.
            final AbstractPackage<PU3> abstractPackage = new AbstractPackage<>();
            abstractPackage.setYear(puPackage.getYear());
            abstractPackage.setQuarter(puPackage.getQuarter());
            abstractPackage.setPackageSubtype(puPackage.getPackageSubtype());
            abstractPackage.setPackageType(puPackage.getPackageType());
            // Pushes the form text into pu3 before packing, otherwise the validator would check
            // the values from before editing.
            changeData();
            List<PU3> data = new ArrayList<>();
            data.add(pu3);
            abstractPackage.setData(data);
            pu3Service.filterPayments(abstractPackage);

            final ValidationService validationService = ValidationService.getInstance();
            validationService.setSalary(Pu3Constants.SALARY_PATH);
            // The salary path is set on the shared validator instance before each run; results
            // come back in a map keyed by record id.
            Map<Object, Set<ValidationResult>> validationResultMap = validationService.validate(abstractPackage, loadCheckParams());

            pu3Service.addEmptyPaymentsToPack(abstractPackage);

            if (validationResultMap != null && validationResultMap.size() > 0) {
                // If the map has entries but none under this record's id, errorSet becomes null
                // and the highlight call below returns without changing anything.
                errorSet = validationResultMap.get(pu3.getId());
                new ModalDialog("Ошибка", new ValidationResultPanel(null,
                        Collections.singletonMap(pu3.toString(), errorSet),
                        null));
            } else {
                DpuDialog.showInfoDialog("Проверка", "Запись не содержит ошибок");
                // An empty set, unlike null, lets highlightInvalidFields run and remove the
                // previous error outlines.
                errorSet = new HashSet<>();
            }
            highlightInvalidFields(puPackage.getYear());
        });

        expBtn = new JButton("Сведения о стаже", DpuIcon.DETAILS_16);
        expBtn.addActionListener(o -> {
            // The staff lookup is keyed on the insurance number, so a blank number stops here with
            // an error.
            if (StringUtils.isBlank(insuranceNumberTxt.getText())) {
                DpuDialog.error("Страховой номер не заполнен");
                return;
            }
            try {
                Staff staff = staffRepository.getByInsuranceNumber(insuranceNumberTxt.getText());
                // A null result and ObjectNotFoundException both lead to a Staff built from the
                // form fields; the null case opens the dialog directly, the exception case asks
                // for confirmation first.
                if (staff == null) {
                    staff = new Staff();
                    staff.setFirstName(firstNameTxt.getText());
                    staff.setLastName(lastNameTxt.getText());
                    staff.setMiddleName(middleNameTxt.getText());
                    staff.setInsuranceNumber(insuranceNumberTxt.getText());
                }
                new ModalDialog("Сведения о трудовом стаже", new PersonalPanel(staff));
            } catch (ObjectNotFoundException e) {
                if (DpuDialog.showConfirmDialog("Внимание",
                        String.format("Отсутствуют записи о стаже для застрахованного лица %s, добавить ?",
                                insuranceNumberTxt.getText()), null) == JOptionPane.YES_OPTION
                ) {
                    Staff staff = new Staff();
                    staff.setInsuranceNumber(insuranceNumberTxt.getText());
                    staff.setFirstName(firstNameTxt.getText());
                    staff.setLastName(lastNameTxt.getText());
                    staff.setMiddleName(middleNameTxt.getText());
                    new ModalDialog("Сведения о стаже", new PersonalPanel(staff));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Произошла ошибка", e);
            }
        });

        calculationBtn = new JButton("Перерасчет начисленных взносов", DpuIcon.CALC_16);
        fillPaymentBtn = new JButton("Заполнение уплаты", DpuIcon.CALC_16);
        // Both calculation buttons walk the money entries in the order moneyService sorts them,
        // let the model update each for the year, then fire a full data change so every row is
        // redrawn.
        fillPaymentBtn.addActionListener(o -> {
            log.trace("push fillPaymentBtn");
            moneyService
                    .getSortedMoneyList(pu3.getPayments())
                    .forEach(money -> pu3PaymentTableModel.calculatePay(money, year));
            pu3PaymentTableModel.fireTableDataChanged();
        });
        calculationBtn.addActionListener(o -> {
            log.trace("push calculationBtn");
            moneyService
                    .getSortedMoneyList(pu3.getPayments())
                    .forEach(money -> pu3PaymentTableModel.calculate(money, year));
            pu3PaymentTableModel.fireTableDataChanged();
        });
        // The hand cursor marks the number field as clickable; the mouse listener added further
        // down opens the insured-persons directory.
        insuranceNumberTxt = new UpperCaseTextField(Boolean.TRUE, 14);
        insuranceNumberTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lastNameTxt = new UpperCaseTextField(50);
        firstNameTxt = new UpperCaseTextField(50);
        middleNameTxt = new UpperCaseTextField(50);
        jTabbedPane1 = new JTabbedPane();

        // Orders date strings newest first: a blank left value sorts first, a blank right value
        // after, otherwise both are parsed and compared in reverse. For A earlier than B,
        // compare(A, B) compares B to A and is positive, so B comes first. A non-blank string that
        // parses to null makes requireNonNull throw.
        final Comparator<String> localDateComparator = (o1, o2) -> StringUtils.isBlank(o1) ? -1 :
                (StringUtils.isBlank(o2) ? 1 :
                        Objects.requireNonNull(StringDpuUtils.getLocalDateOrNull(o2))
                                .compareTo(Objects.requireNonNull(StringDpuUtils.getLocalDateOrNull(o1))));

        experienceTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };

        experienceTable.setShowGrid(true);

        // Columns 0 and 1 hold date strings and get localDateComparator; the two calls below
        // exclude both from interactive sorting.
        TableRowSorter<TableModel> experienceTableSorter = new TableRowSorter<TableModel>(pu3ExperienceTableModel) {
            @Override
            public Comparator<?> getComparator(int column) {
                if (column == 0 || column == 1) {
                    return localDateComparator;
                }
                return super.getComparator(column);
            }
        };
        experienceTableSorter.setSortable(1, false);
        experienceTableSorter.setSortable(0, false);

        experienceTable.setRowSorter(experienceTableSorter);
        experienceTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click acts like pressing the experience panel's edit button.
                if (e.getClickCount() == 2) {
                    experienceMainPanel.getEditBtn().doClick();
                }
            }
        });

        // Keeps the sorted order after model updates, such as the setData call below.
        experienceTableSorter.setSortsOnUpdates(true);
        pu3ExperienceTableModel.setData(pu3.getExperience());
        experienceTable.setModel(pu3ExperienceTableModel);

        // From 2009 on, column 2 leaves only the view; the model keeps it, so model columns above
        // 2 appear one view index lower.
        if (year > 2008) {
            //Удаляем из JTable колонку с индексом 2.
            experienceTable.getColumnModel().removeColumn(experienceTable.getColumnModel().getColumn(2));
        }
        experienceMainPanel = new ExperienceMainPanel(experienceTable, pu3, puPackage);

        DefaultCellEditor singleclick = new DefaultCellEditor(new JTextField());
        singleclick.setClickCountToStart(1);

        // The payment table is built on the same model and year; setTextPlace then centres header
        // text and aligns it to the top.
        paymentTable = new PU3PaymentTable(pu3PaymentTableModel, year);
        setTextPlace();

        // Model columns 19 to 21 are narrow button columns for setting a tariff, adding an entry
        // in the same month and removing an entry; getColumnByIndex matches by model index, not
        // view position.
        TableColumn column19 = getColumnByIndex(19);
        column19.setMaxWidth(24);
        column19.setCellRenderer(new PaymentsTableButtonRenderer(DpuIcon.PERCENT_16));
        column19.setCellEditor(getPercentCellEditor());

        TableColumn column20 = getColumnByIndex(20);
        column20.setMaxWidth(24);
        column20.setCellRenderer(new PaymentsTableButtonRenderer(DpuIcon.ADD_16));
        column20.setCellEditor(getAddCellEditor());

        TableColumn column21 = getColumnByIndex(21);
        column21.setMaxWidth(24);
        column21.setCellRenderer(new PaymentsTableButtonRenderer(DpuIcon.DELETE_16));
        column21.setCellEditor(getCleanCellEditor());

        // Runs before the constructor's lazy load, so it merges only rows for payments already in
        // memory.
        repaintMergeCells(moneyService.getSortedMoneyList(pu3.getPayments()));
        paymentTable.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Shows a hand cursor over view column 1, the column whose press opens the
                // low-salary directory.
                int col = paymentTable.columnAtPoint(e.getPoint());
                if (col == 1) {
                    paymentTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    paymentTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        paymentTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                PU3PaymentTable target = (PU3PaymentTable) e.getSource();
                TableColumn columnByIndex = getColumnByIndex(target.getSelectedColumn());
                // Needs a category code on the record, which initComponents sets if it was
                // missing.
                String categoryValue = pu3.getCategoryCode().getName();

                if (columnByIndex.getModelIndex() == 1) {
                    // Column 1 may be filled only from 2019 and for categories 01, 07 and 30.
                    // Example: year 2018 with category 01 shows the error, year 2020 with 07 opens
                    // the directory.
                    if (year >= 2019 && ("01".equals(categoryValue)
                            || "07".equals(categoryValue)
                            || "30".equals(categoryValue))) {
                        // The row is read before the modal dialog opens, so the chosen code goes
                        // to the row that was pressed.
                        int row = target.getSelectedRow();
                        List<LowSalary> filteredLowSalaryList = getFilteredLowSalaryList();
                        DirectoryPanel directoryPanel = new DirectoryPanel(new LowSalaryTableModel(filteredLowSalaryList));
                        new ModalDialog("Справочник причин начисления меньше минимальной з/п",
                                directoryPanel);
                        // A selected row of -1 means the directory closed without a choice, and
                        // the cell stays as it was.
                        if (directoryPanel.getSelectedRow() != -1) {
                            int col = paymentTable.columnAtPoint(e.getPoint());
                            log.info("Column: " + col);
                            // Editing in column 1 is cancelled first so the open editor cannot
                            // write its old text back over the code set next.
                            getColumnByIndex(1).getCellEditor().cancelCellEditing();
                            // The directory's selected row indexes the same filtered list the
                            // directory was built from.
                            LowSalary lowSalary = filteredLowSalaryList.get(directoryPanel.getSelectedRow());
                            pu3PaymentTableModel.setValueAt(lowSalary.getCode(), row, col);
                        }
                    } else {
                        DpuDialog.error("Разрешен к заполнению с 2019 года, для кодов категорий ЗЛ - 01, 07, 30");
                    }
                }
            }
        });

        paymentTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent e) {
                // Delete clears the selected cell: the column 1 editor is cancelled so it cannot
                // write back, the empty string is set through the table in view coordinates, and
                // the row is selected again.
                if (e.getKeyChar() == KeyEvent.VK_DELETE) {
                    PU3PaymentTable target = (PU3PaymentTable) e.getSource();
                    int row = target.getSelectedRow();
                    getColumnByIndex(1).getCellEditor().cancelCellEditing();
                    paymentTable.setValueAt("", row, target.getSelectedColumn());
                    paymentTable.setRowSelectionInterval(row, row);
                    paymentTable.setRowSelectionInterval(row, row);
                } else {
                    super.keyTyped(e);
                }
            }

        });

        // Text editor shared by model columns 1 and 15 to 17: starts on one click and paints its
        // field orange while editing; column 18 gets a date editor instead.
        DefaultCellEditor defaultCellEditor = new DefaultCellEditor(new UpperCaseTextField()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);
                tableCellEditorComponent.setBackground(Color.ORANGE);
                return tableCellEditorComponent;
            }
        };
        defaultCellEditor.setClickCountToStart(1);

        getColumnByIndex(15).setCellEditor(defaultCellEditor);
        getColumnByIndex(16).setCellEditor(defaultCellEditor);
        getColumnByIndex(17).setCellEditor(defaultCellEditor);
        getColumnByIndex(18).setCellEditor(new DateCellEditor());
        getColumnByIndex(1).setCellEditor(defaultCellEditor);

        JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        // Save copies the form into pu3, writes the record and closes the enclosing window; cancel
        // only closes it, so form text not yet copied is dropped.
        saveBtn.addActionListener(o -> {
            changeData();
            pu3Repository.update(pu3);
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
        cancelBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        categoryCodeCbx = new JComboBox<>();
        orderDateTxt = new JFormattedTextField();
        // The picker uses orderDateTxt as its editor, and changeData reads the date back from the
        // picker rather than the text field.
        orderDateDp = createDatePicker(orderDateTxt);

        orderNumberTxt = new UpperCaseTextField(50);

        insuranceNumberTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The directory dialog is modal, so getInsuredPerson is read after it closes; null
                // leaves the fields untouched. The chosen person fills only the form fields and
                // reaches pu3 on the next changeData.
                InsuredPersonsDirectoryPanel insuredPersonsDirectoryPanel = new InsuredPersonsDirectoryPanel();
                new ModalDialog("Справочник застрахованных лиц", insuredPersonsDirectoryPanel);
                InsuredPerson insuredPerson = insuredPersonsDirectoryPanel.getInsuredPerson();
                if (insuredPerson != null) {
                    insuranceNumberTxt.setText(insuredPerson.getInsuranceNumber());
                    lastNameTxt.setText(insuredPerson.getLastName());
                    firstNameTxt.setText(insuredPerson.getFirstName());
                    middleNameTxt.setText(insuredPerson.getMiddleName());
                    revalidate();
                }
            }
        });

        // This second ExperienceMainPanel replaces the one built earlier and is the instance added
        // to the tab.
        experienceMainPanel = new ExperienceMainPanel(experienceTable, pu3, puPackage);
        final JScrollPane paymentScrollPane = new JScrollPane();
        paymentScrollPane.setViewportView(paymentTable);
        // Sizes the viewport to the table's full preferred size.
        paymentTable.setPreferredScrollableViewportSize(paymentTable.getPreferredSize());
        jTabbedPane1.addTab("Сведения о сумме выплат (доходах) и страховых взносах", paymentScrollPane);
        jTabbedPane1.addTab("Дополнительные сведения о стаже", experienceMainPanel);

        jTabbedPane1.setIconAt(0, DpuIcon.MONEY);
        jTabbedPane1.setIconAt(1, DpuIcon.FORM_16);

        // From 2024 the category 04 is not offered; every other constant, EMPTY included, becomes
        // a "key - value" item.
        for (CategoryCode item : CategoryCode.values()) {
            if ((year > 2023) && ("04".equals(item.getKey()))) {
                continue;
            }
            categoryCodeCbx.addItem(item.getKey() + " - " + item.getValue());
        }

        // A record without a category takes the first combo item; the regex strips every
        // non-digit, so "03 - text" becomes "03" when the text holds no digits.
        if (pu3.getCategoryCode() == null) {
            pu3.setCategoryCode(String.valueOf(categoryCodeCbx.getModel().getElementAt(0)).replaceAll("[^\\d]", ""));
        }

        categoryCodeCbx.addActionListener(e -> {
            // Each selection stores the digits of the chosen item as the record's code.
            pu3.setCategoryCode(String.valueOf(categoryCodeCbx.getSelectedItem()).replaceAll("[^\\d]", ""));
            final String categoryValue = pu3.getCategoryCode().getName();
            // Outside categories 01, 07 and 30 the minimum-wage reason is not allowed, so it is
            // cleared on every Payments entry and each of its Money entries, and the table is
            // redrawn.
            if (!Arrays.asList("01", "07", "30").contains(categoryValue)) {
                pu3.getPayments().forEach(payments -> {
                    payments.setMinzp("");
                    final List<Money> moneyList = payments.getMoney();
                    if (CollectionUtils.isNotEmpty(moneyList)) {
                        moneyList.forEach(money -> money.setMinzp(""));
                    }
                });
                pu3PaymentTableModel.fireTableDataChanged();
            }
            showExp();
            // Order number and date are editable only for categories 03 and 11; otherwise they are
            // emptied and disabled.
            if ("03".equals(categoryValue) || "11".equals(categoryValue)) {
                orderNumberTxt.setEnabled(true);
                orderDateTxt.setEnabled(true);
            } else {
                orderNumberTxt.setText("");
                orderNumberTxt.setEnabled(false);
                orderDateTxt.setText("");
                orderDateTxt.setEnabled(false);
            }
            // Once a real code is chosen, the empty choice is taken out of the combo.
            removeEmptyCategoryValues();
        });

        // Three header rows, then the tabs, then a minimal button row; hidemode 1 gives hidden
        // components such as expBtn zero size.
        setLayout(new MigLayout("hidemode 1,fill", "[]", "[][][][][min!]"));

        add(new JLabel("Код категории:"), "");
        add(categoryCodeCbx, "span 7");
        add(expBtn, "wrap");
        add(new JLabel("Страховой номер:"), "");
        add(insuranceNumberTxt, "w 120::");
        add(new JLabel("Фамилия:"), "right");
        add(lastNameTxt, "w 120::");
        add(new JLabel("Имя:"), "right");
        add(firstNameTxt, "w 120::");
        add(new JLabel("Отчество:"), "right");
        add(middleNameTxt, "w 120::,wrap");
        add(new JLabel("Дата договора:"), "");
        add(orderDateTxt, "w 120::");
        add(new JLabel("Номер договора:"), "right");
        add(orderNumberTxt, "wrap");

        add(jTabbedPane1, "grow,span");
        JPanel panelButtons = new JPanel(new MigLayout("insets 0,fillx"));

        panelButtons.add(calculationBtn, "split 2");
        panelButtons.add(fillPaymentBtn, "");
        panelButtons.add(validateBtn, "split 3,right");
        panelButtons.add(cancelBtn, "");
        panelButtons.add(saveBtn, "");

        add(panelButtons, "growx,span");
    }

    /**
     * Removes the EMPTY item once the record holds a non-empty code, so the user cannot go back to
     * no category; removing an item already gone has no effect.
     */
    private void removeEmptyCategoryValues() {
        if (StringUtils.isNotEmpty(pu3.getCategoryCode().getName())) {
            categoryCodeCbx.removeItem(CategoryCode.EMPTY.getKey() + " - " + CategoryCode.EMPTY.getValue());
        }
    }

    /**
     * Low-salary reasons from the directory service; from 2024 the reason with code 24 is dropped.
     * Example: year 2023 returns the list unchanged, 2024 returns it without "24".
     */
    @NotNull
    private List<LowSalary> getFilteredLowSalaryList() {
        final List<LowSalary> lowSalaryList = directoryService.getLowSalaryList();
        if (year < 2024) {
            return lowSalaryList;
        }
        return lowSalaryList.stream().filter(lowSalary -> !"24".equals(lowSalary.getCode())).collect(Collectors.toList());
    }

    /**
     * Builds validation parameters from the staff list and the current organization's HTP
     * parameter and experience-check flag. A failure loading staff is logged and the list is left
     * unset, so validation still runs.
     */
    private CheckPu3Params loadCheckParams() {
        final CheckPu3Params checkPu3Params = new CheckPu3Params();
        try {
            final StaffRepository staffRepository = new StaffRepository();
            checkPu3Params.setStaffList(staffRepository.selectAllList().getWorkers().getStaffList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        checkPu3Params.setHtpParam(CurrentOrganizationService.getInstance().getCurrentOrganization().getHtpParam());
        checkPu3Params.setCheckExp(CurrentOrganizationService.getInstance().getCurrentOrganization().isCheckExp());
        return checkPu3Params;
    }

    /**
     * The cast requires the header's default renderer to be a DefaultTableCellRenderer.
     */
    private void setTextPlace() {
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) paymentTable.getTableHeader().getDefaultRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setVerticalAlignment(SwingConstants.TOP);
    }

    /**
     * The add button copies the money entry of the selected row into a new entry of the same
     * month, stores it at once, rebuilds merged cells and refills the row. The selected row
     * indexes the sorted money list, so the table rows must follow that order.
     */
    private PaymentsTableButtonEditor getAddCellEditor() {
        return new PaymentsTableButtonEditor(new JCheckBox(), DpuIcon.ADD_16, () -> {
            List<Payments> paymentsList = pu3.getPayments();
            List<Money> sortedMoneyList = moneyService.getSortedMoneyList(paymentsList);
            Money money = sortedMoneyList.get(paymentTable.getSelectedRow());
            createNewPayment(money, paymentsList);
            repaintMergeCells(moneyService.getSortedMoneyList(paymentsList));
            pu3PaymentTableModel.fillData(money, paymentTable.getSelectedRow(), false);
            pu3PaymentTableModel.fireTableDataChanged();
        });
    }

    /**
     * The new entry gets a fresh id for the third_pu_payments table, plus the month, minimum-wage
     * reason and soc1 to soc3 of the source and this record's id; other fields keep their
     * new-Money values. It joins the first Payments with that month, and is saved even if no such
     * Payments exists.
     */
    private void createNewPayment(Money oldMoney, List<Payments> paymentsList) {
        Integer month = oldMoney.getMonth();
        Money money = new Money();
        money.setId(DataSource.getInstance().getNextIdForTable("third_pu_payments"));
        money.setMonth(month);
        money.setMinzp(oldMoney.getMinzp());
        money.setSoc1(oldMoney.getSoc1());
        money.setSoc2(oldMoney.getSoc2());
        money.setSoc3(oldMoney.getSoc3());
        money.setThirdPuId(pu3.getId());
        paymentsList
                .stream()
                .filter(pay -> month.equals(pay.getMonth()))
                .findFirst()
                .map(Payments::getMoney)
                .ifPresent(moneyList -> moneyList.add(money));
        pu3Repository.savePayments(money);
    }

    /**
     * The delete button removes the selected entry only when its month holds more than one,
     * deleting it from both lists and the repository; the last entry of a month is cleared with
     * cleanData and its Payments reset with fillEmpty, so each month keeps a row.
     */
    private PaymentsTableButtonEditor getCleanCellEditor() {
        return new PaymentsTableButtonEditor(new JCheckBox(), DpuIcon.DELETE_16, () -> {
            final List<Payments> payments = pu3.getPayments();
            final List<Money> sortedMoneyList = moneyService.getSortedMoneyList(payments);
            final Money moneyToDelete = sortedMoneyList.get(paymentTable.getSelectedRow());
            final Integer month = moneyToDelete.getMonth();
            payments
                    .stream()
                    .filter(pay -> month.equals(pay.getMonth()))
                    .findFirst()
                    .ifPresent(payment -> {
                        List<Money> moneyList = payment.getMoney();
                        // A null money list also takes the clearing branch.
                        if (moneyList != null && moneyList.size() > 1) {
                            moneyList.remove(moneyToDelete);
                            sortedMoneyList.remove(moneyToDelete);
                            pu3Repository.deletePayment(moneyToDelete.getId());
                        } else {
                            moneyToDelete.cleanData();
                            payment.fillEmpty();
                        }
                    });
            // sortedMoneyList already lacks a removed entry, so it serves directly for the new
            // merge layout.
            repaintMergeCells(sortedMoneyList);
            pu3PaymentTableModel.fireTableDataChanged();
        });
    }

    /**
     * Rebuilds merged cells from scratch: all spans are split, then each month with several
     * entries has its rows joined in the MERGE_COLUMNS columns. Only a month's first entry starts
     * a merge, and its rows are taken as consecutive from that position. Example: entries at
     * sorted positions 4, 5 and 6 give rowsToMerge {4, 5, 6} for each column. An empty list
     * returns before splitting, leaving earlier spans in place.
     */
    private void repaintMergeCells(List<Money> moneyList) {
        if (CollectionUtils.isEmpty(moneyList)) {
            return;
        }

        cellAtt.splitTable();

        for (int i = 0; i < moneyList.size(); i++) {
            Money money = moneyList.get(i);
            final List<Money> monthPayments = moneyService.getCurrentMonthPayments(moneyList, money);

            // Single-entry months need no merge, and later entries of a month were covered when
            // its first entry was reached.
            if (monthPayments.size() <= 1 || !moneyService.isFirstPay(monthPayments, money)) {
                continue;
            }

            final int[] rowsToMerge = new int[monthPayments.size()];
            int row = i;
            for (int j = 0; j < monthPayments.size(); j++) {
                rowsToMerge[j] = row;
                row++;
            }

            Arrays
                    .stream(MERGE_COLUMNS)
                    .map(this::columnToMerge)
                    .filter(column -> column > -1)
                    .forEach(column -> cellAtt.combine(rowsToMerge, new int[]{column}));
        }
    }

    /**
     * Converts a model index to its current view index by walking the column model, or -1 when the
     * column is not shown. Example: if model column 7 sits fifth in the view, the result is 4.
     */
    private int columnToMerge(int index) {
        final TableColumnModel columnModel = paymentTable.getColumnModel();
        Enumeration<TableColumn> tableColumns = columnModel.getColumns();
        int i = -1;
        while (tableColumns.hasMoreElements()) {
            i++;
            final TableColumn tableColumn = tableColumns.nextElement();
            if (index == tableColumn.getModelIndex()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tariff button opens the rate directory; if a rate is chosen, its pension, worker and
     * social rates go into the selected money entry, a null vip becomes zero, and the row is
     * refilled from the entry.
     */
    private PaymentsTableButtonEditor getPercentCellEditor() {
        return new PaymentsTableButtonEditor(new JCheckBox(), DpuIcon.PERCENT_16, () -> {
            RateDataPanel rateDataPanel = new RateDataPanel(true);
            new ModalDialog("Справочник тарифов",
                    rateDataPanel);

            if (rateDataPanel.getRate() != null) {
                List<Money> sortedMoneyList = moneyService.getSortedMoneyList(pu3.getPayments());
                Money money = sortedMoneyList.get(paymentTable.getSelectedRow());

                if (money.getVip() == null) {
                    money.setVip(BigDecimal.ZERO);
                }

                money.setTarp(rateDataPanel.getRate().getPension());
                money.setTarw(rateDataPanel.getRate().getWorker());
                money.setTars(rateDataPanel.getRate().getSocial());

                pu3PaymentTableModel.fillData(money, paymentTable.getSelectedRow(), true);
                // Selecting everything and then clearing leaves the table with no selection.
                paymentTable.selectAll();
                paymentTable.clearSelection();
            }
        });
    }

    /**
     * Copies the header fields into pu3; must run before validating or saving, since nothing else
     * moves this text into the record.
     */
    public void changeData() {
        pu3.setInsuranceNumber(insuranceNumberTxt.getText());
        pu3.setLastName(lastNameTxt.getText());
        pu3.setFirstName(firstNameTxt.getText());
        pu3.setMiddleName(middleNameTxt.getText());
        log.trace("orderDateDp: {}", orderDateDp.getSelectedDateAsString());
        pu3.setOrderDate(orderDateDp.getSelectedDateAsString());
        pu3.setOrderNumber(orderNumberTxt.getText());
    }

    /**
     * Cancel packages hide the tabs and the recalculation button; the fill-payment button also
     * needs a year after 2012.
     */
    private void setData() {
        jTabbedPane1.setVisible(PackageSubtype.CANCEL != packageSubtype);
        calculationBtn.setVisible(PackageSubtype.CANCEL != packageSubtype);
        fillPaymentBtn.setVisible(PackageSubtype.CANCEL != packageSubtype && year > 2012);
        // The stored code is matched to the first constant whose key starts with it; EMPTY is used
        // only when no key does.
        String categoryValue = Optional.of(pu3).map(PU3::getCategoryCode).map(CategoryCodeEx::getName).orElse("");
        CategoryCode code = Stream
                .of(CategoryCode.values())
                .filter(keyValue -> (keyValue.getKey().startsWith(categoryValue)))
                .findFirst()
                .orElse(CategoryCode.EMPTY);

        // JComboBox fires its action listeners on setSelectedItem, so the category listener runs
        // here and sets the order fields' enabled state before their text is filled below.
        categoryCodeCbx.setSelectedItem(code.getKey() + " - " + code.getValue());
        insuranceNumberTxt.setText(pu3.getInsuranceNumber());
        lastNameTxt.setText(pu3.getLastName());
        firstNameTxt.setText(pu3.getFirstName());
        middleNameTxt.setText(pu3.getMiddleName());
        orderDateTxt.setText(pu3.getOrderDate());
        orderNumberTxt.setText(pu3.getOrderNumber());
        // The payment model is filled from the whole record; the experience model gets the
        // record's experience list, which may have just been loaded.
        pu3PaymentTableModel.fillData(pu3);
        pu3ExperienceTableModel.setData(pu3.getExperience());
    }

    /**
     * Applies errorSet to the form: text-field outlines are reset, then each result outlines its
     * field with a tooltip or is grouped by table row for the renderers. Experience and Money
     * results are matched by id to a row; a Payments result marks every money row of that Payments
     * entry. A result whose id matches no row is grouped under row -1.
     */
    private void highlightInvalidFields(int year) {
        if (errorSet == null) {
            return;
        }

        log.trace("run highlightInvalidFields({})", year);

        Map<Integer, Set<ValidationResult>> paymentsValidationResultPerRow = new HashMap<>();
        Map<Integer, Set<ValidationResult>> experienceValidationResultPerRow = new HashMap<>();

        // Outlines are cleared first so a field corrected since the last run no longer shows an
        // error.
        firstNameTxt.putClientProperty("JComponent.outline", null);
        lastNameTxt.putClientProperty("JComponent.outline", null);
        middleNameTxt.putClientProperty("JComponent.outline", null);
        orderDateTxt.putClientProperty("JComponent.outline", null);
        orderNumberTxt.putClientProperty("JComponent.outline", null);

        for (final ValidationResult validationResult : errorSet) {
            // Only the PU3 structure name is compared ignoring case; the others must match
            // exactly, and both orderNumber and ndog mark the order number field.
            if ("PU3".equalsIgnoreCase(validationResult.getStructureName())) {
                String fieldName = validationResult.getFieldName();
                if ("insuranceFirstName".equals(fieldName)) {
                    firstNameTxt.setToolTipText(validationResult.getDetailMessage());
                    firstNameTxt.putClientProperty("JComponent.outline", "error");
                }
                if ("insuranceLastName".equals(fieldName)) {
                    lastNameTxt.setToolTipText(validationResult.getDetailMessage());
                    lastNameTxt.putClientProperty("JComponent.outline", "error");
                }
                if ("insuranceMiddleName".equals(fieldName)) {
                    middleNameTxt.setToolTipText(validationResult.getDetailMessage());
                    middleNameTxt.putClientProperty("JComponent.outline", "error");
                }
                if ("orderNumber".equals(fieldName)) {
                    orderNumberTxt.setToolTipText(validationResult.getDetailMessage());
                    orderNumberTxt.putClientProperty("JComponent.outline", "error");
                }
                if ("orderDate".equals(fieldName)) {
                    orderDateTxt.putClientProperty("JComponent.outline", "error");
                    orderDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if ("ndog".equals(fieldName)) {
                    orderNumberTxt.putClientProperty("JComponent.outline", "error");
                    orderNumberTxt.setToolTipText(validationResult.getDetailMessage());
                }
            }
            if ("Experience".equals(validationResult.getStructureName())) {
                addTableHighLights(experienceValidationResultPerRow, getExperienceRow(validationResult.getIdx()), validationResult);
            }
            if ("Money".equals(validationResult.getStructureName())) {
                addTableHighLights(paymentsValidationResultPerRow,
                        getMoneyRow(validationResult.getIdx(), validationResult.getStructureName()), validationResult);
            }
            if ("Payments".equals(validationResult.getStructureName())) {
                final List<Money> sortedMoneyList = moneyService.getSortedMoneyList(pu3.getPayments());

                // Each money entry of the matching Payments is located in the sorted list, whose
                // position is its table row.
                pu3.getPayments()
                        .stream()
                        .filter(payments -> payments.getId().equals(validationResult.getIdx()))
                        .findFirst().map(Payments::getMoney).map(Collection::stream)
                        .orElseGet(Stream::empty)
                        .map(sortedMoneyList::indexOf)
                        .forEach(row -> addTableHighLights(paymentsValidationResultPerRow, row, validationResult));
            }
        }

        // Number renderer for payment columns, carrying the per-row results. Before 2013 it covers
        // model columns 2 to 13, from 2013 columns 2 to 14, as the loops skip column 1 and
        // everything from 14 or 15 up. Example: for 2012, i = 16 passes the first test but is
        // skipped by the second, while i = 13 is rendered.
        NumberCellEditor numberCellEditor = new NumberCellEditor(year, paymentsValidationResultPerRow);
        if (year < 2013) {
            for (int i = 1; i <= 16; i++) {
                if (i >= 16 || i <= 13) {
                    if (i == 1 || i >= 14) {
                        continue;
                    }
                    getColumnByIndex(i).setCellRenderer(numberCellEditor);
                }
            }
        } else {
            for (int i = 1; i <= 18; i++) {
                if (i >= 18 || i <= 14) {
                    if (i == 1 || i >= 15) {
                        continue;
                    }
                    getColumnByIndex(i).setCellRenderer(numberCellEditor);
                }
            }
        }

        // Every visible experience column gets the error renderer with the per-row results.
        ErrorTableRenderer renderer = new ErrorTableRenderer(experienceValidationResultPerRow);
        for (int i = 0; i < experienceTable.getColumnCount(); i++) {
            experienceTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }

        paymentTable.repaint();
        experienceTable.repaint();
    }

    /**
     * Adds a result to the set for its row, creating the set on first use; the return value tells
     * whether the result was new to that row.
     */
    private boolean addTableHighLights(Map<Integer, Set<ValidationResult>> validationResults,
                                       int row,
                                       ValidationResult validationResult) {
        return validationResults.computeIfAbsent(row, v -> new HashSet<>()).add(validationResult);
    }

    /**
     * Finds a payment column by model index; when none matches, a new TableColumn outside the
     * table is returned, so settings made on it never reach the table.
     */
    private TableColumn getColumnByIndex(int index) {
        final TableColumnModel columnModel = paymentTable.getColumnModel();
        Enumeration<TableColumn> tableColumns = columnModel.getColumns();
        while (tableColumns.hasMoreElements()) {
            final TableColumn tableColumn = tableColumns.nextElement();
            if (index == tableColumn.getModelIndex()) {
                return tableColumn;
            }
        }
        return new TableColumn();
    }

    /**
     * Row of the experience entry with the given id in the model's data, or -1 when no entry
     * matches and the data holds no null elements.
     */
    private int getExperienceRow(int id) {
        return pu3ExperienceTableModel
                .getData()
                .indexOf(pu3ExperienceTableModel
                        .getData()
                        .stream()
                        .filter(experience -> experience.getId().equals(id))
                        .findFirst()
                        .orElse(null));
    }

    /**
     * Position of the money entry with the given id in the sorted list, which is its payment table
     * row, or -1 when none matches.
     */
    private int getMoneyRow(int id, String structureName) {
        final List<Money> sortedMoneyList = moneyService.getSortedMoneyList(pu3.getPayments());
        return sortedMoneyList
                .stream()
                .filter(money -> money.getId().equals(id))
                .findFirst()
                .map(sortedMoneyList::indexOf)
                .orElse(-1);
    }

    /**
     * expBtn is shown only when the organization has experience checking on and the category is 01
     * or 07.
     */
    private void showExp() {
        String code = pu3.getCategoryCode().getName();
        if (CurrentOrganizationService.getInstance().getCurrentOrganization().isCheckExp()) {
            expBtn.setVisible("01".equalsIgnoreCase(code) || "07".equalsIgnoreCase(code));
        } else {
            expBtn.setVisible(false);
        }
    }

    /**
     * Disables animation, closes the picker after a choice and makes the given field its editor.
     */
    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        datePicker.setEditor(textField);

        return datePicker;
    }
}
