package by.telvavan.ssf.flk.service.exports.zu1;

import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the ZU-1 file tree: the header as the print shows it (ver, forma, unp, unpf, nkplr, plat,
 * type, pck, tel, ddoc, ndoc) and the records under "data", each with the fields of {@link Zu1}
 * under their own names, so the import reads them back as they are.
 */
public class Zu1Export {

    public Object export(AbstractPackage<Zu1> pack) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("ver", "1.0");
        file.put("forma", "ZU1");
        file.put("unp", pack.getUnp());
        file.put("unpf", pack.getUnpf());
        file.put("nkplr", pack.getNkplr());
        file.put("plat", pack.getOrganizationName());
        // The type of the first record, as in the file name; 0 for a pack without records.
        file.put("type", pack.getData().isEmpty() ? Integer.valueOf(0) : pack.getData().get(0).getType());
        file.put("pck", pack.getName());
        file.put("tel", pack.getPhone());
        file.put("ddoc", StringDpuUtils.dateToString(new Date()));
        file.put("ndoc", pack.getData().size());
        file.put("data", pack.getData().stream().map(Zu1Export::record).collect(Collectors.toList()));
        return file;
    }

    private static Map<String, Object> record(Zu1 zu1) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("num", zu1.getNum());
        record.put("type", zu1.getType());
        record.put("ils", zu1.getIls());
        record.put("fzl", zu1.getFzl());
        record.put("izl", zu1.getIzl());
        record.put("ozl", zu1.getOzl());
        record.put("numMed", zu1.getNumMed());
        record.put("dfromIns", zu1.getDfromIns());
        record.put("dfromMed", zu1.getDfromMed());
        record.put("dtoMed", zu1.getDtoMed());
        record.put("prMed", zu1.getPrMed());
        record.put("prRel", zu1.getPrRel());
        record.put("prJoin", zu1.getPrJoin());
        record.put("ddog", zu1.getDdog());
        record.put("ndog", zu1.getNdog());
        record.put("requestUnpf", zu1.getRequestUnpf());
        record.put("unpf", zu1.getUnpf());
        return record;
    }
}
