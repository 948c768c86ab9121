/*
 * Reads and writes rows of table second_pu_r2_position, each linked to a parent through
 * second_pu_r2_id, as PU2R2Position objects that hold a HireInfo and a DimissalInfo part. Dates
 * are stored as strings. setParams writes an empty string when a date is absent, and getForPu
 * parses a date column only when it is not blank. The INSERT in save and the UPDATE in update name
 * the same nine columns in the same order, so both use setParams for parameters 1 to 9. Each
 * method takes its connection from DataSource.getInstance(), logs failures instead of throwing
 * them, and closes its statement in finally.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.PU2R2Position;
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

public class PU2R2PositionRepository
{
    private static final Logger log = LoggerFactory.getLogger(PU2R2PositionRepository.class);

    /**
     * Returns every position whose second_pu_r2_id equals the argument, in the order the database
     * yields them. The list is never null, and it is empty when nothing matches or the query fails
     * before the first row.
     */
    public List<PU2R2Position> getForPu(Integer seconPuId)

    {
        List<PU2R2Position> result = new ArrayList<>();

        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;


        try
        {
            preparedStatement = connection.prepareStatement("SELECT t1.* FROM  second_pu_r2_position t1 " +
                "WHERE second_pu_r2_id=?");

            // The Integer argument is unboxed here, so a null id throws NullPointerException, and
            // the catch below handles it like any other failure.
            preparedStatement.setInt(1, seconPuId);

            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next())
            {
                PU2R2Position pu2R2Position = new PU2R2Position();
                pu2R2Position.setId(resultSet.getInt("id"));
                pu2R2Position.setPu2R2Id(resultSet.getInt("second_pu_r2_id"));

                HireInfo hireInfo = new HireInfo();
                // A blank column leaves the date unset, so the empty string that setParams writes
                // for a missing date reads back as no date. For example, hire_emp_date "" skips
                // the setter entirely.
                if (StringUtils.isNotBlank(resultSet.getString("hire_emp_date")))
                    hireInfo.setEmploymentDate(StringValidation.getDateOrNull(resultSet.getString("hire_emp_date")));
                if (StringUtils.isNotBlank(resultSet.getString("hire_order_date")))
                    hireInfo.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("hire_order_date")));
                hireInfo.setOrderNumber(resultSet.getString("hire_order_number"));
                hireInfo.setPartTimeJobCode(resultSet.getString("hire_part_time_job_code"));
                pu2R2Position.setHireInfo(hireInfo);


                DimissalInfo dimissalInfo = new DimissalInfo();
                if (StringUtils.isNotBlank(resultSet.getString("dismiss_date")))
                    dimissalInfo.setDismissDate(StringValidation.getDateOrNull(resultSet.getString("dismiss_date")));
                dimissalInfo.setDismissGroundsCode(resultSet.getString("dismiss_grounds_code"));
                if (StringUtils.isNotBlank(resultSet.getString("dismiss_order_date")))
                    dimissalInfo.setOrderDate(StringValidation.getDateOrNull(resultSet.getString("dismiss_order_date")));
                dimissalInfo.setOrderNumber(resultSet.getString("dismiss_order_number"));
                pu2R2Position.setDimissalInfo(dimissalInfo);

                result.add(pu2R2Position);
            }


        } catch (Exception e)
        {
            // Any failure, including a parse error, is logged and shown to the user in a dialog,
            // and rows already added stay in the returned list.
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);

        } finally
        {
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                } catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return result;

    }

    /**
     * Inserts the position as a new row, writes the generated key back into the same object and
     * returns that object. On any failure it logs and returns null instead, so callers must check
     * for null.
     */
    public PU2R2Position save(PU2R2Position pu2R2Position)
    {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try
        {
            // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new id.
            preparedStatement = connection.prepareStatement("INSERT INTO second_pu_r2_position " +
                    "(hire_emp_date,hire_order_date,hire_order_number,hire_part_time_job_code,dismiss_date," +
                    "dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_r2_id) VALUES (?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS);

            // Fills parameters 1 to 9, which match the nine columns listed above in order, ending
            // with the parent id.
            setParams(preparedStatement, pu2R2Position);

            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();

            pu2R2Position.setId(rs.getInt(1));
            // The commit runs only after a successful insert and key read; an exception before
            // this line goes straight to the catch.
            connection.commit();
        } catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return null;
        } finally
        {
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                } catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return pu2R2Position;
    }


    /**
     * Rewrites all nine stored columns of the row whose id matches the position. The method
     * returns null whether the update succeeds or not, and failures are only logged.
     */
    public PU2R2Position update(PU2R2Position pu2R2Position)
    {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try
        {
            preparedStatement = connection.prepareStatement("UPDATE second_pu_r2_position set " +
                "hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_part_time_job_code=?,dismiss_date=?," +
                "dismiss_order_date=?,dismiss_order_number=?,dismiss_grounds_code=?,second_pu_r2_id=?  WHERE id=?");

            setParams(preparedStatement, pu2R2Position);
            // Parameter 10 is the WHERE id, placed after the nine values that setParams fills.
            preparedStatement.setInt(10, pu2R2Position.getId());

            preparedStatement.executeUpdate();

        } catch (Exception e)
        {
            log.error(e.getMessage(), e);

        } finally
        {
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                } catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return null;
    }


    /**
     * Removes the row with the position's id; failures are logged and not reported to the caller.
     */
    public void delete(PU2R2Position pu2R2Position)
    {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;

        try
        {
            preparedStatement = connection.prepareStatement("DELETE FROM second_pu_r2_position WHERE id=?");
            preparedStatement.setInt(1, pu2R2Position.getId());
            preparedStatement.executeUpdate();


        } catch (Exception e)
        {
            log.error(e.getMessage(), e);

        } finally
        {
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                } catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Binds parameters 1 to 9 in the shared column order: four hire fields, four dismissal fields,
     * then second_pu_r2_id. getHireInfo() and getDimissalInfo() must be non-null, or the
     * NullPointerException reaches the calling method's catch.
     */
    public void setParams(PreparedStatement preparedStatement, PU2R2Position pu2R2Position) throws SQLException
    {
        // An absent date is stored as an empty string, not SQL NULL, and getForPu then treats it
        // as no date.
        if (pu2R2Position.getHireInfo().getEmploymentDate() != null)
            preparedStatement.setString(1, StringValidation.dateToString(pu2R2Position.getHireInfo().getEmploymentDate()));
        else
            preparedStatement.setString(1, "");

        if (pu2R2Position.getHireInfo().getOrderDate() != null)
            preparedStatement.setString(2, StringValidation.dateToString(pu2R2Position.getHireInfo().getOrderDate()));
        else
            preparedStatement.setString(2, "");

        preparedStatement.setString(3, pu2R2Position.getHireInfo().getOrderNumber());
        preparedStatement.setString(4, pu2R2Position.getHireInfo().getPartTimeJobCode());


        if (pu2R2Position.getDimissalInfo().getDismissDate() != null)
            preparedStatement.setString(5, StringValidation.dateToString(pu2R2Position.getDimissalInfo().getDismissDate()));
        else
            preparedStatement.setString(5, "");

        if (pu2R2Position.getDimissalInfo().getOrderDate() != null)
            preparedStatement.setString(6, StringValidation.dateToString(pu2R2Position.getDimissalInfo().getOrderDate()));
        else
            preparedStatement.setString(6, "");

        preparedStatement.setString(7, pu2R2Position.getDimissalInfo().getOrderNumber());
        preparedStatement.setString(8, pu2R2Position.getDimissalInfo().getDismissGroundsCode());

        // The parent id goes last, matching the final column in both the INSERT column list and
        // the UPDATE SET list.
        preparedStatement.setInt(9, pu2R2Position.getPu2R2Id());
    }


}
