/*
 * Stores application users and their role names, kept in the separate user_role table. Every
 * method that returns a user also loads its roles, and save, update and delete rewrite the role
 * rows in the same transaction as the user row. save and update roll back the shared connection on
 * failure; the read methods turn errors into an empty, partial or null result rather than
 * throwing.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.mapper.UserMapper;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.ssf.flk.models.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRepository {

	private static final Logger log = LoggerFactory.getLogger(UserRepository.class);
	private static final UserMapper USER_MAPPER = new UserMapper();


	/**
	 * Boolean flags are stored as 1 or 0. On SQLException the inserts are rolled back and null is
	 * returned.
	 */
	public User save(User user) {

		try {
			Integer id = DataSource.getInstance().insert(
					"INSERT INTO \"user\" (user_name,password,login,password_enabled,access_to_all) VALUES (?,?,?,?,?)",
					user.getUserName(), user.getPassword(), user.getLogin(), user.isPasswordEnabled() ? 1 : 0,
					user.isAccessToAll()? 1:0);
			user.setId(id);
			// Role rows need the generated id, so they are inserted only after the user row.
			for(int i = 0; i < user.getRoles().size(); i++) {
				saveUserRole(user.getRoles().get(i), user.getId());
			}
			DataSource.getInstance().getConnection().commit();
		} catch (SQLException e){
			log.error(e.getMessage(), e);
			rollback();
			return null;
		}

		return user;
	}

	/**
	 * When no user matches, an empty User is returned, not null; callers must check its fields.
	 */
	public User getUserByLogin(String login) {
		User user = new User();
		try {
			user = DataSource.getInstance().queryForObject("SELECT * FROM \"user\" WHERE login = ?",
					USER_MAPPER, login);
			getUserRoles(user);
		} catch (ObjectNotFoundException e) {
			return user;
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
		return user;
	}
	/**
	 * Returns null for any failure, including no match for the login and password pair.
	 */
	public User getUserByLoginAndPassword(String login, String password) {
		User user ;
		try {
			user = DataSource.getInstance().queryForObject("SELECT * FROM \"user\" WHERE login=? and password =?",
					USER_MAPPER, login,password);
			getUserRoles(user);
		} catch (Exception e) {
			log.warn("User ["+login+"] not found!", e);
			return null;
		}
		return user;
	}

	public List<User> getAll() {
		List<User> userList = new ArrayList<>();
		try {
			userList = DataSource.getInstance().queryForList("SELECT * FROM \"user\"",
					USER_MAPPER);
			// Loads the roles with one extra query per user.
			userList.forEach(this::getUserRoles);

		} catch (DatabaseException e) {
			log.error(e.getMessage(), e);
		}

		log.trace("select all users: {}", userList);

		return userList;
	}

	/**
	 * Roles are replaced wholesale: all existing rows are deleted, then the current list is
	 * inserted, all under one commit, which a failure rolls back.
	 */
	public User update(User user) {
		 try {
		 	DataSource.getInstance().prepare(
					 "UPDATE \"user\" SET user_name=?,password=?,login=?,password_enabled=?,access_to_all=? WHERE id=?",
					 user.getUserName(), user.getPassword(), user.getLogin(), user.isPasswordEnabled() ? 1 : 0,
					 user.isAccessToAll() ? 1:0, user.getId()).executeUpdate();
			 deleteUserRole(user.getId());
			 for(int i = 0; i < user.getRoles().size(); i++) {
				 saveUserRole(user.getRoles().get(i), user.getId());
			 }
			 DataSource.getInstance().getConnection().commit();
		 } catch (SQLException | DatabaseException e){
			 log.error(e.getMessage(), e);
			 rollback();
		 }

		return user;
	}

	/**
	 * Unlike the other writers, failures reach the caller, wrapped as SQLException.
	 */
	public void updatePasswordByLogin(String login, String password) throws SQLException {
		try {
			DataSource.getInstance().prepare("UPDATE \"user\" SET password=? WHERE login=?",
					password, login).executeUpdate();
			DataSource.getInstance().getConnection().commit();
		} catch (SQLException | DatabaseException e){
			log.error(e.getMessage(), e);
			throw new SQLException(e.getMessage(), e);
		}
	}


	public void delete(Integer userId){
		try {
			// Role rows go first, so none remain keyed to the removed user id; no rollback is done
			// on failure.
			deleteUserRole(userId);
			DataSource.getInstance().prepare("DELETE FROM \"user\" WHERE id=?", userId).executeUpdate();
			DataSource.getInstance().getConnection().commit();
		} catch (SQLException | DatabaseException e){
			log.error(e.getMessage(), e);
		}
	}

	private void saveUserRole(String userRole, int userId) throws SQLException {
		DataSource.getInstance().save( "INSERT INTO user_role(user_id,role) VALUES (?,?)",userId,userRole);
	}

	/**
	 * On failure the roles are left as they were on the object and the error is logged.
	 */
	private void getUserRoles(User user){
		try {
			user.setRoles(DataSource.getInstance().queryForList("SELECT role FROM user_role where user_id =?",
					resultSet -> resultSet.getString("role"), user.getId()));
		} catch (DatabaseException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs without a commit; callers commit it together with their other changes.
	 */
	private void deleteUserRole(int userId) throws SQLException, DatabaseException {
		DataSource.getInstance().prepare(
				"DELETE FROM user_role WHERE user_id=?", userId).executeUpdate();
	}

	private void rollback() {
		try {
			DataSource.getInstance().getConnection().rollback();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
}
