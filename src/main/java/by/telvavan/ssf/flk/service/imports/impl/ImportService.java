/*
 * Parses a pack file by its PackageType: PU-1 as pipe-separated text checked against the PU1Export
 * layout, PU-2 and PU-3 as JSON DTOs, ZU-1 as a generic JSON map converted record by record, and
 * the explanatory note as PZ3 XML. Each reader builds an AbstractPackage of new records and copies
 * header fields only when asked; importPackageForDpu then rejects repeated keys and stamps the
 * package type. Parser failures come out as InvalidFormatException with the failing line when the
 * parser reports one. The service is a lazily created singleton whose mappers are configured once
 * and shared by all calls.
 */
package by.telvavan.ssf.flk.service.imports.impl;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.exeption.DuplicateException;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportSecondPu;
import by.telvavan.ssf.flk.models.pack.pu2.integration.ExportSecondPuPack;
import by.telvavan.ssf.flk.models.inner.pu3.ThirdPuJsonDto;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.PZ3;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.service.exports.pu1.PU1Export;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads a pack file in the layout its export writes (PU-1 text, PU-2, PU-3 and ZU-1 JSON, ПЗ XML)
 * back into a pack of new records (ids null).
 */
public class ImportService {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ImportService instance;

    /**
     * Used with default Jackson settings for PU-2 files and for ZU-1 files and records.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /** Reads PU-3 as the program writes it (see PU3DataPanel). */
    private final ObjectMapper pu3Mapper = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
    /** The export writes an empty element for a missing value; it is read back as missing. */
    private final XmlMapper xmlMapper = (XmlMapper) new XmlMapper().enable(FromXmlParser.Feature.EMPTY_ELEMENT_AS_NULL);

    /**
     * Private, so every caller goes through getInstance and shares one set of mappers.
     */
    private ImportService() {
    }

    public static ImportService getInstance() {
        // The field is read once into a local, so after creation the common path costs a single
        // volatile read.
        ImportService localInstance = instance;
        if (localInstance == null) {
            synchronized (ImportService.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ImportService();
                }
            }
        }
        return localInstance;
    }

    /**
     * @param data   the file text, encoded with the default charset
     * @param header whether the pack header (unp, unpf, organization, phone, subtype, period, form
     *               date, head, name) is taken from the file as well
     * @throws DuplicateException when one insurance number (for PU-3: with the same category and
     *                            contract) is in the file twice
     */
    public AbstractPackage importPackageForDpu(PackageType type, byte[] data, String fileName, boolean header) throws DuplicateException {
        // The JVM default charset decodes the bytes, so the file must be in the same encoding as
        // this JVM's default.
        String text = new String(data, Charset.defaultCharset());
        AbstractPackage pack;
        switch (type) {
            case FIRST_PU:
                pack = readPu1(text, header);
                // PU-1 and PU-2 records are keyed by insurance number alone; records with a blank
                // number are never compared.
                checkDuplicates(pack.getData(), AbstractPu::getInsuranceNumber);
                break;
            case SECOND_PU:
                pack = readPu2(text, header);
                checkDuplicates(pack.getData(), AbstractPu::getInsuranceNumber);
                break;
            case THIRD_PU:
                pack = readPu3(text, header);
                // The PU-3 key joins insurance number, category code, contract date and contract
                // number with "|", e.g. "N1|01||7" when the date is missing; the same person under
                // another category or contract passes. A null insurance number gives a null key,
                // which is skipped; otherwise the category code must be non-null.
                checkDuplicates(pack.getData(), (PU3 pu3) -> pu3.getInsuranceNumber() == null ? null
                        : String.join("|", pu3.getInsuranceNumber(), pu3.getCategoryCode().getName(),
                        StringUtils.defaultString(pu3.getOrderDate()), StringUtils.defaultString(pu3.getOrderNumber())));
                break;
            case THIRD_EXP_PU:
                // The note is read as a single PZ, so there is nothing to compare for duplicates.
                pack = readPz(text, header);
                break;
            case ZU1:
                pack = readZu1(text, header);
                // readZu1 also copies ils into the insurance number, which the DuplicateException
                // reports.
                checkDuplicates(pack.getData(), Zu1::getIls);
                break;
            default:
                // A type without a reader is a caller error rather than a bad file, hence
                // IllegalArgumentException instead of InvalidFormatException.
                throw new IllegalArgumentException(String.valueOf(type));
        }
        // Set after reading, so the pack carries the requested type whatever the file says.
        pack.setPackageType(type);
        return pack;
    }

    private AbstractPackage<PU1> readPu1(String text, boolean header) {
        AbstractPackage<PU1> pack = new AbstractPackage<>();
        // Splits on LF or CRLF, matching PU1Export.LINE_END; String.split drops trailing empty
        // lines.
        String[] lines = text.split("\\r?\\n");
        // Limit -1 keeps trailing empty fields, so a header whose last values are blank still has
        // ten parts.
        String[] head = lines.length == 0 ? new String[0] : lines[0].split("\\|", -1);
        // Exactly ten header parts, as PU1Export writes them; only the form mark is checked, not
        // the version.
        if (head.length != 10 || !PU1Export.FORM.equals(head[0])) {
            throw new InvalidFormatException("Неверный заголовок пачки ПУ-1", lines.length == 0 ? "" : lines[0], 1);
        }
        for (int i = 1; i < lines.length; i++) {
            // Blank lines are skipped, but error line numbers (i + 1) still count them.
            if (StringUtils.isBlank(lines[i])) {
                continue;
            }
            String[] values = lines[i].split("\\|", -1);
            PU1 pu1 = new PU1();
            // A record line needs the mark, the type number and every FIELDS value: 2 + 25 = 27
            // parts, and the type must be one of the three typeByNumber accepts.
            if (values.length != PU1Export.FIELDS.size() + 2 || !PU1Export.RECORD.equals(values[0])
                    || PU1Export.typeByNumber(values[1]) == null) {
                throw new InvalidFormatException("Неверная запись ПУ-1", lines[i], i + 1);
            }
            // The file carries the subtype number, while the record stores the subtype name.
            pu1.setType(PU1Export.typeByNumber(values[1]).getName());
            for (int j = 0; j < PU1Export.FIELDS.size(); j++) {
                // Values are set by FIELDS index; an empty value becomes null, undoing the
                // export's null-to-empty.
                PU1Export.FIELDS.get(j).getRight().accept(pu1, StringUtils.defaultIfEmpty(values[j + 2], null));
            }
            pack.getData().add(pu1);
        }
        // The header count must equal the records read, e.g. "3" with two ZL lines fails; skipped
        // blank lines do not count.
        if (!String.valueOf(pack.getData().size()).equals(head[9])) {
            throw new InvalidFormatException("Число записей не совпадает с заголовком", lines[0], 1);
        }
        if (header) {
            pack.setUnpf(head[2]);
            pack.setUnp(head[3]);
            pack.setName(head[4]);
            pack.setOrganizationName(head[5]);
            pack.setFormDate(head[6]);
            pack.setHeadName(head[7]);
            pack.setPhone(head[8]);
            // A PU-1 text file carries no subtype, so it is set to UNKNOWN.
            pack.setPackageSubtype(PackageSubtype.UNKNOWN);
        }
        return pack;
    }

    private AbstractPackage<PU2> readPu2(String text, boolean header) {
        // parse turns any Jackson failure into InvalidFormatException with the failing line.
        ExportSecondPuPack file = parse(text, () -> objectMapper.readValue(text, ExportSecondPuPack.class));
        AbstractPackage<PU2> pack = new AbstractPackage<>();
        // listOf lets the file omit any list (data, r1, r2, r22, r23) and read it as empty.
        for (ExportSecondPu person : listOf(file.getData())) {
            PU2 pu2 = new PU2();
            pu2.setInsuranceNumber(person.getIls());
            pu2.setLastName(person.getFzl());
            pu2.setFirstName(person.getIzl());
            pu2.setMiddleName(person.getOzl());
            // Each r1 entry becomes one hire/dismissal pair; the nested info objects are filled
            // through getters, so a new HireDismissInfo must already hold them.
            listOf(person.getR1()).forEach(r1 -> {
                HireDismissInfo info = new HireDismissInfo();
                info.getHireInfo().setEmploymentDate(date(r1.getDfr1()));
                info.getHireInfo().setOrderDate(date(r1.getDpr11()));
                info.getHireInfo().setOrderNumber(r1.getNpr11());
                info.getHireInfo().setPartTimeJobCode(r1.getSovm());
                info.getDimissalInfo().setDismissDate(date(r1.getDto1()));
                info.getDimissalInfo().setDismissGroundsCode(r1.getKoduv1());
                info.getDimissalInfo().setOrderDate(date(r1.getDpr12()));
                info.getDimissalInfo().setOrderNumber(r1.getNpr12());
                pu2.getHireDismissInfo().add(info);
            });
            listOf(person.getR2()).forEach(r2 -> {
                PU2R2 pu2R2 = new PU2R2();
                pu2R2.setPositionCode(r2.getProf2());
                pu2R2.setNamePosition(r2.getNameprf());
                pu2R2.setNameSubdivision(r2.getPodr());
                pu2R2.setPartTimeCode(r2.getSovm());
                listOf(r2.getR22()).forEach(r22 -> {
                    PU2R2Position position = new PU2R2Position();
                    position.getHireInfo().setEmploymentDate(date(r22.getDfr3()));
                    position.getHireInfo().setOrderDate(date(r22.getDpr31()));
                    position.getHireInfo().setOrderNumber(r22.getNpr31());
                    position.getHireInfo().setPartTimeJobCode(r22.getKod());
                    position.getDimissalInfo().setDismissDate(date(r22.getDto3()));
                    position.getDimissalInfo().setOrderDate(date(r22.getDpr32()));
                    position.getDimissalInfo().setOrderNumber(r22.getNpr32());
                    position.getDimissalInfo().setDismissGroundsCode(r22.getKoduv3());
                    pu2R2.getPu2R2Position().add(position);
                });
                listOf(r2.getR23()).forEach(r23 -> {
                    PU2R2Qualification qualification = new PU2R2Qualification();
                    qualification.getQualificationCategory().setAssignmentDate(date(r23.getDfr22()));
                    qualification.getQualificationCategory().setOrderDate(date(r23.getDpr22()));
                    qualification.getQualificationCategory().setOrderNumber(r23.getNpr22());
                    qualification.getStatesQualificationCategory().setDischarge(r23.getRzrd());
                    qualification.getStatesQualificationCategory().setCategory(r23.getKtgr());
                    qualification.getStatesQualificationCategory().setWorkClass(r23.getKls());
                    qualification.getStatesQualificationCategory().setCivilServantClass(r23.getKlsgos());
                    pu2R2.getPu2R2Qualification().add(qualification);
                });
                pu2.getPu2R2List().add(pu2R2);
            });
            pack.getData().add(pu2);
        }
        if (header) {
            pack.setQuarter(file.getKv());
            pack.setName(file.getPck());
            pack.setOrganizationName(file.getPlat());
            pack.setPhone(file.getTel());
            // Type 2 marks a revoking pack; every other value is read as SOURCE.
            pack.setPackageSubtype(file.getType() == 2 ? PackageSubtype.REVOKE : PackageSubtype.SOURCE);
            pack.setUnp(file.getUnp());
            pack.setUnpf(file.getUnpf());
            // The year is text here; createInteger gives null for null and throws
            // NumberFormatException for non-numeric text, outside parse.
            pack.setYear(NumberUtils.createInteger(file.getYear()));
            pack.setFormDate(file.getDdoc());
        }
        return pack;
    }

    private AbstractPackage<PU3> readPu3(String text, boolean header) {
        // pu3Mapper rejects content after the JSON and duplicate keys, and skips unknown
        // properties.
        ThirdPuJsonDto file = parse(text, () -> pu3Mapper.readValue(text, ThirdPuJsonDto.class));
        AbstractPackage<PU3> pack = new AbstractPackage<>();
        // File type 2 gives CANCEL, 3 gives PENSION, anything else or missing gives SOURCE, the
        // reverse of PU3Export.typeOf.
        PackageSubtype subtype = Integer.valueOf(2).equals(file.getType()) ? PackageSubtype.CANCEL
                : Integer.valueOf(3).equals(file.getType()) ? PackageSubtype.PENSION : PackageSubtype.SOURCE;
        for (ThirdPuJsonDto.Person person : listOf(file.getData())) {
            PU3 pu3 = new PU3();
            pu3.setInsuranceNumber(person.getIls());
            pu3.setLastName(person.getFzl());
            pu3.setFirstName(person.getIzl());
            pu3.setMiddleName(person.getOzl());
            pu3.setCategoryCode(person.getKzl());
            pu3.setOrderNumber(person.getNdog());
            pu3.setOrderDate(person.getDdog());
            // The file's year and quarter are copied onto each record as text.
            pu3.setYear(String.valueOf(file.getYear()));
            pu3.setQuarter(String.valueOf(file.getKv()));
            pu3.setTypeDoc(subtype);
            for (ThirdPuJsonDto.Month month : listOf(person.getPayments())) {
                if (month.getMonth() == null || month.getMonth() < 1 || month.getMonth() > 12) {
                    throw new InvalidFormatException("Неверный месяц выплат", String.valueOf(month.getMonth()), 0);
                }
                Payments payments = new Payments();
                payments.setMonth(month.getMonth());
                payments.setMinzp(month.getMinzp());
                payments.setSoc1(month.getSoc1());
                payments.setSoc2(month.getSoc2());
                payments.setSoc3(month.getSoc3());
                for (ThirdPuJsonDto.Sum sum : listOf(month.getMoney())) {
                    // A money row repeats the values of its month.
                    Money money = new Money();
                    money.setMonth(month.getMonth());
                    money.setMinzp(month.getMinzp());
                    money.setSoc1(month.getSoc1());
                    money.setSoc2(month.getSoc2());
                    money.setSoc3(month.getSoc3());
                    money.setVip(sum.getVip());
                    money.setVip2(sum.getVip2());
                    money.setVip3(sum.getVip3());
                    money.setVip4(sum.getVip4());
                    money.setVip5(sum.getVip5());
                    money.setVznp(sum.getVznp());
                    money.setVzns(sum.getVzns());
                    money.setVznw(sum.getVznw());
                    money.setPayp(sum.getPayp());
                    money.setPayw(sum.getPayw());
                    money.setTarp(sum.getTarp());
                    money.setTars(sum.getTars());
                    money.setTarw(sum.getTarw());
                    money.setDtar(sum.getDtar());
                    payments.getMoney().add(money);
                }
                pu3.getPayments().add(payments);
            }
            // Every activity is kept, empty ones included; PU3Export drops empty periods on the
            // way out.
            for (ThirdPuJsonDto.Activity activity : listOf(person.getExperience())) {
                Experience experience = new Experience();
                experience.setActivityCode(activity.getVidd());
                experience.setStartDate(activity.getDfrom());
                experience.setEndDate(activity.getDto());
                experience.setIndicator(activity.getDop1());
                experience.setDn(activity.getDop2());
                experience.setOkpd(activity.getOkpd());
                pu3.getExperience().add(experience);
            }
            pack.getData().add(pu3);
        }
        if (header) {
            pack.setName(file.getPck());
            pack.setOrganizationName(file.getPlat());
            pack.setPhone(file.getTel());
            pack.setUnp(file.getUnp());
            pack.setUnpf(file.getUnpf());
            pack.setYear(file.getYear());
            pack.setQuarter(file.getKv());
            // The same subtype each record got as its typeDoc.
            pack.setPackageSubtype(subtype);
            pack.setFormDate(file.getDdoc());
        }
        return pack;
    }

    private AbstractPackage<PZ> readPz(String text, boolean header) {
        PZ3 file = parse(text, () -> xmlMapper.readValue(text, PZ3.class));
        // The new PZ builds empty parts, but the setters below replace them with what the file
        // holds, possibly null.
        PZ pz = new PZ();
        pz.setTitle(file.getTitle());
        pz.setBody(file.getBody());
        pz.setTotal(file.getTotal());
        // Parts the file leaves out come back empty, not null.
        pz.init();
        AbstractPackage<PZ> pack = new AbstractPackage<>();
        // The pack holds just this one note.
        pack.getData().add(pz);
        if (header) {
            pack.setName(pz.getTitle().getNumber());
            pack.setOrganizationName(pz.getTitle().getName());
            // The title date is parsed and written back in the program's own date form.
            pack.setFormDate(StringDpuUtils.dateToString(StringDpuUtils.getLocalDateOrNull(pz.getTitle().getDatee())));
            // Doctype 0 means cancelling; any other value or none gives SOURCE.
            pack.setPackageSubtype(Byte.valueOf((byte) 0).equals(pz.getTitle().getDoctype()) ? PackageSubtype.CANCEL : PackageSubtype.SOURCE);
            pack.setUnp(pz.getTitle().getUnp());
            pack.setUnpf(pz.getTitle().getUnpf());
            pack.setYear(pz.getTitle().getYear());
        }
        return pack;
    }

    private AbstractPackage<Zu1> readZu1(String text, boolean header) {
        // Read as a generic map first, so header values are taken by key and records converted one
        // by one.
        Map<?, ?> file = parse(text, () -> objectMapper.readValue(text, Map.class));
        AbstractPackage<Zu1> pack = new AbstractPackage<>();
        // A missing data key gives an empty pack; a data value that is not a list throws
        // ClassCastException.
        for (Object record : listOf((List<?>) file.get("data"))) {
            Zu1 zu1 = parse(text, () -> objectMapper.convertValue(record, Zu1.class));
            // Copies ils into the common insurance number, which DuplicateException reports.
            zu1.setInsuranceNumber(zu1.getIls());
            pack.getData().add(zu1);
        }
        if (header) {
            // Header values are cast to String, so a number where text belongs throws
            // ClassCastException.
            pack.setUnp((String) file.get("unp"));
            pack.setUnpf((String) file.get("unpf"));
            pack.setNkplr((String) file.get("nkplr"));
            pack.setOrganizationName((String) file.get("plat"));
            // Jackson reads a small JSON integer into a Map as Integer, so type 2 matches
            // Integer.valueOf(2); any other value or none gives SOURCE.
            pack.setPackageSubtype(Integer.valueOf(2).equals(file.get("type")) ? PackageSubtype.CANCEL : PackageSubtype.SOURCE);
            pack.setName((String) file.get("pck"));
            pack.setPhone((String) file.get("tel"));
            pack.setFormDate((String) file.get("ddoc"));
            // A ZU-1 file has no period, so year and quarter are set to 0.
            pack.setYear(0);
            pack.setQuarter(0);
        }
        return pack;
    }

    /**
     * Dates come back in the form the program writes them.
     */
    private static String date(String text) {
        return StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(text));
    }

    private static <E> List<E> listOf(List<E> list) {
        // A present list is returned as it is, not copied.
        return list == null ? new ArrayList<>() : list;
    }

    private static <R extends AbstractPu> void checkDuplicates(List<R> data, Function<R, String> key) throws DuplicateException {
        Set<String> keys = new HashSet<>();
        for (R record : data) {
            String value = key.apply(record);
            // Keys compare case-insensitively, e.g. "ab1" and "AB1" clash; blank keys are never
            // stored, so records without a key all pass. The exception names the insurance number
            // of the repeating record.
            if (StringUtils.isNotBlank(value) && !keys.add(value.toUpperCase())) {
                throw new DuplicateException(record.getInsuranceNumber());
            }
        }
    }

    /**
     * Lets each reader lambda throw checked exceptions so parse can catch them in one place.
     */
    private interface Reader<R> {
        R read() throws Exception;
    }

    /**
     * A file that does not parse is reported with the line where the parser stopped.
     */
    private static <R> R parse(String text, Reader<R> reader) {
        try {
            return reader.read();
        } catch (JsonProcessingException e) {
            // Jackson line numbers start at 1; a missing location gives 0, which selects no line.
            int lineNumber = e.getLocation() == null ? 0 : e.getLocation().getLineNr();
            String[] lines = text.split("\\r?\\n");
            // A line number past the text, e.g. at end of input, gives an empty line.
            String line = lineNumber > 0 && lineNumber <= lines.length ? lines[lineNumber - 1] : "";
            throw new InvalidFormatException(e.getOriginalMessage(), line, lineNumber);
        } catch (RuntimeException e) {
            throw new InvalidFormatException(e.getMessage(), "", 0);
        } catch (Exception e) {
            throw new InvalidFormatException(e.getMessage(), "", 0);
        }
    }
}
