/*
 * Manages subdivision names for an organization, using either the current organization's id or one
 * passed in. Every read makes sure a fixed default name exists for that organization, inserting
 * and committing it if missing, and then sorts the list by name. Most write methods log SQL and
 * DatabaseException errors instead of throwing them, so callers see no failure; only the
 * single-item save rethrows.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.mapper.SubdivisionNameMapper;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubdivisionNameRepository {

	private static final Logger log = LoggerFactory.getLogger(SubdivisionNameRepository.class);
	private static final SubdivisionNameMapper SUBDIVISION_NAME_MAPPER = new SubdivisionNameMapper();


	/**
	 * Links the row to the current organization and commits straight away; a SQLException is
	 * logged and rethrown.
	 */
	public SubdivisionName save(SubdivisionName subdivisionName) throws SQLException {

		try {
			Integer id = DataSource.getInstance().insert(
					"INSERT INTO subdivision_name (name,organization_id) VALUES (?,?)",
					subdivisionName.getNameSubdivision(),CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
			subdivisionName.setId(id);
			DataSource.getInstance().getConnection().commit();
		} catch (SQLException e){
			log.error(e.getMessage(), e);
			throw e;
		}

		return subdivisionName;
	}

	/**
	 * Inserts the whole list as JDBC batches for the given organization and commits once at the
	 * end; errors are logged, not thrown.
	 */
	public void save(List<SubdivisionName> subdivisionNames, int organizationId){

		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO subdivision_name (name,organization_id) VALUES (?,?)")) {
		AtomicInteger i = new AtomicInteger();
		subdivisionNames.forEach(subdivisionName -> {
			try {
				preparedStatement.setString(1, subdivisionName.getNameSubdivision());
				preparedStatement.setInt(2, organizationId);
				preparedStatement.addBatch();
				// flush the batch every 300 rows
				if(i.getAndIncrement() % 300 == 0){
					preparedStatement.executeBatch();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		});
			// Sends what the in-loop flushes left behind; indexes 0, 300, 600 trigger those
			// flushes, so 302 items go out as 1, 300, then 1 here.
			preparedStatement.executeBatch();
			connection.commit();
		} catch (SQLException e){
			log.error(e.getMessage(), e);
		}
	}
	public List<SubdivisionName> getSubdivisionNameList() throws SQLException {
		List<SubdivisionName> subdivisionNameList = new ArrayList<>();
		try {
			subdivisionNameList = DataSource.getInstance().queryForList("SELECT * FROM subdivision_name where organization_id =?",
					SUBDIVISION_NAME_MAPPER, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());

		} catch (DatabaseException e) {
			log.error(e.getMessage(), e);
		}
		// If the query failed, the list is still empty here, so the default row is inserted.
		checkAndSaveDefault(subdivisionNameList);
		// Sorting after the default check places the default entry by name together with the rest.
		subdivisionNameList.sort(Comparator.comparing(SubdivisionName::getNameSubdivision));
		return subdivisionNameList;
	}
	public List<SubdivisionName> getSubdivisionNameList(int organizationId) throws SQLException {
		List<SubdivisionName> subdivisionNameList = new ArrayList<>();
		try {
			subdivisionNameList = DataSource.getInstance().queryForList("SELECT * FROM subdivision_name where organization_id =?",
					SUBDIVISION_NAME_MAPPER, organizationId);

		} catch (DatabaseException e) {
			log.error(e.getMessage(), e);
		}
		checkAndSaveDefault(subdivisionNameList, organizationId);
		subdivisionNameList.sort(Comparator.comparing(SubdivisionName::getNameSubdivision));
		return subdivisionNameList;
	}

	/**
	 * Errors are logged and the same object is returned, so a failed update is not visible to the
	 * caller.
	 */
	public SubdivisionName update(SubdivisionName subdivisionName) throws SQLException {
		 try {
			 DataSource.getInstance().prepare(
					 "UPDATE subdivision_name SET name=? WHERE id=?",
					 subdivisionName.getNameSubdivision(), subdivisionName.getId()).executeUpdate();
			 DataSource.getInstance().getConnection().commit();
		 } catch (SQLException | DatabaseException e){
			 log.error(e.getMessage(), e);
		 }
		return subdivisionName;
	}

	public void delete(int id){
		try {
			DataSource.getInstance().prepare("DELETE FROM subdivision_name WHERE id=?", id).executeUpdate();
			DataSource.getInstance().getConnection().commit();
		} catch (SQLException | DatabaseException e){
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Uses the current organization's id for the check-and-insert.
	 */
	public void checkAndSaveDefault(List<SubdivisionName> subdivisionNameList){
		checkAndSaveDefault(subdivisionNameList, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
	}

	private void checkAndSaveDefault(List<SubdivisionName> subdivisionNameList, int organizationId){
		// Compared by exact name, so an entry that differs in case or spacing does not count as
		// the default.
		if (subdivisionNameList.stream().noneMatch(subdivisionName -> subdivisionName
				.getNameSubdivision().equals("0 - Подразделение отсутствует"))) {
			try {

				// Committed before the select below, so the re-read finds the new row.
				DataSource.getInstance().save(
						"INSERT INTO subdivision_name (name,organization_id) VALUES (?,?)",
						"0 - Подразделение отсутствует", organizationId);
				DataSource.getInstance().getConnection().commit();
				// Appends whatever rows match the default name, without sorting; the list callers
				// sort afterwards.
				subdivisionNameList.addAll(DataSource.getInstance().queryForList(
						"SELECT * FROM subdivision_name where organization_id =? and name =?",
						SUBDIVISION_NAME_MAPPER, organizationId, "0 - Подразделение отсутствует"));
			} catch (SQLException | DatabaseException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
