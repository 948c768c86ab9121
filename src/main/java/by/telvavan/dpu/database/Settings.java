/*
 * Lazily created singleton cache of the settings table as name/value pairs. The first getInstance
 * call reads every row through DataSource's connection. update writes one value to the table,
 * commits, and then updates the cache.
 */
package by.telvavan.dpu.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

	private static final Logger log = LoggerFactory.getLogger(Settings.class);

	/**
	 * volatile, so a thread that sees a non-null instance also sees its fully loaded map.
	 */
	private volatile static Settings instance;

	private final Map<String, String> settings = new HashMap<>();

	private Settings() {
		loadSettings();
	}

	/**
	 * Double-checked locking. The second null check inside the lock stops two threads that both
	 * saw null from each building and loading a Settings.
	 */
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

	private void loadSettings() {
		DpuConnection connection = DataSource.getInstance().getConnection();
		// With no connection the map stays empty. Loading happens only in the constructor, so it
		// is not retried later.
		if (connection != null) {
			try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM settings");
					ResultSet resultSet = preparedStatement.executeQuery()) {
				while (resultSet.next()) {
					// Columns are read by position: the first is taken as the name and the second
					// as the value.
					settings.put(resultSet.getString(1), resultSet.getString(2));
				}
			} catch (SQLException e) {
				log.error("Error read settings from db!", e);
			}
		}
	}

	/**
	 * Returns paramValue whether or not the update succeeded. The cache changes only after commit,
	 * and it gains the name even if no row matched.
	 */
	public String update(String paramName, String paramValue) {
		log.debug("settings update: {}={}", paramName, paramValue);
		try {
			DpuConnection connection = DataSource.getInstance().getConnection();
			try (PreparedStatement preparedStatement = connection
					.prepareStatement("UPDATE settings set parameter_value=? WHERE parameter_name=?")) {
				preparedStatement.setString(1, paramValue);
				preparedStatement.setString(2, paramName);
				preparedStatement.executeUpdate();
			}
			connection.commit();
			settings.put(paramName, paramValue);
		} catch (SQLException e) {
			log.error("Error update!", e);
		}
		return paramValue;
	}

	/**
	 * Returns the live map, so callers see later updates and can change the cache.
	 */
	public Map<String, String> getSettings() {
		return settings;
	}
}
