/*
 * Reads and writes PU1 records in the first_pu table over JDBC, and each method asks DataSource
 * for its connection. getPackage and findById build objects through getPu, which reads columns by
 * name. save and update bind the same 26 values through setParams, so the column lists in their
 * SQL must stay in one order. Each public method catches every exception and logs it instead of
 * throwing. Callers can therefore spot a failure only through the returned value: an empty or
 * partial list, null, or an object left without a new id.
 */
package by.telvavan.dpu.database.repository.pack.pu1;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu1.eSex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU1Repository {
    private static final Logger log = LoggerFactory.getLogger(PU1Repository.class);

    /**
     * Returns every PU1 whose package_id matches, sorted by insurance_last_name; a package with no
     * rows gives an empty list.
     */
    public List<PU1> getPackage(int packageId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        List<PU1> result = new ArrayList<>();

        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM first_pu WHERE package_id=? order by insurance_last_name")) {
            preparedStatement.setInt(1, packageId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    result.add(getPu(resultSet));
                }
            }

        } catch (Exception e) {
            // Errors are only logged, and rows read before the failure stay in the list and are
            // returned, so a failed query looks like a smaller or empty package.
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Copies the row at the cursor into a new PU1. Columns are read by name, so the column order
     * of SELECT * does not matter, and the caller must already have advanced the cursor with
     * next().
     */
    private PU1 getPu(ResultSet resultSet) throws SQLException {
        PU1 pu1 = new PU1();

        pu1.setType(resultSet.getString("type"));
        pu1.setPackageId(resultSet.getInt("package_id"));
        pu1.setHomePhoneNumber(resultSet.getString("home_phone"));
        pu1.setAddress(resultSet.getString("address"));
        pu1.setPostalCode(resultSet.getString("zip_code"));
        pu1.setWorkPhoneNumber(resultSet.getString("work_phone"));
        pu1.setBirthplaceRegion(resultSet.getString("born_region"));
        pu1.setBirthplaceDistrict(resultSet.getString("born_district"));
        pu1.setBirthplaceCountry(resultSet.getString("born_country"));
        pu1.setBirthplaceCity(resultSet.getString("born_city"));
        pu1.setDocIssuedBy(resultSet.getString("document_authority"));
        pu1.setDocIssueDate(resultSet.getString("document_issue_date"));
        pu1.setDocPersonalNumber(resultSet.getString("document_id_number"));
        pu1.setDocNumber(resultSet.getString("document_number"));
        pu1.setDocSerial(resultSet.getString("document_serial"));
        pu1.setDocBirthday(resultSet.getString("document_birthday"));
        pu1.setLastName(resultSet.getString("last_name"));
        pu1.setFirstName(resultSet.getString("first_name"));
        pu1.setCitizenship(resultSet.getString("citizenship"));
        pu1.setSex(resultSet.getString("sex"));
        pu1.setBirthday(resultSet.getString("birthday"));
        pu1.setMiddleName(resultSet.getString("middle_name"));
        pu1.setInsuranceIssuedDate(resultSet.getString("insurance_issue_date"));
        pu1.setInsuranceNumber(resultSet.getString("insurance_number"));
        pu1.setInsuranceFirstName(resultSet.getString("insurance_first_name"));
        pu1.setInsuranceLastName(resultSet.getString("insurance_last_name"));
        pu1.setInsuranceMiddleName(resultSet.getString("insurance_middle_name"));
        pu1.setId(resultSet.getInt("id"));
        return pu1;
    }

    /**
     * Deletes by primary key and commits. An id with no matching row simply changes nothing, and
     * failures are logged, not rethrown.
     */
    public void deletePu(int puId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM first_pu WHERE id=?")) {
            preparedStatement.setInt(1, puId);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    /**
     * Overwrites all 26 data columns of the row carrying data's id and commits; the same object is
     * returned whether or not the update succeeded.
     */
    public PU1 update(PU1 data) {
        log.trace("FirstPu update");
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE first_pu SET type=?,insurance_number=?,insurance_first_name=?,insurance_last_name=?,insurance_middle_name=?,insurance_issue_date=?,first_name=?,last_name=?,middle_name=?,birthday=?,sex=?,citizenship=?,document_serial=?,document_number=?,document_issue_date=?,document_id_number=?,document_authority=?,born_city=?,born_district=?,born_region=?,born_country=?,address=?,zip_code=?,home_phone=?,work_phone=?,package_id=? WHERE id=?")) {
            setParams(preparedStatement, data);
            // setParams fills placeholders 1 to 26 in SET order, so the WHERE id placeholder is
            // the 27th; adding a column means shifting this index too.
            preparedStatement.setInt(27, data.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return data;
    }

    /**
     * Inserts a new row, copies the database-generated id into data before committing, and returns
     * the same object.
     */
    public PU1 save(PU1 data) {
        log.trace("сохраняем PU1: {}", data.toString());
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO first_pu (type,insurance_number,insurance_first_name,insurance_last_name,insurance_middle_name,insurance_issue_date,first_name,last_name,middle_name,birthday,sex,citizenship,document_serial,document_number,document_issue_date,document_id_number,document_authority,born_city,born_district,born_region,born_country,address,zip_code,home_phone,work_phone,package_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            setParams(preparedStatement, data);
            preparedStatement.executeUpdate();
            // The first column of the first generated-key row becomes the new id; if executeUpdate
            // throws, this step is skipped and data keeps whatever id it had.
            try (ResultSet rs = preparedStatement.getGeneratedKeys()) {
                rs.next();
                data.setId(rs.getInt(1));
            }

            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A duplicate-key error is recognised by its message prefix. DataSource.updateSequence
            // is then called for first_pu, the insert is retried recursively with the same object,
            // and that retry's result is returned. Any other error returns data unchanged, without
            // a new id.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("first_pu");
                return save(data);
            }
        }
        return data;
    }

    /**
     * Returns the row with this id, or null both when no row matches and when the query fails;
     * only the first row is read.
     */
    public PU1 findById(int id) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM first_pu WHERE id=?")) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {

                if (!resultSet.next()) return null;
                return getPu(resultSet);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Binds placeholders 1 to 26 in the column order shared by the INSERT and UPDATE statements,
     * with package_id always the 26th, so both SQL strings must list their columns identically.
     */
    private void setParams(PreparedStatement preparedStatement, PU1 data) throws SQLException {
        // A null type is bound as an empty string, whereas a null sex (see getSex) is bound as SQL
        // NULL.
        preparedStatement.setString(1, data.getType() == null ? "" : data.getType().getName());
        preparedStatement.setString(2, data.getInsuranceNumber());
        preparedStatement.setString(3, data.getInsuranceFirstName());
        preparedStatement.setString(4, data.getInsuranceLastName());
        preparedStatement.setString(5, data.getInsuranceMiddleName());
        preparedStatement.setString(6, data.getInsuranceIssuedDate());
        preparedStatement.setString(7, data.getFirstName());
        preparedStatement.setString(8, data.getLastName());
        preparedStatement.setString(9, data.getMiddleName());
        preparedStatement.setString(10, data.getBirthday());
        preparedStatement.setString(11, getSex(data));
        preparedStatement.setString(12, data.getCitizenship());
        preparedStatement.setString(13, data.getDocSerial());
        preparedStatement.setString(14, data.getDocNumber());
        preparedStatement.setString(15, data.getDocIssueDate());
        preparedStatement.setString(16, data.getDocPersonalNumber());
        preparedStatement.setString(17, data.getDocIssuedBy());
        preparedStatement.setString(18, data.getBirthplaceCity());
        preparedStatement.setString(19, data.getBirthplaceDistrict());
        preparedStatement.setString(20, data.getBirthplaceRegion());
        preparedStatement.setString(21, data.getBirthplaceCountry());
        preparedStatement.setString(22, data.getAddress());
        preparedStatement.setString(23, data.getPostalCode());
        preparedStatement.setString(24, data.getHomePhoneNumber());
        preparedStatement.setString(25, data.getWorkPhoneNumber());
        preparedStatement.setInt(26, data.getPackageId());
    }

    /**
     * Returns the sex's name, or null when no sex is set; data itself must not be null, because
     * Optional.of throws on null.
     */
    private String getSex(PU1 data) {
        return Optional.of(data)
                .map(PU1::getSex)
                .map(eSex::getName)
                .orElse(null);
    }
}
