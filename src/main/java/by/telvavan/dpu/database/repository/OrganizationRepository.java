package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.mapper.OrganizationMapper;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.ssf.flk.models.Organization;

import java.sql.Connection;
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

    /**
     * One mapper instance is shared by the organization queries to build Organization objects from
     * rows.
     */
    private static final OrganizationMapper organizationMapper = new OrganizationMapper();

    public List<Organization> getAll() {
        try {
            // Reads every organization, with no filter.
            return DataSource.getInstance().queryForList("SELECT * FROM organization", organizationMapper);
        } catch (DatabaseException e) {
            log.error("Error [SELECT * FROM organization]!", e);
            // On the local database a failed read may come from an older table missing newer
            // columns, so the schema is patched before returning. The empty list is still returned
            // for this call.
            if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
                checkColumnOrganization();
            }
            return new ArrayList<>();
        }
    }

    public Organization findOne(Integer id) {
        try {
            return DataSource.getInstance()
                    .queryForObject("SELECT * FROM organization WHERE id=?", organizationMapper, id);
        } catch (Exception e) {
            log.error("Error select organization!", e);
            return null;
        }
    }

    public int getIdOrganization(String unpf) {
        // Uses the raw JDBC connection wrapped by DpuConnection; a null connection gives 0.
        try (Connection conn = DataSource.getInstance().getConnection().getConnection()) {
            if (conn != null) {
                try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM organization WHERE unp_fond=?")) {
                    stmt.setString(1, unpf);
                    ResultSet rs = stmt.executeQuery();
                    // The result of next() is not checked. With no matching row, getInt throws
                    // SQLException, which is caught below, so the method returns 0.
                    rs.next();
                    return rs.getInt("id");
                }
            }
        } catch (SQLException e) {
            log.error("Error!", e);
        }
        return 0;
    }

    public Organization save(Organization organization) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        // A null id means a new row. Any non-null id takes the update path, even if no row has
        // that id.
        if (organization.getId()==null) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO organization (name, unp_tax, unp_fond, hrd_name, hrd_phone, acc_name, acc_phone, head_name, head_phone, htp,visual_p6,visual_4f,visual_ie,check_exp) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                setData(preparedStatement, organization);
                preparedStatement.executeUpdate();
                // The generated key is read back and stored on the same object, so the caller sees
                // the new id.
                try (ResultSet rs = preparedStatement.getGeneratedKeys()) {
                    rs.next();
                    organization.setId(rs.getInt(1));
                }
                connection.commit();
            }
        } else {
            try (PreparedStatement preparedStatement = connection.prepareStatement("update organization set name=?, unp_tax=?, unp_fond=?, hrd_name=?, hrd_phone=?, acc_name=?, acc_phone=?, head_name=?, head_phone=?, htp=?, visual_p6=?, visual_4f=?, visual_ie=?, check_exp=? where id = ?")) {
                setData(preparedStatement, organization);
                // setData fills parameters 1 to 14, so the id for the WHERE clause is parameter
                // 15.
                preparedStatement.setInt(15,  organization.getId());
                preparedStatement.executeUpdate();
                connection.commit();
            }
        }
        log.debug("saved organization. Id: {}, unpf: {}, name: {}", organization.getId(), organization.getUnpFond(), organization.getName());
        return organization;
    }

    /**
     * Sets parameters 1 to 14 in the column order shared by the INSERT and UPDATE statements.
     * Adding a column means changing both SQL strings and the index here together.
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
        preparedStatement.setString(10,organization.getHtpParam());
        // Each flag is stored as "1" when true and as an empty string when false.
        preparedStatement.setString(11,organization.isShowSixthForm() ? "1" : "");
        preparedStatement.setString(12,organization.isShow4Fond() ? "1" : "");
        preparedStatement.setString(13,organization.isShowForIe() ? "1" : "");
        preparedStatement.setString(14,organization.isCheckExp()? "1" : "");
        return preparedStatement;
    }

    public void delete(int id) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        // On the local database, foreign key enforcement is switched off around the delete and
        // switched back on after the commit.
        if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("PRAGMA foreign_keys = OFF");
            }
        }

        int res;
        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM organization WHERE id=?")) {
            preparedStatement.setInt(1, id);
            // res is the number of rows removed, 0 if no row had this id; it is only logged.
            res = preparedStatement.executeUpdate();
        }
        connection.commit();
        if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("PRAGMA foreign_keys = ON");
            }
        }
        log.debug("remove organization id={}. res: {}", id, res);
    }

    /**
     * The visual_4f column is the marker: if it is missing, all four flag columns are added.
     */
    private void checkColumnOrganization(){
        boolean columnMissing = false;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try{
            try (PreparedStatement preparedStatement = connection.prepareStatement("select count(*) as total FROM pragma_table_info('organization') where name='visual_4f'");
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                while(resultSet.next()){
                    columnMissing = resultSet.getInt("total")==0;
                }
            }
        }
        catch (Exception e){
            log.error("Error ", e);
        }

        // The ALTERs run in order. A failure stops the rest and logs it, and any column added
        // before it stays, which the commit below does not reach.
        if(columnMissing){
            try{
                try (PreparedStatement preparedStatement = connection.prepareStatement("alter table organization add visual_p6 varchar(10) default '0'")) {
                    preparedStatement.executeUpdate();
                }
                try (PreparedStatement preparedStatement = connection.prepareStatement("alter table organization add visual_4f varchar(10) default '0';")) {
                    preparedStatement.executeUpdate();
                }
                try (PreparedStatement preparedStatement = connection.prepareStatement("alter table organization add visual_ie varchar(10) default '0';")) {
                    preparedStatement.executeUpdate();
                }
                try (PreparedStatement preparedStatement = connection.prepareStatement("alter table organization add check_exp varchar(10) default '';")) {
                    preparedStatement.executeUpdate();
                }
                connection.commit();
            }
            catch (SQLException e){
                log.error("Error alter table organization!", e);
            }
        }
        // Runs whether or not the flag columns were added or the ALTERs failed.
        checkHtpOrganization();
    }

    private void checkHtpOrganization(){
        boolean columnMissing = false;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try{
            try (PreparedStatement preparedStatement = connection.prepareStatement("select count(*) as total FROM pragma_table_info('organization') where name='htp'");
                 ResultSet resultSet = preparedStatement.executeQuery()) {
                while(resultSet.next()){
                    columnMissing = resultSet.getInt("total")==0;
                }
            }
            if(columnMissing){
                try (PreparedStatement preparedStatement = connection.prepareStatement("alter table organization add htp varchar(10) default ''")) {
                    preparedStatement.executeUpdate();
                }
                connection.commit();
            }
        }
        catch (SQLException e){
            log.error("Error alter table organization!", e);
        }
    }
}
