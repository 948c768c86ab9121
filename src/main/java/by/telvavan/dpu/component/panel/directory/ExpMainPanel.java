/*
 * Edits the start and end dates of one work-experience record that belongs to a staff member. Each
 * date chosen in either picker revalidates both dates against these rules: the start is required,
 * neither date may lie in the future, the start may not follow the end, and the period may not
 * overlap any other record in the staff member's list. The accept button is enabled only after a
 * pass with no errors. Accepting copies the picked dates into the record, appends a new record to
 * the staff list and disposes the enclosing window.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import raven.datetime.DatePicker;
import raven.datetime.event.DateSelectionEvent;
import raven.datetime.event.DateSelectionListener;

public class ExpMainPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(ExpMainPanel.class);

    private DatePicker dateFromDp;
    private DatePicker dateToDp;
    private JFormattedTextField dateFromTxt;
    private JFormattedTextField dateToTxt;
    private JButton acceptBtn;

    /**
     * Record being edited; only acceptBtnAction writes to it, so closing the window without
     * accepting leaves it unchanged.
     */
    private final Experience experience;
    private final Staff staff;
    private final boolean isNew;

    /**
     * setData runs after initComponents because it fills and wires the text fields and pickers
     * that initComponents creates.
     */
    public ExpMainPanel(Experience experience, Staff staff, boolean isNew) {
        this.experience = experience;
        this.staff = staff;
        this.isNew = isNew;
        initComponents();
        setData(experience);
    }

    private void initComponents() {
        setLayout(new MigLayout("fill", "[]2[grow]"));

        this.dateFromTxt = new JFormattedTextField();
        this.dateFromDp = createDatePicker(dateFromTxt);
        dateFromDp.setValidationOnNull(true);

        this.dateToTxt = new JFormattedTextField();
        this.dateToDp = createDatePicker(dateToTxt);

        this.acceptBtn = new JButton(Messages.getString("gui.button.accept"), DpuIcon.ACCEPT_16);
        // Disabled until a validation pass succeeds, so the dialog cannot be accepted before a
        // date has been picked and checked.
        this.acceptBtn.setEnabled(false);
        this.acceptBtn.addActionListener(ae -> acceptBtnAction());

        add(new JLabel(Messages.getString("gui.label.dataBeginWork") + ":"), "right");
        add(dateFromTxt, "right,width 120:120:,wrap");

        add(new JLabel(Messages.getString("gui.label.dataEndWork") + ":"), "");
        add(dateToTxt, "right,width 120:120:,wrap");

        add(acceptBtn, "span,right");
    }

    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        datePicker.setEditor(textField);
        return datePicker;
    }

    private void validatingDates(LocalDate dateFrom, LocalDate dateTo) {
        // Each pass starts by disabling the button and clearing both outlines, so error markings
        // from an earlier pass disappear once a date is corrected.
        acceptBtn.setEnabled(false);
        dateFromTxt.putClientProperty("JComponent.outline", "");
        dateToTxt.putClientProperty("JComponent.outline", "");
        // Every failed rule is collected here, and all of them are reported together in one error
        // dialog.
        final List<String> errorList = new ArrayList<>();

        if (dateFrom == null) {
            errorList.add("[Дата начала работы] не может быть пустой");
            dateFromTxt.putClientProperty("JComponent.outline", "error");
        }
        if (dateFrom != null && dateFrom.isAfter(LocalDate.now())) {
            errorList.add("[Дата начала работы] не может быть больше текущей");
            dateFromTxt.putClientProperty("JComponent.outline", "error");
        }
        if (dateTo != null && dateTo.isAfter(LocalDate.now())) {
            errorList.add("[Дата окончания работы] не может быть больше текущей");
            dateToTxt.putClientProperty("JComponent.outline", "error");
        }
        // For example, a start of 2021-05-10 with an end of 2021-05-01 marks both fields, while
        // equal start and end dates pass.
        if (dateTo != null && dateFrom != null && dateFrom.isAfter(dateTo)) {
            errorList.add("[Дата начала работы] не может быть больше [Дата окончания работы]");
            dateFromTxt.putClientProperty("JComponent.outline", "error");
            dateToTxt.putClientProperty("JComponent.outline", "error");
        }

        checkDateInPeriod(errorList, dateFrom, dateTo);

        if (errorList.isEmpty()) {
            acceptBtn.setEnabled(true);
        } else {
            DpuDialog.error(errorList);
        }
    }

    private void checkDateInPeriod(List<String> errorList, LocalDate dateFrom, LocalDate dateTo) {
        // The record being edited is skipped by equals, so it is not reported as overlapping its
        // own stored dates; with no start date there is nothing to compare, and the check is not
        // run.
        if (dateFrom != null && staff.getStgs().getExperienceList().stream()
                .anyMatch(exp -> !experience.equals(exp) && isOverlap(dateFrom, dateTo, exp))) {
            dateFromTxt.putClientProperty("JComponent.outline", "error");
            dateToTxt.putClientProperty("JComponent.outline", "error");
            errorList.add("Не должно быть пересечения стажа! \n" +
                    "Дата начала стажа: " + dateFrom +
                    "\nДата окончания стажа: " + (Objects.isNull(dateTo)?"не указано":dateTo.toString()));
        }
    }

    boolean isOverlap(LocalDate dateCheckBegin, LocalDate dateCheckEnd, Experience datePeriod) {

        // a missing end date means the period is still open
        dateCheckEnd = Objects.nonNull(dateCheckEnd) ? dateCheckEnd : StringDpuUtils.MAX_LOCAL_DATE;

        // For example, checking 2020-01-01 to 2020-06-30 against a stored period that starts
        // 2020-06-30 with no end gives an overlap, because the shared day counts and the open
        // stored end becomes the maximum date.
        LocalDate dateExpBegin = StringDpuUtils.getLocalDateOrNull(datePeriod.getDateFrom());
        LocalDate dateExpEnd = StringDpuUtils.getLocalDateOrNull(datePeriod.getDateTo());

        dateExpEnd = Objects.nonNull(dateExpEnd) ? dateExpEnd : StringDpuUtils.MAX_LOCAL_DATE;

        // periods overlap unless one ends before the other begins (bounds inclusive)
        return !dateCheckEnd.isBefore(dateExpBegin) && !dateCheckBegin.isAfter(dateExpEnd);
    }

    private void acceptBtnAction() {
        // The picker values are copied into the experience only once the dates are accepted.
        applySelectedDates();
        // Only a new record without an id is appended; any other record is just updated in place
        // by applySelectedDates.
        if (experience.getId() == null && isNew) {
            staff.getStgs().getExperienceList().add(experience);
        }
        // The panel must be inside a window; disposing that window ends the edit.
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    private void setData(Experience experience) {
        // The fields start with the stored date strings, and the listeners below validate only
        // when a date is selected in a picker.
        dateFromTxt.setText(experience.getDateFrom());
        dateToTxt.setText(experience.getDateTo());

        dateFromDp.addDateSelectionListener(new DateSelectionListener() {
            @Override
            public void dateSelected(DateSelectionEvent dateSelectionEvent) {
                validatingDates(dateFromDp.getSelectedDate(), dateToDp.getSelectedDate());
            }
        });

        dateToDp.addDateSelectionListener(new DateSelectionListener() {
            @Override
            public void dateSelected(DateSelectionEvent dateSelectionEvent) {
                validatingDates(dateFromDp.getSelectedDate(), dateToDp.getSelectedDate());
            }
        });
    }

    private void applySelectedDates() {
        // An empty start date never overwrites a stored date; an empty end date clears the
        // stored one, marking the period as open.
        if (StringUtils.hasText(dateFromDp.getSelectedDateAsString()))
            experience.setDateFrom(dateFromDp.getSelectedDateAsString());
        if (StringUtils.hasText(dateToDp.getSelectedDateAsString()))
            experience.setDateTo(dateToDp.getSelectedDateAsString());
        else
            experience.setDateTo(null);
    }
}
