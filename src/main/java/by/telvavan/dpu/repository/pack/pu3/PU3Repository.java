/*
 * Stores and loads PU3 records over JDBC. Each record is one person row in third_pu, with monthly
 * rows in third_pu_payments and period rows in third_pu_experience, and every method takes its
 * connection from the DataSource singleton. save inserts the person row and seeds twelve payments
 * rows. update rewrites the person and payments rows by id and deletes stored experience rows the
 * object no longer lists. delete, importData and cloneData work on many records through batches or
 * INSERT ... SELECT. getPackage and findById read a person with both child tables in one
 * left-joined query, then fold the repeated rows back into objects through maps keyed by row id.
 * Most methods log a SQLException and return normally, so callers get the input object, null or a
 * partial list instead of an exception.
 */
package by.telvavan.dpu.repository.pack.pu3;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.AbstractPackage;
import by.telvavan.ssf.flk.domain.pack.pu3.Experience;
import by.telvavan.ssf.flk.domain.pack.pu3.PU3;
import by.telvavan.ssf.flk.domain.pack.pu3.Payments;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger. Transaction handling differs per method: save, delete,
 * cloneData and importData turn auto-commit off and commit explicitly, while the others only call
 * commit on whatever mode the connection is already in.
 */
public class PU3Repository {

    private static final Logger log = LoggerFactory.getLogger(PU3Repository.class);

    /**
     * Writes the person row, then all of its payments rows, then removes experience rows that are
     * stored but absent from pu3.getExperience(). The same object is returned without reloading,
     * whether or not the writes succeeded.
     */
    public PU3 update(PU3 pu3) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Parameters 1 to 8 follow the column order that setThirdPuData binds, so the WHERE id
            // takes parameter 9; the SET list must stay in that order.
            preparedStatement = connection.prepareStatement("UPDATE third_pu SET package_id=?,insurance_number=?,first_name=?,last_name=?,middle_name=?,category_code=?,order_date=?,order_number=? WHERE id=?");
            setThirdPuData(pu3, preparedStatement);
            preparedStatement.setInt(9, pu3.getId());
            preparedStatement.executeUpdate();
            // updatePayments commits by itself, so payment changes are already saved if the
            // experience step below fails.
            updatePayments(pu3, connection);
            // An empty or null experience list means the person keeps no periods, so every row
            // owned through third_pu_id is removed at once.
            if (CollectionUtils.isEmpty(pu3.getExperience())) {
                PreparedStatement deleteAllStatement = connection.prepareStatement("DELETE FROM third_pu_experience WHERE third_pu_id=?");
                deleteAllStatement.setInt(1, pu3.getId());
                deleteAllStatement.executeUpdate();
                deleteAllStatement.close();
            } else {
                // Deletes by row id only the stored rows whose id is missing from the incoming
                // list. Example: stored ids 5, 6 and 7 with incoming 5 and 7 put only 6 into the
                // batch. This block only deletes; incoming rows are neither inserted nor changed
                // here.
                PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM third_pu_experience WHERE ID=?");
                // Reads the stored set by third_pu_id, so rows linked only through
                // third_pu_original_id are not considered here.
                List<Experience> experiencesOld = getExperiences(pu3.getId());
                if (CollectionUtils.isNotEmpty(experiencesOld)) {
                    for (Experience experience : experiencesOld) {
                        // Compares with equals on the incoming ids, so every incoming Experience
                        // is expected to carry a non-null id.
                        if (pu3.getExperience().stream().noneMatch(exp -> exp.getId().equals(experience.getId()))) {
                            deleteStatement.setInt(1, experience.getId());
                            deleteStatement.addBatch();
                        }
                    }
                    // Runs even when nothing was added; an empty batch executes no statement.
                    deleteStatement.executeBatch();
                }
                deleteStatement.close();
            }
            connection.commit();
        } catch (SQLException e) {
            // The error is logged and also shown to the user in a dialog. No rollback is issued,
            // so changes made before the failure stay pending on the connection.
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
        return pu3;
    }

    /**
     * Creates a new person row and its twelve monthly payments rows in one transaction, then fills
     * in the generated id and the reloaded payments on the passed object.
     */
    public PU3 save(PU3 pu3) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Auto-commit is off so that the person insert and the payments seeded by
            // createPayments are committed together by the commit further down.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu (package_id,insurance_number,first_name,last_name,middle_name,category_code,order_date,order_number)VALUES(?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            setThirdPuData(pu3, preparedStatement);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            // The single generated key is read without checking next(); an insert that returns no
            // key would make getInt throw and go to the rollback path.
            rs.next();
            pu3.setId(rs.getInt(1));
            // createPayments does not commit; its inserts become durable only through the commit
            // in this method.
            createPayments(pu3);
            // Reloads the seeded rows so that each Payments object carries its database id, which
            // updatePayments later needs to match rows in its WHERE id.
            pu3.setPayments(getPayments(pu3.getId()));
            connection.commit();
        } catch (SQLException e) {
            // A rollback failure is logged under the original exception's message. The method
            // still returns pu3, whose id may already be set if the failure came after the key was
            // read.
            try {
                connection.rollback();
            } catch (SQLException throwables) {
                log.error(e.getMessage(), throwables);
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
        return pu3;
    }

    /**
     * Loads every person in one package, each with its payments and experience lists, ordered by
     * last name. On a SQLException it returns the empty list it started with.
     */
    public List<PU3> getPackage(Integer packId) {
        log.debug("table 'package' packId: " + packId);
        List<PU3> result = new ArrayList<>();
        PreparedStatement preparedStatement = null;
        try {
            // The two left joins yield one row per payment and experience pair. Example: 12
            // payments and 3 periods give 36 rows for one person. Aliases keep the table prefix so
            // the duplicate column names stay distinct. Experience is joined on
            // third_pu_original_id, not third_pu_id.
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement("SELECT third_pu.id                     AS \"third_pu.id\",\n       third_pu.package_id             AS \"third_pu.package_id\",\n       third_pu.insurance_number       AS \"third_pu.insurance_number\",\n       third_pu.first_name             AS \"third_pu.first_name\",\n       third_pu.last_name              AS \"third_pu.last_name\",\n       third_pu.middle_name            AS \"third_pu.middle_name\",\n       third_pu.category_code          AS \"third_pu.category_code\",\n       third_pu.order_date             AS \"third_pu.order_date\",\n       third_pu.order_number           AS \"third_pu.order_number\",\n       third_pu.third_pu_original_id   AS \"third_pu.third_pu_original_id\",\n       tpp.id                          AS \"tpp.id\",\n       tpp.month                       AS \"tpp.month\",\n       tpp.min_wage_code               AS \"tpp.min_wage_code\",\n       tpp.payment_sum                 AS \"tpp.payment_sum\",\n       tpp.aid_sum                     AS \"tpp.aid_sum\",\n       tpp.ins_accrued_contrib_worker  AS \"tpp.ins_accrued_contrib_worker\",\n       tpp.ins_accrued_contrib_pension AS \"tpp.ins_accrued_contrib_pension\",\n       tpp.ins_accrued_contrib_social  AS \"tpp.ins_accrued_contrib_social\",\n       tpp.ins_paid_contrib_worker     AS \"tpp.ins_paid_contrib_worker\",\n       tpp.ins_paid_contrib_payer      AS \"tpp.ins_paid_contrib_payer\",\n       tpp.ins_pay_percent_worker      AS \"tpp.ins_pay_percent_worker\",\n       tpp.ins_pay_percent_pension     AS \"tpp.ins_pay_percent_pension\",\n       tpp.ins_pay_percent_social      AS \"tpp.ins_pay_percent_social\",\n       tpp.insurance_fee_change_date   AS \"tpp.insurance_fee_change_date\",\n       tpp.third_pu_id                 AS \"tpp.third_pu_id\",\n       tpp.third_pu_original_id        AS \"tpp.third_pu_original_id\",\n       tpe.id                          AS \"tpe.id\",\n       tpe.start_date                  AS \"tpe.start_date\",\n       tpe.end_date                    AS \"tpe.end_date\",\n       tpe.activity_code               AS \"tpe.activity_code\",\n       tpe.indicator                   AS \"tpe.indicator\",\n       tpe.dn                          AS \"tpe.dn\",\n       tpe.okpd                        AS \"tpe.okpd\",\n       tpe.third_pu_id                 AS \"tpe.third_pu_id\",\n       tpe.third_pu_original_id        AS \"tpe.third_pu_original_id\"\nFROM third_pu\n         left join third_pu_payments tpp on third_pu.id = tpp.third_pu_id\n         left join third_pu_experience tpe on third_pu.id = tpe.third_pu_original_id\nWHERE package_id = ? order by last_name");
            preparedStatement.setInt(1, packId);
            ResultSet resultSet = preparedStatement.executeQuery();
            // LinkedHashMaps keyed by row id collapse the duplicated rows and keep first-seen
            // order. Because the query sorts by last_name, the person map ends up in last-name
            // order.
            Map<Integer, Payments> paymentsData = new LinkedHashMap<>();
            Map<Integer, Experience> experienceData = new LinkedHashMap<>();
            Map<Integer, PU3> thirdPuData = new LinkedHashMap<>();
            while (resultSet.next()) {
                // A new PU3 is built for every row; put then replaces the earlier object under the
                // same id while keeping its first insertion position.
                PU3 pu3 = new PU3();
                pu3.setId(resultSet.getInt("third_pu.id"));
                pu3.setPackageId(resultSet.getInt("third_pu.package_id"));
                pu3.setOrderNumber(resultSet.getString("third_pu.order_number"));
                pu3.setOrderDate(resultSet.getString("third_pu.order_date"));
                pu3.setCategoryCode(resultSet.getString("third_pu.category_code"));
                pu3.setFirstName(resultSet.getString("third_pu.first_name"));
                pu3.setLastName(resultSet.getString("third_pu.last_name"));
                pu3.setMiddleName(resultSet.getString("third_pu.middle_name"));
                pu3.setInsuranceNumber(resultSet.getString("third_pu.insurance_number"));
                Payments payments = new Payments();
                // Per JDBC, getInt returns 0 for SQL NULL. When a person has no matching child
                // row, the placeholder is stored under key 0 with a third_pu_id of 0.
                payments.setId(resultSet.getInt("tpp.id"));
                payments.setMonth(resultSet.getInt("tpp.month"));
                payments.setAidSum(resultSet.getBigDecimal("tpp.aid_sum"));
                payments.setMinWageCode(resultSet.getString("tpp.min_wage_code"));
                payments.setInsAccruedContribPension(resultSet.getBigDecimal("tpp.ins_accrued_contrib_pension"));
                payments.setInsAccruedContribSocial(resultSet.getBigDecimal("tpp.ins_accrued_contrib_social"));
                payments.setInsAccruedContribWorker(resultSet.getBigDecimal("tpp.ins_accrued_contrib_worker"));
                payments.setInsPaidContribPayer(resultSet.getBigDecimal("tpp.ins_paid_contrib_payer"));
                payments.setInsPaidContribWorker(resultSet.getBigDecimal("tpp.ins_paid_contrib_worker"));
                payments.setInsPayPercentPension(resultSet.getBigDecimal("tpp.ins_pay_percent_pension"));
                payments.setInsPayPercentSocial(resultSet.getBigDecimal("tpp.ins_pay_percent_social"));
                payments.setInsPayPercentWorker(resultSet.getBigDecimal("tpp.ins_pay_percent_worker"));
                payments.setPaymentSum(resultSet.getBigDecimal("tpp.payment_sum"));
                payments.setThirdPuId(resultSet.getInt("tpp.third_pu_id"));
                payments.setInsuranceFeeCangeDate(StringValidation.getDateOrNull(resultSet.getString("tpp.insurance_fee_change_date")));
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("tpe.activity_code"));
                experience.setEndDate(StringValidation.getLocalDateOrNull(resultSet.getString("tpe.end_date")));
                experience.setStartDate(StringValidation.getLocalDateOrNull(resultSet.getString("tpe.start_date")));
                experience.setId(resultSet.getInt("tpe.id"));
                experience.setIndicator(resultSet.getString("tpe.indicator"));
                experience.setDn(resultSet.getString("tpe.dn"));
                experience.setOkpd(resultSet.getString("tpe.okpd"));
                experience.setThirdPuId(resultSet.getInt("tpe.third_pu_id"));
                // With 12 payments and 3 periods, the 36 rows reduce to 12 entries here and 3 in
                // the experience map, because repeated ids overwrite themselves.
                paymentsData.put(payments.getId(), payments);
                experienceData.put(experience.getId(), experience);
                thirdPuData.put(pu3.getId(), pu3);
            }
            // Children are attached by matching each child's third_pu_id against the person id, so
            // placeholder entries with third_pu_id 0 match no person with a non-zero id.
            thirdPuData.values().forEach(thirdPu -> {
                thirdPu.setPayments(paymentsData.values().stream()
                        .filter(payments1 -> thirdPu.getId().equals(payments1.getThirdPuId()))
                        .collect(Collectors.toList()));
                // Sorts newest start date first: o2.compareTo(o1) puts 2021-01-01 before
                // 2020-01-01. An entry whose start date is null is ordered ahead of one that has a
                // date.
                thirdPu.setExperience(experienceData.values().stream()
                        .filter(experience1 -> thirdPu.getId().equals(experience1.getThirdPuId()))
                        .sorted((o1, o2) -> o1.getStartDate() == null ? -1 : o2.getStartDate() == null ? 1 : o2.getStartDate().compareTo(o1.getStartDate()))
                        .collect(Collectors.toList()));
            });
            result = new ArrayList<>(thirdPuData.values());
            log.trace("ArrayList<>(thirdPuData.values()) size= " + result.size());
            // Returning here still runs the finally block, which closes the statement and commits.
            return result;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
            try {
                // Ends the read on the shared connection with a commit; any failure here is
                // ignored.
                DataSource.getInstance().getConnection().commit();
            } catch (Exception ignored) {
            }
        }
        // Reached only after a SQLException, so the returned list is the initial empty one.
        log.trace(" List<ThirdPu> size= " + result.size());
        return result;
    }

    /**
     * Inserts one experience row for the given person and copies the generated key into
     * experience.getId(). The same object is returned; on any failure its id is left as it was.
     */
    public Experience createExperience(Experience experience, Integer thirdPuId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd,third_pu_original_id,third_pu_id )\nvalues (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setString(1, StringValidation.dateToString(experience.getStartDate()));
            preparedStatement.setString(2, StringValidation.dateToString(experience.getEndDate()));
            preparedStatement.setString(3, experience.getActivityCode());
            preparedStatement.setString(4, experience.getIndicator());
            preparedStatement.setString(5, experience.getDn());
            preparedStatement.setString(6, experience.getOkpd());
            // Both link columns get the person id. getExperiences filters on third_pu_id, while
            // getPackage and findById join on third_pu_original_id, so the row is visible to both.
            preparedStatement.setInt(7, thirdPuId);
            preparedStatement.setInt(8, thirdPuId);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            experience.setId(rs.getInt(1));
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
        return experience;
    }

    /**
     * Seeds the payments table for a freshly inserted person with months 1 through 12, binding
     * only the month and the owner id so the other columns take their database defaults.
     */
    private void createPayments(PU3 pu3) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Auto-commit stays off and nothing is committed here; the caller, save, commits after
            // reloading the rows.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu_payments (month,third_pu_id) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);
            // one empty payments row per month
            for (int i = 1; i < 13; i++) {
                // The loop runs i = 1 to 12 because of the bound i < 13, giving exactly twelve
                // inserts per call when none fails.
                preparedStatement.setInt(1, i);
                preparedStatement.setInt(2, pu3.getId());
                preparedStatement.executeUpdate();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            try {
                // The rollback undoes the uncommitted work on this connection, and the method then
                // returns normally, so save continues to its reload and commit.
                connection.rollback();
            } catch (SQLException throwables) {
                log.error(e.getMessage(), throwables);
            }
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Removes each listed person together with its experience and payments rows, inside one
     * transaction that commits at the end or rolls back on a SQLException.
     */
    public void delete(List<PU3> pu3List) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatementExp = null;
        PreparedStatement preparedStatementPay = null;
        PreparedStatement preparedStatementCommon = null;
        try {
            connection.setAutoCommit(false);
            // Three statements are used so that, for each id, child rows are deleted before the
            // parent third_pu row, which they reference.
            preparedStatementExp = connection.prepareStatement("DELETE FROM third_pu_experience WHERE third_pu_id =?");
            preparedStatementPay = connection.prepareStatement("DELETE FROM third_pu_payments WHERE third_pu_id =?");
            preparedStatementCommon = connection.prepareStatement("DELETE FROM third_pu WHERE id=?");
            int batchSize = 0;
            for (PU3 pu3 : pu3List) {
                preparedStatementExp.setInt(1, pu3.getId());
                preparedStatementExp.addBatch();
                preparedStatementPay.setInt(1, pu3.getId());
                preparedStatementPay.addBatch();
                preparedStatementCommon.setInt(1, pu3.getId());
                preparedStatementCommon.addBatch();
                // Flushes after every 1000 persons, executing the experience, payments and person
                // batches in that order so children still go first. Example: 2500 persons flush at
                // 1000 and 2000, and the remaining 500 are flushed below.
                if (++batchSize % 1000 == 0) {
                    preparedStatementExp.executeBatch();
                    preparedStatementPay.executeBatch();
                    preparedStatementCommon.executeBatch();
                }
            }
            // Sends whatever is left after the last full thousand; with an empty list these are
            // empty batches and only the commit has an effect.
            preparedStatementExp.executeBatch();
            preparedStatementPay.executeBatch();
            preparedStatementCommon.executeBatch();
            // Only this commit makes the deletions durable, so a failure in any flush rolls back
            // every earlier flush as well.
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException throwables) {
                log.error(e.getMessage(), throwables);
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatementExp != null) preparedStatementExp.close();
            } catch (Exception ignore) {
            }
            try {
                if (preparedStatementPay != null) preparedStatementPay.close();
            } catch (Exception ignore) {
            }
            try {
                if (preparedStatementCommon != null) preparedStatementCommon.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Deletes one experience row by its own id, not by owner, and commits. Errors are logged and
     * swallowed.
     */
    public void deleteExperience(Integer expId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM third_pu_experience WHERE id=?");
            preparedStatement.setInt(1, expId);
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement = connection.prepareStatement("DELETE FROM third_pu_experience WHERE id=?");
            preparedStatement.setInt(1, expId);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Reads the payments rows owned by one person through third_pu_id. The result is empty on no
     * rows or on a SQLException.
     */
    public List<Payments> getPayments(Integer thirdPuId) {
        log.trace("getPayments thirdPuId=" + thirdPuId);
        List<Payments> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // There is no ORDER BY, so the list comes in whatever order the database returns, not
            // necessarily by month.
            preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_payments t1 WHERE t1.third_pu_id=?");
            preparedStatement.setInt(1, thirdPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Payments payments = new Payments();
                // thirdPuId is not set on these objects, unlike the joined reads; only id and the
                // value columns are filled.
                payments.setId(resultSet.getInt("id"));
                payments.setMonth(resultSet.getInt("month"));
                payments.setAidSum(resultSet.getBigDecimal("aid_sum"));
                payments.setMinWageCode(resultSet.getString("min_wage_code"));
                payments.setInsAccruedContribPension(resultSet.getBigDecimal("ins_accrued_contrib_pension"));
                payments.setInsAccruedContribSocial(resultSet.getBigDecimal("ins_accrued_contrib_social"));
                payments.setInsAccruedContribWorker(resultSet.getBigDecimal("ins_accrued_contrib_worker"));
                payments.setInsPaidContribPayer(resultSet.getBigDecimal("ins_paid_contrib_payer"));
                payments.setInsPaidContribWorker(resultSet.getBigDecimal("ins_paid_contrib_worker"));
                payments.setInsPayPercentPension(resultSet.getBigDecimal("ins_pay_percent_pension"));
                payments.setInsPayPercentSocial(resultSet.getBigDecimal("ins_pay_percent_social"));
                payments.setInsPayPercentWorker(resultSet.getBigDecimal("ins_pay_percent_worker"));
                payments.setPaymentSum(resultSet.getBigDecimal("payment_sum"));
                log.debug("payments.getMont: " + payments.getMonth() + "; payment_sum=" + resultSet.getBigDecimal("payment_sum"));
                // The stored text is turned back into a date through getDateOrNull, matching the
                // dateToString formatting used when it is written.
                payments.setInsuranceFeeCangeDate(StringValidation.getDateOrNull(resultSet.getString("insurance_fee_change_date")));
                result.add(payments);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
        log.trace("return getPayments size=" + result.size());
        return result;
    }

    /**
     * Updates a single experience row through the list version. That version does not commit, so
     * whether the write persists at once depends on the connection's auto-commit mode.
     */
    public Experience updateExperience(Experience experience) {
        DpuConnection connection = null;
        try {
            connection = DataSource.getInstance().getConnection();
            updateExperience(Collections.singletonList(experience), connection);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return experience;
    }

    /**
     * Reads experience rows by third_pu_id. update uses this result to decide which rows to
     * delete.
     */
    public List<Experience> getExperiences(Integer thirdPuId) {
        List<Experience> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Filters on third_pu_id, whereas the joined reads match experience on
            // third_pu_original_id. The two can differ for a row until cloneData's final updates
            // align them.
            preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_experience t1  WHERE t1.third_pu_id=?");
            preparedStatement.setInt(1, thirdPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("activity_code"));
                experience.setEndDate(StringValidation.getLocalDateOrNull(resultSet.getString("end_date")));
                experience.setStartDate(StringValidation.getLocalDateOrNull(resultSet.getString("start_date")));
                experience.setId(resultSet.getInt("id"));
                experience.setIndicator(resultSet.getString("indicator"));
                experience.setDn(resultSet.getString("dn"));
                experience.setOkpd(resultSet.getString("okpd"));
                result.add(experience);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
        log.trace("return getExperiences size=" + result.size());
        return result;
    }

    /**
     * Rewrites every listed experience row by id in one batch. Unlike the other methods, it lets a
     * SQLException propagate, and it does not commit.
     */
    public void updateExperience(List<Experience> experienceList, DpuConnection connection) throws SQLException {
        // The statement is prepared before the emptiness check, so the close at the end runs on
        // the normal path for a null or empty list too.
        PreparedStatement preparedStatement = connection.prepareStatement("UPDATE third_pu_experience SET start_date=?, end_date=?, activity_code=?, indicator=?, dn=?,okpd=? WHERE ID=?");
        if (CollectionUtils.isNotEmpty(experienceList)) {
            for (Experience experience : experienceList) {
                preparedStatement.setString(1, StringValidation.dateToString(experience.getStartDate()));
                preparedStatement.setString(2, StringValidation.dateToString(experience.getEndDate()));
                preparedStatement.setString(3, experience.getActivityCode());
                preparedStatement.setString(4, experience.getIndicator());
                preparedStatement.setString(5, experience.getDn());
                preparedStatement.setString(6, experience.getOkpd());
                // Rows are matched by id. An id that is not in the table updates nothing and
                // raises no error.
                preparedStatement.setInt(7, experience.getId());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
        }
        preparedStatement.close();
    }

    /**
     * Writes every Payments object of pu3 back to its row by id, one executeUpdate per month, then
     * commits. pu3.getPayments() must be non-null, or the loop throws NullPointerException.
     */
    private void updatePayments(PU3 pu3, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("UPDATE third_pu_payments SET min_wage_code=?, payment_sum=?, aid_sum=?, ins_accrued_contrib_worker=?,\nins_accrued_contrib_pension=?, ins_accrued_contrib_social=?, ins_paid_contrib_worker=?,\nins_paid_contrib_payer=?, ins_pay_percent_worker=?, ins_pay_percent_pension=?,\nins_pay_percent_social=?, insurance_fee_change_date=? WHERE id=?");
        for (Payments payments : pu3.getPayments()) {
            preparedStatement.setString(1, payments.getMinWageCode());
            preparedStatement.setBigDecimal(2, payments.getPaymentSum());
            preparedStatement.setBigDecimal(3, payments.getAidSum());
            preparedStatement.setBigDecimal(4, payments.getInsAccruedContribWorker());
            preparedStatement.setBigDecimal(5, payments.getInsAccruedContribPension());
            preparedStatement.setBigDecimal(6, payments.getInsAccruedContribSocial());
            preparedStatement.setBigDecimal(7, payments.getInsPaidContribWorker());
            preparedStatement.setBigDecimal(8, payments.getInsPaidContribPayer());
            preparedStatement.setBigDecimal(9, payments.getInsPayPercentWorker());
            preparedStatement.setBigDecimal(10, payments.getInsPayPercentPension());
            preparedStatement.setBigDecimal(11, payments.getInsPayPercentSocial());
            preparedStatement.setString(12, StringValidation.dateToString(payments.getInsuranceFeeCangeDate()));
            // A Payments whose id matches no row, such as the placeholder id 0 from a join with no
            // payments, updates zero rows without failing.
            preparedStatement.setInt(13, payments.getId());
            preparedStatement.executeUpdate();
        }
        // The commit here also makes the person row update from update durable, because it runs
        // earlier on the same statement sequence.
        connection.commit();
        try {
            preparedStatement.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds parameters 1 to 8 in the order shared by the INSERT in save and the SET list in
     * update; both statements must keep that column order.
     */
    private void setThirdPuData(PU3 pu3, PreparedStatement preparedStatement) throws SQLException {
        preparedStatement.setInt(1, pu3.getPackageId());
        preparedStatement.setString(2, pu3.getInsuranceNumber());
        preparedStatement.setString(3, pu3.getFirstName());
        preparedStatement.setString(4, pu3.getLastName());
        preparedStatement.setString(5, pu3.getMiddleName());
        preparedStatement.setString(6, pu3.getCategoryCode());
        // The order date passes through getDateOrNull and dateToString, so the column receives the
        // text dateToString produces rather than the raw field value.
        preparedStatement.setString(7, StringValidation.dateToString(StringValidation.getDateOrNull(pu3.getOrderDate())));
        preparedStatement.setString(8, pu3.getOrderNumber());
    }

    /**
     * Copies every person of package originalId, with its payments and experience rows, into
     * package data.getId(), then sets third_pu_original_id to each row's own id. Example: person 3
     * in package 10 becomes person 8 in package 20, first with original 3, then with original 8.
     */
    public void cloneData(AbstractPackage<PU3> data, Integer originalId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            connection.setAutoCommit(false);
            // The INSERT ... SELECT stores each source row's id in third_pu_original_id. The next
            // two steps use that value to find which new person each child belongs to.
            preparedStatement = connection.prepareStatement("insert into third_pu (package_id, insurance_number, first_name, last_name, middle_name,\n                      category_code, order_date, order_number, third_pu_original_id)\nselect ?, insurance_number, first_name, last_name, middle_name,\n              category_code, order_date, order_number,id\n              from third_pu where package_id =?");
            preparedStatement.setInt(1, data.getId());
            preparedStatement.setInt(2, originalId);
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.close();
            // Joins source payments to the new persons on t1.third_pu_id =
            // t2.third_pu_original_id. Each copy gets the new person id as third_pu_id and the
            // source person id as its original; for person 3 to 8, that is third_pu_id 8 and
            // original 3.
            preparedStatement = connection.prepareStatement("insert into third_pu_payments (month, min_wage_code, payment_sum, aid_sum,\n                               ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n                               ins_accrued_contrib_social, ins_paid_contrib_worker,\n                               ins_paid_contrib_payer, ins_pay_percent_worker,\n                               ins_pay_percent_pension, ins_pay_percent_social,\n                               insurance_fee_change_date, third_pu_id, third_pu_original_id)\n    select month, min_wage_code, payment_sum, aid_sum,\n    ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n    ins_accrued_contrib_social, ins_paid_contrib_worker,\n    ins_paid_contrib_payer, ins_pay_percent_worker,\n    ins_pay_percent_pension, ins_pay_percent_social,\n    insurance_fee_change_date, t2.id ,t2.third_pu_original_id\n    from third_pu_payments t1\n    left join third_pu t2 on t1.third_pu_id = t2.third_pu_original_id  WHERE t2.package_id=?");
            preparedStatement.setInt(1, data.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.close();
            // Same join for experience. The copy keeps the source row's own third_pu_original_id,
            // which matches the source person id when earlier clones have already aligned it.
            preparedStatement = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd,\n                                 third_pu_id, third_pu_original_id)\n    select start_date, end_date, activity_code, indicator, dn, okpd,t2.id ,t1.third_pu_original_id from third_pu_experience t1\n    left join third_pu t2 on t1.third_pu_id = t2.third_pu_original_id WHERE t2.package_id=?");
            preparedStatement.setInt(1, data.getId());
            preparedStatement.executeUpdate();
            // Each step commits separately, so the rollback in the catch only undoes the step that
            // failed, and earlier copies stay.
            connection.commit();
            // copies now point to their own rows as originals
            preparedStatement.close();
            // These three updates carry no package filter, so they align every row in each table
            // whose ids differ, not only the rows just copied. getPackage's join on
            // tpe.third_pu_original_id = third_pu.id relies on this alignment.
            preparedStatement = connection.prepareStatement("update third_pu_experience\nset third_pu_original_id = third_pu_id WHERE third_pu_id<>third_pu_original_id");
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.close();
            preparedStatement = connection.prepareStatement("update third_pu_payments\nset third_pu_original_id = third_pu_id WHERE third_pu_id<>third_pu_original_id");
            preparedStatement.executeUpdate();
            connection.commit();
            preparedStatement.close();
            preparedStatement = connection.prepareStatement("update third_pu\nset third_pu_original_id = id WHERE id <>third_pu_original_id");
            preparedStatement.executeUpdate();
            connection.commit();

        } catch (SQLException e) {
            // The rollback covers only work since the last commit, which is at most the current
            // step.
            try {
                connection.rollback();
            } catch (SQLException throwables) {
                log.error(e.getMessage(), throwables);
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Inserts imported persons with their experience and payments, keeping the ids carried by the
     * objects rather than generating new ones. Everything runs in one transaction that is
     * committed at the end or rolled back on a SQLException.
     */
    public void importData(List<PU3> importedData) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement thirdPuStmt = null;
        PreparedStatement thirdPuPayStmt = null;
        PreparedStatement thirdPuExpStmt = null;
        try {
            // batchSize counts statements added to all three batches together, not persons.
            connection.setAutoCommit(false);
            int batchSize = 0;
            thirdPuPayStmt = connection.prepareStatement("insert into third_pu_payments (month, min_wage_code, payment_sum, aid_sum,\n                               ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n                               ins_accrued_contrib_social, ins_paid_contrib_worker,\n                               ins_paid_contrib_payer, ins_pay_percent_worker,\n                               ins_pay_percent_pension, ins_pay_percent_social,\n                               insurance_fee_change_date, third_pu_id,\n                               third_pu_original_id,id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)");
            // The id is given explicitly and also written to third_pu_original_id, so imported
            // rows start already aligned, as cloneData's final updates would leave them.
            thirdPuStmt = connection.prepareStatement("insert into third_pu (package_id, insurance_number, first_name, last_name, middle_name,\n                      category_code, order_date, order_number, third_pu_original_id,id) values (?,?,?,?,?,?,?,?,?,?)");
            thirdPuExpStmt = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd,\n                                 third_pu_id, third_pu_original_id,id)  VALUES(?,?,?,?,?,?,?,?,?)");
            for (PU3 pu3 : importedData) {
                thirdPuStmt.setInt(1, pu3.getPackageId());
                thirdPuStmt.setString(2, pu3.getInsuranceNumber());
                thirdPuStmt.setString(3, pu3.getFirstName());
                thirdPuStmt.setString(4, pu3.getLastName());
                thirdPuStmt.setString(5, pu3.getMiddleName());
                thirdPuStmt.setString(6, pu3.getCategoryCode());
                // The order date is bound as the raw string, without the getDateOrNull and
                // dateToString round trip that setThirdPuData applies.
                thirdPuStmt.setString(7, pu3.getOrderDate());
                thirdPuStmt.setString(8, pu3.getOrderNumber());
                thirdPuStmt.setInt(9, pu3.getId());
                thirdPuStmt.setInt(10, pu3.getId());
                batchSize++;
                thirdPuStmt.addBatch();

                // pu3.getExperience() and pu3.getPayments() must be non-null here, or the loop
                // throws NullPointerException.
                for (Experience experience : pu3.getExperience()) {
                    thirdPuExpStmt.setString(1, StringValidation.dateToString(experience.getStartDate()));
                    thirdPuExpStmt.setString(2, StringValidation.dateToString(experience.getEndDate()));
                    thirdPuExpStmt.setString(3, experience.getActivityCode());
                    thirdPuExpStmt.setString(4, experience.getIndicator());
                    thirdPuExpStmt.setString(5, experience.getDn());
                    thirdPuExpStmt.setString(6, experience.getOkpd());
                    // Both link columns take the person id, matching what createExperience writes.
                    thirdPuExpStmt.setInt(7, pu3.getId());
                    thirdPuExpStmt.setInt(8, pu3.getId());
                    thirdPuExpStmt.setInt(9, experience.getId());
                    batchSize++;
                    thirdPuExpStmt.addBatch();
                }

                for (Payments payments : pu3.getPayments()) {
                    thirdPuPayStmt.setInt(1, payments.getMonth());
                    thirdPuPayStmt.setString(2, payments.getMinWageCode());
                    thirdPuPayStmt.setBigDecimal(3, payments.getPaymentSum());
                    thirdPuPayStmt.setBigDecimal(4, payments.getAidSum());
                    thirdPuPayStmt.setBigDecimal(5, payments.getInsAccruedContribWorker());
                    thirdPuPayStmt.setBigDecimal(6, payments.getInsAccruedContribPension());
                    thirdPuPayStmt.setBigDecimal(7, payments.getInsAccruedContribSocial());
                    thirdPuPayStmt.setBigDecimal(8, payments.getInsPaidContribWorker());
                    thirdPuPayStmt.setBigDecimal(9, payments.getInsPaidContribPayer());
                    thirdPuPayStmt.setBigDecimal(10, payments.getInsPayPercentWorker());
                    thirdPuPayStmt.setBigDecimal(11, payments.getInsPayPercentPension());
                    thirdPuPayStmt.setBigDecimal(12, payments.getInsPayPercentSocial());
                    thirdPuPayStmt.setString(13, StringValidation.dateToString(payments.getInsuranceFeeCangeDate()));
                    thirdPuPayStmt.setInt(14, pu3.getId());
                    thirdPuPayStmt.setInt(15, pu3.getId());
                    thirdPuPayStmt.setInt(16, payments.getId());
                    thirdPuPayStmt.addBatch();

                    batchSize++;
                }
                // The check runs once per person, so a flush can exceed 1000. Example: a person
                // with 12 payments and 2 periods adds 15, so after 67 persons the count is 1005
                // and all three batches run.
                if (batchSize >= 1000) {
                    batchSize = 0;
                    // Person rows are sent before their experience and payments rows, so parents
                    // exist when the children are inserted.
                    thirdPuStmt.executeBatch();
                    thirdPuExpStmt.executeBatch();
                    thirdPuPayStmt.executeBatch();
                }
            }
            thirdPuStmt.executeBatch();
            thirdPuExpStmt.executeBatch();
            thirdPuPayStmt.executeBatch();
            // Nothing is durable before this commit, even after intermediate flushes.
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (Exception ignored) {
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Auto-commit is switched back on in every case. The other batch methods here
                // leave it off.
                connection.setAutoCommit(true);
            } catch (Exception ignored) {
            }
            try {
                if (thirdPuPayStmt != null) thirdPuPayStmt.close();
            } catch (Exception ignore) {
            }
            try {
                if (thirdPuStmt != null) thirdPuStmt.close();
            } catch (Exception ignore) {
            }
            try {
                if (thirdPuExpStmt != null) thirdPuExpStmt.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Loads one person with its payments and experience rows using the same joined query as
     * getPackage, filtered by id. Returns null when no row matches or when an error occurs.
     */
    public PU3 findById(int id) {
        PU3 pu3 = null;
        PreparedStatement preparedStatement = null;
        try {
            // DataSource.prepare receives the SQL together with the id for the single placeholder.
            preparedStatement = DataSource.getInstance().prepare("SELECT third_pu.id                     AS \"third_pu.id\",\n       third_pu.package_id             AS \"third_pu.package_id\",\n       third_pu.insurance_number       AS \"third_pu.insurance_number\",\n       third_pu.first_name             AS \"third_pu.first_name\",\n       third_pu.last_name              AS \"third_pu.last_name\",\n       third_pu.middle_name            AS \"third_pu.middle_name\",\n       third_pu.category_code          AS \"third_pu.category_code\",\n       third_pu.order_date             AS \"third_pu.order_date\",\n       third_pu.order_number           AS \"third_pu.order_number\",\n       third_pu.third_pu_original_id   AS \"third_pu.third_pu_original_id\",\n       tpp.id                          AS \"tpp.id\",\n       tpp.month                       AS \"tpp.month\",\n       tpp.min_wage_code               AS \"tpp.min_wage_code\",\n       tpp.payment_sum                 AS \"tpp.payment_sum\",\n       tpp.aid_sum                     AS \"tpp.aid_sum\",\n       tpp.ins_accrued_contrib_worker  AS \"tpp.ins_accrued_contrib_worker\",\n       tpp.ins_accrued_contrib_pension AS \"tpp.ins_accrued_contrib_pension\",\n       tpp.ins_accrued_contrib_social  AS \"tpp.ins_accrued_contrib_social\",\n       tpp.ins_paid_contrib_worker     AS \"tpp.ins_paid_contrib_worker\",\n       tpp.ins_paid_contrib_payer      AS \"tpp.ins_paid_contrib_payer\",\n       tpp.ins_pay_percent_worker      AS \"tpp.ins_pay_percent_worker\",\n       tpp.ins_pay_percent_pension     AS \"tpp.ins_pay_percent_pension\",\n       tpp.ins_pay_percent_social      AS \"tpp.ins_pay_percent_social\",\n       tpp.insurance_fee_change_date   AS \"tpp.insurance_fee_change_date\",\n       tpp.third_pu_id                 AS \"tpp.third_pu_id\",\n       tpp.third_pu_original_id        AS \"tpp.third_pu_original_id\",\n       tpe.id                          AS \"tpe.id\",\n       tpe.start_date                  AS \"tpe.start_date\",\n       tpe.end_date                    AS \"tpe.end_date\",\n       tpe.activity_code               AS \"tpe.activity_code\",\n       tpe.indicator                   AS \"tpe.indicator\",\n       tpe.dn                          AS \"tpe.dn\",\n       tpe.okpd                        AS \"tpe.okpd\",\n       tpe.third_pu_id                 AS \"tpe.third_pu_id\",\n       tpe.third_pu_original_id        AS \"tpe.third_pu_original_id\"\nFROM third_pu\n         left join third_pu_payments tpp on third_pu.id = tpp.third_pu_id\n         left join third_pu_experience tpe on third_pu.id = tpe.third_pu_original_id\nWHERE third_pu.id =?", id);
            ResultSet resultSet = preparedStatement.executeQuery();
            Map<Integer, Payments> paymentsData = new LinkedHashMap<>();
            Map<Integer, Experience> experienceData = new LinkedHashMap<>();
            // Every joined row rebuilds pu3; the last one is kept, and it carries the same person
            // columns as the rest.
            while (resultSet.next()) {
                pu3 = new PU3();
                pu3.setId(resultSet.getInt("third_pu.id"));
                pu3.setPackageId(resultSet.getInt("third_pu.package_id"));
                pu3.setOrderNumber(resultSet.getString("third_pu.order_number"));
                pu3.setOrderDate(resultSet.getString("third_pu.order_date"));
                pu3.setCategoryCode(resultSet.getString("third_pu.category_code"));
                pu3.setFirstName(resultSet.getString("third_pu.first_name"));
                pu3.setLastName(resultSet.getString("third_pu.last_name"));
                pu3.setMiddleName(resultSet.getString("third_pu.middle_name"));
                pu3.setInsuranceNumber(resultSet.getString("third_pu.insurance_number"));
                Payments payments = new Payments();
                payments.setId(resultSet.getInt("tpp.id"));
                payments.setMonth(resultSet.getInt("tpp.month"));
                payments.setAidSum(resultSet.getBigDecimal("tpp.aid_sum"));
                payments.setMinWageCode(resultSet.getString("tpp.min_wage_code"));
                payments.setInsAccruedContribPension(resultSet.getBigDecimal("tpp.ins_accrued_contrib_pension"));
                payments.setInsAccruedContribSocial(resultSet.getBigDecimal("tpp.ins_accrued_contrib_social"));
                payments.setInsAccruedContribWorker(resultSet.getBigDecimal("tpp.ins_accrued_contrib_worker"));
                payments.setInsPaidContribPayer(resultSet.getBigDecimal("tpp.ins_paid_contrib_payer"));
                payments.setInsPaidContribWorker(resultSet.getBigDecimal("tpp.ins_paid_contrib_worker"));
                payments.setInsPayPercentPension(resultSet.getBigDecimal("tpp.ins_pay_percent_pension"));
                payments.setInsPayPercentSocial(resultSet.getBigDecimal("tpp.ins_pay_percent_social"));
                payments.setInsPayPercentWorker(resultSet.getBigDecimal("tpp.ins_pay_percent_worker"));
                payments.setPaymentSum(resultSet.getBigDecimal("tpp.payment_sum"));
                payments.setThirdPuId(resultSet.getInt("tpp.third_pu_id"));
                payments.setInsuranceFeeCangeDate(StringValidation.getDateOrNull(resultSet.getString("tpp.insurance_fee_change_date")));
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("tpe.activity_code"));
                experience.setEndDate(StringValidation.getLocalDateOrNull(resultSet.getString("tpe.end_date")));
                experience.setStartDate(StringValidation.getLocalDateOrNull(resultSet.getString("tpe.start_date")));
                experience.setId(resultSet.getInt("tpe.id"));
                experience.setIndicator(resultSet.getString("tpe.indicator"));
                experience.setDn(resultSet.getString("tpe.dn"));
                experience.setOkpd(resultSet.getString("tpe.okpd"));
                experience.setThirdPuId(resultSet.getInt("tpe.third_pu_id"));
                // Unlike getPackage, a child is stored only when its joined id is not SQL NULL. A
                // person without payments or periods therefore gets empty lists instead of a
                // placeholder with id 0.
                if (resultSet.getObject("tpp.id") != null)
                    paymentsData.put(payments.getId(), payments);
                if (resultSet.getObject("tpe.id") != null)
                    experienceData.put(experience.getId(), experience);
            }
            if (pu3 != null) {
                pu3.setPayments(new ArrayList<>(paymentsData.values()));
                // Lists keep first-seen order from the joined rows; experience is not sorted by
                // start date here, unlike getPackage.
                pu3.setExperience(new ArrayList<>(experienceData.values()));
            }
        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
            try {
                // Commits on the shared connection after the read, ignoring any error, as
                // getPackage does.
                DataSource.getInstance().getConnection().commit();
            } catch (Exception ignored) {
            }
        }
        return pu3;
    }

}
