/*
 * Edits one InsuredPerson in a form of four upper-case text fields. The constructor fills the
 * fields from the given object, and the save button copies them back, normalizes the insurance
 * number and validates each field by setting the JComponent.outline client property to "error" or
 * "success". It then checks the number for a duplicate through DirectoryService and stores the
 * person through InsuredPersonRepository, inserting when the id is null and updating otherwise.
 * After a successful save the enclosing window is disposed, so the panel has to sit inside a
 * window.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель для добавления/редактирования застрахованного лица
 */
public class InsuredPersonPanel extends JPanel {
    private final InsuredPersonRepository insuredPersonRepository;
    private static final Logger log = LoggerFactory.getLogger(InsuredPersonPanel.class);

    private DirectoryService directoryService = DirectoryService.getInstance();

    private JTextField insurenceNumberTxt;
    private JTextField middleNameTxt;
    private JTextField firstNameTxt;
    private JTextField lastNameTxt;

    private InsuredPerson insuredPerson;

    public InsuredPersonPanel(InsuredPerson insuredPerson) {
        this.insuredPersonRepository = new InsuredPersonRepository();
        this.insuredPerson = insuredPerson;
        // initComponents must run before setData, because setData writes into the text fields that
        // initComponents creates.
        initComponents();
        setData();
    }

    private void initComponents() {
        // Two columns: labels at their natural width, a 5-pixel gap, then fields that take the
        // remaining width.
        setLayout(new MigLayout("fill", "[]5[grow]"));

        insurenceNumberTxt = new UpperCaseTextField(true, 14);
        insurenceNumberTxt.setColumns(14);
        middleNameTxt = new UpperCaseTextField(50);
        firstNameTxt = new UpperCaseTextField(50);
        lastNameTxt = new UpperCaseTextField(50);

        JButton acceptBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
        // hasError collects failures from every check, so all invalid fields get outlined in one
        // click instead of stopping at the first. Saving happens only when no check failed.
        acceptBtn.addActionListener(o -> {
            boolean hasError = false;
            // getData writes into the same object that was passed to the constructor, so the
            // caller's instance carries the typed values even when validation stops the save.
            insuredPerson = getData();

            // Text made only of characters from the Cyrillic class is stored as typed. Anything
            // else is stored as returned by StringDpuUtils.toLatin, and that stored value is what
            // gets validated and saved.
            boolean isCyrillic = insurenceNumberTxt.getText().trim()
                    .matches("^[А-Я|Ё]+$");

            if (isCyrillic) {
                insuredPerson.setInsuranceNumber(insurenceNumberTxt.getText());
            } else {
                insuredPerson.setInsuranceNumber(
                        StringDpuUtils.toLatin(insurenceNumberTxt.getText()));
            }

            if (StringDpuUtils.isNotValidCln(insuredPerson.getInsuranceNumber())) {
                hasError = true;
                insurenceNumberTxt.putClientProperty("JComponent.outline",
                        "error");
            } else {
                insurenceNumberTxt.putClientProperty("JComponent.outline",
                        "success");
            }
            // First and last names are flagged when they are blank or when
            // StringDpuUtils.isValidName returns true for them.
            if (StringUtils.isBlank(firstNameTxt.getText()) ||
                    StringDpuUtils.isValidName(firstNameTxt.getText())) {
                hasError = true;
                firstNameTxt.putClientProperty("JComponent.outline",
                        "error");
            } else {
                firstNameTxt.putClientProperty("JComponent.outline",
                        "success");
            }

            if (StringUtils.isBlank(lastNameTxt.getText()) ||
                    StringDpuUtils.isValidName(lastNameTxt.getText())) {
                hasError = true;
                lastNameTxt.putClientProperty("JComponent.outline",
                        "error");
            } else {
                lastNameTxt.putClientProperty("JComponent.outline",
                        "success");
            }

            // An empty middle name is accepted. A non-empty one is outlined as success only when
            // isValidName returns false, the same test the other names use.
            if (StringUtils.isNotBlank(middleNameTxt.getText())) {
                if ((middleNameTxt.getText().length() >= 1) &&
                        (!StringDpuUtils.isValidName(middleNameTxt.getText()))) {
                    middleNameTxt.putClientProperty("JComponent.outline",
                            "success");
                } else {
                    middleNameTxt.putClientProperty("JComponent.outline",
                            "error");
                    hasError = true;
                }
            } else
                middleNameTxt.putClientProperty("JComponent.outline",
                        "success");

            // После валидации проверяем существует ли человек
            Integer existsId = directoryService.isPersonExistInOrganization(insuredPerson.getInsuranceNumber());
            // A null id means the number is not yet in the organization, and a match with the
            // person's own id is the record being edited. For example, when editing person 7,
            // finding id 7 passes and finding id 9 is a duplicate. A new person (id null) fails on
            // any match.
            if (existsId != null && !existsId.equals(insuredPerson.getId())) {
                hasError = true;
                DpuDialog.error(String.format("Застрахованное лицо с номером %s уже существует", insurenceNumberTxt.getText()));
            }

            if (!hasError) {
                try {
                    // A null id marks a person that is not yet stored, so it is inserted;
                    // otherwise the existing row is updated.
                    if (insuredPerson.getId() == null) {
                        insuredPersonRepository.save(insuredPerson);
                    } else {
                        insuredPersonRepository.update(insuredPerson);
                    }
                    // The window is closed only after a successful write, so the form stays open
                    // with its values when the repository throws.
                    SwingUtilities.getWindowAncestor(this).dispose();
                } catch (Exception e) {
                    log.error("Error save person!", e);
                    DpuDialog.error("Произошла ошибка при сохранении!", e);
                }
            }
        });

        add(new JLabel("Фамилия:"), "");
        add(lastNameTxt, "growx, wrap");
        add(new JLabel("Имя:"), "");
        add(firstNameTxt, "growx, wrap");
        add(new JLabel("Отчество:"), "");
        add(middleNameTxt, "growx, wrap");
        add(new JLabel("Страховой номер:"), "");
        add(insurenceNumberTxt, "growx, wrap");
        add(acceptBtn, "span 2, right");
    }

    /**
     * Copies the raw field text. The insurance number set here is replaced right afterwards in the
     * save handler by the Cyrillic-or-toLatin value.
     */
    private InsuredPerson getData() {
        insuredPerson.setFirstName(firstNameTxt.getText());
        insuredPerson.setLastName(lastNameTxt.getText());
        insuredPerson.setMiddleName(middleNameTxt.getText());
        insuredPerson.setInsuranceNumber(insurenceNumberTxt.getText());
        return insuredPerson;
    }

    /**
     * Runs only from the constructor, so the fields are not refreshed if the object changes later.
     */
    private void setData() {
        firstNameTxt.setText(insuredPerson.getFirstName());
        lastNameTxt.setText(insuredPerson.getLastName());
        middleNameTxt.setText(insuredPerson.getMiddleName());
        insurenceNumberTxt.setText(insuredPerson.getInsuranceNumber());
    }
}
