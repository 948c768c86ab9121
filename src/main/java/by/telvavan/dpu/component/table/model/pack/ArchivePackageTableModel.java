/*
 * Backs a Swing table of archived packages. setData sorts the incoming list newest first, by the
 * timestamp at the end of each package name, and getValueAt then reads one package per row from
 * its getters. A missing subtype or a quarter of -1 shows as blank. The portal status becomes a
 * round icon, and getColumnClass declares the last column as ImageIcon so that icon can be drawn.
 */
package by.telvavan.dpu.component.table.model.pack;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

public class ArchivePackageTableModel<T extends AbstractPu> extends DynamicTableModel<AbstractPackage<T>> {
    /**
     * Fourteen-character pattern, with the year digits first and the seconds last; its length
     * matches the 14 characters that getCompareDate cuts from the end of each package name.
     */
    public static final String PACK_NAME_DATE_TIME_FORMAT = "yyyyMMddHHmmss";

    public ArchivePackageTableModel() {
        super(new String[]{
                "Выбор",
                "<html>Рабочее<br>название</html>",
                "<html> Название<br> сформированной<br> пачки</html>",
                "Тип", "КВ", "Год",
                "<html>Дата<br>отправки</html>", "_"
        });
        // Starts with an empty list so the size check in getValueAt works before setData is ever
        // called.
        data = new ArrayList<>();
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row >= data.size()) {
            return null;
        }
        AbstractPackage aPackage = data.get(row);
        if (aPackage == null) {
            return null;
        }
        switch (column) {
            case 0:
                return aPackage.getSelected();
            case 1:
                return aPackage.getAlias();
            case 2:
                return aPackage.getName();
            case 3:
                return aPackage.getPackageSubtype() != null ? aPackage.getPackageSubtype().getShortName() : "";
            case 4:
                return (aPackage.getQuarter() != -1) ? aPackage.getQuarter() : "";
            case 5:
                return aPackage.getYear();
            case 6:
                return StringDpuUtils.dateToString(aPackage.getSendDate());
            case 7:
                return convertStatusToIcon(aPackage.getPortalStatus());
            case 8:
                return aPackage.getId();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return Boolean.class;
        } else if (columnIndex == getColumnCount() - 1) {
            return ImageIcon.class;
        } else {
            return Object.class;
        }
    }

    /**
     * Statuses 1, 2, 3, 5 and 6 share ROUND_UNKNOWN_16, 4 and 7 share ROUND_ERROR_16, 8 gets
     * ROUND_SUCCESS_16 and 9 gets ROUND_HZ_16; null and any other value fall back to
     * EMPTY_ROUND_16.
     */
    private ImageIcon convertStatusToIcon(PortalStatus status) {
        if (status != null) {
            switch (status) {
                case STATUS_1:
                case STATUS_2:
                case STATUS_3:
                case STATUS_5:
                case STATUS_6:
                    return DpuIcon.ROUND_UNKNOWN_16;
                case STATUS_4:
                case STATUS_7:
                    return DpuIcon.ROUND_ERROR_16;
                case STATUS_8:
                    return DpuIcon.ROUND_SUCCESS_16;
                case STATUS_9:
                    return DpuIcon.ROUND_HZ_16;
                default:
                    return DpuIcon.EMPTY_ROUND_16;
            }
        } else {
            return DpuIcon.EMPTY_ROUND_16;
        }
    }

    @Override
    public void setData(List<AbstractPackage<T>> rowData) {
        super.setData(getSortedArchiveList(rowData));
    }

    private List<AbstractPackage<T>> getSortedArchiveList(List<AbstractPackage<T>> rowData) {
        // Sorts the caller's list in place and returns that same list; reverseOrder on the parsed
        // dates puts the latest package first.
        rowData.sort(Comparator.comparing(getCompareFunction(), Comparator.reverseOrder()));
        return rowData;
    }

    private Function<AbstractPackage<T>, Date> getCompareFunction() {
        return this::getCompareDate;
    }

    private Date getCompareDate(AbstractPackage<T> abstractPackage) {
        String name = abstractPackage.getName();
        // Takes the last 14 characters, so for a 20-character name the substring starts at index
        // 6; a name shorter than 14 characters makes substring throw.
        String dateString = name.substring(name.length() - 14);
        return getPackDate(dateString);
    }

    public Date getPackDate(String source) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable parse
            // state.
            SimpleDateFormat formatter = new SimpleDateFormat(PACK_NAME_DATE_TIME_FORMAT);
            return formatter.parse(source);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
