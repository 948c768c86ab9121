/*
 * Reads and writes rows of the organization table through the shared DataSource singleton, mapping
 * query rows to Organization with one OrganizationMapper. save and update share setData, which
 * binds fourteen column values in the order both SQL statements list them, so update only adds the
 * id as parameter 15. Each write commits on the connection obtained from DataSource. Every public
 * method catches exceptions and logs them instead of throwing; the readers then fall back to an
 * empty list or null, and the writers return the object they were given.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.repository.mapper.OrganizationMapper;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.Organization;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationRepository {
    private static final Logger log = LoggerFactory.getLogger(OrganizationRepository.class);

    private static OrganizationMapper organizationMapper = new OrganizationMapper();

    /**
     * Returns every organization with no filter; when the query throws, the error is logged and an
     * empty list comes back, the same result as for an empty table.
     */
    public List<Organization> getAll() {
        try {
            return DataSource.getInstance().queryForList("SELECT * FROM organization", organizationMapper);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Looks up one row by id; any exception from the query is logged and turned into a null
     * result.
     */
    public Organization findOne(Integer id) {
        try {
            return DataSource.getInstance().queryForObject("SELECT * FROM organization WHERE id=?", organizationMapper, id);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Overwrites all fourteen columns of the row whose id equals organization.getId(); the object
     * passed in is returned as is, whether or not the update and commit succeeded.
     */
    public Organization update(Organization organization) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("update organization\n" +
                    "set name=?,\n" +
                    "    unp_tax=?,\n" +
                    "    unp_fond=?,\n" +
                    "    hrd_name=?,\n" +
                    "    hrd_phone=?,\n" +
                    "    acc_name=?,\n" +
                    "    acc_phone=?,\n" +
                    "    head_name=?,\n" +
                    "    head_phone=?, htp=?,visual_p6=?,visual_4f=?,visual_ie=?,check_exp=? where id = ?")) {
            setData(preparedStatement, organization);
            // Position 15 is the WHERE id placeholder, after the fourteen columns that setData
            // binds.
            preparedStatement.setInt(15, organization.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return organization;
    }

    /**
     * Inserts a new row and copies the generated key into the object's id before committing; if
     * anything throws, the object keeps its previous id.
     */
    public Organization save(Organization organization) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO organization (name, unp_tax, unp_fond, hrd_name, hrd_phone, acc_name, acc_phone, head_name, head_phone, htp,visual_p6,visual_4f,visual_ie,check_exp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
            setData(preparedStatement, organization).executeUpdate();
            try (ResultSet rs = preparedStatement.getGeneratedKeys()) {
                // One inserted row yields one generated key, so column 1 of the first key row is
                // the new id.
                rs.next();
                organization.setId(rs.getInt(1));
            }
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return organization;
    }

    /**
     * Binds positions 1 to 14 in the column order shared by the INSERT and UPDATE statements, so
     * reordering either SQL column list means reordering these calls too. It returns the same
     * statement so that save can chain executeUpdate.
     */
    private PreparedStatement setData(PreparedStatement preparedStatement, Organization organization) throws SQLException {
        preparedStatement.setString(1, organization.getName());
        preparedStatement.setString(2, organization.getUnpTax());
        preparedStatement.setString(3, organization.getUnpFond());
        preparedStatement.setString(4, organization.getNameHrd());
        preparedStatement.setString(5, organization.getPhoneHrd());
        preparedStatement.setString(6, organization.getNameAcc());
        preparedStatement.setString(7, organization.getPhoneAcc());
        preparedStatement.setString(8, organization.getHeadName());
        preparedStatement.setString(9, organization.getHeadPhone());
        preparedStatement.setString(10, organization.getHtpParam());

        // Boolean flags are stored as text, "1" when true and an empty string otherwise; for
        // example isShowSixthForm() true writes "1" into visual_p6.
        preparedStatement.setString(11, organization.isShowSixthForm() ? "1" : "");
        preparedStatement.setString(12, organization.isShow4Fond() ? "1" : "");
        preparedStatement.setString(13, organization.isShowForIe() ? "1" : "");
        preparedStatement.setString(14, organization.isCheckExp() ? "1" : "");

        return preparedStatement;
    }

    public void delete(Integer id) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try {
            if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("PRAGMA foreign_keys = OFF");
                }
            }
            try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM organization WHERE id=?")) {
                preparedStatement.setInt(1, id);
                preparedStatement.executeUpdate();
            }
            connection.commit();
            if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("PRAGMA foreign_keys = ON");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}
