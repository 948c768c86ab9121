/*
 * Opens, configures and hands out one shared JDBC connection, either to a PostgreSQL server or to
 * a SQLite file, and runs queries, inserts, schema setup and row locking over it. Connection
 * settings are read from user preferences or from the ssf.datasource system property by
 * reloadSettings, and getConnection re-reads them each time it has to open a new connection.
 * Auto-commit is turned off, so the lock methods commit their own writes, while the query and
 * insert helpers leave committing to callers. Locking applies only in PostgreSQL mode. Settings
 * changed through updateSettings are saved first, then the old connection is closed and the
 * database is checked again.
 */
package by.telvavan.dpu.util;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.DatabaseConfigPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.DataBaseService;
import by.telvavan.dpu.service.NotificationService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.TaskLoader;
import by.telvavan.dpu.service.UpdateService;
import by.telvavan.dpu.service.directory.AverageSalaryService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.domain.pack.PackageType;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

public class DataSource {

    private static final Logger log = LoggerFactory.getLogger(DataSource.class);

    /**
     * Singleton holder; volatile so the double-checked locking in getInstance never publishes a
     * half-built instance to another thread.
     */
    private static volatile DataSource instance;
    /**
     * Rebuilt by every reloadSettings call, with foreign-key enforcement off; used for connection
     * properties only in SQLite mode.
     */
    private SQLiteConfig sqLiteConfig;
    private UpdateService updateService;

    /**
     * Replaced as a whole object by reloadSettings, updateSettings and the fallback in
     * getConnection, so a reference taken earlier from getDataBaseSetting can go stale.
     */
    private DataBaseSetting dataBaseSetting = new DataBaseSetting();
    /**
     * Background task that runs the notification listener in PostgreSQL mode; getConnection
     * cancels the previous one before starting a new one, so at most one is started per reopen.
     */
    private SwingWorker swingWorker;
    /**
     * The one connection shared by every method here; opened lazily by getConnection and reopened
     * when found closed.
     */
    private DpuConnection connection = null;

    /**
     * Loads the settings at once so getDataBaseSetting has values before the first connection is
     * opened.
     */
    private DataSource() {
        updateService = new UpdateService();
        reloadSettings();
    }

    /**
     * Double-checked locking: the unsynchronized read handles the common case, and the second read
     * inside the lock stops two threads from both constructing an instance.
     */
    public static DataSource getInstance() {
        DataSource localInstance = instance;
        if (localInstance == null) {
            synchronized (DataSource.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DataSource();
                }
            }
        }
        return localInstance;
    }

    /**
     * getConnection logs its own failures and may return null or a closed connection; both count
     * as not established.
     */
    public boolean connectionEstablished() {
        try {
            DpuConnection dpuConnection = getConnection();
            return dpuConnection != null && !dpuConnection.isClosed();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so that two threads can't both see a closed connection and each open one. Any
     * failure is logged and the field is still returned, so the result may be null or a leftover
     * closed connection.
     */
    public synchronized DpuConnection getConnection() {

        try {

            // An open connection is reused as is; settings are re-read only when a new connection
            // must be opened, so preference changes apply at the next reopen.
            if (connection == null || connection.isClosed()) {
                reloadSettings();

                // When neither a SQLite path nor a PostgreSQL database name is configured, falls
                // back to SQLite at data/data.db, resolved against the working directory.
                if (StringUtils.isBlank(dataBaseSetting.getSqliteFilePath()) && StringUtils.isBlank(dataBaseSetting
                        .getPgDatabase())) {
                    dataBaseSetting = new DataBaseSetting();
                    dataBaseSetting.setSqliteFilePath(new File("data/data.db")
                            .getAbsolutePath());
                    dataBaseSetting.setUseExternalSqLite(true);
                    dataBaseSetting.setUseExternalPg(false);
                }
                // The listener task is started before the connection is opened, so it runs even
                // when opening the connection fails below.
                if (dataBaseSetting.isUseExternalPg()) {
                    if (swingWorker != null) {
                        try {
                            swingWorker.cancel(true);
                        } catch (Throwable e) {
                        }
                    }
                    swingWorker = new SwingWorker() {
                        @Override
                        protected Object doInBackground() {
                            NotificationService.getInstance().listenMessages();
                            return null;
                        }
                    };
                    swingWorker.execute();
                }

                // getJdbcPath builds the URL from the current settings, and
                // getConnectionProperties supplies credentials or SQLite options to match.
                connection = new DpuConnection(DriverManager.getConnection(dataBaseSetting.getJdbcPath(),
                        getConnectionProperties()));

                if (dataBaseSetting.isUseExternalPg()) {
                    // A blank schema name falls back to public.
                    if (StringUtils.isNotBlank(dataBaseSetting.getPgSchemaName())) {
                        connection.setSchema(dataBaseSetting.getPgSchemaName());
                    } else {
                        connection.setSchema("public");
                    }
                    try {
                        // Compares this program's version with the last_compatibility_version
                        // value from the settings table. For example, if the program is 1.2.3 and
                        // the stored value is 1.5, compareTo is negative and the blocking dialog
                        // appears. A version reported as UNKNOWN skips the check.
                        String lastCompatibilityVersion = (String) Settings.getInstance()
                                .getSettings()
                                .getOrDefault("last_compatibility_version", "999.0");
                        String implVersion = DpuVersionService.getInstance().getVersion();
                        if (!"UNKNOWN".equalsIgnoreCase(implVersion)) {
                            DefaultArtifactVersion latestVersionNumber = new DefaultArtifactVersion(lastCompatibilityVersion);
                            DefaultArtifactVersion implVersionNumber = new DefaultArtifactVersion(implVersion);
                            if (implVersionNumber.compareTo(latestVersionNumber) < 0) {
                                // Option 0 is the first button, which runs an update check; any
                                // other answer, including closing the dialog, ends the process.
                                if (JOptionPane.showOptionDialog(MainView.getMain(),
                                        "Версия программы устарела, дальнейшая работа не возможна! Требуется обновить программу!",
                                        "Внимание!",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, DpuIcon.ERROR_64,
                                        new String[]{"Обновить", "Закрыть программу"},
                                        0) == 0) {

                                    new UpdateService().checkForUpdate(true);
                                } else {

                                    System.exit(0);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        log.error(t.getMessage(), t);
                    }

                }
                // With auto-commit off, every write made through this connection waits for an
                // explicit commit or rollback.
                connection.setAutoCommit(false);
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        return connection;
    }

    /**
     * Reads the settings through the singleton, which is this same object. PostgreSQL gets user
     * and password properties; SQLite gets the properties of the config built in reloadSettings.
     */
    private Properties getConnectionProperties() {
        if (getInstance().getDataBaseSetting().isUseExternalPg()) {
            Properties props = new Properties();
            props.setProperty("user", getInstance().getDataBaseSetting().getUserName());
            props.setProperty("password", getInstance().getDataBaseSetting().getPassword());
            return props;
        } else {
            return sqLiteConfig.toProperties();
        }
    }


    /**
     * Выборка одного объекта из базы данных
     *
     * @param query  запрос
     * @param mapper карта преобразования из ResultSet
     * @param params параметры
     * @param <T>    класс объекта
     * @return объект
     * @throws DatabaseException ошибка БД
     */
    public <T> T queryForObject(final String query, DatabaseObjectMapper<T> mapper, Object... params)
            throws DatabaseException {
        // Reads the whole result and then checks its size: one row is returned, zero rows raise
        // ObjectNotFoundException, and two or more raise DatabaseException.
        List<T> result = queryForList(query, mapper, params);
        if (result.size() == 1) {
            return result.get(0);
        } else if (result.size() == 0) {
            throw new ObjectNotFoundException();
        } else {
            throw new DatabaseException("ResultSet not unique!");

        }
    }

    /**
     * Выборка списка объектов из базы данных
     *
     * @param sql    запрос
     * @param mapper карта преобразования из ResultSet
     * @param params параметры
     * @param <T>    класс объекта
     * @return список объектов
     * @throws DatabaseException ошибка БД
     */
    public <T> List<T> queryForList(final String sql, DatabaseObjectMapper<T> mapper, Object... params)
            throws DatabaseException {

        // Any failure, including one thrown by the mapper, is logged and rethrown wrapped in
        // DatabaseException. Closing the statement in finally also closes its ResultSet, under
        // JDBC rules.
        List<T> result = new ArrayList<>();

        PreparedStatement preparedStatement = null;
        try {
            // The placeholder-count check in prepare runs before anything touches the database.
            preparedStatement = prepare(sql, params);

            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                result.add(mapper.getObject(resultSet));
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DatabaseException(e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Подготавливает запрос
     *
     * @param sql    - запрос
     * @param params - внесение параметров
     * @return установленный PreparedStatement
     * @throws SQLException ошибка БД
     */
    public PreparedStatement prepareInsert(String sql, Object... params) throws SQLException {
        // Unlike prepare, this does not check the number of placeholders against params.
        return setParams(getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), params);
    }

    /**
     * выполнение запроса на вставку
     *
     * @param sql    запрос
     * @param params параметры
     * @return сгенерированный id
     * @throws SQLException ошибка БД
     */
    public int insert(String sql, Object... params) throws SQLException {
        // Reads column 1 of the first generated-key row as the new id. The statement is closed on
        // exit, and nothing here commits.
        try (PreparedStatement preparedStatement = prepareInsert(sql, params)) {
            preparedStatement.executeUpdate();
            ResultSet resultSet = preparedStatement.getGeneratedKeys();
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /**
     * Подготавливает запрос
     *
     * @param sql    - запрос
     * @param params - внесение параметров
     * @return установленный PreparedStatement
     * @throws SQLException ошибка БД
     */
    public PreparedStatement prepare(String sql, Object... params) throws SQLException, DatabaseException {
        // Counts every ? in the text, including any inside a string literal. For example, "where a
        // = ? and b = ?" passes with two params and fails with one.
        if (StringUtils.countMatches(sql, '?') != params.length) {
            throw new DatabaseException("wrong param count in statement");
        }
        return setParams(getConnection().prepareStatement(sql), params);
    }

    /**
     * Вносит параметры в PreparedStatement
     *
     * @param preparedStatement - PreparedStatement
     * @param params            - внесение параметров
     * @return установленный PreparedStatement
     * @throws SQLException ошибка БД
     */
    private PreparedStatement setParams(PreparedStatement preparedStatement, Object... params) throws SQLException {
        // JDBC positions are 1-based, hence i starts at 1 and reads params[i - 1]. A null value is
        // bound as SQL NULL. Only BigDecimal, Integer, String and Byte have branches; a value of
        // any other type matches none and its slot is left unbound here.
        if (params.length > 0) {
            for (int i = 1; i <= params.length; i++) {
                Object parameter = params[i - 1];
                if (parameter == null) {
                    preparedStatement.setNull(i, Types.NULL);
                } else if (parameter instanceof BigDecimal) {
                    preparedStatement.setBigDecimal(i, (BigDecimal) parameter);
                } else if (parameter instanceof Integer) {
                    preparedStatement.setInt(i, (Integer) parameter);
                } else if (parameter instanceof String) {
                    preparedStatement.setString(i, (String) parameter);
                } else if (parameter instanceof Byte) {
                    preparedStatement.setByte(i, (Byte) parameter);
                }
            }
        }

        return preparedStatement;
    }

    /**
     * Runs inside TaskLoader.showLoader. Script names come from /sql/files.json, and those already
     * recorded as executed are skipped. The rest run in list order, then salary data is seeded if
     * it is missing, then patches run. A failure in that chain shows an error and the database
     * settings dialog.
     */
    public void checkDatabase() {
        log.trace("checkDatabase...");
        TaskLoader.showLoader(MainView.getMain(), () -> {
            try {
                DataBaseService dataBaseService = new DataBaseService();

                ObjectMapper objectMapper = new ObjectMapper();
                List<String> files = objectMapper.readValue(
                        this.getClass().getResourceAsStream("/sql/files.json"),
                        new TypeReference<List<String>>() {
                        }
                );

                // removeAll keeps the order of the names that remain, so pending scripts still run
                // in the order the JSON lists them.
                files.removeAll(dataBaseService.getExecutedFiles());
                for (String file : files) {
                    dataBaseService.executeSqlFile(file);
                }

                // Seeds average salaries from salary.sdpu only when the list is empty; a seeding
                // failure is logged and does not stop the patch step.
                if (CollectionUtils.isEmpty(DirectoryService.getInstance().getAverageSalaryList())) {
                    try {
                        AverageSalaryService averageSalaryService = new AverageSalaryService();
                        averageSalaryService.insert(averageSalaryService.parse("salary.sdpu"));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                try {
                    // Executed files are queried again here so the patch check sees the scripts
                    // that have just run.
                    updateService.checkAndExecutePatchList(dataBaseService.getExecutedFiles());
                } catch (Exception e) {
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Возникла ошибка при инициализации базы данных", e);
                new ModalDialog("Настройки базы данных", new DatabaseConfigPanel());
                // Re-reads the stored preferences after the settings dialog, so the in-memory
                // settings match whatever is now saved.
                reloadSettings();
            }
            // These three calls run after the try block, so they run whether initialization
            // succeeded or failed.
            DirectoryService.getInstance().recordFileSalary();
            DirectoryService.getInstance().recordFileOkig();
            DirectoryService.getInstance().showVersionDialog();
            log.trace("end checkDatabase");
        });
    }

    public void initDatasource() {
        try {
            checkDatabase();
        } catch (Exception e) {
            log.error("Database error", e);
        }
    }

    /**
     * PostgreSQL reads last_value + 1 from the sequence named after the table plus _id_seq; SQLite
     * reads seq + 1 from SQLITE_SEQUENCE, matching the table name in lower case. For example,
     * Employee becomes employee. Returns 0 when no row is found or a SQLException occurs.
     */
    public int getNextIdForTable(String tableName) {
        try {
            String query;
            if (getDataBaseSetting().isUseExternalPg()) {
                query = "SELECT last_value+1 FROM " + tableName + "_id_seq";
            } else {
                query = "SELECT seq+1 FROM SQLITE_SEQUENCE WHERE name=?";
            }
            try (PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(query)) {
                if (!getDataBaseSetting().isUseExternalPg()) {
                    preparedStatement.setString(1, tableName.toLowerCase());
                }
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else {
                    log.error("Error! No id found");
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Sets the sequence so the next generated id is nextId + 1. PostgreSQL uses setval with
     * is_called true, and SQLite sets seq, which AUTOINCREMENT adds 1 to. In SQLite, a table with
     * no SQLITE_SEQUENCE row is left unchanged. Nothing is committed here.
     */
    public int setNextIdForTable(String tableName, Integer nextId) {
        try {
            String query;
            if (getDataBaseSetting().isUseExternalPg()) {
                query = "SELECT setval('" + tableName + "_id_seq', ?, true)";
            } else {
                query = "update SQLITE_SEQUENCE\n" +
                        "set seq = ?\n" +
                        "where name=?";
            }
            try (PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(query)) {
                preparedStatement.setInt(1, nextId);

                if (!getDataBaseSetting().isUseExternalPg()) {
                    preparedStatement.setString(2, tableName.toLowerCase());
                    preparedStatement.executeUpdate();
                } else {
                    // setval is called through a SELECT, so PostgreSQL needs executeQuery rather
                    // than executeUpdate.
                    preparedStatement.executeQuery();
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns the live settings object, not a copy.
     */
    public DataBaseSetting getDataBaseSetting() {
        return dataBaseSetting;
    }

    /**
     * Does nothing in SQLite mode. In PostgreSQL mode it writes the current user's login into
     * locked_by of the given row and commits at once so other clients see the lock; a failure
     * rolls back.
     */
    public void lock(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return;
        }
        try (PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(
                String.format("update %s\n" +
                        "set locked_by = ? \n" +
                        "where id = ?", type.getTableName())
        )) {
            preparedStatement.setString(1, CurrentUserService.getInstance().getCurrentUser().getLogin());
            preparedStatement.setInt(2, id);
            preparedStatement.executeUpdate();
            getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                getInstance().getConnection().rollback();
            } catch (Exception ex) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Also true when the row is locked by the current user or when the lookup fails, because
     * getLockBy returns null in both cases.
     */
    public boolean isNotLocked(PackageType type, int id) {
        return getLockBy(type, id) == null;
    }

    /**
     * Returns the login of another user holding the lock. It returns null in SQLite mode, when
     * locked_by is blank or equals the current login, and on any error, including a missing row,
     * whose DatabaseException is caught below.
     */
    public String getLockBy(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return null;
        }
        try (PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(
                String.format("select locked_by \n" +
                        "    from %s where id=?", type.getTableName())
        )) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                String string = resultSet.getString(1);
                // Example: a row locked by the current user yields null, so that user can still
                // edit it.
                return StringUtils.isNotBlank(string) && !string.equals(CurrentUserService.getInstance()
                        .getCurrentUser().getLogin()) ? string : null;
            } else {
                throw new DatabaseException(String.format("Object with id %s not found!", id));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Clears every lock the current user holds in that table, not one row, then commits.
     */
    public void unlockTypeForUser(PackageType type) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return;
        }
        try {
            PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(
                    String.format("update %s  " +
                                    "set locked_by = null  " +
                                    "where locked_by = ? ",
                            type.getTableName())
            );
            preparedStatement.setString(1, CurrentUserService.getInstance().getCurrentUser().getLogin());
            preparedStatement.executeUpdate();
            getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                getInstance().getConnection().rollback();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Clears the lock on one row whoever holds it, then commits.
     */
    public void unlock(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return;
        }
        try (PreparedStatement preparedStatement = getInstance().getConnection().prepareStatement(
                String.format("update %s\n" +
                        "set locked_by = null \n" +
                        "where id = ?", type.getTableName())
        )) {
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
            getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                getInstance().getConnection().rollback();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Does nothing at all while ssf.datasource is set, so the given settings are neither saved nor
     * applied. The preferences are saved before reloadSettings runs, because reloadSettings reads
     * them back and would otherwise restore the old values.
     */
    public void updateSettings(DataBaseSetting dataBaseSetting) throws Exception {
        if (StringUtils.isBlank(System.getProperty("ssf.datasource"))) {
            // These keys must match the ones read in reloadSettings character for character,
            // including sqliteFilePth.
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.host",
                    dataBaseSetting.getHost());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.port",
                    dataBaseSetting.getPort());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.user-name",
                    dataBaseSetting.getUserName());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.password",
                    dataBaseSetting.getPassword());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.pg-schema-name",
                    dataBaseSetting.getPgSchemaName());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.use-external-sqLite",
                    String.valueOf(dataBaseSetting.isUseExternalSqLite()));
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.use-external-pg",
                    String.valueOf(dataBaseSetting.isUseExternalPg()));
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.sqliteFilePth",
                    dataBaseSetting.getSqliteFilePath());
            PreferencesService.getInstance().getConfiguration().getPreferences().put("dpu.datasource.pgDatabase",
                    dataBaseSetting.getPgDatabase());
            ConfigurationPersisterService.getInstance().get().save(PreferencesService.getInstance().getConfiguration());
            this.dataBaseSetting = dataBaseSetting;
            // getConnection may itself open a connection here when none is open, which is then
            // closed straight away. Setting the field to null makes the next getConnection open a
            // fresh one from the new settings.
            if (getInstance().getConnection() != null) {
                getInstance().getConnection().close();
                connection = null;
            }
            reloadSettings();
            // Runs the schema and data check against the newly selected database.
            initDatasource();
        }
    }


    /**
     * Acts only when user.dir/tmp/data does not exist yet. mkdir creates one level and does not
     * create a missing tmp parent. A connection is then opened, and any failure is ignored.
     */
    public void checkLocalDbFolder() {
        File localDbFolder = new File(System.getProperty("user.dir") + File.separator + "tmp" + File.separator + "data");
        if (!localDbFolder.exists()) {
            localDbFolder.mkdir();
            try {
                getInstance().getConnection();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A non-blank ssf.datasource overrides the preferences and selects a SQLite file at that path.
     * A missing preference leaves the matching field null, and the two boolean flags read as
     * false.
     */
    public void reloadSettings() {
        dataBaseSetting = new DataBaseSetting();
        if (StringUtils.isBlank(System.getProperty("ssf.datasource"))) {
            dataBaseSetting
                    .setHost((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.host"));
            dataBaseSetting
                    .setPort((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.port"));
            dataBaseSetting
                    .setUserName((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.user-name"));
            dataBaseSetting
                    .setPassword((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.password"));
            dataBaseSetting
                    .setPgSchemaName((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.pg-schema-name"));
            dataBaseSetting
                    .setUseExternalSqLite(Boolean.parseBoolean((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.use-external-sqLite")));
            dataBaseSetting
                    .setUseExternalPg(Boolean.parseBoolean((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.use-external-pg")));
            dataBaseSetting
                    .setSqliteFilePath((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.sqliteFilePth"));
            dataBaseSetting
                    .setPgDatabase((String) PreferencesService.getInstance().getConfiguration().getPreferences().get("dpu.datasource.pgDatabase"));
        } else {
            dataBaseSetting.setSqliteFilePath(System.getProperty("ssf.datasource"));
            dataBaseSetting.setUseExternalPg(false);
            dataBaseSetting.setUseExternalSqLite(true);
        }
        sqLiteConfig = new SQLiteConfig();
        sqLiteConfig.enforceForeignKeys(false);
        log.trace("init private DataSource");

    }

    /**
     * Switches to local SQLite at data/data.db under the working directory through updateSettings,
     * so it has no effect while ssf.datasource is set.
     */
    public void setDefaultConfig() throws Exception {
        DataBaseSetting dataBaseSetting = new DataBaseSetting();
        dataBaseSetting.setSqliteFilePath(new File("data/data.db").getAbsolutePath());
        dataBaseSetting.setUseExternalSqLite(true);
        dataBaseSetting.setUseExternalPg(false);
        updateSettings(dataBaseSetting);
    }
}
