/*
 * Builds an abstract Swing screen for one package type as a horizontal split. The left side holds
 * a toolbar, a titled filter box and a tabbed area inside a scroll pane; the right side holds a
 * header panel, a main component and a bottom row of buttons. The constructor creates only the
 * shared parts: the data table with a grouped header, most of the 64-pixel toolbar buttons and the
 * filter box. paintPanel lays everything out but reads many fields that only subclasses assign, so
 * those must be set before it runs. updateLbs forwards a package to the header panel.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GBC;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.icon.IconDpuSVG;
import by.telvavan.dpu.icon.IconName;
import by.telvavan.dpu.service.ControlPanelService;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * P is the record type that the service and the header panel are typed by; paintPanel is protected
 * and is not called in this class, so each subclass decides when the layout is built.
 */
@SuppressWarnings("unused")
public abstract class AbstractControlPanel<P extends AbstractPu> extends JPanel {
    protected ControlPanelService<P> controlPanelService;
    FindPanel findPanel;

    protected TopPanel<P> topPanel;

    /**
     * init creates most of these; addPuBtn, dataExpBtn, saveExpBtn, cancelExpBtn, editPuBtn,
     * filterPanelShowHide, archivePreviewBtn and deletePuBtn stay null until a subclass assigns
     * them, and paintPanel adds each of those eight to a panel.
     */
    protected JButton
            archiveHomeBtn, activeHomeBtn, addPuBtn, dataExpBtn, saveExpBtn, cancelExpBtn, editPuBtn,
            signBtn, downloadBtn, backToActiveBtn, deletePackBtn, makePkgBtn, validateBtn, filterPanelShowHide,
            activeEditBtn, activeAddBtn, activePrintBtn, archivePrintBtn, archivePreviewBtn,
            sendBtn, activeDeleteBtn, deletePuBtn;

    /**
     * The filter widgets and the jPanel1, archiveButtonPnl, activeButtonPnl and bottomPnl
     * containers are not created here; paintPanel calls setLayout and add on the containers, so a
     * subclass must assign them first or it throws NullPointerException.
     */
    JTextField filterNameTxt;

    JComboBox<String> filterTypeCbx, filterStatusCbx;
    JComboBox<Integer> filterYearCbx, filterQuarterCbx;
    JLabel filterFormLbl, filterYearLbl, filterQuarterLbl, filterStatusLbl;
    JPanel jPanel1, filterPanel, archiveButtonPnl, activeButtonPnl, bottomPnl;

    protected JScrollPane activeScrollPane, archiveScrollPane, jScrollPane3;

    /**
     * component fills the growing middle row of the right column and leftTabbedPane the
     * height-weighted bottom row of the left column; getTabbedPane returns null until
     * leftTabbedPane is assigned.
     */
    protected Component component;
    protected JTabbedPane leftTabbedPane;
    protected JTable activeTable, archiveTable;
    protected TableColumn selectColumn;

    /*
     * Создание элементов таблицы активной пачки
     */
    protected JMenu activeTablePopupItems = new JMenu("Перенести запись");
    /**
     * Field initializers run before the constructor body, so checkSelected and thirdPuTotal
     * already exist when init runs; recountPayment, recountContrib and thirdPuChangeRate stay null
     * until assigned.
     */
    protected JMenuItem
            checkSelected = new JMenuItem("Проверить", IconDpuSVG.icon(IconName.VALIDATE, 0.15f)),
            thirdPuTotal = new JMenuItem("Итого по пачке", IconDpuSVG.icon(IconName.SIGMA, 0.7f)),
            recountPayment,
            recountContrib,
            thirdPuChangeRate;

    /*
     * Создание элементов таблицы ПУ
     */
    protected JPopupMenu puTablePopup = new JPopupMenu();
    protected JMenuItem getFileMenu = new JMenuItem("Открыть отправленный архив");
    protected JPopupMenu activeTablePopupMenu;

    public JTable abstractPuTable;
    protected PackageType packageType;

    /**
     * packageType is stored before init because init reads it to enable or disable the print
     * buttons.
     */
    public AbstractControlPanel(PackageType packageType) {
        this.packageType = packageType;
        init();
    }

    private void init() {
        /*
         * Панель поиска
         */
        findPanel = new FindPanel();
        /*
         * Таблица с данными
         */
        abstractPuTable = new JTable() {
            // JTable calls this factory from its own constructor, so the header is grouped from
            // the start; columnModel is the table's inherited column model.
            @Override
            protected JTableHeader createDefaultTableHeader()
            {
                return new GroupableTableHeader(columnModel);
            }
        };
        abstractPuTable.setShowHorizontalLines(true);
        abstractPuTable.setShowVerticalLines(true);
        /*
         * Разметка визуальная (с кнопками и т.д.)
         */
        sendBtn = createBtn(DpuIcon.UPLOAD_48, "Отправить на портал Фонда");
        archiveHomeBtn = createBtn(DpuIcon.ARCHIVE_UNDO_48, "Вернуться на главную");
        downloadBtn = createBtn(DpuIcon.ARCHIVE_DOWNLOAD_48, "Сохранить пачку в файл");
        signBtn = createBtn(DpuIcon.ARCHIVE_SIGNATURE_48, "Подписать пачку ЭЦП");
        validateBtn = createBtn(DpuIcon.CHECK_FILE_48, "Проверить пачку (F9)");
        backToActiveBtn = createBtn(DpuIcon.ARCHIVE_SUBSCRIBE_48, "Скопировать пачку в раздел «ДПУ в работе»");
        deletePackBtn = createBtn(DpuIcon.ARCHIVE_DELETE_48, "Удалить архивную запись");
        activePrintBtn = createBtn(DpuIcon.PRINT_48, "Напечатать пачку");
        archivePrintBtn = createBtn(DpuIcon.PRINT_48, "Напечатать пачку");
        makePkgBtn = createBtn(DpuIcon.STORAGE_BOX_48, "Сформировать пачку (архив) (CTRL+F9)");
        activeDeleteBtn = createBtn(DpuIcon.DELETE_DOC_48, "Удалить пачку");
        activeEditBtn = createBtn(DpuIcon.COMPOSE_48, "Редактировать пачку");
        activeAddBtn = createBtn(DpuIcon.CREATE_DOC_48, "Создать пачку");
        activeHomeBtn = createBtn(DpuIcon.UNDO_84, "На главную");


        // Two columns where only the second grows, so labels keep their width and combo boxes
        // absorb extra space.
        filterPanel = new JPanel(new MigLayout("insets 0", "[][grow]"));
        // Printing is disabled for ZU1 and enabled for any other type, including a null
        // packageType; a later setEnabled call replaces this state.
        activePrintBtn.setEnabled(!PackageType.ZU1.equals(packageType));
        archivePrintBtn.setEnabled(!PackageType.ZU1.equals(packageType));


    }

    /**
     * Sets the same 64x64 size as minimum, preferred and maximum, so no layout can stretch or
     * shrink a toolbar button.
     */
    private JButton createBtn(DpuIcon dpuIcon, String toolTipText) {
        JButton button = new JButton(dpuIcon);
        button.setToolTipText(toolTipText);
        Dimension dimension = new Dimension(64, 64);
        button.setMaximumSize(dimension);
        button.setMinimumSize(dimension);
        button.setPreferredSize(dimension);
        return button;
    }

    /**
     * Needs topPanel to be assigned first.
     */
    public void updateLbs(AbstractPackage<P> abstractPackage) {
        topPanel.updateLbs(abstractPackage);
    }

    public JTabbedPane getTabbedPane() {
        return leftTabbedPane;
    }

    /**
     * <b>Разметка визуала</b>
     */
    protected void paintPanel() {

        filterPanel.setBorder(BorderFactory.createTitledBorder("Фильтр"));
        // span makes the name field take a whole row, so the labels and combo boxes start on the
        // row below.
        filterPanel.add(filterNameTxt, "growx,span");
        filterPanel.add(filterFormLbl, "");
        filterPanel.add(filterTypeCbx, "");
        filterPanel.add(filterYearLbl, "right");
        filterPanel.add(filterYearCbx, "");
        // split 2 shares this cell with the quarter combo box, keeping label and box together at
        // the right.
        filterPanel.add(filterQuarterLbl, "split 2,right");
        filterPanel.add(filterQuarterCbx, "");


        archiveButtonPnl.setLayout(new MigLayout("insets 5"));
        archiveButtonPnl.add(archiveHomeBtn, "");
        archiveButtonPnl.add(backToActiveBtn, "");
        archiveButtonPnl.add(deletePackBtn, "");
        archiveButtonPnl.add(downloadBtn, "");
        archiveButtonPnl.add(signBtn, "");
        archiveButtonPnl.add(sendBtn, "");
        archiveButtonPnl.add(archivePrintBtn, "");

        activeButtonPnl.setLayout(new MigLayout("insets 5"));
        activeButtonPnl.add(activeHomeBtn, "");
        activeButtonPnl.add(activeAddBtn, "");
        activeButtonPnl.add(activeEditBtn, "");
        activeButtonPnl.add(activeDeleteBtn, "");
        activeButtonPnl.add(activePrintBtn, "");
        activeButtonPnl.add(validateBtn, "");
        activeButtonPnl.add(makePkgBtn, "");


        jPanel1.setLayout(new GridBagLayout());
        // Both button panels take grid cell 0,0 with weightx 1.0 and a west anchor; rows 1 to 3
        // hold the filter toggle, the filter box and the tabbed pane, which alone has weighty 1.0
        // and so receives all spare height.
        jPanel1.add(activeButtonPnl, new GBC(0, 0).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.WEST)); //0,0
        jPanel1.add(archiveButtonPnl, new GBC(0, 0).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.WEST)); //0,0
        jPanel1.add(filterPanelShowHide, new GBC(0, 1).setInsets(0, 5, 5, 5).setFill(GridBagConstraints.HORIZONTAL)); //0,1
        jPanel1.add(filterPanel, new GBC(0, 2).setInsets(0, 0, 5, 0).setFill(GridBagConstraints.HORIZONTAL)); //0,2
        jPanel1.add(leftTabbedPane, new GBC(0, 3).setWeight(0.0, 1.0).setInsets(0).setFill(GridBagConstraints.BOTH)); //0,3
        // hidemode 3 lets a hidden button give up its space, so the visible buttons in the bottom
        // row close ranks.
        bottomPnl.setLayout(new MigLayout("hidemode 3,insets 2"));
        bottomPnl.add(dataExpBtn, "");
        bottomPnl.add(addPuBtn, "");
        bottomPnl.add(cancelExpBtn, "");
        bottomPnl.add(saveExpBtn, "");
        bottomPnl.add(editPuBtn, "");
        bottomPnl.add(archivePreviewBtn, "");
        bottomPnl.add(deletePuBtn, "");
        // wrap 1 gives a single column; in the row spec only the middle row grows, so the header
        // and the bottom buttons keep their preferred height.
        JPanel rightPanel = new JPanel(new MigLayout("insets 2,wrap 1","[grow]","[][grow][]"));
        rightPanel.setBorder(BorderFactory.createTitledBorder(""));
        rightPanel.add(topPanel, "growx");
        rightPanel.add(component, "grow");
        rightPanel.add(bottomPnl, "growx");
        JScrollPane leftScrollPane = new JScrollPane();
        leftScrollPane.setViewportView(jPanel1);
        // The left side goes into a scroll pane so the toolbar and filters stay reachable when the
        // divider narrows it.
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        jSplitPane.setLeftComponent(leftScrollPane);
        jSplitPane.setRightComponent(rightPanel);
        // fill with a growing column lets the split pane take the whole panel.
        setLayout(new MigLayout("inset 2,fill", "[grow]"));
        add(jSplitPane, "grow");
    }

    public JTable getActiveTable() {
        return activeTable;
    }

    public JTable getArchiveTable() {
        return archiveTable;
    }
}
