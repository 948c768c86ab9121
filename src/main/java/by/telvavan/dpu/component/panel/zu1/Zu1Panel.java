/*
 * Swing form that edits one Zu1 record in place. Each constructor builds the widgets, then setData
 * copies the record into them. fillData copies the widget state back into the same object before
 * both validation and saving. Radio-button listeners enable, disable and clear dependent fields,
 * so the record's code fields stay consistent with one another. Validation runs the record through
 * ValidationService inside the supplied package, and highlightInvalidFields marks the widgets
 * named by the returned error codes. Saving persists through Zu1RepositoryImpl and then closes the
 * window that holds the panel.
 */
package by.telvavan.dpu.component.panel.zu1;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.JTextFieldLmt;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.pack.zu1.Zu1Repository;
import by.telvavan.dpu.database.repository.pack.zu1.impl.Zu1RepositoryImpl;
import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.validation.ValidationService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import raven.datetime.DatePicker;

import static by.telvavan.ssf.flk.Error.*;

public class Zu1Panel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(Zu1Panel.class);
    /**
     * The two error codes whose messages are joined into the txtUnpf tooltip;
     * highlightInvalidFields filters the error list against this list.
     */
    private static final List<Error> NKPLR_ERRORS = Arrays.asList(ZU1_NKPLR_IS_WRONG, NKPLR_EQUAL_UNPF_ERROR);
    /**
     * Edited in place by fillData. After a successful save it is replaced by the object the
     * repository returns.
     */
    private Zu1 salary;
    /**
     * When null, highlightInvalidFields does nothing. The second constructor leaves it null;
     * validateAction replaces it after each run.
     */
    private Set<ValidationResult> validationResults;
    /**
     * Used only as a carrier for validation: validateAction replaces its data with a one-element
     * list holding the current record.
     */
    private final AbstractPackage<Zu1> zu1AbstractPackage;
    private JPanel panelInsurCert, documentType, panelDisability, panelPeriodOfDisability, signOfTemporaryDisability,
            panelEmploymentRelationship, panelContract, signOfAssignmentTemporary;
    private UpperCaseTextField txtIls, txtLastName, txtFirstName, txtMiddleName, txtUnpf;
    private JTextField txtNumMed, txtNdog;
    private DatePicker dpFromMed, dpToMed, dpDdog, dpFromIns;
    private JFormattedTextField txtFromMed, txtToMed, txtDdog, txtFromIns;
    private JCheckBox requestUnpf;
    private JRadioButton rbOriginalType, rbCancelType, tempDisabilityRB, pregAndBirtRB, rbEmpContract,
            rbCivLabContract, rbMainPlaceOfWork, rbPartTimeChild, rbPartTime;

    /**
     * Order matters here: the widgets must exist before setData writes into them. Highlighting
     * runs last because it reads the requestUnpf and txtUnpf state that setData establishes.
     */
    public Zu1Panel(Zu1 salary, Set<ValidationResult> validationResults, AbstractPackage<Zu1> pack) {
        this.zu1AbstractPackage = pack;
        this.validationResults = validationResults;
        this.salary = salary;
        initComponents();
        setData();
        highlightInvalidFields();
    }

    /**
     * Same as the other constructor but with no initial highlighting, since there are no
     * validation results yet.
     */
    public Zu1Panel(Zu1 salary, AbstractPackage<Zu1> pack) {
        this.zu1AbstractPackage = pack;
        this.salary = salary;
        initComponents();
        setData();
    }


    /**
     * Listeners created here may refer to widgets built further down, such as tempDisabilityRB or
     * txtUnpf. That works because the lambdas read the fields only when a user action fires, after
     * construction is complete.
     */
    private void initComponents() {
        txtDdog = new JFormattedTextField();
        dpDdog = createDatePicker(txtDdog);
        txtFromIns = new JFormattedTextField();
        dpFromIns = createDatePicker(txtFromIns);
        txtFromMed = new JFormattedTextField();
        dpFromMed = createDatePicker(txtFromMed);
        txtToMed = new JFormattedTextField();
        dpToMed = createDatePicker(txtToMed);
        JButton btnValidate = new JButton("Проверить", DpuIcon.CONTROL_16);
        btnValidate.addActionListener(o -> validateAction());

        // The hand cursor marks this field as clickable: a click opens the insured-persons
        // directory (see the listener below).
        txtIls = new UpperCaseTextField(true, 14);
        txtIls.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        txtLastName = new UpperCaseTextField(50);
        // This client property asks the look and feel to draw a clear button inside the field; the
        // same property is used on the other editable text fields.
        txtLastName.putClientProperty("JTextField.showClearButton", true);
        txtFirstName = new UpperCaseTextField(50);
        txtFirstName.putClientProperty("JTextField.showClearButton", true);
        txtMiddleName = new UpperCaseTextField(50);
        txtMiddleName.putClientProperty("JTextField.showClearButton", true);

        panelInsurCert = new JPanel(new MigLayout("wrap 2,fill", "[][grow]"));
        panelInsurCert.setBorder(BorderFactory.createTitledBorder("Страховое свидетельство"));
        panelInsurCert.add(new JLabel("Страховой номер:"), "");
        panelInsurCert.add(txtIls, "growx");
        panelInsurCert.add(new JLabel("Фамилия:"), "");
        panelInsurCert.add(txtLastName, "growx");
        panelInsurCert.add(new JLabel("Имя:"), "");
        panelInsurCert.add(txtFirstName, "growx");
        panelInsurCert.add(new JLabel("Отчество:"), "");
        panelInsurCert.add(txtMiddleName, "growx");
        // Opens the directory in a modal dialog and then reads the chosen person. If
        // getInsuredPerson returns null, all four fields keep their text; otherwise the number and
        // the three name parts are overwritten together.
        txtIls.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (txtIls.isEnabled()) {
                    InsuredPersonsDirectoryPanel insuredPersonsDirectoryPanel = new InsuredPersonsDirectoryPanel();
                    new ModalDialog("Справочник застрахованных лиц", insuredPersonsDirectoryPanel);
                    InsuredPerson insuredPerson = insuredPersonsDirectoryPanel.getInsuredPerson();
                    if (insuredPerson != null) {
                        txtIls.setText(insuredPerson.getInsuranceNumber());
                        txtLastName.setText(insuredPerson.getLastName());
                        txtFirstName.setText(insuredPerson.getFirstName());
                        txtMiddleName.setText(insuredPerson.getMiddleName());
                    }
                }
            }
        });

        // Undoes what cancellingAction disabled. rbPartTime is re-enabled only while the
        // employment-contract button is selected, which keeps the same rule the other listeners
        // apply.
        rbOriginalType = new JRadioButton("исходная");
        rbOriginalType.addActionListener(o -> {
            dpFromIns.setEnabled(true);
            dpFromMed.setEnabled(true);
            dpToMed.setEnabled(true);
            txtFromIns.setEnabled(true);
            txtFromMed.setEnabled(true);
            txtToMed.setEnabled(true);
            tempDisabilityRB.setEnabled(true);
            pregAndBirtRB.setEnabled(true);
            rbMainPlaceOfWork.setEnabled(true);
            rbPartTimeChild.setEnabled(true);
            rbPartTime.setEnabled(rbEmpContract.isSelected());
            repaintPanel();
        });
        rbCancelType = new JRadioButton("отменяющая");
        // Clears and locks the date fields and the choice of part-time sign; see cancellingAction.
        rbCancelType.addActionListener(o -> {
            cancellingAction();
            repaintPanel();
        });
        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(rbOriginalType);
        typeGroup.add(rbCancelType);

        requestUnpf = new JCheckBox("запрос по реорганизованному УНПФ");
        // When checked, the field is enabled and outlined as an error while it has no text. When
        // unchecked, the text is cleared, so fillData then stores an empty value, and the field is
        // disabled with its outline removed.
        requestUnpf.addActionListener(o -> {
            boolean isRequestedUnpf = requestUnpf.isSelected();
            if (isRequestedUnpf) {
                txtUnpf.setEnabled(isRequestedUnpf);
                if (!StringUtils.hasText(txtUnpf.getText())) {
                    txtUnpf.putClientProperty("JComponent.outline", "error");
                } else {
                    txtUnpf.putClientProperty("JComponent.outline", "");
                }
            } else {
                txtUnpf.setText(null);
                txtUnpf.setEnabled(false);
                txtUnpf.putClientProperty("JComponent.outline", "");
            }
        });
        txtUnpf = new UpperCaseTextField(9);
        txtUnpf.putClientProperty("JTextField.showClearButton", true);
        // Clearing through the button leaves the field empty, so it is outlined as an error
        // straight away, the same way the checkbox listener marks an empty field.
        txtUnpf.putClientProperty("JTextField.clearCallback", (Runnable) () -> {
            txtUnpf.setText(null);
            txtUnpf.putClientProperty("JComponent.outline", "error");
        });

        txtNumMed = new JTextFieldLmt(10);
        txtNumMed.putClientProperty("JTextField.showClearButton", true);
        panelDisability = new JPanel(new MigLayout("wrap 2,fill", "[grow][]"));
        panelDisability.setBorder(BorderFactory.createTitledBorder("Листок нетрудоспособности"));
        panelDisability.add(new JLabel("Серия и номер:"), "");
        panelDisability.add(txtNumMed, "growx");
        panelDisability.add(new JLabel("Дата начала случая:"), "");
        panelDisability.add(txtFromIns, "growx,w :120:");

        panelPeriodOfDisability = new JPanel(new MigLayout("wrap 2,fill", "[grow][]"));
        panelPeriodOfDisability.setBorder(BorderFactory.createTitledBorder("Период нетрудоспособности"));
        panelPeriodOfDisability.add(new JLabel("Дата начала:"), "");
        panelPeriodOfDisability.add(txtFromMed, "growx,w :120:");
        panelPeriodOfDisability.add(new JLabel("Дата окончания:"), "");
        panelPeriodOfDisability.add(txtToMed, "growx,w :120:");

        signOfTemporaryDisability = new JPanel(new MigLayout("fill", "[grow]"));
        signOfTemporaryDisability
                .setBorder(BorderFactory.createTitledBorder("Признак временной нетрудоспособности"));
        tempDisabilityRB = new JRadioButton("временная нетрудоспособность");
        pregAndBirtRB = new JRadioButton("беременность и роды");
        ButtonGroup perDisGroup = new ButtonGroup();
        perDisGroup.add(tempDisabilityRB);
        perDisGroup.add(pregAndBirtRB);
        signOfTemporaryDisability.add(tempDisabilityRB, "growx");
        signOfTemporaryDisability.add(pregAndBirtRB, "growx");

        panelEmploymentRelationship = new JPanel(new MigLayout("fill", "[grow][grow]"));
        panelEmploymentRelationship.setBorder(BorderFactory.createTitledBorder("Признак трудовых отношений"));
        rbEmpContract = new JRadioButton("трудовой договор");
        // Choosing an employment contract empties and disables the contract date and number; see
        // empContractAction.
        rbEmpContract.addActionListener(o -> {
            empContractAction();
            repaintPanel();
        });
        rbCivLabContract = new JRadioButton("гражданско-правовой договор");
        // A civil contract needs the contract fields, so they are enabled. In original mode
        // rbPartTime is disabled, because that option is allowed only with an employment contract.
        rbCivLabContract.addActionListener(o -> {
            txtDdog.setEnabled(true);
            txtNdog.setEnabled(true);
            if (rbOriginalType.isSelected()) {
                rbPartTime.setEnabled(false);
            }
            repaintPanel();
        });
        ButtonGroup signTempDisGroup = new ButtonGroup();
        signTempDisGroup.add(rbEmpContract);
        signTempDisGroup.add(rbCivLabContract);
        panelEmploymentRelationship.add(rbEmpContract, "wrap");
        panelEmploymentRelationship.add(rbCivLabContract, "");

        panelContract = new JPanel(new MigLayout("wrap 2,fill", "[grow][]"));
        panelContract.setBorder(BorderFactory.createTitledBorder("Договор"));
        txtNdog = new JTextFieldLmt(20);
        txtNdog.putClientProperty("JTextField.showClearButton", true);
        panelContract.add(new JLabel("Дата:"), "");
        panelContract.add(txtDdog, "w :120:");
        panelContract.add(new JLabel("Номер:"), "");
        panelContract.add(txtNdog, "growx");

        rbMainPlaceOfWork = new JRadioButton("по основному месту работы");
        // Restores everything partTimeChildAction locked. The contract fields and rbPartTime
        // follow whichever contract button is currently selected.
        rbMainPlaceOfWork.addActionListener(o -> {
            tempDisabilityRB.setEnabled(true);
            pregAndBirtRB.setEnabled(true);
            rbEmpContract.setEnabled(true);
            rbCivLabContract.setEnabled(true);
            txtDdog.setEnabled(rbCivLabContract.isSelected());
            txtNdog.setEnabled(rbCivLabContract.isSelected());
            rbPartTime.setEnabled(rbEmpContract.isSelected());
            repaintPanel();
        });
        rbPartTimeChild = new JRadioButton("по совместительству (ДЕТИ по основному)");
        // Forces an employment contract and locks both contract buttons; see partTimeChildAction.
        rbPartTimeChild.addActionListener(o -> {
            partTimeChildAction();
            repaintPanel();
        });
        rbPartTime = new JRadioButton("по совместительству (нет основного)");
        // Selecting this option changes no other widget; only a relayout is needed.
        rbPartTime.addActionListener(o -> repaintPanel());
        ButtonGroup signEmpRelGroup = new ButtonGroup();
        signEmpRelGroup.add(rbMainPlaceOfWork);
        signEmpRelGroup.add(rbPartTimeChild);
        signEmpRelGroup.add(rbPartTime);

        signOfAssignmentTemporary = new JPanel(new MigLayout("fill"));
        signOfAssignmentTemporary.setBorder(
                BorderFactory.createTitledBorder(
                        "Признак назначения пособия по временной нетрудоспособности по совместительству"));
        signOfAssignmentTemporary.add(rbMainPlaceOfWork, "");
        signOfAssignmentTemporary.add(rbPartTimeChild, "");
        signOfAssignmentTemporary.add(rbPartTime, "");


        documentType = new JPanel(new MigLayout("fill"));
        documentType.setBorder(BorderFactory.createTitledBorder("Тип документа"));
        documentType.add(rbOriginalType, "wrap");
        documentType.add(rbCancelType, "wrap");
        documentType.add(requestUnpf, "");
        documentType.add(txtUnpf, "w 120::,right");

        JButton btnSave = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        // Before fillData, the ILS text passes through StringDpuUtils.toLatin so the converted
        // value is what gets stored. A null id means a new record, so save is used; otherwise
        // update is used. In both cases salary takes the returned object. Any exception shows an
        // error dialog and leaves the window open with the user's input intact.
        btnSave.addActionListener(o -> {
            try {
                txtIls.setText(StringDpuUtils.toLatin(txtIls.getText()));
                fillData();
                Zu1Repository repository = new Zu1RepositoryImpl();
                if (salary.getId() == null) {
                    salary = repository.save(salary);
                } else {
                    salary = repository.update(salary);
                }
                SwingUtilities.getWindowAncestor(this).dispose();
            } catch (Exception e) {
                DpuDialog.error("Возникла ошибка при сохранении!", e);
            }
        });

        JButton btnCancel = new JButton("Отменить", DpuIcon.CANCEL_16);
        // Closes without calling fillData. Values already copied into salary by an earlier
        // validation run stay in that object.
        btnCancel.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        // Rows are built in pairs, and "wrap" ends each row. The two radio panels use "span" to
        // take a full row each.
        setLayout(new MigLayout("fill"));
        add(panelInsurCert, "grow");
        add(documentType, "grow,wrap");

        add(panelDisability, "grow");
        add(panelPeriodOfDisability, "grow,wrap");

        add(signOfTemporaryDisability, "grow,span");
        add(panelEmploymentRelationship, "grow");
        add(panelContract, "grow,wrap");
        add(signOfAssignmentTemporary, "grow,span");

        // "split 3" puts the three buttons in one cell, right-aligned on the last row.
        add(btnValidate, "split 3,span,right");
        add(btnCancel, "");
        add(btnSave, "");
    }

    /**
     * empContractAction runs first, because calling setSelected does not fire the employment
     * button's ActionListener. Then both contract buttons are disabled, so the relationship stays
     * fixed at employment contract until another part-time option is chosen.
     */
    private void partTimeChildAction() {
        empContractAction();
        rbEmpContract.setSelected(true);
        rbEmpContract.setEnabled(false);
        rbCivLabContract.setEnabled(false);
    }

    /**
     * The picker's selection is cleared along with the text so the picker does not hold the old
     * date. Outlines are reset because a disabled, empty field should not show a stale error.
     * rbPartTime becomes available only for original-type documents.
     */
    private void empContractAction() {
        txtDdog.setText(null);
        txtNdog.setText(null);
        dpDdog.clearSelectedDate();
        txtDdog.putClientProperty("JComponent.outline", "");
        txtNdog.putClientProperty("JComponent.outline", "");
        txtDdog.setEnabled(false);
        txtNdog.setEnabled(false);
        rbPartTime.setEnabled(rbOriginalType.isSelected());
    }

    /**
     * Called after enabling or selection changes so the layout and painting reflect the new state.
     */
    private void repaintPanel() {
        revalidate();
        repaint();
    }

    private void validateAction() {
        // fillData runs first so validation sees what is on screen, not the values last loaded
        // into the record.
        fillData();
        List<Zu1> zu1List = new ArrayList<>();
        zu1List.add(salary);
        zu1AbstractPackage.setData(zu1List);
        // The result map is keyed per record. An empty map means no errors.
        Map<Object, Set<ValidationResult>> validationResultMap = ValidationService.getInstance().validate(zu1AbstractPackage, null);
        log.debug("ошибок после валидации: {}", validationResultMap.size());
        if (!validationResultMap.isEmpty()) {
            // The key is getUnique() for an unsaved record (id null) and the numeric id once
            // saved. For example, a saved record with id 42 is looked up with the boxed Integer
            // 42. If the map has no entry under that key, validationResults becomes null and
            // highlightInvalidFields returns without changing any marks.
            String salaryHead = null;
            int salaryId = 0;
            if (salary.getId() == null) {
                salaryHead = salary.getUnique();
            } else {
                salaryId = salary.getId();
            }
            log.debug("Проверяем запрос сведений на среднюю ЗП: " + (salaryHead == null ? salaryId : salaryHead));
            validationResults = validationResultMap.get(salaryHead == null ? salaryId : salaryHead);
            new ModalDialog("Ошибка", new ValidationResultPanel(null, Collections.singletonMap(salary.getUnique(),
                    validationResults), null));
        } else {
            DpuDialog.showInfoDialog("Проверка", "Запись не содержит ошибок");
            // An empty set, not null, so highlightInvalidFields still runs and clears every
            // earlier mark.
            validationResults = new HashSet<>();
        }
        highlightInvalidFields();
    }

    /**
     * setSelected does not fire ActionListeners, so the enabling rules are applied explicitly here
     * through empContractAction and cancellingAction. The document type is handled last, because
     * cancellingAction overrides the part-time selection and clears the dates loaded above.
     */
    private void setData() {
        txtIls.setText(salary.getIls());
        txtLastName.setText(salary.getFzl());
        txtFirstName.setText(salary.getIzl());
        txtMiddleName.setText(salary.getOzl());
        txtNumMed.setText(salary.getNumMed());
        txtFromIns.setText(salary.getDfromIns());
        txtFromMed.setText(salary.getDfromMed());
        txtToMed.setText(salary.getDtoMed());
        txtDdog.setText(salary.getDdog());
        // The flag is stored as a string: only exactly "true" counts as checked, and anything
        // else, including null, leaves txtUnpf disabled and not filled from the record.
        boolean isRequestedUnpf = "true".equals(salary.getRequestUnpf());
        requestUnpf.setSelected(isRequestedUnpf);
        if (isRequestedUnpf) {
            txtUnpf.setText(salary.getUnpf());
        } else {
            txtUnpf.setEnabled(false);
        }

        // A null prMed or 1 selects temporary disability; any other value, for example 2, selects
        // the other option.
        Integer prMed = salary.getPrMed();
        if (prMed != null && 1 != prMed) {
            pregAndBirtRB.setSelected(true);
            tempDisabilityRB.setSelected(false);
        } else {
            tempDisabilityRB.setSelected(true);
            pregAndBirtRB.setSelected(false);
        }

        Integer prRel = salary.getPrRel();
        // A null prRel or 1 means employment contract; any other value, such as the 3 written by
        // getPrRel, means civil contract and loads the contract date and number.
        if (prRel != null && 1 != prRel) {
            rbCivLabContract.setSelected(true);
            rbEmpContract.setSelected(false);
            txtDdog.setEnabled(true);
            txtNdog.setEnabled(true);
            txtDdog.setText(salary.getDdog());
            txtNdog.setText(salary.getNdog());
        } else {
            rbEmpContract.setSelected(true);
            rbCivLabContract.setSelected(false);
            empContractAction();
        }

        Integer prJoin = salary.getPrJoin();
        // A null prJoin or 0 selects the main-place option, 1 selects rbPartTimeChild, and any
        // other value, such as 2, selects rbPartTime.
        if (prJoin != null && 0 != prJoin) {
            if (1 == prJoin) {
                rbMainPlaceOfWork.setSelected(false);
                rbPartTimeChild.setSelected(true);
                rbPartTime.setSelected(false);
            } else {
                rbMainPlaceOfWork.setSelected(false);
                rbPartTimeChild.setSelected(false);
                rbPartTime.setSelected(true);
            }
        } else {
            rbMainPlaceOfWork.setSelected(true);
            rbPartTimeChild.setSelected(false);
            rbPartTime.setSelected(false);
        }

        int type = salary.getType();
        // 1 is the original type. Any other value is treated as cancelling, which clears and
        // disables the dates and the sign fields.
        if (1 == type) {
            rbOriginalType.setSelected(true);
            rbCancelType.setSelected(false);
            rbPartTime.setEnabled(rbEmpContract.isSelected());
        } else {
            rbOriginalType.setSelected(false);
            rbCancelType.setSelected(true);
            cancellingAction();
        }
    }

    /**
     * Clears each date in both its picker and its text field, then disables it. The part-time sign
     * is forced to the main-place option, so getPrJoin returns 0. Both contract buttons are
     * re-enabled, which undoes the lock set by partTimeChildAction.
     */
    private void cancellingAction() {
        dpFromIns.clearSelectedDate();
        txtFromIns.setText(null);
        txtFromIns.setEnabled(false);

        dpFromMed.clearSelectedDate();
        txtFromMed.setText(null);
        txtFromMed.setEnabled(false);

        dpToMed.clearSelectedDate();
        txtToMed.setText(null);
        txtToMed.setEnabled(false);

        tempDisabilityRB.setEnabled(false);
        pregAndBirtRB.setEnabled(false);
        rbMainPlaceOfWork.setEnabled(false);
        rbPartTime.setEnabled(false);
        rbPartTimeChild.setEnabled(false);
        rbMainPlaceOfWork.setSelected(true);
        rbPartTimeChild.setSelected(false);
        rbPartTime.setSelected(false);
        rbEmpContract.setEnabled(true);
        rbCivLabContract.setEnabled(true);
    }

    private void highlightInvalidFields() {
        // Null means no validation has produced results yet, so the current marks are left
        // untouched.
        if (validationResults == null) {
            return;
        }
        // Each block below either sets or resets its field's outline and tooltip. That way a
        // repeat run after the user corrects input removes stale marks.
        List<Error> errorList = validationResults.stream()
                .map(ValidationResult::getError)
                .collect(Collectors.toList());
        //страховой номер
        if (errorList.contains(ZU1_CLN_ERROR)) {
            txtIls.putClientProperty("JComponent.outline", "error");
            txtIls.setToolTipText(ZU1_CLN_ERROR.getMsg());
        } else {
            txtIls.putClientProperty("JComponent.outline", "");
            txtIls.setToolTipText(null);
        }
        // The UNPF block below tests this same condition too, so an empty required UNPF ends up
        // outlined either way.
        if (requestUnpf.isSelected() && !StringUtils.hasText(txtUnpf.getText())) {
            txtUnpf.putClientProperty("JComponent.outline", "error");
        }

        //unpf
        if (errorList.contains(ZU1_NKPLR_IS_WRONG) || errorList.contains(NKPLR_EQUAL_UNPF_ERROR) ||
                (requestUnpf.isSelected() && !StringUtils.hasText(txtUnpf.getText()))) {
            txtUnpf.putClientProperty("JComponent.outline", "error");
            txtUnpf.setToolTipText(errorList.stream()
                    .filter(NKPLR_ERRORS::contains)
                    .map(Error::getMsg)
                    .collect(Collectors.joining(", ")));
        } else {
            txtUnpf.putClientProperty("JComponent.outline", "");
            txtUnpf.setToolTipText(null);
        }

        //фамилия
        if (errorList.contains(ZU1_LAST_NAME_ERROR)) {
            txtLastName.putClientProperty("JComponent.outline", "error");
            txtLastName.setToolTipText(ZU1_LAST_NAME_ERROR.getMsg());
        } else {
            txtLastName.putClientProperty("JComponent.outline", "");
            txtLastName.setToolTipText(null);
        }
        //имя
        if (errorList.contains(ZU1_FIRST_NAME_ERROR)) {
            txtFirstName.putClientProperty("JComponent.outline", "error");
            txtFirstName.setToolTipText(ZU1_FIRST_NAME_ERROR.getMsg());
        } else {
            txtFirstName.putClientProperty("JComponent.outline", "");
            txtFirstName.setToolTipText(null);
        }

        //номер листка нетрудоспособности
        if (errorList.contains(ZU1_LIST_NUMBER_ERROR)) {
            txtNumMed.putClientProperty("JComponent.outline", "error");
            txtNumMed.setToolTipText(ZU1_LIST_NUMBER_ERROR.getMsg());
        } else {
            txtNumMed.putClientProperty("JComponent.outline", "");
            txtNumMed.setToolTipText(null);
        }
        //дата листа
        if (errorList.contains(ZU1_LIST_DATE_ERROR) ||
                errorList.contains(ZU1_LIST_DATE_BEFORE_START_DATE) ||
                errorList.contains(ZU1_LIST_DATE_AFTER_CURRENT_DATE)) {
            txtFromIns.putClientProperty("JComponent.outline", "error");
            txtFromIns.setToolTipText(ZU1_LIST_DATE_ERROR.getMsg());
        } else {
            txtFromIns.putClientProperty("JComponent.outline", "");
            txtFromIns.setToolTipText(null);
        }
        //дата начала периода нетрудоспособности

        if (errorList.contains(ZU1_DATE_START_ERROR) ||
                errorList.contains(ZU1_DATE_START_BEFORE_START_DATE) ||
                errorList.contains(ZU1_DATE_START_AFTER_CURRENT_DATE)) {
            txtFromMed.putClientProperty("JComponent.outline", "error");
            txtFromMed.setToolTipText(ZU1_DATE_START_ERROR.getMsg());
        } else {
            txtFromMed.putClientProperty("JComponent.outline", "");
            txtFromMed.setToolTipText(null);
        }

        //дата конца периода нетрудоспособности
        if (errorList.contains(ZU1_DATE_END_ERROR) ||
                errorList.contains(ZU1_DATE_END_BEFORE_START_DATE)) {
            txtToMed.putClientProperty("JComponent.outline", "error");
            txtToMed.setToolTipText(ZU1_DATE_END_ERROR.getMsg());
        } else {
            txtToMed.putClientProperty("JComponent.outline", "");
            txtToMed.setToolTipText(null);
        }

        //temporary disability
        if (errorList.contains(ZU1_TEMP_DISABILITY_ERROR)) {
            tempDisabilityRB.setToolTipText(ZU1_TEMP_DISABILITY_ERROR.getMsg());
            pregAndBirtRB.setToolTipText(ZU1_TEMP_DISABILITY_ERROR.getMsg());
        } else {
            tempDisabilityRB.setToolTipText(null);
            pregAndBirtRB.setToolTipText(null);
        }

        //emp rel
        if (errorList.contains(ZU1_SIGN_OF_EMP_RELATIONSHIP_ERROR)) {
            rbEmpContract.setBackground(Color.PINK);
            rbEmpContract.setToolTipText(ZU1_SIGN_OF_EMP_RELATIONSHIP_ERROR.getMsg());
            rbCivLabContract.setBackground(Color.PINK);
            rbCivLabContract.setToolTipText(ZU1_SIGN_OF_EMP_RELATIONSHIP_ERROR.getMsg());
        } else {
            rbEmpContract.setBackground(UIManager.getColor("RadioButton.background"));
            rbEmpContract.setToolTipText(null);
            rbCivLabContract.setBackground(UIManager.getColor("RadioButton.background"));
            rbCivLabContract.setToolTipText(null);
        }

        //joining a job
        if (errorList.contains(ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR)) {
            rbMainPlaceOfWork.setBackground(Color.PINK);
            rbMainPlaceOfWork.setToolTipText(ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR.getMsg());
            rbPartTimeChild.setBackground(Color.PINK);
            rbPartTimeChild.setToolTipText(ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR.getMsg());
            rbPartTime.setBackground(Color.PINK);
            rbPartTime.setToolTipText(ZU1_INDICATION_OF_ASSIGMENT_ALLOWANCE_ERROR.getMsg());
        } else {
            rbMainPlaceOfWork.setBackground(UIManager.getColor("RadioButton.background"));
            rbMainPlaceOfWork.setToolTipText(null);
            rbPartTimeChild.setBackground(UIManager.getColor("RadioButton.background"));
            rbPartTimeChild.setToolTipText(null);
            rbPartTime.setBackground(UIManager.getColor("RadioButton.background"));
            rbPartTime.setToolTipText(null);
        }

        //Document data
        if (errorList.contains(ZU1_DOCUMENT_NUMBER_ERROR)) {
            txtNdog.putClientProperty("JComponent.outline", "error");
            txtNdog.setToolTipText(ZU1_DOCUMENT_NUMBER_ERROR.getMsg());
        } else {
            txtNdog.putClientProperty("JComponent.outline", "");
            txtNdog.setToolTipText(null);
        }

        // Same outline and tooltip handling as the text fields above, applied to the contract
        // date.
        if (errorList.contains(ZU1_DOCUMENT_DATE_ERROR)) {
            txtDdog.putClientProperty("JComponent.outline", "error");
            txtDdog.setToolTipText(ZU1_DOCUMENT_DATE_ERROR.getMsg());
        } else {
            txtDdog.putClientProperty("JComponent.outline", "");
            txtDdog.setToolTipText(null);
        }

    }

    /**
     * Writes every widget back into salary. The ILS text is stored in two properties. Dates pass
     * through getDateTextOrNull so blank fields become null. The UNPF flag is written as "true" or
     * "false", which setData reads back.
     */
    private void fillData() {
        String cln = txtIls.getText();
        salary.setType(getType());
        salary.setIls(cln);
        salary.setInsuranceNumber(cln);
        salary.setFzl(txtLastName.getText());
        salary.setIzl(txtFirstName.getText());
        salary.setOzl(txtMiddleName.getText());
        salary.setNumMed(txtNumMed.getText());
        salary.setDfromIns(getDateTextOrNull(txtFromIns));
        salary.setDfromMed(getDateTextOrNull(txtFromMed));
        salary.setDtoMed(getDateTextOrNull(txtToMed));
        salary.setPrMed(getPrMed());
        salary.setPrRel(getPrRel());
        salary.setPrJoin(getPrJoin());
        salary.setDdog(getDateTextOrNull(txtDdog));
        salary.setNdog(txtNdog.getText());
        salary.setRequestUnpf(String.valueOf(requestUnpf.isSelected()));
        salary.setUnpf(txtUnpf.getText());
    }

    /**
     * 1 for original and 2 otherwise. setData treats every value other than 1 as cancelling, so 2
     * round-trips.
     */
    private int getType() {
        return rbOriginalType.isSelected() ? 1 : 2;
    }

    /**
     * 1 for temporary disability and 2 otherwise, matching setData's rule that any value other
     * than 1 selects the other option.
     */
    private Integer getPrMed() {
        return tempDisabilityRB.isSelected() ? 1 : 2;
    }

    /**
     * 1 for employment contract and 3 for civil contract. setData maps every value other than 1 to
     * civil, so 3 round-trips.
     */
    private Integer getPrRel() {
        return rbEmpContract.isSelected() ? 1 : 3;
    }

    /**
     * 0 for main place, 1 for rbPartTimeChild and 2 when neither is selected. These are the same
     * three cases setData decodes.
     */
    private Integer getPrJoin() {
        if (rbMainPlaceOfWork.isSelected()) {
            return 0;
        } else if (rbPartTimeChild.isSelected()) {
            return 1;
        }
        return 2;
    }

    /**
     * The picker uses the given formatted field as its editor, so the picker and the text share
     * one value. That is why the clearing methods reset both.
     */
    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        datePicker.setEditor(textField);
        return datePicker;
    }

    /**
     * "--/--/----" is the text a blank date field shows. It is treated like null or empty text and
     * returned as null, so an unfilled date is never stored as that mask.
     */
    private String getDateTextOrNull(JFormattedTextField dateField) {
        String dateText = dateField.getText();
        return (dateText == null || "--/--/----".equals(dateText) || "".equals(dateText)) ?
                null :
                dateText;
    }

}
