/*
 * Swing control panel for one package type that shows active and archived packages in two tabs,
 * filters them and shows the records of the selected package in a detail table. setModels takes
 * the list behind the selected tab as the filter source, fills the filter combo boxes and rebuilds
 * the row context menu. filterData then narrows that source into the model of the tab being shown.
 * addTableSelectionListener reloads the chosen package's records through getPackageData and pushes
 * them into the subclass's detail model. The context menu moves records from the current package
 * into another active package. Subclasses supply loading, saving, printing and editing per package
 * type, and several hooks do nothing unless overridden.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.table.model.DynamicTableModel;
import by.telvavan.dpu.component.table.model.pack.ArchivePackageTableModel;
import by.telvavan.dpu.component.table.model.pack.PackageTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.model.FilterCommon;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.util.UpdateListener;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.CommonObject;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import lombok.extern.slf4j.Slf4j;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class ControlPanel<P extends AbstractPu> extends AbstractControlPanel<P> implements UpdateListener {
    /**
     * Static and not final, so reassigning it changes the colour for every panel at once.
     */
    public static Color color = new Color(25, 166, 115);
    /**
     * Backs the first tab, which holds packages in work; the constructor fills it, and the move
     * menu is built from it.
     */
    protected PackageTableModel<P> activePackageTableModel;
    protected ArchivePackageTableModel<P> archivePackageTableModel;

    /**
     * Criteria read by filterData; a null or blank field switches that criterion off.
     */
    protected FilterCommon filterCommon = new FilterCommon();

    /**
     * Used by the move action to reassign records to another package in the database when the
     * active list is shown.
     */
    public AbstractPackageRepository<P> abstractPackageRepository = new AbstractPackageRepository<>();

    /**
     * Source list for filterData; it stays empty until setModels assigns the selected tab's data
     * to it.
     */
    protected List<AbstractPackage<P>> abstractPackageList = new ArrayList<>();

    /**
     * The active model gets the given list and the archive model starts empty; data must not be
     * null because its size is logged first.
     */
    public ControlPanel(List<AbstractPackage<P>> data, PackageType packageType) {
        super(packageType);
        log.trace("create AbstractPuMainPanel. data.size: {}", data.size());
        this.activePackageTableModel = new PackageTableModel<>(data); // todo мб не давать сразу все данные а делать это при выборе пакета / в зависимости от режима
        this.archivePackageTableModel = new ArchivePackageTableModel<>();
    }

    /**
     * The detail table is hidden only when the subclass provides a table model, and the extra
     * panel only when one exists; the four buttons are always hidden.
     */
    public void hideControls() {
        if (getTableModel() != null) {
            abstractPuTable.setVisible(false);
        }
        if (getPanel() != null) {
            getPanel().setVisible(false);
        }
        addPuBtn.setVisible(false);
        deletePuBtn.setVisible(false);
        editPuBtn.setVisible(false);
        archivePreviewBtn.setVisible(false);
    }

    /**
     * Находит и возвращает выбранный в данный момент пакет.
     *
     * @return пакет
     */
    public AbstractPackage<P> getCurrentPackage() {
        // Tab index 0 is the active list; any other index means the archive tab.
        if (leftTabbedPane.getSelectedIndex() == 0) {
            if (activeTable.getSelectedRow() != -1) {
                // Maps the selected view row, which may be sorted, back to the model index so the
                // right package is read; null is returned when nothing is selected or the model is
                // empty.
                int rowIndex = activeTable.convertRowIndexToModel(activeTable.getSelectedRow());
                if (rowIndex != -1 && CollectionUtils.isNotEmpty(activePackageTableModel.getData())) {
                    return activePackageTableModel.getData().get(rowIndex);
                }
            }
        } else {
            if (archiveTable.getSelectedRow() != -1) {
                int rowIndex = archiveTable.convertRowIndexToModel(archiveTable.getSelectedRow());
                if (rowIndex != -1 && CollectionUtils.isNotEmpty(archivePackageTableModel.getData())) {
                    return archivePackageTableModel.getData().get(rowIndex);
                }
            }
        }
        return null;
    }

    /**
     * Фильтрация полученных из базы данных пакетов по заданным условиям в {@code filterCommon}.
     */
    protected void filterData() {
        // Works on a copy so that removals never shrink the source list, and clearing a filter can
        // restore every package.
        List<AbstractPackage<P>> data = new ArrayList<>(abstractPackageList);
        // A package is dropped when any set criterion fails. The name check is case-insensitive
        // substring matching, so "ab" keeps alias "XABY". The type is compared with the subtype
        // name, and a missing subtype counts as null.
        data.removeIf(pAbstractPackage ->
                (StringUtils.isNotBlank(filterCommon.getName()) &&
                        !pAbstractPackage.getAlias().toUpperCase().contains(filterCommon.getName().toUpperCase()))
                        ||
                        (filterCommon.getQuarter() != null &&
                                !filterCommon.getQuarter().equals(pAbstractPackage.getQuarter()))
                        ||
                        (filterCommon.getYear() != null &&
                                !filterCommon.getYear().equals(pAbstractPackage.getYear()))
                        ||
                        (filterCommon.getType() != null &&
                                !filterCommon.getType().equals(pAbstractPackage.getPackageSubtype() != null ? pAbstractPackage.getPackageSubtype().getName() : null))
                        ||
                        (filterCommon.getStatus() != null &&
                                !filterCommon.getStatus().equals(pAbstractPackage.getStatus()))
        );
        // The result goes to the model of whichever tab is selected now.
        if (leftTabbedPane.getSelectedIndex() == 0) {
            activePackageTableModel.setData(data);
        } else {
            archivePackageTableModel.setData(data);
        }
    }


    /**
     * Сеттит значения в комбобоксы, устанавливает вызов контекстного меню для строки
     */
    public void setModels() {
        Set<String> type = new HashSet<>();
        Set<Integer> year = new HashSet<>();
        Set<Integer> quarter = new HashSet<>();
        Set<String> status = new HashSet<>();
        // A null entry in each set gives the combo boxes an empty choice, which filterData reads
        // as no filter.
        type.add(null);
        year.add(null);
        quarter.add(null);
        status.add(null);
        if (leftTabbedPane.getSelectedIndex() == 0) {
            abstractPackageList = activePackageTableModel.getData();
            activeTablePopupItems.setVisible(true);
            activePackageTableModel.getData().forEach(pAbstractPackage -> {
                type.add(pAbstractPackage.getPackageSubtype() != null ? pAbstractPackage.getPackageSubtype().getName() : null);
                year.add(pAbstractPackage.getYear());
                // In the active tab a null or -1 quarter is left out of the choices, while the
                // archive branch below adds every quarter as it is.
                if (pAbstractPackage.getQuarter() != null && pAbstractPackage.getQuarter() != -1) { // признак года
                    quarter.add(pAbstractPackage.getQuarter());
                }
                status.add(String.valueOf(pAbstractPackage.getStatus()));
            });
        } else {
            abstractPackageList = archivePackageTableModel.getData();
            activeTablePopupItems.setVisible(true);
            // The archive tab hides the checkSelected control.
            checkSelected.setVisible(false);
            archivePackageTableModel.getData().forEach(pAbstractPackage -> {
                type.add(pAbstractPackage.getPackageSubtype() != null ? pAbstractPackage.getPackageSubtype().getName() : null);
                year.add(pAbstractPackage.getYear());
                quarter.add(pAbstractPackage.getQuarter());
                status.add(String.valueOf(pAbstractPackage.getStatus()));
            });
        }
        List<String> typeList = new ArrayList<>(type);
        // Puts null first and sorts the rest, so {null, "B", "A"} becomes [null, "A", "B"]; year
        // and quarter keep the HashSet's unspecified order.
        typeList.sort((o1, o2) -> o1 == null  ? -1 : o2 == null ? 1 : o1.compareTo(o2));
        filterTypeCbx.setModel(new DefaultComboBoxModel<>(typeList.toArray(new String[typeList.size()])));
        filterYearCbx.setModel(new DefaultComboBoxModel<>(year.toArray(new Integer[year.size()])));
        filterQuarterCbx.setModel(new DefaultComboBoxModel<>(quarter.toArray(new Integer[quarter.size()])));
        // Rebuilt on every call so that the move menu lists the current active packages.
        createContextMenuForRow();

        abstractPuTable.setComponentPopupMenu(puTablePopup); //присвоение вызова PopupMenu для таблицы со строками
        if (getTableModel() != null) {
            abstractPuTable.setVisible(true);
        }
    }

    /* Слушатель выбора строки в таблице пакетов */
    public void addTableSelectionListener(JTable table) {
        // Called when the selection changes and returns early while no row is selected.
        if (table.getSelectedRow() == -1) {
            return;
        }
        int rowIndex = table.convertRowIndexToModel(table.getSelectedRow());
        if (rowIndex == -1) {
            return;
        }
        // Assumes the table's model is a DynamicTableModel of packages.
        AbstractPackage<P> pAbstractPackage = ((DynamicTableModel<AbstractPackage<P>>) table.getModel()).getData().get(rowIndex);

        if (pAbstractPackage != null) {
            List<P> packageData = pAbstractPackage.getData();
            // For every type except THIRD_EXP_PU, the package's own list is cleared and refilled
            // from getPackageData. Anything holding that list sees the new records, and the count
            // label text is refreshed.
            if (packageType != PackageType.THIRD_EXP_PU) {
                packageData.clear();
                packageData.addAll(getPackageData(pAbstractPackage));
                pAbstractPackage.setCountData(String.valueOf(packageData.size()));
            }
            if (getTableModel() != null) {
                findPanel.setData(packageData, abstractPuTable);
            }

            updateLbs(pAbstractPackage);

            // Other package types show the detail table here only when the subclass has an extra
            // panel; THIRD_EXP_PU shows that panel and hides the add, delete and edit buttons.
            if (pAbstractPackage.getPackageType() != PackageType.THIRD_EXP_PU) {
                if (getPanel() != null) {
                    abstractPuTable.setVisible(true);
                }
            } else {
                if (getPanel() != null) {
                    getPanel().setVisible(true);
                    addPuBtn.setVisible(false);
                    deletePuBtn.setVisible(false);
                    editPuBtn.setVisible(false);
                }
            }
            /* отключение кнопок при отмене */
            if (packageType == PackageType.THIRD_PU) {
                thirdPuTotal.setEnabled(pAbstractPackage.getPackageSubtype() != PackageSubtype.CANCEL);
                recountContrib.setEnabled(pAbstractPackage.getPackageSubtype() != PackageSubtype.CANCEL);
                thirdPuChangeRate.setEnabled(pAbstractPackage.getPackageSubtype() != PackageSubtype.CANCEL);
                recountPayment.setEnabled(pAbstractPackage.getPackageSubtype() != PackageSubtype.CANCEL);
            }
            // Hands the reloaded list to the detail model and redraws it.
            if (getTableModel() != null) {
                getTableModel().setData(packageData);
                abstractPuTable.setVisible(true);
                getTableModel().fireTableDataChanged();
            }
        }
    }

    /* геттеры возвращают таблицы акивных пакетов и архив */
    public PackageTableModel<P> getActivePackageTableModel() {
        return activePackageTableModel;
    }

    public ArchivePackageTableModel<P> getArchivePackageTableModel() {
        return archivePackageTableModel;
    }


    protected abstract void printDocument(AbstractPackage<P> puPackage, boolean forPrint) throws IOException, NoSuchAlgorithmException, JRException;

    public abstract DynamicTableModel<P> getTableModel();

    public abstract P createPu(AbstractPackage<P> puPackage);

    public abstract P editPu(P pu, AbstractPackage<P> puPackage, boolean createNew, Set<ValidationResult> validationResults);

    /**
     * The default forwards to the two-argument form and does not use fileName; overrides may.
     */
    public File makePkg(AbstractPackage<P> puPackage, boolean forPrint, String fileName) {
        return makePkg(puPackage, forPrint);
    }

    public abstract File makePkg(AbstractPackage<P> puPackage, boolean forPrint);

    protected abstract void deleteSelected(List<P> selectedPUs);

    public abstract List<P> getPackageData(AbstractPackage<P> aPackage);

    public abstract void clonePackageData(AbstractPackage<P> puPackage);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void clonePackageData(AbstractPackage<P> puPackage, Integer originalId) {
    }

    /**
     * Записывает данные в пакет в базу.
     * <p>
     * Каждая реализация заполняет данные в пакет по-своему, в зависимости от этапа пакета.
     *
     * @param aPackage пакет, в который записываем данные
     * @param data     заполняемые данные
     */
    public abstract void copyDataToPackage(AbstractPackage<P> aPackage, List<P> data);

    /**
     * Импортирует данные в пакет в объем и записывает в базу.
     * <p>
     * Каждая реализация читает данные из файла по-своему, в зависимости от этапа пакета.
     *
     * @param aPackage пакет, в основной объем которого добавляем данные
     * @param file     файл, из которого берем данные
     */
    public abstract void importDataToPackage(AbstractPackage<P> aPackage, File file);

    /**
     * Empty hook for subclasses.
     */
    protected void updateExp(AbstractPackage<P> puPackage) {
    }

    public abstract String getPackageName(AbstractPackage<P> puPackage);

    public abstract String getPhone();

    /**
     * Called by the move action on the destination package for SECOND_PU and THIRD_PU, and after
     * archive copies; it does nothing by default.
     */
    public void changeDataAfterEdit(AbstractPackage<P> puPackage) {
    }

    protected void changeRate(AbstractPackage<P> aPackage) {
    }

    protected void recountContrib(AbstractPackage<P> aPackage) {
    }

    protected void recountPayment(AbstractPackage<P> aPackage) {
    }

    /**
     * Null means the subclass has no extra panel, and every caller here checks for that.
     */
    public Component getPanel() {
        return null;
    }


    /* Создание выпадающего меню для таблицы в зависимости от пакетов, находящихся в ней */
    private void createContextMenuForRow() {
        // Clears the old items, then adds a disabled header item followed by one item per active
        // package, labelled with its alias.
        activeTablePopupItems.removeAll();
        JMenuItem firstPopup = new JMenuItem("ДПУ в работе:", DpuIcon.FORM_16);
        firstPopup.setDisabledIcon(DpuIcon.FORM_16);
        firstPopup.setEnabled(false);
        activeTablePopupItems.add(firstPopup);
        activePackageTableModel.getData().forEach(aPackage -> {

            JMenuItem popup = new JMenuItem(aPackage.getAlias(), new FlatSVGIcon("icons/arrow-thin-right.svg", 0.12f));
            popup.addActionListener(o -> {
                if (getTableModel() != null) {
                    // The move runs through TaskLoader.showLoader with the main window, and only
                    // when the subclass has a detail model.
                    TaskLoader.showLoader(MainView.getMain(), () -> {
                        // The destination is found by comparing the clicked item's text with
                        // aliases, ignoring case; if two packages share an alias, the first one
                        // wins.
                        AbstractPackage<P> destanationPackage = activePackageTableModel.getData().stream()
                                .filter(pAbstractPackage -> (((JMenuItem) o.getSource()).getText().equalsIgnoreCase(pAbstractPackage.getAlias()))).findFirst().orElse(null); // сам пакет в который будет перенесен ДПУ
                        if (destanationPackage != null) {
                            // The destination's records are loaded only when its list is empty.
                            if (CollectionUtils.isEmpty(destanationPackage.getData())) {
                                destanationPackage.setData(getPackageData(destanationPackage));
                            }
                            if (getCurrentPackage() == null) {
                                return;
                            }
                            int index;
                            // The model index is saved so that the same row can be selected again
                            // after the tables are refreshed.
                            if (activeScrollPane.isVisible()) {
                                index = activeTable.convertRowIndexToModel(activeTable.getSelectedRow());
                            } else {
                                index = archiveTable.convertRowIndexToModel(archiveTable.getSelectedRow());
                            }
                            AbstractPackage<P> currentPackage = getCurrentPackage(); // текущий пакет из которого переносим дпу
                            // FIRST_PU never blocks a move. THIRD_PU blocks only when either
                            // package is CANCEL and the subtypes differ, so moving between two
                            // different non-cancel subtypes is allowed. Every other type blocks
                            // any difference in subtype.
                            if (packageType != PackageType.FIRST_PU &&
                                    (packageType != PackageType.THIRD_PU ||
                                            destanationPackage.getPackageSubtype() == PackageSubtype.CANCEL || currentPackage.getPackageSubtype() == PackageSubtype.CANCEL) &&
                                    currentPackage.getPackageSubtype() != destanationPackage.getPackageSubtype()) {
                                DpuDialog.error("Пачки должны быть одного типа");
                                return;
                            }
                            // Moving into the package the records came from does nothing.
                            if (currentPackage.getId().equals(destanationPackage.getId())) {
                                return;
                            }
                            // Checked records are moved and their check marks are cleared. If none
                            // are checked, the single highlighted detail row is moved instead;
                            // with neither, the list stays empty.
                            List<P> selectedData = currentPackage.getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(selectedData) && abstractPuTable.getSelectedRow() != -1) {
                                //если нет выделеных пачек
                                int rowIndex = abstractPuTable.convertRowIndexToModel(abstractPuTable.getSelectedRow());
                                selectedData = Collections.singletonList(getTableModel().getData().get(rowIndex));//считаем что можем переносить только ДПУ
                            } else {
                                selectedData.forEach(p -> p.setSelected(false));
                            }
                            // The in-memory move between lists happens only while the active list
                            // is shown.
                            if (activeScrollPane.isVisible()) {
                                getTableModel().getData().removeAll(selectedData);
                                destanationPackage.getData().addAll(selectedData);
                            }
                            if (packageType == PackageType.SECOND_PU || packageType == PackageType.THIRD_PU) {
                                changeDataAfterEdit(destanationPackage);
                            }
                            // In the active view the repository moves the records in the database;
                            // otherwise they are copied into the destination and the edit hook
                            // runs.
                            if (activeScrollPane.isVisible()) {
                                abstractPackageRepository.changePackage(selectedData, destanationPackage); // запрос в базу на смену пакета ДПУ
                            } else {
                                copyDataToPackage(destanationPackage, selectedData);
                                changeDataAfterEdit(destanationPackage);
                            }
                            // Both packages are reloaded from getPackageData and their counts
                            // reset, so the tables show the stored state rather than the in-memory
                            // move.
                            destanationPackage.setData(getPackageData(destanationPackage)); // перезаливка данных пакетам
                            destanationPackage.setCountData(String.valueOf(destanationPackage.getData().size()));
                            currentPackage.setData(getPackageData(currentPackage));
                            currentPackage.setCountData(String.valueOf(currentPackage.getData().size()));
                            getTableModel().fireTableDataChanged(); // перезалить данные в таблицы
                            activePackageTableModel.fireTableDataChanged();
                            // Selects again the row that was selected before the move, converted
                            // from the saved model index to its current view position.
                            if (activeScrollPane.isVisible()) {
                                // This reselects the row at the saved model index, converted back
                                // to its current view row.
                                int viewIndex = activeTable.convertRowIndexToView(index);
                                activeTable.setRowSelectionInterval(viewIndex, viewIndex);// выделить ту же строку что была выделена до переноса
                            }
                        }
                    });
                }
            });
            activeTablePopupItems.add(popup);
        });
    }
}
