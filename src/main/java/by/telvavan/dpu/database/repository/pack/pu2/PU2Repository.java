/*
 * Reads, writes and bulk-imports second_pu records and the rows that hang off them. Reads turn a
 * second_pu row into a PU2 and fill its hire/dismiss, part-time, position and R2 lists through the
 * child repositories held as fields. save and update first drop empty hire/dismiss and R2 entries
 * through cleanEmptyData, then write the main row and commit. delete removes child rows by their
 * ids before the second_pu row. importDataToPackage inserts a whole list with ids taken from the
 * objects, batching across seven prepared statements and committing once at the end; each method
 * takes its connection from the DataSource singleton and closes only its own statements.
 */
package by.telvavan.dpu.database.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.models.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Qualification;
import by.telvavan.ssf.flk.models.pack.pu2.PartTimeInfo;
import by.telvavan.ssf.flk.models.pack.pu2.PositionOrderInfo;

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

    /**
     * Child repositories used both to load each PU2's nested lists and, during import, to bind the
     * parameters of their rows; the getters below hand out these same instances.
     */
    private final HireDismissRepository hireDismissRepository = new HireDismissRepository();
    private final PartTimeInfoRepository partTimeInfoRepository = new PartTimeInfoRepository();
    private final PositionOrderInfoRepository positionOrderInfoRepository = new PositionOrderInfoRepository();
    private final PU2R2Repository pu2R2Repository = new PU2R2Repository();

    /**
     * Used only by importDataToPackage, for the position and qualification rows nested under each
     * R2.
     */
    private final PU2R2PositionRepository pu2R2PositionRepository = new PU2R2PositionRepository();
    private final PU2R2QualificationRepository pu2R2QualificationRepository = new PU2R2QualificationRepository();

    /**
     * Returns every second_pu row of the package, each with its four child lists loaded by
     * separate calls to the child repositories for that row. On any failure the error is logged
     * and shown, and the rows read before the failure are returned rather than null.
     */
    public List<PU2> getPackage (Integer packageId){
        List <PU2> result = new ArrayList<> (  );
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement preparedStatement = null;
        try {
            // Only the package filter is bound; ordering by last_name fixes the order of the
            // returned list.
            preparedStatement = connection.prepareStatement ( "SELECT * FROM second_pu WHERE package_id=? order by last_name" );
            preparedStatement.setInt ( 1, packageId );
            ResultSet resultSet = preparedStatement.executeQuery ();
            while (resultSet.next ()){
                PU2 pu2 = new PU2();
                pu2.setId ( resultSet.getInt ( "id" ) );
                pu2.setPackageId ( resultSet.getInt ( "package_id" ) );
                pu2.setLastName ( resultSet.getString ( "last_name" ) );
                pu2.setFirstName ( resultSet.getString ( "first_name" ) );
                pu2.setMiddleName ( resultSet.getString ( "middle_name" ) );
                pu2.setInsuranceNumber ( resultSet.getString ( "insurance_number" ) );
                // The id must be set before this point, because all four child lookups are keyed
                // by it.
                pu2.setHireDismissInfo ( hireDismissRepository.getForPu ( pu2.getId () ) );
                pu2.setPartTimeInfo ( partTimeInfoRepository.getForPu ( pu2.getId () ) );
                pu2.setPositionOrderInfo ( positionOrderInfoRepository.getForPu ( pu2.getId () ) );
                pu2.setPu2R2List ( pu2R2Repository.getPU2 ( pu2.getId () ) );
                result.add ( pu2 );
            }
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            DpuDialog.error("Возникла ошибка при чтении", e);
        } finally {
            if(preparedStatement != null) {
                try { preparedStatement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
        return  result;
    }

    /**
     * Returns the same object with its new id filled in, or null after a failure that is not a
     * duplicate key, or after a second duplicate key.
     */
    public PU2 save (PU2 pu2){
        return save ( pu2, true );
    }

    /**
     * retryOnDuplicate is true on the first call and false on the retry, which limits the
     * recursion to two attempts.
     */
    private PU2 save (PU2 pu2, boolean retryOnDuplicate){
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement preparedStatement = null;
        try {
            // Runs before the insert, so empty hire/dismiss and R2 entries are deleted through
            // their repositories and removed from the object even if the insert then fails.
            cleanEmptyData ( pu2 );
            preparedStatement = connection.prepareStatement ( "INSERT INTO second_pu (" +
                    "package_id," +
                    "insurance_number," +
                    "first_name," +
                    "last_name," +
                    "middle_name) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
            // Binds positions 1 to 5 only; the id is not sent but comes back as a generated key.
            setParams ( preparedStatement, pu2 );
            preparedStatement.executeUpdate ();
            ResultSet rs = preparedStatement.getGeneratedKeys ();
            // A single row is inserted, so the first generated key is the new second_pu id.
            rs.next ();
            pu2.setId ( rs.getInt(1) );
            connection.commit ();

            return pu2;
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            // On a duplicate key the pending work is rolled back, the sequence for second_pu is
            // updated and the whole save runs once more, including cleanEmptyData.
            if (retryOnDuplicate && e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                try { connection.rollback (); } catch (SQLException s) { log.error ( s.getMessage (), s ); }
                DataSource.getInstance().updateSequence("second_pu");
                return save(pu2, false);
            }
            // Reached for any error other than the first duplicate key, and inside the retry call
            // when that fails too; the outer call then returns the retry's null without showing a
            // second dialog.
            DpuDialog.error("Возникла ошибка при сохранении");
            return null;
        } finally {
            if(preparedStatement != null) {
                try { preparedStatement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
    }

    /**
     * Rewrites the five data columns, package_id included, of the row with the object's id and
     * returns the same object, or null after any failure. Unlike save it shows no dialog and does
     * no rollback; if no row has this id, nothing changes and the object is still returned.
     */
    public PU2 update (PU2 pu2){
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement preparedStatement = null;
        try {
            cleanEmptyData ( pu2 );
            preparedStatement = connection.prepareStatement ( "UPDATE second_pu SET " +
                    "insurance_number=?," +
                    "first_name=?," +
                    "last_name=?," +
                    "middle_name=?," +
                    "package_id=? WHERE id=?" );
            // The parameter order differs from setParams, so the shared helper is not used here;
            // the id goes last for the WHERE clause.
            preparedStatement.setString ( 1, pu2.getInsuranceNumber () );
            preparedStatement.setString ( 2, pu2.getFirstName () );
            preparedStatement.setString ( 3, pu2.getLastName () );
            preparedStatement.setString ( 4, pu2.getMiddleName () );
            preparedStatement.setInt ( 5, pu2.getPackageId () );
            preparedStatement.setInt ( 6, pu2.getId () );
            preparedStatement.executeUpdate ();
            connection.commit ();

            return pu2;
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            return null;
        } finally {
            if(preparedStatement != null) {
                try { preparedStatement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
    }

    /**
     * Deletes the person's hire/dismiss, part-time and position rows by the ids held in its lists,
     * then the second_pu row, and commits; R2 rows are not touched here. All three lists must be
     * non-null, since size() is called on each. On failure it rolls back and only logs, so the
     * caller gets no signal.
     */
    public void delete (PU2 pu2){
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement preparedStatement = null;
        try {
            if (pu2.getHireDismissInfo ().size () > 0) {

                preparedStatement = connection.prepareStatement ( "DELETE FROM second_pu_hire_dismiss WHERE id=?" );
                for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo ()) {
                    preparedStatement.setInt ( 1, hireDismissInfo.getId () );
                    preparedStatement.addBatch ();
                }
                preparedStatement.executeBatch ();
            }
            if (pu2.getPartTimeInfo ().size () > 0) {
                // Each table needs its own statement, so the previous one is closed before the
                // next is prepared; the finally block only sees the last one.
                if (preparedStatement != null) preparedStatement.close ();
                preparedStatement = connection.prepareStatement ( "DELETE FROM second_pu_part_time WHERE id=?" );
                for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo ()) {
                    preparedStatement.setInt ( 1, partTimeInfo.getId () );
                    preparedStatement.addBatch ();
                }
                preparedStatement.executeBatch ();
                preparedStatement.clearParameters ();
            }
            if (pu2.getPositionOrderInfo ().size () > 0) {
                if (preparedStatement != null) preparedStatement.close ();
                preparedStatement = connection.prepareStatement ( "DELETE FROM second_pu_position WHERE id=?" );
                for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo ()) {
                    preparedStatement.setInt ( 1, positionOrderInfo.getId () );
                    preparedStatement.addBatch ();
                }
                preparedStatement.executeBatch ();
                preparedStatement.clearParameters ();
            }
            if (preparedStatement != null) preparedStatement.close ();
            // The parent row is deleted last, after the child rows that point to it.
            preparedStatement = connection.prepareStatement ( "DELETE FROM second_pu WHERE id=?" );
            preparedStatement.setInt ( 1, pu2.getId () );
            preparedStatement.executeUpdate ();
            connection.commit ();
            preparedStatement.clearParameters ();

            connection.commit ();
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            try {
                connection.rollback ();
            } catch (SQLException s) {
                log.error ( e.getMessage (), e );
            }
        } finally {
            if(preparedStatement != null) {
                try { preparedStatement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
    }

    /**
     * Deletes each empty hire/dismiss and R2 entry through its repository, then removes those
     * entries from the lists in place, so the lists must be mutable. Null or empty lists are
     * skipped, and part-time and position lists are left unchanged. Example: three hire/dismiss
     * entries with the second empty give one delete call and a list of two.
     */
    private void cleanEmptyData(PU2 pu2) {
        if(CollectionUtils.isNotEmpty( pu2.getHireDismissInfo())) {
            for (HireDismissInfo dismissInfo : pu2.getHireDismissInfo()) {
                if(dismissInfo.isEmpty()) {
                    hireDismissRepository.delete(dismissInfo);
                }
            }
            // Removal waits until after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            pu2.getHireDismissInfo().removeIf(dismissInfo -> dismissInfo.isEmpty());
        }
        if(CollectionUtils.isNotEmpty( pu2.getPu2R2List())) {
            for (PU2R2 pu2R2 : pu2.getPu2R2List()) {
                if(pu2R2.isEmpty()) {
                    pu2R2Repository.delete(pu2R2);
                }
            }
            pu2.getPu2R2List().removeIf(pu2R2 -> pu2R2.isEmpty());
        }
    }

    /**
     * Inserts all given records and their nested rows in one transaction, using ids already set on
     * the objects rather than generated keys. Any failure rolls back and is rethrown. Each
     * statement is prepared once and reused, and rows build up in JDBC batches that are flushed at
     * intervals and once more before the single commit.
     */
    public void importDataToPackage(List<PU2> data) throws Exception{
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement common = null;
        PreparedStatement hireDismissPst = null;
        PreparedStatement partTimePst = null;
        PreparedStatement positionPst = null;
        PreparedStatement pu2r2Pst = null;
        PreparedStatement pu2R2PositionPst = null;
        PreparedStatement pu2R2QualificationPst = null;
        try {
            // idx counts second_pu, hire/dismiss, part-time, position and R2 rows added to the
            // batches. When the count lands exactly on a multiple of 1000 after a PU2, the pending
            // batches are flushed.
            int idx=0;
            // id is position 6, after the five that setParams fills.
            common = connection.prepareStatement ( "INSERT INTO second_pu (" +
                    "package_id," +
                    "insurance_number," +
                    "first_name," +
                    "last_name," +
                    "middle_name," +
                    "id) VALUES (?,?,?,?,?,?)" );
            hireDismissPst = connection.prepareStatement ( "INSERT INTO second_pu_hire_dismiss (" +
                    "hire_emp_date," +
                    "hire_order_date," +
                    "hire_order_number," +
                    "hire_part_time_job_code," +
                    "dismiss_date," +
                    "dismiss_order_date," +
                    "dismiss_order_number," +
                    "dismiss_grounds_code," +
                    "second_pu_id," +
                    "id) VALUES (?,?,?,?,?,?,?,?,?,?)" );
            partTimePst = connection.prepareStatement ( "INSERT INTO second_pu_part_time " +
                    "(position_code,hire_emp_date,hire_order_date,hire_order_number,hire_job_code,hire_labor_activity_code,dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id,id) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)" );
            positionPst = connection.prepareStatement ( "INSERT INTO second_pu_position " +
                    "(hire_emp_date,hire_order_date,hire_order_number,hire_labor_activity_code,qualification_order_date,qualification_order_number,qualification_order_assignment_date,position_code,second_pu_id,id) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?)" );

            pu2r2Pst = connection.prepareStatement ( "INSERT INTO second_pu_r2 (" +
                    "position_code," +
                    "name_position," +
                    "subdivision_name," +
                    "employment_contract_code," +
                    "second_pu_id," +
                    "id) VALUES (?,?,?,?,?,?)" );
            pu2R2PositionPst = connection.prepareStatement ( "INSERT INTO second_pu_r2_position (" +
                    "hire_emp_date," +
                    "hire_order_date," +
                    "hire_order_number," +
                    "hire_part_time_job_code," +
                    "dismiss_date," +
                    "dismiss_order_date," +
                    "dismiss_order_number," +
                    "dismiss_grounds_code," +
                    "second_pu_r2_id," +
                    "id) VALUES (?,?,?,?,?,?,?,?,?,?)" );

            pu2R2QualificationPst = connection.prepareStatement ( "INSERT INTO second_pu_r2_qualification (" +
                    "assignment_date," +
                    "order_date," +
                    "order_number," +
                    "discharge," +
                    "category," +
                    "work_class," +
                    "civil_servant_class," +
                    "second_pu_r2_id," +
                    "id) VALUES (?,?,?,?,?,?,?,?,?)" );
            for (PU2 pu2 : data) {
                // The id is bound before setParams; the order does not matter because they set
                // different positions.
                common.setInt ( 6, pu2.getId () );
                setParams ( common, pu2 );
                common.addBatch ();
                idx++;
                for (HireDismissInfo hireDismissInfo : pu2.getHireDismissInfo ()) {
                    // The child repository fills the leading positions, and the id goes in the
                    // last position of each child statement.
                    hireDismissRepository.setParams ( hireDismissPst, hireDismissInfo );
                    hireDismissPst.setInt (10, hireDismissInfo.getId ());
                    hireDismissPst.addBatch ();
                    idx++;
                }
                for (PartTimeInfo partTimeInfo : pu2.getPartTimeInfo ()) {
                    partTimeInfoRepository.setData ( partTimePst, partTimeInfo );
                    partTimePst.setInt ( 12, partTimeInfo.getId () );
                    partTimePst.addBatch ();
                    idx++;
                }
                for (PositionOrderInfo positionOrderInfo : pu2.getPositionOrderInfo ()) {
                    positionOrderInfoRepository.setData ( positionPst, positionOrderInfo );
                    positionPst.setInt ( 10, positionOrderInfo.getId () );
                    positionPst.addBatch ();
                    idx++;
                }
                for (PU2R2 pu2R2 : pu2.getPu2R2List ()) {
                    pu2R2Repository.setParams ( pu2r2Pst, pu2R2 );
                    pu2r2Pst.setInt ( 6, pu2R2.getId () );
                    pu2r2Pst.addBatch ();
                    idx++;
                    // jdx counts only this R2's position and qualification rows and starts again
                    // at 0 for each R2.
                    int jdx = 0;
                    for (PU2R2Position pu2R2Position : pu2R2.getPu2R2Position ()) {
                        pu2R2PositionRepository.setParams ( pu2R2PositionPst, pu2R2Position );
                        pu2R2PositionPst.setInt ( 10, pu2R2Position.getId () );
                        pu2R2PositionPst.addBatch ();
                        jdx++;
                    }
                    for (PU2R2Qualification pu2R2Qualification : pu2R2.getPu2R2Qualification ()) {
                        pu2R2QualificationRepository.setParams ( pu2R2QualificationPst, pu2R2Qualification );
                        pu2R2QualificationPst.setInt ( 9, pu2R2Qualification.getId () );
                        pu2R2QualificationPst.addBatch ();
                        jdx++;
                    }
                    // This flush covers second_pu, hire/dismiss, R2 and both R2 child statements,
                    // but not part-time or position. The test is also true when jdx is 0, so an R2
                    // with no position or qualification rows triggers it as well.
                    if (jdx % 1000 == 0) {
                        common.executeBatch ();
                        hireDismissPst.executeBatch ();
                        pu2r2Pst.executeBatch ();
                        pu2R2PositionPst.executeBatch ();
                        pu2R2QualificationPst.executeBatch ();
                    }
                }
                // Example: if idx is 997 before a PU2 with one hire/dismiss row and one R2, it
                // reaches 1000 and these five batches flush. If it jumps from 999 to 1001, nothing
                // flushes until a later exact multiple or the final flush. R2 position and
                // qualification batches are not flushed here.
                if (idx % 1000 == 0) {
                    common.executeBatch ();
                    hireDismissPst.executeBatch ();
                    partTimePst.executeBatch ();
                    positionPst.executeBatch ();
                    pu2r2Pst.executeBatch ();
                }
            }
            // Final flush of whatever remains in every batch, second_pu first and the R2 child
            // tables last, followed by one commit.
            common.executeBatch ();
            hireDismissPst.executeBatch ();
            partTimePst.executeBatch ();
            positionPst.executeBatch ();
            pu2r2Pst.executeBatch ();

            pu2R2PositionPst.executeBatch ();
            pu2R2QualificationPst.executeBatch ();

            connection.commit ();
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            // rollback is not wrapped in its own try, so if it throws, that exception propagates
            // in place of the original one.
            connection.rollback ();
            throw e;
        } finally {
            closeStatements ( common, hireDismissPst, partTimePst, positionPst, pu2r2Pst, pu2R2PositionPst, pu2R2QualificationPst );
        }
    }

    /**
     * Closes each non-null statement in its own try, so one failing close does not leave the
     * others open.
     */
    private void closeStatements(PreparedStatement... statements) {
        for (PreparedStatement statement : statements) {
            if (statement != null) {
                try { statement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
    }

    /**
     * Fills positions 1 to 5 in the column order shared by both INSERT statements; callers bind
     * any further position themselves.
     */
    private void setParams(PreparedStatement preparedStatement, PU2 pu2) throws Exception {
        preparedStatement.setInt ( 1, pu2.getPackageId () );
        preparedStatement.setString ( 2, pu2.getInsuranceNumber () );
        preparedStatement.setString ( 3, pu2.getFirstName () );
        preparedStatement.setString ( 4, pu2.getLastName () );
        preparedStatement.setString ( 5, pu2.getMiddleName () );
    }

    /**
     * Returns the instance this repository uses internally, so callers share it instead of
     * creating another.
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
     * Loads one record with its child lists, the same way getPackage does. It returns null both
     * when no row has this id and after an error, which is logged and shown.
     */
    public PU2 findById(int id) {
        PU2 pu2 = null;
        DpuConnection connection = DataSource.getInstance ().getConnection ();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement ( "SELECT * FROM second_pu WHERE id=?" );
            preparedStatement.setInt ( 1, id );
            ResultSet resultSet = preparedStatement.executeQuery ();
            if (resultSet.next ()){
                pu2 = new PU2();
                pu2.setId ( resultSet.getInt ( "id" ) );
                pu2.setPackageId ( resultSet.getInt ( "package_id" ) );
                pu2.setLastName ( resultSet.getString ( "last_name" ) );
                pu2.setFirstName ( resultSet.getString ( "first_name" ) );
                pu2.setMiddleName ( resultSet.getString ( "middle_name" ) );
                pu2.setInsuranceNumber ( resultSet.getString ( "insurance_number" ) );
                pu2.setHireDismissInfo ( hireDismissRepository.getForPu ( pu2.getId () ) );
                pu2.setPartTimeInfo ( partTimeInfoRepository.getForPu ( pu2.getId () ) );
                pu2.setPositionOrderInfo ( positionOrderInfoRepository.getForPu ( pu2.getId () ) );
                pu2.setPu2R2List ( pu2R2Repository.getPU2 ( pu2.getId () ) );
            }
        } catch (Exception e){
            log.error ( e.getMessage (), e );
            DpuDialog.error("Возникла ошибка при чтении", e);
        }  finally {
            if(preparedStatement != null) {
                try { preparedStatement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
            }
        }
        return pu2;
    }
}
