/*
 * Maps rows of the second_pu_r2_position table to PU2R2Position objects and back, with one method
 * each for reading, inserting, updating and deleting. Each method takes the shared connection from
 * the DataSource singleton, prepares one statement and closes only that statement in its finally
 * block. Insert and update both fill their first nine placeholders through setParams, so both SQL
 * column lists must keep that method's order. Failures are logged and not rethrown: callers get a
 * possibly partial list, null or nothing.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.models.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Получение заполнения разделов 2
 */
public class PU2R2PositionRepository {
    private static final Logger log = LoggerFactory.getLogger(PU2R2PositionRepository.class);

    /**
     * Loads every position row with the given second_pu_r2_id, building for each one a
     * PU2R2Position with a nested HireInfo and DimissalInfo filled from the hire_* and dismiss_*
     * columns. On an error the rows read so far stay in the list, a dialog is shown, and that list
     * is returned.
     */
    public List<PU2R2Position> getForPu(Integer pu2R2Id) {
        List<PU2R2Position> result = new ArrayList<PU2R2Position>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT t1.* FROM  second_pu_r2_position t1 WHERE second_pu_r2_id=?");
            // setInt unboxes the Integer, so a null id throws here; the catch then shows the
            // dialog and an empty list is returned.
            preparedStatement.setInt(1, pu2R2Id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // These are declared once but assigned fresh objects on every row, so no two list
            // entries share instances.
            PU2R2Position pu2R2Position;
            HireInfo hireInfo;
            DimissalInfo dimissalInfo;
            while (resultSet.next()) {
                pu2R2Position = new PU2R2Position();
                pu2R2Position.setId(resultSet.getInt("id"));
                pu2R2Position.setPu2R2Id(resultSet.getInt("second_pu_r2_id"));
                hireInfo = new HireInfo();
                hireInfo.setEmploymentDate(resultSet.getString("hire_emp_date"));
                hireInfo.setOrderDate(resultSet.getString("hire_order_date"));
                hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                hireInfo.setPartTimeJobCode(resultSet.getString("hire_part_time_job_code"));
                pu2R2Position.setHireInfo(hireInfo);
                dimissalInfo = new DimissalInfo();
                dimissalInfo.setDismissDate(resultSet.getString("dismiss_date"));
                dimissalInfo.setDismissGroundsCode(resultSet.getString("dismiss_grounds_code"));
                dimissalInfo.setOrderDate(resultSet.getString("dismiss_order_date"));
                dimissalInfo.setOrderNumber(resultSet.getString("dismiss_order_number"));
                pu2R2Position.setDimissalInfo(dimissalInfo);
                result.add(pu2R2Position);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
        } finally {
            if (preparedStatement != null) {
                try {
                    // A close failure is only logged, so it cannot replace the list already built.
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Inserts the position and writes the database-generated id back into the same object, which
     * is returned. The id column is not in the insert, so any id already set on the object is
     * ignored.
     */
    public PU2R2Position save(PU2R2Position pu2R2Position) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2_position (hire_emp_date,hire_order_date,hire_order_number,hire_part_time_job_code,dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_r2_id) VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            setParams(preparedStatement, pu2R2Position);
            preparedStatement.executeUpdate();
            // The generated-keys row holds the new id in column 1, and next() must move onto that
            // row before it is read.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu2R2Position.setId(rs.getInt(1));
            connection.commit();
            return pu2R2Position;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A unique-key clash, recognised by the start of the error message, resets the table's
            // id sequence through DataSource and then calls save again with the same object. Any
            // other error, including one with a null message, falls through to return null.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("second_pu_r2_position");
                return save(pu2R2Position);
            }
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return null;
    }

    /**
     * Rewrites all nine data columns, including the parent link, of the row with the object's id.
     * It returns null whether or not the update succeeds, so callers must keep their own
     * reference.
     */
    public PU2R2Position update(PU2R2Position pu2R2Position) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2_position set hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_part_time_job_code=?,dismiss_date=?,dismiss_order_date=?,dismiss_order_number=?,dismiss_grounds_code=?,second_pu_r2_id=?  WHERE id=?");
            setParams(preparedStatement, pu2R2Position);
            // Placeholder 10 is the WHERE id, after the nine set by setParams; an object with id
            // 42 changes only row 42.
            preparedStatement.setInt(10, pu2R2Position.getId());
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Removes the row whose id equals the object's id. An id that matches no row deletes nothing
     * and raises no error.
     */
    public void delete(PU2R2Position pu2R2Position) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_position WHERE id=?");
            preparedStatement.setInt(1, pu2R2Position.getId());
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при удалении", e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Binds placeholders 1 to 9 in this order: employment date, hire order date, hire order
     * number, part-time code, dismissal date, dismissal order date, dismissal order number,
     * grounds code, parent id. Both nested objects must be non-null, and so must the parent id,
     * which setInt unboxes; otherwise the NullPointerException reaches the caller's catch.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2Position pu2R2Position) throws SQLException {
        preparedStatement.setString(1, pu2R2Position.getHireInfo().getEmploymentDate());
        preparedStatement.setString(2, pu2R2Position.getHireInfo().getOrderDate());
        preparedStatement.setString(3, pu2R2Position.getHireInfo().getOrderNumber());
        preparedStatement.setString(4, pu2R2Position.getHireInfo().getPartTimeJobCode());
        preparedStatement.setString(5, pu2R2Position.getDimissalInfo().getDismissDate());
        preparedStatement.setString(6, pu2R2Position.getDimissalInfo().getOrderDate());
        preparedStatement.setString(7, pu2R2Position.getDimissalInfo().getOrderNumber());
        preparedStatement.setString(8, pu2R2Position.getDimissalInfo().getDismissGroundsCode());
        preparedStatement.setInt(9, pu2R2Position.getPu2R2Id());
    }
}
