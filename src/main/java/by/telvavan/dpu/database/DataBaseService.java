/*
 * Applies SQL scripts from the classpath or any Scanner to the shared DataSource connection and
 * records each applied script in execution_log. getExecutedFiles tells callers which paths are
 * already logged. executeSqlFile parses a script with split, runs the statements in order, appends
 * the log row and commits. The log table is created on demand by every method that touches it, so
 * a fresh database needs no setup. Every statement, including the log table DDL, goes through
 * toDialect, which switches the key syntax when an external PostgreSQL server is configured.
 */
package by.telvavan.dpu.database;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SQL scripts on the shared connection and keeps the log of the paths already run. A
 * statement ends with ';' at the end of a line, and lines starting with "--" are comments. The
 * scripts serve both databases: on PostgreSQL an AUTOINCREMENT key becomes SERIAL.
 */
public class DataBaseService {

    private static final Logger log = LoggerFactory.getLogger(DataBaseService.class);

    /**
     * Written in SQLite syntax and always passed through toDialect, which rewrites the key
     * definition for PostgreSQL.
     */
    private static final String CREATE_LOG_TABLE = "CREATE TABLE IF NOT EXISTS execution_log " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, execution_date TEXT)";

    /**
     * Returns the logged names in the order the database yields them. A path logged twice appears
     * twice.
     */
    public List<String> getExecutedFiles() throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        createLogTable(connection);
        // This class commits explicitly on the shared connection, so the CREATE is made permanent
        // here before the select reads the table.
        connection.commit();
        List<String> files = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT file_name FROM execution_log")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                files.add(resultSet.getString(1));
            }
        }
        return files;
    }

    /**
     * The path is resolved against this class, so it should start with '/'. A missing resource
     * becomes an SQLException, so callers handle a single exception type.
     */
    public void executeSqlFile(String classpathPath) throws SQLException {
        InputStream in = getClass().getResourceAsStream(classpathPath);
        if (in == null) {
            throw new SQLException("Не найден файл " + classpathPath);
        }
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8)) {
            executeSqlFile(scanner, classpathPath);
        }
    }

    /**
     * The whole file and its log row are committed together, or rolled back on the first error.
     */
    public void executeSqlFile(Scanner scanner, String logName) throws SQLException {
        log.info("execute sql file: {}", logName);
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (Statement statement = connection.createStatement()) {
            for (String sql : split(scanner)) {
                statement.execute(sql);
            }
            insertFileToExecutionLog(connection, logName);
            connection.commit();
        } catch (SQLException e) {
            log.error("error in sql file {}: {}", logName, e.getMessage());
            // Rolls back every statement of this file already run on the shared connection, then
            // rethrows the original error to the caller.
            connection.rollback();
            throw e;
        }
    }

    /**
     * The caller commits.
     */
    public void insertFileToExecutionLog(DpuConnection connection, String fileName) throws SQLException {
        // Creating the table here as well lets a script be logged even if getExecutedFiles has
        // never run.
        createLogTable(connection);
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "INSERT INTO execution_log (file_name, execution_date) VALUES (?, ?)")) {
            preparedStatement.setString(1, fileName);
            // Stored as the ISO-8601 local date-time text, with no zone.
            preparedStatement.setString(2, java.time.LocalDateTime.now().toString());
            preparedStatement.executeUpdate();
        }
    }

    private void createLogTable(DpuConnection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(toDialect(CREATE_LOG_TABLE));
        }
    }

    /**
     * Example: the lines "CREATE TABLE t (", "  id INTEGER" and ");" give the single statement
     * "CREATE TABLE t (\n  id INTEGER\n)". Unfinished lines are kept as written, with a newline.
     * The closing line is trimmed and loses its ';'.
     */
    private List<String> split(Scanner scanner) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            String trimmed = line.trim().replace("\uFEFF", "");
            // Only whole-line comments are skipped. A "--" after SQL on the same line stays in the
            // statement.
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            // A ';' that is not the last character of the trimmed line does not split, so two
            // statements on one line are sent as one.
            if (trimmed.endsWith(";")) {
                current.append(trimmed, 0, trimmed.length() - 1);
                statements.add(toDialect(current.toString()));
                current.setLength(0);
            } else {
                current.append(line).append('\n');
            }
        }
        // Trailing text with no closing ';' is still run as a final statement.
        if (!current.toString().isBlank()) {
            statements.add(toDialect(current.toString()));
        }
        return statements;
    }

    /**
     * The match ignores case and allows any whitespace, so "integer  primary key autoincrement"
     * also becomes "SERIAL PRIMARY KEY". Other SQL passes through unchanged.
     */
    private String toDialect(String sql) {
        if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            return sql.replaceAll("(?i)INTEGER\\s+PRIMARY\\s+KEY\\s+AUTOINCREMENT", "SERIAL PRIMARY KEY");
        }
        return sql;
    }
}
