/*
 * Shows third explanatory PZ packages (PackageType.THIRD_EXP_PU) in the inherited active and
 * archive tables, and puts the selected package's PZ into one PZPanel wrapped in a scroll pane.
 * Selecting an active row reloads the package through PZRepository and either takes a DataSource
 * record lock or reports who holds it; archive rows are loaded without locking. Edits, imports and
 * clones write the package's first PZ back through repository.updatePZ3, and changePz empties
 * cancel-subtype data first. makePkg serializes that PZ as a PZ3 XML file in the export directory,
 * and printDocument builds such a file and hands it to PrintService. Creating, editing or deleting
 * single records throws a RuntimeException.
 */
package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.panel.AbstractPuMainPanel;
import by.telvavan.dpu.component.panel.pz.PZPanel;
import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pz.Body;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.PZ3;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.service.validation.pz.PZValidator;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every package handled here is expected to carry its PZ as the first element of getData(), and
 * most methods read only that element.
 */
public class PZDataPanel extends AbstractPuMainPanel<PZ> {

    private static final Logger log = LoggerFactory.getLogger(PZDataPanel.class);

    /**
     * Formats a formed package's form date as yyyy-MM-dd for the PZ3 title in makePkg.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final PZRepository repository = new PZRepository();
    /**
     * One form is shared by both tables, so it shows whichever active or archive row was selected
     * last.
     */
    private final PZPanel pzPanel;
    private final JScrollPane jScrollPane = new JScrollPane();
    private final ImportService importService = ImportService.getInstance();
    private final PZValidator pzValidator = new PZValidator();

    public PZDataPanel(List<AbstractPackage<PZ>> data) {
        super(data, PackageType.THIRD_EXP_PU);

        pzPanel = new PZPanel(new PZ(), false);
        initComponents();
        // Adjusting events are skipped so that one selection change reloads from the repository
        // and takes a lock once, not on every intermediate event.
        activeTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setActiveData();
            }
        });
        archiveTable.getSelectionModel().addListSelectionListener(this::setArchiveData);
        jScrollPane.setViewportView(pzPanel);
        // The preferred size uses the panel's current width and height, which in Swing are zero
        // until the panel has been laid out.
        jScrollPane.setPreferredSize(new Dimension(getWidth(), getHeight()));

        // Waits 200 ms on a worker thread after construction, then loads the initially selected
        // active row on the event thread.
        new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                Thread.sleep(200);
                return null;
            }

            @Override
            protected void done() {
                setActiveData();
            }
        }.execute();
    }

    /**
     * An unformed package (blank form date) gets today's date, the current organization name and a
     * generated package name only while its file is built and printed. Afterwards the organization
     * name, form date and package name are all blanked.
     */
    @Override
    protected void printDocument(AbstractPackage<PZ> abstractPackage, boolean isArchive)
            throws NoSuchAlgorithmException, IOException, JRException {
        // Records whether the temporary name, organization and date were filled in here, so only
        // those fields are blanked after printing.
        boolean removeName = false;
        if (StringUtils.isBlank(abstractPackage.getFormDate())) {
            removeName = true;
            abstractPackage.setFormDate(StringDpuUtils.dateToString(new Date()));
            abstractPackage.setOrganizationName(CurrentOrganizationService.getInstance().getCurrentOrganization().getName());
            abstractPackage.setName(getPackageName(abstractPackage));
        }
        // forPrint true lets makePkg build the file even if another user holds the lock; with the
        // form date now set, makePkg takes its named-file branch, which also calls updateExp.
        File file = makePkg(abstractPackage, true);
        new PrintService().pzCreateReport(abstractPackage, isArchive, file);
        if (removeName) {
            abstractPackage.setOrganizationName("");
            abstractPackage.setName("");
            abstractPackage.setFormDate("");
        }
    }

    @Override
    public DynamicTableModel<PZ> getTableModel() {
        return null;
    }

    @Override
    public PZ createPu(AbstractPackage<PZ> puPackage) {
        // Single PZ records are not created from this panel; any caller gets a RuntimeException.
        throw new RuntimeException("Operation not allowed");
    }

    @Override
    public PZ editPu(PZ pu, AbstractPackage<PZ> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
        throw new RuntimeException("Operation not allowed");
    }

    @Override
    public File makePkg(AbstractPackage<PZ> puPackage, boolean forPrint) {
        // The lock is looked up by the id of the first PZ, so the package must already hold its
        // data when this is called.
        String lockBy = DataSource.getInstance().getLockBy(puPackage.getPackageType(), puPackage.getData().get(0).getId());
        // Only an export (forPrint false) is blocked by a lock: the user sees who holds it and
        // gets null instead of a file.
        if (StringUtils.isNotBlank(lockBy) && !forPrint) {
            DpuDialog.error(String.format("Запись заблокирована пользователем %s", lockBy));
            return null;
        }
        if (CollectionUtils.isNotEmpty(puPackage.getData())) {
            try {
                PZ3 pz = new PZ3();
                XmlMapper mapper = new XmlMapper();
                PZ thirdPuExplanatory = puPackage.getData().get(0);
                String fileName;
                // A non-blank form date marks a formed package; its title takes the package name,
                // organization name and form date, and the file is named after the package.
                if (StringUtils.isNotBlank(puPackage.getFormDate())) {
                    pz.getTitle().setNumber(puPackage.getName());
                    pz.getTitle().setName(puPackage.getOrganizationName());
                    try {
                        // If the stored date can't be parsed into a Date, the exception is logged
                        // and the title keeps no date, while the file is still written.
                        pz.getTitle().setDatee(simpleDateFormat.format(StringDpuUtils.getDateOrNull(puPackage.getFormDate())));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    // Writes the package year into the stored PZ before export; if the record is
                    // locked, updateExp shows an error but the file is still produced.
                    updateExp(puPackage);
                    fileName = CurrentOrganizationService.getInstance().getPathToExportDirectory()
                            + File.separator
                            + puPackage.getName()
                            + ".txt";
                } else {
                    // An unformed package goes to a temporary file, "PZ3_tmp" followed by the
                    // current epoch milliseconds, so repeated calls don't overwrite each other.
                    fileName = CurrentOrganizationService.getInstance().getPathToExportDirectory()
                            + File.separator
                            + "PZ3_tmp"
                            + System.currentTimeMillis()
                            + ".txt";
                    // Fixed title values are used for an unformed package, with today's date.
                    pz.getTitle().setName("VALIDATION");
                    pz.getTitle().setNumber("9999999");
                    pz.getTitle().setDatee(
                            new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                }
                File file = new File(fileName);
                pz.setBody(thirdPuExplanatory.getBody());
                pz.setTotal(thirdPuExplanatory.getTotal());
                // Doctype is 0 for the CANCEL subtype and 1 for every other subtype;
                // getPackageName encodes the same split as '2' and '1'.
                pz.getTitle().setDoctype((byte) (PackageSubtype.CANCEL == puPackage.getPackageSubtype() ? 0 : 1));
                pz.getTitle().setUnp(puPackage.getUnp());
                pz.getTitle().setUnpf(puPackage.getUnpf());
                pz.getTitle().setYear(puPackage.getYear());
                pz.getTitle().setDebt(thirdPuExplanatory.getTitle().getDebt());
                // Jackson's XmlMapper writes no XML declaration by default, so one is prepended to
                // the serialized PZ3.
                String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
                FileUtils.writeStringToFile(file, DECLARATION + mapper.writeValueAsString(pz), "UTF-8");
                return file;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    protected void deleteSelected(List<PZ> puToDelete) {
        throw new RuntimeException("Operation not allowed");
    }

    @Override
    public List<PZ> getPackageData(AbstractPackage<PZ> puPackage) {
        return repository.getPackage(puPackage.getId());
    }

    @Override
    public void clonePackageData(AbstractPackage<PZ> puPackage) {
        // Loads the stored PZ for this package id, then replaces its title, total and body with
        // those of the in-memory PZ.
        PZ pz = repository.getPackage(puPackage.getId()).get(0);
        pz.setTitle(puPackage.getData().get(0).getTitle());
        pz.setTotal(puPackage.getData().get(0).getTotal());
        // Correction4Fund rows lose their ids before the body is moved, so the saved body carries
        // no ids from its source.
        if (CollectionUtils.isNotEmpty(puPackage.getData().get(0).getBody().getCorrection4Fund().getInfo())) {
            for (Info info : puPackage.getData().get(0).getBody().getCorrection4Fund().getInfo()) {
                info.setId(null);
            }
        }
        pz.setBody(puPackage.getData().get(0).getBody());
        repository.updatePZ3(pz, puPackage.getPackageSubtype());
        // The form is refreshed from the saved PZ, not from the in-memory package.
        pzPanel.setData(pz, false);
        pzPanel.setVisible(true);
    }

    @Override
    public void copyDataToPackage(AbstractPackage<PZ> puPackage, List<PZ> pList) {

    }

    @Override
    public void importDataToPackage(AbstractPackage<PZ> puPackage, File file) {
        try {
            // Parses the file as a THIRD_EXP_PU package; the last argument is passed as false.
            AbstractPackage<PZ> abstractPackage = importService.importPackageForDpu(
                    PackageType.THIRD_EXP_PU,
                    FileUtils.readFileToString(file, "UTF-8").getBytes(),
                    file.getName(),
                    false);
            // Each existing correction row is flagged for deletion and saved before the body is
            // replaced, so the stored rows of the old body are dealt with by updatePZ3.
            for (Info info : puPackage.getData().get(0).getBody().getCorrection4Fund().getInfo()) {
                info.setDelete(true);
            }
            repository.updatePZ3(puPackage.getData().get(0), puPackage.getPackageSubtype());
            Body body = abstractPackage.getData().get(0).getBody();
            puPackage.getData().get(0).setBody(body);
            puPackage.getData().get(0).setTotal(abstractPackage.getData().get(0).getTotal());
            puPackage.getData().get(0).setTitle(abstractPackage.getData().get(0).getTitle());
            // changePz empties the imported data when the target package has the CANCEL subtype.
            repository.updatePZ3(changePz(puPackage), puPackage.getPackageSubtype());
            pzPanel.setData(puPackage.getData().get(0), false);
            // validateBody returning true means duplicated Correction4Fund rows; the data has
            // already been saved, so the dialog only warns.
            if (pzValidator.validateBody(body)) {
                DpuDialog.error("Дублирование сведений в строке №4 (тэг <Correction4Fund>)");
            }
        } catch (Exception e) {
            // Any failure is logged and shown to the user and is not rethrown, so steps that
            // already ran stay done.
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при импорте файла", e);
        }
    }

    @Override
    public Component getPanel() {
        return jScrollPane;
    }

    @Override
    protected void updateExp(AbstractPackage<PZ> puPackage) {
        // Any non-blank lock blocks the update, and the user is told who holds it.
        String lockBy = DataSource.getInstance().getLockBy(puPackage.getPackageType(),
                puPackage.getData().get(0).getId());
        if (StringUtils.isNotBlank(lockBy)) {
            DpuDialog.error(String.format("Запись заблокирована пользователем %s", lockBy));
            return;
        }
        // The year is copied into the title and saved only when the package holds exactly one PZ.
        if (CollectionUtils.isNotEmpty(puPackage.getData()) && puPackage.getData().size() == 1) {
            puPackage.getData().get(0).getTitle().setYear(puPackage.getYear());
            repository.updatePZ3(puPackage.getData().get(0), puPackage.getPackageSubtype());
        }
    }

    @Override
    public String getPackageName(AbstractPackage<PZ> puPackage) {
        // For example unpf 123, unp 456, a non-cancel subtype and year Y give "PZ3_123_456_1_Y00_"
        // plus the current time as yyyyMMddHHmmss.
        return "PZ3_" + puPackage.getUnpf() + "_" + puPackage.getUnp() + "_"
                + (PackageSubtype.CANCEL == puPackage.getPackageSubtype() ? '2' : '1') + "_" + puPackage.getYear() + "00_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    @Override
    public String getPhone() {
        return null;
    }

    @Override
    public void changeDataAfterEdit(AbstractPackage<PZ> puPackage) {
        repository.updatePZ3(changePz(puPackage), puPackage.getPackageSubtype());
    }

    private PZ changePz(AbstractPackage<PZ> puPackage) {
        PZ pz = puPackage.getData().get(0);
        // Only the CANCEL subtype is changed: the PZ is cleared, each stored correction row is
        // deleted by id, and the in-memory list is emptied; other subtypes pass through as they
        // are.
        if (puPackage.getPackageSubtype() == PackageSubtype.CANCEL) {
            pz.clear();
            if (CollectionUtils.isNotEmpty(pz.getBody().getCorrection4Fund().getInfo())) {
                for (Info info : pz.getBody().getCorrection4Fund().getInfo()) {
                    try {
                        // A failed delete is logged and the loop moves on to the next row, so one
                        // bad id does not stop the others.
                        repository.deleteCorrectFondData(info.getId());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                pz.getBody().getCorrection4Fund().getInfo().clear();
            }
        }
        return pz;
    }

    private void setActiveData() {
        log.trace("setActiveData()");
        // Runs before the new selection is examined and before any new lock is taken further down.
        DataSource.getInstance().unlockTypeForUser(PackageType.THIRD_EXP_PU);
        if (activeTable.getSelectedRow() != -1) {
            int rowIndex = activeTable.convertRowIndexToModel(activeTable.getSelectedRow());
            AbstractPackage<PZ> thirdPuExplanatoryAbstractPackage = activePackageTableModel.getData().get(rowIndex);
            // The three action buttons are hidden for CANCEL packages, the same rule that
            // setVisibleButtons applies.
            dataExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
            this.saveExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
            this.cancelExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
            // The package data is reloaded from the repository on each selection, replacing
            // whatever was in memory.
            thirdPuExplanatoryAbstractPackage.setData(getPackageData(thirdPuExplanatoryAbstractPackage));
            String lockBy = DataSource.getInstance().getLockBy(PackageType.THIRD_EXP_PU,
                    thirdPuExplanatoryAbstractPackage.getData().get(0).getId());
            // A lock held by another user, compared by login ignoring case, only triggers a
            // notice; with no lock or the user's own lock, the record is locked for this user.
            if (!StringUtils.isBlank(lockBy) && !lockBy.equalsIgnoreCase(CurrentUserService.getInstance().getCurrentUser().getLogin())) {
                DpuDialog.showInfoDialog("Внимание!", String.format("Запись заблокирована пользователем %s, " +
                        "редактирование данных невозможно!", lockBy));
            } else {
                DataSource.getInstance().lock(PackageType.THIRD_EXP_PU,
                        thirdPuExplanatoryAbstractPackage.getData().get(0).getId());
            }
            if (CollectionUtils.isNotEmpty(thirdPuExplanatoryAbstractPackage.getData())
                    && PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype()
                    && thirdPuExplanatoryAbstractPackage.getData().size() == 1) {
                // The form becomes read-only when the package status is PACKAGED or another user
                // holds the lock, while save and cancel are disabled only for the lock.
                boolean locked = lockBy != null && !lockBy.equalsIgnoreCase(CurrentUserService.getInstance().getCurrentUser().getLogin());
                pzPanel.setData(thirdPuExplanatoryAbstractPackage.getData().get(0),
                        "PACKAGED".equalsIgnoreCase(thirdPuExplanatoryAbstractPackage.getStatus()) || locked);
                this.saveExpBtn.setEnabled(!locked);
                this.cancelExpBtn.setEnabled(!locked);
                pzPanel.showPanels();
            } else {
                // CANCEL packages and packages without exactly one PZ leave the form panels
                // hidden.
                pzPanel.hidePanels();
            }
        }
    }

    private void setArchiveData(ListSelectionEvent event) {
        if (!event.getValueIsAdjusting() && archiveTable.getSelectedRow() != -1) {
            int rowIndex = archiveTable.convertRowIndexToModel(archiveTable.getSelectedRow());
            // Archive rows take no lock, and the form is read-only only when the status is
            // PACKAGED.
            if (rowIndex != -1) {
                AbstractPackage<PZ> pAbstractPackage = archivePackageTableModel.getData().get(rowIndex);
                pAbstractPackage.setData(getPackageData(pAbstractPackage));
                if (CollectionUtils.isNotEmpty(pAbstractPackage.getData())) {
                    pzPanel.setData(pAbstractPackage.getData().get(0), "PACKAGED".equalsIgnoreCase(pAbstractPackage.getStatus()));
                    // CANCEL packages are shown with their panels hidden, which matches the rule
                    // for active rows.
                    if (PackageSubtype.CANCEL != pAbstractPackage.getPackageSubtype()) {
                        pzPanel.showPanels();
                    } else {
                        pzPanel.hidePanels();
                    }
                    this.getPanel().setVisible(true);
                }
            }
        }
    }

    @Override
    protected void setVisibleButtons() {
        // With an active row selected, the CANCEL rule from setActiveData decides the buttons;
        // with none selected, the superclass decides.
        if (activeTable.getSelectedRow() != -1) {
            int rowIndex = activeTable.convertRowIndexToModel(activeTable.getSelectedRow());
            AbstractPackage<PZ> thirdPuExplanatoryAbstractPackage = activePackageTableModel.getData().get(rowIndex);
            dataExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
            this.saveExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
            this.cancelExpBtn.setVisible(PackageSubtype.CANCEL != thirdPuExplanatoryAbstractPackage.getPackageSubtype());
        } else {
            super.setVisibleButtons();
        }
    }

}
