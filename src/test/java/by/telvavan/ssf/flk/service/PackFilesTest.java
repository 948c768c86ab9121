/*
 * Round-trips records of each pack form through that form's export and
 * ImportService.importPackageForDpu, comparing records by their Jackson JSON trees, and checks
 * ValidationService.execute on good, duplicated and malformed files. The static builders pack,
 * pu1, pu2, pu3 and zu1 return fixed, fully filled records keyed by an insurance number argument,
 * so a duplicate or a bad number comes from the argument alone. PU-1 travels as its delimited text
 * export, PU-2, PU-3 and ZU-1 as JSON, and PZ-3 as XML.
 */
package by.telvavan.ssf.flk.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.exeption.DuplicateExceptionInFile;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.PZ3;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.exports.pu1.PU1Export;
import by.telvavan.ssf.flk.service.exports.pu2.PU2Export;
import by.telvavan.ssf.flk.service.exports.pu3.PU3Export;
import by.telvavan.ssf.flk.service.exports.zu1.Zu1Export;
import by.telvavan.ssf.flk.service.imports.impl.ImportService;
import by.telvavan.ssf.flk.service.validation.ValidationService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.junit.jupiter.api.Test;

/**
 * Each form's export read back by the import (as the data panels write and read the files), and
 * the check of pack files.
 */
class PackFilesTest {

    /**
     * The plain mapper writes the PU-2 and ZU-1 exports and also turns records into JSON trees for
     * comparison.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The mapper PU3DataPanel writes PU-3 files with. */
    private static final ObjectMapper PU3_WRITER = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat("dd/MM/yyyy"))
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
    private final ImportService importService = ImportService.getInstance();

    /**
     * Fills every header field with fixed values so each export writes a complete header: year
     * 2024, quarter 2, a form date in dd/MM/yyyy form, both UNPs and the organisation. Records are
     * added in argument order, and assertSameRecords compares by index, so the import must keep
     * that order.
     */
    static <T extends AbstractPu> AbstractPackage<T> pack(PackageType type, PackageSubtype subtype, T... records) {
        AbstractPackage<T> pack = new AbstractPackage<>();
        pack.setPackageType(type);
        pack.setPackageSubtype(subtype);
        pack.setYear(2024);
        pack.setQuarter(2);
        pack.setName("PACK_1");
        pack.setUnp("190000001");
        pack.setUnpf("100000001");
        pack.setOrganizationName("ООО Ромашка");
        pack.setPhone("80171234567");
        pack.setFormDate("20/06/2024");
        pack.getData().addAll(List.of(records));
        return pack;
    }

    /**
     * The number goes into both the insurance number and the document personal number, so one
     * argument keeps the two consistent.
     */
    static PU1 pu1(String number) {
        PU1 pu1 = new PU1();
        pu1.setType(PackageSubtype.CHANGE.getName());
        pu1.setInsuranceNumber(number);
        pu1.setInsuranceLastName("ИВАНОВ");
        pu1.setInsuranceFirstName("ИВАН");
        pu1.setInsuranceMiddleName("ИВАНОВИЧ");
        pu1.setInsuranceIssuedDate("01/01/1990");
        pu1.setLastName("ИВАНОВ");
        pu1.setFirstName("ИВАН");
        pu1.setMiddleName("ИВАНОВИЧ");
        pu1.setBirthday("01/01/1990");
        pu1.setSex("М");
        pu1.setCitizenship("112");
        pu1.setDocNumber("1234567");
        pu1.setDocPersonalNumber(number);
        pu1.setDocIssueDate("01/02/2010");
        pu1.setDocIssuedBy("РОВД");
        pu1.setBirthplaceCountry("БЕЛАРУСЬ");
        pu1.setBirthplaceRegion("МИНСКАЯ");
        pu1.setBirthplaceDistrict("МИНСКИЙ");
        pu1.setBirthplaceCity("МИНСК");
        pu1.setPostalCode("220000");
        // The pipe here is the same character that separates fields in the PU-1 text format, as
        // the cut in executeChecksAPackFile shows; the round trip returns it as a space.
        pu1.setAddress("МИНСК, УЛ. ЛЕНИНА 1|2");
        pu1.setHomePhoneNumber("80171234567");
        pu1.setWorkPhoneNumber("80171234568");
        return pu1;
    }

    /**
     * One hire entry, plus one section-2 entry that holds one position and one qualification, so
     * each nested list appears in the round trip.
     */
    static PU2 pu2(String number) {
        PU2 pu2 = new PU2();
        pu2.setInsuranceNumber(number);
        pu2.setLastName("ПЕТРОВ");
        pu2.setFirstName("П");
        pu2.setMiddleName("П");
        HireDismissInfo hire = new HireDismissInfo();
        hire.getHireInfo().setEmploymentDate("01/04/2024");
        hire.getHireInfo().setOrderDate("01/04/2024");
        hire.getHireInfo().setOrderNumber("12-К");
        hire.getHireInfo().setPartTimeJobCode("0");
        pu2.getHireDismissInfo().add(hire);
        PU2R2 r2 = new PU2R2();
        r2.setPositionCode("2411-001-02-1-00");
        r2.setNamePosition("БУХГАЛТЕР");
        r2.setNameSubdivision("БУХГАЛТЕРИЯ");
        r2.setPartTimeCode("0");
        PU2R2Position position = new PU2R2Position();
        position.getHireInfo().setEmploymentDate("01/04/2024");
        position.getHireInfo().setOrderDate("01/04/2024");
        position.getHireInfo().setOrderNumber("12-К");
        position.getHireInfo().setPartTimeJobCode("02");
        r2.getPu2R2Position().add(position);
        PU2R2Qualification qualification = new PU2R2Qualification();
        qualification.getQualificationCategory().setAssignmentDate("02/04/2024");
        qualification.getQualificationCategory().setOrderDate("02/04/2024");
        qualification.getQualificationCategory().setOrderNumber("13-К");
        qualification.getStatesQualificationCategory().setCategory("1");
        r2.getPu2R2Qualification().add(qualification);
        pu2.getPu2R2List().add(r2);
        return pu2;
    }

    /**
     * Builds one Payments with one Money for each month from 4 to 6, the months of quarter 2 set
     * by pack, and an experience period running from the first to the last day of that quarter.
     */
    static PU3 pu3(String number) {
        PU3 pu3 = new PU3();
        pu3.setInsuranceNumber(number);
        pu3.setLastName("СИДОРОВ");
        pu3.setFirstName("СИДОР");
        pu3.setMiddleName("СИДОРОВИЧ");
        pu3.setCategoryCode("01");
        pu3.setYear("2024");
        pu3.setQuarter("2");
        pu3.setTypeDoc(PackageSubtype.SOURCE);
        for (int month = 4; month <= 6; month++) {
            Payments payments = new Payments();
            payments.setMonth(month);
            Money money = new Money();
            money.setMonth(month);
            money.setVip(new BigDecimal("1500.50"));
            money.setVznw(new BigDecimal("15.01"));
            money.setTarw(new BigDecimal("1"));
            payments.getMoney().add(money);
            pu3.getPayments().add(payments);
        }
        Experience experience = new Experience();
        experience.setActivityCode("01");
        experience.setStartDate("01/04/2024");
        experience.setEndDate("30/06/2024");
        pu3.getExperience().add(experience);
        return pu3;
    }

    /**
     * Puts the number into both ils and the insurance number. The medical period runs from
     * 01/03/2024 to 10/03/2024 in dd/MM/yyyy form.
     */
    static Zu1 zu1(String number) {
        Zu1 zu1 = new Zu1();
        zu1.setNum(1);
        zu1.setType(1);
        zu1.setIls(number);
        zu1.setInsuranceNumber(number);
        zu1.setFzl("ИВАНОВА");
        zu1.setIzl("АННА");
        zu1.setOzl("ПЕТРОВНА");
        zu1.setNumMed("123456789012");
        zu1.setDfromIns("01/03/2024");
        zu1.setDfromMed("01/03/2024");
        zu1.setDtoMed("10/03/2024");
        zu1.setPrMed(1);
        zu1.setPrRel(1);
        zu1.setPrJoin(0);
        zu1.setRequestUnpf("false");
        return zu1;
    }

    /**
     * Converting through valueToTree compares records by their serialised properties, so the model
     * classes need no equals method.
     */
    private static String json(Object value) {
        return JSON.valueToTree(value).toString();
    }

    /**
     * Sizes are checked first, then each pair by index. For the PU-1 pack, the record with number
     * A001 must come back first and A002 second.
     */
    private static void assertSameRecords(List<?> expected, List<?> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(json(expected.get(i)), json(actual.get(i)));
        }
    }

    @Test
    void everyFormReadsBackWhatItsExportWrites() throws Exception {
        AbstractPackage<PU1> first = pack(PackageType.FIRST_PU, PackageSubtype.UNKNOWN, pu1("3010190A001PB1"), pu1("3010190A002PB2"));
        String text = new PU1Export().exportFile(first);
        AbstractPackage<PU1> firstBack = importService.importPackageForDpu(PackageType.FIRST_PU, text.getBytes(), "PU1_x.txt", true);
        // The expected records are changed after the import, not before the export, so the file
        // still holds the pipe while the comparison expects the space the import yields.
        first.getData().forEach(pu1 -> pu1.setAddress("МИНСК, УЛ. ЛЕНИНА 1 2"));
        assertSameRecords(first.getData(), firstBack.getData());
        assertEquals("ООО Ромашка", firstBack.getOrganizationName());

        AbstractPackage<PU2> second = pack(PackageType.SECOND_PU, PackageSubtype.SOURCE, pu2("3010190A001PB1"));
        text = JSON.writeValueAsString(new PU2Export().export(second));
        assertSameRecords(second.getData(), importService.importPackageForDpu(PackageType.SECOND_PU, text.getBytes(), "PU2_x.txt", false).getData());

        AbstractPackage<PU3> third = pack(PackageType.THIRD_PU, PackageSubtype.SOURCE, pu3("3010190A001PB1"));
        // Dates are written as dd/MM/yyyy with pretty printing, as the panel's mapper does; the
        // import must still read the records and the quarter from the header.
        text = PU3_WRITER.writerWithDefaultPrettyPrinter().writeValueAsString(new PU3Export().exportJsonData(third));
        AbstractPackage<PU3> thirdBack = importService.importPackageForDpu(PackageType.THIRD_PU, text.getBytes(), "PU3_x.txt", true);
        assertSameRecords(third.getData(), thirdBack.getData());
        // The quarter 2 set by pack must survive the file.
        assertEquals(Integer.valueOf(2), thirdBack.getQuarter());

        // PZ has no export class here. Its title, body and total are moved into a PZ3 for writing,
        // and the import is expected to yield records equal to the plain pz. Amounts use comma
        // decimals: the total 110,50 is the 100,50 payment plus the 10 of the one correction line.
        PZ pz = new PZ();
        pz.getTitle().setNumber("PZ3_1");
        pz.getTitle().setYear(2023);
        pz.getTitle().setDoctype((byte) 1);
        pz.getBody().getMoney4Fund().setVpl("100,50");
        Info info = new Info();
        info.setYear(2022);
        info.setUpl("10");
        pz.getBody().getCorrection4Fund().getInfo().add(info);
        pz.getTotal().setUpl("110,50");
        PZ3 pz3 = new PZ3();
        pz3.setTitle(pz.getTitle());
        pz3.setBody(pz.getBody());
        pz3.setTotal(pz.getTotal());
        // XmlMapper writes no XML declaration by default, so one is prepended to the serialised
        // PZ3.
        text = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + new XmlMapper().writeValueAsString(pz3);
        assertSameRecords(List.of(pz), importService.importPackageForDpu(PackageType.THIRD_EXP_PU, text.getBytes(), "PZ3_x.txt", false).getData());

        AbstractPackage<Zu1> zu = pack(PackageType.ZU1, PackageSubtype.SOURCE, zu1("3010190A001PB1"));
        text = JSON.writeValueAsString(new Zu1Export().export(zu));
        AbstractPackage<Zu1> zuBack = importService.importPackageForDpu(PackageType.ZU1, text.getBytes(), "ZU1_x.txt", true);
        assertSameRecords(zu.getData(), zuBack.getData());
        // The fund UNP from the pack header must come back on the imported ZU-1 package.
        assertEquals("100000001", zuBack.getUnpf());
    }

    @Test
    void aDuplicatedInsuranceNumberStopsTheImportAndTheFileCheck() {
        // Two records share one insurance number. The import reports it as a DuplicateException
        // whose message is that number, while the file check throws DuplicateExceptionInFile.
        String text = new PU1Export().exportFile(pack(PackageType.FIRST_PU, PackageSubtype.UNKNOWN, pu1("3010190A001PB1"), pu1("3010190A001PB1")));
        DuplicateException e = assertThrows(DuplicateException.class,
                () -> importService.importPackageForDpu(PackageType.FIRST_PU, text.getBytes(), "PU1_x.txt", false));
        assertEquals("3010190A001PB1", e.getMessage());
        assertThrows(DuplicateExceptionInFile.class,
                () -> ValidationService.getInstance().execute(text.getBytes(), "PU1_x.txt", "", "none", null));
    }

    @Test
    void executeChecksAPackFile() throws Exception {
        ValidationService service = ValidationService.getInstance();
        String good = JSON.writeValueAsString(new Zu1Export().export(pack(PackageType.ZU1, PackageSubtype.SOURCE, zu1("3010190A001PB1"))));
        // A well-formed ZU-1 file gives an empty map of findings.
        assertTrue(service.execute(good.getBytes(), "ZU1_1.txt", "", "none", null).isEmpty());

        // A five-character number replaces the fourteen-character form used elsewhere, so the
        // check reports it instead of throwing.
        String broken = JSON.writeValueAsString(new Zu1Export().export(pack(PackageType.ZU1, PackageSubtype.SOURCE, zu1("30101"))));
        Map<Object, Set<String>> found = service.execute(broken.getBytes(), "ZU1_1.txt", "", "none", null);
        // Only the messages of the first entry in the map are checked, and they must be exactly
        // this single message.
        assertEquals(Set.of("Неверный формат страхового номера"), found.values().iterator().next());

        String text = new PU1Export().exportFile(pack(PackageType.FIRST_PU, PackageSubtype.UNKNOWN, pu1("3010190A001PB1")));
        String cut = text.replace("|МИНСК|", "|");
        InvalidFormatException e = assertThrows(InvalidFormatException.class, () -> service.execute(cut.getBytes(), "PU1_1.txt", "", "none", null));
        assertEquals(2, e.getLinerNumber());
        e = assertThrows(InvalidFormatException.class, () -> service.execute("{\"data\": [".getBytes(), "PU2_1.txt", "", "none", null));
        assertEquals(1, e.getLinerNumber());
    }
}
