/*
 * Swing panel for PU1 packages that supplies the PU1-specific steps of the abstract package/PU
 * workflow: table model, repository reads and writes, export, printing and import. Export
 * (makePkg) first syncs the insured-person store from the package rows, then writes the PU1Export
 * text as a windows-1251 file in the organization's export directory. Printing reuses that export
 * as a temporary file and deletes it afterwards. Copy and import drop rows whose insurance number
 * already exists in the package, clear fields by subtype, save each row, then reload the package
 * from the repository.
 */
package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.panel.AbstractPuMainPanel;
import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.table.model.pack.pu1.PU1MainTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.report.PrintService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.PU1Service;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.service.exports.pu1.PU1Export;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;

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
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU1DataPanel extends AbstractPuMainPanel<PU1> {

	private static final Logger log = LoggerFactory.getLogger(PU1DataPanel.class);

	private final DirectoryService directoryService = DirectoryService.getInstance();
	private final PU1MainTableModel pu1MainTableModel;
	private final PU1Repository pu1Repository = new PU1Repository();
	private final PrintService printService = new PrintService();
	/**
	 * Store of insured persons that makePkg fills in for registration rows and updates for change
	 * rows.
	 */
	private final InsuredPersonRepository repository = new InsuredPersonRepository();
	private final PU1Service pu1Service = new PU1Service();
	private final ImportService importService = ImportService.getInstance();

	/**
	 * The table model is assigned before initComponents, so any call to getTableModel from there
	 * gets a non-null model.
	 */
	public PU1DataPanel(List<AbstractPackage<PU1>> data) {
		super(data, PackageType.FIRST_PU);

		pu1MainTableModel = new PU1MainTableModel();
		initComponents();		
	}

	/**
	 * Opens the panel with a given package and PU preselected: the tab is chosen by whether the
	 * package has a form date, blank meaning tab 0 and otherwise tab 1.
	 */
	public PU1DataPanel(List<AbstractPackage<PU1>> data,AbstractPackage<PU1> selectedPackage, int firstPuId) {
		this(data);

		int packageRow  = 0;

		if (StringUtils.isBlank(selectedPackage.getFormDate())) {
			leftTabbedPane.setSelectedIndex(0);
		} else {
			leftTabbedPane.setSelectedIndex(1);
		}

		// The tab change has loaded that tab's packages. The last row whose id matches wins. If no
		// row matches, row 0 stays selected.
		for (int i = 0; i < abstractPackageList.size(); i++) {
			if (selectedPackage.getId().equals(abstractPackageList.get(i).getId())) {
				packageRow = i;
			}
		}
		if (StringUtils.isBlank(selectedPackage.getFormDate())) {
			leftTabbedPane.setSelectedIndex(0);
			activeTable.setRowSelectionInterval(packageRow, packageRow);
		} else {	
			leftTabbedPane.setSelectedIndex(1);
			archiveTable.setRowSelectionInterval(packageRow, packageRow);		
		}

		// The PU rows are read from the repository by package id, and the selected row is the
		// position of the PU whose id equals firstPuId.
		List<PU1> packageData = getPackageData(selectedPackage);
		PU1 puInPackage = packageData.stream().filter(firstPu -> firstPu.getId().equals(firstPuId)).findFirst().orElse(null);
		int puRow = packageData.indexOf(puInPackage);
		abstractPuTable.setRowSelectionInterval(puRow, puRow);
	}

	@Override
	public void printDocument(AbstractPackage<PU1> abstractPackage, boolean isArchive) throws IOException, NoSuchAlgorithmException, JRException {

		// Builds a temporary export file for the report; the finally block removes it even when
		// report creation throws.
		File file = makePkg(abstractPackage, true);
		try {
			printService.pu1CreateReport(abstractPackage, isArchive, file);
		} finally {
			controlPanelService.deleteFileIfExists(file);
		}
	}

	@Override
	public DynamicTableModel<PU1> getTableModel() {
		return pu1MainTableModel;
	}

	@Override
	public PU1 createPu(AbstractPackage<PU1> puPackage) {
		return pu1Service.createPu(puPackage);
	}

	@Override
	public PU1 editPu(PU1 pu, AbstractPackage<PU1> puPackage, boolean readOnly, Set<ValidationResult> validationResults) {
		return pu1Service.editPu(pu, puPackage, readOnly, validationResults);
	}

	@Override
	public File makePkg(AbstractPackage<PU1> puPackage, boolean forPrint) {
		try {

			// Subtype is reset to UNKNOWN on every export, and the head name is refreshed from the
			// current organization only for a real export, not for printing.
			puPackage.setPackageSubtype(PackageSubtype.UNKNOWN);
			if (!forPrint) {
				puPackage.setHeadName(CurrentOrganizationService.getInstance().getCurrentOrganization().getHeadName());
			}			
			
			// For each REGISTRATION row, every row of the package is scanned, not just
			// registrations. So with two registration rows the inner pass runs twice. A person is
			// saved only when the directory returns null for the personal number and that number
			// is not an empty string.
			puPackage.getData().forEach(pu -> {
				if (PackageSubtype.REGISTRATION.equals(pu.getType())) {
					puPackage.getData().forEach(firstPu -> {
						if (directoryService.isPersonExistInOrganization(firstPu.getDocPersonalNumber()) == null && !("").equalsIgnoreCase(firstPu.getDocPersonalNumber())) {
							InsuredPerson insuredPerson = new InsuredPerson();
							insuredPerson.setInsuranceNumber(firstPu.getDocPersonalNumber());
							insuredPerson.setFirstName(firstPu.getFirstName());
							insuredPerson.setLastName(firstPu.getLastName());
							insuredPerson.setMiddleName(firstPu.getMiddleName());
							
							try {
								repository.save(insuredPerson);
							} catch (Exception e) {
								// A failed save is logged and shown, then the loop moves on to the
								// next row instead of aborting the export.
								log.error(e.getMessage(), e);
								DpuDialog.error(String.format("Произошла ошибка при соханении ЗЛ %s", firstPu.getDocSerial()), e);
							}
						}
					});
					
				}
			});
			
			// Any CHANGE row causes every row of the package to be written back through
			// updateAfterPu1, keyed by its insurance number.
			for (PU1 pu : puPackage.getData()) {
				if (PackageSubtype.CHANGE.equals(pu.getType())) {
					
					for (PU1 pu1 : puPackage.getData()) {
						
						InsuredPerson insuredPerson = new InsuredPerson();
						insuredPerson.setInsuranceNumber(pu1.getInsuranceNumber());
						
						// Names from the row win. When a name is null or empty, the name held on
						// the row's insurance record is used instead.
						if (pu1.getFirstName() != null && !pu1.getFirstName().equals("")) {
							insuredPerson.setFirstName(pu1.getFirstName());
						} else {
							insuredPerson.setFirstName(pu1.getInsuranceFirstName());
						} 
						
						if (pu1.getLastName() != null && !pu1.getLastName().equals("")) {
							insuredPerson.setLastName(pu1.getLastName());
						} else {
							insuredPerson.setLastName(pu1.getInsuranceLastName());
						}								
						
						// A middle name of exactly "555" is stored as an empty string rather than
						// falling back to the insurance record's middle name.
						if ("555".equals(pu1.getMiddleName())) {
							insuredPerson.setMiddleName("");
						} else if (pu1.getMiddleName() != null && !pu1.getMiddleName().equals("")) {
							insuredPerson.setMiddleName(pu1.getMiddleName());
						} else {
							insuredPerson.setMiddleName(pu1.getInsuranceMiddleName());
						}
						
						repository.updateAfterPu1(insuredPerson, pu1.getInsuranceNumber());
						
						
					}
				}
			}
			
			String s = new PU1Export().exportFile(puPackage);
			// A print export is named "PU1_tmp" plus the current milliseconds so repeated prints
			// do not collide; otherwise the package name is used. Both end in .txt.
			File file = new File(CurrentOrganizationService.getInstance().getPathToExportDirectory() + File.separator
					+ (forPrint ? "PU1_tmp" + System.currentTimeMillis() : puPackage.getName()) + ".txt");
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "windows-1251")) {
				out.write(s);
			}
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
	protected void deleteSelected(List<PU1> puToDelete) {
		// Rows are deleted one repository call at a time by id.
		puToDelete.forEach(firstPu -> pu1Repository.deletePu(firstPu.getId()));
	}

	@Override
	public List<PU1> getPackageData(AbstractPackage<PU1> puPackage) {
		return pu1Repository.getPackage(puPackage.getId());
	}

	@Override
	public void clonePackageData(AbstractPackage<PU1> puPackage) {
		// Each row is pointed at this package and has its id cleared before it is saved.
		puPackage.getData().forEach(firstPu -> {
			firstPu.setPackageId(puPackage.getId());
			firstPu.setId(null);
			pu1Repository.save(firstPu);
		});
	}

	@Override
	public void copyDataToPackage(AbstractPackage<PU1> puPackage, List<PU1> list) {

		// Skips rows whose insurance number matches an existing row, ignoring case. Existing rows
		// with a blank number (registrations) never block a match.
		List<PU1> pu1List = list.stream()
				.filter(firstPu -> puPackage.getData().stream()
						.noneMatch(firstPuOld -> StringUtils.isNotBlank(firstPuOld.getInsuranceNumber()) &&
								firstPuOld.getInsuranceNumber().equalsIgnoreCase(firstPu.getInsuranceNumber())))
				.collect(Collectors.toList());

		// Recovery and registration rows have their subtype-specific fields cleared before saving.
		pu1List.forEach(firstPu -> {

			if (PackageSubtype.RECOVERY.equals(firstPu.getType())) {
				firstPu.clearFieldsForRecovery();
			} else if (PackageSubtype.REGISTRATION.equals(firstPu.getType())) {
				firstPu.clearFieldsForRegistration();
			}
			firstPu.setPackageId(puPackage.getId());

			pu1Repository.save(firstPu);
			puPackage.getData().add(firstPu);
		});
		// The list is replaced by a fresh repository read, so the count reflects what was stored,
		// not only the rows appended above.
		puPackage.setData(getPackageData(puPackage));
		puPackage.setCountData(String.valueOf(puPackage.getData().size()));
		pu1MainTableModel.fireTableDataChanged();
	}

	@Override
	public void importDataToPackage(AbstractPackage<PU1> puPackage, File file) {
		try {

			// The file is read as cp1251 text and then turned back into bytes with the platform's
			// default charset before parsing.
			List<PU1> pu1List = importService
					.importPackageForDpu(
							PackageType.FIRST_PU,
							FileUtils.readFileToString(file, "cp1251").getBytes(),
							file.getName(),
							false
					).getData();
			// Unlike copy, an imported row with a null insurance number is always kept. An
			// existing row with a null number never matches, because equalsIgnoreCase(null) is
			// false.
			pu1List.removeIf(firstPu -> puPackage.getData().stream()
					.anyMatch(firstPuOld -> firstPu.getInsuranceNumber() != null &&
							firstPu.getInsuranceNumber().equalsIgnoreCase(firstPuOld.getInsuranceNumber())));
			if (CollectionUtils.isNotEmpty(pu1List)) {
				// The message shows the count of new rows and passes three word forms for UtilDpu
				// to choose from.
				int reply = DpuDialog.showConfirmDialog(
						"Подтверждение загрузки",
						String.format("Загрузить данные (%s %s)?",
								pu1List.size(),
								UtilDpu.getWordEnding(pu1List.size(), "запись", "записи", "записей")),
						null
				);
				if (reply == JOptionPane.YES_OPTION) {
					pu1List.forEach(firstPu -> {

						if (PackageSubtype.RECOVERY.equals(firstPu.getType())) {
							firstPu.clearFieldsForRecovery();
						} else if (PackageSubtype.REGISTRATION.equals(firstPu.getType())) {
							firstPu.clearFieldsForRegistration();
						}
						firstPu.setPackageId(puPackage.getId());

						pu1Repository.save(firstPu);
						puPackage.getData().add(firstPu);
					});
					puPackage.setData(getPackageData(puPackage));
					puPackage.setCountData(String.valueOf(puPackage.getData().size()));
				}

				// The table is refreshed whether or not the user confirmed.
				pu1MainTableModel.fireTableDataChanged();
			} else {
				// Reached when the import yielded no rows or every row was already in the package.
				DpuDialog.showInfoDialog("Загрузка", "Нет данных для загрузки в данную пачку");
			}
		} catch (InvalidFormatException e) {
			log.error("Error Invalid Format!", e);
			DpuDialog.error("Неверный формат данных!", e);
		} catch (Exception e) {
			log.error("Error!", e);
			DpuDialog.error("Возникла ошибка при импорте данных!", e);
		}
	}

	@Override
	public String getPackageName(AbstractPackage<PU1> puPackage) {
		Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
		// The name is "PU1_", the organization's fund UNP, "_", its tax UNP, the fixed part
		// "_0_000000_", and the current local time as yyyyMMddHHmmss, so two names made within the
		// same second are equal.
		return "PU1_" + currentOrganization.getUnpFond() + "_" +
				currentOrganization.getUnpTax() + "_0_" +
				"000000_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	@Override
	public String getPhone() {
		// No phone value is supplied for PU1 packages; callers get null.
		return null;
	}

}
