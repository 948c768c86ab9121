/*
 * Backs a Swing table of packages held in the caller's list, one package per row, with a Boolean
 * check-box first column and one getter per remaining column.
 */
package by.telvavan.dpu.component.table.model.pack;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.util.List;
import java.util.Optional;

public class PackageTableModel<T extends AbstractPu> extends DynamicTableModel<AbstractPackage<T>> {

    public PackageTableModel(List<AbstractPackage<T>> packageList) {
        super(new String[]{"Выбор", "Рабочее название", "Тип", "КВ", "Год", "<html>Кол-во <br>док-тов</html>", ""});
        // Keeps the caller's list itself rather than a copy, so later changes to that list appear
        // in the table.
        data = packageList;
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
                // Returns the subtype object itself; with the Object column class, the default
                // renderer shows its string form.
                return aPackage.getPackageSubtype();
            case 3:
                return (aPackage.getQuarter() != -1) ? aPackage.getQuarter() : "";
            case 4:
                return aPackage.getYear();
            case 5:
                // aPackage is known to be non-null here, so only a null count falls back to the
                // text 0.
                return Optional.of(aPackage)
                        .map(AbstractPackage::getCountData)
                        .orElse("0");
            case 6:
                return aPackage.getId();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return Boolean.class;
        } else {
            return Object.class;
        }
    }
}
