/*
 * Turns the current row of a result set into an Organization by reading each column by name. The
 * id comes in as an int; the identifiers, contact names, phones and htp come in as strings; and
 * four text flag columns become booleans. The caller must already have positioned the cursor on a
 * row.
 */
package by.telvavan.dpu.database.repository.mapper;

import by.telvavan.dpu.database.DatabaseObjectMapper;
import by.telvavan.ssf.flk.models.Organization;

import java.sql.ResultSet;

public class OrganizationMapper implements DatabaseObjectMapper<Organization> {
    @Override
    public Organization getObject(ResultSet resultSet) throws Exception {
        Organization organization = new Organization();
        organization.setId(resultSet.getInt("id"));
        organization.setName(resultSet.getString("name"));
        organization.setUnpFond(resultSet.getString("unp_fond"));
        organization.setUnpTax(resultSet.getString("unp_tax"));
        organization.setPhoneAcc(resultSet.getString("acc_phone"));
        organization.setNameAcc(resultSet.getString("acc_name"));
        organization.setPhoneHrd(resultSet.getString("hrd_phone"));
        organization.setNameHrd(resultSet.getString("hrd_name"));
        organization.setHeadPhone(resultSet.getString("head_phone"));
        organization.setHeadName(resultSet.getString("head_name"));
        organization.setHtpParam(resultSet.getString("htp"));
        // Each flag column holds text and maps to true only when its value is "1". NULL or any
        // other value gives false, because equalsIgnoreCase returns false for a null argument.
        organization.setShow4Fond("1".equalsIgnoreCase(resultSet.getString("visual_4f")));
        organization.setShowForIe("1".equalsIgnoreCase(resultSet.getString("visual_ie")));
        organization.setShowSixthForm("1".equalsIgnoreCase(resultSet.getString("visual_p6")));
        organization.setCheckExp("1".equalsIgnoreCase(resultSet.getString("check_exp")));
        return organization;
    }
}
