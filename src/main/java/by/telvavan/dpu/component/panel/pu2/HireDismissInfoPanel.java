/*
 * Shows one employee's hire and dismissal record in a form, lets the user edit it, and saves it
 * through HireDismissRepository. The constructor builds the widgets, loads the model's string
 * fields into them, then outlines fields in red and sets tooltips, using both a local date-order
 * check and the validation results passed in. PU2Case.CASE_ONE locks the order fields and the
 * ground code, leaving only the employment and dismissal dates editable. Save writes every field
 * back into the same HireDismissInfo object, persists it, and closes the enclosing window; Cancel
 * closes the window without writing anything back.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.DismissCausePanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.pu2.HireDismissRepository;
import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import raven.datetime.DatePicker;

@Slf4j
public class HireDismissInfoPanel extends JPanel {

    /**
     * The record is edited in place: setData reads from it, updateData writes into it, and the
     * Save handler persists this same object.
     */
    private final HireDismissInfo hireDismissInfo;
    /**
     * Each panel gets its own instance, and only the Save handler uses it.
     */
    private final HireDismissRepository repository = new HireDismissRepository();
    private JTextField grooundCodeTxt;
    private JTextField orderNumber;
    private JTextField hOrderNumber;
    /**
     * Each DatePicker is bound to the JFormattedTextField with the matching name through
     * createDatePicker. The picker supplies the parsed date, while the text field is what the
     * layout shows and what gets the error outline.
     */
    private DatePicker dismissDate;
    private DatePicker dOrderDate;
    private DatePicker dateOrder;
    private DatePicker employmentDate;
    private JFormattedTextField dismissDateTxt;
    private JFormattedTextField dOrderDateTxt;
    private JFormattedTextField dateOrderTxt;
    private JFormattedTextField employmentDateTxt;
    /**
     * Decides which fields are editable; see the CASE_ONE block in initComponents.
     */
    private final PU2Case pu2Case;

    /**
     * The three calls must run in this order: widgets must exist before setData fills them, and
     * highlightInvalidFields inspects field contents that setData has just loaded. errorSet may be
     * null or empty, in which case only the local hire-after-dismissal check runs.
     */
    public HireDismissInfoPanel(PU2Case pu2Case, HireDismissInfo hireDismissInfo, Set<ValidationResult> errorSet) {
        this.hireDismissInfo = hireDismissInfo;
        this.pu2Case = pu2Case;
        initComponents();
        setData();
        highlightInvalidFields(errorSet);
    }

    private void initComponents() {
        hOrderNumber = new JTextField();
        hOrderNumber.putClientProperty("JTextField.showClearButton", true);
        dismissDateTxt = new JFormattedTextField();
        dOrderDateTxt = new JFormattedTextField();
        dateOrderTxt = new JFormattedTextField();
        employmentDateTxt = new JFormattedTextField();

        dateOrder = createDatePicker(dateOrderTxt);
        employmentDate = createDatePicker(employmentDateTxt);

        grooundCodeTxt = new JTextField();
        grooundCodeTxt.putClientProperty("JTextField.showClearButton", true);

        dismissDate = createDatePicker(dismissDateTxt);
        dOrderDate = createDatePicker(dOrderDateTxt);

        orderNumber = new JTextField();
        orderNumber.putClientProperty("JTextField.showClearButton", true);

        // Cancel skips updateData, so any edits in the fields never reach hireDismissInfo.
        final JButton cancelBtn = new JButton(Messages.getString("gui.button.undo"), DpuIcon.CANCEL_16);
        cancelBtn.addActionListener(e -> SwingUtilities.getWindowAncestor(this).dispose());

        final JButton saveBtn = new JButton(Messages.getString("gui.button.save"), DpuIcon.ACCEPT_16);
        // Save copies the fields into the model first, so the repository call sees the edited
        // values.
        saveBtn.addActionListener(e -> {
            updateData();
            // A non-null id means the record already exists and is updated; a null id means it is
            // new and is inserted through save.
            if (hireDismissInfo.getId() != null) {
                repository.update(hireDismissInfo);
            } else {
                repository.save(hireDismissInfo);
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        // In CASE_ONE only the employment date and dismissal date stay editable. The hire order
        // date, both order numbers, the dismissal order date and the ground code are locked but
        // keep their loaded values, which updateData writes back unchanged.
        if (pu2Case.equals(PU2Case.CASE_ONE)) {
            dateOrder.setEnabled(false);
            hOrderNumber.setEnabled(false);
            grooundCodeTxt.setEnabled(false);
            dOrderDate.setEnabled(false);
            orderNumber.setEnabled(false);
        }

        // Typing into the ground code is blocked until a dismissal date is chosen: the keystroke
        // is consumed and an info dialog asks for the date. This listener is attached even in
        // CASE_ONE, where the field is disabled.
        grooundCodeTxt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                if (dismissDate.getSelectedDate() == null) {
                    e.consume();
                    DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
                }
            }
        });

        // This check depends on the CASE_ONE block above having already run, so in CASE_ONE no
        // click handler is attached and the cause picker can't be opened.
        if (grooundCodeTxt.isEnabled()) {
            grooundCodeTxt.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (dismissDate.getSelectedDate() != null) {
                        // The dismissal date is passed to DismissCausePanel, and the list of
                        // causes it offers is built from that date.
                        final DismissCausePanel dismissCausePanel = new DismissCausePanel(dismissDate.getSelectedDate());
                        new ModalDialog("Код основания увольнения", dismissCausePanel);
                        // The choice is read right after the dialog is created. If no cause was
                        // picked, or the cause has no code, the field keeps its current text.
                        if (dismissCausePanel.getDimissCause() != null && dismissCausePanel.getDimissCause().getCode() != null)
                            grooundCodeTxt.setText(dismissCausePanel.getDimissCause().getCode());

                    } else {
                        DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
                    }
                }
            });
        }

        // Column spec [][grow]: labels take their preferred width and the field column takes the
        // rest. Date fields get a minimum width of 120 through "w 120::".
        JPanel hirePanel = new JPanel(new MigLayout("fill", "[][grow]"));
        hirePanel.setBorder(BorderFactory.createTitledBorder("Сведения о приёме на работу"));

        hirePanel.add(new JLabel("Дата приёма:"), "");
        hirePanel.add(employmentDateTxt, "w 120::,growx,wrap");

        hirePanel.add(new JLabel("Дата приказа:"), "");
        hirePanel.add(dateOrderTxt, "w 120::,growx,wrap");

        hirePanel.add(new JLabel("Номер приказа:"), "");
        hirePanel.add(hOrderNumber, "growx,wrap");

        // The blank label adds a fourth row, so the hire panel has as many rows as the dismissal
        // panel below it.
        hirePanel.add(new JLabel(" "), "");

        JPanel jPanel2 = new JPanel(new MigLayout("fill", "[][grow]"));
        jPanel2.setBorder(BorderFactory.createTitledBorder("Сведения об увольнении с работы"));

        jPanel2.add(new JLabel("Дата увольнения:"), "");
        jPanel2.add(dismissDateTxt, "w 120::,growx,wrap");

        jPanel2.add(new JLabel("Дата приказа:"), "");
        jPanel2.add(dOrderDateTxt, "w 120::,growx,wrap");

        jPanel2.add(new JLabel("Номер приказа:"), "");
        jPanel2.add(orderNumber, "growx,wrap");

        jPanel2.add(new JLabel("Код основания увольнения:"), "");
        jPanel2.add(grooundCodeTxt, "growx");

        // The first row holds the two titled panels side by side and grows. The second row holds
        // Cancel and Save, right-aligned, at its minimum height.
        setLayout(new MigLayout("fill", "", "[][min!]"));
        add(hirePanel, "grow");
        // The wrap after the second panel starts a new row, which becomes the [min!] button row.
        add(jPanel2, "grow,wrap");
        // "span,split 2,right" puts Cancel and Save into one cell that spans both columns and is
        // aligned right.
        add(cancelBtn, "span,split 2,right");
        add(saveBtn, "");
        setFocusable(true);
    }

    /**
     * Only adds the error outline and tooltip; nothing here clears an outline. When several
     * results touch the same field, the tooltip from the last one in the set's iteration order
     * wins. Each field's tooltip shows the detail message of the matching ValidationResult.
     */
    private void highlightInvalidFields(Set<ValidationResult> errorSet) {
        // Local check that runs whatever errorSet holds: if both dates are present and hire is
        // later than dismissal, both date fields are flagged. For example, a hire date of
        // 2020-05-10 and a dismissal date of 2020-03-01 flag both fields.
        if (employmentDate.getSelectedDate() != null && dismissDate.getSelectedDate() != null) {
            if (employmentDate.getSelectedDate().isAfter(dismissDate.getSelectedDate())) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                // The message is formatted with the dismissal date first and the employment date
                // second, so the placeholders in PU2_S1_DISMISS_BEFORE_HIRE's message are filled
                // in that order.
                dismissDateTxt.setToolTipText(String.format(Error.PU2_S1_DISMISS_BEFORE_HIRE.getMsg(), dismissDate.getSelectedDateAsString(), employmentDate.getSelectedDateAsString()));

                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(String.format(Error.PU2_S1_DISMISS_BEFORE_HIRE.getMsg(), dismissDate.getSelectedDateAsString(), employmentDate.getSelectedDateAsString()));
            }
        }
        // Return early when there are no results; the local check above has already been applied.
        if (errorSet == null || CollectionUtils.isEmpty(errorSet)) {
            return;
        }
        // Each result carries one Error, and the error is matched against three separate groups of
        // conditions. Because the constants differ, at most one branch across all groups runs for
        // a given result.
        for (ValidationResult validationResult : errorSet) {
            if (validationResult.getError().equals(Error.PU2_S1_DISMISS_NO_DATE)) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_HIRE_ALL_FIELDS_REQUIRED)) {
                if (StringUtils.isBlank(hOrderNumber.getText())) {
                    hOrderNumber.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    hOrderNumber.setToolTipText(validationResult.getDetailMessage());
                }
                if (dateOrder.getSelectedDate() == null) {
                    dateOrderTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dateOrderTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (employmentDate.getSelectedDate() == null) {
                    employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_ALL_FIELDS_REQUIRED)) {
                if (dismissDate.getSelectedDate() == null) {
                    dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(orderNumber.getText())) {
                    orderNumber.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    orderNumber.setToolTipText(validationResult.getDetailMessage());
                }
                if (dOrderDate.getSelectedDate() == null) {
                    dOrderDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dOrderDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(grooundCodeTxt.getText())) {
                    grooundCodeTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    grooundCodeTxt.setToolTipText(validationResult.getDetailMessage());
                }
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_BEFORE_HIRE)) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());

                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_POSITION_EMP_DATE_REQUIRED)) {
                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_DATE_NOT_IN_PERIOD)) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_EMPLOYMENT_DATE_NOT_IN_PERIOD)) {
                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_CROSS_SENIORITY)) {
                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
            }
            // PU2_S1_NO_DATA flags every empty field across both panels, all seven fields.
            if (validationResult.getError().equals(Error.PU2_S1_NO_DATA)) {
                if (dismissDate.getSelectedDate() == null) {
                    dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(grooundCodeTxt.getText())) {
                    grooundCodeTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    grooundCodeTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (dOrderDate.getSelectedDate() == null) {
                    dOrderDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dOrderDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(orderNumber.getText())) {
                    orderNumber.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    orderNumber.setToolTipText(validationResult.getDetailMessage());
                }
                if (employmentDate.getSelectedDate() == null) {
                    employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (dateOrder.getSelectedDate() == null) {
                    dateOrderTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dateOrderTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (StringUtils.isBlank(hOrderNumber.getText())) {
                    hOrderNumber.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    hOrderNumber.setToolTipText(validationResult.getDetailMessage());
                }
            }
            // For this error the dismissal date counts as empty when its string form is blank,
            // while the employment date counts as empty when no date is selected.
            if (validationResult.getError().equals(Error.PU2_S1_NO_HIRE_AND_DISMISS_DATE)) {
                if (StringUtils.isBlank(dismissDate.getSelectedDateAsString())) {
                    dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
                if (employmentDate.getSelectedDate() == null) {
                    employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                    employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
                }
            } else if (validationResult.getError().equals(Error.PU2_S1_HIRE_DATE_GREATER_TODAY)) {
                employmentDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                employmentDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_HIRE_ORDER_DATE_GREATER_TODAY)) {
                dateOrderTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dateOrderTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_DATE_GREATER_TODAY)) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_ORDER_DATE_GREATER_TODAY)) {
                dOrderDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dOrderDateTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_DISMISS_GROUNDS_CODE)) {
                grooundCodeTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                grooundCodeTxt.setToolTipText(validationResult.getDetailMessage());
            } else if (validationResult.getError().equals(Error.PU2_S1_NEW_DISMISSAL_GROUND_CODE)) {
                dismissDateTxt.putClientProperty(FlatClientProperties.OUTLINE, FlatClientProperties.OUTLINE_ERROR);
                dismissDateTxt.setToolTipText(validationResult.getDetailMessage());
            }
        }
    }

    /**
     * Copies the model's stored strings into the text fields as they are. Date text reaches the
     * pickers through the editors they are bound to, so any parsing happens on the picker side.
     */
    private void setData() {
        dateOrderTxt.setText(hireDismissInfo.getHireInfo().getOrderDate());
        hOrderNumber.setText(hireDismissInfo.getHireInfo().getOrderNumber());
        employmentDateTxt.setText(hireDismissInfo.getHireInfo().getEmploymentDate());

        dismissDateTxt.setText(hireDismissInfo.getDimissalInfo().getDismissDate());
        grooundCodeTxt.setText(hireDismissInfo.getDimissalInfo().getDismissGroundsCode());
        dOrderDateTxt.setText(hireDismissInfo.getDimissalInfo().getOrderDate());
        orderNumber.setText(hireDismissInfo.getDimissalInfo().getOrderNumber());
    }

    /**
     * Writes all seven values back, disabled fields included. In CASE_ONE the locked fields
     * therefore pass through what was loaded into them. Dates are taken from the pickers, not from
     * the raw text fields.
     */
    private void updateData() {
        hireDismissInfo.getHireInfo().setOrderDate(dateOrder.getSelectedDateAsString());
        hireDismissInfo.getHireInfo().setOrderNumber(hOrderNumber.getText());
        hireDismissInfo.getHireInfo().setEmploymentDate(employmentDate.getSelectedDateAsString());

        // The ground code has no picker, so its text is copied as it stands, including a value
        // filled in from DismissCausePanel.
        hireDismissInfo.getDimissalInfo().setDismissGroundsCode(grooundCodeTxt.getText());
        hireDismissInfo.getDimissalInfo().setOrderDate(dOrderDate.getSelectedDateAsString());
        hireDismissInfo.getDimissalInfo().setOrderNumber(orderNumber.getText());
        hireDismissInfo.getDimissalInfo().setDismissDate(dismissDate.getSelectedDateAsString());
    }

    /**
     * No animation, and the popup closes as soon as a date is picked.
     */
    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        // The text field becomes the picker's editor. The layout adds only these text fields,
        // never the DatePicker objects themselves.
        datePicker.setEditor(textField);
        return datePicker;
    }
}
