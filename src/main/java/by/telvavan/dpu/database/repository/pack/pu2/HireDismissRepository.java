/*
 * Stores hire and dismissal records for a second_pu entry in the second_pu_hire_dismiss table, and
 * each row carries both a HireInfo and a DimissalInfo part. When isUseExternalPg is false,
 * getForPu first makes sure the table has a second_pu_id column, then loads rows by that column.
 * save and update share setParams, whose placeholder order must match the column lists of both
 * statements. Errors are logged rather than thrown, and getForPu also shows an error dialog.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.HireInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HireDismissRepository {
    private static final Logger log = LoggerFactory.getLogger(HireDismissRepository.class);

    /**
     * Returns all records linked to the given second_pu id. A null id fails on unboxing inside the
     * try, so it ends in the logged error, the dialog and an empty list.
     */
    public List<HireDismissInfo> getForPu(Integer seconPuId) {
        // The column check has to run before the SELECT below, which filters on second_pu_id, a
        // column the local table may lack until checkHireDismissInfoColumn adds it.
        if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            checkHireDismissInfoColumn();
        }

        List<HireDismissInfo> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT t1.* FROM  second_pu_hire_dismiss t1 WHERE second_pu_id=?")) {
            preparedStatement.setInt(1, seconPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                final HireDismissInfo hireDismissInfo = new HireDismissInfo();
                hireDismissInfo.setId(resultSet.getInt("id"));
                hireDismissInfo.setSecondPuId(resultSet.getInt("second_pu_id"));

                // Both parts are built for every row, so callers always get non-null HireInfo and
                // DimissalInfo objects even when the underlying columns are NULL.
                HireInfo hireInfo = new HireInfo();
                hireInfo.setEmploymentDate(resultSet.getString("hire_emp_date"));
                hireInfo.setOrderDate(resultSet.getString("hire_order_date"));
                hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                hireInfo.setPartTimeJobCode(resultSet.getString("hire_part_time_job_code"));
                hireDismissInfo.setHireInfo(hireInfo);

                DimissalInfo dimissalInfo = new DimissalInfo();
                dimissalInfo.setDismissDate(resultSet.getString("dismiss_date"));
                dimissalInfo.setDismissGroundsCode(resultSet.getString("dismiss_grounds_code"));
                dimissalInfo.setOrderDate(resultSet.getString("dismiss_order_date"));
                dimissalInfo.setOrderNumber(resultSet.getString("dismiss_order_number"));
                hireDismissInfo.setDimissalInfo(dimissalInfo);
                result.add(hireDismissInfo);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // After an error the rows read so far are still returned together with the dialog, so
            // a partial list is possible.
            DpuDialog.error("Возникла ошибка при сохранении", e);
        }
        return result;
    }

    /**
     * Inserts the record, copies the generated id into it and commits. It returns the same object
     * on success and null on any failure other than a duplicate key.
     */
    public HireDismissInfo save(HireDismissInfo hireDismissInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO second_pu_hire_dismiss (hire_emp_date,hire_order_date,hire_order_number,hire_part_time_job_code," +
                "dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id) VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            setParams(preparedStatement, hireDismissInfo);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            hireDismissInfo.setId(rs.getInt(1));

            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On a duplicate-key message, the sequence for second_pu_hire_dismiss is updated
            // through DataSource and the insert is retried recursively, returning whatever the
            // retry returns.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("second_pu_hire_dismiss");
                return save(hireDismissInfo);
            }
            hireDismissInfo = null;
        }
        return hireDismissInfo;
    }

    /**
     * Rewrites every column of the row whose id matches hireDismissInfo's id.
     */
    public HireDismissInfo update(HireDismissInfo hireDismissInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE second_pu_hire_dismiss set hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_part_time_job_code=?," +
                "dismiss_date=?,dismiss_order_date=?,dismiss_order_number=?,dismiss_grounds_code=?,second_pu_id=?  WHERE id=?")) {
            setParams(preparedStatement, hireDismissInfo);
            // setParams uses placeholders 1 to 9, which leaves the 10th for the WHERE id.
            preparedStatement.setInt(10, hireDismissInfo.getId());

            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Deletes by the record's id; a null argument throws a NullPointerException inside the try,
     * which is caught and only logged.
     */
    public void delete(HireDismissInfo hireDismissInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM second_pu_hire_dismiss WHERE id=?")) {
            preparedStatement.setInt(1, hireDismissInfo.getId());
            preparedStatement.executeUpdate();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Binds placeholders 1 to 9 in the column order shared by the INSERT and UPDATE statements:
     * hire fields, then dismissal fields, then second_pu_id. Both getHireInfo and getDimissalInfo
     * must be non-null, or this throws NullPointerException.
     */
    public void setParams(PreparedStatement preparedStatement, HireDismissInfo hireDismissInfo) throws SQLException {
        preparedStatement.setString(1, hireDismissInfo.getHireInfo().getEmploymentDate());
        preparedStatement.setString(2, hireDismissInfo.getHireInfo().getOrderDate());
        preparedStatement.setString(3, hireDismissInfo.getHireInfo().getOrderNumber());
        preparedStatement.setString(4, hireDismissInfo.getHireInfo().getPartTimeJobCode());
        preparedStatement.setString(5, hireDismissInfo.getDimissalInfo().getDismissDate());
        preparedStatement.setString(6, hireDismissInfo.getDimissalInfo().getOrderDate());
        preparedStatement.setString(7, hireDismissInfo.getDimissalInfo().getOrderNumber());
        preparedStatement.setString(8, hireDismissInfo.getDimissalInfo().getDismissGroundsCode());
        preparedStatement.setInt(9, hireDismissInfo.getSecondPuId());
    }

    // Adds the second_pu_id column when it is missing and fills it from the link table
    private void checkHireDismissInfoColumn() {
        // Stays 0 if the check query fails, so a failed check still leads to an attempt to add the
        // column.
        int count = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement countStatement = connection.prepareStatement("select count(*) as total FROM pragma_table_info('second_pu_hire_dismiss') where name='second_pu_id'");
             ResultSet resultSet = countStatement.executeQuery()) {
            while (resultSet.next()) {
                count = resultSet.getInt("total");
            }
        } catch (Exception e) {
            log.error("Error ", e);
        }
        if (count == 0) {
            try {
                connection = DataSource.getInstance().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement("alter table second_pu_hire_dismiss add second_pu_id integer");
                preparedStatement.executeUpdate();
                preparedStatement.close();

                // Backfills the new column from second_pu_hire_dismiss_link with a correlated
                // subquery, and a row for which the subquery finds nothing gets NULL.
                preparedStatement = connection.prepareStatement("update second_pu_hire_dismiss set second_pu_id = (select second_pu_id from second_pu_hire_dismiss_link where id=second_pu_hire_dismiss_link.second_pu_hire_dismiss_id)");
                preparedStatement.executeUpdate();
                preparedStatement.close();
                // The ALTER and the backfill are committed together. An SQLException here is only
                // printed, and getForPu goes on to its query regardless.
                connection.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
