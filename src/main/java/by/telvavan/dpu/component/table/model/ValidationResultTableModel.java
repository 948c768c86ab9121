/*
 * Lists validation results keyed by document id, either as plain keys or as documents of a package
 * with a selection checkbox. With no package, each row is a map key and nothing is editable. With
 * a package, the ids list fixes the row order, and each cell looks up the matching document in the
 * package by id. The map is fixed at construction, while setData can swap the package and rebuild
 * the row order from the map's keys.
 */
package by.telvavan.dpu.component.table.model;

import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

public class ValidationResultTableModel<V, T extends AbstractPu> extends DefaultTableModel {
  private List<Integer> ids;
  private AbstractPackage<T> abstractPackage;
  /**
   * Keys are document ids; the V sets are only handed back by getMap and are not read here.
   */
  private final Map<Object, Set<V>> map;

  public ValidationResultTableModel(Map<Object, Set<V>> map,
                                    AbstractPackage<T> abstractPackage) {
    super(new String[] {"", "V", "Документ с ошибками"}, 0);
    this.abstractPackage = abstractPackage;
    this.map = map;
    this.ids = sortingResult(abstractPackage, map);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Column 1 becomes a checkbox only when a package is present.
    return columnIndex == 1 && abstractPackage != null
        ? Boolean.class
        : String.class;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (abstractPackage == null) {
      return;
    }
    // Scans the package data linearly on each call; a row whose id matches no document is ignored.
    T pu = abstractPackage.getData().stream()
        .filter(t -> t.getId() != null && t.getId().equals(ids.get(rowIndex)))
        .findFirst()
        .orElse(null);
    if (pu != null) {
      pu.setSelected((Boolean) aValue);
    }
  }

  @Override
  public Object getValueAt(int row, int column) {
    if (abstractPackage == null) {
      // Every column of a row returns the same key, taken by position from the key set's iteration
      // order.
      return map.keySet().toArray()[row];
    }
    Integer currentId = ids.get(row);
    T pu = abstractPackage.getData().stream()
        .filter(t -> t.getId() != null && t.getId().equals(currentId))
        .findFirst()
        .orElse(null);
    if (pu != null) {
      switch (column) {
        case 0:
          return pu.getId();
        case 1:
          return pu.getSelected();
        case 2:
          // THIRD_EXP_PU packages show the package alias on every row instead of the document's
          // own text.
          if (abstractPackage.getPackageType().equals(PackageType.THIRD_EXP_PU)) {
            return abstractPackage.getAlias();
          }
          return pu.toString();
      }
    }
    return null;
  }

  @Override
  public int getRowCount() {
    return ids != null ? ids.size() : 0;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return abstractPackage != null && column == 1;
  }

  public void setData(AbstractPackage<T> abstractPackage) {
    this.abstractPackage = abstractPackage;
    // Row order follows the map's key iteration order, with no last-name sort even for THIRD_PU
    // packages.
    this.ids = new ArrayList<>((Set<Integer>) (Set<?>) map.keySet());
    fireTableDataChanged();
  }

  public Map<Object, Set<V>> getMap() {
    return map;
  }

  // для пакетов THIRD_PU ключи упорядочиваются по фамилии, иначе берутся как есть
  private List<Integer> sortingResult(AbstractPackage<T> abstractPackage, Map<Object, Set<V>> map) {
    List<Integer> sortedKey = new ArrayList<>();
    if (abstractPackage == null || !abstractPackage.getPackageType().equals(PackageType.THIRD_PU)) {
      // The unchecked cast assumes every key is an Integer id; getValueAt reads ids back as
      // Integer.
      return new ArrayList<>((Set<Integer>) (Set<?>) map.keySet());
    } else {
      List<PU3> list = (List<PU3>) abstractPackage.getData();
      // Sorts the package's own data list in place, so other holders of the package see the new
      // order; null last names go last.
      list.sort(Comparator.comparing(AbstractPu::getLastName, Comparator.nullsLast(Comparator.naturalOrder())));
      // Example: documents B (id 5) and A (id 3) with map keys 3, 5 and 7 sort to A, B and give
      // ids [3, 5]. Key 7 matches no document and is dropped.
      list.forEach(e -> map.keySet().forEach(m -> {
        if (e.getId() != null && e.getId().equals(m)) {
          sortedKey.add((Integer) m);
        }
      }));
      return sortedKey;
    }
  }
}
