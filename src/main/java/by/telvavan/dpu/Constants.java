/*
 * Holds application-wide constants: window sizes, keys used to look up values in the
 * configuration's preference map, database setting keys, contact addresses and fixed remote
 * service addresses. All are static final, and all but DEFAULT_SQLITE_PATH are literals fixed at
 * compile time; that one is built when the class initializes. Preference values are strings, so
 * callers interpret them, for example by comparing SINGLE_INSTANCE with "true" or parsing
 * GUI_FONT_SIZE as an integer.
 */
package by.telvavan.dpu;

import java.io.File;

/**
 * Константы для приложения
 */
public class Constants {

    /**
     * Both this and the working directory name are bare names without separators, so callers
     * combine them with a parent directory of their own.
     */
    public static final String CONFIG_FILENAME = "dpu.cfg";
    public static final String WORKING_DIR_NAME = "dpu";
    /**
     * Установка ширины окна по умолчанию
     */
    public static final int DEFAULT_WIDTH = 1280;
    /**
     * Установка высоты окна по умолчанию
     */
    public static final int DEFAULT_HEIGHT = 800;
    /**
     * Установка минимальной ширины окна
     */
    public static final int MINIMAL_WIDTH = 1024;
    /**
     * Установка минимальной высоты окна
     */
    public static final int MINIMAL_HEIGHT = 740;
    /**
     * Установка размера шрифта всем элементам
     */
    public static final String GUI_FONT_SIZE = "DpuGuiPreferences.fontSize";
    /**
     * Выбор FlatLaf темы
     */
    public static final String GUI_LOOK_AND_FEEL = "DpuGuiPreferences.lookAndFeel";
    /**
     * Установка домашнего экрана
     */
    public static final String GUI_HOME_PANEL = "DpuGuiPreferences.homePanel";

    /**
     * Display menu zoom
     */
    public static final String GUI_ZOOM_MENU = "DpuGuiPreferences.zoomMenu";
    /**
     * Email поддержки
     */
    public static final String SUPPORT_EMAIL = "support@mail.example";
    /**
     * Email поддержки для помощи с использованием ПО
     */
    public static final String SUPPORT_HELP_EMAIL = "assist@mail.example";
    /**
     * Language
     */
    public static final String DPU_LOCALE = "DpuGuiPreferences.dpuLocale";
    /**
     * Single Instance
     * Разрешить работу приложения в единственном экземпляре
     */
    public static final String SINGLE_INSTANCE = "UIMainWindowPreferencesProvider.singleInstance";
    //версия приложения
    public static final String DPU_VERSION = "DpuGuiPreferences.dpuVersion";
    /**
     * CLOSE ON ESC
     */
    public static final String CLOSE_ON_ESC = "UIMainWindowPreferencesProvider.closeOnESC";

    /**
     * Key for a colour setting; like every preference its value is stored as a string, so the
     * reader decides its format.
     */
    public static final String ERROR_BACKGROUND_COLOR = "DpuGuiPreferences.errorBackgroundColor";
    public static final String AVJCEPROV_PATH = "DpuGuiPreferences.AvJceProvPath";

    public static final String DATA_BASE_ARCHIVING = "DpuGuiPreferences.dataBaseArchiving";
    public static final String BOTTOMS_TO_UP = "DpuGuiPreferences.bottomsToUp";
    public static final String SHOW_SYSTEM_TRAY = "DpuGuiPreferences.showSystemTray";

    public static final String DPU_UPDATE_URL = "UpdatePreferences.urlUpdate";
    public static final String DPU_UPDATER_COMMAND = "UpdatePreferences.commandUpdater";
    public static final String DPU_REQUEST_FREQUENCY = "DpuGuiPreferences.requestFrequency";
    public static final String DPU_UPDATE_ONSTART = "DpuGuiPreferences.updateOnstart";
    public static final String DPU_PROXY_USE = "DpuGuiPreferences.proxyUse";
    public static final String DPU_PROXY_PORT = "DpuGuiPreferences.proxyPort";
    public static final String DPU_PROXY_HOST = "DpuGuiPreferences.proxyHost";
    /**
     * The proxy authentication keys share the DpuGuiPreferences.auth prefix; preference lookups
     * match whole keys, so the extra dot implies no nesting.
     */
    public static final String DPU_PROXY_AUTH_ENABLE = "DpuGuiPreferences.auth.enable";
    public static final String DPU_PROXY_AUTH_LOGIN = "DpuGuiPreferences.auth.login";
    public static final String DPU_PROXY_AUTH_PWD = "DpuGuiPreferences.auth.password";

    public static final String LAST_DIR = "DpuGuiPreferences.dir.last";

    //datasource props
    public static final String DB_HOST = "dpu.datasource.host";

    public static final String DB_PORT = "dpu.datasource.port";

    public static final String DB_DBNAME = "dpu.datasource.pgDatabase";

    public static final String DB_SCHEMA = "dpu.datasource.pg-schema-name";

    public static final String DB_USER = "dpu.datasource.user-name";

    public static final String DB_PASS = "dpu.datasource.password";

    public static final String DB_USE_PG = "dpu.datasource.use-external-pg";

    public static final String DB_USE_SQLITE = "dpu.datasource.use-external-sqLite";

    public static final String DB_SQLITE_FILE = "dpu.datasource.sqliteFilePth";
    /**
     * Built once at class load from user.dir, the directory the JVM started in; with user.dir
     * /opt/app on Linux it is /opt/app/data/data.db, and changing user.dir later does not update
     * it.
     */
    public static final String DEFAULT_SQLITE_PATH = System.getProperty("user.dir") + File.separator + "data" + File.separator + "data.db";
    /**
     * Fixed absolute HTTPS origins with no trailing slash; the last two repeat the
     * SERVER_PORTAL2_URL origin with a path appended as separate literals, so editing one does not
     * change the others.
     */
    public static final String HOST_USD_MAIN = "https://oauth.uas.nces.by";
    public static final String HOST_USD_CERT = "https://certauth.uas.nces.by";
    public static final String SERVER_PORTAL2_URL = "https://lk-portal2.ssf.gov.by";
    public static final String SERVER_WS_URL = "https://lk-portal2.ssf.gov.by/fund-app";
    public static final String SERVER_EXTERNAL_WS_URL = "https://lk-portal2.ssf.gov.by/extend-sys2";
}
