/*
 * Persists rows of second_pu_r2 as PU2R2 objects together with their position and qualification
 * child lists, reading and deleting children through the PU2R2PositionRepository and
 * PU2R2QualificationRepository instances it holds. getPU2 and findById map each parent row and
 * then run one child query per list, so N parents cost 1 + 2N queries. save and update first prune
 * children whose isEmpty() is true, deleting those rows and dropping them from the lists, and then
 * write only the parent's own columns. delete removes the listed child rows in batches, then the
 * parent, with manual commit and a rollback on failure. Errors are logged and some are also shown
 * through DpuDialog.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Qualification;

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
     * One child repository of each kind is created per instance and reused for all reads and
     * prunes; the getters below give callers the same instances.
     */
    private PU2R2PositionRepository pu2R2PositionRepository = new PU2R2PositionRepository();
    private PU2R2QualificationRepository pu2R2QualificationRepository = new PU2R2QualificationRepository();

    /**
     * Matches the argument against second_pu_id and returns every parent row found, each with its
     * children already loaded.
     */
    public List<PU2R2> getPU2(Integer packageId) {
        List<PU2R2> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM second_pu_r2 WHERE second_pu_id=? ");
            preparedStatement.setInt(1, packageId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                PU2R2 pu2R2 = new PU2R2();
                pu2R2.setId(resultSet.getInt("id"));
                pu2R2.setPu2Id(resultSet.getInt("second_pu_id"));
                pu2R2.setPositionCode(resultSet.getString("position_code"));
                pu2R2.setNamePosition(resultSet.getString("name_position"));
                pu2R2.setNameSubdivision(resultSet.getString("subdivision_name"));
                pu2R2.setPartTimeCode(resultSet.getString("employment_contract_code"));
                // The children are loaded by the parent id just read, so the id must be set before
                // these two calls.
                pu2R2.setPu2R2Position(pu2R2PositionRepository.getForPu(pu2R2.getId()));
                pu2R2.setPu2R2Qualification(pu2R2QualificationRepository.getForPu2R2(pu2R2.getId()));
                result.add(pu2R2);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при чтении",e);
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

    public PU2R2 save(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Pruning runs before the insert, so empty child entries are deleted and dropped from
            // the lists even when the insert later fails.
            cleanEmptyData(pu2R2);
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2 " +
                            "(position_code,name_position,subdivision_name,employment_contract_code,second_pu_id) VALUES (?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            setParams(preparedStatement, pu2R2);
            preparedStatement.executeUpdate();
            // The inserted row's generated id is read from the single key row and copied onto the
            // argument, which is then returned.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu2R2.setId(rs.getInt(1));
            connection.commit();
            return pu2R2;
        } catch (Exception e) {
            // Unlike the read methods, this dialog receives no exception; the details go only to
            // the log, and the method returns null.
            DpuDialog.error("Возникла ошибка при сохранении");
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

    public PU2R2 update(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            cleanEmptyData(pu2R2);
            // The binding is written inline rather than through setParams, but it uses the same
            // order for parameters 1 to 5, with the id as parameter 6 for the WHERE clause.
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2 SET " +
                    "position_code=?,name_position=?,subdivision_name=?,employment_contract_code=?,second_pu_id=?" +
                    " WHERE id=?");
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
     * Both child lists must be non-null because size() is called on them directly; a null list
     * throws, and the catch block rolls back. Only children present in the lists are deleted, each
     * by its own id.
     */
    public void delete(PU2R2 pu2R2) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {

            // Auto-commit is turned off so that the child and parent deletes stay uncommitted
            // until the commit below, which lets the rollback in the catch block undo any of them.
            connection.setAutoCommit(false);
            if (pu2R2.getPu2R2Position().size() > 0) {
                // Children are removed before the parent so that no child row is left referring to
                // a deleted parent. All ids are sent as one batch per table.
                preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_position WHERE id=?");
                for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                    preparedStatement.setInt(1, pu2R2Position.getId());
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                // Each batch statement is closed before the variable is reassigned, because the
                // finally block can close only the last statement assigned.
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
            // The parent row is deleted even when both child lists are empty.
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2 WHERE id=?");
            preparedStatement.setInt(1, pu2R2.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.clearParameters();
            connection.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Rolling back discards whatever deletes from this call had not been committed when
            // the failure occurred.
            try {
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
     * Deletes the stored row of every child whose isEmpty() is true and then removes it from the
     * list. Removal happens afterwards with removeIf because removing inside the for-each loop
     * would throw ConcurrentModificationException. For example, qualifications [a (empty), b, c
     * (empty)] cause two deletes and leave [b]. Null or empty lists are skipped.
     */
    private void cleanEmptyData(PU2R2 pu2R2) {
        if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Qualification())) {
            for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification()) {
                if (pu2R2Qualification.isEmpty()) {
                    this.pu2R2QualificationRepository.delete(pu2R2Qualification);
                }
            }
            pu2R2.getPu2R2Qualification().removeIf(PU2R2Qualification::isEmpty);
        }
        if (CollectionUtils.isNotEmpty(pu2R2.getPu2R2Position())) {
            for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position()) {
                if (pu2R2Position.isEmpty()) {
                    this.pu2R2PositionRepository.delete(pu2R2Position);
                }
            }
            pu2R2.getPu2R2Position().removeIf(PU2R2Position::isEmpty);
        }
    }

    /**
     * Used by save only; the order of parameters 1 to 5 must match the INSERT column list.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2 pu2R2) throws Exception {
        preparedStatement.setString(1, pu2R2.getPositionCode());
        preparedStatement.setString(2, pu2R2.getNamePosition());
        preparedStatement.setString(3, pu2R2.getNameSubdivision());
        preparedStatement.setString(4, pu2R2.getPartTimeCode());
        preparedStatement.setInt(5, pu2R2.getPu2Id());
    }

    public PU2R2PositionRepository getPu2R2PositionRepository() {
        return pu2R2PositionRepository;
    }

    public PU2R2QualificationRepository getPu2R2QualificationRepository() {
        return pu2R2QualificationRepository;
    }

    /**
     * Returns null when no row has this id or when the read fails; otherwise it maps the row and
     * loads its children the same way getPU2 does.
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
                pu2R2.setPu2R2Position(pu2R2PositionRepository.getForPu(pu2R2.getId()));
                pu2R2.setPu2R2Qualification(pu2R2QualificationRepository.getForPu2R2(pu2R2.getId()));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error( "Возникла ошибка при чтении",e);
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
