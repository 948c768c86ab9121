/*
 * Checks an exchange file and, when the checks pass, imports it and renders a report for it. The
 * first three letters of the file name choose the text encoding, the package type and the report
 * method. Validation messages, if any, are shown in a modal dialog and stop the run. Validation,
 * import and printing are handed to shared ValidationService and ImportService instances and a
 * PrintService.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.ValidationResultPanel;
import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.service.validation.ValidationService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class OperatorService {
    private final PrintService printService = new PrintService();
    private final ValidationService validationService = ValidationService.getInstance();
    private final ImportService importService = ImportService.getInstance();


    public void validateAndExportToPdf(File file) throws IOException, JRException, NoSuchAlgorithmException, DuplicateException {
        String fileName = file.getName();
        // Names shorter than three characters make substring throw
        // StringIndexOutOfBoundsException.
        String fileType = fileName.substring(0, 3);            // тип файла
        // PZ3 files, in any letter case, are read as UTF-8, and all others as windows-1251.
        Charset charset = "PZ3".equalsIgnoreCase(fileType) ? StandardCharsets.UTF_8 : Charset.forName("windows-1251");
        // читаем содержимое файла в кодировке, соответствующей его типу
        byte[] data = new String(FileUtils.readFileToByteArray(file), charset).getBytes();
        // загружаем документ и запускаем валидацию


        Map<Object, Set<String>> validate = validationService.execute(data, fileName, "", Pu3Constants.SALARY_PATH, null);
        // Validation runs on the decoded text re-encoded in the platform default charset, with
        // Pu3Constants.SALARY_PATH for every type. The switch matches only exact upper-case
        // prefixes, so any other prefix is validated but gets no report.
        if (!hasError(validate)) {
            switch (fileType) {
                case "PU1":
                    // Each branch reads the file again, imports it with the last flag true, and
                    // passes the package, true and the file to its report method; PU3 also passes
                    // the package's head name.
                    printService.pu1CreateReport(importService.importPackageForDpu(PackageType.FIRST_PU, FileUtils.readFileToString(file, charset).getBytes(), fileName, true), true, file);
                    break;
                case "PU2":
                    printService.pu2CreateReport(importService.importPackageForDpu(PackageType.SECOND_PU, FileUtils.readFileToString(file, charset).getBytes(), fileName, true), true, file);
                    break;
                case "PU3":
                    AbstractPackage<PU3> pu3AbstractPackage = importService.importPackageForDpu(PackageType.THIRD_PU, FileUtils.readFileToString(file, charset).getBytes(), fileName, true);
                    printService.pu3CreateReport(pu3AbstractPackage, true, file, pu3AbstractPackage.getHeadName());
                    break;
                case "PZ3":
                    printService.pzCreateReport(importService.importPackageForDpu(PackageType.THIRD_EXP_PU, FileUtils.readFileToString(file, charset).getBytes(), fileName, true), true, file);
                    break;
            }
        }
    }

    /**
     * Shows the messages and returns true when at least one key has a non-empty set; a null map,
     * an empty map or only empty sets count as no error. Each message becomes a ValidationResult
     * with PU3_DLL_RESULT and 0 under its key; e.g. {A=[m1], B=[]} shows m1 under A and nothing
     * under B.
     */
    private boolean hasError(Map<Object, Set<String>> validate) {
        if (validate != null
                && validate.size() > 0
                && (validate.entrySet().stream()
                .anyMatch(objectSetEntry -> CollectionUtils.isNotEmpty(objectSetEntry.getValue())))) {
            Map<Object, Set<ValidationResult>> collect = validate.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            v -> v.getValue().stream()
                                    .map(s -> new ValidationResult(by.telvavan.ssf.flk.Error.PU3_DLL_RESULT, 0, new String[]{s}))
                                    .collect(Collectors.toSet())));
            new ModalDialog("Ошибка", new ValidationResultPanel(null, collect, null));
            return true;
        }
        return false;
    }

}
