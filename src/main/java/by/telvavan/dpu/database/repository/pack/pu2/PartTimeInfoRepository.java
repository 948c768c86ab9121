/*
 * Loads and inserts part-time job records kept in the second_pu_part_time table, splitting each
 * row into a PartTimeInfo with a nested HireInfo and DimissalInfo. getForPu first checks that the
 * table exists, through sqlite_master on the embedded database or information_schema in the
 * configured schema on external PostgreSQL. On the SQLite path it then calls
 * checkPartTimeInfoTable, which adds and fills a second_pu_id column in tables that lack it,
 * before selecting rows by that column. save inserts one row through setData, reads back the
 * generated id and commits. Every method takes its connection from the DataSource singleton.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.models.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;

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
     * Получить коллекцию периодов нахождения на должности всех сотрудников ПУ
     *
     * @param secondPuId ID ПУ
     * @return коллекцию периодов нахождения
     */
    public List<PartTimeInfo> getForPu(Integer secondPuId) {
        // Returned empty rather than null when the table is missing or a query fails.
        List<PartTimeInfo> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        // Stays false if the existence probe throws, so the select below is skipped and an empty
        // list comes back.
        boolean existsTable = false;
        try {
            // The database type decides which catalog is asked whether the table exists.
            if(!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
                try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT COUNT(*) AS total FROM sqlite_master WHERE type='table' AND name='second_pu_part_time';");
                     ResultSet resultSet = preparedStatement.executeQuery()) {
                    // COUNT(*) yields a single row, and any nonzero total means a table of that
                    // name exists.
                    existsTable = resultSet.getInt("total") != 0;
                }
                // Runs on the SQLite path only and on every getForPu call, after the existence
                // check, so the column upgrade happens before the select that filters on
                // second_pu_id.
                checkPartTimeInfoTable();
            } else {
                // The schema name is bound as a parameter, so a table of the same name in another
                // schema does not count.
                try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT exists(SELECT FROM information_schema.tables where table_schema = ? and table_name = 'second_pu_part_time')")) {
                    preparedStatement.setString(1, DataSource.getInstance().getDataBaseSetting().getPgSchemaName());
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while(resultSet.next()) {
                            // PostgreSQL exists() returns one boolean row, read with getBoolean.
                            existsTable = resultSet.getBoolean(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A failed probe is only printed, and existsTable keeps whatever value it already had.
            e.printStackTrace();
        }
        if(existsTable) {
            // Rows are filtered by their owning ПУ id, a column that checkPartTimeInfoTable adds
            // first on SQLite.
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_part_time WHERE second_pu_id=?")) {
                // A null secondPuId fails on unboxing here; the catch below logs it, shows a
                // dialog and an empty list is returned.
                preparedStatement.setInt(1, secondPuId);
                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    // Each row yields one PartTimeInfo whose HireInfo and DimissalInfo are always
                    // created, even when every hire_* or dismiss_* column is null.
                    PartTimeInfo partTimeInfo = new PartTimeInfo();
                    partTimeInfo.setId(resultSet.getInt("id"));
                    partTimeInfo.setPositionCode(resultSet.getString("position_code"));
                    HireInfo hireInfo = new HireInfo();
                    hireInfo.setLaborActivityCode(resultSet.getString("hire_labor_activity_code"));
                    hireInfo.setPartTimeJobCode(resultSet.getString("hire_job_code"));
                    hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                    hireInfo.setOrderDate(resultSet.getString("hire_order_date"));
                    hireInfo.setEmploymentDate(resultSet.getString("hire_emp_date"));
                    partTimeInfo.setHireInfo(hireInfo);
                    DimissalInfo dimissalInfo = new DimissalInfo();
                    dimissalInfo.setOrderNumber(resultSet.getString("dismiss_order_number"));
                    dimissalInfo.setOrderDate(resultSet.getString("dismiss_order_date"));
                    dimissalInfo.setDismissGroundsCode(resultSet.getString("dismiss_grounds_code"));
                    dimissalInfo.setDismissDate(resultSet.getString("dismiss_date"));
                    partTimeInfo.setDimissalInfo(dimissalInfo);
                    result.add(partTimeInfo);
                }
            } catch (Exception e) {
                // Errors are logged and shown to the user, and rows mapped before the failure stay
                // in the returned list.
                log.error(e.getMessage(), e);
                DpuDialog.error("Возникла ошибка при создании записи", e);
            }
        }
        return result;
    }

    private void checkPartTimeInfoTable() {
        int columnCount = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "select count(*) as total FROM pragma_table_info('second_pu_part_time')")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                columnCount = resultSet.getInt("total");
            }
        } catch (Exception e) {
            log.error("Error ", e);
        }
        if (columnCount > 0) {
            checkPartTimeInfoColumn();
        }
    }

    /**
     * Adds the second_pu_id column when missing and fills it from second_pu_part_time_link,
     * matching the link's second_pu_part_time_id to each row.
     */
    private void checkPartTimeInfoColumn() {
        int columnCount = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "select count(*) as total FROM pragma_table_info('second_pu_part_time') where name='second_pu_id'")) {
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                columnCount = resultSet.getInt("total");
            }
        } catch (Exception e) {
            log.error("Error ", e);
        }
        // Zero means the column is absent; a failed probe also leaves zero and leads to the alter
        // attempt.
        if (columnCount == 0) {
            try {
                connection = DataSource.getInstance().getConnection();
                // The ALTER and the UPDATE are committed together, and a row with no matching link
                // row gets a null second_pu_id from the scalar subquery.
                PreparedStatement preparedStatement = connection.prepareStatement("alter table second_pu_part_time add second_pu_id integer");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("update second_pu_part_time set second_pu_id = (select second_pu_id from second_pu_part_time_link where id=second_pu_part_time_link.second_pu_part_time_id)");
                preparedStatement.executeUpdate();
                connection.commit();
            } catch (SQLException e) {
                // Failures are only printed, neither shown to the user nor rethrown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Сохранить сведения о работе по совместительству для сотрудника
     *
     * @param partTimeInfo сведения о работе по совместительству
     * @return сохранённая запись или null при ошибке
     */
    public PartTimeInfo save(PartTimeInfo partTimeInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "INSERT INTO second_pu_part_time " +
                        "(position_code,hire_emp_date,hire_order_date,hire_order_number,hire_job_code,hire_labor_activity_code,dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                , Statement.RETURN_GENERATED_KEYS)) {
            setData(preparedStatement, partTimeInfo);
            preparedStatement.executeUpdate();
            // The driver returns the key assigned to the new row, and its first column becomes the
            // id of the same object the caller passed in.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            partTimeInfo.setId(rs.getInt(1));
            // The commit happens only after the id has been read.
            connection.commit();
            return partTimeInfo;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The prefix matches PostgreSQL's unique-violation message; after updateSequence
            // realigns the table's id sequence, save calls itself with the same object and returns
            // that result, while any other error shows a dialog.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) { // обновить последовательность и повторить
                DataSource.getInstance().updateSequence("second_pu_part_time");
                return save(partTimeInfo);
            } else {
                DpuDialog.error("Возникла ошибка при сохранении", e);
            }
        }
        // Reached only after a failure that is not a duplicate key.
        return null;
    }


    /**
     * Parameter order must match the column list in save's INSERT: 1 is position_code, 2 to 6 are
     * hire fields, 7 to 10 are dismiss fields and 11 is second_pu_id. Both nested objects must be
     * set, or a NullPointerException stops the insert before it runs and save reports it.
     */
    public void setData(PreparedStatement preparedStatement, PartTimeInfo partTimeInfo) throws SQLException {
        preparedStatement.setString(1, partTimeInfo.getPositionCode());
        preparedStatement.setString(2, partTimeInfo.getHireInfo().getEmploymentDate());
        preparedStatement.setString(3, partTimeInfo.getHireInfo().getOrderDate());
        preparedStatement.setString(4, partTimeInfo.getHireInfo().getOrderNumber());
        preparedStatement.setString(5, partTimeInfo.getHireInfo().getPartTimeJobCode());
        preparedStatement.setString(6, partTimeInfo.getHireInfo().getLaborActivityCode());
        preparedStatement.setString(7, partTimeInfo.getDimissalInfo().getDismissDate());
        preparedStatement.setString(8, partTimeInfo.getDimissalInfo().getOrderDate());
        preparedStatement.setString(9, partTimeInfo.getDimissalInfo().getOrderNumber());
        preparedStatement.setString(10, partTimeInfo.getDimissalInfo().getDismissGroundsCode());
        preparedStatement.setInt(11,partTimeInfo.getSecondPuId());
    }
}
