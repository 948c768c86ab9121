/*
 * Edits one PartTimeInfo record in a form of text fields and date pickers. The constructor builds
 * the widgets, then setData copies the record's values into them. "Принять" runs updateData, which
 * writes every field back into the record and stamps it with the PU2's id. "Отмена" closes the
 * window and leaves the record untouched. Each date has a JFormattedTextField shown in the form
 * and a DatePicker that uses it as editor: setData writes the text, and updateData reads the
 * picker. A dismissal grounds code can be entered only after a dismissal date has been chosen.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.DismissCausePanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import raven.datetime.DatePicker;

/**
 * Card of one internal part-time job of the older PU-2 layout: position code, hire and dismissal
 * details. "Принять" writes the fields back into the same model object, which stays in the PU2
 * list, and closes the window. The part-time repository only reads and inserts rows, so nothing is
 * persisted here.
 */
public class PartTimeInfoPanel extends JPanel {

    private final PartTimeInfo partTimeInfo;
    /**
     * Read only for its id, in updateData.
     */
    private final PU2 pu2;
    private JTextField positionCode;
    private JTextField hOrderNumber;
    /**
     * Filled by typing, or from the dismissal-cause directory, which opens when the field is
     * clicked.
     */
    private JTextField grooundCodeTxt;
    private JTextField orderNumber;
    private JFormattedTextField employmentTxt;
    private JFormattedTextField hOrderTxt;
    private JFormattedTextField dismissTxt;
    private JFormattedTextField dOrderTxt;
    /**
     * Each picker uses the formatted field of the same date as its editor; see createDatePicker.
     */
    private DatePicker employmentDate;
    private DatePicker hOrderDate;
    private DatePicker dismissDate;
    private DatePicker dOrderDate;

    /**
     * The pickers must be bound before setData fills their editors.
     */
    public PartTimeInfoPanel(PartTimeInfo partTimeInfo, PU2 pu2) {
        this.partTimeInfo = partTimeInfo;
        this.pu2 = pu2;
        initComponents();
        setData();
    }

    private void setData() {
        // getHireInfo and getDimissalInfo are used without null checks, so the record must carry
        // both parts before the panel is built.
        positionCode.setText(partTimeInfo.getPositionCode());
        employmentTxt.setText(partTimeInfo.getHireInfo().getEmploymentDate());
        hOrderTxt.setText(partTimeInfo.getHireInfo().getOrderDate());
        hOrderNumber.setText(partTimeInfo.getHireInfo().getOrderNumber());
        dismissTxt.setText(partTimeInfo.getDimissalInfo().getDismissDate());
        grooundCodeTxt.setText(partTimeInfo.getDimissalInfo().getDismissGroundsCode());
        dOrderTxt.setText(partTimeInfo.getDimissalInfo().getOrderDate());
        orderNumber.setText(partTimeInfo.getDimissalInfo().getOrderNumber());
    }

    /**
     * Dates are read from the pickers, not from the editor text. The part-time reader does not
     * fill secondPuId, so the record is tied to its PU2 here.
     */
    private void updateData() {
        partTimeInfo.setSecondPuId(pu2.getId());
        partTimeInfo.setPositionCode(positionCode.getText());
        partTimeInfo.getHireInfo().setEmploymentDate(employmentDate.getSelectedDateAsString());
        partTimeInfo.getHireInfo().setOrderDate(hOrderDate.getSelectedDateAsString());
        partTimeInfo.getHireInfo().setOrderNumber(hOrderNumber.getText());
        partTimeInfo.getDimissalInfo().setDismissDate(dismissDate.getSelectedDateAsString());
        partTimeInfo.getDimissalInfo().setDismissGroundsCode(grooundCodeTxt.getText());
        partTimeInfo.getDimissalInfo().setOrderDate(dOrderDate.getSelectedDateAsString());
        partTimeInfo.getDimissalInfo().setOrderNumber(orderNumber.getText());
    }

    private void initComponents() {
        // Codes and order numbers use UpperCaseTextField; the date fields are plain formatted
        // fields handed to the pickers below.
        positionCode = new UpperCaseTextField();
        hOrderNumber = new UpperCaseTextField();
        grooundCodeTxt = new UpperCaseTextField();
        orderNumber = new UpperCaseTextField();
        employmentTxt = new JFormattedTextField();
        hOrderTxt = new JFormattedTextField();
        dismissTxt = new JFormattedTextField();
        dOrderTxt = new JFormattedTextField();
        // The pickers are created after their fields, since each picker takes its field as editor.
        employmentDate = createDatePicker(employmentTxt);
        hOrderDate = createDatePicker(hOrderTxt);
        dismissDate = createDatePicker(dismissTxt);
        dOrderDate = createDatePicker(dOrderTxt);

        JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
        JButton saveBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        // Cancel never calls updateData, so nothing typed here reaches the record.
        cancelBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());
        // The record is written before the window is closed.
        saveBtn.addActionListener(o -> {
            updateData();
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        // The valid grounds codes depend on the dismissal date, so typing is blocked until one is
        // chosen, and a click opens the dismissal-cause directory for that date.
        grooundCodeTxt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                if (dismissDate.getSelectedDate() == null) {
                    // consume drops the typed character so it never reaches the field.
                    e.consume();
                    DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
                }
            }
        });
        grooundCodeTxt.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (dismissDate.getSelectedDate() != null) {
                    DismissCausePanel dismissCausePanel = new DismissCausePanel(dismissDate.getSelectedDate());
                    new ModalDialog("Код основания увольнения", dismissCausePanel);
                    // Only a chosen cause with a non-null code replaces the text. Leaving the
                    // directory without a choice keeps the field as it was.
                    if (dismissCausePanel.getDimissCause() != null && dismissCausePanel.getDimissCause().getCode() != null) {
                        grooundCodeTxt.setText(dismissCausePanel.getDimissCause().getCode());
                    }
                } else {
                    DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
                }
            }
        });

        // Two columns: labels on the left, fields right-aligned and at least 120 pixels wide. wrap
        // 2 starts a new row after every field.
        JPanel hirePanel = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
        hirePanel.setBorder(BorderFactory.createTitledBorder("Сведения о приёме на работу"));
        hirePanel.add(new JLabel("Дата приёма:"), "");
        hirePanel.add(employmentTxt, "w 120::");
        hirePanel.add(new JLabel("Дата приказа:"), "");
        hirePanel.add(hOrderTxt, "w 120::");
        hirePanel.add(new JLabel("Номер приказа:"), "");
        hirePanel.add(hOrderNumber, "w 120::");

        JPanel panelDimissal = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
        panelDimissal.setBorder(BorderFactory.createTitledBorder("Сведения об увольнении с работы"));
        panelDimissal.add(new JLabel("Дата увольнения:"), "");
        panelDimissal.add(dismissTxt, "w 120::");
        panelDimissal.add(new JLabel("Код основания:"), "");
        panelDimissal.add(grooundCodeTxt, "w 120::");
        panelDimissal.add(new JLabel("Дата приказа:"), "");
        panelDimissal.add(dOrderTxt, "w 120::");
        panelDimissal.add(new JLabel("Номер приказа:"), "");
        panelDimissal.add(orderNumber, "w 120::");

        // The code row and the save row keep their minimum height; the middle row holds both
        // sections side by side and grows.
        setLayout(new MigLayout("fill", "", "[min!][grow][min!]"));
        // split 2 puts the label and the code field in one cell that spans the whole row, and
        // growx lets the field take the remaining width.
        add(new JLabel("Код должности:"), "split 2,span");
        add(positionCode, "growx,wrap");
        add(hirePanel, "grow");
        add(panelDimissal, "grow,wrap");
        // Both buttons share one right-aligned cell that spans the row.
        add(cancelBtn, "split 2,span,right");
        add(saveBtn, "");
    }

    private DatePicker createDatePicker(JFormattedTextField textField) {
        DatePicker datePicker = new DatePicker();
        // With animation off and the popup closing after a pick, one click sets the date.
        datePicker.setAnimationEnabled(false);
        datePicker.setCloseAfterSelected(true);
        // Once bound, the picker shows and takes its date through this field.
        datePicker.setEditor(textField);
        return datePicker;
    }
}
