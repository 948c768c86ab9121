/*
 * Caches the name/value rows of the settings table in memory, loading them once on the first
 * getInstance call through the connection shared by DataSource. When PostgreSQL is used,
 * DataSource.getConnection reads this cache for its version check. If that is the first use, the
 * nested getConnection call re-enters the same lock and gets the connection just opened. Later
 * changes are written through update, which also refreshes the cache.
 */
package by.telvavan.dpu.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

    private static final Logger log = LoggerFactory.getLogger(Settings.class);
    private static volatile Settings instance;
    /**
     * Filled only by loadSettings and update; values changed in the table by other means are not
     * seen until restart.
     */
    private final Map<String, String> settings = new HashMap<>();


    private Settings() {
        loadSettings();
    }

    public static Settings getInstance() {
        Settings localInstance = instance;
        if (localInstance == null) {
            synchronized (Settings.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Settings();
                }
            }
        }
        return localInstance;
    }

    /**
     * Column 1 is read as the name and column 2 as the value. With no connection, the cache stays
     * empty.
     */
    private void loadSettings() {
        DpuConnection connection = DataSource.getInstance().getConnection();
        if (connection != null) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM settings");
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                log.trace("-------------parameters--------------------");
                while (resultSet.next()) {
                    settings.put(resultSet.getString(1), resultSet.getString(2));
                    log.trace("parameter: " + resultSet.getString(1) + "=" + resultSet.getString(2));
                }
                log.trace("-------------parameters--------------------");
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Updates an existing row only; if none has that name, no row changes but the cache still gets
     * the value. Nothing is committed here, and paramValue is returned even when the write fails.
     */
    public String update(String paramName, String paramValue) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE settings set parameter_value=? WHERE parameter_name=?")) {
            preparedStatement.setString(1, paramValue);
            preparedStatement.setString(2, paramName);
            preparedStatement.executeUpdate();
            settings.put(paramName, paramValue);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return paramValue;
    }

    /**
     * Returns the cache map itself, so callers see the values later written by update.
     */
    public Map<String, String> getSettings() {
        return settings;
    }
}
