/*
 * Loads and inserts records of when an employee took up a position, kept in the second_pu_position
 * table, each row split into a PositionOrderInfo with a nested HireInfo and QualificationCategory.
 * getForPu checks that the table exists, through sqlite_master on the embedded database or
 * information_schema in the configured schema on external PostgreSQL. On SQLite it also calls
 * checkPositionOrderInfoTable, which adds and fills a second_pu_id column where it is missing.
 * Only after that does it select the rows for one ПУ. save inserts a row through setData, reads
 * back the generated id and commits, retrying once the sequence is realigned after a duplicate-key
 * error.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;
import by.telvavan.ssf.flk.models.pack.pu2.QualificationCategory;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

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
     * Получить сведения о начале работы на определённой должности для всех сотрудников ПУ
     *
     * @param secondPuId ID ПУ
     * @return коллекцию сведениями о начале работы на определённой должности
     */
    public List<PositionOrderInfo> getForPu(Integer secondPuId) {
        // Returned empty rather than null when the table is missing or reading fails.
        List<PositionOrderInfo> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        // Stays false when the probe throws, which skips the select and yields an empty list.
        boolean existsTable = false;
        try {
            // The database type chooses the catalog that is asked about the table.
            if(!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
                try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT COUNT(*) AS total FROM sqlite_master WHERE type='table' AND name='second_pu_position';");
                     ResultSet resultSet = preparedStatement.executeQuery()) {
                    // COUNT(*) gives one row, and a nonzero total means the table exists.
                    existsTable = resultSet.getInt("total") != 0;
                }
                // SQLite only: the column upgrade runs on every call, before the select that
                // filters on second_pu_id.
                checkPositionOrderInfoTable();
            } else {
                // Binding the schema name limits the check to the configured schema, so a
                // same-named table elsewhere is ignored.
                try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT exists(SELECT FROM information_schema.tables where table_schema = ? and table_name = 'second_pu_position')")) {
                    preparedStatement.setString(1, DataSource.getInstance().getDataBaseSetting().getPgSchemaName());
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while(resultSet.next()) {
                            // PostgreSQL exists() returns a single boolean row, read with getBoolean.
                            existsTable = resultSet.getBoolean(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // The error is only printed, and existsTable keeps its prior value.
            e.printStackTrace();
        }
        if(existsTable) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_position " +
                    "WHERE second_pu_id=?")) {
                // A null secondPuId fails on unboxing; the catch below logs it, shows a dialog and
                // returns an empty list.
                preparedStatement.setInt(1, secondPuId);
                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    PositionOrderInfo positionOrderInfo = new PositionOrderInfo();
                    positionOrderInfo.setId(resultSet.getInt("id"));
                    // The owner id is read back, so a loaded record carries the value that setData
                    // binds at index 9.
                    positionOrderInfo.setSecondPuId(resultSet.getInt("second_pu_id"));
                    positionOrderInfo.setPositionCode(resultSet.getString("position_code"));
                    HireInfo hireInfo = new HireInfo();
                    hireInfo.setEmploymentDate(resultSet.getString("hire_emp_date"));
                    hireInfo.setOrderDate(resultSet.getString("hire_order_date"));

                    hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                    hireInfo.setLaborActivityCode(resultSet.getString("hire_labor_activity_code"));
                    positionOrderInfo.setHireInfo(hireInfo);
                    // The qualification_* columns fill a QualificationCategory, with dates kept as
                    // the stored strings.
                    QualificationCategory qualificationCategory = new QualificationCategory();
                    StringDpuUtils.getDateOrNull(resultSet.getString("qualification_order_date"));
                    qualificationCategory.setOrderDate(resultSet.getString("qualification_order_date"));
                    qualificationCategory.setOrderNumber(resultSet.getString("qualification_order_number"));
                    qualificationCategory.setAssignmentDate(resultSet.getString("qualification_order_assignment_date"));
                    positionOrderInfo.setQualificationCategory(qualificationCategory);
                    result.add(positionOrderInfo);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Errors are logged and shown in a dialog, and rows mapped before the failure
                // remain in the result.
                DpuDialog.error("Возникла ошибка при сохранении", e);
            }
        }
        return result;
    }

    private void checkPositionOrderInfoTable() {
        int columnCount = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        // Try-with-resources closes both the statement and the result set, even when the query
        // throws.
        try (PreparedStatement probe = connection.prepareStatement(
                    "select count(*) as total FROM pragma_table_info('second_pu_position')");
             ResultSet resultSet = probe.executeQuery()) {
            while (resultSet.next()) {
                columnCount = resultSet.getInt("total");
            }
        } catch (Exception e) {
            log.error("Error ", e);
        }
        if (columnCount > 0) {
            checkPositionOrderInfoColumn();
        }
    }

    /**
     * Adds second_pu_id when it is missing and copies each row's owner from
     * second_pu_position_link, matched through second_pu_position_id.
     */
    private void checkPositionOrderInfoColumn() {
        int columnCount = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement probe = connection.prepareStatement(
                    "select count(*) as total FROM pragma_table_info('second_pu_position') where name='second_pu_id'");
             ResultSet resultSet = probe.executeQuery()) {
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
                // ALTER and UPDATE are committed together, and rows with no link row get null from
                // the scalar subquery.
                PreparedStatement preparedStatement = connection.prepareStatement("alter table second_pu_position add second_pu_id integer");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("update second_pu_position set second_pu_id = (select second_pu_id from second_pu_position_link where id=second_pu_position_link.second_pu_position_id)");
                preparedStatement.executeUpdate();
                connection.commit();
            } catch (SQLException e) {
                // Failures are printed only, not rethrown or shown to the user.
                e.printStackTrace();
            }
        }
    }

    /**
     * Сохранить сведения о начале работы на должности для сотрудника
     *
     * @param positionOrderInfo сведения о начале работы на должности
     * @return сохранённая запись или null при ошибке
     */
    public PositionOrderInfo save(PositionOrderInfo positionOrderInfo) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        // The column order here, hire fields first, then qualification fields, position_code
        // eighth and second_pu_id ninth, must match setData's indexes.
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "INSERT INTO second_pu_position " +
                        "(hire_emp_date,hire_order_date,hire_order_number,hire_labor_activity_code,qualification_order_date,qualification_order_number,qualification_order_assignment_date,position_code,second_pu_id) " +
                        "VALUES (?,?,?,?,?,?,?,?,?)"
                , Statement.RETURN_GENERATED_KEYS)) {
            setData(preparedStatement, positionOrderInfo);
            preparedStatement.executeUpdate();
            // The first column of the generated keys is the new row's id, written into the
            // caller's own object, which is then returned.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            positionOrderInfo.setId(rs.getInt(1));
            // The commit follows reading the key, so the id is set before the row is committed.
            connection.commit();
            return positionOrderInfo;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The prefix matches PostgreSQL's unique-violation text; updateSequence realigns the
            // id sequence and save runs again with the same object, while any other error shows a
            // dialog.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) { // обновить последовательность и повторить
                DataSource.getInstance().updateSequence("second_pu_position");
                return save(positionOrderInfo);
            } else {
                DpuDialog.error("Возникла ошибка при сохранении", e);
            }
        }
        // Reached only after a non-duplicate failure.
        return null;
    }



    /**
     * Binds nine parameters in the INSERT's column order: 1 to 4 are hire fields, 5 to 7 are
     * qualification fields, 8 is position_code and 9 is second_pu_id. A missing HireInfo or
     * QualificationCategory throws a NullPointerException, which save catches and reports.
     */
    public void setData(PreparedStatement preparedStatement, PositionOrderInfo positionOrderInfo) throws SQLException {
        preparedStatement.setString(1, positionOrderInfo.getHireInfo().getEmploymentDate());
        preparedStatement.setString(2,positionOrderInfo.getHireInfo().getOrderDate());
        preparedStatement.setString(3, positionOrderInfo.getHireInfo().getOrderNumber());
        preparedStatement.setString(4, positionOrderInfo.getHireInfo().getLaborActivityCode());
        preparedStatement.setString(5, positionOrderInfo.getQualificationCategory().getOrderDate());
        preparedStatement.setString(6, positionOrderInfo.getQualificationCategory().getOrderNumber());
        preparedStatement.setString(7, positionOrderInfo.getQualificationCategory().getAssignmentDate());
        preparedStatement.setString(8, positionOrderInfo.getPositionCode());
        preparedStatement.setInt(9,positionOrderInfo.getSecondPuId());
    }
}
