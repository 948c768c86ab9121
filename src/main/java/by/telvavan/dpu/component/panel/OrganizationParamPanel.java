/*
 * Shows an organization's control and main-page settings as check boxes in a Swing panel. The
 * constructor builds the widgets, so setData may be called at any time after construction to copy
 * the values from an Organization into the boxes. Reading the settings back is left to the caller,
 * which gets each box through its getter. The widgets are laid out in two titled groups, one for
 * the ПУ-3 form controls and one for the main page, with the experience check placed between them.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.ssf.flk.models.Organization;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OrganizationParamPanel extends JPanel {
    private JCheckBox checkBox1;
    private JCheckBox checkBox2;
    private JCheckBox checkExpCbx;
    private JCheckBox fourFondCbx;
    private JCheckBox ieCbx;
    private JCheckBox sixthPuCbx;

    public OrganizationParamPanel() {
        initComponents();
    }

    public void setData(Organization organization) {
        // checkBox1 is ticked when the HTP parameter contains "1" and checkBox2 when it contains
        // "2", so both can be ticked at once; a null organization fails here with a
        // NullPointerException.
        checkBox1.setSelected(organization.getHtpParam().contains("1"));
        checkBox2.setSelected(organization.getHtpParam().contains("2"));
        checkExpCbx.setSelected(organization.isCheckExp());
        sixthPuCbx.setSelected(organization.isShowSixthForm());
        fourFondCbx.setSelected(organization.isShow4Fond());
        ieCbx.setSelected(organization.isShowForIe());
    }

    private void initComponents() {
        // A single growing column with a 1-pixel inset lets each group stretch across the full
        // panel width.
        setLayout(new MigLayout("insets 1", "[grow]"));
        checkBox1 = new JCheckBox("Отключить контроль на 1%");
        // The HTML wrapper lets this long label break onto several lines instead of forcing the
        // panel wider.
        checkBox2 = new JCheckBox("<html>Отключить контроль на превышение пятикратной величины средней з/п</html>");
        checkExpCbx = new JCheckBox("Проверка по стажу работников");
        sixthPuCbx = new JCheckBox("Скрыть кнопки отправки форм ПУ-6 и ППС");
        fourFondCbx = new JCheckBox("Скрыть кнопку отправки формы 4-Фонд");
        ieCbx = new JCheckBox("Скрыть кнопки форм ПУ-2 и ПЗ (для ИП за себя)");

        JPanel paramsPU3Panel = new JPanel(new MigLayout("fillx"));
        paramsPU3Panel.setBorder(BorderFactory.createTitledBorder("Параметры контроля формы ПУ-3"));
        paramsPU3Panel.add(checkBox1, "wrap");
        // ":200:" sets a preferred width of 200 pixels, so the HTML label wraps at that width
        // while "grow" still lets it widen when space allows.
        paramsPU3Panel.add(checkBox2, "w :200:,grow");
        add(paramsPU3Panel, "grow,wrap");
        // This box sits outside both titled groups, between the control group and the main-page
        // group.
        add(checkExpCbx, "wrap");

        JPanel visualParamsPanel = new JPanel(new MigLayout());
        visualParamsPanel.setBorder(BorderFactory.createTitledBorder("Параметры главной страницы"));
        visualParamsPanel.add(sixthPuCbx, "wrap");
        visualParamsPanel.add(fourFondCbx, "wrap");
        visualParamsPanel.add(ieCbx, "grow");

        add(visualParamsPanel, "growx");
    }

    public JCheckBox getjCheckBox1() {
        return checkBox1;
    }

    public JCheckBox getjCheckBox2() {
        return checkBox2;
    }

    public JCheckBox getCheckExpCbx() {
        return checkExpCbx;
    }

    public JCheckBox getFourFondCbx() {
        return fourFondCbx;
    }

    public void setFourFondCbx(JCheckBox fourFondCbx) {
        this.fourFondCbx = fourFondCbx;
    }

    public JCheckBox getIeCbx() {
        return ieCbx;
    }

    public void setIeCbx(JCheckBox ieCbx) {
        this.ieCbx = ieCbx;
    }

    public JCheckBox getSixthPuCbx() {
        return sixthPuCbx;
    }

    public void setSixthPuCbx(JCheckBox sixthPuCbx) {
        this.sixthPuCbx = sixthPuCbx;
    }
}
