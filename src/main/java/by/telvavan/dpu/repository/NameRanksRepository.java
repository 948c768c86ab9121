/*
 * Reads and writes name_rank rows (id, name, code) for the organization given by
 * CurrentOrganizationService, committing after each write. getNameRankList loads the
 * organization's ranks, then narrows them in memory by a regular expression and sorts them by
 * name. save, update and delete each change a single row. save and update log errors and rethrow
 * them, while delete only logs them.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.directory.NameRank;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.sql.Statement.RETURN_GENERATED_KEYS;

public class NameRanksRepository {

	private final static Logger log = LoggerFactory.getLogger(NameRanksRepository.class);
	/**
	 * This field is replaced on each getNameRankList call, and the returned list is that same
	 * object.
	 */
	private List<NameRank> nameRankList;

	public NameRanksRepository() {
		super();
	}

	public List<NameRank> getNameRankList(String positionCode) throws SQLException{

		nameRankList = new ArrayList<>();

		DpuConnection connection = DataSource.getInstance().getConnection();

		PreparedStatement preparedStatement = null;

		try {
			// Filtering by positionCode happens in memory after this query, not in SQL.
			preparedStatement = connection.prepareStatement("SELECT * FROM name_rank WHERE organization_id=?");
			preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()){

				NameRank nameRank = new NameRank();
				nameRank.setId(resultSet.getInt("id"));
				nameRank.setName(resultSet.getString("name"));
				nameRank.setCode(resultSet.getString("code"));

				nameRankList.add(nameRank);

			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
				}
			}
		}


		if (nameRankList != null) {
			if(positionCode != null ){
				// positionCode is used as a regular expression, and find() accepts a match
				// anywhere in the rank's toString text. For example, "12" keeps any rank whose
				// text contains 12, while "." keeps every non-empty one. The pattern is compiled
				// once per rank, so an invalid expression throws PatternSyntaxException only when
				// the list is non-empty.
				nameRankList.removeIf(nameRank -> {
					Pattern pattern = Pattern.compile(positionCode);
					Matcher matcher = pattern.matcher(nameRank.toString());
					return !matcher.find();
				});
			}

			// Sorts by name in natural String order, and Comparator.comparing throws
			// NullPointerException if any name is null.
			nameRankList.sort(Comparator.comparing(NameRank::getName));
		}


		return nameRankList;
	}

	/**
	 * Inserts under the current organization and returns the same instance with the generated id,
	 * which is read before the commit.
	 */
	public NameRank save(NameRank nameRank) throws SQLException {

		DpuConnection connection = DataSource.getInstance().getConnection();

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = connection.prepareStatement("INSERT INTO name_rank(name,code,organization_id) VALUES(?,?,?)", RETURN_GENERATED_KEYS);

			preparedStatement.setString(1, nameRank.getName());
			preparedStatement.setString(2, nameRank.getCode());
			preparedStatement.setInt(3, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
			preparedStatement.executeUpdate();

			ResultSet generatedKeys = preparedStatement.getGeneratedKeys();
			generatedKeys.next();
			nameRank.setId(generatedKeys.getInt(1));
			connection.commit();

			return nameRank;

		} catch (Exception e){
			log.error(e.getMessage(), e);
			throw e;
		} finally {

			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Changes the name and code of the row with the rank's id, and the organization stays as
	 * stored.
	 */
	public NameRank update(NameRank nameRank) throws SQLException {

		DpuConnection connection = DataSource.getInstance().getConnection();

		PreparedStatement preparedStatement = null;

		try {

			preparedStatement = connection.prepareStatement("UPDATE name_rank SET name=?,code=? WHERE id=?");
			preparedStatement.setString(1, nameRank.getName());
			preparedStatement.setString(2, nameRank.getCode());
			preparedStatement.setInt(3, nameRank.getId());

			preparedStatement.executeUpdate();

			connection.commit();

			return nameRank;

		} catch (Exception e){

			log.error(e.getMessage(), e);
			throw e;

		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Deletes by id. SQL errors are logged and not thrown, so the caller cannot tell whether the
	 * row was removed.
	 */
	public void delete(NameRank nameRank) {

		DpuConnection connection = DataSource.getInstance().getConnection();

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = connection.prepareStatement("DELETE FROM name_rank WHERE id=?");
			preparedStatement.setInt(1,nameRank.getId());
			preparedStatement.executeUpdate();
			connection.commit();

		}  catch (SQLException e){

			log.error(e.getMessage(), e);

		} finally{

			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
				}
			}

		}

	}

}
