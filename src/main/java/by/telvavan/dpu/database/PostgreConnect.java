package by.telvavan.dpu.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreConnect implements Connect {

	private static final Logger log = LoggerFactory.getLogger(PostgreConnect.class);

	/**
	 * Opens the server with the user and password of the setting itself, since preferences are
	 * saved only after the check, and runs a trivial query. Failures are thrown with the driver's
	 * message.
	 */
	@Override
	public boolean connectIsExist(DataBaseSetting setting) throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("user", setting.getUserName() == null ? "" : setting.getUserName().trim());
		properties.setProperty("password", setting.getPassword() == null ? "" : setting.getPassword().trim());
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(setting.getJdbcPath(), properties);
			connection.createStatement().executeQuery("SELECT 1").close();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
		}
		return true;
	}
}
