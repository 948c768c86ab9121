/*
 * Menu actions for a Swing desktop window: each public method opens a file chooser or dialog over
 * the main frame, does the chosen job (directory import, signature check, signing, pack
 * validation, database backup, user switch, directory refresh) and reports back through DpuDialog,
 * ModalDialog or NotificationToast. Longer jobs run inside TaskLoader.showLoader, and their
 * exceptions are caught inside the task and shown as dialogs. validatePack unpacks or reads a pack
 * and passes its bytes to validateFile, which re-encodes them, runs ValidationService and turns
 * the returned map into a result panel. All instances share the static DirectoryService, which is
 * assigned when an instance is constructed.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.CertificatePanel;
import by.telvavan.dpu.component.panel.HomePanel;
import by.telvavan.dpu.component.panel.OrganizationManagePanel;
import by.telvavan.dpu.component.panel.SignResultPanel;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.component.panel.user.LoginPanel;
import by.telvavan.dpu.component.toast.NotificationToast;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.view.MainView;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.ssf.flk.exeption.DuplicateExceptionInFile;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.service.validation.ValidationService;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionMenuService {

    private static final Logger log = LoggerFactory.getLogger(ActionMenuService.class);
    /**
     * Static but set by the constructor, so it is null until the first instance exists, and every
     * new instance assigns it again; validateFile and updateAllDirectoryAction depend on it.
     */
    private static DirectoryService directoryService;
    private final JFrame mainJFrame;
    private final ValidationService validationService;
    private UpdateService updateService;
    /**
     * 32 × 1024 × 1024 bytes. The check in signFile uses strict less-than, so a file of exactly
     * 33,554,432 bytes is reported as too large.
     */
    private static final long MAX_SIZE = 33_554_432L; // 32мб

    /**
     * Each instance gets its own UpdateService, while the ValidationService and DirectoryService
     * come from getInstance.
     */
    public ActionMenuService(JFrame mainJFrame) {
        this.mainJFrame = mainJFrame;
        this.updateService = new UpdateService();
        this.validationService = ValidationService.getInstance();
        directoryService = DirectoryService.getInstance();
    }

    public void importDirectories() {
        SystemFileChooser sfc = new SystemFileChooser(".");
        sfc.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
        sfc.setDialogTitle("Выберите файл");

        if (sfc.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {
            // The import runs under the loader, and any failure becomes an error dialog instead of
            // propagating to the menu.
            TaskLoader.showLoader(mainJFrame, () -> {
                try {
                    new ImportDirectoryService().updateDirectory(sfc.getSelectedFile());
                    DpuDialog.showInfoDialog("Успех", "Загрузка завершена");
                } catch (Exception e) {
                    log.error("Error import file!", e);
                    DpuDialog.error("Возникла ошибка при импорте справочников", e);
                }
            });
        }
    }

    public void verifySignedFile() {
        log.debug("push verifySignedFile...");

        SystemFileChooser sfc = new SystemFileChooser(".");

        sfc.setDialogTitle("Выберите архив для проверки ЭЦП");
        sfc.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
        sfc.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter("Архивные файлы", "zip", "tar"));

        // Only the first selected file is checked. Returning 0 accepts the choice; returning 1
        // shows the warning and rejects the selection.
        sfc.setApproveCallback((selectedFiles, context) -> {
            String fileName = selectedFiles[0].getName();

            // Upper-casing makes the test case-insensitive, so "a.zip" and "A.ZIP" both pass.
            if (!fileName.toUpperCase().matches("(.*).ZIP")) {
                context.showMessageDialog(
                        JOptionPane.WARNING_MESSAGE,
                        "Выберите файл с расширением .zip",
                        null,
                        0,
                        new String[]{});
                return 1;
            }
            return 0;
        });

        if (sfc.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {
            File selectedFile = sfc.getSelectedFile();
            TaskLoader.showLoader(mainJFrame, () -> {
                // Entry names are decoded as CP866. Try-with-resources closes the archive even
                // when an error dialog is shown.
                try (ZipFile zipFile = new ZipFile(selectedFile, Charset.forName("CP866"))) {

                    ZipEntry zipEntry;
                    // index 0 - signed document, index 1 - signature (.sgn)
                    byte[][] data = {new byte[1], new byte[1]};

                    // Every entry is read. A later entry of the same kind overwrites the earlier
                    // one, so only the last .sgn entry and the last other entry reach the
                    // validator.
                    Enumeration<?> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        zipEntry = (ZipEntry) entries.nextElement();

                        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));

                        if (zipEntry.getName().toLowerCase().endsWith(".sgn")) {
                            data[1] = IOUtils.toByteArray(bufferedInputStream);
                        } else {
                            data[0] = IOUtils.toByteArray(bufferedInputStream);
                        }

                        bufferedInputStream.close();
                    }
                    // A length of 1 means the one-byte placeholder was never replaced, i.e. no
                    // .sgn entry was found. The bare Exception lands in the last catch, which
                    // reports a damaged or missing signature.
                    if (data[1].length == 1) {
                        throw new Exception();
                    }
                    log.debug("распаковали архив: {}", sfc.getSelectedFile());
                    // The two-element array is passed as is: the document at index 0 and the
                    // signature at index 1.
                    SignVerifyResult signVerifyResult = JceService.getInstance().validate(data);

                    new ModalDialog("Информация о подписанном документе", new SignResultPanel(signVerifyResult, selectedFile.getAbsolutePath()));

                } catch (ZipException e) {
                    DpuDialog.error("Файл '" + sfc.getSelectedFile().getAbsolutePath() + "' не является архивом или нарушено его содержимое.");
                } catch (NullPointerException e) {
                    DpuDialog.error("Произошла ошибка инициализации AvJCEProv! Проверьте наличие библиотек: " + PreferencesService.getInstance().getConfiguration().getPreferences().get("DpuGuiPreferences.AvJceProvPath"), e);
                } catch (Exception e) {
                    DpuDialog.error("Возникла ошибка при проверке ЭЦП. Файл подписи поврежден или отсутствует.", e);
                }
            });
        }
    }

    /**
     * Files are chosen first. A certificate must then be picked in a modal dialog, and nothing is
     * signed unless isSelectedCert is true after that dialog closes.
     */
    public void signFile() {
        log.debug("run signFile");
        SystemFileChooser fc = new SystemFileChooser(".");
        fc.setDialogTitle("Выберите файлы для подписи (размер не более 32 МБ)");
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {
            CertificatePanel certificatePanel = new CertificatePanel(false, false);
            new ModalDialog("Выбор сертификата", certificatePanel);
            if (certificatePanel.isSelectedCert()) {

                File[] selectedFiles = fc.getSelectedFiles();
                // One row per file plus the header line, capped at 11. For example, 3 files give 4
                // rows, while 25 files give 11 rows and the rest scroll.
                int row = selectedFiles.length < 10 ? selectedFiles.length + 1 : 11;

                JTextArea textArea = new JTextArea();
                textArea.setRows(row);
                textArea.setEditable(false);
                textArea.setBorder(BorderFactory.createEmptyBorder());
                textArea.setBackground(null);

                JScrollPane scrollPane = new JScrollPane(textArea);
                scrollPane.setBorder(BorderFactory.createEmptyBorder());
                StringBuilder sb = new StringBuilder("Сгенерирована ЭЦП для файлов:");

                for (File singleFile : selectedFiles) {
                    try {
                        long size = Files.size(singleFile.toPath());
                        if (size < MAX_SIZE) {
                            // Each file that passes the size check is signed in its own loader
                            // call, one after another within the loop.
                            TaskLoader.showLoader(mainJFrame, () -> JceService.getInstance().sing(singleFile, false));

                            sb.append("\n");
                            sb.append(singleFile.getName());
                        } else {
                            sb.append("\n");
                            sb.append(singleFile.getName());
                            sb.append(" - не подписан (размер больше 32 МБ)");
                        }
                    } catch (IOException e) {
                        log.error("Error read file!", e);
                        sb.append("\n");
                        sb.append(singleFile.getName());
                        sb.append(" - ");
                        sb.append(e.getMessage());
                    }
                }
                textArea.setText(sb.toString());
                // Resets the caret so the scroll pane opens at the first line rather than the end
                // of the text.
                textArea.setCaretPosition(0);
                JOptionPane.showMessageDialog(mainJFrame, scrollPane, "Подпись файлов.", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    public void validatePack() {
        log.debug("run validatePack");
        SystemFileChooser fileChooser = new SystemFileChooser();
        fileChooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Выбрать пачку для проверки:");

        fileChooser.setApproveCallback((selectedFiles, context) -> {
            String fileName = selectedFiles[0].getName();

            // The name must start with PU, PZ or ZU in any case. Anything else shows the warning
            // and is rejected.
            if (!fileName.toUpperCase().matches("^(PU|PZ|ZU)(.*)")) {
                context.showMessageDialog(
                        JOptionPane.WARNING_MESSAGE,
                        "Файл должен начинаться с имени: PU,PZ,ZU",
                        null,
                        0,
                        new String[]{});
                return 1;
            }
            return 0;
        });

        if (fileChooser.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {

            File selectedFile = fileChooser.getSelectedFile();

            TaskLoader.showLoader(mainJFrame, () -> {
                ZipEntry zipEntry;
                int count = 0;
                boolean hasTextFile = false;
                try {
                    // Names ending in ZIP are treated as archives; any other file is validated
                    // directly as a whole.
                    if (selectedFile.getName().toUpperCase().matches("(.*).ZIP")) {
                        try (FileInputStream fileInputStream = new FileInputStream(selectedFile);
                             BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                             ZipInputStream zipInput = new ZipInputStream(bufferedInputStream)) {
                            while ((zipEntry = zipInput.getNextEntry()) != null) {
                                count++;
                                // The third entry stops the scan with an error. Text entries met
                                // before it have already been validated.
                                if (count > 2) {
                                    DpuDialog.error("В архиве содержится больше 2-х файлов!");
                                    break;
                                }
                                // Every entry must end in .TXT or .SGN. The first one that does
                                // not shows an error and stops reading.
                                if (!zipEntry.getName().toUpperCase().matches("(.*)\\.(TXT|SGN)")) {
                                    DpuDialog.error("Zip архив поврежден, либо файл не является zip-архивом!");
                                    break;
                                }

                                // Only text entries are validated, and .sgn entries are skipped.
                                // toByteArray on the ZipInputStream reads just the current entry,
                                // so two .txt entries are validated one after the other.
                                if (zipEntry.getName().toUpperCase().matches("(.*).TXT")) {
                                    validateFile(IOUtils.toByteArray(zipInput), zipEntry.getName());
                                    hasTextFile = true;
                                }
                            }
                        }
                        // This is also reached after a break from the loop, so an early error can
                        // be followed by this notice.
                        if (!hasTextFile) {
                            DpuDialog.showInfoDialog("Внимание", "В архиве не обнаружен текстовый файл!");
                        }

                    } else {
                        validateFile(FileUtils.readFileToByteArray(selectedFile), selectedFile.getName());
                    }
                } catch (DuplicateExceptionInFile e) {
                    DpuDialog.error(e.getMessage(), e);
                } catch (InvalidFormatException e) {
                    DpuDialog.error(String.format("<html>Нарушена структура записи в строке %s <br> %s </html>", e.getLinerNumber(), e.getLine()), e);
                } catch (Exception e) {
                    DpuDialog.error("Возникла ошибка при проверке файла", e);
                }
            });
        }
    }

    /**
     * The first three characters of the name choose the charset: "PZ3" (any case) means UTF-8, any
     * other prefix means windows-1251. A name shorter than three characters throws, and the
     * caller's generic catch reports it.
     */
    private void validateFile(final byte[] byteFiles, final String nameFile) {
        String form = nameFile.substring(0, 3);
        Charset charset = "PZ3".equalsIgnoreCase(form)
                ? StandardCharsets.UTF_8
                : Charset.forName("windows-1251");
        // Runs before every validation call, ahead of the execute call that receives
        // Pu3Constants.SALARY_PATH.
        directoryService.exportAverageSalaryToDllFolder();
        // The text is decoded with the chosen charset and then re-encoded with the platform
        // default charset, because getBytes() is called with no argument.
        byte[] data = new String(byteFiles, charset).getBytes();
        Map<Object, Set<String>> validate = validationService.execute(data, nameFile, "", Pu3Constants.SALARY_PATH, null);
        // The pack counts as error-free when the map is null, empty, or every value set is null or
        // empty.
        if (validate == null || validate.size() <= 0
                || validate.entrySet()
                .stream()
                .noneMatch(objectSetEntry -> CollectionUtils.isNotEmpty(objectSetEntry.getValue()))) {

            DpuDialog.showInfoDialog("Результат проверки", "Пачка " + nameFile + " не содержит ошибок");
            return;
        }

        // Each message string becomes a ValidationResult with code PU3_DLL_RESULT and 0, keyed as
        // in the original map. The set collector drops equal results.
        Map<Object, Set<ValidationResult>> collect = validate.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue()
                        .stream()
                        .map(s -> new ValidationResult(by.telvavan.ssf.flk.Error.PU3_DLL_RESULT, 0, new String[]{s}))
                        .collect(Collectors.toSet())));

        new ModalDialog("Результат проверки", new ValidationResultPanel(null, collect, null));
    }

    public void createDumpMenu() {
        log.trace("run createDumpMenu");

        // With an external PostgreSQL database there is no local file to copy, so only the JDBC
        // path is shown and the method returns.
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            DpuDialog.error(String.format("<html>Для резервного копирования базы <br> %s <br> обратитесь к Администратору</html>", DataSource.getInstance().getDataBaseSetting().getJdbcPath()));
            return;
        }

        SystemFileChooser sfc = new SystemFileChooser(".");
        sfc.setDialogTitle("Выберите директорию для сохранения:");
        sfc.setFileSelectionMode(SystemFileChooser.DIRECTORIES_ONLY);
        if (sfc.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {
            File fileSource = new File(DataSource.getInstance().getDataBaseSetting().getSqliteFilePath());
            // The archive is named after the SQLite file plus the ISO date, for example
            // "data.db-YYYY-MM-DD.zip" inside the chosen folder.
            Path targetZipFile = Paths.get(sfc.getSelectedFile().getAbsolutePath(), fileSource.getName() + "-" + LocalDate.now() + ".zip");
            // Archiving runs on the calling thread, not under TaskLoader.
            try {
                UtilDpu.makeZipAndSaveToFile(fileSource, targetZipFile);
                NotificationToast.show("Архивация завершена успешно", String.format("Архив: %s", targetZipFile));
            } catch (Exception e) {
                log.error("Error create archive!", e);
                DpuDialog.error("Архивация завершилась с ошибкой!", String.format("Архив [%s] не создан.", targetZipFile.toString()), e);
            }
        }
    }

    public void openLinkHelp() {
        try {
            // If browsing fails with an I/O or URI error, the dialog shows the same address so the
            // user can open it manually.
            Desktop.getDesktop().browse(new URI("https://help.example/videos"));
        } catch (IOException | URISyntaxException e) {
            DpuDialog.showInfoDialog("Открыть URL", "Перейдите, пожалуйста, по ссылке вручную \n https://help.example/videos");
        }
    }

    public void printPackAction() {
        SystemFileChooser fc = new SystemFileChooser(".");
        fc.setFileSelectionMode(SystemFileChooser.FILES_ONLY);

        if (fc.showOpenDialog(mainJFrame) == SystemFileChooser.APPROVE_OPTION) {
            try {
                // Runs on the calling thread, and any exception is shown in a generic error
                // dialog.
                new OperatorService().validateAndExportToPdf(fc.getSelectedFile());
            } catch (Exception e) {
                DpuDialog.error("Ошибка", e);
            }
        }
    }

    public void showReferenceAction(String title, JPanel panel) {

        // Without a current organization, the requested reference panel is not shown; the payer
        // selection dialog opens instead.
        if (CurrentOrganizationService.getInstance().getCurrentOrganization() == null) {
            new ModalDialog("Выбор плательщика", new OrganizationManagePanel(), false, false);
        } else {
            new ModalDialog(String.format("Справочник \"%s\"", title), panel);
        }
    }

    public void changeUserAction() {
        // Precondition: a user must be logged in, because getId is called on the current user
        // without a null check.
        Integer oldID = CurrentUserService.getInstance().getCurrentUser().getId();
        Integer currentId = null;
        new ModalDialog("Авторизация", new LoginPanel());
        if (CurrentUserService.getInstance().getCurrentUser() != null) {
            currentId = CurrentUserService.getInstance().getCurrentUser().getId();
        }

        // If login leaves no user, currentId stays null and differs from oldID, so the view is
        // reset. Logging in again as the same user keeps the current view.
        if (!oldID.equals(currentId)) {
            // Hides the first content component before changePanel puts the new home panel into
            // the content pane.
            mainJFrame.getContentPane().getComponents()[0].setVisible(false);
            MainView.changePanel(new HomePanel(), mainJFrame.getContentPane());
        }
    }

    public void updateAllDirectoryAction() {
        // Any answer other than the first option (index 0) cancels the update.
        if (DpuDialog.showConfirmDialog("Обновление", "Вы действительно хотите обновить справочники?", DpuIcon.WARN_48) != 0) {
            return;
        }

        // The steps run in order: delete the main directories, reload them, refresh the DataSource
        // cache, then write the salary and directory files. Average salaries are replaced only
        // when updateSalary returns a non-empty list; otherwise the stored records stay as they
        // are.
        TaskLoader.showLoader(mainJFrame, () -> {
            directoryService.deleteMainDirectories();
            directoryService.reloadAllDirestiories();
            DataSource.getInstance().reloadMainDirectories();
            directoryService.recordFileSalary();
            directoryService.recordFileDirectories();
            List<AverageSalary> averageSalaries = updateService.updateSalary();
            if (!CollectionUtils.isEmpty(averageSalaries)) {
                directoryService.deleteAverageSalary();
                for (AverageSalary averageSalary : averageSalaries) {
                    directoryService.addAverageSalary(averageSalary);
                }
            }
            NotificationToast.show("Обновление", "Справочники успешно обновлены.");

        });
    }

    public void checkUpdate() {
        updateService.checkForUpdate(true);
    }
}
