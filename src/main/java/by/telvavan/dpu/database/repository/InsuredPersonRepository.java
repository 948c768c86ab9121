/*
 * Reads and writes insured_person rows for an organization over the shared DataSource connection,
 * committing after each write. Methods without an organization argument use the current
 * organization from CurrentOrganizationService. Errors are handled in different ways: the list
 * read logs them and returns what it has. The single save and update log and rethrow. The batch
 * save, updateAfterPu1 and both deletes log only, and updateAfterPu1 also shows an error dialog.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.InsuredPerson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsuredPersonRepository {

	private static final Logger log = LoggerFactory.getLogger(InsuredPersonRepository.class);

	public List<InsuredPerson> getInsuredPersonList() {
		return getInsuredPersonList(CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
	}

	/**
	 * On an SQLException the list holds the rows read before the failure, possibly none. Callers
	 * cannot tell this apart from a short result.
	 */
	public List<InsuredPerson> getInsuredPersonList(int organizationId) {

		List<InsuredPerson> insuredPersonList = new ArrayList<>();
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection
				.prepareStatement("SELECT * FROM insured_person WHERE organization_id=?")) {
			preparedStatement.setInt(1, organizationId);
			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				InsuredPerson insuredPerson = new InsuredPerson();
				// Columns are read by name, so the mapping does not depend on column order in
				// SELECT *.
				insuredPerson.setId(resultSet.getInt("id"));
				insuredPerson.setFirstName(resultSet.getString("first_name"));
				insuredPerson.setLastName(resultSet.getString("last_name"));
				insuredPerson.setMiddleName(resultSet.getString("middle_name"));
				insuredPerson.setInsuranceNumber(resultSet.getString("insurance_number"));
				insuredPersonList.add(insuredPerson);
			}
		} catch (SQLException e) {
			log.error("Error select Insured Persons!", e);
		}

		log.debug("PersonList size: {}", insuredPersonList.size());
		return insuredPersonList;
	}

	/**
	 * The insert uses the current organization, not any organization stored on the person.
	 */
	public InsuredPerson save(InsuredPerson insuredPerson) throws SQLException {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"INSERT INTO insured_person(first_name,last_name,middle_name,insurance_number,organization_id) VALUES( ?,?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			preparedStatement.setString(1, insuredPerson.getFirstName());
			preparedStatement.setString(2, insuredPerson.getLastName());
			preparedStatement.setString(3, insuredPerson.getMiddleName());
			preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
			preparedStatement.setInt(5, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
			preparedStatement.executeUpdate();
			ResultSet rs = preparedStatement.getGeneratedKeys();
			rs.next();
			// The generated id is written into the passed object before commit, and that same
			// object is returned.
			insuredPerson.setId(rs.getInt(1));
			connection.commit();
			log.debug("successfully save: {}", insuredPerson);
			return insuredPerson;
		} catch (Exception e) {
			log.error("Error save!", e);
			throw e;
		}
	}

	/**
	 * Inserts every person for the given organization in JDBC batches and commits once at the end.
	 * A row whose parameters fail is logged and skipped, and the loop goes on.
	 */
	public void save(List<InsuredPerson> insuredPersonList, int organizationId) {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement(
					"INSERT INTO insured_person(first_name,last_name,middle_name,insurance_number,organization_id) VALUES( ?,?,?,?,?)")) {
			AtomicInteger batchCounter = new AtomicInteger();
			insuredPersonList.forEach(insuredPerson -> {
				try {
					preparedStatement.setString(1, insuredPerson.getFirstName());
					preparedStatement.setString(2, insuredPerson.getLastName());
					preparedStatement.setString(3, insuredPerson.getMiddleName());
					preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
					preparedStatement.setInt(5, organizationId);
					preparedStatement.addBatch();
					// The counter is tested before it increments, so batches run after rows 1,
					// 301, 601 and so on. With 305 rows, that is row 1, then rows 2 to 301, then
					// the final call sends rows 302 to 305.
					if (batchCounter.getAndIncrement() % 300 == 0) {
						preparedStatement.executeBatch();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			});
			// Sends whatever is left since the last flush. This is needed when the count is not 1
			// more than a multiple of 300.
			preparedStatement.executeBatch();
			connection.commit();
		} catch (SQLException throwables) {
			log.error(throwables.getMessage(), throwables);
		}
		// Empties the caller's list after every call, whether or not the inserts succeeded.
		insuredPersonList.clear();
	}

	/**
	 * Matches by id and leaves organization_id unchanged. The passed object is returned as is.
	 */
	public InsuredPerson update(InsuredPerson insuredPerson) throws SQLException {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"UPDATE insured_person SET first_name=?,last_name=?,middle_name=?,insurance_number=? WHERE id=?")) {
			preparedStatement.setString(1, insuredPerson.getFirstName());
			preparedStatement.setString(2, insuredPerson.getLastName());
			preparedStatement.setString(3, insuredPerson.getMiddleName());
			preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
			preparedStatement.setInt(5, insuredPerson.getId());
			preparedStatement.executeUpdate();
			connection.commit();
			log.debug("successfully update: {}", insuredPerson);
			return insuredPerson;
		} catch (Exception e) {
			log.error("Error update!", e);
			throw e;
		}
	}

	/**
	 * Finds rows by the previous insurance number, not by id, and rewrites every row with that
	 * number. The WHERE clause has no organization filter.
	 */
	public void updateAfterPu1(InsuredPerson insuredPerson, String insuranceNumber) {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection
				.prepareStatement("UPDATE insured_person SET first_name=?,last_name=?,middle_name=?,insurance_number=? WHERE insurance_number=?")) {
			preparedStatement.setString(1, insuredPerson.getFirstName());
			preparedStatement.setString(2, insuredPerson.getLastName());
			preparedStatement.setString(3, insuredPerson.getMiddleName());
			preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
			preparedStatement.setString(5, insuranceNumber);
			preparedStatement.executeUpdate();
			connection.commit();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// On failure the user sees an error dialog as well as the log entry, and nothing is
			// rethrown.
			DpuDialog.error("Возникла ошибка при сохранении", e);
		}
	}

	/**
	 * Deletes by id alone. A missing id deletes nothing and raises no error.
	 */
	public void deletePerson(InsuredPerson insuredPerson) {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection
				.prepareStatement("DELETE FROM insured_person WHERE id=?")) {
			preparedStatement.setInt(1, insuredPerson.getId());
			preparedStatement.executeUpdate();
			connection.commit();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Removes only the current organization's persons. Other organizations' rows stay.
	 */
	public void deleteAllPersons() {
		DpuConnection connection = DataSource.getInstance().getConnection();
		try (PreparedStatement preparedStatement = connection
				.prepareStatement("DELETE FROM insured_person WHERE organization_id=?")) {
			preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
			preparedStatement.executeUpdate();
			connection.commit();
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
}
