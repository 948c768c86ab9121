/*
 * Turns PU1, PU2, PU3, PZ and ZU1 packages into PDF reports and opens them on the desktop. Most
 * create methods take rows from a repository when the package has a database id, and from the
 * package's own data otherwise. Each maps the rows into report beans and hashes the package file
 * with MD5. The beans then go to one of two makeReport overloads, which may ask for the head's
 * name in a modal dialog and fill JasperReports templates from the classpath. exportToPDF writes
 * the filled prints into one file under a working-directory folder and opens it with the system
 * viewer.
 */
package by.telvavan.dpu.report;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.OwnerPrintPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.database.repository.pack.zu1.impl.Zu1RepositoryImpl;
import by.telvavan.dpu.report.pu1.PU1Report;
import by.telvavan.dpu.report.pu1.PU1Row;
import by.telvavan.dpu.report.pu2.PU2MainReport;
import by.telvavan.dpu.report.pu2.PU2R2Report;
import by.telvavan.dpu.report.pu2.PU2Report;
import by.telvavan.dpu.report.pu3.PU3MainReport;
import by.telvavan.dpu.report.pu3.PU3Report;
import by.telvavan.dpu.report.pu3.PU3ReportHeaders;
import by.telvavan.dpu.report.pu3.util.PU3Calculate;
import by.telvavan.dpu.report.pu3.util.PU3CalculateService;
import by.telvavan.dpu.report.pu3.util.PU3Converter;
import by.telvavan.dpu.report.pz.PZReport;
import by.telvavan.dpu.report.zu1.Zu1Report;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.Title;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-report state: every create method builds its beans locally and, unless the
 * head-name dialog is cancelled, ends by writing and opening one PDF through makeReport and
 * exportToPDF.
 */
@SuppressWarnings("StaticPseudoFunctionalStyleMethod")
public class PrintService {

    private static final Logger log = LoggerFactory.getLogger(PrintService.class);

    /**
     * Relative folder name, so the PDFs land in a "pdf" directory under the process's working
     * directory; exportToPDF creates it when needed.
     */
    private final String DIRECTORY_REPORTS_PDF = "pdf";
    /**
     * Directory singleton taken once at construction; pu1CreateReport scans its country list to
     * turn citizenship codes into names.
     */
    private final DirectoryService directoryService;

    public PrintService() {
        this.directoryService = DirectoryService.getInstance();
    }

    /**
     * Builds one PU1Report of PU1Row beans and prints it through the single-template makeReport.
     * With isArchive the report shows the package name and the PDF is named after it; otherwise
     * the report name is blank and the PDF takes the alias.
     */
    public void pu1CreateReport(final AbstractPackage<PU1> data, final boolean isArchive, final File packageFile) throws NoSuchAlgorithmException, IOException, JRException {
        final PU1Report report = new PU1Report();
        final String headName;

        if (data.getId() != null) {
            // A package with an id is re-read from PU1Repository, and each stored entry becomes a
            // row stamped with the package's form date.
            final List<PU1Row> firstPuRows = new PU1Repository()
                    .getPackage(data.getId()).stream()
                    .map(firstPu ->
                            new PU1Row(firstPu, data.getFormDate())
                    )
                    .collect(Collectors.toList());

            report.setData(firstPuRows);
            // Packages with an id are signed with the current organization's head name, so
            // makeReport prompts only if that name is blank.
            headName = CurrentOrganizationService.getInstance().getCurrentOrganization().getHeadName();
        } else {
            report.setData(data.getData().stream()
                    .map(firstPu -> new PU1Row(firstPu, data.getFormDate())).collect(Collectors.toList()));
            // Unsaved packages use their own head name; when it is blank and the print is an
            // archive, makeReport asks for it.
            headName = data.getHeadName();
        }

        report.setFormDate(data.getFormDate());
        report.setUnp(data.getUnp());
        report.setUnpf(data.getUnpf());
        report.setOwnerName(headName);

        // The two header rows are added in this fixed order; pu1 and pu2 give them only their type
        // text, and only pu3CreateReport fills sums into them.
        PU3ReportHeaders firstRow = new PU3ReportHeaders();
        firstRow.setType("Исходная");
        PU3ReportHeaders secondRow = new PU3ReportHeaders();
        secondRow.setType("Назначение пенсии");

        report.getThirdPuReportHeaders().add(firstRow);
        report.getThirdPuReportHeaders().add(secondRow);


        report.setOwnerName(headName);
        if (isArchive) {
            report.setName(data.getName());
        } else {
            report.setName("");
        }
        // Normalises every row in place after the source is chosen, so repository and in-memory
        // rows are formatted alike: each date string is parsed by getDateOrNull and reformatted by
        // dateToString.
        report.getData().forEach(firstPu -> {
            firstPu.setDocIssueDate(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(firstPu.getDocIssueDate())));
            firstPu.setInsuranceIssuedDate(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(firstPu.getInsuranceIssuedDate())));
            firstPu.setBirthday(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(firstPu.getBirthday())));
            // A null sex, or the literal text "null" in any letter case, becomes an empty string;
            // e.g. "NULL" gives "".
            firstPu.setSex(firstPu.getSex() == null || "null".equalsIgnoreCase(firstPu.getSex()) ? "" : firstPu.getSex());
            // Replaces the citizenship code with the matching country name, comparing codes
            // case-insensitively and taking the first match; with no match, the name of a freshly
            // built Country is used.
            firstPu.setCitizenship(directoryService.getCountryDirectory().stream()
                    .filter(country -> country.getCode().equalsIgnoreCase(firstPu.getCitizenship()))
                    .findFirst().orElse(new Country()).getName()
            );
        });
        report.setOrganizationName(data.getOrganizationName());

        // The hash is the MD5 digest of the raw package file bytes, turned into text by
        // UtilDpu.getString. The template path has no leading slash, so makeReport fills
        // MainReport.jasper and passes this path only as the packageType parameter; the trailing
        // empty string becomes the phone parameter.
        makeReport(Collections.singletonList(report),
                headName,
                UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                isArchive,
                isArchive ? data.getName() : data.getAlias(),
                "template/FirstPuDataReport.jasper",
                ""
        );
    }

    /**
     * Maps every PU2 row into a PU2Report and wraps them all in one PU2MainReport. Packages with
     * an id use their stored rows and the current organization's head name; otherwise the head
     * name is null, so printing an archive makes makeReport prompt for it. The template and
     * overload used depend on isOld once all rows are mapped.
     */
    public void pu2CreateReport(final AbstractPackage<PU2> data, final boolean isArchive, final File packageFile)
            throws IOException, NoSuchAlgorithmException, JRException {
        // These flags are AtomicBoolean because the row lambda below must change them. isOld is not
        // reset between rows, so once set it stays set for the rest of the package; pu2r2Empty is
        // reset for each row.
        final AtomicBoolean isOld = new AtomicBoolean(false);
        final AtomicBoolean pu2r2Empty = new AtomicBoolean(false);
        final String headName;
        if (data.getId() != null) {
            // Replaces the package's own rows with those stored under its id, so the mapping below
            // works on repository data for saved packages.
            data.setData(new PU2Repository().getPackage(data.getId()));
            headName = CurrentOrganizationService.getInstance().getCurrentOrganization().getHeadName();
        } else {
            data.setData(data.getData());
            headName = null;
        }
        // The package phone goes onto each row as accPhone and onto the main report, and in the
        // new-format branch it is also the phone parameter.
        final String phone = data.getPhone();
        final List<PU2Report> pu2Reports = data.getData().stream().map(secondPu -> {
            PU2Report report = new PU2Report();
            // Reset before each row so that the restore step at the end of this lambda only
            // touches rows that received the placeholder.
            pu2r2Empty.set(false);
            report.setUnpf(data.getUnpf());
            report.setFirstName(secondPu.getFirstName());
            report.setLastName(secondPu.getLastName());
            report.setOwnerName(data.getOrganizationName());
            report.setMiddleName(secondPu.getMiddleName());
            report.setInsuranceNumber(secondPu.getInsuranceNumber());
            report.setPackYear(String.valueOf(data.getYear()));
            report.setPackQuarter(String.valueOf(data.getQuarter()));
            report.setOrganizationName(data.getOrganizationName());
            report.setHireDismissInfo(secondPu.getHireDismissInfo());
            // Old-format row: part-time or position-order data is present and there are no PU2R2
            // entries, so those lists are copied as is and the package is flagged. E.g. one
            // part-time entry with an empty PU2R2 list takes this branch; part-time data plus one
            // PU2R2 entry goes to the else branch.
            if ((CollectionUtils.isNotEmpty(secondPu.getPartTimeInfo())
                    || CollectionUtils.isNotEmpty(secondPu.getPositionOrderInfo()))
                    && CollectionUtils.isEmpty(secondPu.getPu2R2List())) {

                report.setPartTimeInfo(secondPu.getPartTimeInfo());
                report.setPositionOrderInfo(secondPu.getPositionOrderInfo());
                isOld.set(true);
            } else {
                // A row with no PU2R2 entries gets a single blank PU2R2, so the report still
                // produces one position line for it; the flag lets the code remove the placeholder
                // after mapping.
                if (secondPu.getPu2R2List().isEmpty()) {
                    final PU2R2 pu2R2 = new PU2R2();
                    final List<PU2R2> list = new ArrayList<>();
                    list.add(pu2R2);
                    secondPu.setPu2R2List(list);
                    pu2r2Empty.set(true);
                }
                // Each PU2R2 entry becomes one PU2R2Report. Each qualification is first stamped
                // with its parent entry's position code, which changes those qualification objects
                // in the package data as well.
                List<PU2R2Report> dataPu2R2 = secondPu.getPu2R2List().stream().map(pu2R2Item -> {
                    PU2R2Report r2Report = new PU2R2Report();
                    r2Report.setPositionCode(pu2R2Item.getPositionCode());
                    r2Report.setNamePosition(pu2R2Item.getNamePosition());
                    r2Report.setNameSubdivision(pu2R2Item.getNameSubdivision());
                    r2Report.setPartTimeCode(pu2R2Item.getPartTimeCode());
                    r2Report.setPu2R2Position(pu2R2Item.getPu2R2Position());
                    pu2R2Item.getPu2R2Qualification().forEach(pu2R2Qualification ->
                            pu2R2Qualification.setPositionCode(pu2R2Item.getPositionCode())
                    );
                    r2Report.setPu2R2Qualification(pu2R2Item.getPu2R2Qualification());
                    return r2Report;
                }).collect(Collectors.toList());
                report.setDataPu2(dataPu2R2);
            }
            report.setAccPhone(phone);
            report.setFormDate(data.getFormDate());
            report.setType(data.getPackageSubtype().getName());
            // Puts an empty list back where the placeholder was added, so the package data is not
            // left holding a blank PU2R2 entry; the report bean built above keeps its blank line.
            secondPu.setPu2R2List(pu2r2Empty.get() ? new ArrayList<>() : secondPu.getPu2R2List());
            return report;
        }).collect(Collectors.toList());

        // The owner and head fields of the main report both carry the organization name; the
        // signer's name reaches the template only through makeReport's ownerName parameter.
        PU2MainReport pu2MainReport = new PU2MainReport();
        pu2MainReport.setData(pu2Reports);
        pu2MainReport.setOrganizationName(data.getOrganizationName());
        pu2MainReport.setUnp(data.getUnp());
        pu2MainReport.setUnpf(data.getUnpf());
        pu2MainReport.setName(data.getName());
        pu2MainReport.setFormDate(data.getFormDate());
        pu2MainReport.setOwnerName(data.getOrganizationName());
        pu2MainReport.setHeadName(data.getOrganizationName());
        pu2MainReport.setPhone(phone);

        PU3ReportHeaders firstRow = new PU3ReportHeaders();
        firstRow.setType("Исходная");
        PU3ReportHeaders secondRow = new PU3ReportHeaders();
        secondRow.setType("Назначение пенсии");

        pu2MainReport.getThirdPuReportHeaders().add(firstRow);
        pu2MainReport.getThirdPuReportHeaders().add(secondRow);


        // Because isOld stays set once any row took the old branch, a package with even one
        // old-format row is printed whole with SecondPuDataReport. That print uses the
        // single-template overload, with the main report as its only bean and an empty phone.
        if (isOld.get()) {
            makeReport(Collections.singletonList(pu2MainReport),
                    headName,
                    UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                    isArchive,
                    data.getName(),
                    "template/SecondPuDataReport.jasper",
                    ""
            );
        } else {
            // New format: the main report fills MainReport.jasper and the per-row reports fill
            // Pu2DataReport.jasper, and both prints go into one PDF named by the package name for
            // archives and by the alias otherwise.
            makeReport(Collections.singletonList(pu2MainReport),
                    pu2Reports,
                    headName,
                    UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                    isArchive,
                    isArchive ? data.getName() : data.getAlias(),
                    phone,
                    "template/Pu2DataReport.jasper"
            );
        }
    }

    /**
     * Converts the package with PU3Converter into detail rows and builds a PU3MainReport header
     * carrying sums from PU3CalculateService. Both are printed through the two-template
     * makeReport, and headName is supplied by the caller rather than looked up here.
     */
    public void pu3CreateReport(final AbstractPackage<PU3> abstractPackage, final boolean isArchive, final File packageFile, final String headName)
            throws IOException, NoSuchAlgorithmException, JRException {
        log.trace("begin createThirdPuReport");

        if (PackageSubtype.CANCEL == abstractPackage.getPackageSubtype()) {
            PU3Report pu3Report = new PU3Report();
            pu3Report.setOwnerName(headName);
            pu3Report.setTel(abstractPackage.getPhone());
            pu3Report.setDdoc(abstractPackage.getFormDate());
            pu3Report.setType(abstractPackage.getPackageSubtype().getName());
            pu3Report.setUnpf(abstractPackage.getUnpf());
            pu3Report.setPlat(abstractPackage.getOrganizationName());
            abstractPackage.getData().forEach(thirdPu -> {
                pu3Report.setIzl(StringUtils.isNotBlank(thirdPu.getFirstName()) ? thirdPu.getFirstName().substring(0, 1) : "");
                pu3Report.setFzl(thirdPu.getLastName());
                pu3Report.setOzl(StringUtils.isNotBlank(thirdPu.getMiddleName()) ? thirdPu.getMiddleName().substring(0, 1) : "");
                pu3Report.setKzl(thirdPu.getCategoryCode().getName());
                pu3Report.setIls(thirdPu.getInsuranceNumber());
                pu3Report.setDdog(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(thirdPu.getOrderDate())));
                pu3Report.setNdog(thirdPu.getOrderNumber());
                pu3Report.setYear(abstractPackage.getYear().toString());
                pu3Report.setQuarter("");
            });
        }
        // Detail rows come entirely from the converter; the header built below carries only
        // package data and calculated sums.
        List<PU3Report> pu3ReportList = new PU3Converter().convert(abstractPackage);

        PU3MainReport pu3MainReport = new PU3MainReport();
        pu3MainReport.setUnp(abstractPackage.getUnp());
        pu3MainReport.setUnpf(abstractPackage.getUnpf());
        pu3MainReport.setOrganizationName(abstractPackage.getOrganizationName());
        pu3MainReport.setName(abstractPackage.getName());
        pu3MainReport.setOwnerName(headName);
        // A missing form date is replaced with today's date formatted by dateToString.
        if (abstractPackage.getFormDate() == null) {
            pu3MainReport.setFormDate(StringDpuUtils.dateToString(new Date()));
        } else {
            pu3MainReport.setFormDate(abstractPackage.getFormDate());
        }

        PU3ReportHeaders firstRow = new PU3ReportHeaders();
        firstRow.setType("Исходная");
        PU3ReportHeaders secondRow = new PU3ReportHeaders();
        secondRow.setType("Назначение пенсии");

        pu3MainReport.getThirdPuReportHeaders().add(firstRow);
        pu3MainReport.getThirdPuReportHeaders().add(secondRow);

        // Sums are computed once over the whole package; which header row receives them depends on
        // the subtype.
        PU3Calculate calculate = PU3CalculateService.calculate(abstractPackage, false);

        // SOURCE fills the first header row and PENSION the second; any other subtype, CANCEL
        // included, leaves both rows with only their type text.
        if (PackageSubtype.SOURCE == abstractPackage.getPackageSubtype()) {

            firstRow.setAidSum(calculate.getAidSum().toString());
            firstRow.setInsPaidContribSum(calculate.getInsPaidContribSum().toString());
            // The percent sum is printed only for years after 2012: 2013 and later get the
            // calculated value, while 2012 and earlier get null.
            firstRow.setInsPayPercentsum(abstractPackage.getYear() > 2012 ? calculate.getInsPayPercentsum().toString() : null);
            firstRow.setPaymentSum(calculate.getPaymentSum().toString());

        } else if (PackageSubtype.PENSION == abstractPackage.getPackageSubtype()) {

            secondRow.setAidSum(calculate.getAidSum().toString());
            secondRow.setInsPaidContribSum(calculate.getInsPaidContribSum().toString());
            secondRow.setInsPayPercentsum(abstractPackage.getYear() > 2012
                    ? calculate.getInsPayPercentsum().toString()
                    : null
            );
            secondRow.setPaymentSum(calculate.getPaymentSum().toString());

        }

        // The phone comes from the first converted row when there is one, otherwise from
        // getPhoneAcc of the current organization.
        final String phone = pu3ReportList.isEmpty()
                ? CurrentOrganizationService.getInstance().getCurrentOrganization().getPhoneAcc()
                : pu3ReportList.get(0).getTel();

        // Detail rows fill ThirdPuDataReport.jasper, and pageCount equals their number, so a
        // package converted into 12 rows passes 12 while the main report still has its one bean.
        makeReport(Collections.singletonList(pu3MainReport),
                pu3ReportList,
                headName,
                UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                isArchive,
                isArchive ? abstractPackage.getName() : abstractPackage.getAlias(),
                phone,
                "template/ThirdPuDataReport.jasper"
        );
        log.trace("end createThirdPuReport");
    }

    /**
     * Prints only the first PZ element of the package as one PZReport. With a database id, the
     * taxpayer numbers come from the current organization and the other header fields from the
     * package. Without one, every header field comes from the PZ title and the PDF is always named
     * by the title number; the money blocks below are copied the same way in both cases.
     */
    public void pzCreateReport(final AbstractPackage<PZ> aPackage, final boolean isArchive, final File packageFile)
            throws IOException, JRException, NoSuchAlgorithmException {
        PZReport pzReport = new PZReport();

        // The package must hold at least one element for get(0); later elements are not printed.
        PZ pz = aPackage.getData().get(0);

        pzReport.setInfo(pz.getBody().getCorrection4Fund().getInfo());

        final String packageName;
        final String headName;

        if (aPackage.getId() != null) {

            Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();

            // Archive prints take the package name as the file name, others the alias.
            packageName = isArchive ? aPackage.getName() : aPackage.getAlias();

            pzReport.setType(aPackage.getPackageSubtype().getName());
            pzReport.setUnpf(currentOrganization.getUnpFond());
            pzReport.setUnp(currentOrganization.getUnpTax());
            pzReport.setOrganizationName(aPackage.getOrganizationName());
            pzReport.setCanceled(PackageSubtype.CANCEL == aPackage.getPackageSubtype());
            // The debt flag is true only when the title's debt value is exactly 1; e.g. 0 or 2
            // both give false.
            pzReport.setHasDebt(pz.getTitle().getDebt() == 1);
            pzReport.setDate(aPackage.getFormDate());
            pzReport.setName(aPackage.getName());
            pzReport.setYear(aPackage.getYear().toString());
            headName = currentOrganization.getHeadName();

        } else {

            Title title = aPackage.getData().get(0).getTitle();

            pzReport.setUnpf(title.getUnpf());
            pzReport.setUnp(title.getUnp());
            pzReport.setOrganizationName(title.getName());
            pzReport.setCanceled(PackageSubtype.CANCEL == aPackage.getPackageSubtype());
            pzReport.setHasDebt(pz.getTitle().getDebt() == 1);
            pzReport.setDate(title.getDatee());
            pzReport.setName(title.getNumber());
            pzReport.setYear(String.valueOf(title.getYear()));
            packageName = title.getNumber();
            headName = aPackage.getHeadName();
        }

        // Each block below copies the per-column amounts of one body section into report fields
        // with a matching prefix; some sections copy only some columns, e.g. SumNotZL copies three
        // and AfterPU2 two.
        pzReport.setPfVpl(pz.getBody().getMoney4Fund().getVpl());
        pzReport.setPfBln(pz.getBody().getMoney4Fund().getBln());
        pzReport.setPfWst(pz.getBody().getMoney4Fund().getWst());
        pzReport.setPfVzn(pz.getBody().getMoney4Fund().getVzn());
        pzReport.setPfUpl(pz.getBody().getMoney4Fund().getUpl());

        pzReport.setPfpyUpl(pz.getBody().getPayFromPrevYear().getUpl());
        pzReport.setPinyUpl(pz.getBody().getPayInNextYear().getUpl());
        pzReport.setPiUpl(pz.getBody().getPayIndebtedness().getUpl());

        pzReport.setSfnyVpl(pz.getBody().getSumForNextYearPU3().getVpl());
        pzReport.setSfnyVln(pz.getBody().getSumForNextYearPU3().getBln());
        pzReport.setSfnyWst(pz.getBody().getSumForNextYearPU3().getWst());
        pzReport.setSfnyVzn(pz.getBody().getSumForNextYearPU3().getVzn());
        pzReport.setSfnyUpl(pz.getBody().getSumForNextYearPU3().getUpl());

        pzReport.setSmzlVpl(pz.getBody().getSumNotZL().getVpl());
        pzReport.setSmzlBln(pz.getBody().getSumNotZL().getBln());
        pzReport.setSmzlVzn(pz.getBody().getSumNotZL().getVzn());

        pzReport.setApu2Bln(pz.getBody().getAfterPU2().getBln());
        pzReport.setApu2Wst(pz.getBody().getAfterPU2().getWst());

        pzReport.setSpyfpu3Vpl(pz.getBody().getSumPrevYearForPU3().getVpl());
        pzReport.setSpyfpu3Bln(pz.getBody().getSumPrevYearForPU3().getBln());
        pzReport.setSpyfpu3Wst(pz.getBody().getSumPrevYearForPU3().getWst());
        pzReport.setSpyfpu3Vzn(pz.getBody().getSumPrevYearForPU3().getVzn());
        pzReport.setSpyfpu3Upl(pz.getBody().getSumPrevYearForPU3().getUpl());

        pzReport.setC4fnyipu3Vpl(pz.getBody().getCorr4FundNextYearInPU3().getVpl());
        pzReport.setC4fnyipu3Bln(pz.getBody().getCorr4FundNextYearInPU3().getBln());
        pzReport.setC4fnyipu3Wst(pz.getBody().getCorr4FundNextYearInPU3().getWst());
        pzReport.setC4fnyipu3Vzn(pz.getBody().getCorr4FundNextYearInPU3().getVzn());
        pzReport.setC4fnyipu3Upl(pz.getBody().getCorr4FundNextYearInPU3().getUpl());

        pzReport.setLpVpl(pz.getBody().getLiquidPlat().getVpl());
        pzReport.setLpBln(pz.getBody().getLiquidPlat().getBln());
        pzReport.setLpWst(pz.getBody().getLiquidPlat().getWst());
        pzReport.setLpVzn(pz.getBody().getLiquidPlat().getVzn());
        pzReport.setLpUpl(pz.getBody().getLiquidPlat().getUpl());

        // Totals come from the PZ total section rather than from the body.
        pzReport.setTtlVpl(pz.getTotal().getVpl());
        pzReport.setTtlBln(pz.getTotal().getBln());
        pzReport.setTtlWst(pz.getTotal().getWst());
        pzReport.setTtlVzn(pz.getTotal().getVzn());
        pzReport.setTtlUpl(pz.getTotal().getUpl());

        // The leading slash matters: makeReport compares the path with
        // "/template/ThirdExpPu.jasper" and, on a match, fills this template directly instead of
        // MainReport.jasper.
        makeReport(Collections.singletonList(pzReport),
                headName,
                UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                isArchive,
                packageName,
                "/template/ThirdExpPu.jasper",
                ""
        );
    }

    /**
     * Prints a single Zu1 record as one Zu1Report through the single-template overload. Only the
     * first Zu1 of the package is used, the phone always comes from the current organization, and
     * the PDF is named by the package name whether or not it is an archive.
     */
    public void zu1CreateReport(final AbstractPackage<Zu1> data, final boolean isArchive, final File packageFile)
            throws IOException, NoSuchAlgorithmException, JRException {
        log.trace("run zu1CreateReport data: {}", data);
        final String headName;
        if (data.getId() != null) {
            // Saved packages are reloaded from the repository by id before the first record is
            // taken.
            data.setData(new Zu1RepositoryImpl().getPackage(data.getId()));
            headName = CurrentOrganizationService.getInstance().getCurrentOrganization().getHeadName();
        } else {
            data.setData(data.getData());
            headName = null;
        }
        // Relies on the data list set above; only a null list falls back to an empty Zu1, whose
        // getters then feed the report.
        final Zu1 zu1 = getAverageSalary(data);
        log.trace("getAverageSalary ok: {}", zu1);
        final String phone = CurrentOrganizationService.getInstance().getCurrentOrganization().getPhoneAcc();
        final Zu1Report report = new Zu1Report();
        report.setVer("1.0");
        report.setForma("ZU1");
        report.setUnp(data.getUnp());
        report.setUnpf(data.getUnpf());
        report.setNkplr(data.getNkplr());
        report.setPlat(data.getOrganizationName());
        // The type number comes from the first record, defaulting to 1.
        report.setType(getPackageSubtype(data));
        report.setPck(data.getName());
        report.setTel(phone);
        report.setDdoc(data.getFormDate());
        // The document number is fixed at 1 because one record is printed.
        report.setNdoc(NumberUtils.INTEGER_ONE);
        report.setIls(zu1.getIls());
        report.setFzl(zu1.getFzl());
        report.setOzl(zu1.getOzl());
        report.setIzl(zu1.getIzl());
        report.setNumMed(zu1.getNumMed());
        report.setDfromIns(zu1.getDfromIns());
        report.setDfromMed(zu1.getDfromMed());
        report.setDtoMed(zu1.getDtoMed());
        report.setPrMed(zu1.getPrMed());
        report.setPrRel(zu1.getPrRel());
        report.setPrJoin(zu1.getPrJoin());
        report.setDdog(zu1.getDdog());
        report.setNdog(zu1.getNdog());
        log.trace("make Zu1Report ok: {}", report);
        // "/template/AvrSalDataReport.jasper" matches the second exception in makeReport, so this
        // template is filled directly with the single report bean.
        makeReport(Collections.singletonList(report),
                headName,
                UtilDpu.getString(MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(packageFile))),
                isArchive,
                data.getName(),
                "/template/AvrSalDataReport.jasper",
                ""
        );
    }

    /**
     * Returns the type of the first Zu1 record, or 1 when the data list is null or empty or that
     * record's type is null; e.g. a first record of type 2 gives 2, and an empty list gives 1.
     */
    private int getPackageSubtype(AbstractPackage<Zu1> pack) {
        return Optional.of(pack)
                .map(AbstractPackage::getData)
                .filter(CollectionUtils::isNotEmpty)
                .map(list -> list.get(0))
                .map(Zu1::getType)
                .orElse(1);
    }

    /**
     * Returns the first Zu1 of the package, or a new Zu1 only when the data list is null. The
     * package itself must be non-null for Optional.of, and a non-null list must hold at least one
     * element for get(0).
     */
    private Zu1 getAverageSalary(final AbstractPackage<Zu1> data) {
        return Optional.of(data)
                .map(AbstractPackage::getData)
                .map(dataList -> dataList.get(NumberUtils.INTEGER_ZERO))
                .orElseGet(Zu1::new);
    }

    /**
     * Fills one template with data as its only bean source and exports the result. If the owner
     * name is blank and the print is an archive, the head's name is asked for in a modal dialog,
     * and cancelling shows a notice and returns without producing a PDF. Non-archive prints go
     * ahead even with a blank name.
     */
    private void makeReport(final List<?> data, String ownerName, final String hash,
                            final boolean isArchive, final String packName, final String packageType, final String phone)
            throws IOException, JRException {
        if (StringUtils.isBlank(ownerName) && isArchive) {
            OwnerPrintPanel ownerPrintPanel = new OwnerPrintPanel();
            // The cancel callback is the only thing that sets the canceled flag, and that flag is
            // checked straight after the dialog is constructed.
            new ModalDialog("Введите ФИО руководителя", ownerPrintPanel, () -> ownerPrintPanel.setCanceled(true));
            if (ownerPrintPanel.isCanceled()) {
                DpuDialog.showInfoDialog("Внимание", "Печать файла отменена");
                return;
            }
            ownerName = ownerPrintPanel.getOwnerTxt().getText();
        }
        JRBeanCollectionDataSource jrBeanCollectionDataSource = new JRBeanCollectionDataSource(data);
        final Map<String, Object> params = new HashMap<>();
        // The name passes through StringDpuUtils.getShortName before it reaches the template.
        // pageCount is the number of beans, which is 1 for every caller in this class since each
        // passes a singleton list.
        params.put("ownerName", StringDpuUtils.getShortName(ownerName));
        params.put("hash", hash);
        params.put("isArchive", isArchive);
        params.put("packageType", packageType);
        params.put("phone", phone);
        params.put("pageCount", CollectionUtils.size(data));
        // Only the two exact paths "/template/ThirdExpPu.jasper" and
        // "/template/AvrSalDataReport.jasper", compared ignoring case, are filled directly. Any
        // other value, such as "template/FirstPuDataReport.jasper", fills MainReport.jasper and
        // reaches it only as a parameter.
        final String reportResource = !"/template/ThirdExpPu.jasper".equalsIgnoreCase(packageType)
                && !"/template/AvrSalDataReport.jasper".equalsIgnoreCase(packageType)
                ? "/template/MainReport.jasper"
                : packageType;
        log.debug("packageType: {}", packageType);
        // getResourceAsStream with a leading slash resolves the template from the classpath root.
        JasperPrint jasperPrint = JasperFillManager.fillReport(this.getClass()
                        .getResourceAsStream(reportResource),
                params,
                jrBeanCollectionDataSource
        );
        exportToPDF(Collections.singletonList(jasperPrint), packName);
    }

    /**
     * Fills MainReport.jasper with mainData, then fills the template named by packageType with
     * data, using the same parameter map for both. The two prints go into one PDF in that order,
     * and the owner-name prompt works as in the other overload. packageType must have no leading
     * slash, because one is prepended when loading it.
     */
    private void makeReport(final List<?> mainData, final List<?> data, String ownerName, final String hash,
                            final boolean isArchive, final String packName, final String phone, final String packageType)
            throws IOException, JRException {
        if (StringUtils.isBlank(ownerName) && isArchive) {
            OwnerPrintPanel ownerPrintPanel = new OwnerPrintPanel();
            new ModalDialog("Введите ФИО руководителя", ownerPrintPanel, () -> ownerPrintPanel.setCanceled(true));
            if (ownerPrintPanel.isCanceled()) {
                DpuDialog.showInfoDialog("Внимание", "Печать файла отменена");
                return;
            }
            ownerName = ownerPrintPanel.getOwnerTxt().getText();
        }

        JRBeanCollectionDataSource jrBeanCollectionDataSource = new JRBeanCollectionDataSource(mainData);
        final Map<String, Object> params = new HashMap<>();
        params.put("ownerName", StringDpuUtils.getShortName(ownerName));
        params.put("hash", hash);
        params.put("isArchive", isArchive);
        params.put("packageType", packageType);
        params.put("phone", phone);
        // pageCount counts the detail beans, not the main ones, so the main template sees how many
        // detail rows follow.
        params.put("pageCount", CollectionUtils.size(data));
        JasperPrint jasperPrint = JasperFillManager.fillReport(this.getClass()
                        .getResourceAsStream("/template/MainReport.jasper"),
                params,
                jrBeanCollectionDataSource
        );
        JRBeanCollectionDataSource datsSource = new JRBeanCollectionDataSource(data);
        JasperPrint jasperPrintTwo = JasperFillManager.fillReport(this.getClass()
                        .getResourceAsStream("/" + packageType),
                params,
                datsSource
        );
        // The list order sets the page order in the PDF: the main report pages come first, then
        // the detail pages.
        List<JasperPrint> list = new ArrayList<>();
        list.add(jasperPrint);
        list.add(jasperPrintTwo);
        exportToPDF(list, packName);
    }

    /**
     * Метод для экспорта отчета в PDF
     *
     * @param list для заполнения шаблона конкретного отчета
     */
    private void exportToPDF(final List<JasperPrint> list, final String packName) throws IOException, JRException {
        // Creates the pdf directory if it is missing (createDirectories does nothing when it
        // exists), writes all prints in list order into packName.pdf there, and opens that file
        // with the desktop's default application.
        Path directoryPath = Paths.get(DIRECTORY_REPORTS_PDF);
        Files.createDirectories(directoryPath);
        String fileName = packName + ".pdf";
        // The file path is the directory, a separator and the name, so packName is used unchanged
        // as the file's base name.
        File fileReport = new File(directoryPath + File.separator + fileName);
        JRPdfExporter jrPdfExporter = new JRPdfExporter();
        jrPdfExporter.setExporterInput(SimpleExporterInput.getInstance(list));
        jrPdfExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(fileReport));
        jrPdfExporter.setConfiguration(new SimplePdfExporterConfiguration());
        jrPdfExporter.exportReport();
        log.debug("file has been generated and saved: {}", fileReport.getAbsolutePath());
        // Desktop.getDesktop needs a non-headless environment with desktop support; the PDF is
        // already written before this call, so a failure here leaves the file in place.
        Desktop.getDesktop().open(fileReport);
    }
}
