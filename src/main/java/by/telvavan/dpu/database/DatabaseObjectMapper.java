/*
 * Turns the current ResultSet row into a T; may throw anything.
 */
package by.telvavan.dpu.database;

import java.sql.ResultSet;

public interface DatabaseObjectMapper<T> {
   T getObject(ResultSet resultSet) throws Exception;
}
