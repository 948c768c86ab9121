/*
 * Reads, writes, deletes and bulk-imports PU2 records in the second_pu table, together with their
 * child rows in the hire/dismiss, part-time, position and section-2 tables. Loading fills each PU2
 * from second_pu and then asks one child repository per list for the rows tied to that id. save
 * and update write only the parent columns, after cleanEmptyData has deleted and dropped blank
 * child entries. Each data method takes its connection from the DataSource singleton, and each
 * writing method commits on it itself. importDataToPackage runs one transaction over seven batched
 * statements with explicit ids, rolling back and rethrowing on any error.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.domain.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.PositionOrderInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2Repository {

    private static final Logger log = LoggerFactory.getLogger(PU2Repository.class);

    private HireDismissRepository hireDismissRepository;

    private PartTimeInfoRepository partTimeInfoRepository;

    private PositionOrderInfoRepository positionOrderInfoRepository;

    private PU2R2Repository pu2R2Repository;

    /**
     * The section-2 position and qualification repositories are used only by importDataToPackage,
     * as binders for their batched inserts; reading section-2 data goes through
     * pu2R2Repository.getPU2 instead.
     */
    private PU2R2PositionRepository pu2R2PositionRepository;
    private PU2R2QualificationRepository pu2R2QualificationRepository;

    /**
     * Each PU2Repository builds its own set of child repositories here. The getters further down
     * hand out these same instances, so callers that use them share this object's helpers.
     */
    public PU2Repository() {
        hireDismissRepository = new HireDismissRepository();
        partTimeInfoRepository = new PartTimeInfoRepository();
        positionOrderInfoRepository = new PositionOrderInfoRepository();
        pu2R2Repository = new PU2R2Repository();
        pu2R2PositionRepository = new PU2R2PositionRepository();
        pu2R2QualificationRepository = new PU2R2QualificationRepository();
    }

    /**
     * Returns every PU2 of one package with all four child lists filled. On a failure the error is
     * logged and shown in a dialog, and the rows read before it are still returned rather than an
     * empty list.
     */
    public List<PU2> getPackage(Integer packageId) {
        List<PU2> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Sorting by last_name in SQL fixes the order of the returned list; callers get people
            // alphabetically as the database collates them.
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu WHERE package_id=? order by " +
                    "last_name");
            preparedStatement.setInt(1, packageId);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Each parent row costs four further lookups, one per child list, all keyed by the id
            // just read from the row. A package of 50 people therefore means one query here plus
            // 200 child reads.
            while (resultSet.next()) {
                PU2 pu2 = new PU2();
                pu2.setId(resultSet.getInt("id"));
                pu2.setPackageId(resultSet.getInt("package_id"));
                pu2.setLastName(resultSet.getString("last_name"));
                pu2.setFirstName(resultSet.getString("first_name"));
                pu2.setMiddleName(resultSet.getString("middle_name"));
                pu2.setInsuranceNumber(resultSet.getString("insurance_number"));
                pu2.setHireDismissInfo(hireDismissRepository.getForPu(pu2.getId()));
                pu2.setPartTimeInfo(partTimeInfoRepository.getForPu(pu2.getId()));
                pu2.setPositionOrderInfo(positionOrderInfoRepository.getForPu(pu2.getId()));
                pu2.setPu2R2List(pu2R2Repository.getPU2(pu2.getId()));
                result.add(pu2);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при чтении", e);
        } finally {
            // Closing the statement also closes the ResultSet it produced, by the JDBC rules, so
            // the result set needs no separate close.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Inserts a new second_pu row and copies the generated key back into the given object. It
     * returns that object on success, or null on any failure after showing an error dialog, so
     * callers must check for null.
     */
    public PU2 save(PU2 pu2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // The blank child entries are deleted through the child repositories before the insert
            // is tried, so those deletes are issued even when the insert later fails. Child rows
            // are not inserted by this method; their lists are only pruned.
            cleanEmptyData(pu2);
            preparedStatement = connection.prepareStatement(
                    "INSERT INTO second_pu (package_id,insurance_number,first_name,last_name,middle_name) VALUES " +
                            "(?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            // setParams binds placeholders 1 to 5 in the same order as the column list above:
            // package_id, insurance_number, first_name, last_name, middle_name.
            setParams(preparedStatement, pu2);
            preparedStatement.executeUpdate();
            // With RETURN_GENERATED_KEYS the key set holds the new id in column 1. If it came back
            // empty, the result of next() is ignored and getInt throws, which lands in the catch
            // and yields null.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu2.setId(rs.getInt(1));
            connection.commit();
            return pu2;
        } catch (Exception e) {
            DpuDialog.error("Возникла ошибка при сохранении");
            log.error(e.getMessage(), e);
            return null;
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
     * Rewrites the parent columns of an existing row matched by id and returns the same object, or
     * null on failure. Unlike save, a failure here is only logged and no dialog is shown.
     */
    public PU2 update(PU2 pu2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            cleanEmptyData(pu2);
            preparedStatement = connection.prepareStatement(
                    "UPDATE second_pu SET insurance_number=?,first_name=?,last_name=?,middle_name=?,package_id=? " +
                            "WHERE id=?");
            preparedStatement.setString(1, pu2.getInsuranceNumber());
            preparedStatement.setString(2, pu2.getFirstName());
            preparedStatement.setString(3, pu2.getLastName());
            preparedStatement.setString(4, pu2.getMiddleName());
            // package_id is rewritten too, so the row takes whatever package id the object
            // currently holds.
            preparedStatement.setInt(5, pu2.getPackageId());
            // The id is the sixth placeholder because the WHERE clause comes after the five SET
            // columns.
            preparedStatement.setInt(6, pu2.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            return pu2;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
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
     * Deletes the hire/dismiss, part-time and position child rows by their own ids, then the
     * parent row, all inside one transaction. Any failure is logged and rolled back, and the
     * caller is not told.
     */
    public void delete(PU2 pu2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Turning auto-commit off keeps the child batches and the parent delete in a single
            // transaction, so a failure part-way leaves nothing deleted after the rollback.
            connection.setAutoCommit(false);
            // The child lists must not be null. A null list throws here, which the catch handles
            // with a rollback. An empty list just skips that table.
            if (pu2.getHireDismissInfo().size() > 0) {
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_hire_dismiss WHERE id=?");
                for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo()) {
                    preparedStatement.setInt(1, hireDismissInfo.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                // Each child statement is closed before the variable is reused. The finally block
                // can only close the last statement assigned.
                preparedStatement.close();
            }
            if (pu2.getPartTimeInfo().size() > 0) {
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_part_time WHERE id=?");
                for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo()) {
                    preparedStatement.setInt(1, partTimeInfo.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                preparedStatement.clearParameters();
                preparedStatement.close();
            }
            if (pu2.getPositionOrderInfo().size() > 0) {
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_position WHERE id=?");
                for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo()) {
                    preparedStatement.setInt(1, positionOrderInfo.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                preparedStatement.clearParameters();
                preparedStatement.close();
            }

            // The parent row goes last, after the child rows that carry its id have been removed.
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu WHERE id=?");
            preparedStatement.setInt(1, pu2.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.clearParameters();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                // The rollback undoes every batch and update sent since auto-commit was switched
                // off.
                connection.rollback();
            } catch (SQLException ex) {
                log.error(e.getMessage(), e);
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
    }

    /**
     * Removes blank child entries, checked with each entry's isEmpty, both from the database and
     * from the in-memory lists. For example, a part-time list holding one filled and one blank
     * entry has the blank one deleted through partTimeInfoRepository and is left with one element.
     * Null or empty lists are skipped by the isNotEmpty checks.
     */
    private void cleanEmptyData(PU2 pu2) {
        if (CollectionUtils.isNotEmpty(pu2.getPartTimeInfo())) {
            for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo()) {
                if (partTimeInfo.isEmpty()) {
                    partTimeInfoRepository.delete(partTimeInfo);
                }
            }
            // The entries are removed in a second pass with removeIf. Removing them inside the
            // for-each loop above would throw ConcurrentModificationException. The list must be
            // modifiable for removeIf to work.
            pu2.getPartTimeInfo().removeIf(PartTimeInfo::isEmpty);
        }

        if (CollectionUtils.isNotEmpty(pu2.getPositionOrderInfo())) {
            for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo()) {
                if (positionOrderInfo.isEmpty()) {
                    positionOrderInfoRepository.delete(positionOrderInfo);
                }
            }
            pu2.getPositionOrderInfo().removeIf(PositionOrderInfo::isEmpty);
        }

        if (CollectionUtils.isNotEmpty(pu2.getHireDismissInfo())) {
            for (HireDismissInfo dismissInfo : pu2.getHireDismissInfo()) {
                if (dismissInfo.isEmpty()) {
                    hireDismissRepository.delete(dismissInfo);
                }
            }
            pu2.getHireDismissInfo().removeIf(HireDismissInfo::isEmpty);
        }

        if (CollectionUtils.isNotEmpty(pu2.getPu2R2List())) {
            for (PU2R2 pu2R2 : pu2.getPu2R2List()) {
                if (pu2R2.isEmpty()) {
                    pu2R2Repository.delete(pu2R2);
                }
            }
            pu2.getPu2R2List().removeIf(PU2R2::isEmpty);
        }

    }

    /**
     * Bulk-inserts a list of PU2 records with all their children, keeping the ids already set on
     * every object rather than letting the database assign new ones. The whole import is one
     * transaction: any error rolls back everything and the exception is rethrown to the caller.
     */
    public void importDataToPackage(List<PU2> data) throws Exception {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement common = null, positionPst = null, hireDismissPst = null, partTimePst = null,
                pu2r2Pst = null, pu2R2PositionPst = null, pu2R2QualificationPst = null;
        try {
            // With auto-commit off, the intermediate executeBatch calls only send rows. Nothing
            // becomes permanent until the single commit after the loop.
            connection.setAutoCommit(false);
            int idx = 0;
            // The id is the last placeholder, number 6, so the setParams helper shared with save
            // can still bind placeholders 1 to 5.
            common =
                    connection.prepareStatement("INSERT INTO second_pu (package_id,insurance_number,first_name," +
                            "last_name,middle_name,id) VALUES " +
                            "(?,?,?,?,?,?)");

            // In every child insert the row id is the last placeholder. The repository helper is
            // called first, and the id is bound to that last position afterwards.
            positionPst =
                    connection.prepareStatement("INSERT INTO second_pu_position (hire_emp_date,hire_order_date," +
                            "hire_order_number,hire_labor_activity_code,qualification_order_date," +
                            "qualification_order_number,qualification_order_assignment_date,position_code," +
                            "second_pu_id,id) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?)");
            hireDismissPst = connection.prepareStatement("INSERT INTO second_pu_hire_dismiss " +
                    "(hire_emp_date,hire_order_date," +
                    "hire_order_number,hire_part_time_job_code,dismiss_date,dismiss_order_date,dismiss_order_number," +
                    "dismiss_grounds_code," +
                    "second_pu_id,id) VALUES (?,?,?,?,?,?,?,?,?,?)");
            partTimePst = connection.prepareStatement(
                    "INSERT INTO second_pu_part_time (position_code,hire_emp_date,hire_order_date," +
                            "hire_order_number,hire_job_code,hire_labor_activity_code,dismiss_date," +
                            "dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id,id) " +
                            "VALUES " +
                            "(?,?,?,?,?,?,?,?,?,?,?,?)");

            pu2r2Pst = connection.prepareStatement(
                    "INSERT INTO second_pu_r2 (position_code,name_position,subdivision_name," +
                            "employment_contract_code,second_pu_id,id) VALUES (?,?,?,?,?,?)");

            pu2R2PositionPst = connection.prepareStatement(
                    "INSERT INTO second_pu_r2_position (hire_emp_date,hire_order_date,hire_order_number," +
                            "hire_part_time_job_code,dismiss_date,dismiss_order_date,dismiss_order_number," +
                            "dismiss_grounds_code," +
                            "second_pu_r2_id,id) VALUES (?,?,?,?,?,?,?,?,?,?)");

            pu2R2QualificationPst = connection.prepareStatement(
                    "INSERT INTO second_pu_r2_qualification (assignment_date,order_date,order_number,discharge," +
                            "category,work_class,civil_servant_class,second_pu_r2_id,id) VALUES (?,?,?,?,?,?,?,?," +
                            "?)");
            for (PU2 pu2 : data) {
                common.setInt(6, pu2.getId());
                setParams(common, pu2);
                common.addBatch();
                // idx counts queued rows for the parent, its three direct child lists and its
                // section-2 rows. Section-2 positions and qualifications are counted separately in
                // jdx.
                idx++;

                for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo()) {
                    positionOrderInfoRepository.setData(positionPst, positionOrderInfo);
                    positionPst.setInt(10, positionOrderInfo.getId());
                    positionPst.addBatch();
                    idx++;
                }
                for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo()) {
                    hireDismissRepository.setParams(hireDismissPst, hireDismissInfo);
                    hireDismissPst.setInt(10, hireDismissInfo.getId());
                    hireDismissPst.addBatch();
                    idx++;
                }
                for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo()) {
                    partTimeInfoRepository.setData(partTimePst, partTimeInfo);
                    partTimePst.setInt(12, partTimeInfo.getId());
                    partTimePst.addBatch();
                    idx++;

                }
                for (PU2R2 pu2R2 : pu2.getPu2R2List()) {
                    pu2R2Repository.setParams(pu2r2Pst, pu2R2);
                    pu2r2Pst.setInt(6, pu2R2.getId());
                    pu2r2Pst.addBatch();
                    idx++;
                    // jdx starts again at zero for each section-2 row and counts only that row's
                    // positions and qualifications.
                    int jdx = 0;
                    for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                        pu2R2PositionRepository.setParams(pu2R2PositionPst, pu2R2Position);
                        pu2R2PositionPst.setInt(10, pu2R2Position.getId());
                        pu2R2PositionPst.addBatch();
                        jdx++;
                    }

                    for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification()) {
                        pu2R2QualificationRepository.setParams(pu2R2QualificationPst, pu2R2Qualification);
                        pu2R2QualificationPst.setInt(9, pu2R2Qualification.getId());
                        pu2R2QualificationPst.addBatch();
                        jdx++;
                    }

                    // A section-2 row with no positions and no qualifications leaves jdx at 0, and
                    // 0 % 1000 is 0, so these four batches are sent right away. With 3 children, 3
                    // % 1000 is 3 and nothing is sent here. The parent and section-2 batches are
                    // sent before their children, so the referenced rows reach the database first.
                    if (jdx % 1000 == 0) {
                        common.executeBatch();
                        pu2r2Pst.executeBatch();
                        pu2R2PositionPst.executeBatch();
                        pu2R2QualificationPst.executeBatch();
                    }
                }
                // Flushes only when the running count is exactly a multiple of 1000 after a whole
                // PU2. For example, 998 rows followed by a PU2 with three children gives 1002, so
                // nothing is sent by this check and those rows wait for a later executeBatch call.
                if (idx % 1000 == 0) {
                    // This flush does not include the section-2 position and qualification
                    // batches. Those rows are sent by the jdx check or by the final flush after
                    // the loop.
                    common.executeBatch();
                    partTimePst.executeBatch();
                    positionPst.executeBatch();
                    hireDismissPst.executeBatch();
                    pu2r2Pst.executeBatch();
                }
            }
            // The final flush sends whatever is still queued in every batch. It sends parents
            // before the rows that reference them: second_pu, then its direct children, then
            // second_pu_r2, then the section-2 positions and qualifications.
            common.executeBatch();
            partTimePst.executeBatch();
            hireDismissPst.executeBatch();
            positionPst.executeBatch();
            pu2r2Pst.executeBatch();
            pu2R2PositionPst.executeBatch();
            pu2R2QualificationPst.executeBatch();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The rollback runs before the rethrow, so the caller gets the original exception with
            // nothing committed. The statements are still closed by the finally block.
            connection.rollback();
            throw e;
        } finally {
            closeAll(common, positionPst, hireDismissPst, partTimePst, pu2r2Pst, pu2R2PositionPst,
                    pu2R2QualificationPst);
        }
    }

    /**
     * A failing close is only logged, so the remaining statements are still closed. In
     * importDataToPackage it also cannot replace an exception already being rethrown. Null
     * entries, left by statements never prepared, are skipped.
     */
    private void closeAll(PreparedStatement... statements) {
        for (PreparedStatement statement : statements) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Binds only placeholders 1 to 5. Callers with more placeholders, such as the import statement
     * with its id in position 6 or update's own layout, bind the rest themselves.
     */
    private void setParams(PreparedStatement preparedStatement, PU2 pu2) throws Exception {
        preparedStatement.setInt(1, pu2.getPackageId());
        preparedStatement.setString(2, pu2.getInsuranceNumber());
        preparedStatement.setString(3, pu2.getFirstName());
        preparedStatement.setString(4, pu2.getLastName());
        preparedStatement.setString(5, pu2.getMiddleName());
    }

    /**
     * Returns the instance built in the constructor, so a caller's deletes and lookups go through
     * the same helper this repository uses.
     */
    public HireDismissRepository getHireDismissRepository() {
        return hireDismissRepository;
    }

    public PartTimeInfoRepository getPartTimeInfoRepository() {
        return partTimeInfoRepository;
    }

    public PositionOrderInfoRepository getPositionOrderInfoRepository() {
        return positionOrderInfoRepository;
    }

    public PU2R2Repository getPu2R2Repository() {
        return pu2R2Repository;
    }

    /**
     * Loads one PU2 with its four child lists. It returns null both when no row has the given id
     * and when reading fails; a failure also shows an error dialog.
     */
    public PU2 findById(int id) {
        PU2 pu2 = null;
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu WHERE id=?");
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first matching row is read. The lookup is by id, so at most one row is
            // expected.
            if (resultSet.next()) {
                pu2 = new PU2();
                pu2.setId(resultSet.getInt("id"));
                pu2.setPackageId(resultSet.getInt("package_id"));
                pu2.setLastName(resultSet.getString("last_name"));
                pu2.setFirstName(resultSet.getString("first_name"));
                pu2.setMiddleName(resultSet.getString("middle_name"));
                pu2.setInsuranceNumber(resultSet.getString("insurance_number"));
                pu2.setHireDismissInfo(hireDismissRepository.getForPu(pu2.getId()));
                pu2.setPartTimeInfo(partTimeInfoRepository.getForPu(pu2.getId()));
                pu2.setPositionOrderInfo(positionOrderInfoRepository.getForPu(pu2.getId()));
                pu2.setPu2R2List(pu2R2Repository.getPU2(pu2.getId()));

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при чтении", e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return pu2;
    }
}
