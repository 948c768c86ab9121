/*
 * Edits one PositionOrderInfo record: the position code, hire details and qualification-category
 * details. The constructor builds the widgets and copies the record into them with setData. It
 * then outlines the blank fields when validation errors were passed in. "Принять" writes every
 * field back through updateData and closes the window; "Отмена" closes it and leaves the record
 * untouched. Each date is a JFormattedTextField bound as editor to a DatePicker; the text is
 * filled from the record, while updateData takes the date from the picker.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;

import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import raven.datetime.DatePicker;

/**
 * Card of one position order of the older PU-2 layout: position code, hire details and the
 * qualification (rank) assignment. "Принять" writes the fields back into the same model object,
 * which stays in the PU2 list, and closes the window. The position-order repository only reads and
 * inserts rows, so nothing is persisted here.
 */
public class PositionOrderInfoPanel extends JPanel {

    /**
     * Changed in place, and only by updateData.
     */
    private final PositionOrderInfo positionOrderInfo;
    private JTextField positionCode;
    private JTextField hOrderNumber;
    /**
     * Part of the hire details, read and written through getHireInfo.
     */
    private JTextField laborActivityCode;
    private JTextField qOrderNumber;
    private JFormattedTextField employmentTxt;
    private JFormattedTextField hOrderTxt;
    /**
     * qOrderTxt, assignmentTxt and qOrderNumber belong to the qualification category, not to the
     * hire details.
     */
    private JFormattedTextField qOrderTxt;
    private JFormattedTextField assignmentTxt;
    private DatePicker employmentDate;
    private DatePicker hOrderDate;
    private DatePicker qOrderDate;
    private DatePicker assignmentDate;

    /**
     * Order matters: the pickers must be bound before setData fills their editors, and the
     * highlighting reads the filled values.
     */
    public PositionOrderInfoPanel(PositionOrderInfo positionOrderInfo, Set<ValidationResult> errorSet) {
        this.positionOrderInfo = positionOrderInfo;
        initComponents();
        setData();
        highlightInvalidFields(errorSet);
    }

    private void setData() {
        // getHireInfo and getQualificationCategory are used without null checks, so both parts
        // must exist before the panel is built.
        positionCode.setText(positionOrderInfo.getPositionCode());
        employmentTxt.setText(positionOrderInfo.getHireInfo().getEmploymentDate());
        hOrderTxt.setText(positionOrderInfo.getHireInfo().getOrderDate());
        hOrderNumber.setText(positionOrderInfo.getHireInfo().getOrderNumber());
        laborActivityCode.setText(positionOrderInfo.getHireInfo().getLaborActivityCode());
        assignmentTxt.setText(positionOrderInfo.getQualificationCategory().getAssignmentDate());
        qOrderTxt.setText(positionOrderInfo.getQualificationCategory().getOrderDate());
        qOrderNumber.setText(positionOrderInfo.getQualificationCategory().getOrderNumber());
    }

    /**
     * Dates are read from the pickers, not from the editor text.
     */
    private void updateData() {
        positionOrderInfo.setPositionCode(positionCode.getText());
        positionOrderInfo.getHireInfo().setEmploymentDate(employmentDate.getSelectedDateAsString());
        positionOrderInfo.getHireInfo().setOrderDate(hOrderDate.getSelectedDateAsString());
        positionOrderInfo.getHireInfo().setOrderNumber(hOrderNumber.getText());
        positionOrderInfo.getHireInfo().setLaborActivityCode(laborActivityCode.getText());
        positionOrderInfo.getQualificationCategory().setAssignmentDate(assignmentDate.getSelectedDateAsString());
        positionOrderInfo.getQualificationCategory().setOrderDate(qOrderDate.getSelectedDateAsString());
        positionOrderInfo.getQualificationCategory().setOrderNumber(qOrderNumber.getText());
    }

    private void initComponents() {
        positionCode = new UpperCaseTextField();
        hOrderNumber = new UpperCaseTextField();
        laborActivityCode = new UpperCaseTextField();
        qOrderNumber = new UpperCaseTextField();
        employmentTxt = new JFormattedTextField();
        hOrderTxt = new JFormattedTextField();
        qOrderTxt = new JFormattedTextField();
        assignmentTxt = new JFormattedTextField();
        // Each picker takes a formatted field created above as its editor, so those fields must
        // exist first.
        employmentDate = createDatePicker(employmentTxt);
        hOrderDate = createDatePicker(hOrderTxt);
        qOrderDate = createDatePicker(qOrderTxt);
        assignmentDate = createDatePicker(assignmentTxt);

        JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
        JButton saveBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        // Cancel never calls updateData, so the record keeps its values.
        cancelBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());
        saveBtn.addActionListener(o -> {
            updateData();
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        // wrap 2 gives rows of a label and a field. The second column is right-aligned, and each
        // field is at least 120 pixels wide.
        JPanel hirePanel = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
        hirePanel.setBorder(BorderFactory.createTitledBorder("Сведения о приёме (переводе) на работу"));
        hirePanel.add(new JLabel("Дата приёма:"), "");
        hirePanel.add(employmentTxt, "w 120::");
        hirePanel.add(new JLabel("Дата приказа:"), "");
        hirePanel.add(hOrderTxt, "w 120::");
        hirePanel.add(new JLabel("Номер приказа:"), "");
        hirePanel.add(hOrderNumber, "w 120::");
        hirePanel.add(new JLabel("Код вида ТД:"), "");
        hirePanel.add(laborActivityCode, "w 120::");

        JPanel qualificationPanel = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
        qualificationPanel.setBorder(BorderFactory.createTitledBorder("Сведения о присвоении квалификации (разряда)"));
        qualificationPanel.add(new JLabel("Дата присвоения:"), "");
        qualificationPanel.add(assignmentTxt, "w 120::");
        qualificationPanel.add(new JLabel("Дата приказа:"), "");
        qualificationPanel.add(qOrderTxt, "w 120::");
        qualificationPanel.add(new JLabel("Номер приказа:"), "");
        qualificationPanel.add(qOrderNumber, "w 120::");

        // The code row and the save row keep their minimum height; the middle row holds both
        // sections side by side and grows.
        setLayout(new MigLayout("fill", "", "[min!][grow][min!]"));
        // The label and the code field share one cell that spans the row; growx widens the field.
        add(new JLabel("Код должности:"), "split 2,span");
        add(positionCode, "growx,wrap");
        add(hirePanel, "grow");
        add(qualificationPanel, "grow,wrap");
        add(cancelBtn, "split 2,span,right");
        add(saveBtn, "");
    }

    /**
     * No error constant of this section is named, so every result routed to this card outlines
     * the fields that are still empty, with the result's detail message as their tooltip.
     */
    private void highlightInvalidFields(Set<ValidationResult> errorSet) {
        // Nothing is marked when no errors were passed.
        if (errorSet == null || CollectionUtils.isEmpty(errorSet)) {
            return;
        }
        for (ValidationResult validationResult : errorSet) {
            // Covers all eight input fields, date editors included. A field with text stays
            // unmarked whatever the errors say.
            for (JTextField field : new JTextField[]{positionCode, employmentTxt, hOrderTxt, hOrderNumber,
                    laborActivityCode, assignmentTxt, qOrderTxt, qOrderNumber}) {
                if (StringUtils.isBlank(field.getText())) {
                    field.putClientProperty("JComponent.outline", "error");
                    // Each pass overwrites the tooltip, so a blank field shows the message of the
                    // last result the set yields. Example: if results A and B come in that order,
                    // every empty field ends up with B's message.
                    field.setToolTipText(validationResult.getDetailMessage());
                }
            }
        }
    }

    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        // With animation off and the popup closing after one pick, one click sets the date.
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        datePicker.setEditor(textField);
        return datePicker;
    }
}
