/*
 * Reads, inserts, updates and deletes rows of the second_pu_r2 table, each linked to a PU-2 record
 * through second_pu_id, using the shared connection from DataSource. Reads build a PU2R2 from the
 * row and fill its position and qualification lists from the two child repositories, keyed by the
 * row id. Before an insert or update, empty child entries are deleted through those repositories
 * and dropped from the object. Errors are logged and not thrown; callers get null, a partial list
 * or nothing back, sometimes with an error dialog.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2R2Repository {

    private final static Logger log = LoggerFactory.getLogger(PU2R2Repository.class);
    /**
     * Both child repositories are reused by every method here; each row read costs two extra
     * lookups, one per child list.
     */
    private final PU2R2PositionRepository pu2R2PositionRepository = new PU2R2PositionRepository();
    private final PU2R2QualificationRepository pu2R2QualificationRepository = new PU2R2QualificationRepository();


    /**
     * Returns all R2 rows of the given PU-2 record, each with its positions and qualifications
     * loaded. A read failure shows an error dialog and returns the rows collected so far, possibly
     * an empty list.
     */
    public List<PU2R2> getPU2(Integer pu2Id) {
        List<PU2R2> result = new ArrayList<>();
        // The connection comes from the DataSource singleton and is left open; only the statement
        // is closed in finally.
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_r2 WHERE second_pu_id=? ");
            // pu2Id is unboxed here, so a null id throws NullPointerException, which the catch
            // reports with a dialog, and an empty list is returned.
            preparedStatement.setInt(1, pu2Id);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                PU2R2 pu2R2 = new PU2R2();
                pu2R2.setId(resultSet.getInt("id"));
                pu2R2.setPu2Id(resultSet.getInt("second_pu_id"));
                pu2R2.setPositionCode(resultSet.getString("position_code"));
                pu2R2.setNamePosition(resultSet.getString("name_position"));
                pu2R2.setNameSubdivision(resultSet.getString("subdivision_name"));
                pu2R2.setPartTimeCode(resultSet.getString("employment_contract_code"));
                // The children are looked up by the id read a few lines above, so setId must stay
                // before these two calls.
                pu2R2.setPu2R2Position(pu2R2PositionRepository.getForPu(pu2R2.getId()));
                pu2R2.setPu2R2Qualification(pu2R2QualificationRepository.getForPu2R2(pu2R2.getId()));
                result.add(pu2R2);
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
        return result;
    }

    /**
     * Inserts the row and writes the generated key back into the same object, which is returned;
     * null means the insert failed for a reason other than a duplicate key.
     */
    public PU2R2 save(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Runs before the insert, so empty child entries are deleted from the database even if
            // the insert then fails.
            cleanEmptyData(pu2R2);
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2 (position_code,name_position,subdivision_name,employment_contract_code,second_pu_id) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            setParams(preparedStatement, pu2R2);
            preparedStatement.executeUpdate();
            // RETURN_GENERATED_KEYS makes the new id available here; the first column of the first
            // key row becomes the object's id.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu2R2.setId(rs.getInt(1));
            connection.commit();
            return pu2R2;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On a duplicate-key message, DataSource is asked to update the table's sequence and
            // save is called again with the same object. The recursion ends only when the insert
            // succeeds or fails with a different message. On the retry, cleanEmptyData finds no
            // empty children left, because the first pass already removed them from the lists.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("second_pu_r2");
                return save(pu2R2);
            }
            // A dialog is shown only for non-duplicate failures; callers must check for null.
            DpuDialog.error("Возникла ошибка при сохранении");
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

    public PU2R2 update(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            cleanEmptyData(pu2R2);
            // Parameters 1 to 5 follow the same order as setParams, and the sixth selects the row
            // by id. If no row has that id, nothing changes and the object is still returned.
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2 SET position_code=?,name_position=?,subdivision_name=?,employment_contract_code=?,second_pu_id=? WHERE id=?");
            preparedStatement.setString(1, pu2R2.getPositionCode());
            preparedStatement.setString(2, pu2R2.getNamePosition());
            preparedStatement.setString(3, pu2R2.getNameSubdivision());
            preparedStatement.setString(4, pu2R2.getPartTimeCode());
            preparedStatement.setInt(5, pu2R2.getPu2Id());
            preparedStatement.setInt(6, pu2R2.getId());

            preparedStatement.executeUpdate();
            connection.commit();
            return pu2R2;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Unlike save, an update failure shows no dialog and returns null.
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
     * Deletes the child position and qualification rows by their own ids in batches, then the
     * parent row. A failure at any step rolls back what this call has not yet committed.
     */
    public void delete(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try {
            // A null child list throws here; the catch logs the exception and rolls back.
            if (pu2R2.getPu2R2Position().size() > 0) {
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_position WHERE id=?");
                for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                    preparedStatement.setInt(1, pu2R2Position.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                // Each statement is closed before the variable is reassigned, because finally
                // closes only the last statement assigned.
                preparedStatement.close();
            }

            if (pu2R2.getPu2R2Qualification().size() > 0) {
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_qualification WHERE id=?");
                for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification()) {
                    preparedStatement.setInt(1, pu2R2Qualification.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                preparedStatement.clearParameters();
                preparedStatement.close();
            }

            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2 WHERE id=?");
            preparedStatement.setInt(1, pu2R2.getId());
            preparedStatement.executeUpdate();
            // Nothing is committed before this point, so this commit covers the batched child
            // deletes and the parent delete together.
            connection.commit();
            preparedStatement.clearParameters();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                // The rollback acts on the shared connection, so it also discards anything else
                // still uncommitted on it.
                connection.rollback();
            } catch (SQLException e1) {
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
     * Cleanup runs in two passes because removing items inside a for-each loop would throw
     * ConcurrentModificationException. First each empty child is deleted through its repository,
     * then removeIf drops the same items from the list. For example, qualifications [A, empty B,
     * C] lead to one delete, for B, and the list becomes [A, C]. A null or empty list is skipped.
     */
    private void cleanEmptyData(PU2R2 pu2R2) {
        if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Qualification())) {
            for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification()) {
                if (pu2R2Qualification.isEmpty()) {
                    pu2R2QualificationRepository.delete(pu2R2Qualification);
                }
            }
            pu2R2.getPu2R2Qualification().removeIf(PU2R2Qualification::isEmpty);
        }
        if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Position())) {
            for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                if (pu2R2Position.isEmpty()) {
                    pu2R2PositionRepository.delete(pu2R2Position);
                }
            }
            pu2R2.getPu2R2Position().removeIf(PU2R2Position::isEmpty);
        }
    }

    /**
     * The indexes must match the column order in save's INSERT: position_code, name_position,
     * subdivision_name, employment_contract_code, then second_pu_id.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2 pu2R2) throws Exception {
        preparedStatement.setString(1, pu2R2.getPositionCode());
        preparedStatement.setString(2, pu2R2.getNamePosition());
        preparedStatement.setString(3, pu2R2.getNameSubdivision());
        preparedStatement.setString(4, pu2R2.getPartTimeCode());
        preparedStatement.setInt(5, pu2R2.getPu2Id());
    }


    /**
     * Returns null both when no row has this id and when reading fails; only the first matching
     * row is used.
     */
    public PU2R2 findById(int id) {
        PU2R2 pu2R2 = null;
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try {

            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_r2 WHERE id=?");
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                pu2R2 = new PU2R2();
                pu2R2.setId(resultSet.getInt("id"));
                pu2R2.setPu2Id(resultSet.getInt("second_pu_id"));
                pu2R2.setPositionCode(resultSet.getString("position_code"));
                pu2R2.setNamePosition(resultSet.getString("name_position"));
                pu2R2.setNameSubdivision(resultSet.getString("subdivision_name"));
                pu2R2.setPartTimeCode(resultSet.getString("employment_contract_code"));
                // As in getPU2, the children are loaded with the id just read from the row, so
                // they belong to this row only.
                pu2R2.setPu2R2Position(pu2R2PositionRepository.getForPu(pu2R2.getId()));
                pu2R2.setPu2R2Qualification(pu2R2QualificationRepository.getForPu2R2(pu2R2.getId()));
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
        return pu2R2;
    }
}
