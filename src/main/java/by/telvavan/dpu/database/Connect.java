/*
 * Contract for checking a database described by a DataBaseSetting.
 */
package by.telvavan.dpu.database;

import java.sql.SQLException;

public interface Connect {

	boolean connectIsExist(DataBaseSetting setting) throws SQLException, ClassNotFoundException;

}
