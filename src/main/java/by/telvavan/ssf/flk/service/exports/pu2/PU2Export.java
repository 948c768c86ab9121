/*
 * Converts a PU2 package into an ExportSecondPuPack: a header taken from the package, plus one
 * ExportSecondPu for each entry of pack.getData(). Each person gets an r1 list built from hire and
 * dismissal records and an r2 list built from positions. Each r2 entry in turn carries an r22 list
 * of hire and dismissal periods and an r23 list of qualification data. Every date passes through
 * StringDpuUtils.getDateOrNull and then StringDpuUtils.dateToString before it is stored. Each list
 * keeps the iteration order of its source collection.
 */
package by.telvavan.ssf.flk.service.exports.pu2;

import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportHireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportPU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportR2Position;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportR2Qualification;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportSecondPu;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportSecondPuPack;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2Export
{

    private static final Logger log = LoggerFactory.getLogger(PU2Export.class);

    /**
     * Builds the whole export object in one pass and returns it typed as Object. Nothing is
     * written or sent here, and any failure is logged and rethrown.
     */
    public static Object export(AbstractPackage<PU2> pack)
    {
        try
        {
            ExportSecondPuPack result = new ExportSecondPuPack();
            result.setForma("PU2");
            result.setKv(pack.getQuarter());
            result.setPck(pack.getName());
            result.setPlat(pack.getOrganizationName());
            result.setTel(pack.getPhone());
            // A REVOKE subtype is exported as type 2, and every other subtype, null included,
            // becomes 1.
            result.setType(pack.getPackageSubtype() == PackageSubtype.REVOKE ? 2 : 1);
            result.setUnp(pack.getUnp());
            result.setUnpf(pack.getUnpf());
            result.setVer("3.0");
            // getYear() must be non-null, since toString is called on it directly.
            result.setYear(pack.getYear().toString());
            // The document date is the moment of export, not a date stored in the package.
            result.setDdoc(StringDpuUtils.dateToString(new Date()));

            List<ExportSecondPu> data = new ArrayList<>();

            pack.getData().forEach(secondPu ->
            {
                ExportSecondPu exportSecondPu = new ExportSecondPu();
                exportSecondPu.setIls(secondPu.getInsuranceNumber());

                // Only the first letter of the first and middle names is exported; for example,
                // "Anna" becomes "A". A null, empty or whitespace-only name gives an empty string,
                // while the last name is copied whole.
                exportSecondPu.setIzl(StringUtils.isNotBlank(secondPu.getFirstName()) ? secondPu.getFirstName().substring(0, 1) : "");
                exportSecondPu.setFzl(secondPu.getLastName());
                exportSecondPu.setOzl(StringUtils.isNotBlank(secondPu.getMiddleName()) ? secondPu.getMiddleName().substring(0, 1) : "");

                List<ExportHireDismissInfo> r1 = new ArrayList<>();

                secondPu.getHireDismissInfo().forEach(hireDismissInfo ->
                {
                    ExportHireDismissInfo exportHireDismissInfo = new ExportHireDismissInfo();
                    // Both the hire and the dismissal parts must be non-null, since their getters
                    // are called without a check.
                    exportHireDismissInfo.setDfr1(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(hireDismissInfo.getHireInfo().getEmploymentDate())));
                    exportHireDismissInfo.setDpr11(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(hireDismissInfo.getHireInfo().getOrderDate())));
                    exportHireDismissInfo.setNpr11(hireDismissInfo.getHireInfo().getOrderNumber());
                    exportHireDismissInfo.setSovm(hireDismissInfo.getHireInfo().getPartTimeJobCode());

                    exportHireDismissInfo.setDto1(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(hireDismissInfo.getDimissalInfo().getDismissDate())));
                    exportHireDismissInfo.setKoduv1(hireDismissInfo.getDimissalInfo().getDismissGroundsCode());
                    exportHireDismissInfo.setDpr12(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(hireDismissInfo.getDimissalInfo().getOrderDate())));
                    exportHireDismissInfo.setNpr12(hireDismissInfo.getDimissalInfo().getOrderNumber());

                    r1.add(exportHireDismissInfo);
                });

                exportSecondPu.setR1(r1);

                List<ExportPU2R2> r2 = new ArrayList<>();

                // Position code, name, subdivision and part-time code are copied one to one, and
                // the two nested lists are attached once both are complete.
                secondPu.getPu2R2List().forEach(pu2R2 ->
                {
                    ExportPU2R2 exportR2 = new ExportPU2R2();
                    exportR2.setProf2(pu2R2.getPositionCode());
                    exportR2.setNameprf(pu2R2.getNamePosition());
                    exportR2.setPodr(pu2R2.getNameSubdivision());
                    exportR2.setSovm(pu2R2.getPartTimeCode());

                    List<ExportR2Position> r22 = new ArrayList<>();
                    // The same hire and dismissal data lands in other fields than in r1: Dfr3,
                    // Dpr31, Npr31, Dto3, Dpr32, Npr32 and Koduv3 here against Dfr1, Dpr11 and so
                    // on there. The part-time job code goes to Kod here but to Sovm in r1.
                    pu2R2.getPu2R2Position().forEach(pu2R2Position ->
                    {
                        ExportR2Position exportR2Position = new ExportR2Position();
                        exportR2Position.setDfr3(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Position.getHireInfo().getEmploymentDate())));
                        exportR2Position.setDpr31(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Position.getHireInfo().getOrderDate())));
                        exportR2Position.setNpr31(pu2R2Position.getHireInfo().getOrderNumber());
                        exportR2Position.setKod(pu2R2Position.getHireInfo().getPartTimeJobCode());

                        exportR2Position.setDto3(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Position.getDimissalInfo().getDismissDate())));
                        exportR2Position.setDpr32(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Position.getDimissalInfo().getOrderDate())));
                        exportR2Position.setNpr32(pu2R2Position.getDimissalInfo().getOrderNumber());
                        exportR2Position.setKoduv3(pu2R2Position.getDimissalInfo().getDismissGroundsCode());

                        r22.add(exportR2Position);
                    });

                    List<ExportR2Qualification> r23 = new ArrayList<>();

                    // Reads two sub-objects, and both must be non-null. The qualification category
                    // supplies the date and order fields, and the state qualification category
                    // supplies discharge, category, work class and civil servant class.
                    pu2R2.getPu2R2Qualification().forEach(pu2R2Qualification ->
                    {
                        ExportR2Qualification exportR2Qualification = new ExportR2Qualification();
                        exportR2Qualification.setDfr22(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Qualification.getQualificationCategory().getAssignmentDate())));
                        exportR2Qualification.setDpr22(StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu2R2Qualification.getQualificationCategory().getOrderDate())));
                        exportR2Qualification.setNpr22(pu2R2Qualification.getQualificationCategory().getOrderNumber());

                        exportR2Qualification.setRzrd(pu2R2Qualification.getStatesQualificationCategory().getDischarge());
                        exportR2Qualification.setKtgr(pu2R2Qualification.getStatesQualificationCategory().getCategory());
                        exportR2Qualification.setKls(pu2R2Qualification.getStatesQualificationCategory().getWorkClass());
                        exportR2Qualification.setKlsgos(pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass());

                        r23.add(exportR2Qualification);

                    });

                    exportR2.setR22(r22);
                    exportR2.setR23(r23);

                    r2.add(exportR2);
                });

                exportSecondPu.setR2(r2);

                data.add(exportSecondPu);

            });

            // The data list is attached only after every person has been converted, so a failure
            // on any one person yields no result at all.
            result.setData(data);

            return result;
        } catch (Exception e)
        {
            log.error(e.getMessage(), e);
            // The try body throws no checked exceptions, so only unchecked ones reach this catch,
            // and the rethrow needs no throws clause.
            throw e;
        }
    }
}
