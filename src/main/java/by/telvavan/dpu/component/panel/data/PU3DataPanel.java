/*
 * Builds the data panel for packages of PU3 records: a package list split into active and archive
 * tabs, a table of the selected package's records and a detail panel for the selected record.
 * Selection listeners reset the detail panel to a blank PU3 whenever the tab or the package
 * selection changes, and load the chosen record when a row in the record table is picked. Imports
 * and copies pass through a duplicate filter and then recordPackage, which assigns ids from
 * DataSource counters, fills twelve monthly payment entries, saves and commits. Bulk rate and
 * contribution recalculations end in updateFinished, which either saves every record or reloads
 * the package from the repository.
 */
package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AbstractPuMainPanel;
import by.telvavan.dpu.component.panel.directory.RateDataPanel;
import by.telvavan.dpu.component.panel.pu3.PU3Panel;
import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.table.model.pack.pu3.PU3MainTableModel;
import by.telvavan.dpu.component.table.util.SelectAllHeader;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.MoneyService;
import by.telvavan.dpu.service.PU3Service;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU3DataPanel extends AbstractPuMainPanel<PU3> {
    private static final Logger log = LoggerFactory.getLogger(PU3DataPanel.class);
    private final DirectoryService directoryService = DirectoryService.getInstance();
    private final PU3MainTableModel pu3MainTableModel;
    private final PU3Repository pu3Repository;
    private final PU3Panel pu3Panel;
    /**
     * Blank record handed to the detail panel to clear it; the same instance is shared by every
     * listener.
     */
    private final PU3 empty;
    private final PrintService printService;
    private final PU3Service pu3Service;
    private final ImportService importService;
    private final MoneyService moneyService;
    /**
     * Shared mapper for the package text written by makePkg: dates use day/month/year, and on
     * reading, unknown properties are ignored while trailing tokens and duplicate keys are
     * rejected.
     */
    private static ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat("dd/MM/yyyy"))
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);

    public PU3DataPanel(List<AbstractPackage<PU3>> data) {
        super(data, PackageType.THIRD_PU);
        pu3Repository = new PU3Repository();
        empty = new PU3();
        printService = new PrintService();
        pu3Service = new PU3Service();
        importService = ImportService.getInstance();
        moneyService = new MoneyService();
        pu3MainTableModel = new PU3MainTableModel();
        // The record table's model is replaced first, so the column setup and listeners below work
        // on the PU3 model.
        abstractPuTable.setModel(pu3MainTableModel);
        TableColumn tc = abstractPuTable.getColumnModel().getColumn(0);
        tc.setMaxWidth(50);
        SelectAllHeader selectAllHeader = new SelectAllHeader(abstractPuTable, 0);
        // The delete button is enabled only when the header's action command equals the marker
        // string (ignoring case) and the list passed to this constructor is non-empty.
        selectAllHeader.addActionListener(o -> deletePuBtn.setEnabled("\u25FB".equalsIgnoreCase(o.getActionCommand()) && data.size() > 0));
        tc.setHeaderRenderer(selectAllHeader);
        // The detail panel starts with the current calendar year; the package year is supplied
        // later through changeData.
        pu3Panel = new PU3Panel(abstractPuTable, LocalDate.now().getYear());
        initComponents();
        // init runs last, so its listeners attach to the tables and tabs already configured above.
        init();
    }

    /**
     * Opens the panel with a given package and record preselected. A blank form date means the
     * active tab (0), otherwise the archive tab (1). The package row is found by matching ids in
     * abstractPackageList, and row 0 is kept when no id matches.
     */
    public PU3DataPanel(List<AbstractPackage<PU3>> data, AbstractPackage<PU3> selectedPackage, int firstPuId) {
        this(data);
        int packageRow = 0;
        if (StringUtils.isBlank(selectedPackage.getFormDate())) {
            leftTabbedPane.setSelectedIndex(0);
        } else {
            leftTabbedPane.setSelectedIndex(1);
        }
        leftPanelChanged();
        for (int i = 0; i < abstractPackageList.size(); i++) {
            if (selectedPackage.getId().equals(abstractPackageList.get(i).getId())) {
                packageRow = i;
                break;
            }
        }
        // The tab is set again after leftPanelChanged, and the found row is selected in the table
        // that belongs to that tab.
        if (StringUtils.isBlank(selectedPackage.getFormDate())) {
            leftTabbedPane.setSelectedIndex(0);
            activeTable.setRowSelectionInterval(packageRow, packageRow);
        } else {
            leftTabbedPane.setSelectedIndex(1);
            archiveTable.setRowSelectionInterval(packageRow, packageRow);
        }
        List<PU3> packageData = getPackageData(selectedPackage);
        // firstPuId is expected to belong to the package: if no record has it, indexOf returns -1
        // and JTable rejects that row with IllegalArgumentException.
        PU3 puInPackage = packageData.stream().filter(firstPu -> firstPu.getId().equals(firstPuId)).findFirst().orElse(null);
        int puRow = packageData.indexOf(puInPackage);
        abstractPuTable.setRowSelectionInterval(puRow, puRow);
    }

    private void init() {
        leftTabbedPane.addChangeListener(o -> {
            log.trace("Change leftTabbedPane to: {}", leftTabbedPane.getSelectedIndex());
            // Only switching to the active tab clears and shows the detail panel; switching to the
            // archive tab leaves it as it is.
            if (leftTabbedPane.getSelectedIndex() == 0) {
                pu3Panel.changeData(empty, false);
                pu3Panel.setVisible(true);
            }
        });
        activeTable.getSelectionModel().addListSelectionListener(event -> {
            // Skipping adjusting events clears the panel once per finished selection change rather
            // than at every intermediate step.
            if (!event.getValueIsAdjusting()) {
                pu3Panel.changeData(empty, false);
            }
        });
        archiveTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                pu3Panel.changeData(empty, false);
            }
        });
        abstractPuTable.getSelectionModel().addListSelectionListener(event -> {
            // A record is shown only when an active package and a record are both selected. Rows
            // are converted to model indices because the view order of either table may differ
            // from the model order.
            if (activeTable.getSelectedRow() != -1 && abstractPuTable.getSelectedRow() != -1 && !event.getValueIsAdjusting()) {
                AbstractPackage<PU3> thirdPuAbstractPackage = activePackageTableModel.getData().get(activeTable.convertRowIndexToModel(activeTable.getSelectedRow()));
                int rowIndex = abstractPuTable.convertRowIndexToModel(abstractPuTable.getSelectedRow());
                if (rowIndex != -1) {
                    // The flag is true when the package subtype is CANCEL, and the package year
                    // replaces the panel's starting year.
                    pu3Panel.changeData(thirdPuAbstractPackage.getData().get(rowIndex), PackageSubtype.CANCEL == thirdPuAbstractPackage.getPackageSubtype(), thirdPuAbstractPackage.getYear());
                }
            }
        });
        // Deleting a package clears the detail panel so it no longer shows a record of the removed
        // package.
        activeDeleteBtn.addActionListener(o -> pu3Panel.changeData(empty, false));
    }

    @Override
    public void printDocument(AbstractPackage<PU3> abstractPackage, boolean isArchive) throws IOException, NoSuchAlgorithmException, JRException {
        log.trace("printDocument abstractPackage.getType: {}", abstractPackage.getPackageSubtype());
        // Records are reloaded from the repository before printing, so the report reflects saved
        // data rather than unsaved edits.
        abstractPackage.setData(getPackageData(abstractPackage));
        File file = makePkg(abstractPackage, true);
        try {
            printService.pu3CreateReport(abstractPackage, isArchive, file, CurrentOrganizationService.getInstance().getCurrentOrganization().getHeadName());
        } finally {
            // The temporary print file is removed even when building the report throws.
            controlPanelService.deleteFileIfExists(file);
        }
    }

    @Override
    public DynamicTableModel<PU3> getTableModel() {
        return pu3MainTableModel;
    }

    @Override
    public PU3 createPu(AbstractPackage<PU3> puPackage) {
        return pu3Service.createPu(puPackage);
    }

    @Override
    public PU3 editPu(PU3 pu, AbstractPackage<PU3> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        return pu3Service.editPu(pu, puPackage, readOnly, validationResults);
    }

    /**
     * Saves each insured person first, then writes the package as pretty-printed JSON in
     * windows-1251 to the organization's export directory. A print file is named PU3_tmp plus the
     * current milliseconds; an export file takes the package name. Both end in .txt. On any error
     * a dialog is shown, the partial file is deleted and null is returned.
     */
    @Override
    public File makePkg(AbstractPackage<PU3> puPackage, boolean forPrint) {
        puPackage.getData().forEach(PanelUtil::saveInsuredPerson);
        File file = new File(CurrentOrganizationService.getInstance().getPathToExportDirectory() + File.separator + (forPrint ? "PU3_tmp" + System.currentTimeMillis() : puPackage.getName()) + ".txt");
        try {
            FileUtils.write(file, OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(pu3Service.getString(puPackage)), Charset.forName("windows-1251"));
            log.trace("save file: [{}]", file.getAbsolutePath());
            return file;
        } catch (FileNotFoundException e) {
            DpuDialog.error("Возникла ошибка при создании пачки, проверьте наличие прав на запись");
            file.delete();
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при формировании пачки", e);
            file.delete();
            log.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void deleteSelected(List<PU3> puToDelete) {
        pu3Repository.delete(puToDelete);
    }

    @Override
    public List<PU3> getPackageData(AbstractPackage<PU3> puPackage) {
        // Reads the records fresh from the repository by package id and ignores the records held
        // in the package object.
        return pu3Repository.getPackage(puPackage.getId());
    }

    @Override
    public void clonePackageData(AbstractPackage<PU3> puPackage) {

    }

    @Override
    public void clonePackageData(AbstractPackage<PU3> puPackage, Integer originalId) {
        try {
            TaskLoader.showLoader(MainView.getMain(), () -> {
                pu3Repository.cloneData(puPackage, originalId);
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при переносе пачки", e);
        }

    }

    @Override
    public void copyDataToPackage(AbstractPackage<PU3> puPackage, List<PU3> puList) {
        try {
            List<PU3> newData = puList.stream()
                    .filter(thirdPu -> puPackage.getData().stream()
                            .noneMatch(thirdPuOld -> thirdPuOld.getInsuranceNumber() != null && thirdPuOld.getInsuranceNumber().equalsIgnoreCase(thirdPu.getInsuranceNumber())))
                    .collect(Collectors.toList());
            recordPackage(puPackage, newData);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при загрузке данных", e);
        }
    }

    @Override
    public void importDataToPackage(AbstractPackage<PU3> puPackage, File file) {
        // The whole import runs under the loader, so errors are caught and shown inside the task
        // rather than passed to the caller.
        TaskLoader.showLoader(MainView.getMain(), () -> {
            try {
                // The file is read as windows-1251 text, and getBytes() then encodes it in the
                // platform default charset.
                AbstractPackage<PU3> aPackage = importService.importPackageForDpu(PackageType.THIRD_PU, FileUtils.readFileToString(file, "windows-1251").getBytes(), file.getName(), false);
                // Normalisation runs before filtering, so the duplicate check compares the Latin,
                // upper-cased insurance numbers.
                updateValuesToUpperCase(aPackage);
                List<PU3> newData = filterDataToSave(puPackage, aPackage);
                // An empty result ends the import with an info dialog and nothing written.
                if (newData.size() == 0) {
                    DpuDialog.showInfoDialog("Загрузка", "Нет данных для загрузки в данную пачку");
                    return;
                }
                // Nothing is recorded unless the user confirms; the prompt shows the number of
                // records that passed the filter.
                int reply = DpuDialog.showConfirmDialog("Подтверждение загрузки", String.format("Загрузить данные (%s штук)", newData.size()), null);
                if (reply == JOptionPane.YES_OPTION) {
                    recordPackage(puPackage, newData);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Возникла ошибка при загрузке данных", e);
            }
        });
    }

    @NotNull
    private List<PU3> filterDataToSave(AbstractPackage<PU3> puPackage, AbstractPackage<PU3> aPackage) {
        return aPackage.getData()
                .stream()
                .filter(thirdPu -> puPackage.getData()
                        .stream()
                        .noneMatch(thirdPuOld -> noNeedToSave(thirdPu, thirdPuOld))).collect(Collectors.toList());
    }

    private void updateValuesToUpperCase(AbstractPackage<PU3> aPackage) {
        // Insurance numbers are converted only when not blank; names go through valueToUpperCase
        // whatever their value.
        aPackage.getData().forEach(pu3 -> {
            if (StringUtils.isNotBlank(pu3.getInsuranceNumber()))
                pu3.setInsuranceNumber(StringDpuUtils.toLatin(pu3.getInsuranceNumber()).toUpperCase());
            pu3.setFirstName(StringDpuUtils.valueToUpperCase(pu3.getFirstName()));
            pu3.setMiddleName(StringDpuUtils.valueToUpperCase(pu3.getMiddleName()));
            pu3.setLastName(StringDpuUtils.valueToUpperCase(pu3.getLastName()));
        });
    }

    private boolean noNeedToSave(PU3 thirdPu, PU3 thirdPuOld) {
        // True means the imported record duplicates the existing one; && stops at the first key
        // that differs.
        return checkCln(thirdPu, thirdPuOld) &&
                checkCatCode(thirdPu, thirdPuOld) &&
                checkOrderDate(thirdPu, thirdPuOld) &&
                checkOrderNumber(thirdPu, thirdPuOld);
    }


    private boolean checkCln(final PU3 thirdPu, final PU3 thirdPuOld) {
        // A null existing insurance number never matches, even when the imported one is also null.
        return thirdPuOld.getInsuranceNumber() != null && thirdPuOld.getInsuranceNumber().equalsIgnoreCase(thirdPu.getInsuranceNumber());
    }

    private boolean checkCatCode(final PU3 thirdPu, final PU3 thirdPuOld) {
        // A null existing category code never matches; otherwise the codes are compared with
        // equals.
        return thirdPuOld.getCategoryCode() != null && thirdPuOld.getCategoryCode().equals(thirdPu.getCategoryCode());
    }

    private boolean checkOrderDate(final PU3 thirdPu, final PU3 thirdPuOld) {
        String orderDate = thirdPu.getOrderDate();
        String oldOrderDate = thirdPuOld.getOrderDate();
        // Two blank dates count as equal, so null matches an empty string. Otherwise the strings
        // must be exactly equal, so a filled date never matches a blank one.
        return StringUtils.isBlank(orderDate) && StringUtils.isBlank(oldOrderDate) ||
                (!StringUtils.isBlank(orderDate) && orderDate.equals(oldOrderDate)) ||
                (!StringUtils.isBlank(oldOrderDate) && oldOrderDate.equals(orderDate));
    }

    private boolean checkOrderNumber(final PU3 thirdPu, final PU3 thirdPuOld) {
        String orderNumber = thirdPu.getOrderNumber();
        String oldOrderNumber = thirdPuOld.getOrderNumber();
        // Same rule as for order dates: both blank counts as equal, and otherwise an exact string
        // match is needed.
        return StringUtils.isBlank(orderNumber) && StringUtils.isBlank(oldOrderNumber) ||
                (!StringUtils.isBlank(orderNumber) && orderNumber.equals(oldOrderNumber)) ||
                (!StringUtils.isBlank(oldOrderNumber) && oldOrderNumber.equals(orderNumber));
    }

    /**
     * Gives new records ids from the three tables' DataSource counters and fills their payments.
     * It then adds them to the package, updates the package, inserts the records, stores the
     * advanced counters and commits. A SQLException goes to the caller's catch.
     */
    private void recordPackage(AbstractPackage<PU3> puPackage, List<PU3> newData) throws SQLException {
        int nextThirdPuId = DataSource.getInstance().getNextIdForTable("third_pu");
        int nextThirdPuPaymentsId = DataSource.getInstance().getNextIdForTable("third_pu_payments");
        int nextThirdPuExperienceId = DataSource.getInstance().getNextIdForTable("third_pu_experience");
        for (PU3 pu3 : newData) {
            // Record ids count up from the third_pu counter; package id, year and quarter are
            // copied onto each record as strings.
            pu3.setId(nextThirdPuId++);
            pu3.setPackageId(puPackage.getId());
            pu3.setYear(String.valueOf(puPackage.getYear()));
            pu3.setQuarter(String.valueOf(puPackage.getQuarter()));
            // every month gets a payments entry holding at least one money row
            for (int month = 1; month <= 12; month++) {
                int finalMonth = month;
                Payments payments = pu3.getPayments().stream()
                        .filter(pay -> finalMonth == pay.getMonth())
                        .findFirst()
                        .orElseGet(Payments::new);
                // The entry takes the counter before its money rows advance it, so its id equals
                // its first money row's id. Example: with the counter at 100 and no money, the
                // entry gets 100, the new money row gets 100, and the counter ends at 101.
                payments.setId(nextThirdPuPaymentsId);
                payments.setThirdPuId(pu3.getId());
                if (payments.getMonth() == null) {
                    pu3.getPayments().add(payments);
                    payments.setMonth(month);
                }
                List<Money> moneyList = payments.getMoney();
                // Existing money rows are renumbered; an empty list gets one blank row for the
                // month, so each month uses at least one id. The money list must be non-null for
                // the add to work.
                if (CollectionUtils.isNotEmpty(moneyList)) {
                    for (Money money : moneyList) {
                        money.setId(nextThirdPuPaymentsId++);
                    }
                } else {
                    Money money = new Money();
                    money.setMonth(month);
                    money.setId(nextThirdPuPaymentsId++);
                    moneyList.add(money);
                }
            }
            // Experience is copied into a new ArrayList before ids are assigned, replacing the
            // list the record held.
            pu3.setExperience(new ArrayList<>(pu3.getExperience()));
            for (Experience experience : pu3.getExperience()) {
                experience.setId(nextThirdPuExperienceId++);
                experience.setThirdPuId(pu3.getId());
                // For activity codes listed in Pu3Constants.CODES, the indicator and dn fields are
                // cleared.
                if (Pu3Constants.CODES.contains(experience.getActivityCode().getValue())) {
                    experience.setIndicator(null);
                    experience.setDn(null);
                }
            }
        }
        puPackage.getData().addAll(newData);
        // The count is taken after adding, so it covers existing and new records together.
        puPackage.setCountData(String.valueOf(puPackage.getData().size()));
        pu3Service.updatePu3(puPackage);
        pu3Repository.importData(newData);
        // Counters are stored only after importData succeeds; the record counter is saved as is,
        // and the payments and experience counters are saved one higher.
        DataSource.getInstance().setNextIdForTable("third_pu", nextThirdPuId);
        DataSource.getInstance().setNextIdForTable("third_pu_payments", nextThirdPuPaymentsId + 1);
        DataSource.getInstance().setNextIdForTable("third_pu_experience", nextThirdPuExperienceId + 1);
        // The counters and inserted records become permanent only with this commit on the shared
        // connection.
        DataSource.getInstance().getConnection().commit();
    }

    @Override
    public String getPackageName(AbstractPackage<PU3> puPackage) {
        return pu3Service.getPackageName(puPackage);
    }

    @Override
    public String getPhone() {
        return CurrentOrganizationService.getInstance().getCurrentOrganization().getPhoneAcc();
    }

    @Override
    public PU3Panel getPanel() {
        return pu3Panel;
    }

    @Override
    public void changeRate(final AbstractPackage<PU3> aPackage) {
        if (aPackage != null && CollectionUtils.isNotEmpty(aPackage.getData())) {
            RateDataPanel rateDataPanel = new RateDataPanel(true);
            new ModalDialog("Справочник тарифов", rateDataPanel);
            for (PU3 pu3 : aPackage.getData()) {
                for (Payments payments : pu3.getPayments()) {
                    if (rateDataPanel.getRate() != null && payments.isNotEmpty()) {
                        payments.getMoney().forEach(money -> {
                            money.setTarp(rateDataPanel.getRate().getPension());
                            money.setTarw(rateDataPanel.getRate().getWorker());
                            money.setTars(rateDataPanel.getRate().getSocial());
                        });
                    }
                }
            }
            updateFinished(aPackage);
        }
    }

    @Override
    public void recountContrib(final AbstractPackage<PU3> aPackage) {
        if (aPackage != null && CollectionUtils.isNotEmpty(aPackage.getData())) {
            for (PU3 pu3 : aPackage.getData()) {
                moneyService.getSortedMoneyList(pu3.getPayments()).forEach(payments -> {
                    pu3Panel.getPu3PaymentTableModel().calculate(payments, aPackage.getYear());
                });
            }
        }
        if (aPackage != null) {
            updateFinished(aPackage);
        }
    }

    @Override
    public void recountPayment(final AbstractPackage<PU3> aPackage) {
        if (aPackage != null && CollectionUtils.isNotEmpty(aPackage.getData())) {
            for (PU3 pu3 : aPackage.getData()) {
                moneyService.getSortedMoneyList(pu3.getPayments()).forEach(payments -> {
                    pu3Panel.getPu3PaymentTableModel().calculatePay(payments, aPackage.getYear());
                });
            }
        }
        if (aPackage != null) {
            updateFinished(aPackage);
        }
    }

    /**
     * Asks whether to keep the changes. Yes saves each record under the loader; the loop sits
     * inside the try, so the first failure shows a dialog and leaves the later records unsaved.
     * Any other answer replaces the records with a fresh repository read, dropping the in-memory
     * changes.
     */
    private void updateFinished(final AbstractPackage<PU3> aPackage) {
        int reply = DpuDialog.showConfirmDialog("Внимание", "Данные изменены, сохранить?", DpuIcon.SAVE_AND_CLOSE);
        if (reply == JOptionPane.YES_OPTION) {
            TaskLoader.showLoader(MainView.getMain(), () -> {
                try {
                    for (PU3 datum : aPackage.getData()) {
                        pu3Repository.update(datum);
                    }
                } catch (Exception e) {
                    DpuDialog.error("Возникла ошибка при сохранении", e);
                }
            });
        } else {
            aPackage.setData(getPackageData(aPackage));
        }
    }

    @Override
    public void changeDataAfterEdit(AbstractPackage<PU3> puPackage) {
        pu3Service.updatePu3(puPackage);
        Optional.of(puPackage)
                .map(AbstractPackage::getData)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .forEach(pu3Repository::update);
    }
}
