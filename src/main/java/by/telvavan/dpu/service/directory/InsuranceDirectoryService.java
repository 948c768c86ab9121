package by.telvavan.dpu.service.directory;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.directory.experience.PayerStaffData;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the insured-person directory of the current organization, skipping insurance numbers
 * already stored.
 */
public class InsuranceDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(InsuranceDirectoryService.class);

    private InsuredPersonRepository insuredPersonRepository = new InsuredPersonRepository();

    /**
     * Lines must be windows-1251 with exactly five "=" fields, and the fifth is ignored.
     * Wrong-width lines are collected for the report, not imported.
     */
    public void importData(String pathToFile) {
        List<InsuredPerson> insuredPeople = new ArrayList<>();
        StringBuilder bad = new StringBuilder();
        try {
            // Only UnmappableCharacterException gets the encoding message. Other decoding or IO
            // failures fall to the generic error dialog, and nothing is saved.
            List<String> lines = Files.readAllLines(Paths.get(pathToFile), Charset.forName("windows-1251"));
            for (String line : lines) {
                log.debug("line: {}", line);
                if (line.trim().length() > 0) {
                    // Limit -1 keeps trailing empty fields, so "a=b=c=d=" still counts as five
                    // fields.
                    String[] data = line.split("=", -1);
                    if (data.length != 5) {
                        bad.append(line).append("\n");
                        continue;
                    }
                    InsuredPerson insuredPerson = new InsuredPerson();
                    insuredPerson.setInsuranceNumber(StringDpuUtils.toLatin(data[0]));
                    // Keeps Cyrillic letters, hyphen, X and V. Ё/ё are listed separately because
                    // they lie outside the А-Я range, and '|' inside brackets is literal, so it
                    // survives too.
                    insuredPerson.setLastName(StringDpuUtils.toCyrillic(data[1].replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));
                    insuredPerson.setFirstName(StringDpuUtils.toCyrillic(data[2].replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));
                    insuredPerson.setMiddleName(StringDpuUtils.toCyrillic(data[3].replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));

                    insuredPeople.add(insuredPerson);
                }
            }

            // Only matches against stored records are removed. Repeated numbers within the same
            // file all reach save.
            if (!CollectionUtils.isEmpty(insuredPersonRepository.getInsuredPersonList())) {
                List<String> number = insuredPersonRepository.getInsuredPersonList().stream().map(InsuredPerson::getInsuranceNumber).collect(Collectors.toList());
                //Remove equal id from list.
                insuredPeople.removeIf(insuredPerson -> number.contains(insuredPerson.getInsuranceNumber()));
            }

            // save empties the list it is given, so it gets a copy and the count below stays.
            insuredPersonRepository.save(new ArrayList<>(insuredPeople), CurrentOrganizationService.getInstance().getCurrentOrganization().getId().intValue());

            // At most 600 characters of rejected lines are shown, and the count reports only rows
            // passed to save.
            int maxTextLength = bad.toString().length() > 600 ? 600 : bad.toString().length();
            StringBuilder showMessage = new StringBuilder();
            if (bad.toString().length() > 0) {
                showMessage.append("Файл содержит ошибочные записи, которые не могут быть загружены!\n");
                showMessage.append("Файл должен иметь кодировку Windows-1251 (CP1251)!\n\n");
                showMessage.append(bad.substring(0, maxTextLength));
                showMessage.append("\n...  далее ошибочные записи обрезаны");
            }
            showMessage.append("\n\nУспешно импортировано записей: ");
            showMessage.append(insuredPeople.size());
            DpuDialog.showInfoDialog("Выполнено", showMessage.toString());
        } catch (UnmappableCharacterException e) {
            DpuDialog.error("Файл должен иметь кодировку Windows-1251 (CP1251)!", e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Произошла ошибка при загрузке", e);
        }
    }

    /**
     * Same name cleaning and duplicate filtering as the file import. A null name or number aborts
     * the whole batch before save.
     */
    public void importPayerStaffData(PayerStaffData payerStaffData) {
        List<InsuredPerson> insuredPeople = new ArrayList<>();
        try {
            payerStaffData.getWorkers().getStaffList().forEach(staff -> {
                InsuredPerson insuredPerson = new InsuredPerson();
                insuredPerson.setInsuranceNumber(StringDpuUtils.toLatin(staff.getInsuranceNumber()));
                insuredPerson.setLastName(StringDpuUtils.toCyrillic(staff.getLastName().replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));
                insuredPerson.setFirstName(StringDpuUtils.toCyrillic(staff.getFirstName().replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));
                insuredPerson.setMiddleName(StringDpuUtils.toCyrillic(staff.getMiddleName().replaceAll("[^А-Яа-я|Ё|ё|-|X|V]", "")));

                insuredPeople.add(insuredPerson);

            });

            if (!CollectionUtils.isEmpty(insuredPersonRepository.getInsuredPersonList())) {
                List<String> number = insuredPersonRepository.getInsuredPersonList().stream().map(InsuredPerson::getInsuranceNumber).collect(Collectors.toList());
                //Remove equal id from list.
                insuredPeople.removeIf(insuredPerson -> number.contains(insuredPerson.getInsuranceNumber()));
            }
            insuredPersonRepository.save(insuredPeople, CurrentOrganizationService.getInstance().getCurrentOrganization().getId().intValue());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Произошла ошибка при загрузке в справочник ЗЛ", e);
        }
    }


}
