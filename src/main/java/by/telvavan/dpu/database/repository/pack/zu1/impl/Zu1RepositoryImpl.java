/*
 * Stores and loads Zu1 rows in the zu1 table through JDBC prepared statements. Reads go through
 * getAverageSalary, which maps one result row to a Zu1. Writes go through setParams, which binds
 * the eighteen data columns in the order the INSERT and the UPDATE share, and the UPDATE adds the
 * id as parameter 19. Read and delete failures are swallowed: getPackage yields the rows read so
 * far, findById yields null, and delete yields nothing.
 */
package by.telvavan.dpu.database.repository.pack.zu1.impl;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.pack.zu1.Zu1Repository;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call takes its connection from the DataSource singleton, commits its own writes, and logs
 * SQL errors; save and update then throw them on.
 */
public class Zu1RepositoryImpl implements Zu1Repository {

    private static final Logger log = LoggerFactory.getLogger(Zu1RepositoryImpl.class);

    public Zu1RepositoryImpl() {
        super();
    }

    /**
     * Returns the package's rows ordered by num and never returns null. If an exception occurs
     * midway, the rows already mapped are returned, so a failure can look like a short or empty
     * package.
     */
    @Override
    public List<Zu1> getPackage(int packageId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        List<Zu1> result = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM zu1 WHERE package_id=? order by num")) {
            preparedStatement.setInt(1, packageId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                result.add(getAverageSalary(resultSet));
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Deletes by id. A missing id changes no rows and raises nothing. Any failure, including at
     * commit, is logged and swallowed, so callers cannot tell success from failure.
     */
    @Override
    public void delete(int puId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try {
            PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM zu1 WHERE id=?");
            preparedStatement.setInt(1, puId);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public Zu1 save(Zu1 data) {
        return save(data, true);
    }

    /**
     * Inserts data, writes the generated key into its id and returns the same object. The first
     * call passes true and the retry passes false, so a second duplicate-key error is thrown
     * rather than looping.
     */
    private Zu1 save(Zu1 data, boolean resyncOnDuplicate) {
        // Runs before the try, so a null data raises a NullPointerException that is neither
        // wrapped nor retried.
        log.trace("сохраняем ZU1: {}", data.toString());
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO zu1 (num,type,ils,fzl,izl,ozl,num_med, dfrom_ins, dfrom_med,dto_med,pr_med,pr_rel,pr_join,ddog,ndog,package_id,request_unpf,unpf) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
            setParams(st, data);
            st.executeUpdate();
            // If no key comes back, getInt on the unpositioned cursor throws SQLException, which
            // is wrapped like any other failure.
            ResultSet rs = st.getGeneratedKeys();
            rs.next();
            data.setId(rs.getInt(1));
            connection.commit();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // the sequence may lag behind existing ids; resync it and retry once
            if (resyncOnDuplicate && ex.getMessage() != null && ex.getMessage().startsWith("ERROR: duplicate key value violates")) {
                // Example: the insert fails with a duplicate key, updateSequence runs, and
                // save(data, false) tries once more; a failure there is thrown, not retried.
                DataSource.getInstance().updateSequence("zu1");
                return save(data, false);
            }
            throw new RuntimeException(ex);
        }
        return data;
    }

    /**
     * Overwrites every data column of the row whose id is data.getId(). Zero matched rows go
     * undetected, and data is returned unchanged either way.
     */
    @Override
    public Zu1 update(Zu1 data) {
        log.trace("Zu1 update");
        DpuConnection connection = DataSource.getInstance().getConnection();
        try {
            PreparedStatement preparedStatement = connection.prepareStatement("UPDATE zu1 SET num=?,type=?,ils=?,fzl=?,izl=?,ozl=?,num_med=?,dfrom_ins=?,dfrom_med=?,dto_med=?,pr_med=?,pr_rel=?,pr_join=?,ddog=?,ndog=?,package_id=?,request_unpf=?,unpf=? WHERE id=?");
            setParams(preparedStatement, data);
            // Parameter 19 is the WHERE id, after the eighteen that setParams binds.
            preparedStatement.setInt(19, data.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
        return data;
    }

    /**
     * Returns null both when no row has the id and when any exception occurs, so a null result
     * does not tell the two apart.
     */
    @Override
    public Zu1 findById(int id) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM zu1 WHERE id=?")) {
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (!resultSet.next())
                return null;
            return getAverageSalary(resultSet);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Maps the current row to a new Zu1, so the caller must have positioned the cursor with
     * next(). The column names here must match the zu1 table.
     */
    private Zu1 getAverageSalary(ResultSet resultSet) throws SQLException {
        Zu1 salary = new Zu1();
        salary.setNum(resultSet.getInt("num"));
        salary.setType(resultSet.getInt("type"));
        salary.setInsuranceNumber(resultSet.getString("ils"));
        // The ils column feeds both insuranceNumber and ils.
        salary.setIls(resultSet.getString("ils"));
        salary.setFzl(resultSet.getString("fzl"));
        salary.setIzl(resultSet.getString("izl"));
        salary.setOzl(resultSet.getString("ozl"));
        salary.setNumMed(resultSet.getString("num_med"));
        salary.setDfromIns(resultSet.getString("dfrom_ins"));
        salary.setDfromMed(resultSet.getString("dfrom_med"));
        salary.setDtoMed(resultSet.getString("dto_med"));
        salary.setPrMed(resultSet.getInt("pr_med"));
        salary.setPrRel(resultSet.getInt("pr_rel"));
        salary.setPrJoin(resultSet.getInt("pr_join"));
        salary.setDdog(resultSet.getString("ddog"));
        salary.setNdog(resultSet.getString("ndog"));
        salary.setPackageId(resultSet.getInt("package_id"));
        salary.setRequestUnpf(resultSet.getString("request_unpf"));
        salary.setUnpf(resultSet.getString("unpf"));
        salary.setId(resultSet.getInt("id"));
        return salary;
    }

    /**
     * Binds positions 1 to 18 in the column order of both the INSERT and the UPDATE. Adding or
     * reordering a column means changing both SQL strings and this method together.
     */
    private void setParams(PreparedStatement preparedStatement, Zu1 data) throws SQLException {
        preparedStatement.setInt(1, data.getNum());
        preparedStatement.setInt(2, data.getType());
        preparedStatement.setString(3, data.getIls());
        preparedStatement.setString(4, data.getFzl());
        preparedStatement.setString(5, data.getIzl());
        preparedStatement.setString(6, data.getOzl());
        preparedStatement.setString(7, data.getNumMed());
        preparedStatement.setString(8, data.getDfromIns());
        preparedStatement.setString(9, data.getDfromMed());
        preparedStatement.setString(10, data.getDtoMed());
        preparedStatement.setInt(11, data.getPrMed());
        preparedStatement.setInt(12, data.getPrRel());
        preparedStatement.setInt(13, data.getPrJoin());
        preparedStatement.setString(14, data.getDdog());
        preparedStatement.setString(15, data.getNdog());
        preparedStatement.setInt(16, data.getPackageId());
        preparedStatement.setString(17, data.getRequestUnpf());
        preparedStatement.setString(18, data.getUnpf());
    }

}
