/*
 * Reads and writes staff rows and their staff_experience rows through the shared DataSource
 * singleton, scoped by the payer number column unpf. The unpf is read once from the current
 * organization when the repository is built; overloads that take unpf as an argument use that
 * value instead. save and update write the staff row, then insert or update each experience entry
 * depending on whether it already has an id, and commit once on the shared connection. Reads build
 * a PayerStaffData holder and can fill each person's experience list with one extra query per
 * staff member.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.mapper.StaffMapper;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.directory.experience.Experience;
import by.telvavan.ssf.flk.models.directory.experience.PayerStaffData;
import by.telvavan.ssf.flk.models.directory.experience.Staff;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaffRepository {
	private static final Logger log = LoggerFactory.getLogger(StaffRepository.class);
	private static StaffMapper staffMapper = new StaffMapper();
	/**
	 * Fixed when the object is created, so a later change of current organization is not seen by
	 * this instance.
	 */
	private String unpFond;
	
	public StaffRepository() {
		try {
			unpFond = CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond();
		}catch (NullPointerException e){
			// Falls back to an empty string when there is no current organization or it yields a
			// null along the chain.
			unpFond ="";
		}
	}
	
	/**
	 * Loads only the staff rows; each person's experience list is left as the Staff objects are
	 * built by the mapper.
	 */
	public PayerStaffData selectAll() throws Exception {
		PayerStaffData payerStaffData = new PayerStaffData();
		payerStaffData.setUnpf(unpFond);
		payerStaffData.getWorkers().setStaffList(DataSource.getInstance()
				.queryForList("SELECT * FROM staff WHERE unpf=? order by last_name,first_name,middle_name," +
								"insurance_number desc",
					staffMapper, unpFond));
		return payerStaffData;
	}

	public PayerStaffData selectAllList() throws Exception {
		PayerStaffData payerStaffData = new PayerStaffData();
		payerStaffData.setUnpf(unpFond);
		payerStaffData.getWorkers().setStaffList(DataSource.getInstance()
				.queryForList("SELECT * FROM staff WHERE unpf=? order by last_name,first_name,middle_name," +
								"insurance_number desc",
						staffMapper, unpFond));
		// Runs one staff_experience query per person, so N staff rows cost N+1 queries in total.
		payerStaffData.getWorkers().getStaffList().forEach( staff -> {
			try {
				staff.getStgs().setExperienceList(getStaffExperience(staff.getId()));
			} catch (DatabaseException e) {
				// The lambda cannot throw the checked DatabaseException, so it is wrapped and
				// leaves the method unchecked.
				throw new RuntimeException(e);
			}
		});
		return payerStaffData;
	}

	/**
	 * Same as selectAllList() but filtered by the given unpf rather than the one captured at
	 * construction.
	 */
	public PayerStaffData selectAllList(String unpf) throws Exception {
		PayerStaffData payerStaffData = new PayerStaffData();
		payerStaffData.setUnpf(unpf);
		payerStaffData.getWorkers().setStaffList(DataSource.getInstance()
				.queryForList("SELECT * FROM staff WHERE unpf=? order by last_name,first_name,middle_name," +
								"insurance_number desc",
						staffMapper, unpf));
		payerStaffData.getWorkers().getStaffList().forEach( staff -> {
			try {
				staff.getStgs().setExperienceList(getStaffExperience(staff.getId()));
			} catch (DatabaseException e) {
				throw new RuntimeException(e);
			}
		});
		return payerStaffData;
	}
	
	/**
	 * Returns the first column of the first row matching the number within this unpf, or null when
	 * there is none. Unlike getByInsuranceNumber, the number is passed as given, without Latin
	 * conversion.
	 */
	public Integer staffNotExist(Staff staff) throws DatabaseException, SQLException {
		try (ResultSet resultSet = DataSource.getInstance().prepare("select * from staff where insurance_number = ? AND unpf = ?", staff.getInsuranceNumber(), this.unpFond).executeQuery();
			 Statement statement = resultSet.getStatement()) {
			if (resultSet.next()) {
				return resultSet.getInt(1);
			}
		}
		return null;
	}
	
	/**
	 * The new row gets this repository's unpf, and its generated key is written back onto the
	 * Staff before the experience entries are handled.
	 */
	public Staff save(Staff staff) throws Exception {
			Integer id = DataSource.getInstance().insert(
					"insert into staff (insurance_number, first_name, last_name, middle_name, unpf) values (?,?,?,?,?)",
					 staff.getInsuranceNumber(),
					staff.getFirstName(), staff.getLastName(), staff.getMiddleName(), this.unpFond);
			staff.setId(id);
			for (Experience experience : staff.getStgs().getExperienceList()) {
				// Entries without an id are new and are inserted under the new staff id; entries
				// with an id are updated in place.
				if (experience.getId() == null) {
					createExperience(experience, id);
				} else {
					updateExperience(experience);
				}
			}
			// One commit covers the staff insert and every experience write.
			DataSource.getInstance().getConnection().commit();
		return staff;
	}
	
	public Staff save(Staff staff, String unpf) throws Exception {
		Integer id = DataSource.getInstance().insert(
				"insert into staff (insurance_number, first_name, last_name, middle_name, unpf) values (?,?,?,?,?)",
				staff.getInsuranceNumber(),
				staff.getFirstName(), staff.getLastName(), staff.getMiddleName(), unpf);
		staff.setId(id);
		for (Experience experience : staff.getStgs().getExperienceList()) {
			if (experience.getId() == null) {
				createExperience(experience, id);
			} else {
				updateExperience(experience);
			}
		}
		DataSource.getInstance().getConnection().commit();
		return staff;
	}

	/**
	 * Changes only the two dates; the row's staff_id stays as stored.
	 */
	private Experience updateExperience(Experience experience) throws SQLException {
		DataSource.getInstance().insert("update staff_experience set date_from = ?, date_to=? where id=?",
					experience.getDateFrom(), experience.getDateTo(), experience.getId());
		return experience;
	}
	private Experience createExperience(Experience experience, Integer staffId) throws SQLException {
		int experienceId = DataSource.getInstance().insert(
				"insert into staff_experience (staff_id, date_from, date_to) values (?,?,?)",
					staffId,
					experience.getDateFrom(), experience.getDateTo());
		// Storing the generated key means a later save or update of the same object updates this
		// row instead of inserting another.
		experience.setId(experienceId);
		return experience;
	}
	
	
	/**
	 * Entries removed from the list are not deleted here; deleteExperience and deleteAllExperience
	 * do that.
	 */
	public void update(Staff staff) throws Exception {
		try (PreparedStatement statement = DataSource.getInstance().
				prepare(
						"UPDATE staff SET insurance_number=?,first_name=?,last_name=?,middle_name=? WHERE id=?",
						 staff.getInsuranceNumber(),
						staff.getFirstName(), staff.getLastName(), staff.getMiddleName(), staff.getId())) {
			statement.executeUpdate();
		}
		for (Experience experience : staff.getStgs().getExperienceList()) {
			if (experience.getId() == null) {
				createExperience(experience, staff.getId());
			} else {
				updateExperience(experience);
			}
		}
		DataSource.getInstance().getConnection().commit();
	}
	
	public void deleteExperience(Integer experienceId) throws DatabaseException, SQLException {
		try (PreparedStatement statement = DataSource.getInstance()
				.prepare("DELETE FROM staff_experience WHERE id=?", experienceId)) {
			statement.executeUpdate();
		}
		DataSource.getInstance().getConnection().commit();
	}
	public void delete(Staff staff) throws Exception {
		delete(staff.getId());
	}
	public void delete(Integer id) throws Exception {
		try (PreparedStatement statement = DataSource.getInstance().prepare("DELETE FROM staff WHERE id=?", id)) {
			statement.executeUpdate();
		}
		DataSource.getInstance().getConnection().commit();
	}

	/**
	 * Removes every staff row of the given unpf; deleteAll does the same for the unpf captured at
	 * construction.
	 */
	public void delete(String unpf) throws SQLException, DatabaseException {
		try (PreparedStatement statement = DataSource.getInstance().
				prepare("DELETE FROM staff WHERE unpf=?", unpf)) {
			statement.executeUpdate();
		}
		DataSource.getInstance().getConnection().commit();
	}

	public void deleteAllExperience(Integer staffId) throws Exception {
		try (PreparedStatement statement = DataSource.getInstance().prepare("DELETE FROM staff_experience WHERE staff_id=?", staffId)) {
			statement.executeUpdate();
		}
		DataSource.getInstance().getConnection().commit();
	}

	public void deleteAll() throws Exception {
		try (PreparedStatement statement = DataSource.getInstance().
				prepare("DELETE FROM staff WHERE unpf=?", this.unpFond)) {
			statement.executeUpdate();
		}
		DataSource.getInstance().getConnection().commit();
	}
	
	public List<Experience> getStaffExperience(Integer staffId) throws DatabaseException {
		return DataSource.getInstance().queryForList(
				"SELECT * FROM staff_experience WHERE staff_id=?",
				resultSet -> {
					Experience experience = new Experience();
					experience.setId(resultSet.getInt("id"));
					// Null dates become empty strings, so callers get non-null dates from this
					// method.
					experience.setDateFrom(resultSet.getString("date_from") !=null ? resultSet.getString("date_from"):"");
					experience.setDateTo(resultSet.getString("date_to") !=null ? resultSet.getString("date_to"):"");
					return experience;
				},
				staffId);
	}

	public Staff getByInsuranceNumber(String insuranceNumber) throws DatabaseException {
		Staff staff = null;
		try {
			// The number is converted with StringDpuUtils.toLatin before lookup, so it is compared
			// in that converted form.
			staff = DataSource.getInstance().queryForObject("select * from staff where insurance_number = ? AND unpf = ?", staffMapper, StringDpuUtils.toLatin(insuranceNumber), this.unpFond);
			staff.getStgs().setExperienceList(getStaffExperience(staff.getId()));

		} catch (ObjectNotFoundException e) {
			// Rethrown as a new exception that carries only the message, not the original cause.
			throw new ObjectNotFoundException(e.getMessage());
		}
		return staff;
	}
}
