/*
 * Reads and writes rows of second_pu_r2_qualification as PU2R2Qualification objects, each split
 * into a QualificationCategory (assignment date, order date, order number) and a
 * StatesQualificationCategory (discharge, category, work class, civil servant class). Every method
 * gets the shared DataSource connection, runs a single prepared statement and closes just that
 * statement. save and update share setParams for placeholders 1 to 8, so both statements must list
 * their columns in its order. The two dates are normalised in both directions: null is written as
 * an empty string, and a blank stored value is not copied back on reading.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu2.QualificationCategory;
import by.telvavan.ssf.flk.models.pack.pu2.StatesQualificationCategory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Получение заполнения разделов 2
 */
public class PU2R2QualificationRepository {
    private static final Logger log = LoggerFactory.getLogger(PU2R2QualificationRepository.class);

    /**
     * Returns every qualification row for the given parent id. On failure the error is logged and
     * shown, and the rows already built are returned.
     */
    public List<PU2R2Qualification> getForPu2R2(Integer pu2R2Id) {
        List<PU2R2Qualification> result = new ArrayList<PU2R2Qualification>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT t1.* FROM  second_pu_r2_qualification t1 WHERE second_pu_r2_id=?");
            preparedStatement.setInt(1, pu2R2Id);
            ResultSet resultSet = preparedStatement.executeQuery();
            PU2R2Qualification pu2R2Qualification;
            QualificationCategory qualificationCategory;
            StatesQualificationCategory statesQualificationCategory;
            while (resultSet.next()) {
                pu2R2Qualification = new PU2R2Qualification();
                pu2R2Qualification.setId(resultSet.getInt("id"));
                pu2R2Qualification.setPu2R2Id(resultSet.getInt("second_pu_r2_id"));
                qualificationCategory = new QualificationCategory();
                // Blank or null dates are skipped, so the setter is not called and the field keeps
                // whatever a new QualificationCategory holds. For example, a null date is saved by
                // setParams as an empty string and, when read back, is not set at all.
                if (StringUtils.isNotBlank(resultSet.getString("assignment_date"))) {
                    qualificationCategory.setAssignmentDate(resultSet.getString("assignment_date"));
                }
                if (StringUtils.isNotBlank(resultSet.getString("order_date"))) {
                    qualificationCategory.setOrderDate(resultSet.getString("order_date"));
                }
                // The order number and the state fields are copied exactly as stored, nulls
                // included, without the blank check used for the dates.
                qualificationCategory.setOrderNumber(resultSet.getString("order_number"));
                pu2R2Qualification.setQualificationCategory(qualificationCategory);
                statesQualificationCategory = new StatesQualificationCategory();
                statesQualificationCategory.setDischarge(resultSet.getString("discharge"));
                statesQualificationCategory.setCategory(resultSet.getString("category"));
                statesQualificationCategory.setWorkClass(resultSet.getString("work_class"));
                statesQualificationCategory.setCivilServantClass(resultSet.getString("civil_servant_class"));
                pu2R2Qualification.setStatesQualificationCategory(statesQualificationCategory);
                result.add(pu2R2Qualification);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // A close failure is both logged and printed to standard error, then
                    // swallowed.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Inserts the qualification, stores the generated id from the first column of the generated
     * keys on the object, and commits before returning it. Any id already on the object is not
     * used, because the id column is not inserted.
     */
    public PU2R2Qualification save(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2_qualification (assignment_date,order_date,order_number,discharge,category,work_class,civil_servant_class,second_pu_r2_id) VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            setParams(preparedStatement, pu2R2Qualification);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu2R2Qualification.setId(rs.getInt(1));
            connection.commit();
            return pu2R2Qualification;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On a unique-key clash the table's id sequence is reset through DataSource and the
            // insert is retried with the same object. Each retry runs this whole method again,
            // including its own commit. Any other error leaves the method returning null.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("second_pu_r2_qualification");
                return save(pu2R2Qualification);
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
     * Overwrites the eight data columns of the row that matches the object's id. The result is
     * null in every case, so success cannot be read from the return value.
     */
    public PU2R2Qualification update(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2_qualification set assignment_date=?,order_date=?,order_number=?,discharge=?,category=?,work_class=?,civil_servant_class=?,second_pu_r2_id=?  WHERE id=?");
            setParams(preparedStatement, pu2R2Qualification);
            // The id goes to placeholder 9, one past setParams' last. The position repository uses
            // 10 because it binds nine columns.
            preparedStatement.setInt(9, pu2R2Qualification.getId());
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
     * Deletes by id only. The nested category objects are never read, so they may be null here.
     */
    public void delete(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_qualification WHERE id=?");
            preparedStatement.setInt(1, pu2R2Qualification.getId());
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
     * Binds placeholders 1 to 8 in the column order shared by the INSERT and the UPDATE:
     * assignment date, order date, order number, discharge, category, work class, civil servant
     * class, parent id. Both nested category objects must be non-null.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2Qualification pu2R2Qualification) throws SQLException {
        // A null date is written as an empty string rather than SQL NULL. The other strings pass
        // through unchanged, nulls included.
        if (pu2R2Qualification.getQualificationCategory().getAssignmentDate() != null) {
            preparedStatement.setString(1, pu2R2Qualification.getQualificationCategory().getAssignmentDate());
        } else {
            preparedStatement.setString(1, "");
        }
        if (pu2R2Qualification.getQualificationCategory().getOrderDate() != null) {
            preparedStatement.setString(2, pu2R2Qualification.getQualificationCategory().getOrderDate());
        } else {
            preparedStatement.setString(2, "");
        }
        preparedStatement.setString(3, pu2R2Qualification.getQualificationCategory().getOrderNumber());
        preparedStatement.setString(4, pu2R2Qualification.getStatesQualificationCategory().getDischarge());
        preparedStatement.setString(5, pu2R2Qualification.getStatesQualificationCategory().getCategory());
        preparedStatement.setString(6, pu2R2Qualification.getStatesQualificationCategory().getWorkClass());
        preparedStatement.setString(7, pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass());
        // setInt unboxes getPu2R2Id, so a null parent id throws a NullPointerException, which save
        // and update catch and log.
        preparedStatement.setInt(8, pu2R2Qualification.getPu2R2Id());
    }
}
