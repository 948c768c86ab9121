/*
 * Builds the main Swing screen for one package type: a tabbed pair of package tables (packages in
 * work and archived packages), a record table for the highlighted package, filter controls, and
 * toolbar and popup actions that delegate to ControlPanelService. The constructor creates the
 * service objects, and initComponents must run afterwards to create and wire every widget, trim
 * table columns for the PackageType, and highlight the first active package. Highlighting a
 * package row loads its records through addTableSelectionListener. Record edits lock the record in
 * DataSource and announce the change through NotificationService, whose packageUpdated callback
 * reloads data. Validation results are kept in a shared map that drives red-row rendering until
 * the next package selection change.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.pu3.Pu3TotalPanel;
import by.telvavan.dpu.component.panel.pz.PZPanel;
import by.telvavan.dpu.component.table.util.AbstractPuErrorTableRenderer;
import by.telvavan.dpu.component.table.util.SelectAllHeader;
import by.telvavan.dpu.component.toast.NotificationToast;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.icon.IconDpuSVG;
import by.telvavan.dpu.icon.IconName;
import by.telvavan.dpu.service.ControlPanelService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.NotificationService;
import by.telvavan.dpu.service.PortalFileService;
import by.telvavan.dpu.service.PortalService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.SwingUtil;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.CommonObject;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pz.PZ;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the record type P held by each package. Relies on ControlPanel members such as the
 * package tables, their models, the buttons and filterCommon, and on hooks such as getPanel,
 * getTableModel, editPu, makePkg and printDocument.
 */
public abstract class AbstractPuMainPanel<P extends AbstractPu> extends ControlPanel<P> {

    private static final Logger log = LoggerFactory.getLogger(AbstractPuMainPanel.class);
    /**
     * Used by the archive "get file" menu item to fetch the stored file of the highlighted
     * package.
     */
    protected PortalFileService<P> portalFileService;
    /**
     * Global F9 and Ctrl+F9 handler created in initComponents; it stays null until then. It is
     * kept in a field so that removeNotify and both home buttons can unregister it.
     */
    private KeyEventDispatcher keyDispatcher;
    /**
     * True while the error renderer is installed on the record columns; clearHighlight turns it
     * off again.
     */
    private boolean highlightInvalidRows = false;
    /**
     * Result of the last whole-package validation, keyed by record id. It is null until the first
     * validation. showActivePuData passes the entry for the edited record to editPu.
     * clearHighlight empties the map rather than setting it to null.
     */
    private Map<Object, Set<ValidationResult>> validationResult = null;
    /**
     * One shared renderer instance placed on every record column except column 0 when validation
     * finds errors; it holds the failing record ids as strings.
     */
    private final AbstractPuErrorTableRenderer render = new AbstractPuErrorTableRenderer();
    /**
     * Used only by dataExpBtn, to import sums fetched from the portal into the current package.
     */
    private final PZRepository pzRepository = new PZRepository();
    /**
     * Placed in the tab strip's toolbar; leftPanelChanged shows it only on the archive tab.
     */
    private JButton statusUpdateBtn;

    public AbstractPuMainPanel(final List<AbstractPackage<P>> data, PackageType packageType) {
        super(data, packageType);
        // Switching to HomePanel does not stop construction; the service fields below are still
        // assigned.
        if (CurrentOrganizationService.getInstance().getCurrentOrganization() == null) {
            MainView.changePanel(new HomePanel(), MainView.getMain().getContentPane());
        }
        // Most toolbar actions delegate to this service, which is bound to this panel and its
        // package type.
        controlPanelService = new ControlPanelService<>(this, packageType);
        topPanel = new TopPanel<>(findPanel, controlPanelService);
        portalFileService = new PortalFileService<>();
    }

    @Override
    public void removeNotify() {
        // KeyboardFocusManager ignores a null dispatcher and one that is not registered, so this
        // call is harmless if initComponents never ran or a home button already removed the
        // dispatcher.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        super.removeNotify();
    }

    /**
     * Order matters here: later steps use components created earlier. Column trimming uses models
     * set just above it, and the final row selection fires listeners registered along the way.
     */
    public void initComponents() {
        statusUpdateBtn = new JButton(IconDpuSVG.icon(IconName.REFRESH, 1.0f));
        statusUpdateBtn.setVisible(false);
        statusUpdateBtn.setToolTipText("Обновить статусы отправленных пачек");
        // The button stays disabled only while refreshStatuses runs synchronously on the event
        // thread; the toast appears after that call returns.
        statusUpdateBtn.addActionListener(evt -> {
            if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.YES_OPTION) {
                log.trace("push statusUpdateBtn");
                statusUpdateBtn.setEnabled(false);
                controlPanelService.refreshStatuses();
                statusUpdateBtn.setEnabled(true);
                NotificationToast.show("Запрос статусов", "Проверка статусов отправленных пачек завершена.");
            }
        });
        sendBtn.addActionListener(evt -> {
            // Sending happens only if the user answers YES in the version dialog; the same gate
            // guards signing, status refresh and fetching sums.
            if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.YES_OPTION)
                controlPanelService.sendToPortalAction();
        });
        try {
            // Creates export/<organization UNP> under the working directory. A failure is only
            // logged, so later writes can fail; the print actions report a FileNotFoundException
            // as a write-permission problem.
            Files.createDirectories(Paths.get("export", CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        // activeTablePopupMenu belongs to the active package table; puTablePopup holds the actions
        // for individual records.
        activeTablePopupMenu = new JPopupMenu();
        puTablePopup = new JPopupMenu("Перенести запись в пачку");
        puTablePopup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The popup's origin is only meaningful once it is placed on screen, so the lookup
                // is deferred. The origin, converted to table coordinates, gives the row the menu
                // opened over, and that row is selected so the menu acts on it.
                SwingUtilities.invokeLater(() -> {
                    int rowAtPoint = abstractPuTable.rowAtPoint(SwingUtilities.convertPoint(puTablePopup, new Point(0, 0), abstractPuTable));
                    // rowAtPoint returns -1 when the point is below the last row; the current
                    // selection is then kept.
                    if (rowAtPoint > -1) {
                        abstractPuTable.setRowSelectionInterval(rowAtPoint, rowAtPoint);
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        activeTablePopupItems.setIcon(new FlatSVGIcon("icons/arrow-reverse.svg", 0.12f));
        puTablePopup.add(activeTablePopupItems);
        // Validates the records whose checkbox is ticked. With none ticked, validateSelected falls
        // back to the highlighted record row.
        checkSelected.addActionListener(evt -> validateSelected(getTableModel().getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList()), true));
        puTablePopup.add(checkSelected);
        // Ctrl+A ticks every record's checkbox flag instead of selecting rows, because the record
        // table allows only single selection; one data-changed event then repaints all rows.
        abstractPuTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "selectAll");
        abstractPuTable.getActionMap().put("selectAll", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getTableModel().getData().forEach(p -> p.setSelected(true));
                getTableModel().fireTableDataChanged();
            }
        });
        // The three record buttons start hidden and disabled. The active table's selection
        // listener and leftPanelChanged decide visibility, and clicks on the record table decide
        // whether they are enabled.
        bottomPnl = new JPanel();
        addPuBtn = new JButton();
        addPuBtn.setVisible(false);
        editPuBtn = new JButton();
        editPuBtn.setVisible(false);
        deletePuBtn = new JButton();
        deletePuBtn.setVisible(false);
        addPuBtn.setEnabled(false);
        editPuBtn.setEnabled(false);
        deletePuBtn.setEnabled(false);
        addPuBtn.setText("Добавить");
        editPuBtn.setText("Редактировать");
        deletePuBtn.setText("Удалить");
        // Prints the current active package under the loader; archivePrintBtn makes the same call
        // with true. A FileNotFoundException gets the write-permission message, and any other
        // exception gets the generic print error.
        activePrintBtn.addActionListener(evt -> TaskLoader.showLoader(MainView.getMain(), () -> {
            AbstractPackage<P> currentPackage = getCurrentPackage();
            if (currentPackage != null) {
                try {
                    printDocument(currentPackage, false);
                } catch (FileNotFoundException ex) {
                    log.error(ex.getMessage(), ex);
                    DpuDialog.error("Возникла ошибка при создании пачки, проверьте наличие прав на запись");
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    DpuDialog.error("Произошла ошибка при печати", ex);
                }
            }
        }));
        archivePreviewBtn = new JButton("Просмотр", SwingUtil.newImageIcon("/ico/view_16.png"));
        archivePreviewBtn.setVisible(false);
        abstractPuTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isControlDown()) {
                    log.trace("click with Control button!");
                }
                log.trace("click on row=" + abstractPuTable.getSelectedRow());
                // Add is enabled only while a record row is highlighted and the package is not ZU1
                // or has no records yet, so a ZU1 package gets at most one record through this
                // button. Example: a ZU1 package holding 1 record gets a disabled button.
                addPuBtn.setEnabled(abstractPuTable.getSelectedRow() != -1 && (!PackageType.ZU1.equals(getCurrentPackage().getPackageType()) || getPackageData(getCurrentPackage()).isEmpty()));
                editPuBtn.setEnabled(abstractPuTable.getSelectedRow() != -1);
                deletePuBtn.setEnabled(abstractPuTable.getSelectedRow() != -1);
                // A double click opens the read-only viewer on the archive tab (index 1) and the
                // editor on the active tab.
                if (e.getClickCount() == 2) {
                    if (leftTabbedPane.getSelectedIndex() == 1) {
                        showArchivePuData();
                    } else {
                        showActivePuData();
                    }
                }
            }
        });
        archiveScrollPane = new JScrollPane();
        // Rows are selected one at a time; multi-record actions rely on the checkbox flags
        // instead.
        abstractPuTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        filterFormLbl = new JLabel("Тип формы:");
        filterYearLbl = new JLabel("Год:");
        filterQuarterLbl = new JLabel("Квартал:");
        filterStatusLbl = new JLabel("Статус:");
        filterNameTxt = new JTextField();
        filterNameTxt.putClientProperty("JTextField.placeholderText", "Рабочее название");
        filterNameTxt.putClientProperty("JTextField.showClearButton", true);
        // Every insert, removal or attribute change in the name field copies the text into
        // filterCommon and filters again, so the list narrows as the user types.
        filterNameTxt.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                setFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                setFilter();
            }

            // Shared by all three document callbacks, so any kind of edit refreshes the filter the
            // same way.
            public void setFilter() {
                filterCommon.setName(filterNameTxt.getText());
                filterData();
            }
        });
        filterTypeCbx = new JComboBox<>();
        filterYearCbx = new JComboBox<>();
        filterQuarterCbx = new JComboBox<>();
        filterStatusCbx = new JComboBox<>();

        // Item 0 of each filter combo means "no filter" and sets the field to null. Other items
        // are cast to Integer (year, quarter) or String (type), so the combos must hold those
        // types after index 0.
        filterYearCbx.addActionListener(evt -> {
            if (filterYearCbx.getSelectedIndex() != 0) {
                filterCommon.setYear((Integer) filterYearCbx.getSelectedItem());
            } else {
                filterCommon.setYear(null);
            }
            filterData();
        });
        filterQuarterCbx.addActionListener(evt -> {
            if (filterQuarterCbx.getSelectedIndex() != 0) {
                filterCommon.setQuarter((Integer) filterQuarterCbx.getSelectedItem());
            } else {
                filterCommon.setQuarter(null);
            }
            filterData();
        });
        filterTypeCbx.addActionListener(evt -> {
            if (filterTypeCbx.getSelectedIndex() != 0) {
                filterCommon.setType((String) filterTypeCbx.getSelectedItem());
            } else {
                filterCommon.setType(null);
            }
            filterData();
        });
        leftTabbedPane = new JTabbedPane();
        activeScrollPane = new JScrollPane();
        // Uses GroupableTableHeader so column headers can be grouped; archiveTable does the same
        // below.
        activeTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        activeTable.setShowHorizontalLines(true);
        activeTable.setShowVerticalLines(true);

        // The dispatcher captures this map. KeyStroke equality includes modifiers, so plain F9
        // (validate the current pack) and Ctrl+F9 (build the package file) are separate entries.
        HashMap<KeyStroke, Action> actionMap = new HashMap<>();
        actionMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateCurrentPack();
            }
        });
        actionMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.CTRL_DOWN_MASK), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controlPanelService.makePkgAction();
            }
        });
        // While registered, this runs for every key event in the application before the focused
        // component sees it. Only presses match: getKeyStrokeForEvent marks releases with
        // onKeyRelease and gives typed events a character stroke. Returning true consumes the key,
        // and the action is queued with invokeLater so it runs after dispatch ends.
        keyDispatcher = keyEvent -> {
            KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(keyEvent);
            if (actionMap.containsKey(keyStroke)) {
                final Action action = actionMap.get(keyStroke);
                final ActionEvent actionEvent = new ActionEvent(keyEvent.getSource(), keyEvent.getID(), null);
                SwingUtilities.invokeLater(() -> action.actionPerformed(actionEvent));
                return true;
            }
            return false;
        };
        // This registration is global and outlives the panel; removeNotify drops it when the panel
        // leaves the window, so F9 never validates a panel that is no longer shown.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
        activeTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Selects the row under the pointer on any press, including the right click that
                // opens the popup, so menu items act on that package. Pressing below the rows
                // clears the selection.
                int i = activeTable.rowAtPoint(e.getPoint());
                if (i != -1) {
                    activeTable.setRowSelectionInterval(i, i);
                } else {
                    activeTable.clearSelection();
                }
            }
        });

        final JMenuItem loadData = new JMenuItem("Загрузить", DpuIcon.DOWNLOAD_16);
        final JMenuItem uploadData = new JMenuItem("Выгрузить", DpuIcon.UPLOAD_16);
        activeTablePopupMenu.add(loadData);
        activeTablePopupMenu.add(uploadData);
        // Writes the package file with makePkg(…, true). A null file means nothing was produced
        // and the action ends silently; otherwise the user may open the containing folder.
        uploadData.addActionListener(evt -> TaskLoader.showLoader(MainView.getMain(), () -> {
            AbstractPackage<P> currentPackage = getCurrentPackage();
            if (currentPackage != null) {
                try {
                    File file = makePkg(currentPackage, true);
                    if (file == null) return;
                    int reply = DpuDialog.showConfirmDialog("Сохранение файла", "Файл: " + file.getAbsolutePath() + "\nОткрыть директорию с расположением файла?", DpuIcon.SAVE_16);
                    if (reply == JOptionPane.YES_OPTION) {
                        Desktop.getDesktop().open(file.getParentFile());
                    }
                } catch (IOException ex) {
                    log.error("Error open file!", ex);
                }
            }
        }));
        loadData.addActionListener(evt -> controlPanelService.loadData());
        activeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        activeTable.setModel(activePackageTableModel);
        TableColumnModel activeColumnModel = activeTable.getColumnModel();
        // Column 0 is the checkbox column: narrow, with a header that ticks all rows, and made
        // unsortable by the sorter below.
        TableColumn tc = activeColumnModel.getColumn(0);
        tc.setMaxWidth(25);
        tc.setHeaderRenderer(new SelectAllHeader(activeTable, 0));
        archiveTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }

            // The tooltip lists the hovered row's values from view columns 1 to count-2, one per
            // line, skipping the checkbox column and the last column. Example: with 6 visible
            // columns, i runs 1 to 4. Outside any cell it is only the empty html wrapper.
            public String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                StringBuilder tip = new StringBuilder("<html>");
                if (rowIndex != -1 && colIndex != -1) {
                    for (int i = 1; i < getColumnCount() - 1; i++) {
                        Object val = getValueAt(rowIndex, i);
                        if (val != null) {
                            tip.append(val.toString());
                            tip.append("<br>");
                        }
                    }
                }
                tip.append("</html>");
                return tip.toString();
            }
        };
        archiveTable.setShowHorizontalLines(true);
        archiveTable.setShowVerticalLines(true);
        archiveTable.setModel(archivePackageTableModel);
        archiveTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumn column = archiveTable.getColumnModel().getColumn(0);
        column.setMaxWidth(22);
        column.setMinWidth(22);
        column.setHeaderRenderer(new SelectAllHeader(archiveTable, 0));
        JMenuItem sendToPortal = new JMenuItem("Отправить на портал");
        sendToPortal.setVisible(false);
        archiveTable.getColumnModel().getColumn(0).setWidth(16);
        // Acts only once the selection settles. It loads the highlighted archive package's records
        // and shows preview when a row is highlighted (not for THIRD_EXP_PU). "Get file" is
        // enabled only when a fileId exists, and "send" only while no portalId is set.
        archiveTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                log.debug("archiveTable ListSelectionListener. source: {}", event.getSource());
                addTableSelectionListener(archiveTable);
                archivePreviewBtn.setVisible(archiveTable.getSelectedRow() != -1 && packageType != PackageType.THIRD_EXP_PU);
                abstractPuTable.setVisible(archiveTable.getSelectedRow() != -1);
                AbstractPackage<P> currentPackage = getCurrentPackage();
                getFileMenu.setEnabled(currentPackage != null && currentPackage.getFileId() != null);
                sendToPortal.setEnabled(currentPackage != null && currentPackage.getPortalId() == null);
                // The exp editing buttons only make sense for active packages, so they are hidden
                // whenever an archive row is chosen.
                cancelExpBtn.setVisible(false);
                saveExpBtn.setVisible(false);
                dataExpBtn.setVisible(false);
                if (getPanel() != null) {
                    getPanel().setVisible(true);
                }
            }
        });
        JPopupMenu archivePopupMenu = new JPopupMenu();
        sendToPortal.addActionListener(evt -> {
            if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.YES_OPTION) {
                controlPanelService.sendToPortalAction();
                // Repaints the highlighted archive row so its status reflects the send.
                archivePackageTableModel.fireTableRowsUpdated(archiveTable.getSelectedRow(), archiveTable.getSelectedRow());
            }
        });
        archivePopupMenu.add(sendToPortal);
        archivePopupMenu.add(getFileMenu);
        // FIRST_PU and ZU1 hide three active columns by removing index 2 three times; indices
        // shift after each removal, so the 3rd, 4th and 5th visible columns go. Archive columns 4
        // to 6 go the same way through index 3. Only the view changes; the model keeps them.
        if (Arrays.asList(PackageType.FIRST_PU, PackageType.ZU1).contains(packageType)) {
            activeColumnModel.removeColumn(activeColumnModel.getColumn(2));
            activeColumnModel.removeColumn(activeColumnModel.getColumn(2));
            activeColumnModel.removeColumn(activeColumnModel.getColumn(2));
            archiveTable.getColumnModel().removeColumn(archiveTable.getColumnModel().getColumn(3));
            archiveTable.getColumnModel().removeColumn(archiveTable.getColumnModel().getColumn(3));
            archiveTable.getColumnModel().removeColumn(archiveTable.getColumnModel().getColumn(3));
            filterTypeCbx.setVisible(false);
            filterFormLbl.setVisible(false);
            filterYearLbl.setVisible(false);
            filterQuarterLbl.setVisible(false);
            filterYearCbx.setVisible(false);
            filterQuarterCbx.setVisible(false);
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 2).setMaxWidth(50);
        } else if (packageType == PackageType.THIRD_EXP_PU) {
            filterQuarterLbl.setVisible(false);
            filterQuarterCbx.setVisible(false);
            getPanel().setVisible(false);
            editPuBtn.setVisible(false);
            addPuBtn.setVisible(false);
            deletePuBtn.setVisible(false);
            archiveTable.getColumnModel().removeColumn(archiveTable.getColumnModel().getColumn(3));
            activeColumnModel.removeColumn(activeColumnModel.getColumn(3));
            activeColumnModel.removeColumn(activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 2));
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 3).setMaxWidth(80);
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 2).setMaxWidth(60);

        } else {
            // The offsets count from the end, so these caps hit the four columns just before the
            // last one. Example: with 10 visible columns they apply to view columns 5 to 8.
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 5).setMaxWidth(60);
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 4).setMaxWidth(40);
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 3).setMaxWidth(60);
            activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 2).setMaxWidth(60);

            // Only THIRD_PU gets the bulk-operation submenu and the totals items; the casts to
            // AbstractPackage<PU3> below depend on P being PU3 for this type.
            if (packageType == PackageType.THIRD_PU) {
                JMenu execute = new JMenu("Выполнить");
                recountPayment = new JMenuItem("Заполнить всем уплату");
                recountContrib = new JMenuItem("Пересчитать всем взносы");
                thirdPuChangeRate = new JMenuItem("Изменить тариф всем записям");
                thirdPuChangeRate.addActionListener(evt -> changeRate(getCurrentPackage()));
                execute.add(thirdPuChangeRate);
                execute.add(recountContrib);
                execute.add(recountPayment);
                recountContrib.addActionListener(evt -> recountContrib(getCurrentPackage()));
                recountPayment.addActionListener(evt -> recountPayment(getCurrentPackage()));
                thirdPuTotal.addActionListener(evt -> {
                    // Totals cover the ticked active packages, or only the highlighted one when
                    // none is ticked. With nothing ticked and nothing highlighted, the dialog
                    // opens with an empty list.
                    List<AbstractPackage<P>> checked = activePackageTableModel.getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
                    List<AbstractPackage<PU3>> selected = new ArrayList<>();
                    checked.forEach(p -> selected.add((AbstractPackage<PU3>) p));
                    if (CollectionUtils.isEmpty(checked)) {
                        AbstractPackage<PU3> currentPackage = (AbstractPackage<PU3>) getCurrentPackage();
                        if (currentPackage != null) {
                            selected.add(currentPackage);
                        }
                    }
                    new ModalDialog("Итого по пачке", new Pu3TotalPanel(selected));
                });
                activeTablePopupMenu.add(execute);
                activeTablePopupMenu.add(thirdPuTotal);
                JMenuItem archiveTotal = new JMenuItem("Итого по пачке", new FlatSVGIcon("icons/sigma.svg", 0.7f));
                // Same rule as the active totals, but applied to ticked packages in the archive
                // table.
                archiveTotal.addActionListener(evt -> {
                    List<AbstractPackage<P>> checked = archivePackageTableModel.getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
                    List<AbstractPackage<PU3>> selected = new ArrayList<>();
                    checked.forEach(p -> selected.add((AbstractPackage<PU3>) p));
                    if (CollectionUtils.isEmpty(selected)) {
                        AbstractPackage<PU3> currentPackage = (AbstractPackage<PU3>) getCurrentPackage();
                        if (currentPackage != null) selected.add(currentPackage);
                    }
                    new ModalDialog("Итого по пачке ", new Pu3TotalPanel(selected));
                });
                archivePopupMenu.add(archiveTotal);
            }
        }
        activeTable.setComponentPopupMenu(activeTablePopupMenu);
        // Runs after the per-type trimming, so the -2 to -5 offsets above still counted this last
        // column; moving this line earlier would shift each of them by one.
        activeColumnModel.removeColumn(activeColumnModel.getColumn(activeColumnModel.getColumnCount() - 1));
        // When a package row is highlighted, the record buttons appear, Add is re-checked against
        // the ZU1 one-record rule, and the package's records load. Clearing the selection leaves
        // them as they were.
        activeTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                log.trace("activeTable ListSelectionListener. source: {}", event.getSource());
                if (activeTable.getSelectedRow() != -1) {
                    addPuBtn.setVisible(true);
                    addPuBtn.setEnabled(!PackageType.ZU1.equals(getCurrentPackage().getPackageType()) || getPackageData(getCurrentPackage()).isEmpty());
                    deletePuBtn.setVisible(true);
                    editPuBtn.setVisible(true);
                    if (getTableModel() != null) {
                        abstractPuTable.setVisible(true);
                    }
                    if (getPanel() != null) {
                        getPanel().setVisible(true);
                    }
                    addTableSelectionListener(activeTable);
                }
            }
        });
        archiveButtonPnl = new JPanel();
        // Saves the package file with makePkg(…, false). On success it shows the path and opens
        // the folder; a failure to open the folder is only logged.
        downloadBtn.addActionListener(evt -> {
            log.trace("push downloadBtn");
            AbstractPackage<P> pAbstractPackage = getCurrentPackage();
            if (pAbstractPackage != null) {
                File file = makePkg(pAbstractPackage, false);
                if (file != null) {
                    NotificationToast.show("Файл успешно сохранён.", String.format("Путь: %s", file.getAbsolutePath()));
                    try {
                        Desktop.getDesktop().open(file.getParentFile());
                    } catch (IOException ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
        });
        getFileMenu.addActionListener(evt -> {
            AbstractPackage<P> currentPackage = getCurrentPackage();
            if (currentPackage != null) {
                try {
                    // A null file means the service found nothing for this package, and the user
                    // is told so. Errors from fetching or opening the file are only logged.
                    File file = portalFileService.getFile(currentPackage);
                    if (file == null) {
                        DpuDialog.error("Файл не найден!");
                        return;
                    }
                    try {
                        Desktop.getDesktop().open(file);
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        });
        archiveTable.setComponentPopupMenu(archivePopupMenu);
        signBtn.addActionListener(evt -> {
            log.trace("push signBtn");
            if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.YES_OPTION) {
                AbstractPackage<P> currentPackage = getCurrentPackage();
                if (currentPackage != null) {
                    JLabel label = new JLabel("Выберите действие:");
                    label.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 14f));
                    // Option 0 signs only, and option 1 goes through sendToPortalAction. Closing
                    // the dialog returns JOptionPane.CLOSED_OPTION (-1), which matches neither, so
                    // nothing happens.
                    int action = JOptionPane.showOptionDialog(MainView.getMain(),
                            label, "Обработка документа",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, new FlatSVGIcon("icons/logo.svg", 0.25f),
                            new Object[]{"Подписать ЭЦП", "Подписать ЭЦП и отправить на портал Фонда"}, 0);
                    if (action == 0) {
                        controlPanelService.sign(currentPackage, false, false);
                    } else if (action == 1) {
                        controlPanelService.sendToPortalAction();
                    }
                }
            }
        });
        deletePackBtn.addActionListener(evt -> controlPanelService.deletePack());
        // Runs the clone under the loader so the UI shows progress while the archived package is
        // copied.
        backToActiveBtn.addActionListener(evt -> TaskLoader.showLoader(MainView.getMain(), () -> controlPanelService.clonePackage(true)));
        // With sorting on, view and model row orders differ, so handlers convert indices with
        // convertRowIndexToModel before reading model data. setSortsOnUpdates re-sorts after row
        // updates.
        TableRowSorter<TableModel> activeTableSorter = new TableRowSorter<>(activePackageTableModel);
        activeTableSorter.setSortable(0, false);
        activeTable.setRowSorter(activeTableSorter);
        activeTableSorter.setSortsOnUpdates(true);
        activeButtonPnl = new JPanel();
        activeAddBtn.addActionListener(evt -> {
            controlPanelService.addPack();
            addPuBtn.setEnabled(true);
        });
        archivePrintBtn.addActionListener(evt -> TaskLoader.showLoader(MainView.getMain(), () -> {
            AbstractPackage<P> currentPackage = getCurrentPackage();
            if (currentPackage != null) {
                try {
                    printDocument(currentPackage, true);
                } catch (FileNotFoundException ex) {
                    log.error(ex.getMessage(), ex);
                    DpuDialog.error("Возникла ошибка при создании пачки, проверьте наличие прав на запись");
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    DpuDialog.error("Произошла ошибка при печати!", ex);
                }
            }
        }));
        activeEditBtn.addActionListener(evt -> {
            log.trace("push activeEditBtn");
            try {
                final AbstractPackage<P> pAbstractPackage = getCurrentPackage();
                if (pAbstractPackage != null) {
                    // The subtype and view row are captured before editing so the code can detect
                    // a subtype change and select the same row again. FIRST_PU skips the refresh
                    // below.
                    PackageSubtype oldPackageSubtype = pAbstractPackage.getPackageSubtype();
                    int selectedRow = activeTable.getSelectedRow();
                    controlPanelService.editPackage(pAbstractPackage);
                    if (packageType != PackageType.FIRST_PU) {
                        TaskLoader.showLoader(MainView.getMain(), () -> {
                            // For THIRD_EXP_PU, a changed subtype re-initialises the package's
                            // first record, which is a PZ, before the data is redrawn.
                            if (packageType == PackageType.THIRD_EXP_PU && CollectionUtils.isNotEmpty(pAbstractPackage.getData()) && oldPackageSubtype != pAbstractPackage.getPackageSubtype()) {
                                ((PZ) pAbstractPackage.getData().get(0)).init();
                            }
                            changeDataAfterEdit(pAbstractPackage);
                            activePackageTableModel.fireTableDataChanged();
                            activeTable.setRowSelectionInterval(selectedRow, selectedRow);
                            setModels();
                        });
                    }
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                DpuDialog.error("Возникла ошибка при сохранении пачки", ex);
            }
        });
        validateBtn.addActionListener(evt -> {
            log.trace("push validateBtn");
            // Validation runs inside validateCurrentPack's loader; the record table is then told
            // its data changed so renderers repaint.
            validateCurrentPack();
            if (getTableModel() != null) {
                getTableModel().fireTableDataChanged();
            }
        });
        makePkgBtn.addActionListener(evt -> {
            log.trace("push makePkgBtn");
            controlPanelService.makePkgAction();
        });
        activeDeleteBtn.addActionListener(evt -> {
            log.trace("push activeDeleteBtn");
            // Targets the ticked packages, or the highlighted one (converted to a model index)
            // when none is ticked. If any target has locked objects, the whole deletion stops.
            List<AbstractPackage<P>> toDelete = activePackageTableModel.getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
            int selectedRow = activeTable.getSelectedRow();
            if (CollectionUtils.isEmpty(toDelete) && selectedRow != -1) {
                toDelete.add(activePackageTableModel.getData().get(activeTable.convertRowIndexToModel(selectedRow)));
            }
            if (toDelete.stream().anyMatch(pAbstractPackage -> abstractPackageRepository.isPackageHasLockedObjects(pAbstractPackage))) {
                DpuDialog.error("Пачка содержит заблокированные записи!");
                return;
            }
            // The count chooses the word forms through UtilDpu.getWordEnding for both the noun and
            // the verb phrase. Nothing is deleted unless the user confirms.
            if (CollectionUtils.isNotEmpty(toDelete) && DpuDialog.delete(String.format("%s %s со ВСЕМИ входящими записями %s! \nВы уверены?",
                    toDelete.size(),
                    UtilDpu.getWordEnding(toDelete.size(), "пачка", "пачки", "пачек"),
                    UtilDpu.getWordEnding(toDelete.size(), "будет УДАЛЕНА", "будут УДАЛЕНЫ", "будут УДАЛЕНЫ"))) == JOptionPane.YES_OPTION) {
                try {
                    // Each package is removed from the repository and then from the table model.
                    // An exception stops the loop, and the packages already processed stay
                    // deleted.
                    toDelete.forEach(pAbstractPackage -> {
                        abstractPackageRepository.delete(pAbstractPackage.getId(), pAbstractPackage.getPackageType());
                        activePackageTableModel.delete(pAbstractPackage);
                    });
                    if (getTableModel() != null) {
                        getTableModel().setData(new ArrayList<>());
                    }
                    NotificationService.getInstance().packageEdited(0);
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    DpuDialog.error("Возникла ошибка при удалении пачки", ex);
                }
                if (getTableModel() != null) {
                    getTableModel().fireTableDataChanged();
                }
                if (getPanel() != null) {
                    getPanel().setVisible(false);
                }
                // After deletion the record list is emptied, the detail panel hidden, and the
                // first remaining package highlighted so its records load.
                setModels();
                activePackageTableModel.fireTableDataChanged();
                if (CollectionUtils.isNotEmpty(activePackageTableModel.getData())) {
                    activeTable.setRowSelectionInterval(0, 0);
                }
            }
            // These two steps run whether or not the user confirmed the deletion.
            setVisibleButtons();
            try {
                NotificationService.getInstance().packageEdited(0);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        });
        archiveHomeBtn.addActionListener(evt -> {
            log.trace("push archiveHomeBtn");
            // Unregisters the global shortcuts before leaving, so F9 no longer reaches this panel.
            if (keyDispatcher != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
            }
            MainView.changePanel(new HomePanel(), MainView.getMain().getContentPane());
        });
        activeHomeBtn.addActionListener(evt -> {
            log.trace("push activeHomeBtn");
            // Leaving from the active tab also releases the package-type lock held for this user;
            // the archive home button does not.
            DataSource.getInstance().unlockTypeForUser(packageType);
            if (keyDispatcher != null) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
            }
            MainView.changePanel(new HomePanel(), MainView.getMain().getContentPane());
        });
        jScrollPane3 = new JScrollPane();
        saveExpBtn = new JButton("Сохранить", DpuIcon.SAVE_16);
        dataExpBtn = new JButton("Получить суммы", DpuIcon.FOLDER_16);
        dataExpBtn.setVisible(false);
        dataExpBtn.addActionListener(evt -> {
            if (DirectoryService.getInstance().showPeltelinVersionDialog() == JOptionPane.YES_OPTION) {
                log.trace("push dataExpBtn");
                dataExpBtn.setEnabled(false);
                AbstractPackage<?> currentPackage = getCurrentPackage();
                try {
                    // Fetches portal sums for the package year and imports them into the current
                    // package. Errors are only logged, and changes() still runs and the button is
                    // re-enabled either way.
                    String sum = new PortalService<>().getSum(currentPackage.getYear());
                    log.debug("sum: {}", sum);
                    pzRepository.importPzFromPortal(sum, currentPackage);
                } catch (Exception ex) {
                    log.error("Error ", ex);
                }
                controlPanelService.changes();
                log.trace("dataExpBtn ok!");
                dataExpBtn.setEnabled(true);
            }
        });
        saveExpBtn.setVisible(false);
        saveExpBtn.addActionListener(evt -> {
            log.trace("push saveExpBtn");
            // Saves only when an active package row is highlighted, then notifies others with that
            // package's id.
            if (activeTable.getSelectedRow() != -1) {
                AbstractPackage<P> currentPackage = getCurrentPackage();
                if (currentPackage != null) {
                    updateExp(currentPackage);
                    NotificationService.getInstance().packageEdited(currentPackage.getId());
                }
            }
        });
        cancelExpBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
        cancelExpBtn.setVisible(false);
        cancelExpBtn.addActionListener(evt -> {
            final AbstractPackage<P> pAbstractPackage = getCurrentPackage();
            if (pAbstractPackage != null) {
                // Discards unsaved edits by reloading the records from storage. The panel must be
                // a JScrollPane whose view is a PZPanel, or the casts below fail.
                pAbstractPackage.setData(getPackageData(pAbstractPackage));
                if (CollectionUtils.isNotEmpty(pAbstractPackage.getData())) {
                    ((PZPanel) ((JScrollPane) getPanel()).getViewport().getView()).setData((PZ) pAbstractPackage.getData().get(0), false);
                }
            }
        });
        jPanel1 = new JPanel();
        filterPanelShowHide = new JButton("Показать панель фильтра", new FlatSVGIcon("icons/filter-off.svg", 0.025f));
        // The filter panel starts hidden. Each press flips its visibility and updates the icon and
        // caption to match the new state.
        filterPanel.setVisible(false);
        filterPanelShowHide.addActionListener(evt -> {
            filterPanel.setVisible(!filterPanel.isVisible());
            filterPanelShowHide.setIcon(filterPanel.isVisible() ? new FlatSVGIcon("icons/filter.svg", 0.025f) : new FlatSVGIcon("icons/filter-off.svg", 0.025f));
            filterPanelShowHide.setText(filterPanel.isVisible() ? "Скрыть панель фильтра    " : "Показать панель фильтра");
        });
        archivePreviewBtn.addActionListener(evt -> showArchivePuData());
        activeScrollPane.setViewportView(activeTable);
        // Tab index 0 is the active list and index 1 the archive; leftPanelChanged,
        // validateCurrentPack and the double-click handler all depend on these indices.
        leftTabbedPane.addTab("ДПУ в работе", activeScrollPane);
        leftTabbedPane.setIconAt(0, DpuIcon.FORM_16);
        archiveScrollPane.setViewportView(archiveTable);
        leftTabbedPane.addTab("Архивные данные", archiveScrollPane);
        leftTabbedPane.setIconAt(1, DpuIcon.STORAGE_BOX_16);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(null);
        toolBar.add(statusUpdateBtn);
        // The FlatLaf trailingComponent client property places the status-refresh toolbar at the
        // end of the tab strip.
        leftTabbedPane.putClientProperty("JTabbedPane.trailingComponent", toolBar);
        archiveButtonPnl.setVisible(false);
        filterStatusCbx.setVisible(false);
        filterStatusLbl.setVisible(false);
        if (getTableModel() != null) {
            abstractPuTable.setModel(getTableModel());
            // Hides model column 1 of the record table from view only.
            abstractPuTable.getColumnModel().removeColumn(abstractPuTable.getColumnModel().getColumn(1));
        }
        // Keeps an already set selectColumn and otherwise takes the record table's first view
        // column.
        if (selectColumn == null && abstractPuTable.getColumnModel().getColumnCount() > 0) {
            selectColumn = abstractPuTable.getColumnModel().getColumn(0);
        }
        if (packageType == PackageType.THIRD_EXP_PU) {
            // Together with the removal in the type branch above, THIRD_EXP_PU loses two archive
            // columns.
            archiveTable.getColumnModel().removeColumn(archiveTable.getColumnModel().getColumn(3));
        }
        leftTabbedPane.addChangeListener(evt -> leftPanelChanged());
        // Targets the ticked records, or the highlighted one when none is ticked. If any target
        // has a non-blank lock owner in DataSource, the action stops and names that record's id.
        deletePuBtn.addActionListener(evt -> {
            if (getTableModel() == null) return;
            List<P> selected = getTableModel().getData().stream().filter(CommonObject::getSelected).collect(Collectors.toList());
            if (selected.size() == 0 && abstractPuTable.getSelectedRow() != -1) {
                int rowIndex = abstractPuTable.convertRowIndexToModel(abstractPuTable.getSelectedRow());
                selected = Collections.singletonList(getTableModel().getData().get(rowIndex));
            }
            if (selected.size() > 0) {
                P locked = selected.stream().filter(pu -> StringUtils.isNotBlank(DataSource.getInstance().getLockBy(packageType, pu.getId()))).findFirst().orElse(null);
                if (locked != null) {
                    DpuDialog.error(String.format("Удаляемая запись %s заблокирована!", locked.getId()));
                    return;
                }
                if (DpuDialog.delete(String.format("Удалить %s %s?", selected.size(), UtilDpu.getWordEnding(selected.size(), "запись", "записи", "записей"))) == JOptionPane.YES_OPTION) {
                    List<P> finalSelected = selected;
                    TaskLoader.showLoader(MainView.getMain(), () -> {
                        try {
                            // Deletes under the loader, then updates the package's record count,
                            // re-highlights the same active row so listeners reload, and notifies
                            // other users.
                            deleteSelected(finalSelected);
                            finalSelected.forEach(p -> getTableModel().delete(p));
                            deletePuBtn.setEnabled(false);
                            editPuBtn.setEnabled(false);
                            addPuBtn.setEnabled(!PackageType.ZU1.equals(getCurrentPackage().getPackageType()) || getPackageData(getCurrentPackage()).isEmpty());
                            int selectedRow = activeTable.getSelectedRow();
                            AbstractPackage<P> aPackage = getCurrentPackage();
                            if (aPackage != null) {
                                aPackage.setCountData(String.valueOf(aPackage.getData().size()));
                                activePackageTableModel.fireTableDataChanged();
                                activeTable.setRowSelectionInterval(selectedRow, selectedRow);
                                NotificationService.getInstance().packageEdited(aPackage.getId());
                            }
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                            DpuDialog.error("Возникла ошибка при удалении записей", ex);
                        }
                    });
                }
            }
        });
        addPuBtn.addActionListener(evt -> {
            // After adding, the Add state is re-checked, so a ZU1 package that now holds a record
            // disables the button.
            controlPanelService.addPU();
            addPuBtn.setEnabled(!PackageType.ZU1.equals(getCurrentPackage().getPackageType()) || getPackageData(getCurrentPackage()).isEmpty());
        });
        editPuBtn.addActionListener(evt -> showActivePuData());
        addPuBtn.setIcon(DpuIcon.ADD_16);
        editPuBtn.setIcon(DpuIcon.EDIT_16);
        deletePuBtn.setIcon(DpuIcon.DELETE_16);
        // If a detail panel exists but there is no record model, the record widgets stay hidden.
        if (getPanel() != null && getTableModel() == null) {
            getPanel().setVisible(false);
            addPuBtn.setVisible(false);
            editPuBtn.setVisible(false);
            deletePuBtn.setVisible(false);
        }
        archiveTable.getColumnModel().getColumn(archiveTable.getColumnModel().getColumnCount() - 1).setMaxWidth(20);
        archiveTable.getColumnModel().getColumn(archiveTable.getColumnModel().getColumnCount() - 1).setMinWidth(20);
        // Starts as the same list the active model holds; leftPanelChanged later replaces it with
        // repository results.
        abstractPackageList = activePackageTableModel.getData();

        // формирование пачки по ctrl+F9
        activeTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.CTRL_DOWN_MASK), "actionMapKey");
        activeTable.getActionMap().put("actionMapKey", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controlPanelService.makePkgAction();
            }
        });
        // Any settled package selection change in either table drops the red-row highlighting from
        // the last validation.
        activeTable.getSelectionModel().addListSelectionListener(this::clearHighlight);
        archiveTable.getSelectionModel().addListSelectionListener(this::clearHighlight);

        if (getTableModel() != null) {
            // Column 0 of the record table is capped at 50 px and left out of sorting, like the
            // package tables.
            abstractPuTable.setModel(getTableModel());
            abstractPuTable.getColumnModel().getColumn(0).setMaxWidth(50);
            TableRowSorter<TableModel> puTableSorter = new TableRowSorter<>(getTableModel());
            puTableSorter.setSortable(0, false);
            abstractPuTable.setRowSorter(puTableSorter);
        }
        // Without a detail panel, the record table itself is the content, shown in jScrollPane3
        // with a select-all header. Otherwise the panel is the content, visible only while an
        // archive row is selected.
        if (getPanel() == null) {
            this.component = jScrollPane3;
            TableColumn tableColumn = abstractPuTable.getColumnModel().getColumn(0);
            tableColumn.setHeaderRenderer(new SelectAllHeader(abstractPuTable, 0));
            jScrollPane3.setViewportView(abstractPuTable);
        } else {
            getPanel().setVisible(archiveTable.getSelectedRow() != -1);
            this.component = getPanel();
        }
        paintPanel();
        setModels();
        // Highlighting row 0 fires the selection listeners registered above, which load the first
        // package's records and show the record buttons.
        if (activeTable.getRowCount() > 0) {
            activeTable.setRowSelectionInterval(0, 0);
        }
        // From here on, package changes made by other sessions arrive in packageUpdated.
        NotificationService.getInstance().setUpdateListener(this);
    }

    /**
     * Opens the editor for the highlighted record of the highlighted active package. If another
     * user holds the record's lock, that user's name is shown. Otherwise the lock is taken, the
     * editor runs, the package is reloaded from storage, others are notified, and the lock is
     * released in the finally block.
     */
    private void showActivePuData() {
        final int selectedRow = abstractPuTable.getSelectedRow();
        log.trace("selectedRow=" + selectedRow);
        if (selectedRow < 0) return;
        final int rowIndex = abstractPuTable.convertRowIndexToModel(selectedRow);
        log.trace("showActivePuData  rowIndex=" + rowIndex);
        // Both a record row and a package row are needed; the package is looked up by its model
        // index because the active table can be sorted.
        if (rowIndex == -1 || activeTable.getSelectedRow() == -1) return;

        final AbstractPackage<P> pAbstractPackage = activePackageTableModel.getData().get(activeTable.convertRowIndexToModel(activeTable.getSelectedRow()));
        final P pu = pAbstractPackage.getData().get(rowIndex);
        String lockBy = DataSource.getInstance().getLockBy(packageType, pu.getId());
        if (lockBy != null) {
            DpuDialog.error(String.format("Запись заблокирована пользователем %s", lockBy));
            return;
        }
        DataSource.getInstance().lock(packageType, pu.getId());

        // The validation results for this record id, if any, go to the editor. A non-null return
        // means the editor produced a record, and the same view row is then highlighted again.
        P p = editPu(pu, pAbstractPackage, false, validationResult != null ? validationResult.get(pu.getId()) : null);
        if (getTableModel() != null) {
            List<P> packageData = getPackageData(pAbstractPackage);
            pAbstractPackage.setData(packageData);
            getTableModel().setData(packageData);
            getTableModel().fireTableDataChanged();
        }
        if (p != null) {
            abstractPuTable.setRowSelectionInterval(selectedRow, selectedRow);
            if (getTableModel() != null) {
                getTableModel().fireTableRowsUpdated(selectedRow, selectedRow);
            }
        }
        try {
            NotificationService.getInstance().packageEdited(pAbstractPackage.getId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DataSource.getInstance().unlock(packageType, pu.getId());
        }
    }

    /**
     * Shows an archived record read-only (the true flag), with no locking and no validation
     * results. The highlighted view row is converted to a model index before the lookup.
     */
    private void showArchivePuData() {
        AbstractPackage<P> currentPackage = getCurrentPackage();
        if (currentPackage == null || abstractPuTable.getSelectedRow() == -1) return;
        int rowIndex = abstractPuTable.convertRowIndexToModel(abstractPuTable.getSelectedRow());
        if (rowIndex == -1) return;
        P pu = currentPackage.getData().get(rowIndex);
        editPu(pu, currentPackage, true, null);
    }

    /**
     * Only the active tab is validated; on the archive tab nothing happens. THIRD_EXP_PU saves its
     * exp data first, and its records are never highlighted.
     */
    private void validateCurrentPack() {
        if (leftTabbedPane.getSelectedIndex() == 0) {
            TaskLoader.showLoader(MainView.getMain(), () -> {
                try {
                    AbstractPackage<P> currentPackage = getCurrentPackage();
                    if (currentPackage != null) {
                        if (packageType == PackageType.THIRD_EXP_PU) {
                            updateExp(currentPackage);
                        }
                        validationResult = controlPanelService.validatePack(currentPackage, true, false);
                        if (validationResult != null && packageType != PackageType.THIRD_EXP_PU) {
                            // Collects the ids of records in the table model that appear as keys
                            // in the results, as strings for the renderer. Example: records 10,
                            // 11, 12 and result keys {11} give ["11"]. Keys must equal the record
                            // ids for containsKey to match.
                            List<String> wrongIds = getTableModel().getData().stream()
                                    .map(CommonObject::getId)
                                    .filter(validationResult::containsKey)
                                    .map(String::valueOf)
                                    .collect(Collectors.toList());
                            highlightInvalidRows = true;
                            render.setWrongIds(wrongIds);
                            // The loop starts at 1 so column 0 keeps its checkbox renderer.
                            for (int i = 1; i < abstractPuTable.getColumnCount(); i++) {
                                abstractPuTable.getColumnModel().getColumn(i).setCellRenderer(render);
                            }
                        } else if (packageType != PackageType.THIRD_EXP_PU) {
                            for (int i = 1; i < abstractPuTable.getColumnCount(); i++) {
                                abstractPuTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer());
                            }
                        }
                        abstractPuTable.repaint();
                    } else {
                        JOptionPane.showMessageDialog(MainView.getMain(), "Не выбрана пачка для проверки в разделе 'ДПУ в работе'", "Выбор пачки", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Произошла ошибка при проверке пачки", e);
                }
            });
        }
    }

    @Override
    public void packageUpdated(int packageId, String login, boolean showMessage) {
        int selectedRow = activeTable.getSelectedRow();
        AbstractPackage<P> currentPackage = getCurrentPackage();
        if (currentPackage != null && currentPackage.getId().equals(packageId)) {
            currentPackage.setData(getPackageData(currentPackage));
            currentPackage.setCountData(String.valueOf(currentPackage.getData().size()));
            if (getTableModel() != null) {
                getTableModel().setData(currentPackage.getData());
            }
            if (showMessage) {
                DpuDialog.showInfoDialog("Внимание", String.format("Пачка %s была изменена пользователем %s", currentPackage.getAlias(), login));
            }
            activePackageTableModel.fireTableDataChanged();
        } else {
            try {
                activePackageTableModel.setData(abstractPackageRepository.getActiveOrganizationPackages(packageType));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // The previous view row is restored only if it still exists after the reload.
        if (selectedRow != -1 && selectedRow < activeTable.getRowCount()) {
            activeTable.setRowSelectionInterval(selectedRow, selectedRow);
        } else if (getTableModel() != null) {
            // No row to highlight again (the highlighted pack was the last row and is gone): no records are shown.
            getTableModel().setData(new ArrayList<>());
        }
    }

    /**
     * Acts only on settled events while highlighting is on. It restores default renderers on
     * columns 1 onward and empties the shared result map, so later editPu calls get no per-record
     * results.
     */
    private void clearHighlight(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            log.trace("call clearHighlight(). source: {}", e.getSource());
            if (highlightInvalidRows && validationResult != null) {
                for (int i = 1; i < abstractPuTable.getColumnCount(); i++) {
                    abstractPuTable.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer());
                }
                validationResult.clear();
                highlightInvalidRows = false;
            }
        }
    }

    /**
     * Validates only the given records by wrapping them in a temporary package that copies type,
     * year, quarter and subtype from the current package, which must not be null. An empty list
     * falls back to the highlighted record, which is added to that list, so the list must accept
     * additions.
     */
    private Map<Object, Set<ValidationResult>> validateSelected(List<P> selected, boolean showMessage) {
        if (selected.size() == 0 && abstractPuTable.getSelectedRow() != -1) {
            int index = abstractPuTable.convertRowIndexToModel(abstractPuTable.getSelectedRow());
            selected.add(getTableModel().getData().get(index));
        }
        AbstractPackage<P> singlePack = new AbstractPackage<>();
        singlePack.setPackageType(this.packageType);
        AbstractPackage<P> currentPackage = getCurrentPackage();
        singlePack.setYear(currentPackage.getYear());
        singlePack.setQuarter(currentPackage.getQuarter());
        singlePack.setPackageSubtype(currentPackage.getPackageSubtype());
        singlePack.setData(selected);
        return controlPanelService.validatePack(singlePack, showMessage, true);
    }

    /**
     * Tab change handler. It shows the button panel and filters for the chosen tab, then reloads
     * that tab's packages from the repository. It highlights the first package, or clears both
     * tables when the list is empty. A load error is shown and an empty list is used instead.
     */
    protected void leftPanelChanged() {
        log.trace("change leftTabbedPane");
        archiveButtonPnl.setVisible(leftTabbedPane.getSelectedIndex() == 1);
        activeButtonPnl.setVisible(leftTabbedPane.getSelectedIndex() == 0);
        // рисуем блок "Статус пачки" при переходе на архивную вкладку
        filterStatusCbx.setVisible(leftTabbedPane.getSelectedIndex() == 1);
        filterStatusLbl.setVisible(leftTabbedPane.getSelectedIndex() == 1);
        statusUpdateBtn.setVisible(leftTabbedPane.getSelectedIndex() == 1);
        archivePreviewBtn.setVisible(leftTabbedPane.getSelectedIndex() == 1 && packageType != PackageType.THIRD_EXP_PU);
        editPuBtn.setVisible(leftTabbedPane.getSelectedIndex() == 0 && packageType != PackageType.THIRD_EXP_PU);
        addPuBtn.setVisible(leftTabbedPane.getSelectedIndex() == 0 && packageType != PackageType.THIRD_EXP_PU);
        deletePuBtn.setVisible(leftTabbedPane.getSelectedIndex() == 0 && packageType != PackageType.THIRD_EXP_PU);
        setVisibleButtons();
        hideControls();
        if (getPanel() != null) {
            getPanel().setVisible(true);
        }
        activePackageTableModel.fireTableDataChanged();
        // On the archive tab, the detail panel is visible only while an archive row is selected.
        if (leftTabbedPane.getSelectedIndex() == 1) {
            if (getPanel() != null) {
                getPanel().setVisible(archiveTable.getSelectedRow() != -1);
            }
            try {
                abstractPackageList = abstractPackageRepository.getArchiveOrganizationPackages(packageType);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Произошла ошибка при чтении пачек", e);
                abstractPackageList = new ArrayList<>();
            }
            archivePackageTableModel.setData(abstractPackageList);
            if (CollectionUtils.isNotEmpty(abstractPackageList)) {
                archiveTable.setRowSelectionInterval(0, 0);
            } else {
                archivePackageTableModel.setData(new ArrayList<>());
                if (getTableModel() != null) {
                    getTableModel().setData(new ArrayList<>());
                }
            }
        } else {
            if (getPanel() != null) {
                getPanel().setVisible(activeTable.getSelectedRow() != -1);
            }
            // The active list is reloaded from the repository, so packages added or removed
            // elsewhere appear after a tab switch.
            try {
                abstractPackageList = abstractPackageRepository.getActiveOrganizationPackages(packageType);
                activePackageTableModel.setData(abstractPackageList);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Ошибка получения пачек", e);
                activePackageTableModel.setData(new ArrayList<>());
            }
            if (CollectionUtils.isNotEmpty(abstractPackageList)) {
                activeTable.setRowSelectionInterval(0, 0);
            } else {
                if (getTableModel() != null) {
                    getTableModel().setData(new ArrayList<>());
                }
                activePackageTableModel.setData(new ArrayList<>());
            }
        }
        setModels();
    }

    /**
     * Hides the three exp buttons; it is protected and not final, so subclasses can override it to
     * show them.
     */
    protected void setVisibleButtons() {
        saveExpBtn.setVisible(false);
        cancelExpBtn.setVisible(false);
        dataExpBtn.setVisible(false);
    }
}
