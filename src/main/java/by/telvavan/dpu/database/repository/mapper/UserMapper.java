/*
 * Builds a User object from the current row of a result set. It reads columns by name, turns the
 * two integer flags into booleans and does not move the cursor.
 */
package by.telvavan.dpu.database.repository.mapper;

import by.telvavan.dpu.database.DatabaseObjectMapper;
import by.telvavan.ssf.flk.models.User;

import java.sql.ResultSet;

/**
 * Maps the current "user" row; the int flags are true when 1. Roles are loaded separately.
 */
public class UserMapper implements DatabaseObjectMapper<User> {
    @Override
    public User getObject(ResultSet resultSet) throws Exception {
        User user = new User();
        user.setId(resultSet.getInt("id"));
        user.setLogin(resultSet.getString("login"));
        user.setUserName(resultSet.getString("user_name"));
        user.setPassword(resultSet.getString("password"));
        // Only the value 1 counts as true. Any other value is false, and so is NULL, because
        // getInt reads it as 0.
        user.setPasswordEnabled(resultSet.getInt("password_enabled") == 1);
        user.setAccessToAll(resultSet.getInt("access_to_all") == 1);
        return user;
    }
}
