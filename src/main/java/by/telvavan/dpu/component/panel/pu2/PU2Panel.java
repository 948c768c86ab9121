/*
 * Edits one PU2 record: the insurance number and name fields at the top, tabs with the record's
 * section tables chosen by package period, subtype and status, and buttons to validate, cancel or
 * save. The constructor builds the components, copies the record into the fields, then outlines
 * fields and table cells named in errorSet. Validate writes the field text back into the record,
 * wraps it in a one-record package that copies the parent package's year, quarter, type and
 * subtype, runs ValidationService on it and refreshes the highlighting. Save rejects an insurance
 * number already used by another record of the parent package, otherwise persists the record and
 * closes the window.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.table.pu2.HireDismissInfoTable;
import by.telvavan.dpu.component.table.pu2.PU2R2Table;
import by.telvavan.dpu.component.table.pu2.PartTimeInfoTable;
import by.telvavan.dpu.component.table.pu2.PositionOrderInfoTable;
import by.telvavan.dpu.component.table.util.ErrorTableRenderer;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.service.validation.ValidationService;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Save and cancel both dispose the window that holds this panel, so it must be shown inside one.
 */
public class PU2Panel extends JPanel {

    private JTextField insuranceNumber;
    private JTextField lastName;
    private JTextField firstName;
    private JTextField middleName;
    /**
     * The record under edit; updateData writes the trimmed field text into it before each
     * validation and save.
     */
    private final PU2 pu2;
    private HireDismissInfoTable hireDismissInfoTable;
    private PU2R2Table pu2R2Table;
    private final PU2Repository pu2Repository = new PU2Repository();
    /**
     * True when the record was created just for this dialog, so cancel must delete it from the
     * repository and from the parent package.
     */
    private final boolean isFresh;
    /**
     * Null means no highlighting at all, while an empty set clears every outline. Tabs built in
     * initComponents keep the set current at that time, since validate reassigns this field and
     * only highlightInvalidFields reads the new one.
     */
    private Set<ValidationResult> errorSet;
    private InsuredPersonsDirectoryPanel insuredPersonsDirectoryPanel;
    /**
     * Parent package: it supplies the period and type for validation and tab layout, the status
     * for child panels and the record list used by the duplicate check.
     */
    private final AbstractPackage<PU2> secondPuPack;


    public PU2Panel(PU2 pu2, boolean isFresh, AbstractPackage<PU2> secondPuPack) {
        // With no error set, nothing is highlighted until the first validation.
        this(pu2, isFresh, secondPuPack, null);
    }

    public PU2Panel(PU2 pu2, boolean isFresh, AbstractPackage<PU2> secondPuPack, Set<ValidationResult> errorSet) {
        this.pu2 = pu2;
        this.isFresh = isFresh;
        this.secondPuPack = secondPuPack;
        this.errorSet = errorSet;
        // initComponents must run first, since setData and highlightInvalidFields use the fields
        // it creates.
        initComponents();
        setData();
        highlightInvalidFields();
    }

    private void setData() {
        insuranceNumber.setText(pu2.getInsuranceNumber());
        lastName.setText(pu2.getLastName());
        firstName.setText(pu2.getFirstName());
        middleName.setText(pu2.getMiddleName());
    }

    private void updateData() {
        pu2.setInsuranceNumber(insuranceNumber.getText().trim());
        pu2.setLastName(lastName.getText().trim());
        pu2.setFirstName(firstName.getText().trim());
        pu2.setMiddleName(middleName.getText().trim());
    }

    private void initComponents() {
        insuredPersonsDirectoryPanel = new InsuredPersonsDirectoryPanel();
        final JButton validateBtn = new JButton("Проверить", DpuIcon.CONTROL_16);
        validateBtn.addActionListener(o -> {
            // A package holding only this record limits validation to it, while period-dependent
            // checks still see the parent's year and quarter.
            AbstractPackage<PU2> abstractPackage = new AbstractPackage<>();
            abstractPackage.setYear(secondPuPack.getYear());
            abstractPackage.setQuarter(secondPuPack.getQuarter());
            abstractPackage.setPackageSubtype(secondPuPack.getPackageSubtype());
            abstractPackage.setPackageType(secondPuPack.getPackageType());

            // Without this step the validator would check the values loaded at open time, not the
            // edited text.
            updateData();
            abstractPackage.setData(Collections.singletonList(pu2));

            Map<Object, Set<ValidationResult>> validationResultMap =
                    ValidationService.getInstance().validate(abstractPackage, null);
            if (validationResultMap != null && validationResultMap.size() > 0) {
                // Any non-empty result map counts as failure; the errors for this record are
                // looked up by its id.
                errorSet = validationResultMap.get(pu2.getId());

                new ModalDialog("Ошибка",
                        new ValidationResultPanel(null, Collections.singletonMap(pu2.toString(),
                                errorSet), null));
            } else {
                DpuDialog.showInfoDialog("Проверка", "Запись не содержит ошибок");
                // An empty set rather than null, so highlightInvalidFields clears the old outlines
                // instead of returning early.
                errorSet = new HashSet<>();
            }
            highlightInvalidFields();
        });


        PartTimeInfoTable partTimeInfoTable = new PartTimeInfoTable(pu2.getPartTimeInfo());
        pu2R2Table = new PU2R2Table(pu2.getPu2R2List());
        PositionOrderInfoTable positionOrderInfoTable = new PositionOrderInfoTable(pu2.getPositionOrderInfo());

        positionOrderInfoTable.getColumnModel().getColumn(0).setMinWidth(95);
        partTimeInfoTable.getColumnModel().getColumn(0).setMinWidth(95);

        // Column 0 and column 3 of the period table are fixed at 100 and 80 pixels by setting
        // equal min and max widths.
        pu2R2Table.getColumnModel().getColumn(0).setMaxWidth(100);
        pu2R2Table.getColumnModel().getColumn(0).setMinWidth(100);
        pu2R2Table.getColumnModel().getColumn(3).setMaxWidth(80);
        pu2R2Table.getColumnModel().getColumn(3).setMinWidth(80);

        hireDismissInfoTable = new HireDismissInfoTable(pu2.getHireDismissInfo());

        insuranceNumber = new UpperCaseTextField(true, 14);
        // The hand cursor marks the field as clickable; a click opens the insured persons
        // directory.
        insuranceNumber.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        lastName = new UpperCaseTextField(50);

        firstName = new UpperCaseTextField(50);

        middleName = new UpperCaseTextField(50);

        JTabbedPane tabs = new JTabbedPane();

        insuranceNumber.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                new ModalDialog("Справочник застрахованных лиц", insuredPersonsDirectoryPanel);

                // The selection is read right after the dialog is constructed, so this relies on
                // the dialog blocking until it closes; with no selection the fields stay as they
                // were.
                if (insuredPersonsDirectoryPanel.getInsuredPerson() != null) {
                    insuranceNumber.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getInsuranceNumber());
                    firstName.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getFirstName());
                    lastName.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getLastName());
                    middleName.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getMiddleName());
                    revalidate();
                }
            }
        });

        // Packages from the third quarter of 2019 onward use the second form layout
        PU2Case pu2Case;
        // Example: year 2019 quarter 3 gives CASE_TWO, 2019 quarter 2 gives CASE_ONE, 2020 quarter
        // 1 gives CASE_TWO.
        if ((secondPuPack.getYear() == 2019 && secondPuPack.getQuarter() > 2) || secondPuPack.getYear() > 2019) {
            pu2Case = PU2Case.CASE_TWO;
        } else {
            pu2Case = PU2Case.CASE_ONE;
        }

        // A cancelling package shows no tabs at all, only the person fields and buttons.
        if (PackageSubtype.CANCEL != secondPuPack.getPackageSubtype()) {
            final HireDismissInfoMainPanel hireDismissInfoMainPanel = new HireDismissInfoMainPanel(hireDismissInfoTable,
                    pu2Case, pu2, errorSet, secondPuPack.getStatus());
            tabs.addTab("Раздел 1. Прием/увольнение", hireDismissInfoMainPanel);
            tabs.setIconAt(0, DpuIcon.TREATMENT);

            // If the record has no position-order and no part-time rows, or the package is not yet
            // PACKAGED, section 2 is the period table, shown only for CASE_TWO; otherwise the
            // position-order and part-time tabs are shown instead.
            if ((pu2.getPositionOrderInfo().isEmpty() && pu2.getPartTimeInfo().isEmpty()) ||
                    !secondPuPack.getStatus().equals("PACKAGED")) {
                if (pu2Case.equals(PU2Case.CASE_TWO)) {
                    // Example: quarter 3 of 2019 gives "3-2019".
                    String date = secondPuPack.getQuarter() + "-" + secondPuPack.getYear();
                    PU2R2MainPanel pu2R2MainPanel =
                            new PU2R2MainPanel(pu2R2Table, pu2, errorSet, secondPuPack.getStatus(), date);
                    tabs.addTab("Раздел 2. Сведения о периодах работы по должности (профессии)", pu2R2MainPanel);
                    // Tab indexes follow the order of addTab calls, so icons must be set right
                    // after each tab is added.
                    tabs.setIconAt(1, DpuIcon.PROFILES_16);
                }
            } else {

                PositionOrderInfoMainPanel positionOrderInfoMainPanel =
                        new PositionOrderInfoMainPanel(positionOrderInfoTable, pu2, errorSet, secondPuPack.getStatus());
                tabs.addTab("Раздел 2. Должность (профессия)/квалификация (разряд)", positionOrderInfoMainPanel);
                tabs.setIconAt(1, DpuIcon.PROFILES_16);

                PartTimeInfoMainPanel partTimeInfoMainPanel =
                        new PartTimeInfoMainPanel(partTimeInfoTable, pu2, errorSet, secondPuPack.getStatus());
                tabs.addTab("Раздел 3. Внутреннее совместительство", partTimeInfoMainPanel);
                tabs.setIconAt(2, DpuIcon.PAYROLL);

            }
        } else {
            tabs.setVisible(false);
        }

        JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);

        // Four labels fill the first row, then wrap puts the four fields beneath them in matching
        // columns.
        JPanel panelPerson = new JPanel(new MigLayout("fill", "[]10[]"));
        panelPerson.add(new JLabel("Страховой номер:"), "");
        panelPerson.add(new JLabel("Фамилия:"), "");
        panelPerson.add(new JLabel("Имя:"), "");
        panelPerson.add(new JLabel("Отчество:"), "wrap");

        panelPerson.add(insuranceNumber, "growx");
        panelPerson.add(lastName, "growx");
        panelPerson.add(firstName, "growx");
        panelPerson.add(middleName, "growx");

        saveBtn.addActionListener(o -> {
            updateData();

            // A duplicate is another record (different id) whose trimmed insurance number equals
            // this one; blank numbers on either side never count, and the record itself is skipped
            // by the id test.
            if (secondPuPack.getData().stream()
                    .anyMatch(secondPuData ->
                            (StringUtils.isNotBlank(secondPuData.getInsuranceNumber())
                                    && StringUtils.isNotBlank(pu2.getInsuranceNumber())
                                    && secondPuData.getInsuranceNumber().trim().equals(pu2.getInsuranceNumber().trim()))
                                    && !secondPuData.getId().equals(pu2.getId())))
                DpuDialog.error(String.format("Запись для %s уже существует в пачке", pu2.getInsuranceNumber()));
            else {
                pu2Repository.update(pu2);
                // Inside the lambda, this is the panel, so its own window is closed.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        });

        // A freshly created record is discarded when editing is cancelled
        cancelBtn.addActionListener(o -> {
            if (isFresh) {
                // Removal from the repository, from the parent list and clearing the id keep the
                // record from reappearing anywhere after cancel.
                pu2Repository.delete(pu2);
                secondPuPack.getData().remove(pu2);
                pu2.setId(null);
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        JPanel panelButton = new JPanel();
        panelButton.setLayout(new MigLayout("insets 0,fill", ""));
        panelButton.add(validateBtn, "split 3,span,right");
        panelButton.add(cancelBtn, "");
        panelButton.add(saveBtn, "");

        // Three rows: person fields, the growing tabs, then the button bar.
        setLayout(new MigLayout("wrap 1,fill", "[grow]", "[][grow][]"));
        add(panelPerson, "grow");
        add(tabs, "grow");
        add(panelButton, "grow");

        setPreferredSize(new Dimension(800, 450));
    }

    /**
     * Each call first resets all four field outlines and tooltips, then reapplies them from
     * errorSet, so errors fixed since the last validation disappear. If one field has several
     * errors, the tooltip shows the one met last in the set's iteration order.
     */
    private void highlightInvalidFields() {
        if (errorSet == null) {
            return;
        }

        insuranceNumber.putClientProperty(FlatClientProperties.OUTLINE, "");
        firstName.putClientProperty(FlatClientProperties.OUTLINE, "");
        lastName.putClientProperty(FlatClientProperties.OUTLINE, "");
        middleName.putClientProperty(FlatClientProperties.OUTLINE, "");
        insuranceNumber.setToolTipText(null);
        firstName.setToolTipText(null);
        lastName.setToolTipText(null);
        middleName.setToolTipText(null);

        Map<Integer, Set<ValidationResult>> validationResultHD = new HashMap<>();
        Map<Integer, Set<ValidationResult>> validationResultPO = new HashMap<>();

        for (ValidationResult result : errorSet) {
            switch (result.getError()) {
                case PU2_INSURANCE_NUMBER_IS_WRONG:
                case PU2_INSURANCE_NUMBER_IS_EMPTY:
                    insuranceNumber.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    insuranceNumber.setToolTipText(result.getDetailMessage());
                    break;
                case PU2_INSURANCE_FIRST_NAME_IS_EMPTY:
                case PU2_INSURANCE_FIRST_NAME_IS_WRONG:
                    firstName.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    firstName.setToolTipText(result.getDetailMessage());
                    break;
                case PU2_INSURANCE_LAST_NAME_IS_EMPTY:
                case PU2_INSURANCE_LAST_NAME_IS_WRONG:
                    lastName.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    lastName.setToolTipText(result.getDetailMessage());
                    break;
                case PU2_INSURANCE_MIDDLE_NAME_IS_WRONG:
                    middleName.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    middleName.setToolTipText(result.getDetailMessage());
                    break;
            }
            // Error names with prefix PU2_S1 belong to the hire/dismiss table and PU2_S2 to the
            // period table, grouped by jdx, the row index the renderer marks.
            if (result.getError().name().startsWith("PU2_S1")) {
                validationResultHD.computeIfAbsent(result.getJdx(), v -> new HashSet<>()).add(result);
            } else if (result.getError().name().startsWith("PU2_S2")) {
                validationResultPO.computeIfAbsent(result.getJdx(), v -> new HashSet<>()).add(result);
            }
        }

        // A new renderer is installed on every column each call, replacing the previous error map.
        for (int i = 0; i < hireDismissInfoTable.getColumnCount(); i++) {
            hireDismissInfoTable.getColumnModel().getColumn(i).
                    setCellRenderer(new ErrorTableRenderer(validationResultHD));
        }
        hireDismissInfoTable.repaint();

        for (int i = 0; i < pu2R2Table.getColumnCount(); i++) {
            pu2R2Table.getColumnModel().getColumn(i).
                    setCellRenderer(new ErrorTableRenderer(validationResultPO));
        }
        pu2R2Table.repaint();
    }

}
