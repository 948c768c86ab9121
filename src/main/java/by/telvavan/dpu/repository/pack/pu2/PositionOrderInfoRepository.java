/*
 * Reads and writes second_pu_position rows, each mapped to a PositionOrderInfo carrying a position
 * code, a nested HireInfo and a nested QualificationCategory flattened into columns. Every method
 * takes the connection from the DataSource singleton, runs one prepared statement, commits its own
 * writes and closes the statement in finally. save and update share setData, so the column order
 * in both SQL strings must match its nine parameter indexes. Failures are logged rather than
 * thrown; save and update then return null and getForPu returns the rows read so far.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.PositionOrderInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.QualificationCategory;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionOrderInfoRepository {

    private static final Logger log = LoggerFactory.getLogger(PositionOrderInfoRepository.class);
    /**
     * Loads all position rows for one secondPuId and also copies second_pu_id into each object.
     * Only four hire fields are read, matching the four hire columns the insert writes. A null
     * secondPuId fails on unboxing and yields an empty list after the error dialog.
     */
    public List<PositionOrderInfo> getForPu(Integer secondPuId){
        List<PositionOrderInfo> result = new ArrayList<PositionOrderInfo>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_position WHERE second_pu_id=?");
            preparedStatement.setInt(1,secondPuId);
            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {
                PositionOrderInfo positionOrderInfo = new PositionOrderInfo();
                positionOrderInfo.setId(resultSet.getInt("id"));
                positionOrderInfo.setSecondPuId(resultSet.getInt("second_pu_id"));
                positionOrderInfo.setPositionCode(resultSet.getString("position_code"));
                HireInfo hireInfo = new HireInfo();
                hireInfo.setEmploymentDate(StringValidation.getDateOrNull(resultSet.getString("hire_emp_date")));
                hireInfo.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("hire_order_date")));
                hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                hireInfo.setLaborActivityCode(resultSet.getString("hire_labor_activity_code"));
                positionOrderInfo.setHireInfo(hireInfo);
                QualificationCategory qualificationCategory = new QualificationCategory();
                StringValidation.getDateOrNull(resultSet.getString("qualification_order_date"));
                qualificationCategory.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("qualification_order_date")));
                qualificationCategory.setOrderNumber(resultSet.getString("qualification_order_number"));
                // The assignment date is read from the column that setData fills at index 7.
                qualificationCategory.setAssignmentDate(StringValidation.getDateOrNull(resultSet.getString("qualification_order_assignment_date")));
                positionOrderInfo.setQualificationCategory(qualificationCategory);
                result.add(positionOrderInfo);
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
        } finally {
            if (preparedStatement != null ) {
                try {
                    preparedStatement.close();
                } catch (Exception ignore) {}
            }
        }
        return result;
    }

    /**
     * Inserts a new row, copies the generated key into positionOrderInfo's id and returns that
     * object, or returns null after logging and showing an error. The nine placeholders follow
     * setData's order, with second_pu_id last at 9.
     */
    public PositionOrderInfo save(PositionOrderInfo positionOrderInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_position (hire_emp_date,hire_order_date,hire_order_number,hire_labor_activity_code,qualification_order_date,qualification_order_number,qualification_order_assignment_date,position_code,second_pu_id) VALUES (?,?,?,?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
            setData(preparedStatement, positionOrderInfo);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            // The first generated-key row holds the new id in column 1; the commit follows only
            // once the id is assigned.
            rs.next();
            positionOrderInfo.setId(rs.getInt(1));
            connection.commit();
            return positionOrderInfo;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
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
     * Rewrites the eight data columns of the row with this id and returns the same object. On
     * failure it only logs and returns null, with no dialog, so callers must check the result to
     * know whether the update happened.
     */
    public PositionOrderInfo update(PositionOrderInfo positionOrderInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_position SET hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_labor_activity_code=?,qualification_order_date=?,qualification_order_number=?,qualification_order_assignment_date=?,position_code=? WHERE id=?");
            setData(preparedStatement, positionOrderInfo);
            // setData put getSecondPuId() in slot 9; overwriting it afterwards points WHERE id=?
            // at the row id, and second_pu_id is left unchanged.
            preparedStatement.setInt(9, positionOrderInfo.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            return positionOrderInfo;
        } catch (Exception e) {
            log.error(e.getMessage(),e);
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
     * Failures are logged and shown in a dialog; a caller cannot tell whether the row was removed.
     */
    public void delete(PositionOrderInfo positionOrderInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_position WHERE id=?");
            preparedStatement.setInt(1, positionOrderInfo.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(),e);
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
     * Binds parameters 1 to 8 in the column order of both SQL strings and 9 to the owner id, which
     * update then replaces with the row id. Dates go straight to dateToString with no null branch
     * here, so how a missing date is stored depends on that method; getHireInfo() and
     * getQualificationCategory() must both be non-null.
     */
    public void setData(PreparedStatement preparedStatement, PositionOrderInfo positionOrderInfo) throws SQLException {
        preparedStatement.setString(1, StringValidation.dateToString(positionOrderInfo.getHireInfo().getEmploymentDate()));
        preparedStatement.setString(2, StringValidation.dateToString(positionOrderInfo.getHireInfo().getOrderDate()));
        preparedStatement.setString(3, positionOrderInfo.getHireInfo().getOrderNumber());
        preparedStatement.setString(4, positionOrderInfo.getHireInfo().getLaborActivityCode());
        preparedStatement.setString(5, StringValidation.dateToString(positionOrderInfo.getQualificationCategory().getOrderDate()));
        preparedStatement.setString(6, positionOrderInfo.getQualificationCategory().getOrderNumber());
        preparedStatement.setString(7, StringValidation.dateToString(positionOrderInfo.getQualificationCategory().getAssignmentDate()));
        preparedStatement.setString(8, positionOrderInfo.getPositionCode());
        preparedStatement.setInt(9, positionOrderInfo.getSecondPuId());
    }
}
