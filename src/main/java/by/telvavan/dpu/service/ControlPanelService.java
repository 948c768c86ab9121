/*
 * Drives the user actions of a package control panel: building export packages, signing and
 * uploading them to the portal, viewing tickets and refreshing statuses, importing records from
 * text or zip files, and creating, editing, cloning and deleting packages. Each action reads the
 * selection and data from the shared ControlPanel, persists changes through the package
 * repositories, and then refreshes the panel's table models and selection. Validation goes through
 * validatePack, which fills the organization fields, applies the extra steps for THIRD_PU packages
 * and opens a ValidationResultPanel when errors are found. makePkgAction and editPackage do their
 * main work inside TaskLoader.showLoader, and so does the deletion step of deletePack.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.AddPackPanel;
import by.telvavan.dpu.component.panel.CertificatePanel;
import by.telvavan.dpu.component.panel.ControlPanel;
import by.telvavan.dpu.component.panel.PortalTicketPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.toast.NotificationToast;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.exception.PortalException;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.CommonObject;
import by.telvavan.ssf.flk.models.pack.pu3.CheckPu3Params;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.service.validation.ValidationService;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис контрола
 *
 */
public class ControlPanelService<P extends AbstractPu> {

    private static final Logger log = LoggerFactory.getLogger(ControlPanelService.class);

    /**
     * Used only by splitPu3Package to save records after they move to a new package id.
     */
    private final PU3Repository pu3Repository = new PU3Repository();
    private final ControlPanel<P> controlPanel;
    private final AbstractPackageRepository<P> abstractPackageRepository = new AbstractPackageRepository<>();
    /**
     * Raw-typed portal client shared by upload, ticket retrieval and status refresh.
     */
    private final PortalService portalService = new PortalService<>();
    private final PackageType packageType;
    /**
     * Bound to the same panel and package type and handed to every ValidationResultPanel so errors
     * can be acted on from the result dialog.
     */
    private final IncorrectPuServiceImpl<P> incorrectPuService;

    private final PU3Service pu3Service = new PU3Service();
    /**
     * Shared singleton; validatePack calls setSalary on it for THIRD_PU packages, so that state
     * persists across calls.
     */
    private final ValidationService validationService = ValidationService.getInstance();

    public ControlPanelService(ControlPanel<P> controlPanel, PackageType packageType) {
        this.controlPanel = controlPanel;
        this.packageType = packageType;

        // Created here because it needs the constructor arguments, unlike the fields initialized
        // inline.
        this.incorrectPuService = new IncorrectPuServiceImpl<>(controlPanel, packageType);
    }

    /** Обработка события "Сформировать пакет"
     */
    public void makePkgAction() {
        // The whole build runs inside the loader; any early return simply ends the task without a
        // message unless one is shown first.
        TaskLoader.showLoader(MainView.getMain(), () -> {
            if (controlPanel.getActiveTable().getSelectedRow() == -1) {
                return;
            }

            // The view index differs from the model index once the table is sorted, and
            // getData().get needs the model index.
            int rowIndex = getRowIndex(controlPanel.getActiveTable());
            if (rowIndex == -1) {
                return;
            }

            final Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();

            AbstractPackage<P> pack = controlPanel.getActivePackageTableModel().getData().get(rowIndex);
            // Packaging stops entirely if the repository reports any locked record in the pack.
            if (abstractPackageRepository.isPackageHasLockedObjects(pack)) {
                DpuDialog.error("Пачка содержит заблокированные записи!");
                return;
            }
            pack.setHeadName(currentOrganization.getHeadName());

            String fileName = controlPanel.getPackageName(pack);
            pack.setName(fileName);
            pack.setPhone(controlPanel.getPhone());
            pack.setOrganizationName(currentOrganization.getName());
            pack.setFormDate(StringDpuUtils.dateToString(new Date()));
            // Records are ordered by last name before validation and export; records with a null
            // last name go to the end.
            pack.getData().sort(Comparator.comparing(AbstractPu::getLastName, Comparator.nullsLast(Comparator.naturalOrder())));

            boolean isThirdPu = PackageType.THIRD_PU.equals(packageType);
            // Non-THIRD_PU packs show their own result dialog here; THIRD_PU packs validate
            // silently so the quarter errors can be separated below. A null result means no
            // errors.
            Map<Object, Set<ValidationResult>> errors = validatePack(pack, !isThirdPu, false);
            // Stops when the pack holds no records, which validatePack does not prevent when it
            // runs without messages.
            if (!CollectionUtils.isNotEmpty(pack.getData())) {
                return;
            }
            // Collects the idx of every result whose detail message is the quarter mismatch; these
            // values are later matched against record ids in filterThirdPulist to decide which
            // records are left out.
            List<Integer> idList = new ArrayList<>();
            if (errors != null && isThirdPu) {
                errors.values().forEach(e -> e.forEach(m -> {
                    if (m.getDetailMessage().contains("Квартал должен быть равен максимальному кварталу, за который указаны начисления или периоды по видам деятельности.")) {
                        idList.add(m.getIdx());
                    }
                }));
            } else if (isThirdPu) {
                // Only THIRD_PU packs get this message here, because validatePack already showed
                // it for other types.
                DpuDialog.showInfoDialog("Проверка", "Пачка не содержит ошибок");
            }

            // Ошибки, не относящиеся только к отчетному кварталу, прерывают формирование
            if (errors != null && !errors.isEmpty() && (idList.isEmpty() || idList.size() != errors.values().size() || pack.getData().size() <= idList.size())) {
                // Packaging continues only when every error set yielded a quarter result and some
                // records remain: with 10 records and 3 error sets each carrying the quarter
                // message, idList has 3 entries and packaging goes on; a fourth, unrelated error
                // set stops it. Non-THIRD_PU errors were already shown, so only THIRD_PU opens the
                // dialog here.
                if (!errors.isEmpty() && packageType.equals(PackageType.THIRD_PU)) {
                    new ModalDialog("Ошибка", new ValidationResultPanel<>(pack, errors, incorrectPuService));
                }
                return;
            }

            // The records with quarter errors stay in the original pack; the rest move to a new
            // validated package that becomes the one exported.
            if (isThirdPu && !idList.isEmpty()) {
                final AbstractPackage<P> abstractPackage = splitPu3Package(pack, idList);
                if (abstractPackage != null) {
                    for (P thirdPu : abstractPackage.getData()) {
                        controlPanel.getTableModel().getData().remove(thirdPu);
                    }
                    // The original pack now keeps only the excluded records, so its count equals
                    // idList's size.
                    pack.setCountData(String.valueOf(idList.size()));
                    controlPanel.getTableModel().fireTableDataChanged();
                    controlPanel.getActivePackageTableModel().fireTableDataChanged();
                    // From here on pack refers to the new package, so the removal at the end
                    // matches its id rather than the original's.
                    pack = abstractPackage;
                } else {
                    DpuDialog.error("Произошла ошибка при формировании пачки");
                    return;
                }
            }

            // THIRD_PU packs are exported in chunks of at most 200 records: 450 records become
            // packages of 200, 200 and 50.
            if (isThirdPu && pack.getData().size() > 200) {
                List<List<P>> lists = StringDpuUtils.listSplitter(pack.getData(), 200);

                for (int i = 0; i < lists.size(); i++) {
                    List<P> list = lists.get(i);
                    AbstractPackage<P> newAbstractPackage = new AbstractPackage<>();
                    newAbstractPackage.setUnp(pack.getUnp());
                    newAbstractPackage.setUnpf(pack.getUnpf());
                    newAbstractPackage.setPackageSubtype(pack.getPackageSubtype());
                    newAbstractPackage.setName(controlPanel.getPackageName(pack));
                    newAbstractPackage.setCountData(String.valueOf(list.size()));
                    newAbstractPackage.setData(list);

                    newAbstractPackage.setPackageType(pack.getPackageType());
                    newAbstractPackage.setFormDate(StringDpuUtils.dateToString(new Date()));
                    newAbstractPackage.setQuarter(pack.getQuarter());
                    newAbstractPackage.setCreatorRole(pack.getCreatorRole());
                    newAbstractPackage.setHeadName(pack.getHeadName());
                    newAbstractPackage.setForm(pack.getForm());
                    newAbstractPackage.setStatus(pack.getStatus());
                    // Each chunk gets the source alias plus its chunk index, for example X_0, X_1,
                    // X_2.
                    newAbstractPackage.setAlias(pack.getAlias() + "_" + i);

                    newAbstractPackage.setYear(pack.getYear());
                    newAbstractPackage.setOrganizationId(pack.getOrganizationId());
                    newAbstractPackage.setOrganizationName(pack.getOrganizationName());
                    newAbstractPackage.setPhone(controlPanel.getPhone());
                    newAbstractPackage.setStatus("PACKAGED");

                    // Pauses two seconds before each chunk is saved; an interrupt is ignored.
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    try {
                        // save returns the stored chunk package, and changePackage reassigns the
                        // chunk's records to it before the file is built.
                        abstractPackageRepository.changePackage(newAbstractPackage.getData(), abstractPackageRepository.save(newAbstractPackage));
                        controlPanel.makePkg(newAbstractPackage, false, fileName);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        DpuDialog.error("Произошла ошибка при формировании пачки", e);
                        return;
                    }
                }

                try {
                    // Only after every chunk succeeded is the source package removed; a failing
                    // chunk returns early and leaves the source in place.
                    abstractPackageRepository.delete(pack.getId(), pack.getPackageType());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Ошибка удаления пачки", e);
                    return;
                }
            } else {
                // A null file means no package was produced, so the status stays unchanged and no
                // update is written.
                File file = controlPanel.makePkg(pack, false, fileName);
                if (file != null) {
                    try {
                        pack.setStatus("PACKAGED");
                        abstractPackageRepository.update(pack);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        DpuDialog.error("Произошла ошибка при формировании пачки", e);
                        return;
                    }
                }
            }
            DpuDialog.showInfoDialog("Формирование", "Данные сформированы");
            // Reports how many records were held back because of the quarter rule.
            if (!idList.isEmpty()) {
                DpuDialog.showInfoDialog("Формирование", "Записи в количестве (" + idList.size() + "), не были сформированы в пачку, так как отсутствуют сведения за указанный отчетный квартал");
            }

            try {
                // Failing to open the export folder is only logged; the packaging result stands.
                Desktop.getDesktop().open(CurrentOrganizationService.getInstance().getExportDirectoryPath().toFile());
            } catch(Exception e) {
                log.error(e.getMessage(), e);
            }

            controlPanel.hideControls();
            // Copied into an effectively final variable because pack is reassigned above and the
            // lambda cannot capture it.
            AbstractPackage<P> packToRemove = pack;
            controlPanel.getActivePackageTableModel().getData().removeIf(item -> item.getId().equals(packToRemove.getId()));
            controlPanel.getActivePackageTableModel().fireTableDataChanged();
        });
    }

    /** Получить индекс текущей записи таблицы
     * @param table - таблица
     * @return - индекс
     */
    private int getRowIndex(JTable table) {
        // Converts the selected view row to a model row so it can index the model's data list.
        return table.convertRowIndexToModel(table.getSelectedRow());
    }

    /** Обработка события "Отправить пачку на портал"
     */
    public void sendToPortalAction() {
        AbstractPackage<P> currentPackage = controlPanel.getCurrentPackage();
        if (currentPackage == null) {
            return;
        }

        // A package that already has a portal id is never sent twice; the toast shows its recorded
        // send date.
        if (currentPackage.getPortalId() != null) {
            NotificationToast.show("Ошибка отправки.", String.format("Данная пачка на портал фонда была отправлена %s!", currentPackage.getSendDate()));
            return;
        }

        try {
            // Signing may return null when no certificate is chosen, in which case nothing is
            // uploaded.
            final AbstractPackage<P> signPackage = sign(currentPackage, true, true);
            if (signPackage != null) {
                portalService.uploadToPortal(signPackage);
                // The send date is stored even if the upload leaves no portal id; the portal id
                // alone decides whether success is reported.
                signPackage.setSendDate(LocalDate.now());
                abstractPackageRepository.update(signPackage);
                if (signPackage.getPortalId() != null) {
                    log.info("package name: \"{}\", sendDate: \"{}\" portal_id: \"{}\", sending the package to the portal was successful", signPackage.getName(), LocalDate.now(), signPackage.getPortalId());
                    // ZU1 packages get a request-style confirmation, all others a plain
                    // package-sent message.
                    String message = PackageType.ZU1.equals(signPackage.getPackageType()) ?
                            "Запрос успешно отправлен на портал Фонда. Результаты обработки запроса смотрите в личном кабинете на портале Фонда!" :
                            "Пачка отправлена на портал Фонда";
                    DpuDialog.showInfoDialog("Успех", message);
                } else {
                    DpuDialog.error("Пачка не отправлена на портал");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при отправке на портал", e);
        }
    }

    /**
     * Проверка пачки. Вывод ошибок в панель. Вывод нотификации в случае их отсутствия.
     *
     * @param pack - пачка
     * @param showMessage - выводить сообщение об отсутствии ошибок
     * @param single - формирование одной записи
     */
    public Map<Object, Set<ValidationResult>> validatePack(AbstractPackage pack, boolean showMessage, boolean single) {
        // An empty pack is rejected with a dialog only when messages are on; otherwise it is still
        // passed to the validator.
        if (CollectionUtils.isEmpty(pack.getData()) && showMessage) {
            JOptionPane.showMessageDialog(MainView.getMain(), by.telvavan.ssf.flk.Error.NO_DATA.getMsg(), "Проверка", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        final Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        // Overwrites the pack's identifiers and organization name with the current organization's
        // values on every validation.
        pack.setUnpf(currentOrganization.getUnpFond());
        pack.setUnp(currentOrganization.getUnpTax());
        pack.setOrganizationName(currentOrganization.getName());

        boolean isPu3 = PackageType.THIRD_PU.equals(packageType);
        CheckPu3Params checkPu3Params = new CheckPu3Params();
        // For THIRD_PU packs payments are filtered and the check parameters filled before
        // validation; other types receive an empty CheckPu3Params.
        if (isPu3) {
            // Sets the salary source on the shared validator, so it affects any later validation
            // that uses it.
            validationService.setSalary(Pu3Constants.SALARY_PATH);
            pu3Service.filterPayments(pack);
            fillCheckParams(checkPu3Params);
        }

        Map<Object, Set<ValidationResult>> errors = validationService.validate(pack, checkPu3Params);

        if (isPu3) {
            // Empty payments are added only after validation, so the validator sees the pack as
            // filterPayments left it.
            pu3Service.addEmptyPaymentsToPack(pack);
        }

        // The result panel is built even in silent mode, but only shown when showMessage is true;
        // the errors are returned in both cases.
        if (!errors.isEmpty()) {
            final ValidationResultPanel<P> validationResultPanel = new ValidationResultPanel<>(pack, errors, incorrectPuService);

            if (showMessage) {
                new ModalDialog("Результат проверки: "  + pack.getAlias(), validationResultPanel);
            }
            return errors;
        } else  if (showMessage) {
            DpuDialog.showInfoDialog("Результат проверки", (single ? "Запись" : "Пачка") + " не содержит ошибок");
        }

        // Null is returned both for a clean pack and for the empty-pack case above, so callers
        // test for null rather than for an empty map.
        return null;
    }

    private void fillCheckParams(CheckPu3Params checkPu3Params) {
        try{
            StaffRepository staffRepository = new StaffRepository();
            // A failure to load staff is only logged; validation then proceeds with whatever staff
            // list the params already had.
            checkPu3Params.setStaffList(staffRepository.selectAllList().getWorkers().getStaffList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // The HTP parameter and the experience-check flag always come from the current
        // organization.
        Organization organization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        checkPu3Params.setHtpParam(organization.getHtpParam());
        checkPu3Params.setCheckExp(organization.isCheckExp());
    }

    private AbstractPackage<P> splitPu3Package(AbstractPackage<P> pack, List<Integer> idList) {
        // Builds a new package with the source's header fields; its records are those not listed
        // in idList.
        AbstractPackage<P> abstractPackage = new AbstractPackage<>();
        abstractPackage.setPackageType(pack.getPackageType());
        abstractPackage.setPackageSubtype(pack.getPackageSubtype());
        abstractPackage.setQuarter(pack.getQuarter());
        abstractPackage.setYear(pack.getYear());
        abstractPackage.setName(pack.getName());
        abstractPackage.setOrganizationName(pack.getOrganizationName());
        // The count is computed from a separate filtering call before the data is set below.
        abstractPackage.setCountData(String.valueOf(filterThirdPulist(pack, idList).size()));
        abstractPackage.setFormDate(pack.getFormDate());
        abstractPackage.setUnp(pack.getUnp());
        abstractPackage.setUnpf(pack.getUnpf());
        abstractPackage.setAlias(pack.getAlias());
        abstractPackage.setPhone(pack.getPhone());
        abstractPackage.setStatus(pack.getStatus());
        abstractPackage.setHeadName(pack.getHeadName());
        abstractPackage.setOrganizationId(pack.getOrganizationId());
        abstractPackage.setCreatorRole(pack.getCreatorRole());
        abstractPackage.setSelected(pack.getSelected());


        try {
            // The package is saved before its records are attached; on a database error null is
            // returned and the caller reports a failure.
            abstractPackageRepository.save(abstractPackage);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            log.error(throwables.getMessage(), throwables);
            return null;
        }

        // Example: records with ids 1 to 5 and idList [2, 4] leave records 1, 3 and 5 in the new
        // package.
        abstractPackage.setData(filterThirdPulist(pack, idList));

        // Revalidated without dialogs. A null return stops the caller from packaging.
        final Map<Object, Set<ValidationResult>> validateResult = validatePack(abstractPackage, false, false);
        // Only a clean result keeps the package: each record is pointed at the new package id and
        // saved through the PU3 repository, which assumes the records are PU3 instances.
        if (validateResult == null || validateResult.isEmpty()) {
            for (P thirdPu : abstractPackage.getData()) {
                thirdPu.setPackageId(abstractPackage.getId());
                pu3Repository.update((PU3)thirdPu);
            }

            return abstractPackage;
        } else {
            // Any remaining error deletes the just-saved package so no empty shell is left, and
            // null tells the caller to stop.
            abstractPackageRepository.delete(abstractPackage.getId(), abstractPackage.getPackageType());
            return null;
        }
    }

    private List<P> filterThirdPulist(AbstractPackage<P> pack, List<Integer> idList) {
        List<P> thirdPuList = new ArrayList<>();
        for (P thirdPu : pack.getData()) {
            // Keeps records whose id is not in idList; order follows the source pack.
            if (!idList.contains(thirdPu.getId())) {
                thirdPuList.add(thirdPu);
            }
        }
        return thirdPuList;
    }

    /**
     * Подписать пачку
     *
     * @param pack - пачка для подписи
     * @param tmp - флаг "временная" пачка
     * @param initAuth - флаг "обработка авторизация"
     * @return - пачка
     */
    public AbstractPackage<P> sign(AbstractPackage<P> pack, boolean tmp, boolean initAuth) {
        // Replaces the pack's records with the panel's current data before signing, even if
        // signing is later cancelled.
        pack.setData(controlPanel.getPackageData(pack));
        // The modal dialog blocks until the user picks a certificate or closes it.
        final CertificatePanel certificatePanel = new CertificatePanel(pack.getUnp(), pack.getUnpf(), initAuth);
        new ModalDialog("Выбор сертификата", certificatePanel);
        if (certificatePanel.isSelectedCert()) {

            // Builds the package file with the two-argument makePkg overload, unlike makePkgAction
            // which also passes a file name.
            File packagedFile = controlPanel.makePkg(pack, false);
            File tmpFile = null;
            // In temporary mode the file is copied to a tmp folder under the working directory,
            // replacing any earlier copy; if copying fails the original file is signed instead.
            if (tmp) {
                try {
                    tmpFile = new File(System.getProperty("user.dir") + File.separator + "tmp" + File.separator + packagedFile.getName());
                    deleteFileIfExists(tmpFile);

                    FileUtils.copyFile(packagedFile, tmpFile);
                    // After this, packagedFile and tmpFile are the same file, so the cleanup below
                    // removes only the temporary copy.
                    packagedFile = tmpFile;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            // The second argument is the inverse of tmp.
            JceService.getInstance().sing(packagedFile, !tmp);
            // Without a temporary copy, or when copying failed, this deletes the built file
            // itself.
            deleteFileIfExists(packagedFile, tmpFile);
        } else {
            return null;
        }

        return pack;
    }

    /**
     * Добавить строку в текущую таблицу
     */
    public void addPU() {
        final AbstractPackage<P> pack = controlPanel.getCurrentPackage();
        if (pack == null) {
            return;
        }

        // Captured before creation so the package row can be reselected after the table models are
        // refreshed.
        int selectedRow = controlPanel.getActiveTable().getSelectedRow();

        try {
            P pu = controlPanel.createPu(pack);
            if (controlPanel.getTableModel() != null) {
                controlPanel.getTableModel().fireTableDataChanged();
            }
            // Only a record that comes back with an id is added; otherwise the count and
            // notification are skipped.
            if (pu != null && pu.getId() != null) {
                controlPanel.getTableModel().add(pu);
                // NumberUtils.toInt gives 0 for a null or non-numeric count, so such a count
                // becomes 1.
                pack.setCountData(String.valueOf(NumberUtils.toInt(pack.getCountData()) + 1));

                try {
                    // A notification failure is only logged and does not undo the added record.
                    NotificationService.getInstance().packageEdited(pack.getId());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (controlPanel.getPanel() != null) {
                controlPanel.getPanel().setVisible(true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при создании записи", e);
        }
        controlPanel.getActivePackageTableModel().fireTableDataChanged();
        // Restores the row selected before creation, since refreshing the model clears the
        // selection.
        controlPanel.getActiveTable().setRowSelectionInterval(selectedRow, selectedRow);
    }

    /**
     * Редактировать пакет
     */
    public void editPackage(AbstractPackage<P> pack) {
        new ModalDialog("Редактирование пачки", new AddPackPanel(pack));
        try {
            NotificationService.getInstance().packageEdited(pack.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the first row when nothing is selected.
        int selectedRow = 0;
        if (controlPanel.getActiveTable().getSelectedRow() != -1) {
            selectedRow = controlPanel.getActiveTable().getSelectedRow();
        }

        TaskLoader.showLoader(MainView.getMain(), () -> {
            controlPanel.updateLbs(pack);
            // THIRD_EXP_PU packages only copy the edited year into the title of their first
            // record; other types rebuild their data through changeDataAfterEdit.
            if (pack.getPackageType() == PackageType.THIRD_EXP_PU) {
                ((PZ)pack.getData().get(0)).getTitle().setYear(pack.getYear());
            } else {
                controlPanel.changeDataAfterEdit(pack);
            }

            if (controlPanel.getTableModel() != null) {
                controlPanel.getTableModel().setData(pack.getData());
            }
            controlPanel.setModels();
        });

        ((DefaultTableModel) controlPanel.getActiveTable().getModel()).fireTableDataChanged();
        // Reselects the remembered row after the model refresh above.
        controlPanel.getActiveTable().setRowSelectionInterval(selectedRow, selectedRow);
    }

    /**
     * Удаление указанных файлов, если таковые существуют
     * @param files - файлы для удаления
     */
    public void deleteFileIfExists(File... files) {
        // A null array and null elements are both skipped; the result of delete is not checked.
        if (files == null) {
            return;
        }

        for (File toDelete : files) {
            if (toDelete != null && toDelete.exists()) {
                toDelete.delete();
            }
        }
    }

    /** Обработка события "Посмотреть уведомление"
     */
    public void getTicket() {
        AbstractPackage<P> currentPackage = controlPanel.getCurrentPackage();
        if (currentPackage == null) {
            return;
        }

        // Если квитанция еще не сохранена и статус является нужным, то необходимо получить тикет
        if (StringUtils.isBlank(currentPackage.getPortalTicket()) && (PortalStatus.STATUS_4 == currentPackage.getPortalStatus() ||
                PortalStatus.STATUS_7 == currentPackage.getPortalStatus() || PortalStatus.STATUS_8 == currentPackage.getPortalStatus() || PortalStatus.STATUS_9 == currentPackage.getPortalStatus())
                && !PackageType.ZU1.equals(currentPackage.getPackageType())) {
            try {
                // The fetched ticket is persisted so later views show the stored copy without
                // another request.
                currentPackage.setPortalTicket(portalService.getTicket(currentPackage.getPortalId()));
                abstractPackageRepository.update(currentPackage);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                DpuDialog.error("Произошла ошибка при получении квитанции от Портала 2.0", ex);
                return;
            }

        }
        // The ticket dialog opens whether or not a ticket was fetched, unless fetching failed.
        new ModalDialog("Просмотр протокола", new PortalTicketPanel(currentPackage));
    }

    /** Обработка события "Запросить статусы"
     */
    public void refreshStatuses() {
        List<AbstractPackage<P>> data = controlPanel.getArchivePackageTableModel().getData();
        log.debug("ArchivePackage size={}", data.size());

        if (data.isEmpty()) {
            DpuDialog.showInfoDialog("Запрос статусов", "Список архивных данных пуст. Проверка статусов не требуется.");
            return;
        }

        try {
            int archiveRow = controlPanel.getArchiveTable().getSelectedRow();
            // Only packages that already have a portal status are sent for checking.
            portalService.checkoutStatusesForPackages(data.stream().filter(pack -> pack.getPortalStatus() != null).collect(Collectors.toList()));
            controlPanel.getArchivePackageTableModel().fireTableDataChanged();
            // The refresh clears the selection, so the previously selected archive row is
            // restored.
            if (archiveRow != -1) {
                controlPanel.getArchiveTable().setRowSelectionInterval(archiveRow, archiveRow);
            }
        } catch (PortalException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при обращении к порталу", e);
        }
    }

    /** Обработка события "Загрузить данные из ..."
     */
    public void loadData() {
        AbstractPackage<P> currentPackage = controlPanel.getCurrentPackage();

        if (currentPackage != null) {
            log.debug("load file for pack: {}", currentPackage.getAlias());
            int selectedRow = controlPanel.getActiveTable().getSelectedRow();
            SystemFileChooser fileChooser = new SystemFileChooser();
            fileChooser.setDialogTitle("Выберите файл для загрузки");
            fileChooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
            fileChooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter("TXT,ZIP файлы", "txt", "zip"));
            int returnValue = fileChooser.showOpenDialog(MainView.getMain());
            if (returnValue == SystemFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                try {
                    // The suffix check is case-sensitive, so a name ending in ZIP takes the text
                    // branch.
                    if (selectedFile.getName().endsWith("zip")) {
                        File txtFromZip = File.createTempFile("tmp", ".txt");
                        try (FileInputStream fileInputStream = new FileInputStream(selectedFile);
                             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                             ZipInputStream zin = new ZipInputStream(bufferedInputStream)) {

                            ZipEntry zipEntry;
                            // Every .txt entry is written into the same temporary file, so the
                            // last .txt entry in the archive is the one imported; other entries
                            // are ignored.
                            while ((zipEntry = zin.getNextEntry()) != null) {
                                if (zipEntry.getName().endsWith(".txt")) {
                                    byte[] bytes = IOUtils.toByteArray(zin);
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(txtFromZip)) {
                                        IOUtils.write(bytes, fileOutputStream);
                                    }
                                }
                            }
                            zin.close();

                            // Import happens inside the try so the finally block removes the
                            // temporary file even if importing fails.
                            controlPanel.importDataToPackage(currentPackage, txtFromZip);
                        } finally {
                            deleteFileIfExists(txtFromZip);
                        }
                    } else {
                        controlPanel.importDataToPackage(currentPackage, selectedFile);
                    }
                    // The count is recomputed from the records actually loaded.
                    currentPackage.setCountData(String.valueOf(currentPackage.getData().size()));
                    log.debug("after load pack...");
                    if (controlPanel.getTableModel() != null) {
                        controlPanel.getTableModel().fireTableDataChanged();
                    }
                    controlPanel.getActivePackageTableModel().fireTableDataChanged();
                    controlPanel.getActiveTable().setRowSelectionInterval(selectedRow, selectedRow);
                } catch (Exception e) {
                    DpuDialog.error("Возникла ошибка при загрузке данных!", e);
                    log.error("Error load pack!", e);
                }
            }
        }
    }

    /** Обработка события "Удалить пакет"
     */
    public void deletePack() {
        int answer;
        // Packages checked in the archive table take priority over the highlighted row.
        List<AbstractPackage<P>> collect = controlPanel.getArchivePackageTableModel().getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
        // With no checked packages, the highlighted row is converted to a model index and deleted
        // alone.
        if (CollectionUtils.isEmpty(collect) && (controlPanel.getArchiveTable().getSelectedRow() != -1)) {
            collect = Collections.singletonList(controlPanel.getArchivePackageTableModel().getData().get(getRowIndex(controlPanel.getArchiveTable())));
        }

        if (CollectionUtils.isNotEmpty(collect)) {
            // The confirmation text picks one of three word forms for the package count and its
            // verb.
            answer = DpuDialog.delete(String.format("%s %s со ВСЕМИ входящими записями %s! \nВы уверены?",
                    collect.size(),
                    UtilDpu.getWordEnding(collect.size(), "пачка", "пачки", "пачек"),
                    UtilDpu.getWordEnding(collect.size(), "будет УДАЛЕНА", "будут УДАЛЕНЫ", "будут УДАЛЕНЫ")));

            if (answer == JOptionPane.YES_OPTION) {
                try {
                    List<AbstractPackage<P>> finalCollect = collect;
                    // Deletion runs in the loader; a failure on one package shows an error and the
                    // loop continues with the next.
                    TaskLoader.showLoader(MainView.getMain(), () -> {
                        finalCollect.forEach(pack -> {
                            try {
                                abstractPackageRepository.delete(pack.getId(), pack.getPackageType());
                                controlPanel.getArchivePackageTableModel().delete(pack);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                DpuDialog.error("Ошибка удаления пачки", e);
                            }
                        });
                        // The record table is emptied because the packages it may have shown are
                        // gone.
                        if (controlPanel.getTableModel() != null) {
                            controlPanel.getTableModel().setData(new ArrayList<>());
                        }

                    });
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Возникла ошибка при удалении", e);
                }
                controlPanel.getActivePackageTableModel().fireTableDataChanged();
                controlPanel.setModels();
            }
        }
        // Runs even when nothing was selected or the user declined.
        controlPanel.getActivePackageTableModel().fireTableDataChanged();

    }

    /** Обработка события "Создать пакет"
     */
    public void addPack() {
        try {
            AddPackPanel<P> addPackPanel = new AddPackPanel<>(packageType);
            new ModalDialog("Создать пачку", addPackPanel);

            // Only a package that comes back from the dialog with an id is added to the table.
            if (addPackPanel.getPackage() != null && addPackPanel.getPackage().getId() != null) {
                controlPanel.getActivePackageTableModel().getData().add(addPackPanel.getPackage());

                if (controlPanel.getPanel() != null) {
                    controlPanel.getPanel().setVisible(true);
                }
                controlPanel.getActivePackageTableModel().fireTableDataChanged();
                // The new package is the last row, so it is selected for editing.
                controlPanel.getActiveTable().setRowSelectionInterval(controlPanel.getActivePackageTableModel().getData().size() - 1, controlPanel.getActivePackageTableModel().getData().size() - 1);
                controlPanel.setModels();

                // FIRST_PU packages skip the data rebuild that other types need after creation.
                if (addPackPanel.getPackage().getPackageType() != PackageType.FIRST_PU) {
                    controlPanel.changeDataAfterEdit(addPackPanel.getPackage());
                }

                NotificationService.getInstance().packageEdited(addPackPanel.getPackage().getId());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при создании пачки", e);
        }
    }

    /** Обработка события "Клонировать пакет"
     */
    public void clonePackage(boolean showEdit) {
        log.trace("push clonePackage. showEdit={}", showEdit);

        // showEdit chooses the archive table and the return-to-work dialog; otherwise the active
        // table is cloned straight into a draft.
        int rowIndex = getRowIndex(showEdit ? controlPanel.getArchiveTable() : controlPanel.getActiveTable());
        if (rowIndex != -1) {
            AbstractPackage<P> original;
            if (showEdit) {
                original = controlPanel.getArchivePackageTableModel().getData().get(rowIndex);
            } else {
                original = controlPanel.getActivePackageTableModel().getData().get(rowIndex);
            }

            AbstractPackage<P> clone = new AbstractPackage<>();
            // FIRST_PU clones start without year, quarter and subtype; other types inherit them.
            if (packageType != PackageType.FIRST_PU) {
                clone.setYear(original.getYear());
                clone.setQuarter(original.getQuarter());
                clone.setPackageSubtype(original.getPackageSubtype());
            }
            clone.setPackageType(original.getPackageType());

            // Closing the dialog without a saved package cancels the clone.
            if (showEdit) {
                AddPackPanel<P> addPackPanel = new AddPackPanel<>(clone);
                new ModalDialog("Вернуть пачку", addPackPanel);
                if (addPackPanel.getPackage() != null && addPackPanel.getPackage().getId() != null) {
                    clone = addPackPanel.getPackage();
                } else {
                    return;
                }
            } else {
                // The draft gets the original's period and alias but blank identifiers and contact
                // fields.
                clone.setPackageType(original.getPackageType());
                clone.setName("");
                clone.setYear(original.getYear());
                clone.setOrganizationId(original.getOrganizationId());
                clone.setPackageType(original.getPackageType());
                clone.setQuarter(original.getQuarter());
                clone.setAlias(original.getAlias());
                clone.setStatus("DRAFT");
                clone.setUnp("");
                clone.setUnpf("");
                clone.setHeadName("");
                clone.setPhone("");
                clone.setPackageSubtype(original.getPackageSubtype());
                try {
                    // save returns the stored package, which replaces the local clone.
                    clone = abstractPackageRepository.save(clone);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Произошла ошибка при переносе данных", e);
                    return;
                }
            }

            clone.setName("");
            clone.setOrganizationId(original.getOrganizationId());
            clone.setHeadName("");
            clone.setPhone("");
            // Both paths reset the header fields and take the original's records as the source for
            // copying.
            clone.setData(controlPanel.getPackageData(original));
            clone.setFormDate("");
            clone.setName("");

            // THIRD_PU cloning also passes the original's id to the copy step.
            if (packageType == PackageType.THIRD_PU) {
                controlPanel.clonePackageData(clone, original.getId());
            } else {
                controlPanel.clonePackageData(clone);
            }

            // Reloads the clone's records after copying so the tables show the stored copies.
            clone.setData(controlPanel.getPackageData(clone));
            controlPanel.changeDataAfterEdit(clone);
            controlPanel.setModels();
            if (controlPanel.getTableModel() != null) {
                controlPanel.getTableModel().setData(new ArrayList<>());
            }
            controlPanel.getActivePackageTableModel().add(clone);
            controlPanel.getActivePackageTableModel().fireTableDataChanged();
            // Switches to the first tab and selects the clone, which was added as the last row.
            controlPanel.getTabbedPane().setSelectedIndex(0);
            int idx = controlPanel.getActivePackageTableModel().getData().size() - 1;
            if (controlPanel.getTableModel() != null) {
                controlPanel.getTableModel().setData(clone.getData());
                controlPanel.getTableModel().fireTableDataChanged();
                controlPanel.setModels();
                controlPanel.getActiveTable().setRowSelectionInterval(idx, idx);
                if (controlPanel.getPanel() != null) {
                    controlPanel.getPanel().setVisible(true);
                }
                controlPanel.addTableSelectionListener(controlPanel.getActiveTable());
            }
        }
    }

    /**
     * Raw-typed delegate to the panel's current package.
     */
    public AbstractPackage getCurrentPackage() {
        return controlPanel.getCurrentPackage();
    }

    /** Применить изменения из формы на редактирования в текущей таблице
     */
    public void changes() {
        AbstractPackage<P> currentPackage = controlPanel.getCurrentPackage();
        int selectedRow = controlPanel.getActiveTable().getSelectedRow();

        try {
            controlPanel.changeDataAfterEdit(currentPackage);
            // The count is recomputed from the records after the edit form's changes are applied.
            currentPackage.setCountData(String.valueOf(currentPackage.getData().size()));
            if (controlPanel.getTableModel() != null) {
                controlPanel.getTableModel().fireTableDataChanged();
            }
            controlPanel.getActivePackageTableModel().fireTableDataChanged();
            // Restores the row selected before the refresh cleared it.
            controlPanel.getActiveTable().setRowSelectionInterval(selectedRow, selectedRow);
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при загрузке данных", e);
            log.error(e.getMessage(), e);
        }
    }
}
