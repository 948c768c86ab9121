/*
 * Builds and runs the application's main window. The constructor hands all widget creation to one
 * SwingUtil.invokeLater block: the frame, its menu bar and a handler for each menu item. Most
 * handlers open a ModalDialog with a panel, often only once a current payer organization is set.
 * show() lays out the frame and can add a tray icon, then runs loadData(), which chooses the
 * current user and payer and updates the title and admin menu, before it creates the Spring
 * context. The frame, admin menu, home panel and context are static, so changeTitle, changePanel,
 * changeDB and showAdminMenu act on the one window, and show() must run only after the
 * constructor's block has created them.
 */
package by.telvavan.dpu.view;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.ApplicationSettingPanel;
import by.telvavan.dpu.component.panel.DatabaseConfigPanel;
import by.telvavan.dpu.component.panel.ExportDirectoriesPanel;
import by.telvavan.dpu.component.panel.FindInsuredPersonPanel;
import by.telvavan.dpu.component.panel.HomePanel;
import by.telvavan.dpu.component.panel.InsuredPersonsDirectoryPanel;
import by.telvavan.dpu.component.panel.LockedObjectsPanel;
import by.telvavan.dpu.component.panel.OrganizationManagePanel;
import by.telvavan.dpu.component.panel.PayerExperiencePanel;
import by.telvavan.dpu.component.panel.PortalDocStatusPanel;
import by.telvavan.dpu.component.panel.PortalPanel;
import by.telvavan.dpu.component.panel.directory.AverageSalaryPanel;
import by.telvavan.dpu.component.panel.directory.CountryDirectoryPanel;
import by.telvavan.dpu.component.panel.directory.DirectoryPanel;
import by.telvavan.dpu.component.panel.directory.DismissCausePanel;
import by.telvavan.dpu.component.panel.directory.NameRanksPanel;
import by.telvavan.dpu.component.panel.directory.OkigDirectoryPanel;
import by.telvavan.dpu.component.panel.directory.RankDirectoryPanel;
import by.telvavan.dpu.component.panel.directory.RateDataPanel;
import by.telvavan.dpu.component.panel.directory.SubdivisionNamesPanel;
import by.telvavan.dpu.component.panel.user.LoginPanel;
import by.telvavan.dpu.component.panel.user.UserManagmentPanel;
import by.telvavan.dpu.component.table.model.ActivityTypeTableModel;
import by.telvavan.dpu.component.table.model.LowSalaryTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.feature.PreferencesChangeListener;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.UserRepository;
import by.telvavan.dpu.service.ActionMenuService;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.OperatorService;
import by.telvavan.dpu.service.PdfService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.service.UpdateService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.service.directory.InsuranceDirectoryService;
import by.telvavan.dpu.util.ContextConfig;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.util.FileChooser;
import by.telvavan.dpu.database.Settings;
import by.telvavan.dpu.util.SwingUtil;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.models.User;
import by.telvavan.ssf.flk.constants.PackageType;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Implements PreferencesChangeListener, but its preferencesChanged only logs the map; nothing in
 * this class reacts to a preference change.
 */
public class MainView implements PreferencesChangeListener {

    private static final Logger log = LoggerFactory.getLogger(MainView.class);

    /**
     * Static so that static helpers such as changeTitle, changePanel and changeDB can reach the
     * frame through getMain(). Constructing another MainView replaces it.
     */
    private static JFrame mainJFrame;
    private JMenuItem createFirstPuMenuItem;
    private JMenuItem createSecondPuMenuItem;
    private JMenuItem openHomeDirMenu;
    private JMenuItem sendToPortalMenu;
    private JMenuItem checkoutStatusesMenu;
    private JMenu checkPuMenu;
    private JMenu importOldDataMenu;
    private JMenu fileMenu;
    private JMenu directoryMenu;
    private JMenu serviceMenu;
    private JMenu infoMenu;
    private JMenu settingsMenu;
    private JMenu signMenu;
    private JMenu portalMenu;
    /**
     * Static so showAdminMenu can change its visibility without an instance; it is null until the
     * constructor's queued block runs, and showAdminMenu called before then would fail.
     */
    private static JMenu adminMenu;
    private JMenuBar menuBar;
    private JMenuItem insuredPerson;
    private JMenuItem nameRanks;
    private JMenuItem subdivisionName;
    private JMenuItem updateMenu;
    private JMenuItem minSalary;
    private JMenuItem ranks;
    private JMenuItem rate;
    private JMenuItem citizenship;
    private JMenuItem activity;
    private JMenuItem avarageSolary;
    private JMenuItem dimissDirectory;
    private JMenuItem okig;
    private JMenuItem exportDirectories;
    private JMenuItem importDirectories;
    private JMenuItem createDumpMenu;
    private JMenuItem databaseConfigMenu;
    private JMenuItem importOldInsuranceMenu;
    private JMenuItem switchOrganizationMenu;
    private JMenuItem logout;
    private JMenuItem userAdminMenu;
    private JMenuItem applicationSetting;
    private JMenuItem validatePack;
    private JMenuItem signFileMenu;
    private JMenuItem signCheck;
    private JMenuItem videoMenu;
    private JMenuItem lockedObjects;
    private JMenuItem expMenu;
    private JMenuItem logMenu;
    private JMenuItem printPack;
    private JMenuItem findInsuredPerson;

    /**
     * Assigned only at the end of the block that show() passes to SwingUtil.invokeLater, so
     * getApplicationContext returns null until that block has finished.
     */
    private static ApplicationContext appcontext;
    /**
     * Created at the end of the constructor block and installed by show(); a later change of user
     * or database installs a new HomePanel rather than this one.
     */
    private static HomePanel homePanel;

    /**
     * One instance serves both the manual check on the File menu, checkForUpdate(true), and the
     * automatic check in loadData, checkForUpdate(false).
     */
    private final UpdateService updateService = new UpdateService();
    /**
     * Built in the constructor block once the frame exists; the signing, validation, directory
     * import, dump and help-link handlers all call into it.
     */
    private ActionMenuService actionMenuService;
    /**
     * Read from the configuration before the UI block is queued, so the lambdas inside that block
     * can fetch localized labels through it.
     */
    private final ResourceBundle resourceBundle;

    /**
     * Only the resource bundle is set at once; the three listeners are wired to the settings,
     * license and about actions built inside the queued block.
     */
    public MainView(Configuration configuration, ActionListener preferencesActionListener,
            ActionListener licenseActionListener, ActionListener aboutActionListener) {
        this.resourceBundle = configuration.getResourceBundle();
        SwingUtil.invokeLater(() -> {
            // The platform's menu shortcut modifier; below it is combined with Shift for the
            // settings accelerator.
            int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

            logMenu = new JMenuItem("Изменения в программе", DpuIcon.LOG_16);
            logMenu.addActionListener(o -> {
                try {
                    // The change log PDF is copied from the classpath into a temp file on each
                    // click; createTempFile has already created an empty file, which is deleted
                    // and then written from the resource bytes.
                    File tmp = File.createTempFile("tmp", ".pdf");
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                    // try-with-resources closes the classpath stream; if change_log.pdf is absent
                    // the stream is null, and the exception this causes is only logged by the
                    // catch below, with no dialog.
                    try (InputStream in = getClass().getClassLoader().getResourceAsStream("change_log.pdf")) {
                        FileUtils.writeByteArrayToFile(tmp, IOUtils.toByteArray(in));
                    }
                    PdfService.show(tmp);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            });

            expMenu = new JMenuItem("Стаж работников", DpuIcon.PROFILES_16);
            expMenu.addActionListener(o -> {
                // With no current payer, the organization panel opens instead and the experience
                // panel is not shown, so the user has to choose this item again after picking a
                // payer.
                if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization())
                        .isEmpty()) {
                    new ModalDialog(resourceBundle.getString("select_payer"), new OrganizationManagePanel(), false, false);
                } else {
                    new ModalDialog("Стаж работников", new PayerExperiencePanel());
                }
            });

            // Starts hidden and nothing in this class makes it visible, so its two portal items
            // stay out of sight unless other code shows the menu.
            portalMenu = new JMenu("Портал");
            portalMenu.setVisible(false);
            portalMenu.setIcon(DpuIcon.PORTAL_16);

            sendToPortalMenu = new JMenuItem("Отправить документ на портал");
            sendToPortalMenu.setIcon(DpuIcon.WEB_16);
            sendToPortalMenu.addActionListener(o -> {
                // The dialog's close callback finds the window that holds the panel through
                // SwingUtilities.getWindowAncestor and disposes it.
                PortalPanel portalPanel = new PortalPanel(PortalDocType.ANY);
                new ModalDialog("Отправка на портал", portalPanel,
                        () -> (SwingUtilities.getWindowAncestor(portalPanel)).dispose());
            });

            checkoutStatusesMenu = new JMenuItem("Просмотреть статусы документов");
            checkoutStatusesMenu.setIcon(DpuIcon.REFRESH_16);
            checkoutStatusesMenu.addActionListener(o -> new ModalDialog("Отправка на портал",
                    new PortalDocStatusPanel(PortalDocType.ANY)));

            portalMenu.add(sendToPortalMenu);
            portalMenu.add(checkoutStatusesMenu);

            mainJFrame = new JFrame("ДПУ 3.0");
            // EXIT_ON_CLOSE still lets the windowClosing listener run first, so the cleanup below
            // happens before the JVM stops; the listener also ends with its own System.exit(0).
            mainJFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mainJFrame.addWindowListener(
                    new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            // Releases the lock for each PackageType; a failure on one type is
                            // swallowed so the other types and the rest of shutdown still run.
                            for (PackageType packageType : PackageType.values()) {
                                try {
                                    DataSource.getInstance().unlockTypeForUser(packageType);
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                // A failure to close the connection is ignored too, so shutdown
                                // always goes on to the archiving prompt.
                                DataSource.getInstance().getConnection().close();
                            } catch (Exception ignored) {
                            }
                            // Runs after the connection close attempt, so it asks about the zip
                            // copy last, just before exit.
                            dataBaseArchiving();
                            System.exit(0);
                        }
                    });

            mainJFrame.setMinimumSize(new Dimension(Constants.MINIMAL_WIDTH, Constants.MINIMAL_HEIGHT));
            mainJFrame.setIconImages(Arrays.asList(
                    SwingUtil.getImage("/ico/logo-32.png"),
                    SwingUtil.getImage("/ico/logo-64.png"),
                    SwingUtil.getImage("/ico/logo-128.png")
                    ));

            mainJFrame.setJMenuBar(menuBar);

            // Needs the frame, so it is created after it; the handlers below that sign, validate,
            // import, dump or open help links all go through this instance.
            actionMenuService = new ActionMenuService(mainJFrame);
            signMenu = new JMenu("ЭЦП");
            signMenu.setIcon(DpuIcon.ACCESS_16);
            signFileMenu = new JMenuItem(resourceBundle.getString("signFileMenu"));
            signCheck = new JMenuItem(resourceBundle.getString("signCheck"));
            signMenu.add(signFileMenu);
            signMenu.add(signCheck);
            signCheck.addActionListener(o -> actionMenuService.verifySignedFile());
            signFileMenu.addActionListener(o -> actionMenuService.signFile());
            // Signing is switched off when PlatformService reports a Mac; the menu stays but its
            // items cannot be reached.
            signMenu.setEnabled(!PlatformService.getInstance().isMac());
            checkPuMenu = new JMenu(resourceBundle.getString("checkPuMenu"));
            validatePack = new JMenuItem(resourceBundle.getString("validatePack"));
            validatePack.setIcon(DpuIcon.PACKAGE_SEARCH_16);
            validatePack.addActionListener(o -> actionMenuService.validatePack());
            checkPuMenu.add(validatePack);

            dimissDirectory = new JMenuItem("Основание увольнения", DpuIcon.DISMISS);
            dimissDirectory.addActionListener(
                    o -> new ModalDialog("Справочник оснований увольнения", new DismissCausePanel())
            );

            findInsuredPerson = new JMenuItem("Поиск ЗЛ", DpuIcon.SEARCH_16);
            findInsuredPerson.addActionListener(
                    o -> new ModalDialog("Поиск застрахованного лица по пачкам", new FindInsuredPersonPanel())
            );

            printPack = new JMenuItem("Печать", DpuIcon.PRINT_16);
            printPack.setIcon(DpuIcon.PRINT_PACK_16);
            // Opens a file chooser over the main frame and hands the chosen file to
            // OperatorService for validation and PDF export; a failure is logged and shown in an
            // error dialog, and Cancel does nothing.
            printPack.addActionListener(o -> {
                FileChooser chooser = new FileChooser();
                int returnValue = chooser.showOpenDialog(getMain());
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    try {
                        new OperatorService().validateAndExportToPdf(chooser.getSelectedFile());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        DpuDialog.error("Ошибка", e);
                    }
                }
            });
            updateMenu = new JMenuItem("Проверить обновления");
            updateMenu.setIcon(DpuIcon.REFRESH_16);
            updateMenu.addActionListener(
                    o -> updateService.checkForUpdate(true)
            );

            // The bar is created here, after the frame, and the finished bar is attached near the
            // end of this block.
            menuBar = new JMenuBar();

            fileMenu = new JMenu();
            directoryMenu = new JMenu();
            serviceMenu = new JMenu();
            infoMenu = new JMenu();
            settingsMenu = new JMenu("Настройки");
            adminMenu = new JMenu("Администрирование");

            switchOrganizationMenu = new JMenuItem("Выбор плательщика");
            switchOrganizationMenu.setIcon(DpuIcon.CHANGE_16);
            // Opens the payer picker through setOrg, the same dialog the payer-scoped items open
            // when no payer is set.
            switchOrganizationMenu.addActionListener(o -> setOrg());

            lockedObjects = new JMenuItem("Заблокированные объекты", DpuIcon.LOCK_16);
            lockedObjects.addActionListener(o -> new ModalDialog("Заблокированные объекты", new LockedObjectsPanel()));
            adminMenu.add(lockedObjects);

            fileMenu.setText("Файл");
            fileMenu.add(printPack);
            fileMenu.add(switchOrganizationMenu);
            fileMenu.add(updateMenu);
            createFirstPuMenuItem = new JMenuItem();

            importOldInsuranceMenu = new JMenuItem("Застрахованные лица");
            importOldInsuranceMenu.addActionListener(o -> {
                // Without a current payer the import is not tried: the payer picker opens and the
                // handler returns. Import errors are only logged, with no dialog.
                if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                        isEmpty()) {
                    setOrg();
                    return;
                }
                try {
                    JFileChooser chooser = new FileChooser();
                    int returnValue = chooser.showOpenDialog(getMain());
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        new InsuranceDirectoryService().importData(chooser.getSelectedFile().getAbsolutePath());
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            });

            importOldDataMenu = new JMenu("Загрузить старые справочники");
            importOldDataMenu.setIcon(DpuIcon.PARCHMENT_16);
            createFirstPuMenuItem.setText("Форма ПУ-1");
            createSecondPuMenuItem = new JMenuItem();
            createSecondPuMenuItem.setText("Форма ПУ-2");

            userAdminMenu = new JMenuItem("Управление пользователями", DpuIcon.USERS_16);
            userAdminMenu.addActionListener(e -> new ModalDialog("Управление пользователями", new UserManagmentPanel()));
            adminMenu.add(userAdminMenu);

            logout = new JMenuItem("Сменить пользователя");
            logout.setIcon(DpuIcon.CHANGE_USER_16);
            logout.addActionListener(o -> {
                // The user id is read before and after the login dialog, and the home panel is
                // rebuilt only if there was no user before or the id changed. Example: id 3 logs
                // in again as 3, so nothing is rebuilt; a login as 5 rebuilds it. Starting from no
                // user, the panel is rebuilt even if the login is cancelled, because oldID is
                // null.
                Integer oldID = CurrentUserService.getInstance().getCurrentUser() == null ? null : CurrentUserService.getInstance().getCurrentUser().getId();
                Integer currentId = null;
                new ModalDialog("Авторизация", new LoginPanel());
                if (CurrentUserService.getInstance().getCurrentUser() != null) {
                    currentId = CurrentUserService.getInstance().getCurrentUser().getId();
                }
                if (oldID == null || !oldID.equals(currentId)) {
                    // Indexes component 0, so the content pane must already hold a panel, as it
                    // does once show() has installed the home panel.
                    getMain().getContentPane().getComponents()[0].setVisible(false);
                    getMain().getContentPane().removeAll();
                    changePanel(
                            new HomePanel(),
                            getMain().getContentPane());
                }
            });
            importOldDataMenu.add(importOldInsuranceMenu);

            // On Yes, the action posts a WINDOW_CLOSING event rather than exiting directly, so the
            // unlock, connection close and archive steps of windowClosing still run.
            Action exitAction
                    = SwingUtil.newAction("Выход", DpuIcon.EXIT_16, true,
                            "Выход из программы", o -> {
                                int reply
                                = DpuDialog.showConfirmDialog("Выход из программы Ввод ДПУ 3.0",
                                        "Вы желаете выйти из программы Ввод ДПУ 3.0?",
                                        DpuIcon.LOGO);
                                if (reply == JOptionPane.YES_OPTION) {
                                    mainJFrame.dispatchEvent(new WindowEvent(mainJFrame, WindowEvent.WINDOW_CLOSING));
                                }
                            });
            fileMenu.add(logout);
            // Alt+F4 triggers the same exit action, so it also asks for confirmation first.
            fileMenu.add(exitAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
            menuBar.add(fileMenu);
            menuBar.add(checkPuMenu);

            directoryMenu.setText("Справочники");

            insuredPerson = new JMenuItem("Застрахованные лица", DpuIcon.PAYROLL);
            insuredPerson.addActionListener(evt -> showInsuredPersonListDialog());

            nameRanks = new JMenuItem("Наименование должности, профессии", DpuIcon.PAYROLL);
            nameRanks.addActionListener(evt -> showNameRanksDialog());

            subdivisionName = new JMenuItem("Структурные подразделения", DpuIcon.PAYROLL);
            subdivisionName.addActionListener(evt -> showSubdivisionNameDialog());

            minSalary = new JMenuItem("Причина начисления меньше минимальной з/п", DpuIcon.TREATMENT);
            minSalary.addActionListener(o ->
                    showLowSalaryDirectoryDialog()
            );

            ranks = new JMenuItem("Классы госслужащих", DpuIcon.TREATMENT);
            ranks.addActionListener(o ->
                    showRanksDirectoryDialog()
            );

            rate = new JMenuItem("Тарифы", DpuIcon.RATE);
            rate.addActionListener(o ->
                    showRateDialog()
            );

            citizenship = new JMenuItem("Гражданство", DpuIcon.PASSPORT);
            citizenship.addActionListener(e -> showCountryDirectoryDialog());

            activity = new JMenuItem("Вид деятельности", DpuIcon.CROSSFIT);
            activity.addActionListener(o ->
                    showActivityTypeDialog()
            );

            okig = new JMenuItem("ОКРБ «Занятия»", DpuIcon.ACTIVITY);
            okig.addActionListener(o ->
                    showOkigDialog()
            );

            avarageSolary = new JMenuItem("Средняя и минимальная зарплата", DpuIcon.MONEY);
            avarageSolary.addActionListener(o -> showAverageSalaryDialog());

            // Items appear in this order, not the order they were created; the payer experience
            // item created at the top comes first.
            directoryMenu.add(expMenu);
            directoryMenu.add(okig);
            directoryMenu.add(ranks);
            directoryMenu.add(insuredPerson);
            directoryMenu.add(nameRanks);
            directoryMenu.add(subdivisionName);
            directoryMenu.add(minSalary);
            directoryMenu.add(rate);
            directoryMenu.add(citizenship);
            directoryMenu.add(activity);
            directoryMenu.add(avarageSolary);
            directoryMenu.add(dimissDirectory);

            menuBar.add(directoryMenu);

            exportDirectories = new JMenuItem("Выгрузить справочники");
            exportDirectories.setIcon(DpuIcon.UPLOAD_16);
            importDirectories = new JMenuItem("Загрузить справочники");
            importDirectories.setIcon(DpuIcon.DOWNLOAD_16);
            // Import runs only when a current payer is set; otherwise the click does nothing,
            // unlike export below, which opens the payer picker.
            importDirectories.addActionListener(o ->
                    {
                        if (CurrentOrganizationService.getInstance().getCurrentOrganization() != null) {
                            actionMenuService.importDirectories();
                        }
                    }
            );
            // exportDirectoriesDialog repeats the same payer check itself, so this check only
            // chooses between the picker and the export dialog.
            exportDirectories.addActionListener(o -> {
                if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                        isEmpty()) {
                    setOrg();
                } else {
                    exportDirectoriesDialog();
                }
            });
            applicationSetting = new JMenuItem("Безопасность", DpuIcon.SETTINGS_16);
            adminMenu.add(applicationSetting);
            databaseConfigMenu = new JMenuItem("Настройки базы данных");
            databaseConfigMenu.setIcon(DpuIcon.DATABASE_16);
            databaseConfigMenu.addActionListener(o -> {
                // A non-blank ssf.datasource system property fixes the database, and the settings
                // panel is then refused with an error dialog.
                if (StringUtils.isBlank(System.getProperty("ssf.datasource"))) {
                    new ModalDialog("Настройки базы данных", new DatabaseConfigPanel());
                } else {
                    DpuDialog.error("База данных определена параметром, изменение настроек невозможно");
                }
            });
            applicationSetting.addActionListener(o -> new ModalDialog("Настройки программы", new ApplicationSettingPanel()));

            createDumpMenu = new JMenuItem("Заархивировать базу");
            createDumpMenu.setIcon(DpuIcon.BACKUP_16);
            createDumpMenu.addActionListener(o -> actionMenuService.createDumpMenu());
            openHomeDirMenu = new JMenuItem("Открыть папку в проводнике");
            openHomeDirMenu.setIcon(DpuIcon.FOLDER_16);
            openHomeDirMenu.addActionListener(
                    o -> {
                        // Opens the working directory in the system file browser when Desktop is
                        // supported; an IOException only prints a stack trace. The item is added
                        // to the menu only on Windows.
                        if (Desktop.isDesktopSupported()) {
                            try {
                                Desktop.getDesktop().open(new File(System.getProperty("user.dir")));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );

            serviceMenu.setText("Сервис");
            serviceMenu.add(exportDirectories);
            serviceMenu.add(importDirectories);

            serviceMenu.add(createDumpMenu);

            serviceMenu.add(signMenu);
            serviceMenu.add(portalMenu);
            serviceMenu.add(findInsuredPerson);
            serviceMenu.add(importOldDataMenu);
            if (Platform.isWindows()) {
                serviceMenu.add(openHomeDirMenu);
            }
            menuBar.add(serviceMenu);

            infoMenu.setText("Справка");

            settingsMenu.add(databaseConfigMenu);
            Action preferencesAction
                    = SwingUtil.newAction("Настройки программы", DpuIcon.SETTINGS_16, true,
                            "Панель настроек программы", preferencesActionListener);
            // The settings action opens with the platform menu modifier plus Shift plus P, and
            // runs the preferences listener passed to the constructor.
            settingsMenu.add(preferencesAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                    menuShortcutKeyMask | InputEvent.SHIFT_MASK));

            menuBar.add(adminMenu);
            menuBar.add(settingsMenu);

            videoMenu = new JMenuItem("Помощь(видео)", DpuIcon.YOUTUBE);
            videoMenu.addActionListener(o -> actionMenuService.openLinkHelp());
            infoMenu.add(logMenu);
            infoMenu.add(videoMenu);

            Action licenseAction
                    = SwingUtil.newAction("Пользовательское соглашение",
                            SwingUtil.newImageIcon("/ico/agreement-16.png"), true,
                            "Пользовательское соглашение",
                            licenseActionListener);
            infoMenu.add(licenseAction);

            Action aboutAction
                    = SwingUtil.newAction("О программе", SwingUtil.newImageIcon("/ico/about-16.png"), true,
                            "Сведения о ДПУ 3.0",
                            aboutActionListener);
            // F1 with no modifier opens the about action.
            infoMenu.add(aboutAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            menuBar.add(infoMenu);
            // Attaches the finished bar; pack then sizes the frame to its preferred size, which
            // show() replaces with setSize.
            mainJFrame.setJMenuBar(menuBar);
            homePanel = new HomePanel();
            mainJFrame.pack();
        });
    }

    private void showAverageSalaryDialog() {
        new ModalDialog("Справочник средней и минимальной зарплаты", new AverageSalaryPanel());
    }

    /**
     * Like most directory openers here, it opens the payer picker instead when no current payer is
     * set; the directory dialog appears only after a later click.
     */
    public void showInsuredPersonListDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Справочник застрахованных лиц", new InsuredPersonsDirectoryPanel());
        }
    }

    public void showNameRanksDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Наименование должности, профессии", new NameRanksPanel());
        }
    }

    public void showSubdivisionNameDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Структурные подразделения", new SubdivisionNamesPanel());
        }
    }

    public void showActivityTypeDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            // Rows come from DirectoryService's activity-type list, fetched each time the dialog
            // opens.
            new ModalDialog("Справочник видов деятельности", new DirectoryPanel(new ActivityTypeTableModel(
                    DirectoryService.getInstance().getActivityTypeList())));
        }
    }

    private void showRateDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Справочник тарифов", new RateDataPanel(true));
        }
    }

    private void showCountryDirectoryDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Справочник стран", new CountryDirectoryPanel());
        }
    }

    private void showLowSalaryDirectoryDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            // The list of reasons for pay below the minimum is fetched from DirectoryService each
            // time, and then wrapped in a table model for the generic DirectoryPanel.
            new ModalDialog("Справочник причин начисления меньше минимальной з/п", new DirectoryPanel(
                    new LowSalaryTableModel(DirectoryService.getInstance().getLowSalaryList())));
        }
    }

    private void showRanksDirectoryDialog() {
        // Unlike the payer-scoped directories, the civil servant classes open without a current
        // payer, and so do OKRB and average salary.
        new ModalDialog("Классы госслужащих",
                new RankDirectoryPanel());
    }

    private void exportDirectoriesDialog() {
        if (Optional.ofNullable(CurrentOrganizationService.getInstance().getCurrentOrganization()).
                isEmpty()) {
            setOrg();
        } else {
            new ModalDialog("Выбор справочников для выгрузки",
                    new ExportDirectoriesPanel());
        }
    }

    public static void showAdminMenu() {
        // Visible only when a user is logged in whose login equals admin in any letter case; with
        // no user it is hidden. changeTitle calls this, so each title update checks it again.
        adminMenu.setVisible(
                CurrentUserService.getInstance().getCurrentUser() != null && "admin".equalsIgnoreCase(
                        CurrentUserService.getInstance().getCurrentUser().getLogin()
                )
        );
    }

    /**
     * Runs initDataSource() before the loader task so that the user and organization repositories
     * used below have a data source. User and payer selection, the admin menu, the title and the
     * update check all run inside TaskLoader.showLoader.
     */
    private void loadData() {
        DataSource.getInstance().initDataSource();
        TaskLoader.showLoader(getMain(), () -> {
            try {
                try {
                    // When the JCE provider path preference is blank, it is filled from the
                    // ecp_folder setting cut at its last backslash: C:\a\b\f.dll becomes C:\a\b. A
                    // missing setting or a path with no backslash throws, the throw is swallowed,
                    // and the preference stays blank.
                    if (StringUtils.isBlank(
                            PreferencesService.getInstance().
                                    getConfiguration().getPreferences().get("DpuGuiPreferences.AvJceProvPath"))) {
                        PreferencesService.getInstance().
                                getConfiguration().getPreferences().put("DpuGuiPreferences.AvJceProvPath",
                                Settings.getInstance().getSettings().get("ecp_folder").substring(0,
                                        Settings.getInstance().getSettings().get("ecp_folder").lastIndexOf("\\")));
                    }
                } catch (Exception ignored) {
                }
                // With no password_enable setting, a sole user is logged in, and with zero or
                // several users no one is and no dialog opens. With the setting present, a sole
                // user is logged in only when it equals 0; any other case opens the login dialog.
                List<User> all = new UserRepository().getAll();
                if (Objects.isNull(Settings.getInstance().getSettings().get("password_enable"))) {
                    if (all.size() == 1) {
                        CurrentUserService.getInstance().setCurrentUser(all.get(0));
                    }
                } else {
                    if (all.size() == 1 && "0".equals(Settings.getInstance().getSettings().
                            get("password_enable"))) {
                        CurrentUserService.getInstance().setCurrentUser(all.get(0));
                    } else {
                        new ModalDialog("Вход", new LoginPanel(), true, false);
                    }
                }

                List<Organization> organizations = new OrganizationRepository().getAll();
                // Several organizations or none open the organization panel to pick or add one;
                // exactly one becomes current at once, with the title updated and a new HomePanel
                // installed.
                if (organizations.size() > 1) {
                    new ModalDialog("Выберите организацию", new OrganizationManagePanel(), false, false);
                } else if (organizations.size() == 0) {
                    new ModalDialog("Добавить организацию", new OrganizationManagePanel(), false, false);
                } else {
                    CurrentOrganizationService.getInstance().setCurrentOrganization(organizations.get(0));
                    changeTitle();
                    changePanel(new HomePanel(),
                            MainView.getMain().getContentPane());
                }

                // Runs after whichever branch was taken, so the admin menu and title match the
                // user and payer now set.
                showAdminMenu();
                changeTitle();
                try {
                    // The automatic update check runs only when requestFrequency parses to a
                    // positive integer; a missing key defaults to 0, and a non-numeric value
                    // throws into the error dialog below.
                    if (Integer.parseInt(PreferencesService.getInstance().
                            getConfiguration().getPreferences().
                            getOrDefault("DpuGuiPreferences.requestFrequency", "0")) > 0) {
                        updateService.checkForUpdate(false);
                    }
                } catch (Exception e) {
                    DpuDialog.error("Произошла ошибка инициализации приложения", e);
                    log.error(e.getMessage(), e);
                }
            } catch (Exception e) {
                DpuDialog.error("Произошла ошибка инициализации приложения", e);
                log.error(e.getMessage(), e);
            }
        });
    }

    public void showOkigDialog() {
        new ModalDialog("ОКРБ \"Занятия\"", new OkigDirectoryPanel());
    }

    /**
     * Title is the current payer's fund UNP, tax UNP and name joined by spaces, plus the user name
     * unless the login is exactly admin, then the version. Example: 100, 200, Org and user U give
     * 100 200 Org U followed by the version. The check is case-sensitive, so a login of Admin gets
     * its name in the title and, through showAdminMenu, also the admin menu.
     */
    public static void changeTitle() {
        String title;
        if (CurrentOrganizationService.getInstance().getCurrentOrganization() != null) {
            title
                    = CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond() + " "
                    + CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpTax() + " "
                    + CurrentOrganizationService.getInstance().getCurrentOrganization().getName();
            if (CurrentUserService.getInstance().getCurrentUser() != null && !"admin".equals(
                    CurrentUserService.getInstance().getCurrentUser().getLogin())) {
                title += " " + CurrentUserService.getInstance().getCurrentUser().getUserName();
            }
        } else {
            title = "Не выбран плательщик";
        }
        getMain().setTitle(title + " " + DpuVersionService.getInstance().getVersion());
        showAdminMenu();
    }

    /**
     * Replaces all of the container's children with the one panel, stretched on both axes: 757 by
     * 545 preferred, the panel's own minimum, no maximum. It can run before the frame exists,
     * because the repaint is skipped while mainJFrame is null.
     */
    public static void changePanel(JPanel jPanel, Container container) {
        container.removeAll();
        GroupLayout layout = new GroupLayout(container);
        container.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel, GroupLayout.DEFAULT_SIZE, 757, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
        );
        if (mainJFrame != null) {
            mainJFrame.repaint();
        }
    }

    /**
     * Null until the constructor's queued block has created the frame; every static helper here
     * reaches the window through this.
     */
    public static JFrame getMain() {
        return mainJFrame;
    }

    /**
     * Instance accessor for the same static frame that getMain returns.
     */
    public JFrame getMainFrame() {
        return mainJFrame;
    }

    public static ApplicationContext getApplicationContext() {
        return appcontext;
    }

    @SuppressWarnings("unchecked")
    public void show(Point location, Dimension size, boolean maximize, boolean showSystemTray) {
        log.trace("mainFrame.show begin Dimension: " + size);
        showSystemTray(showSystemTray);
        // Uses the HomePanel built in the constructor, which must therefore have finished its
        // queued block before show is called.
        changePanel(homePanel, mainJFrame.getContentPane());
        mainJFrame.setLocation(location);
        mainJFrame.setSize(size);
        // Location and size apply to the normal state; with maximize the frame fills the screen
        // and keeps them for when it is restored.
        mainJFrame.setExtendedState(maximize ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL);
        mainJFrame.setVisible(true);

        SwingUtil.invokeLater(() -> {
                    loadData();
                    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                    KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
                    KeyStroke ctrlTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK);
                    // Enter, Tab and Ctrl+Tab become the forward focus keys for every component
                    // that uses the default set, so Enter moves focus as Tab does; the raw Set is
                    // why unchecked warnings are suppressed.
                    Set keys = new HashSet();
                    keys.add(enter);
                    keys.add(tab);
                    keys.add(ctrlTab);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                            keys);
                    // The Spring context is built last, after loadData has been called; any caller
                    // of getApplicationContext before this line gets null.
                    appcontext = new AnnotationConfigApplicationContext(AppConfig.class, ContextConfig.class);
                    log.info("init appcontext ok.");
                }
        );
    }

    @Override
    public void preferencesChanged(Map<String, String> preferences) {
        log.trace("preferencesChanged: " + preferences);
    }

    private void showSystemTray(boolean show) {
        log.trace("showSystemTray...");
        // Does nothing when the tray is turned off or the platform has no system tray, apart from
        // a warning in the second case.
        if (!show) {
            return;
        }
        if (!SystemTray.isSupported()) {
            log.warn("SystemTray is not supported");
            return;
        }
        PopupMenu trayPopupMenu = new PopupMenu();
        MenuItem exitItem = new MenuItem(" Выход ");
        trayPopupMenu.add(exitItem);

        TrayIcon trayIcon = new TrayIcon(
                SwingUtil.getImage("/ico/logo-32.png"),
                "ДПУ " + DpuVersionService.getInstance().getVersion(),
                trayPopupMenu);
        trayIcon.setImageAutoSize(true);
        SystemTray tray = SystemTray.getSystemTray();
        trayIcon.setImageAutoSize(true);
        // If the icon cannot be added, the error is logged and the exit item never gets its
        // listener.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            log.error(e.getMessage());
            return;
        }

        // The tray's only item removes the icon and exits at once, without the unlock, connection
        // close and archive steps of the window close handler.
        exitItem.addActionListener(e -> {
            tray.remove(trayIcon);
            System.exit(0);
        });
    }

    private void setOrg() {
        // Opens the payer picker; the callers stop right after it and leave the follow-up to the
        // user.
        new ModalDialog("Выбрать плательщика", new OrganizationManagePanel(), false, false);
    }

    /**
     * Resets the session after a database switch: installs a new HomePanel and clears the payer. A
     * user and payer are chosen automatically only when exactly one of each exists and the
     * external SQLite option is on; otherwise the user is cleared and the payer stays null. It
     * needs a panel already in the content pane, since component 0 is indexed.
     */
    public static void changeDB() {
        MainView.getMain().getContentPane().getComponents()[0].setVisible(false);
        MainView.getMain().getContentPane().removeAll();
        changePanel(new HomePanel(),
                MainView.getMain().getContentPane());
        CurrentOrganizationService.getInstance().setCurrentOrganization(null);
        List<User> all = new UserRepository().getAll();
        if (all.size() == 1 && DataSource.getInstance().getDataBaseSetting().isUseExternalSqLite()) {
            CurrentUserService.getInstance().setCurrentUser(all.get(0));
        } else {
            CurrentUserService.getInstance().setCurrentUser(null);
        }

        List<Organization> allOrganizations = new OrganizationRepository().getAll();
        if (allOrganizations.size() == 1 && DataSource.getInstance().getDataBaseSetting().isUseExternalSqLite()) {
            CurrentOrganizationService.getInstance().setCurrentOrganization(allOrganizations.get(0));
        }

        changeTitle();
    }

    public void dataBaseArchiving() {
        // Archiving needs the dataBaseArchiving preference to parse as true (a missing key or any
        // other text counts as false), a database that is not external PostgreSQL, and a Yes in
        // the dialog.
        boolean archiving = Boolean.parseBoolean(
                PreferencesService.getInstance().getConfiguration().getPreferences().
                        get("DpuGuiPreferences.dataBaseArchiving"));

        if (archiving && !DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            int reply
                    = DpuDialog.showConfirmDialog("Архивация базы данных",
                            "<html>Создать архивную копию базы данных?<br><br>Внимание! Функцию архивирования<br>"
                            + "можно отключить в меню программы:<br>\"Настройки - Настройки программы\"</html>",
                            DpuIcon.LOGO);
            if (reply == JOptionPane.YES_OPTION) {
                // A relative path, so the zip goes under the working directory; the stream opens
                // with default options, so each archive truncates and replaces the last one.
                String fileName = "dataBaseArch" + File.separator + "database.zip";
                log.trace("fileName=" + fileName);
                File file = new File(fileName);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(file.getAbsoluteFile().toPath()))) {
                    // Walking a plain file yields only that file, and walking a directory yields
                    // each regular file below it; every entry is named after the last segment of
                    // dbPath.
                    Path dbPath = Paths.get(DataSource.getInstance().getDataBaseSetting().getSqliteFilePath());
                    Files.walk(dbPath).filter(path -> !Files.isDirectory(path)).forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(dbPath.getFileName().toString());
                        try {
                            zs.putNextEntry(zipEntry);
                            Files.copy(path, zs);
                            zs.closeEntry();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
