/*
 * Swing panel for PU2 packages, built on AbstractPuMainPanel, which supplies the package tabs, the
 * tables and abstractPackageList. Packages are written as windows-1251 JSON text files for export
 * and printing, and are filled from imported files or from other packages. Incoming records are
 * filtered by insurance number and given ids from the database counters in recordPack before one
 * bulk insert. changeDataAfterEdit then strips fields that the package subtype or reporting period
 * does not allow and updates every record. After an import, saveInDirectories adds new subdivision
 * and position names to the directory tables.
 */
package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.panel.AbstractPuMainPanel;
import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.table.model.pack.pu2.PU2MainTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.NameRanksRepository;
import by.telvavan.dpu.database.repository.SubdivisionNameRepository;
import by.telvavan.dpu.database.repository.pack.pu2.HireDismissRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2PositionRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2QualificationRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.PU2Service;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.NameRank;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;
import by.telvavan.ssf.flk.service.exports.pu2.PU2Export;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2DataPanel extends AbstractPuMainPanel<PU2> {

    private static final Logger log = LoggerFactory.getLogger(PU2DataPanel.class);

    /**
     * Built in the constructor and returned by getTableModel.
     */
    private final PU2MainTableModel pu2MainTableModel;
    private final PU2Repository pu2Repository = new PU2Repository();
    private final PU2Service pu2Service = new PU2Service();
    /**
     * Shared singleton instance, used by importDataToPackage to parse PU2 files.
     */
    private final ImportService importService = ImportService.getInstance();

    /**
     * The table model is assigned before initComponents runs, so getTableModel already returns it
     * during that call.
     */
    public PU2DataPanel(final List<AbstractPackage<PU2>> data) {
        super(data, PackageType.SECOND_PU);
        this.pu2MainTableModel = new PU2MainTableModel();
        initComponents();
    }

    /**
     * Opens the panel with a package and one of its PU2 records selected. Packages with a blank
     * form date are looked up on tab 0, formed ones on tab 1.
     */
    public PU2DataPanel(final List<AbstractPackage<PU2>> data, AbstractPackage<PU2> selectedPackage, int firstPuId) {
        this(data);
        int packageRow = 0;
        if(StringUtils.isBlank(selectedPackage.getFormDate())) {
            leftTabbedPane.setSelectedIndex(0);
        } else {
            leftTabbedPane.setSelectedIndex(1);
        }
        // The tab change has loaded that tab's packages.
        for(int i = 0; i < abstractPackageList.size(); i++) {
            if(selectedPackage.getId().equals(abstractPackageList.get(i).getId())) {
                packageRow = i;
            }
        }
        // The tab is set again right before the row selection, so the selection is made on the
        // table of the tab just chosen.
        if(StringUtils.isBlank(selectedPackage.getFormDate())) {
            leftTabbedPane.setSelectedIndex(0);
            activeTable.setRowSelectionInterval(packageRow, packageRow);
        } else {
            leftTabbedPane.setSelectedIndex(1);
            archiveTable.setRowSelectionInterval(packageRow, packageRow);
        }
        List<PU2> packageData = getPackageData(selectedPackage);
        // firstPuId is boxed and compared with equals, so PU2 Integer ids match by value, not by
        // identity.
        PU2 puInPackage = packageData.stream().filter(firstPu -> firstPu.getId().equals(firstPuId)).findFirst().orElse(null);
        int puRow = packageData.indexOf(puInPackage);
        abstractPuTable.setRowSelectionInterval(puRow, puRow);
    }

    @Override
    public void printDocument(AbstractPackage<PU2> abstractPackage, boolean isArchive) throws IOException, NoSuchAlgorithmException, JRException {
        // forPrint=true gives a temporary PU2_tmp<millis>.txt file. The finally block deletes it
        // whether or not the report succeeds.
        File file = makePkg(abstractPackage, true);
        try {
            new PrintService().pu2CreateReport(abstractPackage, isArchive, file);
        } finally {
            controlPanelService.deleteFileIfExists(file);
        }
    }

    @Override
    public DynamicTableModel<PU2> getTableModel() {
        return pu2MainTableModel;
    }

    @Override
    public PU2 createPu(AbstractPackage<PU2> puPackage) {
        return pu2Service.createPu(puPackage);
    }

    @Override
    public PU2 editPu(PU2 pu, AbstractPackage<PU2> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        return pu2Service.editPu(pu, puPackage, readOnly, validationResults);
    }

    /**
     * Returns the written file, or null after showing an error dialog, so callers must be ready
     * for null. Each record is first passed to PanelUtil.saveInsuredPerson. Then the PU2Export
     * result is serialized by Jackson and written in windows-1251.
     */
    @Override
    public File makePkg(AbstractPackage<PU2> puPackage, boolean forPrint) {
        puPackage.getData().forEach(PanelUtil::saveInsuredPerson);
        // With forPrint false and a package named N, the file is <export dir>/N.txt. With forPrint
        // true, the current millisecond time keeps temporary names apart.
        File file = new File(
                CurrentOrganizationService.getInstance().getPathToExportDirectory() + File.separator +
                        (forPrint ? "PU2_tmp" + System.currentTimeMillis() : puPackage.getName()) + ".txt");
        ObjectMapper objectMapper = new ObjectMapper();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "windows-1251")) {
            out.write(objectMapper.writeValueAsString(new PU2Export().export(puPackage)));
            return file;
        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при создании пачки, проверьте наличие прав на запись");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при формировании пачки", e);
        }
        return null;
    }

    @Override
    public void deleteSelected(List<PU2> puToDelete) {
        // Deletes one row per call, in list order, with no surrounding transaction in this method.
        puToDelete.forEach(pu2Repository::delete);
    }

    @Override
    public List<PU2> getPackageData(AbstractPackage<PU2> puPackage) {
        return pu2Repository.getPackage(puPackage.getId());
    }

    /**
     * Re-saves every record of the package under new ids. The parent is saved before its children
     * because each child takes secondPu.getId() right after save, so save must fill in the
     * generated id.
     */
    @Override
    public void clonePackageData(AbstractPackage<PU2> puPackage) {
        puPackage.getData().forEach(secondPu -> {
            // Clearing the id makes save insert a new row instead of overwriting the source
            // record.
            secondPu.setId(null);
            secondPu.setPackageId(puPackage.getId());
            pu2Repository.save(secondPu);
            HireDismissRepository hireDismissRepository = new HireDismissRepository();
            // Only hire/dismiss entries and the R2 rows, with their positions and qualifications,
            // are re-saved in this method.
            secondPu.getHireDismissInfo().forEach(hireDismissInfo -> {
                hireDismissInfo.setId(null);
                hireDismissInfo.setSecondPuId(secondPu.getId());
                hireDismissRepository.save(hireDismissInfo);
            });
            PU2R2Repository pu2R2Repository = new PU2R2Repository();
            secondPu.getPu2R2List().forEach(pu2R2 -> {
                pu2R2.setId(null);
                pu2R2.setPu2Id(secondPu.getId());
                pu2R2Repository.save(pu2R2);
                PU2R2PositionRepository pu2R2PositionRepository = new PU2R2PositionRepository();
                pu2R2.getPu2R2Position().forEach(pu2R2Position -> {
                    pu2R2Position.setId(null);
                    pu2R2Position.setPu2R2Id(pu2R2.getId());
                    pu2R2PositionRepository.save(pu2R2Position);
                });
                PU2R2QualificationRepository pu2R2QualificationRepository = new PU2R2QualificationRepository();
                pu2R2.getPu2R2Qualification().forEach(pu2R2Qualification -> {
                    pu2R2Qualification.setId(null);
                    pu2R2Qualification.setPu2R2Id(pu2R2.getId());
                    pu2R2QualificationRepository.save(pu2R2Qualification);
                });
            });
            // The final update runs after all children are saved, on the record that now carries
            // its new id.
            pu2Repository.update(secondPu);
        });
    }

    @Override
    public void copyDataToPackage(AbstractPackage<PU2> puPackage, List<PU2> list) {
        try {
            List<PU2> data = list.stream()
                    .filter(secondPu -> puPackage.getData().stream().
                            noneMatch(secondPuOld -> (secondPuOld.getInsuranceNumber() != null &&
                                    secondPuOld.getInsuranceNumber().equalsIgnoreCase(secondPu.getInsuranceNumber()))))
                    .collect(Collectors.toList());
            recordPack(data, puPackage);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при копировании данных", e);
        }
    }

    @Override
    public void importDataToPackage(AbstractPackage<PU2> puPackage, File file) {
        try {
            List<PU2> data;
            try {
                // The file is read as windows-1251 text and its bytes are passed with the file
                // name to the shared import service.
                data = importService.importPackageForDpu(PackageType.SECOND_PU, FileUtils.readFileToString(file, "windows-1251").getBytes(),
                        file.getName(), false).getData();
            } catch (DuplicateException e) {
                log.error(e.getMessage(), e);
                // The DuplicateException message is shown as the duplicated insurance number.
                DpuDialog.error(String.format("Произошла ошибка при загрузке, страховой номер [%s] дублируется!", e.getMessage()));
                return;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Файл имеет неверный формат!", e);
                return;
            }
            // Uses the same case-insensitive insurance-number rule as copyDataToPackage, so
            // records already in the package are skipped.
            data.removeIf(secondPu -> puPackage.getData().stream().anyMatch(secondPuOld -> (secondPuOld.getInsuranceNumber() != null &&
                    secondPuOld.getInsuranceNumber().equalsIgnoreCase(secondPu.getInsuranceNumber()))));
            if(data.size() == 0) {
                DpuDialog.showInfoDialog("Загрузка", "Нет данных для загрузки в данную пачку");
                return;
            }
            // The confirmation shows the count left after filtering, and only OK_OPTION continues.
            int reply = DpuDialog.showConfirmDialog("Подтверждение загрузки", String.format("Загрузить данные (%s штук)", data.size()), null);
            if (reply == JOptionPane.OK_OPTION && CollectionUtils.isNotEmpty(data)) {
                recordPack(data, puPackage);
                saveInDirectories(data);
                changeDataAfterEdit(puPackage);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при импорте данных", e);
        }
    }

    // Assigns ids from the table counters before the bulk insert, then stores the advanced counters
    private void recordPack(List<PU2> data, AbstractPackage<PU2> puPackage) throws Exception {
        // Each of the seven tables' next id is read once. Ids are then handed out in iteration
        // order. For example, if second_pu's next id is 100 and two records arrive, they get 100
        // and 101, and 102 is stored back at the end.
        int secondPuId = DataSource.getInstance().getNextIdForTable("second_pu");
        int partTimeId = DataSource.getInstance().getNextIdForTable("second_pu_part_time");
        int hireDismissId = DataSource.getInstance().getNextIdForTable("second_pu_hire_dismiss");
        int secondPuPositionId = DataSource.getInstance().getNextIdForTable("second_pu_position");
        int pu2R2Id = DataSource.getInstance().getNextIdForTable("second_pu_r2");
        int pu2R2PositionId = DataSource.getInstance().getNextIdForTable("second_pu_r2_position");
        int pu2R2QualificationId = DataSource.getInstance().getNextIdForTable("second_pu_r2_qualification");
        for (PU2 pu2 : data) {
            // Every child row receives its parent's newly assigned id as its foreign key, so links
            // are set before anything is inserted.
            pu2.setPackageId(puPackage.getId());
            pu2.setId(secondPuId++);
            if (CollectionUtils.isNotEmpty(pu2.getPartTimeInfo())) {
                for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo()) {
                    partTimeInfo.setId(partTimeId++);
                    partTimeInfo.setSecondPuId(pu2.getId());
                }
            }
            if (CollectionUtils.isNotEmpty(pu2.getHireDismissInfo())) {
                for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo()) {
                    hireDismissInfo.setId(hireDismissId++);
                    hireDismissInfo.setSecondPuId(pu2.getId());
                }
            }
            if (CollectionUtils.isNotEmpty(pu2.getPositionOrderInfo())) {
                for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo()) {
                    positionOrderInfo.setId(secondPuPositionId++);
                    positionOrderInfo.setSecondPuId(pu2.getId());
                }
            }
            if (CollectionUtils.isNotEmpty(pu2.getPu2R2List())) {
                for (PU2R2 pu2R2 : pu2.getPu2R2List()) {
                    pu2R2.setId(pu2R2Id++);
                    pu2R2.setPu2Id(pu2.getId());
                    if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Position())) {
                        for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                            pu2R2Position.setId(pu2R2PositionId++);
                            pu2R2Position.setPu2R2Id(pu2R2.getId());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Qualification())) {
                        for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification()) {
                            pu2R2Qualification.setId(pu2R2QualificationId++);
                            pu2R2Qualification.setPu2R2Id(pu2R2.getId());
                        }
                    }
                }
            }
        }
        // The package data is reloaded from the database before the insert. The following
        // changeDataAfterEdit therefore applies only to rows already stored, not to the new
        // records.
        puPackage.setData(getPackageData(puPackage));
        puPackage.setCountData(String.valueOf(puPackage.getData().size()));
        changeDataAfterEdit(puPackage);
        // The counters are written only after the bulk insert returns. If it throws, the exception
        // propagates and the counters stay as they were.
        pu2Repository.importDataToPackage(data);
        DataSource.getInstance().setNextIdForTable("second_pu_r2_qualification", pu2R2QualificationId);
        DataSource.getInstance().setNextIdForTable("second_pu_r2_position", pu2R2PositionId);
        DataSource.getInstance().setNextIdForTable("second_pu_r2", pu2R2Id);
        DataSource.getInstance().setNextIdForTable("second_pu_hire_dismiss", hireDismissId);
        DataSource.getInstance().setNextIdForTable("second_pu_position", secondPuPositionId);
        DataSource.getInstance().setNextIdForTable("second_pu_part_time", partTimeId);
        DataSource.getInstance().setNextIdForTable("second_pu", secondPuId);
        // The new records are appended in memory and the count is set again. For example, 5 stored
        // plus 3 imported first gives "5", then "8".
        puPackage.getData().addAll(data);
        puPackage.setCountData(String.valueOf(puPackage.getData().size()));
    }

    @Override
    public String getPackageName(AbstractPackage<PU2> puPackage) {
        Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        return "PU2" + "_" + currentOrganization.getUnpFond() + "_" + currentOrganization.getUnpTax() +
                (PackageSubtype.SOURCE == puPackage.getPackageSubtype() ? "_1" : "_2") + "_" + puPackage.getYear() +
                "0" + puPackage.getQuarter() + "_" +
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    @Override
    public String getPhone() {
        // Uses the organization's HR phone field.
        return CurrentOrganizationService.getInstance().getCurrentOrganization().getPhoneHrd();
    }

    @Override
    public void changeDataAfterEdit(AbstractPackage<PU2> puPackage) {
        // CANCEL packages lose all hire/dismiss entries and R2 rows, deleted in the database and
        // cleared in memory, and each record then goes through PU2::cleanData.
        if (PackageSubtype.CANCEL == puPackage.getPackageSubtype()) {
            for (PU2 pu2 : puPackage.getData()) {
                if (CollectionUtils.isNotEmpty(pu2.getHireDismissInfo())) {
                    pu2.getHireDismissInfo().forEach(hireDismissInfo -> pu2Repository.getHireDismissRepository().delete(hireDismissInfo));
                    pu2.getHireDismissInfo().clear();
                }
                if (CollectionUtils.isNotEmpty(pu2.getPu2R2List())) {
                    pu2.getPu2R2List().forEach(pu2R2 -> pu2Repository.getPu2R2Repository().delete(pu2R2));
                    pu2.getPu2R2List().clear();
                }
            }
            puPackage.getData().forEach(PU2::cleanData);
        } else {
            // Covers periods before the third quarter of 2019. For example, 2018 Q4 and 2019 Q2
            // are stripped, while 2019 Q3 and 2019 with a null quarter are left unchanged.
            if ((puPackage.getYear() == 2019 && puPackage.getQuarter() != null && puPackage.getQuarter() < 3) ||
                    puPackage.getYear() < 2019) {
                for (PU2 pu2 : puPackage.getData()) {
                    if (CollectionUtils.isNotEmpty(pu2.getPu2R2List())) {
                        pu2.getPu2R2List().forEach(pu2R2 -> pu2Repository.getPu2R2Repository().delete(pu2R2));
                        pu2.getPu2R2List().clear();
                    }
                    // Order dates, order numbers and codes are cleared on both the hire and the
                    // dismissal part, and each entry is updated, but the entry itself is kept.
                    for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo()) {
                        hireDismissInfo.getHireInfo().setOrderDate(null);
                        hireDismissInfo.getHireInfo().setOrderNumber(null);
                        hireDismissInfo.getHireInfo().setLaborActivityCode(null);
                        hireDismissInfo.getHireInfo().setPartTimeJobCode(null);
                        hireDismissInfo.getDimissalInfo().setOrderDate(null);
                        hireDismissInfo.getDimissalInfo().setDismissGroundsCode(null);
                        hireDismissInfo.getDimissalInfo().setOrderNumber(null);
                        pu2Repository.getHireDismissRepository().update(hireDismissInfo);
                    }
                }
            }
        }
        // Runs for every subtype and period, so the updated PU2 rows match the in-memory state.
        for (PU2 pu2 : puPackage.getData()) {
            pu2Repository.update(pu2);
        }
    }

    /**
     * Adds the subdivision and position names from imported R2 rows to the directory tables when
     * they pass the character and position-code checks and are not present yet. A SQLException is
     * printed and skipped: a failed load skips the whole record, and a failed save skips only that
     * entry.
     */
    private void saveInDirectories(List<PU2> pu2s) {
        // find() succeeds if the text contains at least one character from this class: Cyrillic
        // letters, digits, whitespace, the characters from ',' to '/', parentheses or №.
        Pattern p = Pattern.compile("[а-яА-ЯёЁ\\d\\s,-/()№]");
        // Position codes look like 1234-567-89-0-12, made of four, three, two, one and two digits.
        Pattern positionCode = Pattern.compile("\\d{4}-\\d{3}-\\d{2}-\\d-\\d{2}");
        SubdivisionNameRepository subdivisionNameRepository = new SubdivisionNameRepository();
        NameRanksRepository nameRanksRepository = new NameRanksRepository();
        pu2s.forEach(pu2 -> {
            try {
                // The directory lists are read once per PU2 record, so names saved for an earlier
                // record count as existing for later ones.
                List<SubdivisionName> subdivisionNameList = subdivisionNameRepository.getSubdivisionNameList();
                List<NameRank> nameRankList = nameRanksRepository.getNameRankList();
                pu2.getPu2R2List().forEach(pu2R2 -> {
                    // Names are upper-cased and passed through StringDpuUtils.toCyrillic before
                    // matching and comparison. A null name becomes an empty string.
                    String nameSubdivision = StringDpuUtils.toCyrillic(pu2R2.getNameSubdivision() != null ?
                            pu2R2.getNameSubdivision().toUpperCase() : "");
                    Matcher m = p.matcher(nameSubdivision);
                    Matcher matcher = positionCode.matcher(pu2R2.getPositionCode() != null ?
                            pu2R2.getPositionCode() : "");
                    // A null subdivision name becomes "" and makes m.find() false, so the
                    // equals("0") call is never reached with null.
                    if (m.find() && !pu2R2.getNameSubdivision().equals("0") &&
                            !nameSubdivision.isEmpty() && matcher.find(0)) {
                        SubdivisionName subdivisionName = new SubdivisionName();
                        subdivisionName.setNameSubdivision(nameSubdivision);
                        if (subdivisionNameList.stream().noneMatch(subdivisionName1 -> subdivisionName.getNameSubdivision()
                                .equals(subdivisionName1.getNameSubdivision()))) {
                            try {
                                subdivisionNameRepository.save(subdivisionName);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String namePosition = StringDpuUtils.toCyrillic(pu2R2.getNamePosition() != null ?
                            pu2R2.getNamePosition().toUpperCase() : "");
                    Matcher m1 = p.matcher(namePosition);
                    // find(0) resets the matcher before searching, so the matcher created for the
                    // subdivision check can be reused here.
                    if (m1.find() && !namePosition.isEmpty() && matcher.find(0)) {
                        NameRank nameRank = new NameRank();
                        nameRank.setName(namePosition);
                        // The first eight characters of the position code are stored. For
                        // 1234-567-89-0-12 that is 1234-567.
                        nameRank.setCode(pu2R2.getPositionCode().substring(0, 8));
                        // An entry counts as existing only when both the name and the
                        // eight-character code match.
                        if (nameRankList.stream().noneMatch(nameRank1 -> nameRank1.getName().equals(nameRank.getName()) &&
                                nameRank.getCode().equals(nameRank1.getCode()))) {
                            try {
                                nameRanksRepository.save(nameRank);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }
}
