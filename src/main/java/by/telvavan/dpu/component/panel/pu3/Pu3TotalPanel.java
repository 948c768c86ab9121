/*
 * Shows totals over a list of PU3 packages in two rows, one for source packages and one for
 * pension packages. setData computes each package with PU3CalculateService, adds its four sums
 * into the accumulator for its subtype (null counts as zero) and replaces the table model with the
 * formatted totals. The checkbox passes a denomination flag to that calculation, and every toggle
 * reruns setData from scratch. The close button disposes the window that holds the panel.
 */
package by.telvavan.dpu.component.panel.pu3;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.report.pu3.util.PU3Calculate;
import by.telvavan.dpu.report.pu3.util.PU3CalculateService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

public class Pu3TotalPanel extends JPanel {
    /**
     * Kept so setData can recompute the totals on every checkbox toggle.
     */
    private final List<AbstractPackage<PU3>> thirdPuPackageList;
    private JTable table;
    private JCheckBox checkBoxDenomination;

    public Pu3TotalPanel(List<AbstractPackage<PU3>> thirdPuPackageList) {
        this.thirdPuPackageList = thirdPuPackageList;
        initComponents();
    }

    private void initComponents() {
        // Visibility rule below: packages for 2015 and 2017 show the checkbox, and a list holding
        // only 2016 packages meets both conditions and shows it too, while 2015 alone hides it.
        checkBoxDenomination = new JCheckBox("расчет в деноминированных рублях");
        checkBoxDenomination.addActionListener(e -> setData());
        // shown only when the packages reach both sides of 2016
        checkBoxDenomination.setVisible(thirdPuPackageList.stream()
                .anyMatch(abstractPackage -> abstractPackage.getYear() <= 2016) &&
                thirdPuPackageList.stream()
                        .anyMatch(abstractPackage -> abstractPackage.getYear() >= 2016));

        // Uses GroupableTableHeader, built on the JTable's own columnModel field, in place of the
        // default header.
        table = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        table.setShowHorizontalLines(true);
        table.setFocusable(false);
        // Must follow creation of the checkbox and the table, because setData reads isSelected and
        // sets the table's model.
        setData();

        JButton closeBtn = new JButton("Закрыть", DpuIcon.ACCEPT_16);
        // Requires the panel to be inside a window when clicked, since getWindowAncestor gives
        // null otherwise.
        closeBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setPreferredSize(new Dimension(800, 80));
        scrollPane.setViewportView(table);

        // One growing column; the first row grows and holds the scroll pane alone (span), the
        // second stays at minimum height for the checkbox and the right-aligned button.
        setLayout(new MigLayout("fill", "[grow]", "[grow][min!]"));
        add(scrollPane, "growx,span");
        add(checkBoxDenomination, "");
        add(closeBtn, "right");
    }

    private void setData() {
        // New accumulators on each call keep repeated toggles from adding totals twice; their own
        // sums are added to directly, so a new PU3Calculate must start them non-null.
        PU3Calculate calculateSource = new PU3Calculate();
        PU3Calculate calculatePension = new PU3Calculate();

        for (AbstractPackage<PU3> thirdPuAbstractPackage : thirdPuPackageList) {
            final PU3Calculate pu3Calculate = PU3CalculateService.calculate(thirdPuAbstractPackage,
                    checkBoxDenomination.isSelected());
            // Packages of any other subtype add to neither row. Example: two source packages with
            // payment sums 100 and null give a source payment total of 100.
            if (PackageSubtype.SOURCE == thirdPuAbstractPackage.getPackageSubtype()) {
                calculateSource.setAidSum(calculateSource.getAidSum()
                        .add(pu3Calculate.getAidSum() != null ? pu3Calculate.getAidSum() : BigDecimal.ZERO));
                calculateSource.setInsPaidContribSum(calculateSource.getInsPaidContribSum()
                        .add(pu3Calculate.getInsPaidContribSum() != null ?
                                pu3Calculate.getInsPaidContribSum() : BigDecimal.ZERO));
                calculateSource.setInsPayPercentsum(calculateSource.getInsPayPercentsum()
                        .add(pu3Calculate.getInsPayPercentsum() != null ?
                                pu3Calculate.getInsPayPercentsum() : BigDecimal.ZERO));
                calculateSource.setPaymentSum(calculateSource.getPaymentSum()
                        .add(pu3Calculate.getPaymentSum() != null ? pu3Calculate.getPaymentSum() : BigDecimal.ZERO));
            } else if (PackageSubtype.PENSION == thirdPuAbstractPackage.getPackageSubtype()) {
                calculatePension.setAidSum(calculatePension.getAidSum()
                        .add(pu3Calculate.getAidSum() != null ? pu3Calculate.getAidSum() : BigDecimal.ZERO));
                calculatePension.setInsPaidContribSum(calculatePension.getInsPaidContribSum()
                        .add(pu3Calculate.getInsPaidContribSum() != null ?
                                pu3Calculate.getInsPaidContribSum() : BigDecimal.ZERO));
                calculatePension.setInsPayPercentsum(calculatePension.getInsPayPercentsum()
                        .add(pu3Calculate.getInsPayPercentsum() != null ?
                                pu3Calculate.getInsPayPercentsum() : BigDecimal.ZERO));
                calculatePension.setPaymentSum(calculatePension.getPaymentSum()
                        .add(pu3Calculate.getPaymentSum() != null ? pu3Calculate.getPaymentSum() : BigDecimal.ZERO));
            }
        }
        // Cells are strings formatted by numberToString, so the model is replaced whole rather
        // than updated; the row order is source, then pension.
        table.setModel(new DefaultTableModel(new String[][] {
                        {
                                PackageSubtype.SOURCE.getName(),
                                StringDpuUtils.numberToString(calculateSource.getPaymentSum()),
                                StringDpuUtils.numberToString(calculateSource.getAidSum()),
                                StringDpuUtils.numberToString(calculateSource.getInsPaidContribSum()),
                                StringDpuUtils.numberToString(calculateSource.getInsPayPercentsum())
                        },
                        {
                                PackageSubtype.PENSION.getName(),
                                StringDpuUtils.numberToString(calculatePension.getPaymentSum()),
                                StringDpuUtils.numberToString(calculatePension.getAidSum()),
                                StringDpuUtils.numberToString(calculatePension.getInsPaidContribSum()),
                                StringDpuUtils.numberToString(calculatePension.getInsPayPercentsum())
                        }
                },
                new String[] {
                        "Тип",
                        "Начислений",
                        "Пособий",
                        "<html>Начисленных <br>страховых взносов</html>",
                        "<html>Уплаченных <br>страховых взносов</html>"
                }));
    }
}
