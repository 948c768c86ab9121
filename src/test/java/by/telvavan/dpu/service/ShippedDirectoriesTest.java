/*
 * Creates a new SQLite database at a temp path and reads a position code and a dismissal cause
 * from the directories it starts with. It uses both in one PU-2 record with a hire-and-dismissal
 * period. The code flows from DirectoryService through PositionCodePanel into the record's
 * section-2 position. The record then goes into a second-quarter 2024 pack. That pack must pass
 * ValidationService with no errors and export through PU2Export to JSON that carries both codes.
 */
package by.telvavan.dpu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.component.panel.pu2.PositionCodePanel;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.directory.DimissCause;
import by.telvavan.ssf.flk.models.directory.Okig;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.service.exports.pu2.PU2Export;
import by.telvavan.ssf.flk.service.validation.ValidationService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.LocalDate;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample directories a fresh database ships with (sql/directory/*_data.sql) carry a PU-2 record through the
 * check into the pack file.
 */
class ShippedDirectoriesTest {

    @TempDir
    static File dir;

    @Test
    void pu2WithSamplePositionAndDismissalCausePassesTheCheckAndReachesTheFile() throws Exception {
        // An empty Configuration is set first, so no preference from another test class affects
        // the data source.
        PreferencesService.getInstance().setConfiguration(new Configuration());
        // The file path must be set before reloadSettings and initDataSource, so that the data
        // source is built on this file.
        System.setProperty("ssf.datasource", new File(dir, "data.db").getAbsolutePath());
        DataSource.getInstance().reloadSettings();
        DataSource.getInstance().initDataSource();

        // as section 2 builds the code of a clerk's position picked from ОКРБ, and the dismissal takes a cause
        Okig clerk = DirectoryService.getInstance().getOkig().stream().filter(o -> "02".equals(o.getType())).findFirst().orElseThrow();
        PositionCodePanel positionCode = new PositionCodePanel();
        // The code has five parts: group code, index code, a fixed 02, the category's text before
        // its first hyphen, and 00. For example, group 7212, index 014 and category 2-3-4 give
        // 7212, 014, 02, 2 and 00.
        positionCode.setValue(new String[]{String.valueOf(clerk.getGroupCode()), clerk.getIndexCode(), "02", clerk.getCategory().split("-")[0], "00"});
        // The cause lookup uses the same date as the dismissal below, and takes the first cause
        // whose article is not blank.
        DimissCause cause = DirectoryService.getInstance().getDimissCauses(LocalDate.of(2024, 6, 28)).stream()
                .filter(c -> StringUtils.isNotBlank(c.getArticle())).findFirst().orElseThrow();

        PU2 pu2 = new PU2();
        pu2.setInsuranceNumber("3010190A001PB1");
        pu2.setLastName("СИДОРОВА");
        pu2.setFirstName("А");
        HireDismissInfo period = new HireDismissInfo();
        // Dates are written day/month/year. Hire on 1 April and dismissal on 28 June both fall
        // inside the pack's second quarter of 2024.
        period.getHireInfo().setEmploymentDate("01/04/2024");
        period.getHireInfo().setOrderDate("01/04/2024");
        period.getHireInfo().setOrderNumber("5-К");
        period.getHireInfo().setPartTimeJobCode("0");
        period.getDimissalInfo().setDismissDate("28/06/2024");
        period.getDimissalInfo().setOrderDate("27/06/2024");
        period.getDimissalInfo().setOrderNumber("9-К");
        period.getDimissalInfo().setDismissGroundsCode(cause.getCode());
        pu2.getHireDismissInfo().add(period);
        PU2R2 position = new PU2R2();
        position.setPositionCode(positionCode.getValue());
        position.setNamePosition(clerk.getName().toUpperCase());
        position.setPartTimeCode("0");
        PU2R2Position held = new PU2R2Position();
        // The held position shares the period's own hire and dismissal objects, not copies of
        // them.
        held.setHireInfo(period.getHireInfo());
        held.setDimissalInfo(period.getDimissalInfo());
        position.getPu2R2Position().add(held);
        pu2.getPu2R2List().add(position);
        // as PU2Panel checks the record: in a pack with only its period and type
        AbstractPackage<PU2> pack = new AbstractPackage<>();
        // Only type, subtype, year and quarter are set on the pack; the organization and alias
        // stay unset.
        pack.setPackageType(PackageType.SECOND_PU);
        pack.setPackageSubtype(PackageSubtype.SOURCE);
        pack.setYear(2024);
        pack.setQuarter(2);
        pack.getData().add(pu2);

        // An empty map from validate means the check found no errors in the record.
        assertEquals(Collections.emptyMap(), ValidationService.getInstance().validate(pack, null));
        String file = new ObjectMapper().writeValueAsString(new PU2Export().export(pack));
        // Only the start of prof2 is fixed, group-index-02-, because the rest depends on the
        // category read from the directory.
        assertTrue(file.contains("\"prof2\":\"" + clerk.getGroupCode() + "-" + clerk.getIndexCode() + "-02-"), file);
        // koduv1 must hold the cause code exactly, in quotes.
        assertTrue(file.contains("\"koduv1\":\"" + cause.getCode() + "\""), file);
    }
}
