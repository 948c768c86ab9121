/*
 * Edits the Rate passed to the constructor, in place, through three integer spinners (0 to 99) and
 * a note field filled from that rate. Save writes the values into the rate and closes the window.
 * Cancel drops the reference so getRate returns null. Callers show the panel in a modal dialog,
 * then read getRate or the rate's own fields.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.models.directory.Rate;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель добавления, редактирования записи о тарифах.
 */
public class RateEditPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(RateEditPanel.class);

    private JSpinner pensionSpn;
    private JSpinner socialSpn;
    private JSpinner workerSpn;
    private JTextField descriptionTxt;
    /**
     * The object being edited; it becomes null after cancel.
     */
    private Rate rate;


    public RateEditPanel(Rate rate) {
        this.rate = rate;
        // setData writes into the spinners, so it must run after initComponents has created them.
        initComponents();
        setData();
    }

    private void initComponents() {
        JButton saveBtn = new JButton("Сохранить", DpuIcon.SAVE_16);
        JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);

        // Integer models from 0 to 99 in steps of 1, so the spinners hold whole numbers.
        pensionSpn = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        socialSpn = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        workerSpn = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        descriptionTxt = new JTextField();

        cancelBtn.addActionListener(o -> {
            // Cancel leaves the passed object's fields untouched and only clears this panel's
            // reference.
            this.rate = null;
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        saveBtn.addActionListener(o -> {
            // The Integer value is turned into text and back into a number; for example, 12
            // becomes "12" and then BigDecimal 12.
            rate.setPension(StringDpuUtils.getBigDecimalOrZero(pensionSpn.getValue().toString()));
            rate.setSocial(StringDpuUtils.getBigDecimalOrZero(socialSpn.getValue().toString()));
            rate.setWorker(StringDpuUtils.getBigDecimalOrZero(workerSpn.getValue().toString()));
            rate.setNote(descriptionTxt.getText());
            SwingUtilities.getWindowAncestor(this).dispose();
        });

        // Each label is followed by its field, and wrap ends the row, giving one row per value.
        setLayout(new MigLayout("fill", "[grow]"));
        add(new JLabel("Пенсионное:"), "");
        add(pensionSpn, "growx,wrap");

        add(new JLabel("Социальное:"), "");
        add(socialSpn, "growx,wrap");

        add(new JLabel("Работник:"), "");
        add(workerSpn, "growx,wrap");

        add(new JLabel("Примечание:"), "");
        add(descriptionTxt, "growx,wrap");

        add(cancelBtn, "");
        add(saveBtn, "right");
    }

    private void setData() {
        // intValue drops any fraction, so a stored 12.5 is shown as 12. Null values leave the
        // spinner at 0.
        if (rate.getWorker() != null) {
            workerSpn.setValue(rate.getWorker().intValue());
        }

        if (rate.getSocial() != null) {
            socialSpn.setValue(rate.getSocial().intValue());
        }

        if (rate.getPension() != null) {
            pensionSpn.setValue(rate.getPension().intValue());
        }

        descriptionTxt.setText(rate.getNote());
    }

    public Rate getRate() {
        if (rate != null) {
            // Rebuilds the three values from the spinners on every call, so the result reflects
            // the spinners as they are when getRate is called.
            rate.setWorker(new BigDecimal(String.valueOf(workerSpn.getValue())));
            rate.setSocial(new BigDecimal(String.valueOf(socialSpn.getValue())));
            rate.setPension(new BigDecimal(String.valueOf(pensionSpn.getValue())));
            rate.setNote(descriptionTxt.getText());
        }

        return rate;
    }
}
