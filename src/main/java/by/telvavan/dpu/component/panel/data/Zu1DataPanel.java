/*
 * Binds the generic main panel to ZU1 packages. Listing, saving, copying and deleting records go
 * to a Zu1Repository, and creating or editing a record goes to a Zu1PackService. Export writes the
 * package as JSON to a text file in the organization's export folder. Import reads a file through
 * ImportService, drops records whose ILS already appears in the target package, asks for
 * confirmation, then saves each new record before adding it to the package. Copying uses the same
 * ILS rule but reloads the package from the repository afterwards. Both copy and import end by
 * refreshing the shared table model so the grid shows the new records.
 */
package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.panel.AbstractPuMainPanel;
import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.table.model.pack.zu1.Zu1MainTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.pack.zu1.Zu1Repository;
import by.telvavan.dpu.database.repository.pack.zu1.impl.Zu1RepositoryImpl;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.Zu1PackService;
import by.telvavan.dpu.service.Zu1PackServiceImpl;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.exports.zu1.Zu1Export;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zu1DataPanel extends AbstractPuMainPanel<Zu1> {

    private static final Logger log = LoggerFactory.getLogger(Zu1DataPanel.class);
    /**
     * The one table model this panel has: getTableModel returns it, and copy and import refresh
     * it.
     */
    private final Zu1MainTableModel zu1MainTableModel;
    private final Zu1PackService salaryService = new Zu1PackServiceImpl();
    private final Zu1Repository zu1Repository = new Zu1RepositoryImpl();
    private final ImportService importService = ImportService.getInstance();

    /**
     * The final model field is assigned before initComponents runs, so the model exists by the
     * time the components are built.
     */
    public Zu1DataPanel(List<AbstractPackage<Zu1>> data) {
        super(data, PackageType.ZU1);
        zu1MainTableModel = new Zu1MainTableModel();
        initComponents();
    }

    @Override
    protected void printDocument(AbstractPackage<Zu1> abstractPackage, boolean isArchive) throws IOException, NoSuchAlgorithmException, JRException {
        File file = makePkg(abstractPackage, true);
        new PrintService().zu1CreateReport(abstractPackage, isArchive, file);
    }

    @Override
    public DynamicTableModel<Zu1> getTableModel() {
        return zu1MainTableModel;
    }

    @Override
    public Zu1 createPu(AbstractPackage<Zu1> pack) {
        return salaryService.createData(pack);
    }

    @Override
    public Zu1 editPu(Zu1 salary, AbstractPackage<Zu1> pack, boolean readOnly, Set<ValidationResult> validationResults) {
        return salaryService.editData(salary, pack, readOnly, validationResults);
    }

    @Override
    public File makePkg(AbstractPackage<Zu1> puPackage, boolean forPrint, String fileName) {
        puPackage.getData().forEach(PanelUtil::saveInsuredPerson);
        puPackage.setPhone(CurrentOrganizationService.getInstance().getCurrentOrganization().getPhoneAcc());
        File file = new File(getFullFileName(fileName));
        ObjectMapper objectMapper = new ObjectMapper();
        // try-with-resources closes the writer even when serialization throws, before the catch
        // blocks show their dialog.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "windows-1251")) {
            out.write(objectMapper.writeValueAsString(new Zu1Export().export(puPackage)));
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
    public File makePkg(AbstractPackage<Zu1> puPackage, boolean forPrint) {
        String fileName = forPrint ? ("ZU1_tmp" + System.currentTimeMillis()) : Optional.of(puPackage).map(AbstractPackage::getName).orElse(getPackageName(puPackage));
        return makePkg(puPackage, forPrint, fileName);
    }

    private String getFullFileName(String fileName) {
        // For export folder /out and name ZU1_x, the result is /out, the platform separator, then
        // ZU1_x.txt.
        return CurrentOrganizationService.getInstance().getPathToExportDirectory() + File.separator + fileName + ".txt";
    }

    @Override
    protected void deleteSelected(List<Zu1> puToDelete) {
        // Deletes each record from the repository by id only; the package's in-memory list is not
        // changed here.
        puToDelete.forEach(zu1 -> zu1Repository.delete(zu1.getId()));
    }

    @Override
    public List<Zu1> getPackageData(AbstractPackage<Zu1> puPackage) {
        return zu1Repository.getPackage(puPackage.getId());
    }

    @Override
    public void clonePackageData(AbstractPackage<Zu1> puPackage) {
        puPackage.getData().forEach(salary -> {
            salary.setPackageId(puPackage.getId());
            salary.setId(null);
            zu1Repository.save(salary);
        });
    }

    @Override
    public void copyDataToPackage(AbstractPackage<Zu1> puPackage, List<Zu1> list) {
        // Keeps only records whose ILS is absent from the package. A record whose own ILS is null
        // is always kept, because equalsIgnoreCase(null) is false.
        List<Zu1> newZu1List = list.stream().
                filter(zu1 -> filterByPack(puPackage, zu1))
                .collect(Collectors.toList());
        // Each kept record is saved and appended to the package list.
        newZu1List.forEach(averageSalary -> addSalaryToList(puPackage, averageSalary));
        // The list is then replaced by a fresh repository read, so the count below reflects what
        // is stored under this package id.
        puPackage.setData(getPackageData(puPackage));
        puPackage.setCountData(String.valueOf(puPackage.getData().size()));
        zu1MainTableModel.fireTableDataChanged();
    }

    private boolean filterByPack(AbstractPackage<Zu1> puPackage, Zu1 zu1) {
        // True when no record already in the package has the same ILS.
        return puPackage.getData().stream().noneMatch(zu1Old -> matchOldzu1(zu1, zu1Old));
    }

    private boolean matchOldzu1(Zu1 zu1, Zu1 zu1Old) {
        // Case-insensitive ILS match: ab12 and AB12 match, while a null ILS on either side never
        // matches.
        return zu1Old.getIls() != null && zu1Old.getIls().equalsIgnoreCase(zu1.getIls());
    }

    @Override
    public void importDataToPackage(AbstractPackage<Zu1> puPackage, File file) {
        try {
            // getSalaries returns an empty AbstractPackage instead of null when the import service
            // finds nothing.
            AbstractPackage<Zu1> newPackage = getSalaries(file);
            List<Zu1> zu1NewList = newPackage.getData();
            // Removes from the imported list every record whose ILS already exists in the target
            // package, so importing the same file twice adds nothing the second time.
            zu1NewList.removeIf(salary -> puPackage.getData().stream().anyMatch(salaryOld -> matchOldzu1(salary, salaryOld)));
            if (CollectionUtils.isNotEmpty(zu1NewList)) {
                int reply = DpuDialog.showConfirmDialog("Подтверждение загрузки", String.format("Загрузить данные (%s штук)", zu1NewList.size()), null);
                // Only on YES are records saved and the header fields (organization, phone,
                // subtype, UNP, UNPF, year) copied. The header fields are overwritten even if the
                // package already had values.
                if (reply == JOptionPane.YES_OPTION) {
                    zu1NewList.forEach(salary -> addSalaryToList(puPackage, salary));
                    puPackage.setCountData(String.valueOf(puPackage.getData().size()));
                    puPackage.setOrganizationName(newPackage.getOrganizationName());
                    puPackage.setPhone(newPackage.getPhone());
                    puPackage.setPackageSubtype(newPackage.getPackageSubtype());
                    puPackage.setUnp(newPackage.getUnp());
                    puPackage.setUnpf(newPackage.getUnpf());
                    puPackage.setYear(newPackage.getYear());
                }
                // The table is refreshed whether or not the user confirmed.
                zu1MainTableModel.fireTableDataChanged();
            } else {
                DpuDialog.showInfoDialog("Загрузка", "Нет данных для загрузки в данную пачку");
            }
        } catch (InvalidFormatException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Неверный формат данных", e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при импорте данных", e);
        }
    }

    private void addSalaryToList(AbstractPackage<Zu1> puPackage, Zu1 salary) {
        // The record is saved before the in-memory add, so if save throws, the package list does
        // not receive it.
        salary.setPackageId(puPackage.getId());
        zu1Repository.save(salary);
        puPackage.getData().add(salary);
    }

    private AbstractPackage<Zu1> getSalaries(File file) throws DuplicateException, IOException {
        // Reads the file as cp1251 text, then turns it back into bytes with the platform default
        // charset via getBytes(). The import service receives those bytes, the file name and a
        // true flag.
        return Optional.ofNullable(importService.importPackageForDpu(PackageType.ZU1, FileUtils.readFileToString(file, "cp1251").getBytes(), file.getName(), true)).orElseGet(AbstractPackage::new);
    }

    @Override
    public String getPackageName(AbstractPackage<Zu1> puPackage) {
        Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        // Builds ZU1_<UNP fond>_<UNP tax>_<type>_000000_<timestamp>. For example, fond 1, tax 2
        // and a first record of type 3 give ZU1_1_2_3_000000_ followed by fourteen digits in
        // yyyyMMddHHmmss form.
        return "ZU1_" + currentOrganization.getUnpFond() + "_" + currentOrganization.getUnpTax() + "_" +
                getPackageType(puPackage) + "_" +
                "000000_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private String getPackageType(AbstractPackage<Zu1> puPackage) {
        // Returns the type of the first record, or "0" when the data list is null or empty or the
        // first record's type is null.
        return Optional.of(puPackage).map(AbstractPackage::getData).filter(CollectionUtils::isNotEmpty).map(list -> list.get(0)).map(Zu1::getType).map(String::valueOf).orElse("0");
    }

    @Override
    public String getPhone() {
        return null;
    }
}
