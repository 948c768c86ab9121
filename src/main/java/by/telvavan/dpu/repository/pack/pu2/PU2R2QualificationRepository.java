/*
 * Reads, inserts, updates and deletes rows of second_pu_r2_qualification, mapping each row to a
 * PU2R2Qualification that holds a QualificationCategory (assignment date, order date, order
 * number) and a StatesQualificationCategory (discharge, category, work class, civil servant
 * class). Every method takes its connection from the DataSource singleton, prepares one statement
 * and closes only that statement in its finally block. save and update share setParams, which
 * fills parameters 1 to 8 in the column order both SQL texts list, so update only has to add the
 * id as parameter 9. Dates travel as strings, parsed on read and formatted on write. Exceptions
 * are logged and not rethrown.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.domain.pack.pu2.QualificationCategory;
import by.telvavan.ssf.flk.domain.pack.pu2.StatesQualificationCategory;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2R2QualificationRepository {
    private final static Logger log = LoggerFactory.getLogger(PU2R2QualificationRepository.class);


    /**
     * Returns every qualification whose second_pu_r2_id equals the argument, in the order the
     * database returns them. If a failure occurs partway, the rows already mapped are still
     * returned. Each call builds fresh QualificationCategory and StatesQualificationCategory
     * objects per row, so no row shares nested objects with another.
     */
    public List<PU2R2Qualification> getForPu2R2(Integer secondPuId) {
        List<PU2R2Qualification> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT t1.* FROM  second_pu_r2_qualification t1 WHERE second_pu_r2_id=?");
            preparedStatement.setInt(1, secondPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                PU2R2Qualification pu2R2Qualification = new PU2R2Qualification();
                pu2R2Qualification.setId(resultSet.getInt("id"));
                pu2R2Qualification.setPu2R2Id(resultSet.getInt("second_pu_r2_id"));
                QualificationCategory qualificationCategory = new QualificationCategory();
                // A null, empty or whitespace-only date column skips the parser and leaves the
                // date null. This matches setParams, which stores a null date as an empty string,
                // so an unset date survives a save and reload as null.
                if (StringUtils.isNotBlank(resultSet.getString("assignment_date"))) {
                    qualificationCategory.setAssignmentDate(StringValidation.getDateOrNull(resultSet.getString("assignment_date")));
                }
                if (StringUtils.isNotBlank(resultSet.getString("order_date"))) {
                    qualificationCategory.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("order_date")));
                }
                qualificationCategory.setOrderNumber(resultSet.getString("order_number"));
                pu2R2Qualification.setQualificationCategory(qualificationCategory);
                StatesQualificationCategory statesQualificationCategory = new StatesQualificationCategory();
                statesQualificationCategory.setDischarge(resultSet.getString("discharge"));
                statesQualificationCategory.setCategory(resultSet.getString("category"));
                statesQualificationCategory.setWorkClass(resultSet.getString("work_class"));
                statesQualificationCategory.setCivilServantClass(resultSet.getString("civil_servant_class"));
                pu2R2Qualification.setStatesQualificationCategory(statesQualificationCategory);
                result.add(pu2R2Qualification);

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Besides logging, the error is shown to the user through DpuDialog; the method then
            // falls through and returns whatever rows were collected.
            DpuDialog.error("Возникла ошибка при сохранении",e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    public PU2R2Qualification save(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // RETURN_GENERATED_KEYS lets the database-assigned id be read back after the
            // single-row insert.
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2_qualification (assignment_date,order_date,order_number,discharge," +
                            "category,work_class,civil_servant_class,second_pu_r2_id) VALUES (?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            setParams(preparedStatement, pu2R2Qualification);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            // Exactly one generated key row is expected for a one-row insert, so the first row's
            // first column is taken as the new id.
            rs.next();
            // The argument itself is given the id and returned, so the caller's object now matches
            // the stored row.
            pu2R2Qualification.setId(rs.getInt(1));
            // The commit follows the key read; any exception before it skips the commit, and the
            // method returns null instead of the object.
            connection.commit();
            return pu2R2Qualification;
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

    public PU2R2Qualification update(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2_qualification set " +
                    "assignment_date=?,order_date=?,order_number=?,discharge=?,category=?,work_class=?,civil_servant_class=?,second_pu_r2_id=?  WHERE id=?");
            setParams(preparedStatement, pu2R2Qualification);
            // Parameters 1 to 8 come from setParams because the SET list follows the insert's
            // column order; parameter 9 is the WHERE id that picks the row.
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

    public void delete(PU2R2Qualification pu2R2Qualification) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Removes one row by the object's own id; other qualifications of the same parent row
            // are left alone.
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_qualification WHERE id=?");
            preparedStatement.setInt(1, pu2R2Qualification.getId());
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
    }

    /**
     * The bind order here must stay in step with both the INSERT column list and the UPDATE SET
     * list. Both nested category objects must be non-null, or the first getter chain throws a
     * NullPointerException, which the calling method catches and logs.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2Qualification pu2R2Qualification) throws SQLException {
        if (pu2R2Qualification.getQualificationCategory().getAssignmentDate() != null) {
            preparedStatement.setString(1, StringValidation.dateToString(pu2R2Qualification.getQualificationCategory().getAssignmentDate()));
        } else {
            // A missing date is written as an empty string rather than SQL NULL. For example, a
            // null order date is saved as "", then read back by getForPu2R2, where the blank check
            // leaves it null.
            preparedStatement.setString(1, "");
        }
        if (pu2R2Qualification.getQualificationCategory().getOrderDate() != null) {
            preparedStatement.setString(2, StringValidation.dateToString(pu2R2Qualification.getQualificationCategory().getOrderDate()));
        } else {
            preparedStatement.setString(2, "");
        }
        preparedStatement.setString(3, pu2R2Qualification.getQualificationCategory().getOrderNumber());
        preparedStatement.setString(4, pu2R2Qualification.getStatesQualificationCategory().getDischarge());
        preparedStatement.setString(5, pu2R2Qualification.getStatesQualificationCategory().getCategory());
        preparedStatement.setString(6, pu2R2Qualification.getStatesQualificationCategory().getWorkClass());
        preparedStatement.setString(7, pu2R2Qualification.getStatesQualificationCategory().getCivilServantClass());
        preparedStatement.setInt(8, pu2R2Qualification.getPu2R2Id());
    }
}
