/*
 * Swing form for editing one Experience record of a PU3 package: work dates, an activity code with
 * an optional suffix after "/", an indicator, a days value and an OKPD profession code. The
 * constructor builds the widgets, then setData copies the model into them. Clicking the activity
 * code opens a directory dialog filtered by category, year and quarter, and the chosen code
 * enables, clears or relabels the dependent fields. Save validates the input, getData writes the
 * fields back into the same Experience, and the repository creates or updates it before the window
 * closes.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.ActivityTypeTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.model.ActivityNames;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.pu3enums.eCategoryCode;
import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.directory.ActivityType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.types.TypeActivityEx;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import raven.datetime.DatePicker;

public class ExperiencePanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(ExperiencePanel.class);

    private JFormattedTextField startDate;
    private JFormattedTextField endDate;

    private DatePicker startDateDp;
    private DatePicker endDateDp;

    /**
     * kvdTxt holds the activity code without its suffix; kvdAdditionalTxt holds the part after the
     * last "/".
     */
    private JTextField kvdTxt;
    private JTextField kvdAdditionalTxt;

    private JTextField okpd;

    private JTextField indicatorTxt;

    private JTextField dnTxt;

    private JLabel kvdAdditionalLbl;

    /**
     * jLabel4 labels the indicator field and jLabel5 the days field; setJLabelNamesByKvd replaces
     * their text whenever the code changes.
     */
    private JLabel jLabel4;

    private JLabel jLabel5;

    /**
     * The model being edited. getData mutates this instance, and after a save it is replaced by
     * the object the repository returns.
     */
    private Experience experience;

    /**
     * Passed to createExperience only when the record has no id yet.
     */
    private final Integer thirdPuId;


    /**
     * Still false when initComponents reads it, so the OKPD label and field are shown;
     * setOkPdField decides whether the field is enabled.
     */
    boolean hideOkpd;

    private final String categoryCode;
    private final Integer year;
    private final Integer quarter;

    /**
     * True for PENSION packages; only then is the activity type with id 60 kept in the directory
     * list.
     */
    private final boolean isPension;

    private final PU3Repository pu3Repository;

    /**
     * Activity codes for which the OKPD field is enabled; for every other code it is emptied.
     */
    private static final List<String> ENABLE_OKPD = Arrays.asList(
            eTypeActivity.VD01.getValue(),
            eTypeActivity.VD02.getValue(),
            eTypeActivity.VD03.getValue()
    );

    /**
     * year and hideOkpd are assigned before initComponents because it reads them, and setData runs
     * last because it fills the widgets built there; year is unboxed in comparisons, so it must
     * not be null.
     */
    public ExperiencePanel(Experience experience, Integer thirdPuId, String categoryCode, AbstractPackage<PU3> puPackage) {
        this.pu3Repository = new PU3Repository();
        isPension = PackageSubtype.PENSION.equals(puPackage.getPackageSubtype());
        this.year = puPackage.getYear();
        this.quarter = puPackage.getQuarter();
        this.categoryCode = categoryCode;
        this.hideOkpd = false;
        this.experience = experience;
        this.thirdPuId = thirdPuId;
        initComponents();
        setData();
    }

    private void initComponents() {
        kvdAdditionalTxt = new UpperCaseTextField();
        kvdAdditionalLbl = new JLabel("/");
        // The suffix field is visible and editable for years 2000 to 2008, e.g. 2005 shows it and
        // 2009 hides it; setData later resets visibility by its own rule, but editability stays as
        // set here.
        kvdAdditionalTxt.setVisible(year >= 2000 && year < 2009);
        kvdAdditionalTxt.setEditable(year >= 2000 && year < 2009);
        kvdAdditionalLbl.setVisible(year >= 2000 && year < 2009);


        JCheckBox showAllCbx = new JCheckBox("<html>Показывать все виды деятельности</html>");
        showAllCbx.setHorizontalTextPosition(SwingConstants.LEFT);

        JLabel okpdLbl = new JLabel("Код профессии ОКПД:");
        okpdLbl.setVisible(!hideOkpd);
        okpd = new UpperCaseTextField(5);
        okpd.setVisible(!hideOkpd);

        jLabel4 = new JLabel();
        jLabel5 = new JLabel();

        startDate = new JFormattedTextField();
        startDateDp = createDatePicker(startDate);
        endDate = new JFormattedTextField();
        endDateDp = createDatePicker(endDate);

        kvdTxt = new UpperCaseTextField();
        kvdTxt.setToolTipText("Открыть справочник видов деятельности");
        kvdTxt.setEditable(false);
        kvdTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        kvdTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Offered types are narrowed to the category, year and quarter, id 60 is dropped
                // unless the package is a pension one, and the rest are sorted by code.
                List<ActivityType> activityTypes = DirectoryService.getInstance().getActivityTypeList();
                activityTypes = filterActivityTypes(activityTypes);
                activityTypes.removeIf(activityType -> activityType.getId() == 60 && !isPension);
                activityTypes.sort(Comparator.comparing(ActivityType::getCode));
                DirectoryPanel directoryPanel = new DirectoryPanel(new ActivityTypeTableModel(activityTypes));
                new ModalDialog("Справочник видов деятельности", directoryPanel);
                String select;
                // A blank selection leaves every field as it was and only triggers the repaint.
                if (StringUtils.isNotBlank(select = directoryPanel.getSelectedCode())) {
                    kvdTxt.setText(select);
                    kvdTxt.putClientProperty("JComponent.outline", "");

                    // A code ending in "/" needs a suffix: e.g. "ABC/" becomes "ABC" with the
                    // suffix field shown; otherwise the suffix is hidden and cleared so getData
                    // does not append it.
                    if (kvdTxt.getText().endsWith("/")) {
                        kvdAdditionalTxt.setVisible(true);
                        kvdAdditionalLbl.setVisible(true);
                        kvdTxt.setText(select.substring(0, select.lastIndexOf("/")));
                    } else {
                        kvdAdditionalTxt.setVisible(false);
                        kvdAdditionalLbl.setVisible(false);
                        kvdAdditionalTxt.setText("");
                    }

                    // OKPD availability depends on the newly chosen code.
                    setOkPdField();

                    // Decided on the selected code: unique PU3 codes enable the indicator preset
                    // to "1" and disable the days; codes in CODES disable and clear both; any
                    // other code enables both and keeps their text.
                    if (Pu3Constants.UNIQ_PU3_CODES.contains(select)) {
                        indicatorTxt.setEnabled(true);
                        indicatorTxt.setText("1");
                        dnTxt.setEnabled(false);
                        dnTxt.setText("");
                    } else if (Pu3Constants.CODES.contains(select)) {
                        indicatorTxt.setEnabled(false);
                        indicatorTxt.setText("");
                        dnTxt.setEnabled(false);
                        dnTxt.setText("");
                    } else {
                        indicatorTxt.setEnabled(true);
                        dnTxt.setEnabled(true);
                    }

                    setJLabelNamesByKvd(jLabel4, jLabel5);
                }
                // Repaints so the changed visibility of the suffix widgets shows up.
                repaint();
            }
        });

        indicatorTxt = new UpperCaseTextField(4);
        dnTxt = new UpperCaseTextField(2);

        JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        saveBtn.addActionListener(event -> {
            // On failed validation the dialog stays open for correction.
            if (!isValidatedExperience()){
                return;
            }
            Experience data = getData();
            // Empty data is neither created nor updated, yet the window still closes.
            if (!data.isEmpty()) {
                // A record with an id is updated; a new one is created under thirdPuId. Either way
                // the returned object replaces the field.
                if (experience.getId() != null) {
                    experience = pu3Repository.updateExperience(data);
                } else  {
                    experience = pu3Repository.createExperience(data, thirdPuId);
                }
            }
            // Inside the lambda this is the panel, so the window holding the panel is closed.
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        // Sets labels for the still-empty code; setData sets them again once the loaded code is in
        // place.
        setJLabelNamesByKvd(jLabel4, jLabel5);

        // Four columns: label, main field, the "/" separator and the suffix field; "span" puts the
        // remaining single fields on rows of their own.
        setLayout(new MigLayout("fill", "[min!][][min!][min!]"));

        add(new JLabel("Дата начала работы:"), "");
        add(startDate, "w 120::,growx,span");
        add(new JLabel("Дата окончания работы:"), "");
        add(endDate, "w 120::,growx,span");


        add(new JLabel("Код вида деятельности:"), "");
        add(kvdTxt, "growx");
        add(kvdAdditionalLbl, "w :8:10");
        add(kvdAdditionalTxt, "w ::30,wrap");
        add(jLabel4, "");
        add(indicatorTxt, "growx,span");
        add(jLabel5, "");
        add(dnTxt, "growx,span");
        add(okpdLbl, "");
        add(okpd, "growx,span");
        add(saveBtn, "span,right");

    }

    /**
     * The picker uses the given text field as its editor; setData writes into that editor, while
     * getData and validation read the picker's selected date.
     */
    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setValidationOnNull(true);
        datePicker.setCloseAfterSelected(true);
        datePicker.setEditor(textField);
        return datePicker;
    }

    /**
     * Joins the suffix with "/" only while its field is visible, e.g. "ABC" and "12" give
     * "ABC/12"; otherwise the code is stored as typed.
     */
    public Experience getData() {
        if (kvdAdditionalTxt.isVisible()) {
            experience.setActivityCode(kvdTxt.getText() + "/" + kvdAdditionalTxt.getText());
        } else {
            experience.setActivityCode(kvdTxt.getText());
        }
        experience.setDn(dnTxt.getText());
        experience.setEndDate(endDateDp.getSelectedDateAsString());
        experience.setIndicator(indicatorTxt.getText());
        experience.setStartDate(startDateDp.getSelectedDateAsString());
        experience.setOkpd(okpd.getText());
        return experience;
    }

    private void setData() {
        log.debug("ExperiencePanel.setData: {}", experience);
        log.debug("ExperiencePanel.setData: {}", experience.getActivityCodeEx());
        dnTxt.setText(experience.getDn());
        indicatorTxt.setText(experience.getIndicator());
        startDate.setText(experience.getStartDate());
        endDate.setText(experience.getEndDate());
        okpd.setText(experience.getOkpd());
        TypeActivityEx activityCode = experience.getActivityCodeEx();
        // Splits only for 2003 to 2008 and codes containing "/", at the last one, e.g. "A/B/12"
        // gives "A/B" and "12"; otherwise the whole value is shown and the suffix hidden, so a
        // later save writes the code back unsplit.
        if (year >= 2003 && year < 2009
                && activityCode != null && StringUtils.isNoneBlank(activityCode.getValue()) && activityCode.getValue().contains("/")) {
            String value = activityCode.getValue();
            kvdTxt.setText(value.substring(0, value.lastIndexOf("/")));
            kvdAdditionalTxt.setText(value.substring(value.lastIndexOf("/") + 1));
            kvdAdditionalTxt.setVisible(true);
            kvdAdditionalLbl.setVisible(true);
        } else {
            kvdTxt.setText(activityCode == null ? "" : activityCode.getValue());
            kvdAdditionalTxt.setVisible(false);
            kvdAdditionalLbl.setVisible(false);
        }

        // Clears any loaded OKPD if the code does not allow one.
        setOkPdField();

        // Setting dn and indicator to null changes the model. The matching text fields are
        // cleared too, so getData does not write the loaded values back.
        if (Pu3Constants.UNIQ_PU3_CODES.contains(kvdTxt.getText())) {
            indicatorTxt.setEnabled(true);
            dnTxt.setEnabled(false);
            dnTxt.setText("");
            experience.setDn(null);
        } else if (Pu3Constants.CODES.contains(kvdTxt.getText())) {
            indicatorTxt.setEnabled(false);
            dnTxt.setEnabled(false);
            indicatorTxt.setText("");
            dnTxt.setText("");
            experience.setIndicator(null);
            experience.setDn(null);
        } else {
            indicatorTxt.setEnabled(true);
            dnTxt.setEnabled(true);
        }

        setJLabelNamesByKvd(jLabel4, jLabel5);

    }

    /**
     * Keeps the current OKPD text when the code is in ENABLE_OKPD and empties it otherwise, so
     * getData saves an empty OKPD for other codes.
     */
    private void setOkPdField() {
        boolean enable = ENABLE_OKPD.contains(kvdTxt.getText());
        okpd.setEnabled(enable);
        okpd.setText(enable ? okpd.getText() : "");
    }

    /**
     * Clears earlier error outlines, collects every message into one text and shows a single error
     * dialog; missing dates produce messages but no outline.
     */
    private boolean isValidatedExperience() {
        kvdTxt.putClientProperty("JComponent.outline", "");
        indicatorTxt.putClientProperty("JComponent.outline", "");
        String errorText = "";
        String kvdCode = kvdTxt.getText();
        if (StringUtils.isEmpty(kvdCode)) {
            errorText += "Код вида деятельности должен быть заполнен.\n";
            kvdTxt.putClientProperty("JComponent.outline", "error");
        }
        if (StringUtils.isEmpty(startDateDp.getSelectedDateAsString())) {
            errorText += "Дата начала работы должна быть заполнена.\n";
        }
        if (StringUtils.isEmpty(endDateDp.getSelectedDateAsString())) {
            errorText += "Дата окончания работы должна быть заполнена.\n";
        }
        // For unique PU3 codes the indicator must parse as an integer from 1 to 15; "0", "16",
        // "abc" and "" all fail, and the thrown exception sends range failures to the same catch
        // as parse errors.
        if (Pu3Constants.UNIQ_PU3_CODES.contains(kvdCode)) {
            try {
                int number = Integer.parseInt(indicatorTxt.getText());
                if (number < 1 || number > 15) {
                    throw new Exception();
                }
            } catch (Exception e) {
                errorText += "Поле '" + jLabel4.getText() + "' должно содержать числовое значение от 1 до 15";
                indicatorTxt.putClientProperty("JComponent.outline", "error");
            }
        }
        if (StringUtils.isNotEmpty(errorText)) {
            DpuDialog.error(errorText);
            return  false;
        }
        return true;
    }

    /**
     * Looks up the directory names for the current code; a null result or an empty name falls back
     * to the default labels.
     */
    private void setJLabelNamesByKvd(JLabel jLabel4, JLabel jLabel5) {
        ActivityNames activities = DirectoryService.getInstance().getActivities(kvdTxt.getText());
        jLabel4.setText(StringUtils.defaultIfEmpty(getIndicator(activities), "Показатель:"));
        jLabel5.setText(StringUtils.defaultIfEmpty(getDayName(activities), "Дни:"));
    }

    /**
     * Both helpers return null when no ActivityNames exist for the code.
     */
    private String getDayName(ActivityNames activities) {
        return Optional.ofNullable(activities).map(ActivityNames::getDayName).orElse(null);
    }

    private String getIndicator(ActivityNames activities) {
        return Optional.ofNullable(activities).map(ActivityNames::getIndicatorName).orElse(null);
    }

    private List<ActivityType> filterActivityTypes(List<ActivityType> activityTypes) {
        // categoryCode must be numeric here or parseInt throws.
        Set<Integer> codesSet = eTypeActivity.getByCategoryCodeAndYear(Integer.parseInt(categoryCode), year, quarter);

        // VD50 is withheld for categories 01, 07 and 30 from 2022 on, and VD87 for K10 from 2026
        // on.
        if (Arrays.asList("01", "07", "30").contains(categoryCode) && year > 2021) {
            codesSet.remove(eTypeActivity.VD50.getNumber());
        }
        if (eCategoryCode.K10.getName().equals(categoryCode) && year > 2025) {
            codesSet.remove(eTypeActivity.VD87.getNumber());
        }

        // Keeps only the types whose id is in the allowed set and returns them as a new list.
        return activityTypes.stream()
                    .filter(activityType -> codesSet.contains(activityType.getId()))
                    .collect(Collectors.toList());
    }

}
