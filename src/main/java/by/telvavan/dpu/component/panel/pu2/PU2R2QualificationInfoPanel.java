/*
 * Shows and edits one qualification record in a panel: order date and number, assignment date, and
 * either a discharge with a driver class or a qualification category with a civil servant class.
 * The constructor builds the widgets from the position code, copies the record into them, then
 * marks fields named by validation errors. Cancel closes the enclosing window without copying
 * anything back. Accept copies the widgets into the record through updateData, then updates the
 * record in the repository when it has an id or saves it as new otherwise, and closes the window.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.RankDirectoryPanel;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2QualificationRepository;
import by.telvavan.ssf.flk.constants.QualificationCategoryDescription;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import raven.datetime.DatePicker;

public class PU2R2QualificationInfoPanel extends JPanel {

    /**
     * The record is edited in place: setData may clear fields on it, and updateData writes every
     * edited value back to it.
     */
    private final PU2R2Qualification pu2R2Qualification;
    private final PU2R2QualificationRepository repository = new PU2R2QualificationRepository();
    private JTextField hOrderNumber;
    private JTextField civilServantClass;
    private JComboBox<String> workClass;
    private JComboBox<String> discharge;
    private JComboBox<String> category;
    private JFormattedTextField dhOrderDateTxt;
    private JFormattedTextField assignmentDateTxt;
    private DatePicker dhOrderDate;
    private DatePicker assignmentDate;
    /**
     * Expected to hold at least four parts: [0] and [1] form the job code checked against
     * CODES_DRIVERS, [2] is "01" or "02" and picks the discharge or the category branch, and [3]
     * is the discharge entry or the category code.
     */
    private final String[] positionCode;
    /**
     * Both arrays start with null as the empty choice, and stay null when initComponents skips
     * their branch, which setData checks before searching them.
     */
    private String[] dischargeArray;
    private String[] categoryArray;
    /**
     * The leading null is the "no class" entry, so a null selection means nothing is chosen. The
     * stored value is the first character, for example "2 - 2 класс" is stored as "2".
     */
    private static final String[] CLASSES_DRIVERS = {
            null,
            "1 - 1 класс",
            "2 - 2 класс",
            "3 - без класса"
    };

    /**
     * Compared with positionCode[0] + "-" + positionCode[1]; for example "8331" and "001" give
     * "8331-001", which enables the class combo box.
     */
    private static final List<String> CODES_DRIVERS = Arrays.asList(
            "8322-001",
            "8331-001",
            "8332-001");


    /**
     * The order of the three calls matters: setData reads the combo models and arrays built by
     * initComponents, and highlightInvalidFields checks the values that setData placed in the
     * fields.
     */
    public PU2R2QualificationInfoPanel(final String[] positionCode, final PU2R2Qualification pu2R2Qualification,
                                       final Set<ValidationResult> errorSet, final String quarterAndYearPack) {
        this.pu2R2Qualification = pu2R2Qualification;
        this.positionCode = positionCode;
        initComponents(quarterAndYearPack);
        setData();
        highlightInvalidFields(errorSet, positionCode);
    }

    private void setData() {
        // The date strings go into the picker's editor field; a null date leaves the field empty.
        if (pu2R2Qualification.getQualificationCategory().getOrderDate() != null) {
            dhOrderDateTxt.setText(pu2R2Qualification.getQualificationCategory().getOrderDate());
        }
        hOrderNumber.setText(pu2R2Qualification.getQualificationCategory().getOrderNumber());
        if (pu2R2Qualification.getQualificationCategory().getAssignmentDate() != null) {
            assignmentDateTxt.setText(pu2R2Qualification.getQualificationCategory().getAssignmentDate());
        }

        // Discharge is stored as the whole combo entry, so the prefix match finds that same entry;
        // with no stored value or no array the combo shows the empty choice.
        if (positionCode != null && positionCode[2].equals("01")) {
            if (dischargeArray != null && StringUtils.isNotBlank(pu2R2Qualification.getStatesQualificationCategory().getDischarge())) {
                discharge.setSelectedItem(Arrays.stream(dischargeArray)
                        .filter(s -> pu2R2Qualification.getStatesQualificationCategory().getDischarge() != null && s != null && s.startsWith(pu2R2Qualification.getStatesQualificationCategory().getDischarge()))
                        .findFirst().orElse(null));
            } else {
                discharge.setSelectedItem(null);
            }
            // For a "01" position any civil servant class is cleared on the record itself before
            // the text field is filled at the end of this method, so the field then shows nothing.
            if (pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass() != null && !pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass().isEmpty()) {
                pu2R2Qualification.getStatesQualificationCategory().setCivilServantClass(null);
            }
        } else {
            discharge.setSelectedItem(null);
        }

        // Category is stored as one character, so the prefix match picks the description that
        // begins with it; a stored "2" selects the first entry starting with "2".
        if (positionCode != null && positionCode[2].equals("02")) {
            if (categoryArray != null && StringUtils.isNotBlank(pu2R2Qualification.getStatesQualificationCategory().getCategory())) {
                category.setSelectedItem(Arrays.stream(categoryArray)
                        .filter(s -> pu2R2Qualification.getStatesQualificationCategory().getCategory() != null && s != null && s.startsWith(pu2R2Qualification.getStatesQualificationCategory().getCategory()))
                        .findFirst().orElse(null));
            } else {
                category.setSelectedItem(null);
            }
            // A "02" position clears the work class on the record in the same way, so the driver
            // check below finds it blank and empties the class combo.
            if (pu2R2Qualification.getStatesQualificationCategory().getWorkClass() != null && !pu2R2Qualification.getStatesQualificationCategory().getWorkClass().isEmpty()) {
                pu2R2Qualification.getStatesQualificationCategory().setWorkClass(null);
            }


        } else {
            category.setSelectedItem(null);
        }

        // Same job codes as CODES_DRIVERS; the stored one-character class, say "3", selects "3 -
        // без класса", otherwise the combo is cleared. A null positionCode throws
        // NullPointerException here.
        if ((Objects.requireNonNull(positionCode)[0].equals("8322") || positionCode[0].equals("8331") || positionCode[0].equals("8332")) && positionCode[1].equals("001") && StringUtils.isNotBlank(pu2R2Qualification.getStatesQualificationCategory().getWorkClass())) {
            workClass.setSelectedItem(Arrays.stream(CLASSES_DRIVERS)
                    .filter(s -> pu2R2Qualification.getStatesQualificationCategory().getWorkClass() != null && s != null && s.startsWith(pu2R2Qualification.getStatesQualificationCategory().getWorkClass()))
                    .findFirst()
                    .orElse(null));
        } else {
            workClass.setSelectedItem(null);
        }
        civilServantClass.setText(pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass());
    }

    private void updateData() {
        StringBuilder posCode = new StringBuilder();

        for (int i = 0; i < positionCode.length; i++) {
            if (i < positionCode.length - 1) {
                posCode.append(positionCode[i]).append("-");
            } else {
                posCode.append(positionCode[i]);
            }
        }

        // Dates are read from the pickers, not from the text fields, as strings formatted by the
        // picker.
        pu2R2Qualification.getQualificationCategory().setOrderDate(dhOrderDate.getSelectedDateAsString());
        pu2R2Qualification.getQualificationCategory().setOrderNumber(hOrderNumber.getText());
        pu2R2Qualification.getQualificationCategory().setAssignmentDate(assignmentDate.getSelectedDateAsString());

        // Discharge keeps the full entry text, while category and work class keep only the first
        // character, the same form setData matches against.
        if (discharge.getSelectedItem() != null) {
            pu2R2Qualification.getStatesQualificationCategory().setDischarge(String.valueOf(discharge.getSelectedItem()));
        } else {
            pu2R2Qualification.getStatesQualificationCategory().setDischarge(null);
        }

        if (category.getSelectedItem() != null) {
            pu2R2Qualification.getStatesQualificationCategory().setCategory(String.valueOf(category.getSelectedItem()).substring(0, 1));
        } else {
            pu2R2Qualification.getStatesQualificationCategory().setCategory(null);
        }

        if (workClass.getSelectedItem() != null) {
            pu2R2Qualification.getStatesQualificationCategory().setWorkClass(String.valueOf(workClass.getSelectedItem()).substring(0, 1));
        } else {
            pu2R2Qualification.getStatesQualificationCategory().setWorkClass(null);
        }

        // The text field is read as it is, so an empty field gives an empty string rather than
        // null.
        pu2R2Qualification.getStatesQualificationCategory().setCivilServantClass(civilServantClass.getText());

    }

    private void initComponents(final String quarterAndYearPack) {

        // Every selector starts disabled and the civil servant class starts read-only; only the
        // branch below, for a complete position code, turns the matching ones on.
        this.dhOrderDateTxt = new JFormattedTextField();
        this.assignmentDateTxt = new JFormattedTextField();
        this.hOrderNumber = new UpperCaseTextField();
        this.dhOrderDate = createDatePicker(dhOrderDateTxt);
        this.assignmentDate = createDatePicker(assignmentDateTxt);
        this.discharge = new JComboBox<>();
        this.discharge.setEnabled(false);
        this.category = new JComboBox<>();
        this.category.setEnabled(false);
        this.workClass = new JComboBox<>();
        this.workClass.setEnabled(false);
        this.civilServantClass = new UpperCaseTextField();
        this.civilServantClass.setEditable(false);

        // Runs only when every part of the position code is non-blank; otherwise the combo boxes
        // keep empty models and stay disabled.
        if (positionCode != null && Arrays.stream(positionCode).noneMatch(s -> s.trim().isEmpty())) {
            // The discharge combo gets the empty choice plus the one entry from the position code,
            // even for "02" positions, where it stays disabled.
            dischargeArray = new String[]{null, positionCode[3]};
            discharge.setModel(new DefaultComboBoxModel<>(dischargeArray));
            if (positionCode[2].equals("01")) {
                discharge.setEnabled(true);
                workClass.setModel(new DefaultComboBoxModel<>(CLASSES_DRIVERS));
                // The class list is filled for every "01" position but can only be changed for the
                // job codes in CODES_DRIVERS.
                workClass.setEnabled(CODES_DRIVERS.contains(positionCode[0] + "-" + positionCode[1]));
            } else if (positionCode[2].equals("02")) {
                List<String> strings = Collections.singletonList(positionCode[3]);
                // Keeps the descriptions whose code equals positionCode[3]; at least one must
                // match, because the first is taken next as the single non-empty choice.
                categoryArray = Arrays.stream(QualificationCategoryDescription.values())
                        .filter(qualificationCategoryDescription -> strings.contains(qualificationCategoryDescription.getCode()))
                        .map(QualificationCategoryDescription::getDescription)
                        .toArray(String[]::new);
                String cat = categoryArray[0];
                categoryArray = new String[]{null, cat};
                category.setModel(new DefaultComboBoxModel<>(categoryArray));
                category.setEnabled(true);
                civilServantClass.setEditable(positionCode[2].equals("02"));
                // A click opens the rank directory for the pack's quarter and year in a modal
                // dialog, then copies the code of the chosen rank, if any, into the field; with no
                // rank chosen the text stays unchanged.
                civilServantClass.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        if (civilServantClass.isEditable()) {
                            final RankDirectoryPanel rankDirectoryPanel = new RankDirectoryPanel(quarterAndYearPack);
                            new ModalDialog("Классы госслужащего", rankDirectoryPanel);
                            if (rankDirectoryPanel.getSelected() != null) {
                                civilServantClass.setText(rankDirectoryPanel.getSelected().getCode());
                            }
                        }
                    }
                });
            }
        }

        final JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
        final JButton saveBtn = new JButton("Принять", DpuIcon.ACCEPT_16);

        // Closes the enclosing window without copying the widgets back; the record keeps only what
        // setData already changed on it.
        cancelBtn.addActionListener(o -> {
            SwingUtilities.getWindowAncestor(this).dispose();
        });
        // The widgets are copied into the record first so the repository receives the edited
        // values; a non-null id marks a record that is already stored.
        saveBtn.addActionListener(o -> {
            updateData();
            if (pu2R2Qualification.getId() != null) {
                repository.update(pu2R2Qualification);
            } else {
                repository.save(pu2R2Qualification);
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        });
        final JPanel hirePanel = new JPanel(new MigLayout("fill,wrap 2"));
        hirePanel.setBorder(BorderFactory.createTitledBorder(""));
        hirePanel.add(new JLabel("Дата присвоения:"), "");
        hirePanel.add(assignmentDateTxt, "w 120::,growx");
        hirePanel.add(new JLabel("Дата приказа:"), "");
        hirePanel.add(dhOrderDateTxt, "w 120::,growx");
        hirePanel.add(new JLabel("Номер приказа:"), "");
        hirePanel.add(hOrderNumber, "growx");
        final JPanel classesPanel = new JPanel(new MigLayout("fill"));
        classesPanel.setBorder(BorderFactory.createTitledBorder(""));
        classesPanel.add(new JLabel("Разряд:"), "");
        classesPanel.add(discharge, "");
        classesPanel.add(new JLabel("Класс:"), "");
        classesPanel.add(workClass, "wrap");
        classesPanel.add(new JLabel("<html>Квалификационная категория:</html>"), "span 2");
        classesPanel.add(category, "growx,span 2,wrap");
        classesPanel.add(new JLabel("<html>Класс гос. гр. служащего (квалификац. класс, классный чин, дип. ранг):</html>"), "span 2");
        classesPanel.add(civilServantClass, "growx,span 2");
        // The row constraints let the first row, holding both framed panels, grow, while the
        // button row keeps its preferred height.
        this.setLayout(new MigLayout("fill", "", "[grow][]"));
        this.add(hirePanel, "grow");
        this.add(classesPanel, "grow,wrap");
        this.add(cancelBtn, "split 2,span,right");
        this.add(saveBtn, "");
    }

    private void highlightInvalidFields(final Set<ValidationResult> errorSet, final String[] positionCode) {
        // With no errors the method returns before any outline is reset, so the fields keep their
        // default look.
        if (errorSet == null || CollectionUtils.isEmpty(errorSet)) {
            return;
        }
        // Outlines are reset only for the four text-based fields; the combo boxes never get an
        // outline.
        assignmentDateTxt.putClientProperty("JComponent.outline", "");
        hOrderNumber.putClientProperty("JComponent.outline", "");
        dhOrderDateTxt.putClientProperty("JComponent.outline", "");
        civilServantClass.putClientProperty("JComponent.outline", "");
        // Each result is matched by its error constant; when several results set the same field's
        // tooltip, the one iterated last wins.
        for (final ValidationResult validationResult : errorSet) {
            if (validationResult.getError().equals(by.telvavan.ssf.flk.Error.PU2_S2_3_ALL_FIELDS_REQUIRED)) {
                // The required-fields error marks only fields that are still empty, and the civil
                // servant class counts only for "02" positions.
                if (assignmentDate.getSelectedDate() == null) {
                    assignmentDateTxt.putClientProperty("JComponent.outline", "error");
                    assignmentDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(hOrderNumber.getText())) {
                    hOrderNumber.putClientProperty("JComponent.outline", "error");
                    hOrderNumber.setToolTipText(validationResult.getDetailMessage());
                }
                if (dhOrderDate.getSelectedDate() == null) {
                    dhOrderDateTxt.putClientProperty("JComponent.outline", "error");
                    dhOrderDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (positionCode[2].equals("02") && StringUtils.isBlank(civilServantClass.getText())) {
                    civilServantClass.putClientProperty("JComponent.outline", "error");
                    civilServantClass.setToolTipText(validationResult.getDetailMessage());
                }
                // A null selection is the "no class" entry. The work class gets only a tooltip, not an
                // outline.
                if (positionCode[2].equals("01") && (positionCode[0].equals("8322") || positionCode[0].equals("8331") || positionCode[0].equals("8332")) && positionCode[1].equals("001") && workClass.getSelectedItem() == null) {
                    workClass.setToolTipText(validationResult.getDetailMessage());
                }

            } else if (validationResult.getError().equals(by.telvavan.ssf.flk.Error.PU2_S2_3_HIRE_DATA_IN_NOT_PERIOD)) {
                // Both date range errors mark the assignment date field, whatever it currently
                // holds.
                assignmentDateTxt.putClientProperty("JComponent.outline", "error");
                assignmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(by.telvavan.ssf.flk.Error.PU2_S2_3_HIRE_DATE_GREATER_TODAY)) {
                assignmentDateTxt.putClientProperty("JComponent.outline", "error");
                assignmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(by.telvavan.ssf.flk.Error.PU2_S2_3_HIRE_ORDER_DATE_DATE_GREATER_TODAY)) {
                dhOrderDateTxt.putClientProperty("JComponent.outline", "error");
                dhOrderDateTxt.setToolTipText(validationResult.getDetailMessage());
            }
        }
    }

    private DatePicker createDatePicker(final JFormattedTextField textField) {
        // Dates after today cannot be picked, and the picker closes once a date is chosen; the
        // given text field becomes its editor, which is how setData and highlightInvalidFields
        // reach the dates.
        final DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setValidationOnNull(true);
        datePicker.setCloseAfterSelected(true);
        datePicker.setDateSelectionAble(date -> !date.isAfter(LocalDate.now()));
        datePicker.setEditor(textField);
        return datePicker;
    }

}
