/*
 * Reads and writes insured_person rows through the connection from DataSource, limiting lists,
 * inserts and bulk deletes to the organization returned by CurrentOrganizationService. Each write
 * commits explicitly. The list read, the single insert and the update log SQL errors and rethrow
 * them, while the batch insert, the PU1 update and the deletes log them and return normally. The
 * PU1 update also shows an error dialog. Rows map to InsuredPerson by column: id, first_name,
 * last_name, middle_name and insurance_number.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.InsuredPerson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.sql.Statement.RETURN_GENERATED_KEYS;

public class InsuredPersonRepository {

    private final static Logger log = LoggerFactory.getLogger(InsuredPersonRepository.class);
    /**
     * This field is replaced with a fresh list on each getInsuredPersonList call and returned to
     * the caller, so a list handed out earlier is not refilled by later calls.
     */
    private List<InsuredPerson> insuredPersonList;


    public List<InsuredPerson> getInsuredPersonList() throws SQLException {

        insuredPersonList = new ArrayList<>();

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM insured_person WHERE organization_id=?");

            // Limits the result to rows of the current organization.
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            ResultSet resultSet = preparedStatement.executeQuery();

            // Each row becomes a new InsuredPerson, and an empty result gives an empty list, not
            // null.
            while (resultSet.next()) {

                InsuredPerson insuredPerson = new InsuredPerson();
                insuredPerson.setId(resultSet.getInt("id"));
                insuredPerson.setFirstName(resultSet.getString("first_name"));
                insuredPerson.setLastName(resultSet.getString("last_name"));
                insuredPerson.setMiddleName(resultSet.getString("middle_name"));
                insuredPerson.setInsuranceNumber(resultSet.getString("insurance_number"));

                insuredPersonList.add(insuredPerson);
            }

        } catch (Exception e) {
            // Errors are logged and then rethrown unchanged, so callers still receive the
            // SQLException.
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // Under JDBC rules, closing the statement also closes its ResultSet. Failures on close
            // are ignored so they cannot replace the main outcome.
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {


                }
            }
        }
        return insuredPersonList;
    }

    /**
     * Inserts one person under the current organization and returns the same instance with its id
     * set from the generated key.
     */
    public InsuredPerson save(InsuredPerson insuredPerson) throws SQLException {

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO insured_person(first_name,last_name,middle_name,insurance_number,organization_id) VALUES( ?,?,?,?,?)",
                    RETURN_GENERATED_KEYS);

            preparedStatement.setString(1, insuredPerson.getFirstName());
            preparedStatement.setString(2, insuredPerson.getLastName());
            preparedStatement.setString(3, insuredPerson.getMiddleName());
            preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
            preparedStatement.setInt(5, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.executeUpdate();

            // The generated key is read before the commit, and the single next() call expects
            // exactly one inserted row.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            insuredPerson.setId(rs.getInt(1));
            connection.commit();
            return insuredPerson;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Batch-inserts the given persons under the current organization with autocommit off, then
     * commits once. An error on one row is logged, that row is skipped and the loop continues. SQL
     * errors from setup, the final flush or the commit are logged but not thrown. The passed list
     * is emptied at the end whatever happened, and no ids are written back to the objects.
     */
    public void save(List<InsuredPerson> insuredPersonList)  {

        long startTime = System.currentTimeMillis();

        DpuConnection connection = DataSource.getInstance().getConnection();

        try {
            // Turning autocommit off keeps all flushed batches in one transaction until the commit
            // below.
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO insured_person(first_name,last_name,middle_name,insurance_number,organization_id) VALUES( ?,?,?,?,?)")) {

                // An AtomicInteger is used because a local int cannot be modified inside the
                // lambda.
                AtomicInteger counter  = new AtomicInteger();

                insuredPersonList.forEach(insuredPerson -> {
                    try {
                        preparedStatement.setString(1, insuredPerson.getFirstName());
                        preparedStatement.setString(2, insuredPerson.getLastName());
                        preparedStatement.setString(3, insuredPerson.getMiddleName());
                        preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
                        preparedStatement.setInt(5, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
                        preparedStatement.addBatch();

                       // flush the batch every 300 rows
                       if((counter.getAndIncrement()%300)==0) {
                           // getAndIncrement returns the value before incrementing, so flushes
                           // happen after the rows numbered 0, 300, 600 and so on. The first flush
                           // therefore sends 1 row and each later one sends 300.
                           preparedStatement.executeBatch();
                       }

                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }


                });

                // Sends the rows added since the last flush. For example, 650 persons leave 49
                // rows pending here, numbers 601 to 649.
                preparedStatement.executeBatch();

                connection.commit();

                // Elapsed time in milliseconds goes to standard output, not to the logger.
                System.out.println("FINISH IN" +(System.currentTimeMillis()-startTime));
            }

        }
        catch (
                SQLException e){
            log.error(e.getMessage(),e);
        }

        // Clears the caller's list, not the field of the same name, which this parameter shadows.
        insuredPersonList.clear();

    }

    /**
     * Updates the names and insurance number of the row with the person's id, leaving
     * organization_id untouched. An id that matches nothing updates no rows and raises no error.
     */
    public InsuredPerson update(InsuredPerson insuredPerson) throws SQLException {

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE insured_person SET first_name=?,last_name=?,middle_name=?,insurance_number=? WHERE id=?");

            preparedStatement.setString(1, insuredPerson.getFirstName());
            preparedStatement.setString(2, insuredPerson.getLastName());
            preparedStatement.setString(3, insuredPerson.getMiddleName());
            preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
            preparedStatement.setInt(5, insuredPerson.getId());

            preparedStatement.executeUpdate();

            connection.commit();


        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
        return insuredPerson;
    }

    /**
     * Overwrites every row whose insurance number equals the given old number, in any
     * organization, with the person's names and current number, so the number itself can change.
     * SQL errors are logged and shown in an error dialog, and the passed instance is returned
     * either way.
     */
    public InsuredPerson updateAfterPu1(InsuredPerson insuredPerson, String insuranceNumber) {

        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE insured_person SET first_name=?,last_name=?,middle_name=?,insurance_number=? WHERE insurance_number=?");

            preparedStatement.setString(1, insuredPerson.getFirstName());
            preparedStatement.setString(2, insuredPerson.getLastName());
            preparedStatement.setString(3, insuredPerson.getMiddleName());
            preparedStatement.setString(4, insuredPerson.getInsuranceNumber());
            preparedStatement.setString(5, insuranceNumber);

            preparedStatement.executeUpdate();

            connection.commit();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении",e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
        return insuredPerson;
    }


    /**
     * Deletes by id alone, and SQL errors are logged but not passed to the caller.
     */
    public void deletePerson(InsuredPerson insuredPerson)  {

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = connection.prepareStatement("DELETE FROM insured_person WHERE id=?");

            preparedStatement.setInt(1, insuredPerson.getId());

            preparedStatement.executeUpdate();
            connection.commit();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {

            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Removes all persons of the current organization with one statement and one commit, and SQL
     * errors are only logged.
     */
    public void deleteAllPersons(){

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = connection.prepareStatement("DELETE FROM insured_person WHERE organization_id=?");

            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.executeUpdate();
            connection.commit();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);

        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public List<FindPanelResult> findInsuredPersonPackages(String criteria) {

        return null;
    }
}
