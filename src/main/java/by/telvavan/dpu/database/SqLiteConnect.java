package by.telvavan.dpu.database;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * Checks a SQLite file before use. A missing or empty file has length 0, so no connection is
 * opened and the check passes. Otherwise it connects with foreign-key enforcement off, reads
 * sqlite_master, and throws if no first row with a non-blank name is found.
 */
public class SqLiteConnect implements Connect {

	private static final Logger log = LoggerFactory.getLogger(SqLiteConnect.class);

	@Override
	public boolean connectIsExist(DataBaseSetting setting) throws SQLException {
		Connection connection = null;

		try {
			File file = Paths.get(setting.getSqliteFilePath()).toFile();
			// File.length() returns 0 both for a file that does not exist and for an empty one, so
			// both skip the check.
			if (file.length() > 0) {
				SQLiteConfig sqLiteConfig = new SQLiteConfig();
				sqLiteConfig.enforceForeignKeys(false);
				connection = DriverManager.getConnection(setting.getJdbcPath(), sqLiteConfig.toProperties());
				ResultSet resultSet = connection.prepareStatement("SELECT name, sql FROM sqlite_master").executeQuery();
				log.trace("resultSet.getString1: {}", resultSet.getString(1));
				if (!(resultSet.next()) || StringUtils.isBlank(resultSet.getString(1))) {
					throw new SQLException("No data in sqlite!");
				}
			}
		} finally {
			// Close errors are logged and not rethrown, so they do not replace the result or an
			// exception already in flight.
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
		}
		// Reached only if nothing was thrown, so callers get either true or an exception.
		return true;
	}
}
