/*
 * Builds a Staff object from the current row of a result set. It reads five columns by name and
 * leaves the cursor where it is.
 */
package by.telvavan.dpu.database.repository.mapper;

import by.telvavan.dpu.database.DatabaseObjectMapper;
import by.telvavan.ssf.flk.models.directory.experience.Staff;

import java.sql.ResultSet;

/**
 * Maps the current staff row; the experience periods are loaded separately.
 */
public class StaffMapper implements DatabaseObjectMapper<Staff> {
    /**
     * The select must expose these exact column labels. Because getInt returns 0 for SQL NULL, a
     * NULL id becomes 0.
     */
    @Override
    public Staff getObject(ResultSet resultSet) throws Exception {
        Staff staff = new Staff();
        staff.setId(resultSet.getInt("id"));
        staff.setInsuranceNumber(resultSet.getString("insurance_number"));
        staff.setFirstName(resultSet.getString("first_name"));
        staff.setLastName(resultSet.getString("last_name"));
        staff.setMiddleName(resultSet.getString("middle_name"));
        return staff;
    }
}
