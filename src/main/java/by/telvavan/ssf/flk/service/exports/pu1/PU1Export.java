package by.telvavan.ssf.flk.service.exports.pu1;

import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Writes a PU-1 pack as text, one line per entry, fields separated by "|":
 * <pre>
 * PU1|1.0|unpf|unp|name|organization|form date|head|phone|number of records
 * ZL|type number (0, 5, 6)|then the record fields in the order of {@link #FIELDS}
 * </pre>
 * The import reads the same layout.
 */
public class PU1Export {

    public static final String DELIMITER = "|";
    public static final String LINE_END = "\r\n";
    public static final String FORM = "PU1";
    public static final String VERSION = "1.0";
    public static final String RECORD = "ZL";

    /**
     * The record fields after the record mark and the type, each with its getter and setter.
     */
    public static final List<Pair<Function<PU1, String>, BiConsumer<PU1, String>>> FIELDS = Arrays.asList(
            Pair.of(PU1::getInsuranceNumber, PU1::setInsuranceNumber),
            Pair.of(PU1::getLastName, PU1::setLastName),
            Pair.of(PU1::getFirstName, PU1::setFirstName),
            Pair.of(PU1::getMiddleName, PU1::setMiddleName),
            Pair.of(PU1::getInsuranceLastName, PU1::setInsuranceLastName),
            Pair.of(PU1::getInsuranceFirstName, PU1::setInsuranceFirstName),
            Pair.of(PU1::getInsuranceMiddleName, PU1::setInsuranceMiddleName),
            Pair.of(PU1::getInsuranceIssuedDate, PU1::setInsuranceIssuedDate),
            Pair.of(pu1 -> pu1.getSex() == null ? null : pu1.getSex().getName(), PU1::setSex),
            Pair.of(PU1::getBirthday, PU1::setBirthday),
            Pair.of(PU1::getCitizenship, PU1::setCitizenship),
            Pair.of(PU1::getDocSerial, PU1::setDocSerial),
            Pair.of(PU1::getDocNumber, PU1::setDocNumber),
            Pair.of(PU1::getDocPersonalNumber, PU1::setDocPersonalNumber),
            Pair.of(PU1::getDocIssueDate, PU1::setDocIssueDate),
            Pair.of(PU1::getDocIssuedBy, PU1::setDocIssuedBy),
            Pair.of(PU1::getDocBirthday, PU1::setDocBirthday),
            Pair.of(PU1::getBirthplaceCountry, PU1::setBirthplaceCountry),
            Pair.of(PU1::getBirthplaceRegion, PU1::setBirthplaceRegion),
            Pair.of(PU1::getBirthplaceDistrict, PU1::setBirthplaceDistrict),
            Pair.of(PU1::getBirthplaceCity, PU1::setBirthplaceCity),
            Pair.of(PU1::getPostalCode, PU1::setPostalCode),
            Pair.of(PU1::getAddress, PU1::setAddress),
            Pair.of(PU1::getHomePhoneNumber, PU1::setHomePhoneNumber),
            Pair.of(PU1::getWorkPhoneNumber, PU1::setWorkPhoneNumber));

    public String exportFile(AbstractPackage<PU1> pack) {
        StringBuilder sb = new StringBuilder(line(FORM, VERSION, pack.getUnpf(), pack.getUnp(), pack.getName(),
                pack.getOrganizationName(), pack.getFormDate(), pack.getHeadName(), pack.getPhone(),
                String.valueOf(pack.getData().size())));
        for (PU1 pu1 : pack.getData()) {
            Stream<String> head = Stream.of(RECORD, pu1.getType() == null ? "" : String.valueOf(pu1.getType().getNumber()));
            Stream<String> fields = FIELDS.stream().map(field -> field.getLeft().apply(pu1));
            sb.append(line(Stream.concat(head, fields).toArray(String[]::new)));
        }
        return sb.toString();
    }

    /**
     * A delimiter or a line break inside a value would break the layout, so it becomes a space.
     */
    private static String line(String... values) {
        return Arrays.stream(values)
                .map(value -> value == null ? "" : value.replaceAll("[|\\r\\n]", " "))
                .collect(Collectors.joining(DELIMITER)) + LINE_END;
    }

    /**
     * The record types a PU-1 file carries, by their number.
     */
    public static PackageSubtype typeByNumber(String number) {
        return Stream.of(PackageSubtype.REGISTRATION, PackageSubtype.CHANGE, PackageSubtype.RECOVERY)
                .filter(subtype -> String.valueOf(subtype.getNumber()).equals(number))
                .findFirst().orElse(null);
    }
}
