/*
 * Builds or edits a package through a Swing form with fields for working name, subtype, quarter
 * and year. On Save it checks every field, fills the package with the current organization's data
 * and status "DRAFT", and then saves or updates it through the repository, unless the repository
 * reports a creator login for that name. Each constructor sets packageType, and possibly a subtype
 * or an existing package, before initComponents, because initComponents reads them to decide which
 * fields to show. The editing constructor then calls setData to copy the package into the fields.
 * checkYear is shared by the year document and setData.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель создания пакета.
 *
 * @param <T> тип данных пакета.
 */
public class AddPackPanel<T extends AbstractPu> extends javax.swing.JPanel {
    private static final Logger log = LoggerFactory.getLogger(AddPackPanel.class);

    /**
     * Репозиторий для доступа к пакетам.
     */
    private final AbstractPackageRepository<T> abstractPackageRepository = new AbstractPackageRepository<>();

    /**
     * Тип пакета.
     */
    private final PackageType packageType;

    /**
     * Пакет, если пакет необходимо редактировать.
     */
    private AbstractPackage<T> aPackage = null;

    /**
     * Index 0 is null, so the selected index equals the quarter number 1–4 and 0 means no quarter;
     * setQuarter(getSelectedIndex()) and setData's setSelectedIndex(getQuarter()) both rely on
     * this layout.
     */
    public static final String[] QUARTER_DATA = {null, "Первый", "Второй", "Третий", "Четвёртый"};

    private javax.swing.JComboBox<PackageSubtype> packSubtypeCbx;
    private javax.swing.JTextField nameTxt;
    private javax.swing.JTextField yearTxt;
    private javax.swing.JComboBox<String> quarterCbx;
    private javax.swing.JButton createBtn;
    /**
     * Set only by the two-argument constructor and null otherwise; initComponents uses it solely
     * to narrow the subtype list.
     */
    private PackageSubtype packageSubtype;

    /**
     * Создаёт экземпляр типа {@link AddPackPanel}
     *
     * @param packageType тип пакета
     */
    public AddPackPanel(PackageType packageType) {
        this.packageType = packageType;
        // initComponents reads packageType, so it must be assigned first.
        initComponents();
    }

    /**
     * Создаёт экземпляр типа {@link AddPackPanel}
     *
     * @param packageType    тип пакета
     * @param packageSubtype подтип пакета
     */
    public AddPackPanel(PackageType packageType, PackageSubtype packageSubtype) {
        this.packageType = packageType;
        // Assigned before initComponents because the subtype branch there reads it.
        this.packageSubtype = packageSubtype;
        initComponents();
    }

    /**
     * Создаёт экземпляр типа {@link AddPackPanel}
     *
     * @param abstractPackage пакет для редактирования.
     */
    public AddPackPanel(AbstractPackage<T> abstractPackage) {
        this.packageType = abstractPackage.getPackageType();
        this.aPackage = abstractPackage;

        initComponents();
        // Runs after initComponents because it writes into the fields created there.
        setData();
    }

    private void initComponents() {
        JLabel nameLbl = new JLabel("Рабочее название:");
        JLabel typeLbl = new JLabel("Тип формы:");
        JLabel quarterLbl = new JLabel("Квартал:");
        JLabel yearLbl = new JLabel("Год:");
        nameTxt = new JTextField();
        nameTxt.putClientProperty("JTextField.showClearButton", true);
        // Starts with all subtypes of the type; the branch below may replace this model.
        packSubtypeCbx = new JComboBox<>(packageType.getSubtypes());
        yearTxt = new JTextField();
        yearTxt.putClientProperty("JTextField.showClearButton", true);
        quarterCbx = new JComboBox<>(QUARTER_DATA);
        createBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);

        // FIRST_PU and ZU1 have no year, quarter or subtype, so those fields are hidden; with
        // MigLayout "hidemode 3" hidden components also take no space, and the Save checks skip
        // these types.
        if (Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType)) {
            packSubtypeCbx.setVisible(false);
            typeLbl.setVisible(false);
            yearLbl.setVisible(false);
            quarterLbl.setVisible(false);
            yearTxt.setVisible(false);
            quarterCbx.setVisible(false);
        } else if (packageType == PackageType.THIRD_EXP_PU) {
            // THIRD_EXP_PU keeps year and subtype but has no quarter.
            quarterLbl.setVisible(false);
            quarterCbx.setVisible(false);
        } else if (packageSubtype != null) {
            // Reached only for other types when a subtype was passed in: CANCEL limits the list to
            // CANCEL alone, and any other value offers every subtype except cancel. The passed
            // value itself is not selected here.
            if (packageSubtype == PackageSubtype.CANCEL) {
                packSubtypeCbx.setModel(new DefaultComboBoxModel<>(new PackageSubtype[]{PackageSubtype.CANCEL}));
            } else {
                packSubtypeCbx.setModel(new DefaultComboBoxModel<>(packageType.getSubtypesWithoutCancel()));
            }
        }

        // For THIRD_PU, a cancelling subtype (its text equals "Отменяющая" ignoring case) resets
        // the quarter to the empty item and disables it; a disabled quarter is exempt from the
        // missing-quarter check on Save.
        packSubtypeCbx.addActionListener(event -> {
            if ("Отменяющая".equalsIgnoreCase(String.valueOf(packSubtypeCbx.getSelectedItem()))
                    && packageType == PackageType.THIRD_PU) {
                quarterCbx.setSelectedIndex(0);
                quarterCbx.setEnabled(false);
            } else {
                quarterCbx.setEnabled(true);
            }
        });

        // Accepts an insert only if it is all digits and keeps the text at no more than 4
        // characters, so typing a fifth digit or pasting "20a1" is silently dropped. Each accepted
        // insert re-runs checkYear.
        yearTxt.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException {

                if (str != null && str.matches("\\d+") && this.getLength() + str.length() <= 4) {
                    super.insertString(offs, str, attrs);
                    checkYear();

                    quarterCbx.firePopupMenuCanceled();
                }
            }
        });

        // All failed checks are collected and shown together; nothing is written unless the list
        // ends up empty.
        createBtn.addActionListener(event -> {
            List<String> errros = new ArrayList<>();
            // Stays 0 for FIRST_PU/ZU1 or when the year text fails, and the checks below treat 0
            // as "no year".
            int year = 0;
            if (!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType) && StringUtils.isBlank(yearTxt.getText())) {
                errros.add("Не указан год");
            } else if (!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType) && !yearTxt.getText().matches("^[\\d]{4}$")) {
                errros.add("Год содержит ошибки");
            } else if (!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType)) {
                // Reached only after the exact four-digit match, so the parse cannot fail and year
                // is in 0..9999.
                year = Integer.parseInt(yearTxt.getText());
            }

            if (StringUtils.isEmpty(nameTxt.getText())) {
                errros.add("Не указано название");
            }

            // A quarter is required only when the empty item is selected, the combo is enabled,
            // and the type is SECOND_PU or THIRD_PU with year ≥ 2019. For example, THIRD_PU with
            // year 2020 and no quarter fails; with 2018 checkYear has already disabled the combo.
            if (quarterCbx.getSelectedItem() == null
                    && ((packageType == PackageType.THIRD_PU && year >= 2019) || packageType == PackageType.SECOND_PU)
                    && quarterCbx.isEnabled()) {
                errros.add("Не выбран квартал");
            }

            // A null selection makes requireNonNull throw here, outside the try below, instead of
            // adding a message.
            if (!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType)
                    && StringUtils.isBlank(Objects.requireNonNull(packSubtypeCbx.getSelectedItem()).toString())) {
                errros.add("Не выбран тип");
            }

            // && binds tighter than ||, so the first part reads (year != 0 && year < 2000) || year
            // > 2050: 1999 and 2051 fail, and 0 passes. THIRD_EXP_PU also needs at least 2013, so
            // 2012 fails.
            if ((!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType) && (year != 0 && year < 2000 || year > 2050))
                    || (PackageType.THIRD_EXP_PU == packageType && year != 0 && year < 2013)) {
                errros.add("Год некорректен");
            }

            if (errros.isEmpty()) {
                try {
                    // Runs inside the try so failures in the organization lookup or in persistence
                    // end in the error dialog below.
                    Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
                    // In editing mode the given package is reused and keeps its id, which later
                    // selects update over save.
                    if (aPackage == null) {
                        aPackage = new AbstractPackage<>();
                    }

                    aPackage.setUnp(currentOrganization.getUnpTax());
                    aPackage.setUnpf(currentOrganization.getUnpFond());
                    aPackage.setPackageType(packageType);
                    if (!Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType)) {
                        aPackage.setYear(Integer.parseInt(yearTxt.getText()));
                        aPackage.setQuarter(quarterCbx.getSelectedIndex());
                    } else {
                        aPackage.setYear(0);
                        aPackage.setQuarter(0);
                    }
                    // For types other than SECOND_PU, THIRD_PU, FIRST_PU and ZU1 (e.g.
                    // THIRD_EXP_PU), a year before 2019 stores the quarter as null instead of an
                    // index. The year text is parsed here only for types whose year was validated.
                    if (!(packageType == PackageType.SECOND_PU
                            || packageType == PackageType.THIRD_PU
                            || Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType))
                            && Integer.parseInt(yearTxt.getText()) < 2019) {
                        aPackage.setQuarter(null);
                    }
                    aPackage.setAlias(nameTxt.getText());
                    aPackage.setStatus("DRAFT");
                    aPackage.setPackageSubtype((PackageSubtype) packSubtypeCbx.getSelectedItem());

                    aPackage.setOrganizationId(currentOrganization.getId());
                    aPackage.setOrganizationName(currentOrganization.getName());

                    // A non-blank login means a package with this name already belongs to a user
                    // and is reported; only a blank result lets the package be written.
                    String creatorLogin = abstractPackageRepository.getCreatorLogin(getPackage());
                    if (StringUtils.isBlank(creatorLogin)) {
                        // A missing id means the package was never stored, so it is inserted;
                        // otherwise the existing row is updated.
                        if (aPackage.getId() == null) {
                            abstractPackageRepository.save(aPackage);
                        } else {
                            abstractPackageRepository.update(aPackage);
                        }
                        // The window is closed only after a successful write; on a name clash it
                        // stays open for correction.
                        SwingUtilities.getWindowAncestor(this).dispose();
                    } else {
                        DpuDialog.error(String.format("Пачка с именем '%s' уже создана пользователем %s",
                                getPackage().getAlias(), creatorLogin));
                    }
                    // For THIRD_PU, each PU3 record in the package data gets the package's year,
                    // quarter and subtype, the first two as strings. This runs on both branches
                    // above.
                    if (packageType == PackageType.THIRD_PU) {
                        List<PU3> packageData = (List<PU3>) aPackage.getData();
                        packageData.forEach(pu3 -> {
                            pu3.setYear(String.valueOf(aPackage.getYear()));
                            pu3.setQuarter(String.valueOf(aPackage.getQuarter()));
                            pu3.setTypeDoc(aPackage.getPackageSubtype());
                        });
                    }
                } catch (Exception e) {
                    // Any exception is logged and shown; the window stays open.
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Возникла ошибка при создании пачки", e);
                }
            } else {
                DpuDialog.error(errros);
            }
        });

        // "wrap 2" puts each label and its field on one row, and "hidemode 3" collapses hidden
        // pairs.
        JPanel elemPanel = new JPanel(new MigLayout("hidemode 3,wrap 2,fill",
                "[]5[grow]"));
        elemPanel.add(nameLbl);
        elemPanel.add(nameTxt, "growx, w 150::");
        elemPanel.add(typeLbl);
        elemPanel.add(packSubtypeCbx, "growx");
        elemPanel.add(quarterLbl);
        elemPanel.add(quarterCbx, "growx");
        elemPanel.add(yearLbl);
        elemPanel.add(yearTxt, "growx");

        JScrollPane scrollPane = new JScrollPane(elemPanel);

        // The first row, holding the scroll pane, grows; the button row keeps its minimum height.
        setLayout(new MigLayout("fill", "[]", "[][min!]"));
        add(scrollPane, "grow,wrap");
        add(createBtn, "right");
    }

    /**
     * Получение пакета.
     *
     * @return пакет.
     */
    public AbstractPackage<T> getPackage() {
        // Null in create mode until Save passes validation. After that it holds the built package
        // even if writing failed.
        return aPackage;
    }

    /**
     * Copies only non-null package values, so missing ones keep the defaults. The year goes
     * through the digit-only document, and checkYear runs last so that a loaded THIRD_PU year or
     * cancelling subtype disables the quarter.
     */
    private void setData() {
        if (aPackage.getYear() != null) {
            yearTxt.setText(String.valueOf(aPackage.getYear()));
        }
        if (aPackage.getQuarter() != null) {
            quarterCbx.setSelectedIndex(aPackage.getQuarter());
        }
        if (aPackage.getPackageSubtype() != null) {
            packSubtypeCbx.setSelectedItem(aPackage.getPackageSubtype());
        }
        if (aPackage.getAlias() != null) {
            nameTxt.setText(aPackage.getAlias());
        }

        checkYear();
    }

    /**
     * For THIRD_PU, a year in 2000–2018 or a cancelling subtype disables the quarter and selects
     * the empty item. Examples: "2018" disables it, "2019" enables it, and a partial "201" is
     * below 2000 and enables it. The text holds at most 4 digits, so the parse fits an int.
     */
    private void checkYear() {
        if ((packageType == PackageType.THIRD_PU
                && StringUtils.isNotBlank(yearTxt.getText())
                && Integer.parseInt(yearTxt.getText()) < 2019
                && Integer.parseInt(yearTxt.getText()) >= 2000)
                || "Отменяющая".equalsIgnoreCase(String.valueOf(packSubtypeCbx.getSelectedItem()))
                && packageType == PackageType.THIRD_PU) {
            quarterCbx.setEnabled(false);
            quarterCbx.setSelectedIndex(0);
        } else {
            quarterCbx.setEnabled(true);
        }
    }
}
