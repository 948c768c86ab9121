/*
 * Swing form for viewing and editing a single PU1 record that belongs to a package. The
 * constructor builds all widgets and listeners in initComponents, copies the record into them with
 * setData, and can outline fields named in earlier validation results. The three subtype radio
 * buttons pick which sub-panels are shown; switching subtype clears some panels, writes the
 * widgets back into the record with fillData, closes the window and opens a fresh PU1Panel on the
 * same record. The validate button checks a one-record copy of the package, and the save button
 * stores the record through PU1Repository and closes the window. The shared record field is read
 * by setData, written by fillData and replaced after a save.
 */
package by.telvavan.dpu.component.panel.pu1;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.panel.directory.CountryDirectoryPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.JTextFieldLimit;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.service.validation.ValidationService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import raven.datetime.DatePicker;


/**
 * Panel for one PU1 record. The pu1 field holds the data between the widgets and the outside:
 * setData fills the widgets from it, and fillData writes them back. It must be placed inside a
 * window, because the save and subtype-change paths dispose of that window.
 */
@Slf4j
public class PU1Panel extends JPanel {
    /**
     * The record being edited. fillData overwrites its fields from the widgets, setData may clear
     * some of its fields for the chosen subtype, and after a save it is replaced by whatever the
     * repository returns.
     */
    private PU1 pu1;
    /**
     * A single country picker is shared by the citizenship and birthplace-country fields. Each
     * listener calls clear() before opening it, so a country chosen for one field does not show up
     * as the selection for the other.
     */
    private final CountryDirectoryPanel countryDirectoryPanel;

    private JComboBox<String> personalSexCbx;
    private JPanel panelInsurance, panelPersonal, panelDocument, panelBirthday, panelResidence;
    private JRadioButton registrationRadioButton, changeRadioButton, recoveryRadioButton;

    /**
     * Name of the subtype the panel currently shows. setData sets it from the record type, and
     * changeRadioButtton compares a button's action command with it so that clicking the button
     * that is already selected does nothing. It stays empty if the record has no type or an
     * unhandled type number.
     */
    private String currentPackageSubtype = "";


    /**
     * Fields are grouped by prefix, matching the panels they are placed in: insurance*, personal*,
     * doc*, birthplace* and residence*. setData writes each one, and fillData reads each one back,
     * including those on hidden panels.
     */
    private UpperCaseTextField personalFirstNameTxt, personalLastNameTxt,
            docPersonalNumbberTxt, docIssuedByTxt,
            docNumberTxt, docSerialTxt,
            birthplaceCountryTxt, birthplaceDistrictTxt,
            birthplaceCityTxt, insuranceLastNameTxt,
            birthplaceRegionTxt, residenceHomePhoneTxt,
            residenceWorkPhoneTxt, residencePostalCodeTxt,
            residenceAddressTxt, insuranceFirstNameTxt,
            insuranceMiddleNameTxt, personalCitizenshipTxt,
            personalMiddleNameTxt, insuranceNumberTxt;

    /**
     * These date text fields are the editors of the pickers declared below. setData writes the
     * stored date string into the text field, but fillData reads the date back through the
     * picker's getSelectedDateAsString rather than from the text.
     */
    private JFormattedTextField personalBirthdayTxt, insuranceBirthdayTxt, docIssueDateTxt;

    private DatePicker personalBirthdayDp, insuranceBirthdayDp, docIssueDateDp;

    /**
     * The package this record belongs to. The validate button copies its year, quarter, subtype
     * and type, and changePanelType passes it unchanged to the reopened panel.
     */
    private final AbstractPackage<PU1> pu1Package;



    /**
     * The widgets must exist before setData writes into them, and highlighting runs last so the
     * outlines apply to the loaded values. A null result set leaves every field without an
     * outline.
     */
    public PU1Panel(PU1 pu1, Set<ValidationResult> validationResults, AbstractPackage<PU1> pu1Package) {
        this.pu1Package = pu1Package;
        this.pu1 = pu1;
        this.countryDirectoryPanel = new CountryDirectoryPanel();
        initComponents();
        setData(pu1);
        highlightInvalidFields(validationResults);
    }

    /**
     * Same as the other constructor, but nothing is highlighted.
     */
    public PU1Panel(PU1 pu1, AbstractPackage<PU1> pu1Package) {
        this.pu1Package = pu1Package;
        this.pu1 = pu1;
        this.countryDirectoryPanel = new CountryDirectoryPanel();
        initComponents();
        setData(pu1);
    }

    /**
     * Creates every widget, wires the listeners and lays out the sub-panels. The visibility of the
     * sub-panels is decided later in setData, not here.
     */
    private void initComponents() {

        registrationRadioButton = new JRadioButton(PackageSubtype.REGISTRATION.getName());
        // No action command is set on these buttons, so Swing reports each button's text (the
        // subtype name) as its action command. That is the value changeRadioButtton compares with
        // currentPackageSubtype.
        registrationRadioButton.addActionListener(ae -> changeRadioButtton(ae));

        changeRadioButton = new JRadioButton(PackageSubtype.CHANGE.getName());
        changeRadioButton.addActionListener(ae -> changeRadioButtton(ae));

        recoveryRadioButton = new JRadioButton(PackageSubtype.RECOVERY.getName());
        recoveryRadioButton.addActionListener(ae -> changeRadioButtton(ae));

        // The group keeps at most one button selected, so getType returns the text of a single
        // subtype or null.
        ButtonGroup radios = new ButtonGroup();
        radios.add(registrationRadioButton);
        radios.add(recoveryRadioButton);
        radios.add(changeRadioButton);

        insuranceLastNameTxt = new UpperCaseTextField(50);
        insuranceBirthdayTxt = new JFormattedTextField();
        insuranceBirthdayDp = createDatePicker(insuranceBirthdayTxt);
        insuranceFirstNameTxt = new UpperCaseTextField(50);
        insuranceMiddleNameTxt = new UpperCaseTextField(50);
        insuranceNumberTxt = new UpperCaseTextField(true, 14);
        // Clicking an enabled insurance-number field opens the insured-persons directory. The
        // chosen person is read as soon as the ModalDialog constructor returns.
        insuranceNumberTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (insuranceNumberTxt.isEnabled()) {
                    InsuredPersonsDirectoryPanel insuredPersonsDirectoryPanel = new InsuredPersonsDirectoryPanel();
                    new ModalDialog("Справочник застрахованных лиц", insuredPersonsDirectoryPanel);
                    // If no person is picked, the four insurance fields keep their current text.
                    // If a person is picked, the number and all three name parts are overwritten
                    // together.
                    if (insuredPersonsDirectoryPanel.getInsuredPerson() != null) {
                        insuranceNumberTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getInsuranceNumber());
                        insuranceFirstNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getFirstName());
                        insuranceLastNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getLastName());
                        insuranceMiddleNameTxt.setText(insuredPersonsDirectoryPanel.getInsuredPerson().getMiddleName());
                    }
                }

            }
        });
        personalBirthdayTxt = new JFormattedTextField();
        personalBirthdayDp = createDatePicker(personalBirthdayTxt);
        personalCitizenshipTxt = new UpperCaseTextField(90);
        personalCitizenshipTxt.setPreferredSize(new Dimension(200, 24));
        personalCitizenshipTxt.setEditable(false);//не дать возможность редактировать текст из справочника
        personalCitizenshipTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Citizenship is chosen only from the country directory, because the field is not
        // editable. The field shows the country name, while fillData later turns that name back
        // into a country code.
        personalCitizenshipTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (personalCitizenshipTxt.isEnabled()) {
                    // The serial is cleared only once a country is chosen, so closing the picker
                    // without a choice leaves the serial as it was.
                    countryDirectoryPanel.clear();
                    new ModalDialog("Справочник стран", countryDirectoryPanel);
                    if (countryDirectoryPanel.getCountry() != null) {
                        // A chosen country always blanks the serial. The serial is disabled when
                        // the country name is exactly "БЕЛАРУСЬ" and enabled for any other
                        // country.
                        docSerialTxt.setText("");
                        docSerialTxt.setEnabled(!"БЕЛАРУСЬ".equals(countryDirectoryPanel.getCountry().getName()));
                        personalCitizenshipTxt.setText(countryDirectoryPanel.getCountry().getName());
                        personalCitizenshipTxt.setToolTipText(countryDirectoryPanel.getCountry().getName());
                        personalCitizenshipTxt.setCaretPosition(0);
                        // The document-number limit changes only for registration, which is taken
                        // either from the record's stored type or from the selected radio button's
                        // text. For other subtypes the current limit stays as it is.
                        if (PackageSubtype.REGISTRATION.equals(pu1.getType()) || "Регистрация".equals(getType())) {
                            // For example, picking "БЕЛАРУСЬ" during registration reinstalls the
                            // number field with a limit of 9. Picking any other country reinstalls
                            // it with a limit of 20 and puts back the serial held in the record,
                            // replacing the blank set just above.
                            if ("БЕЛАРУСЬ".equals(countryDirectoryPanel.getCountry().getName())) {
                                docSerialTxt.setText("");
                                setDocNumber(9);//серия не заполняется, номер не более 9 символов
                            } else {
                                docSerialTxt.setText(pu1.getDocSerial());
                                setDocNumber(20);//номер не более 20 символов
                            }
                        }
                    }
                }
            }
        });
        personalFirstNameTxt = new UpperCaseTextField(50);
        personalLastNameTxt = new UpperCaseTextField(50);
        personalMiddleNameTxt = new UpperCaseTextField(50);

        personalSexCbx = new JComboBox<>();
        // The empty first entry means "not set". fillData stores "" for it, and for the other
        // entries it stores the first letter in upper case, so "Мужской" becomes "М".
        personalSexCbx.setModel(new DefaultComboBoxModel<>(new String[]{"", "Мужской", "Женский"}));


        docPersonalNumbberTxt = new UpperCaseTextField(true, 14);
        docIssuedByTxt = new UpperCaseTextField(56);
        docIssueDateTxt = new JFormattedTextField();
        docIssueDateDp = createDatePicker(docIssueDateTxt);
        docNumberTxt = new UpperCaseTextField(true, 20);
        docSerialTxt = new UpperCaseTextField(true, 10);
        birthplaceCountryTxt = new UpperCaseTextField(70);
        birthplaceCountryTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Unlike citizenship, this field stays editable, so a name can also be typed by hand. The
        // picker opens on every click without checking whether the field is enabled, and it writes
        // only the name, not a code.
        birthplaceCountryTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                countryDirectoryPanel.clear();
                new ModalDialog("Справочник стран", countryDirectoryPanel);
                if (countryDirectoryPanel.getCountry() != null) {
                    birthplaceCountryTxt.setText(countryDirectoryPanel.getCountry().getName());
                    birthplaceCountryTxt.setToolTipText(countryDirectoryPanel.getCountry().getName());
                    birthplaceCountryTxt.setCaretPosition(0);
                }
            }
        });
        birthplaceDistrictTxt = new UpperCaseTextField(70);
        birthplaceCityTxt = new UpperCaseTextField(70);
        birthplaceRegionTxt = new UpperCaseTextField(70);
        residenceHomePhoneTxt = new UpperCaseTextField(15);
        residenceWorkPhoneTxt = new UpperCaseTextField(15);
        residencePostalCodeTxt = new UpperCaseTextField(6);
        residenceAddressTxt = new UpperCaseTextField(84);


        // The top strip holds the three subtype buttons, placed left, centre and right.
        JPanel panelTypeForm = new JPanel(new MigLayout("fill"));
        panelTypeForm.setBorder(BorderFactory.createTitledBorder("Тип формы"));
        panelTypeForm.add(registrationRadioButton, "");
        panelTypeForm.add(changeRadioButton, "center");
        panelTypeForm.add(recoveryRadioButton, "right");

        // The insurance block has two rows: number and date first, then the three name parts. The
        // wrap after the date field starts the second row.
        panelInsurance = new JPanel(new MigLayout("fill", ""));
        panelInsurance.setBorder(BorderFactory.createTitledBorder("Сведения из выданного свидетельства"));
        panelInsurance.add(new JLabel("Страховой номер:"), "");
        panelInsurance.add(insuranceNumberTxt, "w 120:120:,growx");
        panelInsurance.add(new JLabel("Дата рождения:"), "right");
        panelInsurance.add(insuranceBirthdayTxt, "w 120:120:,growx,wrap");


        panelInsurance.add(new JLabel("Фамилия:"), "");
        panelInsurance.add(insuranceLastNameTxt, "growx");
        panelInsurance.add(new JLabel("Имя:"), "right");
        panelInsurance.add(insuranceFirstNameTxt, "growx");
        panelInsurance.add(new JLabel("Отчество:"), "right");
        panelInsurance.add(insuranceMiddleNameTxt, "growx");

        // "wrap 2" with a growing second column gives label and field pairs, one pair per row. The
        // document, birthplace and residence panels below use the same layout.
        panelPersonal = new JPanel(new MigLayout("fill,wrap 2", "[][grow]"));
        panelPersonal.setBorder(BorderFactory.createTitledBorder("Личная информация"));
        panelPersonal.add(new JLabel("Гражданство:"), "");
        panelPersonal.add(personalCitizenshipTxt, "growx");

        panelPersonal.add(new JLabel("Фамилия:"), "");
        panelPersonal.add(personalLastNameTxt, "growx");
        panelPersonal.add(new JLabel("Имя:"), "");
        panelPersonal.add(personalFirstNameTxt, "growx");
        panelPersonal.add(new JLabel("Отчество:"), "");
        panelPersonal.add(personalMiddleNameTxt, "growx");
        panelPersonal.add(new JLabel("Дата рождения:"), "");
        panelPersonal.add(personalBirthdayTxt, "w 120::");
        panelPersonal.add(new JLabel("Пол:"), "");
        panelPersonal.add(personalSexCbx, "");

        panelDocument = new JPanel(new MigLayout("fill,wrap 2", "[][grow]"));
        panelDocument.setBorder(BorderFactory.createTitledBorder("Данные документа, удостоверяющего личность"));
        panelDocument.add(new JLabel("Серия:"), "");
        panelDocument.add(docSerialTxt, "growx");
        panelDocument.add(new JLabel("Номер:"), "");
        panelDocument.add(docNumberTxt, "growx");
        panelDocument.add(new JLabel("Дата выдачи:"), "");
        panelDocument.add(docIssueDateTxt, "growx");
        panelDocument.add(new JLabel("Идентификационный номер:"), "");
        panelDocument.add(docPersonalNumbberTxt, "w 120::,growx");
        panelDocument.add(new JLabel("Кем выдан:"), "");
        panelDocument.add(docIssuedByTxt, "growx");

        panelBirthday = new JPanel(new MigLayout("fill,wrap 2", "[][grow]"));
        panelBirthday.setBorder(BorderFactory.createTitledBorder("Место рождения"));
        panelBirthday.add(new JLabel("Страна:"), "");
        panelBirthday.add(birthplaceCountryTxt, "growx");
        panelBirthday.add(new JLabel("Область:"), "");
        panelBirthday.add(birthplaceDistrictTxt, "growx");
        panelBirthday.add(new JLabel("Район:"), "");
        panelBirthday.add(birthplaceRegionTxt, "growx");
        panelBirthday.add(new JLabel("Нас. пункт:"), "");
        panelBirthday.add(birthplaceCityTxt, "growx");

        panelResidence = new JPanel(new MigLayout("fill,wrap 2", "[][grow]"));
        panelResidence.setBorder(BorderFactory.createTitledBorder("Место жительства"));
        panelResidence.add(new JLabel("Адрес:"), "");
        panelResidence.add(residenceAddressTxt, "growx");
        panelResidence.add(new JLabel("Индекс:"), "");
        panelResidence.add(residencePostalCodeTxt, "growx");
        panelResidence.add(new JLabel("Тел. домашний:"), "");
        panelResidence.add(residenceHomePhoneTxt, "growx");
        panelResidence.add(new JLabel("Тел. рабочий:"), "");
        panelResidence.add(residenceWorkPhoneTxt, "growx");

        JButton validateBtn = new JButton("Проверить", DpuIcon.CONTROL_16);
        // Validation runs on a throwaway package rather than on pu1Package, so only this single
        // record is checked, under the same year, quarter, subtype and type.
        validateBtn.addActionListener(o -> {
            log.trace("push validateBtn");
            AbstractPackage<PU1> abstractPackage = new AbstractPackage<>();
            abstractPackage.setYear(pu1Package.getYear());
            abstractPackage.setQuarter(pu1Package.getQuarter());
            abstractPackage.setPackageSubtype(pu1Package.getPackageSubtype());
            abstractPackage.setPackageType(pu1Package.getPackageType());
            // The record must reflect what is on screen before validation, so the widgets are
            // written back into it first. This also means pressing validate changes the record
            // even if it is never saved.
            fillData();
            abstractPackage.setData(Collections.singletonList(pu1));
            Map<Object, Set<ValidationResult>> validationResultMap = ValidationService.getInstance().validate(abstractPackage,null);

            //получаем id из записи. если null присваиваем значение toString - сам объект
            Object resultKey =pu1.getId() == null ? pu1.toString(): pu1.getId();
            // An empty set is the default so that, when there are no errors,
            // highlightInvalidFields still runs and clears the outlines from any earlier check.
            Set<ValidationResult> validationResults = new HashSet<>();
            // Only a non-empty result set stored under this record's key counts as failure.
            // Results stored under any other key do not affect this form.
            if (validationResultMap.size() > 0 && CollectionUtils.isNotEmpty(validationResultMap.get(resultKey))) {
                validationResults = validationResultMap.get(resultKey);
                highlightInvalidFields(validationResults);
                // The error dialog keys the results by the record's toString, even when the record
                // has an id.
                new ModalDialog("Ошибка", new ValidationResultPanel(null, Collections.singletonMap(pu1.toString(), validationResults), null));
            } else {
                highlightInvalidFields(validationResults);
                DpuDialog.showInfoDialog("Результат проверки", "Запись не содержит ошибок");
            }
        });
        JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        saveBtn.addActionListener(o -> {
            try {
                // The serial, number and identification number are converted with
                // StringDpuUtils.toLatin and written back into the fields before fillData runs. As
                // a result, the converted text is both stored and left visible if saving fails.
                docSerialTxt.setText(StringDpuUtils.toLatin(docSerialTxt.getText()));
                docNumberTxt.setText(StringDpuUtils.toLatin(docNumberTxt.getText()));
                docPersonalNumbberTxt.setText(StringDpuUtils.toLatin(docPersonalNumbberTxt.getText()));
                fillData();
                // A record with no id is inserted and any other record is updated. In both cases
                // the object returned by the repository replaces pu1.
                if (pu1.getId() == null) {
                    pu1 = new PU1Repository().save(pu1);
                } else {
                    pu1 = new PU1Repository().update(pu1);
                }
                // The window closes only after a successful save. On any exception the error
                // dialog is shown, the window stays open, and the record keeps the values fillData
                // wrote into it.
                SwingUtilities.getWindowAncestor(this).dispose();
            } catch (Exception e) {
                DpuDialog.error("Возникла ошибка при сохранении", e);
            }
        });

        // With hidemode 1, the sub-panels that setData hides collapse to zero size, so each
        // subtype shows only its own blocks. The first and last rows, holding the radio strip and
        // the buttons, are kept at their minimum height.
        setLayout(new MigLayout("hidemode 1,fill", "", "[min!][][][][min!]"));
        // The layout is: the radio strip and the insurance block each span a full row, then
        // personal beside document, then birthplace beside residence, then both buttons on the
        // right.
        add(panelTypeForm, "growx,span");
        add(panelInsurance, "grow,span");
        add(panelPersonal, "grow");
        add(panelDocument, "grow,wrap");
        add(panelBirthday, "grow");
        add(panelResidence, "grow,wrap");
        add(validateBtn, "span,split 2,right");
        add(saveBtn, "");
    }

    /**
     * Writes the widgets back into the record, so the record's type becomes the newly selected
     * subtype. setData then applies that subtype's clearing to the record. Finally the current
     * window is closed and a new panel is opened on the same record and package, without any
     * validation results.
     */
    private void changePanelType() {
        this.fillData();
        setData(pu1);
        SwingUtilities.getWindowAncestor(this).dispose();
        new ModalDialog("Анкета застрахованного лица ПУ-1", new PU1Panel(pu1, pu1Package));
    }

    /**
     * Copies the record into the widgets. For type number 0 (registration), 5 (change) or 6
     * (recovery) it first selects the matching button, sets which sub-panels are visible and
     * records the subtype name. A null type or any other number skips that part and only copies
     * the values.
     */
    private void setData(PU1 pu1) {

        if (pu1.getType() != null) {
            log.trace("PU1 PackageSubtype: {} - {}", pu1.getType().getNumber(), pu1.getType().getName());
            switch (pu1.getType().getNumber()) {
                case 0: //Регистрация застрахованного лица
                    // The clearing is done on the record itself before the copy below, so whatever
                    // it empties also appears empty on screen.
                    pu1.clearFieldsForRegistration();
                    registrationRadioButton.setSelected(true);
                    panelInsurance.setVisible(false);
                    panelPersonal.setVisible(true);
                    panelDocument.setVisible(true);
                    panelBirthday.setVisible(true);
                    panelResidence.setVisible(true);

                    currentPackageSubtype = pu1.getType().getName();
                    break;
                case 5://Изменение данных
                    changeRadioButton.setSelected(true);
                    panelInsurance.setVisible(true);
                    panelPersonal.setVisible(true);
                    panelDocument.setVisible(true);
                    panelBirthday.setVisible(true);
                    panelResidence.setVisible(true);

                    currentPackageSubtype = pu1.getType().getName();
                    break;
                case 6: //восстановление зарегистрированного лица
                    pu1.clearFieldsForRecovery();
                    recoveryRadioButton.setSelected(true);
                    panelInsurance.setVisible(true);
                    panelPersonal.setVisible(false);
                    panelDocument.setVisible(false);
                    panelDocument.setVisible(false);
                    panelBirthday.setVisible(false);
                    panelResidence.setVisible(false);

                    currentPackageSubtype = pu1.getType().getName();
                    break;
            }
        }

        insuranceFirstNameTxt.setText(pu1.getInsuranceFirstName());
        insuranceLastNameTxt.setText(pu1.getInsuranceLastName());
        insuranceMiddleNameTxt.setText(pu1.getInsuranceMiddleName());
        insuranceNumberTxt.setText(pu1.getInsuranceNumber());
        insuranceBirthdayTxt.setText(pu1.getInsuranceIssuedDate());


        personalFirstNameTxt.setText(pu1.getFirstName());
        personalLastNameTxt.setText(pu1.getLastName());
        personalMiddleNameTxt.setText(pu1.getMiddleName());
        personalBirthdayTxt.setText(pu1.getBirthday());

        // The record stores citizenship as a country code, and this maps it to a name by comparing
        // codes without regard to case. A null or unknown code matches nothing, because
        // equalsIgnoreCase(null) is false, so the name comes from a blank Country.
        String countryName = DirectoryService.getInstance().getCountryDirectory().stream().filter(country -> country.getCode().equalsIgnoreCase(pu1.getCitizenship())).findFirst().orElse(new Country()).getName();
        personalCitizenshipTxt.setText(countryName);
        personalCitizenshipTxt.setToolTipText(countryName);
        personalCitizenshipTxt.setCaretPosition(0);
        if ("БЕЛАРУСЬ".equalsIgnoreCase(pu1.getCitizenship())) {
            docSerialTxt.setEnabled(false);
        }


        docPersonalNumbberTxt.setText(pu1.getDocPersonalNumber());
        docIssueDateTxt.setText(pu1.getDocIssueDate());
        docSerialTxt.setText(pu1.getDocSerial());
        docNumberTxt.setText(pu1.getDocNumber());
        docIssuedByTxt.setText(pu1.getDocIssuedBy());

        birthplaceCountryTxt.setText(pu1.getBirthplaceCountry());
        birthplaceCityTxt.setText(pu1.getBirthplaceCity());
        birthplaceDistrictTxt.setText(pu1.getBirthplaceDistrict());
        birthplaceRegionTxt.setText(pu1.getBirthplaceRegion());

        residencePostalCodeTxt.setText(pu1.getPostalCode());
        residenceAddressTxt.setText(pu1.getAddress());
        residenceWorkPhoneTxt.setText(pu1.getWorkPhoneNumber());
        residenceHomePhoneTxt.setText(pu1.getHomePhoneNumber());

        // An empty or null sex leaves the combo box as it is. A name made only of the letters М
        // and Ж picks "Мужской" only when it equals "М"; any other such name, such as "Ж" or "ММ",
        // picks "Женский". Anything else selects the empty entry.
        String name = pu1.getSex() == null ? null : pu1.getSex().getName();
        if (StringUtils.isNotBlank(name)) {
            if (name.matches("[МЖ]+")) {
                personalSexCbx.setSelectedItem(name.equalsIgnoreCase("М") ? "Мужской" : "Женский");
            } else {
                personalSexCbx.setSelectedIndex(0);
            }
        }
        // This last assignment decides whether the serial is enabled: it is enabled when the
        // citizenship is blank or differs from this code, and disabled when it equals the code.
        docSerialTxt.setEnabled(StringUtils.isBlank(pu1.getCitizenship()) || !"112".equalsIgnoreCase(pu1.getCitizenship()));

    }

    /**
     * Returns the text of the selected subtype button, or null when none is selected. fillData
     * stores this text as the record's type.
     */
    private String getType() {

        if (registrationRadioButton.isSelected()) return registrationRadioButton.getText();
        if (changeRadioButton.isSelected()) return changeRadioButton.getText();
        if (recoveryRadioButton.isSelected()) return recoveryRadioButton.getText();

        return null;
    }


    /**
     * Copies every widget into the record, whether or not its panel is visible. Dates come from
     * the pickers, and the sex is reduced to its first letter.
     */
    private void fillData() {
        pu1.setType(getType());
        pu1.setInsuranceFirstName(insuranceFirstNameTxt.getText());
        pu1.setInsuranceLastName(insuranceLastNameTxt.getText());
        pu1.setInsuranceMiddleName(insuranceMiddleNameTxt.getText());
        pu1.setInsuranceNumber(insuranceNumberTxt.getText());
        pu1.setInsuranceIssuedDate(insuranceBirthdayDp.getSelectedDateAsString());


        pu1.setFirstName(personalFirstNameTxt.getText());
        pu1.setLastName(personalLastNameTxt.getText());
        pu1.setMiddleName(personalMiddleNameTxt.getText());
        pu1.setBirthday(personalBirthdayDp.getSelectedDateAsString());
        // This is the reverse of the lookup in setData: the displayed name is matched to a country
        // without regard to case, and its code is stored. A blank or unknown name stores the code
        // of a blank Country.
        pu1.setCitizenship(DirectoryService.getInstance().getCountryDirectory().stream().filter(country -> country.getName().equalsIgnoreCase(personalCitizenshipTxt.getText())).findFirst().orElse(new Country()).getCode());

        // For example, "Женский" is stored as "Ж". The empty first entry, or no selection, is
        // stored as "".
        if ((personalSexCbx.getSelectedItem() != null) && StringUtils.isNotBlank(String.valueOf(personalSexCbx.getSelectedItem())))
            pu1.setSex(String.valueOf(personalSexCbx.getSelectedItem()).substring(0, 1).toUpperCase());
        else
            pu1.setSex("");


        pu1.setDocPersonalNumber(docPersonalNumbberTxt.getText());
        pu1.setDocIssueDate(docIssueDateDp.getSelectedDateAsString());
        pu1.setDocSerial(docSerialTxt.getText());
        pu1.setDocNumber(docNumberTxt.getText());
        pu1.setDocIssuedBy(docIssuedByTxt.getText());

        pu1.setBirthplaceCountry(birthplaceCountryTxt.getText());
        pu1.setBirthplaceCity(birthplaceCityTxt.getText());
        pu1.setBirthplaceDistrict(birthplaceDistrictTxt.getText());
        pu1.setBirthplaceRegion(birthplaceRegionTxt.getText());

        pu1.setPostalCode(residencePostalCodeTxt.getText());
        pu1.setAddress(residenceAddressTxt.getText());
        pu1.setWorkPhoneNumber(residenceWorkPhoneTxt.getText());
        pu1.setHomePhoneNumber(residenceHomePhoneTxt.getText());
    }

    /**
     * The clean* methods empty only the widgets. They affect the record only because
     * changeRadioButtton calls changePanelType afterwards, and its fillData copies the blanks in.
     */
    private void cleanPanelInsurance() {
        insuranceLastNameTxt.setText("");
        insuranceFirstNameTxt.setText("");
        insuranceNumberTxt.setText("");
        insuranceBirthdayTxt.setText("");
        insuranceMiddleNameTxt.setText("");
    }

    private void cleanPanelDocument() {
        docPersonalNumbberTxt.setText("");
        docIssueDateTxt.setText("");
        docSerialTxt.setText("");
        docNumberTxt.setText("");
        docIssuedByTxt.setText("");
    }

    private void cleanPanelPersonal() {
        personalFirstNameTxt.setText("");
        personalLastNameTxt.setText("");
        personalMiddleNameTxt.setText("");
        personalBirthdayTxt.setText("");
        personalCitizenshipTxt.setText("");
        // Selecting null leaves the combo box with no item, which fillData then stores as "".
        personalSexCbx.setSelectedItem(null);
    }

    private void cleanPanelBirthplace() {
        birthplaceCountryTxt.setText("");
        birthplaceCityTxt.setText("");
        birthplaceDistrictTxt.setText("");
        birthplaceRegionTxt.setText("");
    }

    private void cleanPanelResidence() {
        residencePostalCodeTxt.setText("");
        residenceAddressTxt.setText("");
        residenceWorkPhoneTxt.setText("");
        residenceHomePhoneTxt.setText("");
    }

    /**
     * Resets only direct children that are UpperCaseTextField or JFormattedTextField; the sex
     * combo box is reset separately in highlightInvalidFields.
     */
    private void hideSignOfError(JPanel panel) {
        Arrays.asList(panel.getComponents()).stream()
                .filter(Objects::nonNull)
                .filter(component -> component instanceof UpperCaseTextField || component instanceof JFormattedTextField)
                .forEach(uctf -> {
                    ((JComponent) uctf).putClientProperty("JComponent.outline", "");
                    ((JComponent) uctf).setToolTipText("");
                });
    }

    /**
     * Marks a field as invalid by setting its "JComponent.outline" client property to "error" and
     * putting the message in its tooltip. hideSignOfError undoes this by setting both back to "".
     */
    private void showSignOfError(final JComponent txtField, final String toolTipText) {
        txtField.putClientProperty("JComponent.outline", "error");
        txtField.setToolTipText(toolTipText);
    }

    /**
     * A null set leaves the current outlines untouched. Otherwise every field is cleared first, so
     * only the errors in this set are shown.
     */
    private void highlightInvalidFields(Set<ValidationResult> validationResults) {

        if (validationResults == null)
            return;

//снимаем outline error
        hideSignOfError(panelPersonal);
        hideSignOfError(panelDocument);
        hideSignOfError(panelInsurance);
        hideSignOfError(panelBirthday);
        hideSignOfError(panelResidence);
        // The sex combo box is not a text field, so hideSignOfError skips it and its outline has
        // to be reset here.
        personalSexCbx.putClientProperty("JComponent.outline", "");

        // Each error marks one field, and several errors can mark the same field. The tooltip then
        // shows whichever of those errors comes last in the set's iteration order. Null errors,
        // and errors with no case below, mark nothing.
        for (ValidationResult validationResult : validationResults) {
            Error error = validationResult.getError();
            log.debug("Error: {}", error);
            if (error == null)
                continue;
            switch (error) {
                case PU1_INSURANCE_NUMBER_IS_EMPTY:
                case PU1_INSURANCE_NUMBER_IS_WRONG:
                    showSignOfError(insuranceNumberTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_FIRST_NAME_IS_EMPTY:
                    showSignOfError(insuranceFirstNameTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_LAST_NAME_IS_EMPTY:
                    showSignOfError(insuranceLastNameTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_FIRST_NAME_IS_WRONG:
                    showSignOfError(insuranceFirstNameTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_LAST_NAME_IS_WRONG:
                    showSignOfError(insuranceLastNameTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_MIDDLE_NAME_IS_WRONG:
                    showSignOfError(insuranceMiddleNameTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_MIDDLE_NAME_IS_WRONG:
                    showSignOfError(personalMiddleNameTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_ISSUED_DATE_WRONG:
                    showSignOfError(insuranceBirthdayTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_ISSUED_DATE_IS_EMPTY:
                    showSignOfError(insuranceBirthdayTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_ISSUED_DATE_AFTER_TODAY:
                    showSignOfError(insuranceBirthdayTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_FIRST_NAME_IS_EMPTY:
                    showSignOfError(personalFirstNameTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_LAST_NAME_IS_EMPTY:
                    showSignOfError(personalLastNameTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_MIDDLE_NAME_IS_EMPTY:
                    showSignOfError(personalMiddleNameTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_BIRTHDAY_IS_EMPTY:
                case PU1_PERSONAL_BIRTHDAY_AFTER_TODAY:
                    showSignOfError(personalBirthdayTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_SEX_IS_EMPTY:
                case PU1_PERSONAL_SEX_IS_WRONG:
                    showSignOfError(personalSexCbx, error.getMsg());
                    break;
                case PU1_PERSONAL_CITIZENSHIP_IS_EMPTY:
                    showSignOfError(personalCitizenshipTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_BIRTHDAY_IS_LESS_14:
                    showSignOfError(personalBirthdayTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_BIRTHDAY_IS_LESS_14:
                    showSignOfError(insuranceBirthdayTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_BIRTHDAY_AFTER_TODAY:
                    showSignOfError(insuranceBirthdayTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_COUNTY_IS_EMPTY:
                    showSignOfError(birthplaceCountryTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_REGION_IS_EMPTY:
                    showSignOfError(birthplaceRegionTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_CITY_IS_EMPTY:
                    showSignOfError(birthplaceCityTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_DISTRICT_IS_EMPTY:
                    showSignOfError(birthplaceDistrictTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_CITY_IS_WRONG:
                    showSignOfError(birthplaceCityTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_COUNTRY_IS_WRONG:
                    showSignOfError(birthplaceCountryTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_COUNTY_IS_WRONG:
                    showSignOfError(birthplaceCountryTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_REGION_IS_WRONG:
                    showSignOfError(birthplaceRegionTxt, error.getMsg());
                    break;
                case PU1_BIRTHPLACE_DISTRICT_IS_WRONG:
                    showSignOfError(birthplaceDistrictTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_SERIAL_IS_EMPTY:
                    showSignOfError(docSerialTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_SERIAL_IS_WRONG:
                    showSignOfError(docSerialTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_NUMBER_IS_EMPTY:
                    showSignOfError(docNumberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_NUMBER_IS_WRONG:
                    showSignOfError(docNumberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_PERSONAL_NUMBER_IS_EMPTY:
                    showSignOfError(docPersonalNumbberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_PERSONAL_NUMBER_IS_DUPLICATE:
                    showSignOfError(docPersonalNumbberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_PERSONAL_NUMBER_IS_WRONG:
                    showSignOfError(docPersonalNumbberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_ISSUE_BY_IS_EMPTY:
                    showSignOfError(docIssuedByTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_ISSUE_DATE_IS_EMPTY:
                    showSignOfError(docIssueDateTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_ISSUE_DATE_FUTURE:
                    showSignOfError(docIssueDateTxt, error.getMsg());
                    break;
                case PU1_LIVING_ADDRESS_IS_EMPTY:
                    showSignOfError(residenceAddressTxt, error.getMsg());
                    break;
                case PU1_LIVING_POSTAL_CODE_IS_WRONG:
                    showSignOfError(residencePostalCodeTxt, error.getMsg());
                    break;
                case PU1_WORK_PHONE_NUMBER_IS_EMPTY:
                    showSignOfError(residenceWorkPhoneTxt, error.getMsg());
                    break;
                case PU1_WORK_PHONE_NUMBER_IS_WRONG:
                    showSignOfError(residenceWorkPhoneTxt, error.getMsg());
                    break;
                case PU1_HOME_PHONE_NUMBER_IS_EMPTY:
                    showSignOfError(residenceHomePhoneTxt, error.getMsg());
                    break;
                case PU1_HOME_PHONE_NUMBER_IS_WRONG:
                    showSignOfError(residenceHomePhoneTxt, error.getMsg());
                    break;
                case PU1_INSURANCE_NUMBER_IS_DUPLICATE:
                    showSignOfError(insuranceNumberTxt, error.getMsg());
                    break;
                case PU1_DOCUMENT_ISSUE_DATE_BEFORE_BIRTHDAY:
                    showSignOfError(docIssueDateTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_FIRST_NAME_IS_WRONG:
                    showSignOfError(personalFirstNameTxt, error.getMsg());
                    break;
                case PU1_PERSONAL_LAST_NAME_IS_WRONG:
                    showSignOfError(personalLastNameTxt, error.getMsg());
                    break;
            }
        }
    }

    /**
     * Clicking the button that is already selected returns early, so nothing is cleared and the
     * window is not reopened. Registration clears the insurance block, recovery clears the
     * personal, document, birthplace and residence blocks, and change clears nothing. Each of them
     * then reopens the form.
     */
    private void changeRadioButtton(ActionEvent e) {

        if (e.getActionCommand().equals(currentPackageSubtype))
            return;
        log.trace("changeRadioButtton ActionCommand: [{}]", e.getActionCommand());
        if (e.getSource().equals(registrationRadioButton)) {
            // The widgets must be cleared before changePanelType, because its fillData is what
            // copies the blanks into the record that the new panel loads.
            cleanPanelInsurance();
            changePanelType();
        }
        if (e.getSource().equals(changeRadioButton)) {
            changePanelType();
        }

        if (e.getSource().equals(recoveryRadioButton)) {
            cleanPanelDocument();
            cleanPanelPersonal();
            cleanPanelBirthplace();
            cleanPanelResidence();

            changePanelType();
        }

        // This is reached after changePanelType has already closed this panel's window and opened
        // the new one.
        currentPackageSubtype = e.getActionCommand();
    }

    /**
     * Installing a new document on the field drops its text, so the old text is saved first and
     * set again on the new document. That text then passes through the new document's limit.
     */
    private void setDocNumber(final int size) {
        String oldNumber = docNumberTxt.getText();
        // A fresh JTextFieldLimit is built with the given size and the pattern ".*" each time,
        // replacing the document the number field had before.
        docNumberTxt.setDocument(new JTextFieldLimit(size, ".*"));
        docNumberTxt.setText(oldNumber);

    }

    /**
     * Builds a date picker bound to the given text field. The popup has no animation and closes
     * once a date is picked.
     */
    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        // Because the text field is used as the picker's editor, a date picked in the popup
        // appears in that field, and typed text is what the picker reads back for fillData.
        datePicker.setEditor(textField);
        return datePicker;
    }

}
