/*
 * Manages the application's single shared JDBC connection to either a local SQLite file or an
 * external PostgreSQL database, chosen by settings read from preferences or from the
 * ssf.datasource system property. Callers get the singleton through getInstance, then run
 * parameterized queries and inserts that go through prepare or prepareInsert and setParams on a
 * connection that is opened lazily and reopened when closed. The connection runs with auto-commit
 * off, so writes stay pending until someone commits. initDataSource applies the pending SQL
 * scripts listed in /sql/files.json, and reloadMainDirectories re-runs the directory data scripts.
 * On PostgreSQL the class also keeps row locks in a locked_by column and adjusts id sequences.
 */
package by.telvavan.dpu.database;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.DatabaseConfigPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.config.ConfigurationPersisterService;
import by.telvavan.dpu.config.PlatformService;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.service.NotificationService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.service.directory.AverageSalaryService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageType;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Holds mutable state that getConnection, reloadSettings, useDefaultSqliteDb and updateSettings
 * replace in place: the current settings, the SQLite properties, the connection and the listener
 * worker. Of these methods, only getConnection is synchronized.
 */
public class DataSource {


    private static final Logger log = LoggerFactory.getLogger(DataSource.class);

    /**
     * Used after script execution to record the salary and directory files.
     */
    private final DirectoryService directoryService = DirectoryService.getInstance();
    private static volatile DataSource instance;
    /**
     * Rebuilt by every reloadSettings call. It supplies the connection properties whenever
     * PostgreSQL is not selected.
     */
    private SQLiteConfig sqLiteConfig;
    /**
     * Replaced as a whole object, never edited field by field, so a reader that has fetched it
     * through getDataBaseSetting keeps the old values after a reload.
     */
    private DataBaseSetting dataBaseSetting = new DataBaseSetting();
    /**
     * Runs NotificationService.listenMessages in the background while PostgreSQL is in use;
     * getConnection starts a new one only when none exists or the last has finished.
     */
    private SwingWorker swingWorker;
    /**
     * Stays null until the first getConnection call; it is reopened whenever it is found closed.
     */
    private DpuConnection connection = null;
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Exact script paths that filterForDirectoriesUpdate accepts when reloading directory data.
     */
    private static final List<String> MAIN_DATA_DIRECTORIES = Arrays.asList(
            "/sql/directory/okig_data.sql",
            "/sql/directory/ranks_data.sql",
            "/sql/directory/low_salary_cause_data.sql",
            "/sql/directory/country_data.sql",
            "/sql/directory/dismiss_cause_data.sql"
    );

    /**
     * Prefixes, not full paths: they are matched with startsWith, so dated patch files such as
     * "/sql/patch/ranks_update_22082022.sql" also match unless another filter drops them.
     */
    private static final List<String> UPDATE_DATA_DIRECTORIES = Arrays.asList(
            "/sql/patch/okig_update",
            "/sql/patch/ranks_update",
            "/sql/patch/low_salary_cause_update",
            "/sql/patch/country_update",
            "/sql/patch/dismiss_cause_update"
    );

    /**
     * Private so that getInstance is the only way in; settings and sqLiteConfig are loaded before
     * any connection can be requested.
     */
    private DataSource() {
        reloadSettings();
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance is
     * published, and the second check inside the lock stops two threads from both constructing
     * one.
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
     * Has the side effect of opening a connection if none is open. Any exception, including one
     * from isClosed, is reported as false.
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
     * Synchronized, so concurrent callers cannot open two connections at once. Errors are logged
     * rather than thrown, and the method returns whatever the connection field then holds, which
     * can be null or the previous object.
     */
    public synchronized DpuConnection getConnection() {
        try {
            // The data folder is resolved against the working directory; the default SQLite file
            // data/data.db lives there.
            if (!new File("data").exists()) {
                Path db = Files.createDirectories(Paths.get("data"));
                log.debug("create new directorie [data]: {}", db);
            }

            if (this.connection == null || this.connection.isClosed()) {

                // With no SQLite path and PostgreSQL off, the settings are replaced with the
                // default local file before opening.
                if (StringUtils.isBlank(dataBaseSetting.getSqliteFilePath()) && !dataBaseSetting.isUseExternalPg()) {
                    useDefaultSqliteDb();
                }

                // For PostgreSQL, a listenMessages worker starts only while none runs: cancel cannot
                // stop one blocked in receive, so one per reconnect would use up the worker threads.
                if (dataBaseSetting.isUseExternalPg() && (swingWorker == null || swingWorker.isDone())) {
                    if (swingWorker != null) {
                        try {
                            this.swingWorker.cancel(true);
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                    this.swingWorker = new SwingWorker() {
                        @Override
                        protected Object doInBackground() {
                            NotificationService.getInstance().listenMessages();
                            return null;
                        }
                    };
                    this.swingWorker.execute();
                }
                // Runs only when no open connection exists, so repeated calls reuse one
                // connection.
                tryToGetConnection();
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        return this.connection;
    }

    /**
     * Opens the connection from the JDBC path in the current settings and turns auto-commit off,
     * which is why lock, unlock and initDataSource commit explicitly. On PostgreSQL, if the driver
     * reports no schema, the schema from settings is applied; reloadSettings defaults it to
     * "public". On any failure it flips the stored preferences to SQLite, shows the error,
     * switches to the default SQLite file and queues the settings dialog on the Swing event
     * thread. It then calls getConnection again, which the already-held monitor lets re-enter.
     */
    private void tryToGetConnection() {
        try {
            this.connection = new DpuConnection(DriverManager.getConnection(dataBaseSetting.getJdbcPath(), getConnectionProperties()));
            this.connection.setAutoCommit(false);
            if (this.connection.getConnection().getSchema() == null
                    && dataBaseSetting.isUseExternalPg()) {
                this.connection.setSchema(dataBaseSetting.getPgSchemaName());
            }
        } catch (Exception e) {
            updatePreferences();
            DpuDialog.error("Произошла ошибка при попытке подключения к базе данных. Будет использована локальная версия базы данных SqLite.", e);
            useDefaultSqliteDb();
            SwingUtilities.invokeLater(() -> new ModalDialog("Настройки базы данных", new DatabaseConfigPanel()));
            getConnection();
        }
    }

    /**
     * Changes only the in-memory preferences map; nothing here saves it through
     * ConfigurationPersisterService.
     */
    private void updatePreferences() {
        Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
        preferences.put("dpu.datasource.use-external-sqLite", Boolean.TRUE.toString());
        preferences.put("dpu.datasource.use-external-pg", Boolean.FALSE.toString());
        PreferencesService.getInstance().getConfiguration().setPreferences(preferences);
    }

    /**
     * Builds a fresh settings object, so host, user and other PostgreSQL fields from the previous
     * settings are dropped.
     */
    private void useDefaultSqliteDb() {
        dataBaseSetting = new DataBaseSetting();
        dataBaseSetting.setSqliteFilePath(new File("data/data.db").getAbsolutePath());
        dataBaseSetting.setUseExternalSqLite(true);
        dataBaseSetting.setUseExternalPg(false);
        log.info("created DefaultSqlLiteDb: {}", dataBaseSetting.getSqliteFilePath());
    }

    /**
     * For PostgreSQL, user and password come straight from preferences, trimmed, and a missing key
     * becomes an empty string. Otherwise the SQLite properties built in reloadSettings are used,
     * with foreign key checks off.
     */
    private Properties getConnectionProperties() {
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            Properties props = new Properties();
            Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
            props.setProperty("user", trimIfNoEmpty(preferences.get("dpu.datasource.user-name")));
            props.setProperty("password", trimIfNoEmpty(preferences.get("dpu.datasource.password")));
            return props;
        } else {
            return this.sqLiteConfig.toProperties();
        }
    }

    /**
     * Runs the full list query, then demands exactly one row: 0 rows throws
     * ObjectNotFoundException, 1 row returns it, and 2 or more throws DatabaseException.
     */
    public <T> T queryForObject(String query, DatabaseObjectMapper<T> mapper, Object... params) throws DatabaseException {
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
     * Each row is passed to the mapper in order. Any failure, including one thrown by the mapper,
     * is logged and rethrown wrapped in DatabaseException, so callers never get a partial list.
     * The result set is closed together with its statement.
     */
    public <T> List<T> queryForList(String sql, DatabaseObjectMapper<T> mapper, Object... params) throws DatabaseException {
        List<T> result = new ArrayList<T>();
        try {
            try (PreparedStatement preparedStatement = prepare(sql, params);
            ) {
                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    result.add(mapper.getObject(resultSet));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DatabaseException(e);
        }
        return result;
    }

    /**
     * Unlike prepare, this does not check the placeholder count; the caller must close the
     * returned statement.
     */
    public PreparedStatement prepareInsert(String sql, Object... params) throws SQLException {
        return setParams(getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), params);
    }

    /**
     * Returns the first column of the first generated-key row. If the driver returns no key row,
     * getInt throws SQLException. No commit is done here.
     */
    public int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement preparedStatement = prepareInsert(sql, params)) {
            preparedStatement.executeUpdate();
            try (ResultSet resultSet = preparedStatement.getGeneratedKeys()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }

    /**
     * Same path as insert, but the generated key is read past and discarded; the write still waits
     * for a commit.
     */
    public void save(String sql, Object... params) throws SQLException {
        try (PreparedStatement preparedStatement = prepareInsert(sql, params)) {
            preparedStatement.executeUpdate();
            try (ResultSet resultSet = preparedStatement.getGeneratedKeys()) {
                resultSet.next();
            }
        }
    }

    /**
     * Counts every '?' character in the text, including any inside string literals. For example,
     * "select * from t where a=? and b=?" with one parameter is rejected before touching the
     * connection.
     */
    public PreparedStatement prepare(String sql, Object... params) throws SQLException, DatabaseException {
        if (StringUtils.countMatches(sql, '?') != params.length) {
            throw new DatabaseException("wrong param count in statement");
        }
        return setParams(getConnection().prepareStatement(sql), params);
    }

    /**
     * Добавляет в preparedStatement параметры в нужном типе
     */
    private PreparedStatement setParams(PreparedStatement preparedStatement, Object... params) throws SQLException {
        // JDBC parameter indexes start at 1, so i runs from 1 to params.length and reads params[i
        // - 1].
        if (params.length > 0) {
            for (int i = 1; i <= params.length; i++) {
                Object parameter = params[i - 1];
                if (parameter == null) {
                    // Bound as Types.NULL, which leaves the column type to the driver.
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
     * Loads salaries only when the directory service reports none, by parsing "salary.sdpu" and
     * inserting the result. A failure is logged and not passed on, so initDataSource carries on.
     */
    private void fillAverageSalary() {
        if (CollectionUtils.isEmpty(directoryService.getAverageSalaryList())) {
            try {
                AverageSalaryService averageSalaryService = new AverageSalaryService();
                averageSalaryService.insert(averageSalaryService.parse("salary.sdpu"));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the script manifest and keeps non-empty entries that are either a main data script or
     * start with an update prefix, minus the excluded ranks patch. It runs them in manifest order
     * whether or not the execution log already lists them. On error it shows a dialog and throws
     * RuntimeException, so recordFileDirectories is then skipped.
     */
    public void reloadMainDirectories() {
        try {
            DataBaseService dataBaseService = new DataBaseService();

            List<String> files = objectMapper.readValue(this.getClass().getResourceAsStream("/sql/files.json"), new TypeReference<List<String>>() {
            });

            List<String> filesForUpdate = files
                    .stream()
                    .filter(StringUtils::isNotEmpty)
                    .filter(this::filterForDirectoriesUpdate)
                    .filter(this::filterRefreshTableStructure)
                    .collect(Collectors.toList());

            for (String file : filesForUpdate) {
                dataBaseService.executeSqlFile(file);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при инициализации базы данных ", e);
            throw new RuntimeException(e);
        }
        directoryService.recordFileDirectories();
    }

    /**
     * Drops exactly one script from the reload; every other path passes.
     */
    private boolean filterRefreshTableStructure(String f) {
        return !f.equals("/sql/patch/ranks_update_22082022.sql");
    }

    /**
     * Example: "/sql/patch/country_update_x.sql" passes by prefix, and
     * "/sql/directory/okig_data.sql" passes by exact match.
     */
    private boolean filterForDirectoriesUpdate(String file) {
        return MAIN_DATA_DIRECTORIES.contains(file) || UPDATE_DATA_DIRECTORIES.stream().anyMatch(file::startsWith);
    }

    /**
     * Runs every manifest script that is not yet in the execution log, in manifest order, after
     * the PostgreSQL-only patch check. If anything throws, it shows the error, opens the database
     * settings dialog and reloads settings. The salary and directory files are recorded in either
     * case.
     */
    public void initDataSource() {
        log.debug("begin initDataSource");
        try {
            DataBaseService dataBaseService = new DataBaseService();

            List<String> files = objectMapper.readValue(this.getClass().getResourceAsStream("/sql/files.json"), new TypeReference<List<String>>() {
            });

            // Leaves only scripts not yet executed, so a repeat call on an up-to-date database
            // runs nothing.
            files.removeAll(dataBaseService.getExecutedFiles());
            postgrePatchPu2(dataBaseService);
            for (String file : files) {
                // Directory rewrite script: on a database that already has okig_data applied, it
                // is executed. After that the manifest is re-read, every script the log still
                // lacks is run, and the outer loop stops.
                if (file.equals("/sql/patch/directories_rewrite_05102021.sql")) {
                    if (dataBaseService.getExecutedFiles().contains("/sql/directory/okig_data.sql")) {
                        dataBaseService.executeSqlFile(file);
                        List<String> remainingFiles = objectMapper.readValue(this.getClass().getResourceAsStream("/sql/files.json"), new TypeReference<List<String>>() {
                        });
                        remainingFiles.removeAll(dataBaseService.getExecutedFiles());
                        for (String remainingFile : remainingFiles) {
                            dataBaseService.executeSqlFile(remainingFile);
                        }
                        // The remaining files were already handled above, so continuing the outer
                        // loop would go over stale entries.
                        break;

                    } else {
                        // On a database without the old okig data, the rewrite is only logged as
                        // executed and committed, not run, so later runs skip it.
                        try {
                            // Reassigns the shared connection field to the same singleton
                            // connection before using it.
                            connection = DataSource.getInstance().getConnection();
                            dataBaseService.insertFileToExecutionLog(connection, file);
                            connection.commit();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                } else {
                    dataBaseService.executeSqlFile(file);
                }
            }

            fillAverageSalary();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при инициализации базы данных", e);
            new ModalDialog("Настройки базы данных", new DatabaseConfigPanel());
            reloadSettings();
        }
        directoryService.recordFileSalary();
        directoryService.recordFileDirectories();
        log.debug("end initDataSource");
    }

    /**
     * PostgreSQL reads last_value+1 from the sequence named table + "_id_seq"; SQLite reads seq+1
     * from SQLITE_SEQUENCE for the lower-cased name. For example, SQLite table "Person" with seq
     * 41 gives 42. It returns 0 when no row exists or on SQLException.
     */
    public int getNextIdForTable(String tableName) {
        try {
            String query;
            if (getDataBaseSetting().isUseExternalPg()) {
                query = "SELECT last_value+1 FROM " + tableName + "_id_seq";
            } else {
                query = "SELECT seq+1 FROM SQLITE_SEQUENCE WHERE name=?";
            }

            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(query)) {
                if (!getDataBaseSetting().isUseExternalPg()) {
                    preparedStatement.setString(1, tableName.toLowerCase());
                }

                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
            log.error("Error! No id found");
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * PostgreSQL calls setval(seq, nextId, true), so the next nextval returns nextId+1. SQLite
     * sets seq = nextId, so the next AUTOINCREMENT id is also nextId+1. The setval form returns a
     * row, hence executeQuery; no commit is done here.
     */
    public void setNextIdForTable(String tableName, Integer nextId) {
        try {
            String query;
            if (getDataBaseSetting().isUseExternalPg()) {
                query = "SELECT setval('" + tableName + "_id_seq', ?, true)";
            } else {
                query = "update SQLITE_SEQUENCE\n" +
                        "set seq = ?\n" +
                        "where name=?";
            }

            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(query)) {

                preparedStatement.setInt(1, nextId);
                if (!getDataBaseSetting().isUseExternalPg()) {
                    preparedStatement.setString(2, tableName.toLowerCase());
                    preparedStatement.executeUpdate();
                } else {
                    preparedStatement.executeQuery();
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    public DataBaseSetting getDataBaseSetting() {
        return dataBaseSetting;
    }

    /**
     * PostgreSQL only: writes the current user's login into locked_by for the row with this id,
     * without checking an existing holder. Callers check isNotLocked first. It commits on success
     * and rolls back on error so the shared transaction is usable again.
     */
    public void lock(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return;
        }
        try {
            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    String.format("update %s\n" +
                            "set locked_by = ? \n" +
                            "where id = ?", type.getTableName()))) {
                preparedStatement.setString(1, CurrentUserService.getInstance().getCurrentUser().getLogin());
                preparedStatement.setInt(2, id);
                preparedStatement.executeUpdate();
            }
            DataSource.getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            rollback();
        }
    }

    /**
     * Ends the shared connection's failed transaction, so that PostgreSQL takes the next statement.
     */
    private void rollback() {
        try {
            DataSource.getInstance().getConnection().rollback();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * True whenever getLockBy yields null, which covers SQLite, an empty locked_by, a lock held by
     * the current user and any lookup error.
     */
    public boolean isNotLocked(PackageType type, int id) {
        return getLockBy(type, id) == null;
    }

    /**
     * Returns the holder's login only when it is non-blank and differs from the current user. For
     * example, locked_by "userA" gives "userA" to user "userB" but null to "userA". A missing row
     * raises DatabaseException, which the catch turns into null as well.
     */
    public String getLockBy(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return null;
        }
        try {
            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    String.format("select locked_by \n" +
                            "    from %s where id=?", type.getTableName()))) {
                preparedStatement.setInt(1, id);
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet.next()) {
                    String lockedBy = resultSet.getString(1);
                    return StringUtils.isNotBlank(lockedBy) && !lockedBy.equals(CurrentUserService.getInstance().getCurrentUser().getLogin()) ? lockedBy : null;
                } else {
                    throw new DatabaseException(String.format("Object with id %s not found!", id));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Clears every row in the type's table that is locked by the current user, for example on
     * leaving a view. Types with an empty table name are skipped.
     */
    public void unlockTypeForUser(PackageType type) {
        if (!dataBaseSetting.isUseExternalPg() || StringUtils.isEmpty(type.getTableName())) {
            return;
        }
        try {
            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    String.format("update %s set locked_by = null " +
                            " where locked_by = ?", type.getTableName()))) {
                preparedStatement.setString(1, CurrentUserService.getInstance().getCurrentUser().getLogin());
                preparedStatement.executeUpdate();
            }
            DataSource.getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error("Error locked_by for table " + type.getTableName(), e);
            rollback();
        }
    }

    /**
     * Clears the lock on one row whoever holds it, then commits.
     */
    public void unlock(PackageType type, int id) {
        if (!dataBaseSetting.isUseExternalPg()) {
            return;
        }
        try {
            try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    String.format("update %s\n" +
                            "set locked_by = null \n" +
                            "where id = ?", type.getTableName()))) {
                preparedStatement.setInt(1, id);
                preparedStatement.executeUpdate();
            }
            DataSource.getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            rollback();
        }
    }

    /**
     * Ignored entirely while the ssf.datasource property is set. Otherwise it writes every field
     * to preferences, saves them and closes the current connection. reloadSettings then rebuilds
     * the settings from the saved, trimmed preferences, replacing the object assigned just before.
     * Directories are refreshed, and initDataSource reconnects and applies pending scripts.
     */
    public void updateSettings(DataBaseSetting dataBaseSetting) {
        if (StringUtils.isBlank(System.getProperty("ssf.datasource"))) {
            Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
            preferences.put("dpu.datasource.host", dataBaseSetting.getHost());
            preferences.put("dpu.datasource.port", dataBaseSetting.getPort());
            preferences.put("dpu.datasource.user-name", dataBaseSetting.getUserName());
            preferences.put("dpu.datasource.password", dataBaseSetting.getPassword());
            preferences.put("dpu.datasource.pg-schema-name", dataBaseSetting.getPgSchemaName());
            preferences.put("dpu.datasource.use-external-sqLite", String.valueOf(dataBaseSetting.isUseExternalSqLite()));
            preferences.put("dpu.datasource.use-external-pg", String.valueOf(dataBaseSetting.isUseExternalPg()));
            preferences.put("dpu.datasource.sqliteFilePth", dataBaseSetting.getSqliteFilePath());
            preferences.put("dpu.datasource.pgDatabase", dataBaseSetting.getPgDatabase());
            PreferencesService.getInstance().getConfiguration().setPreferences(preferences);

            ConfigurationPersisterService.getInstance().get().save(PreferencesService.getInstance().getConfiguration());
            this.dataBaseSetting = dataBaseSetting;
            if (DataSource.getInstance().getConnection() != null) {
                DataSource.getInstance().getConnection().close();
                // Clearing the field makes the next getConnection open a new connection under the
                // new settings.
                this.connection = null;
            }
            reloadSettings();
            refreshAllDirectiories();
            initDataSource();
        }

    }

    public void refreshAllDirectiories() {
        DirectoryService.getInstance().reloadAllDirestiories();
    }

    /**
     * Builds the working directory path; only when it is missing does it create that folder and
     * open a connection.
     */
    public void checkLocalDbFolder() {
        File localDbFolder = new File(System.getProperty("user.dir") + File.separator);
        if (!localDbFolder.exists()) {
            localDbFolder.mkdir();
            try {
                DataSource.getInstance().getConnection();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Preferences path: strings are trimmed, the schema defaults to "public", and the two flags
     * parse as false when absent. The missing-file check must run before the SQLite path is read,
     * because pathDbExistOrDefault may rewrite that preference. Path from ssf.datasource: SQLite
     * at the given path, PostgreSQL off. sqLiteConfig is rebuilt in both cases.
     */
    public void reloadSettings() {
        dataBaseSetting = new DataBaseSetting();
        if (StringUtils.isBlank(System.getProperty("ssf.datasource"))) {
            Map<String, String> preferences = PreferencesService.getInstance().getConfiguration().getPreferences();
            dataBaseSetting.setHost(trimIfNoEmpty(preferences.get("dpu.datasource.host")));
            dataBaseSetting.setPort(trimIfNoEmpty(preferences.get("dpu.datasource.port")));
            dataBaseSetting.setUserName(trimIfNoEmpty(preferences.get("dpu.datasource.user-name")));
            dataBaseSetting.setPassword(trimIfNoEmpty(preferences.get("dpu.datasource.password")));
            dataBaseSetting.setPgSchemaName(StringUtils.defaultIfBlank(trimIfNoEmpty(preferences.get("dpu.datasource.pg-schema-name")), "public"));
            dataBaseSetting.setUseExternalSqLite(Boolean.parseBoolean(preferences.get("dpu.datasource.use-external-sqLite")));
            dataBaseSetting.setUseExternalPg(Boolean.parseBoolean(preferences.get("dpu.datasource.use-external-pg")));
            if (dataBaseSetting.isUseExternalSqLite() && !new File(preferences.get("dpu.datasource.sqliteFilePth")).exists()) {
                log.warn("WARN! File sqLite not found! File: {}", preferences.get("dpu.datasource.sqliteFilePth"));
                pathDbExistOrDefault(preferences.get("dpu.datasource.sqliteFilePth"));
            }
            dataBaseSetting.setSqliteFilePath(trimIfNoEmpty(preferences.get("dpu.datasource.sqliteFilePth")));
            dataBaseSetting.setPgDatabase(trimIfNoEmpty(preferences.get("dpu.datasource.pgDatabase")));
        } else {
            dataBaseSetting.setSqliteFilePath(trimIfNoEmpty(System.getProperty("ssf.datasource")));
            dataBaseSetting.setUseExternalPg(false);
            dataBaseSetting.setUseExternalSqLite(true);
        }
        sqLiteConfig = new SQLiteConfig();
        // не проверять внешние ключи
        sqLiteConfig.enforceForeignKeys(false);
        log.trace("reloadSettings ok");
    }


    /**
     * Null or "" becomes ""; anything else is trimmed, so " db " gives "db".
     */
    private String trimIfNoEmpty(String value) {
        return StringUtils.isEmpty(value) ? "" : value.trim();
    }

    /**
     * Takes the file name from the stored path and looks for it in <user.dir>/data. If it is found
     * there, the preference points to it. If the stored path already was that candidate, the
     * preference becomes the default path. Otherwise the user is asked, and may pick a file;
     * cancelling the chooser leaves the preference as is. Example on Windows: "D:\old\x.db" yields
     * "x.db". Only the in-memory preferences map is changed.
     */
    private void pathDbExistOrDefault(String pathToDb) {
        log.trace("pathDbExistOrDefault() pathToDb: {}", pathToDb);
        String[] path = pathToDb.split(getSplitter());
        String newPath = System.getProperty("user.dir") + File.separator + "data" + File.separator + path[path.length - 1];


        if (new File(newPath).exists()) {
            PreferencesService.getInstance().getConfiguration().getPreferences().put(
                    "dpu.datasource.sqliteFilePth", System.getProperty("user.dir") + File.separator + "data" + File.separator + path[path.length - 1]);
        } else if (newPath.equals(pathToDb)) {
            PreferencesService.getInstance().getConfiguration().getPreferences().put(
                    "dpu.datasource.sqliteFilePth", Constants.DEFAULT_SQLITE_PATH);
        } else {
            int reply = DpuDialog.showConfirmDialog("Внимание",
                    "База данных по пути: " + pathToDb +
                            " не найдена. Указать путь к БД?", null);
            if (reply == JOptionPane.YES_OPTION) {
                SystemFileChooser fileChooser = new SystemFileChooser();
                fileChooser.setFileSelectionMode(SystemFileChooser.FILES_ONLY);
                fileChooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter("Файлы БД", "db", "DB"));
                if (fileChooser.showOpenDialog(MainView.getMain()) == 0) {
                    PreferencesService.getInstance().getConfiguration().getPreferences().put(
                            "dpu.datasource.sqliteFilePth", fileChooser.getSelectedFile().getAbsolutePath());
                }
            } else {
                PreferencesService.getInstance().getConfiguration().getPreferences().put(
                        "dpu.datasource.sqliteFilePth", Constants.DEFAULT_SQLITE_PATH);
            }
        }
    }

    /**
     * split takes a regex, so on Windows the string "\\\\" is a pattern matching one backslash;
     * elsewhere "/" has no regex meaning.
     */
    private String getSplitter() {
        return PlatformService.getInstance().isWindows() ? "\\\\" : File.separator;
    }

    /**
     * On PostgreSQL, checks whether the table second_pu_r2 has any columns in the configured
     * schema by comparing the "exists" value, read as text, with "true". If it does and the patch
     * is not yet logged, it runs postgre_patch_29092021 once. On SQLite, exist stays true, but the
     * PostgreSQL condition skips the patch.
     */
    private void postgrePatchPu2(DataBaseService dataBaseService) throws SQLException {

        boolean exist = true;
        connection = DataSource.getInstance().getConnection();
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(
                            "SELECT exists (SELECT * FROM information_schema.columns where table_schema = ? and table_name = 'second_pu_r2')"
                    )) {
                preparedStatement.setString(1, DataSource.getInstance().getDataBaseSetting().getPgSchemaName());
                ResultSet resultSet = preparedStatement.executeQuery();

                while (resultSet.next()) {
                    exist = resultSet.getString("exists").equals("true");
                }
            }
        }

        if (exist && DataSource.getInstance().getDataBaseSetting().isUseExternalPg() &&
                !dataBaseService.getExecutedFiles().contains("/sql/patch/postgre_patch_29092021.sql")
        ) {

            dataBaseService.executeSqlFile("/sql/patch/postgre_patch_29092021.sql");

        }

    }

    /**
     * Asks the driver's metadata with no catalog or schema filter; the name is a JDBC pattern in
     * which '_' and '%' act as wildcards. SQLException gives false.
     */
    public boolean tableExists(String tableName) {
        try (ResultSet resultSet = getInstance().getConnection().getConnection().getMetaData().getTables(null, null, tableName, null)) {
            return resultSet.next();
        } catch (SQLException e) {
            return false;
        }

    }

    /**
     * Applies the default local SQLite file through updateSettings, so it has no effect while
     * ssf.datasource is set.
     */
    public void setDefaultConfig() {
        DataBaseSetting dataBaseSetting = new DataBaseSetting();
        dataBaseSetting.setSqliteFilePath(new File("data/data.db").getAbsolutePath());
        dataBaseSetting.setUseExternalSqLite(true);
        dataBaseSetting.setUseExternalPg(false);
        updateSettings(dataBaseSetting);
    }

    @SneakyThrows
    public void updateSequence(String... tableNames) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Called after a duplicate key, which aborts the PostgreSQL transaction: setval runs
            // only once it is rolled back.
            connection.rollback();
            // Table names are spliced into the SQL text, and each iteration replaces the statement
            // variable, so only the last statement is closed in finally.
            for (String table : tableNames) {
                preparedStatement = connection.prepareStatement("SELECT setval('"
                        + table + "_id_seq', sq.val) from ( SELECT MAX(id) as val FROM " + table + ") sq"
                );
                preparedStatement.executeQuery();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connection.rollback();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

}
