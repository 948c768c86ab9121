/*
 * Maps rows of the second_pu_part_time table to PartTimeInfo objects and back, flattening the
 * nested hire and dismissal details into columns. Each method takes the connection from the
 * DataSource singleton, runs one prepared statement, commits its own writes and closes the
 * statement in finally. save and update both bind their parameters through setData, so the column
 * lists in both SQL strings must follow its index order. Errors are logged and shown through
 * DpuDialog instead of being thrown, so callers get a possibly partial list, null, or nothing.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartTimeInfoRepository {

    private static final Logger log = LoggerFactory.getLogger(PartTimeInfoRepository.class);
    /**
     * Builds one PartTimeInfo per matching row, each with its own new HireInfo and DimissalInfo,
     * and parses stored date strings with getDateOrNull. If a row fails partway, the rows already
     * read are still returned after the error is shown. A null secondPuId fails on unboxing inside
     * the try and yields an empty list.
     */
    public List<PartTimeInfo> getForPu(Integer secondPuId){
        List<PartTimeInfo> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_part_time WHERE second_pu_id=?");
            preparedStatement.setInt(1,secondPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                PartTimeInfo partTimeInfo = new PartTimeInfo();
                partTimeInfo.setId(resultSet.getInt("id"));
                partTimeInfo.setPositionCode(resultSet.getString("position_code"));
                HireInfo hireInfo = new HireInfo();
                hireInfo.setLaborActivityCode(resultSet.getString("hire_labor_activity_code"));
                hireInfo.setPartTimeJobCode(resultSet.getString("hire_job_code"));
                hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                hireInfo.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("hire_order_date")));
                hireInfo.setEmploymentDate(StringValidation.getDateOrNull(resultSet.getString("hire_emp_date")));
                partTimeInfo.setHireInfo(hireInfo);
                DimissalInfo dimissalInfo = new DimissalInfo();
                dimissalInfo.setOrderNumber(resultSet.getString("dismiss_order_number"));
                dimissalInfo.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("dismiss_order_date")));
                dimissalInfo.setDismissGroundsCode(resultSet.getString("dismiss_grounds_code"));
                dimissalInfo.setDismissDate(StringValidation.getDateOrNull(resultSet.getString("dismiss_date")));
                partTimeInfo.setDimissalInfo(dimissalInfo);
                result.add(partTimeInfo);
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
            DpuDialog.error("Возникла ошибка при создании записи", e);
        }
        finally {
            // Only the statement is closed here, on both success and failure; the connection
            // obtained from DataSource is left open.
            if (preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch (Exception ignore) {}
            }
        }
        return result;
    }

    /**
     * Inserts partTimeInfo as a new row, writes the generated key into its id and returns the same
     * object, or returns null after reporting an error. The eleven placeholders line up with
     * setData's indexes, ending with second_pu_id at 11.
     */
    public PartTimeInfo save(PartTimeInfo partTimeInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_part_time (position_code,hire_emp_date,hire_order_date,hire_order_number,hire_job_code,hire_labor_activity_code,dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id) VALUES (?,?,?,?,?,?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
            setData(preparedStatement, partTimeInfo);
            preparedStatement.executeUpdate();
            // The generated-key result set is only available because the statement was prepared
            // with RETURN_GENERATED_KEYS; column 1 holds the new id.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            partTimeInfo.setId(rs.getInt(1));
            // The commit runs only after the id is assigned, so any exception before this point
            // skips it.
            connection.commit();
            return partTimeInfo;
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при сохранении", e);
            log.error(e.getMessage(), e);
            return null;
        } finally {
            if (preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Rewrites the ten data columns of the row with this id; second_pu_id is not in the SET list,
     * so the row keeps its owner.
     */
    public void update(PartTimeInfo partTimeInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_part_time SET position_code=?,hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_job_code=?,hire_labor_activity_code=?,dismiss_date=?,dismiss_order_date=?,dismiss_order_number=?,dismiss_grounds_code=? WHERE id=?");
            setData(preparedStatement, partTimeInfo);
            // setData already bound slot 11 to getSecondPuId(), so this must run after it to point
            // WHERE id=? at the row id instead.
            preparedStatement.setInt(11, partTimeInfo.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при сохранении", e);
            log.error(e.getMessage(), e);
        } finally {
            if (preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch (Exception ignore) {}
            }
        }
    }
    /**
     * Removes the row by id and commits; failures are logged and shown but not rethrown, so the
     * caller gets no signal either way.
     */
    public void delete(PartTimeInfo partTimeInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_part_time WHERE id=?");
            preparedStatement.setInt(1, partTimeInfo.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при удалении", e);
        } finally {
            if (preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Binds the parameters shared by insert and update: position code at 1, hire dates and codes
     * at 2 to 6, dismissal dates and codes at 7 to 10, owner id at 11. getHireInfo() and
     * getDimissalInfo() are dereferenced without checks, so both must be set before calling.
     */
    public void setData(PreparedStatement preparedStatement, PartTimeInfo partTimeInfo) throws SQLException {
        preparedStatement.setString(1, partTimeInfo.getPositionCode());
        // A missing date is bound as an empty string rather than SQL NULL; for example a null
        // employment date stores an empty hire_emp_date.
        if (partTimeInfo.getHireInfo().getEmploymentDate()!= null){
            preparedStatement.setString(2, StringValidation.dateToString(partTimeInfo.getHireInfo().getEmploymentDate()));
        } else {
            preparedStatement.setString(2, "");
        }
        if (partTimeInfo.getHireInfo().getOrderDate()!= null){
            preparedStatement.setString(3, StringValidation.dateToString(partTimeInfo.getHireInfo().getOrderDate()));
        } else {
            preparedStatement.setString(3, "");
        }
        preparedStatement.setString(4, partTimeInfo.getHireInfo().getOrderNumber());
        preparedStatement.setString(5, partTimeInfo.getHireInfo().getPartTimeJobCode());
        preparedStatement.setString(6, partTimeInfo.getHireInfo().getLaborActivityCode());
        if (partTimeInfo.getDimissalInfo().getDismissDate()!= null){
            preparedStatement.setString(7, StringValidation.dateToString(partTimeInfo.getDimissalInfo().getDismissDate()));
        } else {
            preparedStatement.setString(7, "");
        }
        if (partTimeInfo.getDimissalInfo().getOrderDate()!= null){
            preparedStatement.setString(8, StringValidation.dateToString(partTimeInfo.getDimissalInfo().getOrderDate()));
        } else {
            preparedStatement.setString(8, "");
        }
        preparedStatement.setString(9, partTimeInfo.getDimissalInfo().getOrderNumber());
        preparedStatement.setString(10, partTimeInfo.getDimissalInfo().getDismissGroundsCode());
        // For update this slot is later overwritten with the row id.
        preparedStatement.setInt(11, partTimeInfo.getSecondPuId());
    }
}
