/*
 * Manages staff records and their experience periods in the staff and staff_experience tables. A
 * staff row belongs to an organization through its unpf column, which is set from
 * CurrentOrganizationService on insert and used to filter reads and deleteAll, whereas updates and
 * single deletes go by id. save and update first write the staff row and then each Experience in
 * its list, inserting those without an id and updating the rest, and commit once at the end. Staff
 * rows are mapped by StaffMapper and experience rows by an inline mapper.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.exception.ObjectNotFoundException;
import by.telvavan.dpu.model.experience.Experience;
import by.telvavan.dpu.model.experience.PayerStaffData;
import by.telvavan.dpu.model.experience.Staff;
import by.telvavan.dpu.repository.mapper.StaffMapper;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaffRepository {
    private static final Logger log = LoggerFactory.getLogger(StaffRepository.class);
    private static StaffMapper staffMapper = new StaffMapper();

    /**
     * Sorted by last, first and middle name ascending; the desc applies only to insurance_number,
     * the final tie-breaker.
     */
    public PayerStaffData selectAll() throws Exception {
        PayerStaffData payerStaffData = new PayerStaffData();
        payerStaffData.setUnpf(CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond());
        payerStaffData.getWorkers().setStaffList(DataSource.getInstance().queryForList("SELECT * FROM staff WHERE unpf=? order by last_name,first_name,middle_name,insurance_number desc",
                staffMapper,
                CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()));
        return payerStaffData;
    }

    /**
     * Returns column 1 of the first row with this insurance number in the current organization, or
     * null when there is none, so a non-null result means a matching row exists. The number is
     * matched as given, without the toLatin conversion that getByInsuranceNumber applies.
     */
    public Integer staffNotExist(Staff staff) throws DatabaseException, SQLException {
        try (PreparedStatement statement = DataSource.getInstance().prepare("select *\n" +
                "from staff\n" +
                "where insurance_number = ?\n" +
                "  AND unpf = ?", staff.getInsuranceNumber(), CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond());
             ResultSet resultSet = statement.executeQuery()) {

            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
        }
        return null;
    }

    /**
     * The value returned by insert becomes the staff id and is passed to createExperience so that
     * new periods point to this row. Example: with two periods, one with id 5 and one with no id,
     * this runs one UPDATE for id 5 and one INSERT under the new staff id, then commits.
     */
    public Staff save(Staff staff) throws Exception {
        Integer id = DataSource.getInstance().insert("insert into staff (insurance_number, first_name, last_name, middle_name, unpf) values (?,?,?,?,?)",
                staff.getInsuranceNumber(),
                staff.getFirstName(),
                staff.getLastName(),
                staff.getMiddleName(),
                CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond());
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
     * Only date_from and date_to change; the UPDATE runs through the insert helper and its return
     * value is dropped.
     */
    private Experience updateExperience(Experience experience) throws SQLException {
        DataSource.getInstance().insert("update staff_experience\n" +
                "set date_from = ?,date_to=? \n" +
                "where id=?", experience.getDateFrom(), experience.getDateTo(), experience.getId());
        return experience;
    }

    private Experience createExperience(Experience experience, Integer staffId) throws SQLException {
        int experienceId = DataSource.getInstance().insert("insert into staff_experience (staff_id, date_from, date_to) values (?,?,?)",
                staffId,
                experience.getDateFrom(),
                experience.getDateTo());
        // Storing the new row id means a later save or update takes the update branch for this
        // period.
        experience.setId(experienceId);
        return experience;
    }

    /**
     * unpf is not updated, so the row stays with the organization it was created under. Periods
     * missing from the list are left in the table; deleteExperience or deleteAllExperience remove
     * those.
     */
    public void update(Staff staff) throws Exception {
        try (PreparedStatement statement = DataSource.getInstance().prepare("UPDATE staff SET insurance_number=?,first_name=?,last_name=?,middle_name=? WHERE id=?",
                staff.getInsuranceNumber(),
                staff.getFirstName(),
                staff.getLastName(),
                staff.getMiddleName(),
                staff.getId())) {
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
        try (PreparedStatement statement = DataSource.getInstance().prepare("DELETE FROM staff_experience WHERE id=?", experienceId)) {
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
     * Removes every period of one staff member; the staff row itself remains.
     */
    public void deleteAllExperience(Integer staffId) throws Exception {
        try (PreparedStatement statement = DataSource.getInstance().prepare("DELETE FROM staff_experience WHERE staff_id=?", staffId)) {
            statement.executeUpdate();
        }
        DataSource.getInstance().getConnection().commit();
    }

    /**
     * Deletes only the current organization's staff; staff_experience rows are not touched here.
     */
    public void deleteAll() throws Exception {
        try (PreparedStatement statement = DataSource.getInstance().prepare("DELETE FROM staff WHERE unpf=?",
                CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond())) {
            statement.executeUpdate();
        }
        DataSource.getInstance().getConnection().commit();
    }

    public List<Experience> getStaffExperience(Integer staffId) throws DatabaseException {
        // Null dates become empty strings, so both date fields always hold non-null text.
        return DataSource.getInstance().queryForList("SELECT * FROM staff_experience WHERE staff_id=?", resultSet -> {
            Experience experience = new Experience();
            experience.setId(resultSet.getInt("id"));
            experience.setDateFrom(resultSet.getString("date_from") != null ? resultSet.getString("date_from") : "");
            experience.setDateTo(resultSet.getString("date_to") != null ? resultSet.getString("date_to") : "");
            return experience;
        }, staffId);
    }

    /**
     * The insurance number is converted with StringValidation.toLatin before the lookup. When
     * queryForObject throws ObjectNotFoundException the method returns null; otherwise the staff
     * comes back with its experience list loaded by getStaffExperience.
     */
    public Staff getByInsuranceNumber(String insuranceNumber) throws DatabaseException {
        Staff staff = null;
        try {
            staff = DataSource.getInstance().queryForObject("select *\n" +
                    "from staff\n" +
                    "where insurance_number = ?\n" +
                    "  AND unpf = ?", staffMapper, StringValidation.toLatin(insuranceNumber), CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond());
            staff.getStgs().setExperienceList(getStaffExperience(staff.getId()));
        } catch (ObjectNotFoundException ignored) {
        }
        return staff;
    }
}
