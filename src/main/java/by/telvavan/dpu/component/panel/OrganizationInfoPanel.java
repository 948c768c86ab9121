/*
 * Builds a two-tab Swing editor for one Organization and validates its input. The "Сведения" tab
 * holds the UNPF, UNP and name fields and three contact groups; the "Параметры" tab is an
 * OrganizationParamPanel. setOrganization must be called first: it stores the object and fills the
 * fields. checkOrganization later validates the fields, marks the bad ones, and writes the field
 * and checkbox values back into that same stored object. On failure it throws the message of the
 * last failing check instead.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.JTextFieldLmt;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.validation.ValidationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for editing one organization
 *
 */
public class OrganizationInfoPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(OrganizationInfoPanel.class);

    private JTextField unpfTxt;
    private JTextField unpTxt;
    private UpperCaseTextField accNameTxt;
    private UpperCaseTextField nameTxt;
    private UpperCaseTextField hrNameTxt;
    private UpperCaseTextField headNameTxt;
    private JTextField headPhoneTxt;
    private JTextField hrPhoneTxt;
    private JTextField accPhoneTxt;
    private OrganizationParamPanel paramPnl;

    /**
     * Shared by setOrganization, getData and checkOrganization; it is the caller's own instance,
     * so a successful checkOrganization changes the object that was passed in.
     */
    private Organization organization;
    /**
     * Rewritten by each isValidData call and read by checkOrganization for the exception text; it
     * keeps only the message of the last failing check.
     */
    private String errorMessage;

    public OrganizationInfoPanel() {
        initComponents();
    }

    private void initComponents() {
        unpfTxt = new JTextFieldLmt(9);
        unpTxt = new JTextFieldLmt(9);
        nameTxt = new UpperCaseTextField(200);
        headNameTxt = new UpperCaseTextField(50);
        headPhoneTxt = new JTextFieldLmt(15);
        hrNameTxt = new UpperCaseTextField(50);
        hrPhoneTxt = new JTextFieldLmt(15);
        accNameTxt = new UpperCaseTextField(50);
        accPhoneTxt = new JTextFieldLmt(15);
        paramPnl = new OrganizationParamPanel();

        // Row constraints leave 10px above the UNP row, 10px before the name label, 2px between
        // the label and its field, and 10px before the contact groups.
        JPanel infoPnl = new JPanel(new MigLayout("insets 0,fill", "", "10[]10[]2[]10[]"));
        infoPnl.add(new JLabel("УНПФ:"), "gapx 2,split 2");
        infoPnl.add(unpfTxt, "width :100:");
        infoPnl.add(new JLabel("УНП:"), "split 2,right");
        infoPnl.add(unpTxt, "gap 2px 2px,width :100:,wrap");
        infoPnl.add(new JLabel("Наименование плательщика (краткое):"), "gapleft 2,span");
        infoPnl.add(nameTxt, "gap 2px 2px,growx,span");
        infoPnl.add(makeManagementPanel("Руководитель", headNameTxt, headPhoneTxt), "span,growx");
        infoPnl.add(makeManagementPanel("Кадровая служба", hrNameTxt, hrPhoneTxt), "span,growx");
        infoPnl.add(makeManagementPanel("Бухгалтерия", accNameTxt, accPhoneTxt), "span,growx");

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Сведения", infoPnl);
        // Tab indices 0 and 1 follow the order of addTab, so adding or moving a tab requires
        // changing these setIconAt indices.
        tabs.setIconAt(0, DpuIcon.USERS_16);
        tabs.addTab("Параметры", paramPnl);
        tabs.setIconAt(1, DpuIcon.SETTINGS_16);

        setLayout(new MigLayout("insets 0,fill"));
        add(tabs, "grow");
    }

    private JPanel makeManagementPanel(String title, UpperCaseTextField nameTxt, JTextField phoneTxt) {
        // Uses two columns: a growing name column and a phone column with 120px minimum and
        // preferred size and 150px maximum. The labels share the first row, and the wrap after the
        // phone label puts both fields on the second row.
        JPanel panel = new JPanel(new MigLayout("insets 2,fillx", "[grow][120:120:150]", "[]2[]"));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(new JLabel("Фамилия, инициалы:"), "growx");
        panel.add(new JLabel("Телефон:"), "growx,wrap");
        panel.add(nameTxt, "growx");
        panel.add(phoneTxt, "growx");
        return panel;
    }

    /**
     * Check errors in Organization fields and collect data from them
     *
     * @return Organization
     * @throws ValidationException
     */
    public Organization checkOrganization() throws ValidationException {
        // isValidData runs first so that errorMessage is fresh when the exception below is thrown.
        if (isValidData()) {

            // Collects the two param-panel checkboxes into a digit string. Both ticked gives "12",
            // only the second gives "2", and neither gives "".
            String param = "";
            if (paramPnl.getjCheckBox1().isSelected()) {
                param = param + "1";
            }
            if (paramPnl.getjCheckBox2().isSelected()) {
                param = param + "2";
            }

            // getData writes into the organization stored by setOrganization; without a prior
            // setOrganization that field is null.
            organization = getData();
            organization.setShowSixthForm(paramPnl.getSixthPuCbx().isSelected());
            organization.setShowForIe(paramPnl.getIeCbx().isSelected());
            organization.setShow4Fond(paramPnl.getFourFondCbx().isSelected());
            organization.setCheckExp(paramPnl.getCheckExpCbx().isSelected());
            organization.setHtpParam(param);
            return organization;
        }

        throw new ValidationException(errorMessage);
    }

    /**
     * Set editable or not
     *
     * @param editable
     */
    public void setEditableFields(boolean editable) {
        // Only the text fields change; the checkboxes of paramPnl keep their state.
        unpfTxt.setEditable(editable);
        unpTxt.setEditable(editable);
        nameTxt.setEditable(editable);
        headNameTxt.setEditable(editable);
        headPhoneTxt.setEditable(editable);
        accPhoneTxt.setEditable(editable);
        accNameTxt.setEditable(editable);
        hrPhoneTxt.setEditable(editable);
        hrNameTxt.setEditable(editable);
    }

    private Organization getData() {
        organization.setName(nameTxt.getText());
        // UNP and UNPF pass through StringDpuUtils.toLatin before being stored, while names and
        // phones are stored as typed.
        organization.setUnpTax(StringDpuUtils.toLatin(unpTxt.getText()));
        organization.setUnpFond(StringDpuUtils.toLatin(unpfTxt.getText()));
        organization.setHeadName(headNameTxt.getText());
        organization.setHeadPhone(headPhoneTxt.getText());
        organization.setNameHrd(hrNameTxt.getText());
        organization.setPhoneHrd(hrPhoneTxt.getText());
        organization.setPhoneAcc(accPhoneTxt.getText());
        organization.setNameAcc(accNameTxt.getText());
        return organization;
    }

    /**
     * Check all field on errors and incorrect input
     *
     * @return boolean
     */
    public boolean isValidData() {
        // Checks run in a fixed order: UNP, UNPF, name, then the accountant, HR and head phones.
        // Every check runs even after a failure, so each bad field gets marked. For example, a
        // blank UNP plus a bad head phone leaves errorMessage holding the phone message. The three
        // contact names are not checked.
        boolean isValid = true;
        errorMessage = "";

        // check unp number
        if (StringUtils.isBlank(unpTxt.getText())) {
            // A failing field gets the "error" outline client property plus a tooltip with the
            // message; a passing field gets an empty outline and a null tooltip, which clears
            // marks left by an earlier failed check.
            unpTxt.putClientProperty("JComponent.outline", "error");
            unpTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_UNP_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_UNP_IS_EMPTY.getMsg();
            isValid = false;
        } else if (StringDpuUtils.isValidUnp(unpTxt.getText(), unpfTxt.getText())) {
            unpTxt.putClientProperty("JComponent.outline", "error");
            unpTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_UNP_IS_WRONG.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_UNP_IS_WRONG.getMsg();
            isValid = false;
        } else {
            unpTxt.putClientProperty("JComponent.outline", "");
            unpTxt.setToolTipText(null);
        }

        // check unpf number
        if (StringUtils.isBlank(unpfTxt.getText())) {
            unpfTxt.putClientProperty("JComponent.outline", "error");
            unpfTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_UNPF_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_UNPF_IS_EMPTY.getMsg();
            isValid = false;
        } else if (StringDpuUtils.isValidUnpf(unpfTxt.getText())) {
            unpfTxt.putClientProperty("JComponent.outline", "error");
            unpfTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_UNPF_IS_WRONG.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_UNPF_IS_WRONG.getMsg();
            isValid = false;
        } else {
            unpfTxt.putClientProperty("JComponent.outline", "");
            unpfTxt.setToolTipText(null);
        }

        // check name
        if (StringUtils.isBlank(nameTxt.getText())) {
            nameTxt.putClientProperty("JComponent.outline", "error");
            nameTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_ORGANIZATION_NAME_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_ORGANIZATION_NAME_IS_EMPTY.getMsg();
            isValid = false;
        } else if (nameTxt.getText().length() < 3) {
            nameTxt.putClientProperty("JComponent.outline", "error");
            nameTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_SHORT_NAME.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_SHORT_NAME.getMsg();
            isValid = false;
        } else {
            nameTxt.putClientProperty("JComponent.outline", "");
            nameTxt.setToolTipText(null);
        }

        // check accountant phone
        if (StringUtils.isBlank(accPhoneTxt.getText())) {
            accPhoneTxt.putClientProperty("JComponent.outline", "error");
            accPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg();
            isValid = false;
        } else if (StringDpuUtils.isNotValidPhone(accPhoneTxt.getText())) {
            accPhoneTxt.putClientProperty("JComponent.outline", "error");
            accPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg();
            isValid = false;
        } else {
            accPhoneTxt.putClientProperty("JComponent.outline", "");
            accPhoneTxt.setToolTipText(null);
        }

        // check hr phone
        if (StringUtils.isBlank(hrPhoneTxt.getText())) {
            hrPhoneTxt.putClientProperty("JComponent.outline", "error");
            hrPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg();
            isValid = false;
        } else if (StringDpuUtils.isNotValidPhone(hrPhoneTxt.getText())) {
            hrPhoneTxt.putClientProperty("JComponent.outline", "error");
            hrPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg();
            isValid = false;
        } else {
            hrPhoneTxt.putClientProperty("JComponent.outline", "");
            hrPhoneTxt.setToolTipText(null);
        }

        // check head phone
        if (StringUtils.isBlank(headPhoneTxt.getText())) {
            headPhoneTxt.putClientProperty("JComponent.outline", "error");
            headPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_EMPTY.getMsg();
            isValid = false;
        } else if (StringDpuUtils.isNotValidPhone(headPhoneTxt.getText())) {
            headPhoneTxt.putClientProperty("JComponent.outline", "error");
            headPhoneTxt.setToolTipText(by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg());
            errorMessage = by.telvavan.ssf.flk.Error.ORGANIZATION_PHONE_IS_WRONG.getMsg();
            isValid = false;
        } else {
            headPhoneTxt.putClientProperty("JComponent.outline", "");
            headPhoneTxt.setToolTipText(null);
        }
        return isValid;
    }

    /**
     * Set Organization
     *
     * @param organization
     */
    public void setOrganization(Organization organization) {
        // Only the reference is kept. The fields then show its current values, and later edits
        // reach it only through checkOrganization.
        this.organization = organization;
        nameTxt.setText(organization.getName());
        // The tooltip shows the full name even when it is wider than the field; the caret reset
        // scrolls the field back to the start of the text.
        nameTxt.setToolTipText(organization.getName());
        nameTxt.setCaretPosition(0);
        headPhoneTxt.setText(organization.getHeadPhone());
        hrPhoneTxt.setText(organization.getPhoneHrd());
        accPhoneTxt.setText(organization.getPhoneAcc());
        unpfTxt.setText(organization.getUnpFond());
        unpTxt.setText(organization.getUnpTax());
        headNameTxt.setText(organization.getHeadName());
        hrNameTxt.setText(organization.getNameHrd());
        accNameTxt.setText(organization.getNameAcc());

        // The checkbox states come from paramPnl.setData; this method does not set them itself.
        paramPnl.setData(organization);
    }

}
