/*
 * Persists PU3 records in the third_pu table together with their monthly payment rows
 * (third_pu_payments) and experience rows (third_pu_experience) over JDBC. Connections come from
 * the DataSource singleton, and commits are issued explicitly, often after single steps rather
 * than once per operation. save inserts a header plus twelve empty month rows, update rewrites the
 * header and payments and then reconciles experiences by id, and getPackage and findById rebuild
 * object graphs from one left-join query. cloneData copies one package's records into another, and
 * importData bulk-inserts records whose ids are already set.
 */
package by.telvavan.dpu.database.repository.pack.pu3;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no fields beyond the logger, so all coordination between methods goes through the
 * connection that DataSource hands out and through the PU3, Payments, Money and Experience objects
 * passed in.
 */
public class PU3Repository {

    private static final Logger log = LoggerFactory.getLogger(PU3Repository.class);

    /**
     * Writes the header row by id, then the payment rows, then makes the stored experiences match
     * pu3.getExperience(). SQL errors are logged and shown in an error dialog, with no rollback
     * issued here. pu3 is returned in either case, changed only by the ids given to newly inserted
     * experiences.
     */
    public PU3 update(PU3 pu3) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                     "UPDATE third_pu " +
                             "SET package_id=?," +
                             "insurance_number=?," +
                             "first_name=?," +
                             "last_name=?," +
                             "middle_name=?," +
                             "category_code=?," +
                             "order_date=?," +
                             "order_number=?," +
                             "year=?," +
                             "quarter=?," +
                             "type=? " +
                             "WHERE id=?")) {
            // setThirdPuData binds positions 1 to 11 in the same order as this SET list, which
            // leaves position 12 for the WHERE id.
            setThirdPuData(pu3, preparedStatement);
            preparedStatement.setInt(12, pu3.getId());
            preparedStatement.executeUpdate();
            // updatePayments commits this same connection at its end, so the header and payment
            // changes are already committed before any experience statement runs, and a later
            // failure does not undo them.
            updatePayments(pu3, connection);
            List<Experience> experiences = pu3.getExperience();
            // CollectionUtils.isEmpty is true for both null and an empty list; either way every
            // experience row whose third_pu_id is this record's id is deleted.
            if (CollectionUtils.isEmpty(experiences)) {
                try (PreparedStatement deleteAllStatement = connection.prepareStatement(
                        "DELETE FROM third_pu_experience WHERE third_pu_id=?")) {
                    deleteAllStatement.setInt(1, pu3.getId());
                    deleteAllStatement.executeUpdate();
                }
            } else {
                // Ids currently stored for this record, read through getExperiences by
                // third_pu_id. If that read fails before any row, it returns an empty list, and
                // then every incoming experience is treated as new and inserted.
                List<Integer> oldExperinceIdList = getExperienceIdList(getExperiences(pu3.getId()));
                // Example: stored ids [5, 7] and incoming experiences with id 5 and an id not
                // stored; 5 is updated in place, the other is inserted and receives its generated
                // id from createExperience.
                updateCurrentExp(pu3, experiences, oldExperinceIdList);
                // Must run after updateCurrentExp: it shrinks oldExperinceIdList in place to the
                // ids absent from the incoming list, and the contains check above needs the full
                // list. With stored [5, 7] and incoming [5, 9], id 7 is deleted.
                deleteOldExp(connection, experiences, oldExperinceIdList);
            }
            // Commits the experience deletions made on this connection; inserts and updates go
            // through createExperience and updateExperience, which fetch a connection from
            // DataSource themselves.
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
        }
        return pu3;
    }

    /**
     * Deletes stored experience rows that the caller no longer lists. removeAll mutates the
     * caller's list, so afterwards oldExperinceIdList holds only the ids being deleted. When
     * nothing remains, no statement is prepared.
     */
    private void deleteOldExp(DpuConnection connection,
                              List<Experience> experiences,
                              List<Integer> oldExperinceIdList) throws SQLException {
        List<Integer> experinceIdList = getExperienceIdList(experiences);
        oldExperinceIdList.removeAll(experinceIdList);
        if (CollectionUtils.isNotEmpty(oldExperinceIdList)) {
            try (PreparedStatement deleteStatement = connection.prepareStatement(
                    "DELETE FROM third_pu_experience WHERE ID=?")) {
                // All deletions reach the database in one batch, one entry per stale id.
                for (Integer id : oldExperinceIdList) {
                    deleteStatement.setInt(1, id);
                    deleteStatement.addBatch();
                }
                deleteStatement.executeBatch();
            }
        }
    }

    /**
     * Splits incoming experiences by id: an id found among the stored ones is updated, and any
     * other id leads to an insert under pu3's id. createExperience commits each insert itself,
     * while updateExperience issues no commit.
     */
    private void updateCurrentExp(PU3 pu3, List<Experience> experiences, List<Integer> oldExperinceIdList) {
        experiences.forEach((exp) -> {
            if (oldExperinceIdList.contains(exp.getId())) {
                updateExperience(exp);
            } else {
                createExperience(exp, pu3.getId());
            }
        });
    }

    /**
     * Keeps list order and duplicates; the callers compare these Integer ids with equals through
     * contains and removeAll.
     */
    private List<Integer> getExperienceIdList(List<Experience> experiences) {
        return experiences.stream()
                .map(Experience::getId)
                .collect(Collectors.toList());
    }

    /**
     * Inserts a new header row, adds twelve empty month payment rows, reloads those rows into pu3
     * and commits. The generated id is written into pu3 before the payments are created, because
     * they are keyed by it.
     */
    public PU3 save(PU3 pu3) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        // Declared outside the try so the finally block can close it; it stays null when
        // prepareStatement itself fails.
        PreparedStatement preparedStatement = null;
        try {
            // id is not in the column list, so the database assigns it; RETURN_GENERATED_KEYS
            // makes that value readable just below.
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu " +
                    "(package_id," +
                    "insurance_number," +
                    "first_name," +
                    "last_name," +
                    "middle_name," +
                    "category_code," +
                    "order_date," +
                    "order_number," +
                    "year," +
                    "quarter," +
                    "type)" +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            setThirdPuData(pu3, preparedStatement);
            preparedStatement.executeUpdate();
            // The generated-keys result holds the new header id in its first column; rs.next()
            // moves onto that single row.
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            pu3.setId(rs.getInt(1));
            // Creates rows for months 1 to 12 that carry only month and third_pu_id; a
            // non-duplicate error thrown there ends up in the catch below.
            createPayments(pu3);
            // Replaces pu3's payments with the rows just inserted, grouped by month, so the caller
            // holds their generated ids; payment values pu3 carried before are not written.
            pu3.setPayments(getPayments(pu3.getId()));
            // Commit only after the header, the payments and the reload have all succeeded.
            connection.commit();
            log.trace("save PU3 successfully. id={}", pu3.getId());
        } catch (Exception e) {
            // A message with this prefix is the PostgreSQL unique-violation text. The third_pu id
            // sequence is resynchronised and the whole save is called again, with no retry limit.
            // Any other error is logged and rolled back, and pu3 is returned as far as it got.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu");
                return save(pu3);
            }
            log.error("Error save PU3", e);
            try {
                connection.rollback();
            } catch (SQLException ex) {
                log.error(ex.getMessage(), ex);
            }
        } finally {
            // On the retry path the recursive save runs first, and this finally then closes the
            // first attempt's statement.
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return pu3;
    }

    /**
     * Loads every record of a package with its payments and experiences from one query. Both child
     * tables are left-joined, so each header row repeats once per payment-experience pair: a
     * record with 12 payments and 3 joined experiences yields 36 rows, which the maps below reduce
     * to one PU3, 12 Money and 3 Experience objects. Returns an empty list if the query fails.
     */
    public List<PU3> getPackage(Integer packId) {
        List<PU3> result = new ArrayList<>();

        try (PreparedStatement preparedStatement = DataSource
                .getInstance()
                .getConnection()
                .prepareStatement("" +
                        "SELECT third_pu.id                     AS \"third_pu.id\",\n" +
                        "       third_pu.package_id             AS \"third_pu.package_id\",\n" +
                        "       third_pu.insurance_number       AS \"third_pu.insurance_number\",\n" +
                        "       third_pu.first_name             AS \"third_pu.first_name\",\n" +
                        "       third_pu.last_name              AS \"third_pu.last_name\",\n" +
                        "       third_pu.middle_name            AS \"third_pu.middle_name\",\n" +
                        "       third_pu.category_code          AS \"third_pu.category_code\",\n" +
                        "       third_pu.order_date             AS \"third_pu.order_date\",\n" +
                        "       third_pu.order_number           AS \"third_pu.order_number\",\n" +
                        "       third_pu.third_pu_original_id   AS \"third_pu.third_pu_original_id\",\n" +
                        "       third_pu.year                   AS \"third_pu.year\",\n" +
                        "       third_pu.quarter                AS \"third_pu.quarter\",\n" +
                        "       third_pu.type                   AS \"third_pu.type\",\n" +
                        "       tpp.id                          AS \"tpp.id\",\n" +
                        "       tpp.month                       AS \"tpp.month\",\n" +
                        "       tpp.min_wage_code               AS \"tpp.min_wage_code\",\n" +
                        "       tpp.payment_sum                 AS \"tpp.payment_sum\",\n" +
                        "       tpp.ins_non_deductible_sum      AS \"tpp.ins_non_deductible_sum\",\n" +
                        "       tpp.day_downtime_sum            AS \"tpp.day_downtime_sum\",\n" +
                        "       tpp.partially_vacation_sum      AS \"tpp.partially_vacation_sum\",\n" +
                        "       tpp.correctional_labor_sum      AS \"tpp.correctional_labor_sum\",\n" +
                        "       tpp.aid_sum                     AS \"tpp.aid_sum\",\n" +
                        "       tpp.maternity_sum               AS \"tpp.maternity_sum\",\n" +
                        "       tpp.additional_day_sum          AS \"tpp.additional_day_sum\",\n" +
                        "       tpp.ins_accrued_contrib_worker  AS \"tpp.ins_accrued_contrib_worker\",\n" +
                        "       tpp.ins_accrued_contrib_pension AS \"tpp.ins_accrued_contrib_pension\",\n" +
                        "       tpp.ins_accrued_contrib_social  AS \"tpp.ins_accrued_contrib_social\",\n" +
                        "       tpp.ins_paid_contrib_worker     AS \"tpp.ins_paid_contrib_worker\",\n" +
                        "       tpp.ins_paid_contrib_payer      AS \"tpp.ins_paid_contrib_payer\",\n" +
                        "       tpp.ins_pay_percent_worker      AS \"tpp.ins_pay_percent_worker\",\n" +
                        "       tpp.ins_pay_percent_pension     AS \"tpp.ins_pay_percent_pension\",\n" +
                        "       tpp.ins_pay_percent_social      AS \"tpp.ins_pay_percent_social\",\n" +
                        "       tpp.insurance_fee_change_date   AS \"tpp.insurance_fee_change_date\",\n" +
                        "       tpp.third_pu_id                 AS \"tpp.third_pu_id\",\n" +
                        "       tpp.third_pu_original_id        AS \"tpp.third_pu_original_id\",\n" +
                        "       tpe.id                          AS \"tpe.id\",\n" +
                        "       tpe.start_date                  AS \"tpe.start_date\",\n" +
                        "       tpe.end_date                    AS \"tpe.end_date\",\n" +
                        "       tpe.activity_code               AS \"tpe.activity_code\",\n" +
                        "       tpe.indicator                   AS \"tpe.indicator\",\n" +
                        "       tpe.dn                          AS \"tpe.dn\",\n" +
                        "       tpe.okpd                        AS \"tpe.okpd\",\n" +
                        "       tpe.third_pu_id                 AS \"tpe.third_pu_id\",\n" +
                        "       tpe.third_pu_original_id        AS \"tpe.third_pu_original_id\"\n" +
                        "FROM third_pu\n" +
                        "         left join third_pu_payments tpp on third_pu.id = tpp.third_pu_id\n" +
                        "         left join third_pu_experience tpe on third_pu.id = tpe.third_pu_original_id\n" +
                        "WHERE package_id = ? order by last_name")) {
            // The package id is the only bind parameter; rows come back ordered by last_name.
            preparedStatement.setInt(1, packId);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Money and Experience are keyed by their own ids, so repeats from the join collapse
            // into one entry, and LinkedHashMap keeps the first-seen order.
            Map<Integer, Money> paymentsData = new LinkedHashMap<>();
            Map<Integer, Experience> experienceData = new LinkedHashMap<>();
            // Keyed by header id; order follows the last_name order of the query, and a later row
            // for the same id replaces the earlier identical copy without moving its position.
            Map<Integer, PU3> thirdPuData = new LinkedHashMap<>();
            while (resultSet.next()) {
                // A fresh PU3 is built for every joined row even when the header repeats; one per
                // id survives in thirdPuData.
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
                pu3.setYear(resultSet.getString("third_pu.year"));
                pu3.setQuarter(resultSet.getString("third_pu.quarter"));
                pu3.setTypeDoc(PackageSubtype.getByName(resultSet.getString("third_pu.type")));
                // Fields map to columns exactly as in getPayments and findById: soc1 from aid_sum,
                // vip from payment_sum, vip2 to vip5 from the non-deductible, downtime,
                // partial-vacation and correctional-labor sums, and the vzn, pay and tar fields
                // from the accrued, paid and percent columns. savePayments, updatePayments and
                // importData write the same fields back to the same columns.
                Money money = new Money();
                // When a record has no payment rows, the left join yields NULL here and JDBC
                // getInt returns 0, so a placeholder Money with id 0 and thirdPuId 0 is stored
                // under key 0.
                money.setId(resultSet.getInt("tpp.id"));
                money.setMonth(resultSet.getInt("tpp.month"));
                money.setSoc1(resultSet.getBigDecimal("tpp.aid_sum"));
                money.setMinzp(resultSet.getString("tpp.min_wage_code"));
                money.setVip2(resultSet.getBigDecimal("tpp.ins_non_deductible_sum"));
                money.setVip3(resultSet.getBigDecimal("tpp.day_downtime_sum"));
                money.setVip4(resultSet.getBigDecimal("tpp.partially_vacation_sum"));
                money.setVip5(resultSet.getBigDecimal("tpp.correctional_labor_sum"));
                money.setSoc2(resultSet.getBigDecimal("tpp.maternity_sum"));
                money.setSoc3(resultSet.getBigDecimal("tpp.additional_day_sum"));
                money.setVznp(resultSet.getBigDecimal("tpp.ins_accrued_contrib_pension"));
                money.setVzns(resultSet.getBigDecimal("tpp.ins_accrued_contrib_social"));
                money.setVznw(resultSet.getBigDecimal("tpp.ins_accrued_contrib_worker"));
                money.setPayp(resultSet.getBigDecimal("tpp.ins_paid_contrib_payer"));
                money.setPayw(resultSet.getBigDecimal("tpp.ins_paid_contrib_worker"));
                money.setTarp(resultSet.getBigDecimal("tpp.ins_pay_percent_pension"));
                money.setTars(resultSet.getBigDecimal("tpp.ins_pay_percent_social"));
                money.setTarw(resultSet.getBigDecimal("tpp.ins_pay_percent_worker"));
                money.setVip(resultSet.getBigDecimal("tpp.payment_sum"));
                money.setThirdPuId(resultSet.getInt("tpp.third_pu_id"));
                money.setDtar(resultSet.getString("tpp.insurance_fee_change_date"));
                // Likewise, a record without joined experience rows produces an Experience with id
                // 0 and thirdPuId 0 under key 0.
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("tpe.activity_code"));
                experience.setEndDate(resultSet.getString("tpe.end_date"));
                experience.setStartDate(resultSet.getString("tpe.start_date"));
                experience.setId(resultSet.getInt("tpe.id"));
                experience.setIndicator(resultSet.getString("tpe.indicator"));
                experience.setDn(resultSet.getString("tpe.dn"));
                experience.setOkpd(resultSet.getString("tpe.okpd"));
                // This is tpe.third_pu_id, while the join matched on tpe.third_pu_original_id; the
                // grouping below attaches experiences by this column, so a joined row is kept only
                // where its third_pu_id also equals the record's id.
                experience.setThirdPuId(resultSet.getInt("tpe.third_pu_id"));

                paymentsData.put(money.getId(), money);
                experienceData.put(experience.getId(), experience);
                thirdPuData.put(pu3.getId(), pu3);
            }
            // Each header picks its payments and experiences from the shared maps by thirdPuId.
            // Placeholders under key 0 carry thirdPuId 0 and so match no record unless one has id
            // 0.
            thirdPuData.values().forEach(thirdPu -> {
                List<Money> moneyList = paymentsData.values().stream().filter(money -> thirdPu.getId().equals(money.getThirdPuId())).collect(Collectors.toList());
                thirdPu.setPayments(createPaymentList(moneyList));
                // Sorts by the start date strings in reverse String.compareTo order, so the string
                // that compares greatest comes first; an experience with a null start date is
                // placed ahead of dated ones.
                thirdPu.setExperience(experienceData.values().stream().filter(experience -> thirdPu.getId().equals(experience.getThirdPuId())).sorted((o1, o2) -> o1.getStartDate() == null ? -1 : o2.getStartDate() == null ? 1 : o2.getStartDate().compareTo(o1.getStartDate())).collect(Collectors.toList()));
            });
            // Copies the headers out in map order, that is, by first appearance in the
            // last_name-sorted result.
            result = new ArrayList<>(thirdPuData.values());
            log.trace("ThirdPu packId: {}, size: {}", packId, result.size());
        } catch (SQLException e) {
            // On failure result is still the empty list from the start, since it is replaced only
            // after every row has been processed.
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Commit after the read on the DataSource connection; a failure here is only
                // logged and does not change the returned list.
                DataSource.getInstance().getConnection().commit();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

        }
        return result;
    }

    /**
     * Groups Money rows by month into one Payments each: Money for months [1, 1, 2] give two
     * Payments, the first holding two Money. Collectors.groupingBy gives no guaranteed order of
     * the months.
     */
    private List<Payments> createPaymentList(List<Money> moneyList) {
        Map<Integer, List<Money>> monthMoneyMap = moneyList.stream()
                .collect(Collectors.groupingBy(Money::getMonth));
        return monthMoneyMap.values().stream()
                .map(this::createPaymentsByMoneyList)
                .collect(Collectors.toList());
    }

    /**
     * The Payments header fields (id, month, thirdPuId, minzp, soc1 to soc3) are copied from the
     * first Money of its group, while every Money stays in the list. groupingBy never yields an
     * empty group, so an empty list can come only from another caller and gives a Payments holding
     * just that empty list.
     */
    private Payments createPaymentsByMoneyList(List<Money> moneyList) {
        Payments payments = new Payments();
        payments.setMoney(moneyList);
        if (moneyList.size() > 0) {
            Money money = moneyList.get(0);
            payments.setId(money.getId());
            payments.setMonth(money.getMonth());
            payments.setThirdPuId(money.getThirdPuId());
            payments.setMinzp(money.getMinzp());
            payments.setSoc1(money.getSoc1());
            payments.setSoc2(money.getSoc2());
            payments.setSoc3(money.getSoc3());
        }
        return payments;
    }

    /**
     * Inserts one experience for the given record, writes the generated id into it and commits at
     * once. On a duplicate-key error the experience sequence is resynchronised and the insert
     * retried with no limit; any other error is logged and the experience comes back with its id
     * unchanged.
     */
    public Experience createExperience(Experience experience, Integer thirdPuId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd," +
                "third_pu_original_id," +
                "third_pu_id )\n" +
                "values (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setString(1, experience.getStartDate());
            preparedStatement.setString(2, experience.getEndDate());
            // The activity code is written from getActivityCodeEx().getValue(), whereas the
            // readers set it back with setActivityCode from the stored string; getActivityCodeEx()
            // must not be null here.
            preparedStatement.setString(3, experience.getActivityCodeEx().getValue());
            preparedStatement.setString(4, experience.getIndicator());
            preparedStatement.setString(5, experience.getDn());
            preparedStatement.setString(6, experience.getOkpd());
            // Both link columns get the record id: delete and getExperiences select by
            // third_pu_id, while the joins in getPackage and findById match on
            // third_pu_original_id.
            preparedStatement.setInt(7, thirdPuId);
            preparedStatement.setInt(8, thirdPuId);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            experience.setId(rs.getInt(1));
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_experience");
                return createExperience(experience, thirdPuId);
            }
        }
        return experience;
    }

    /**
     * Adds one blank payment row per month for a newly saved record. It issues no commit of its
     * own; save commits after reloading the rows.
     */
    private void createPayments(PU3 pu3) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu_payments (month,third_pu_id) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);
            // Runs for i = 1 through 12 with one executeUpdate each, giving twelve rows on an
            // uninterrupted pass.
            for (int i = 1; i < 13; i++) {
                preparedStatement.setInt(1, i);
                preparedStatement.setInt(2, pu3.getId());
                preparedStatement.executeUpdate();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On a duplicate key the payments sequence is resynchronised and the loop restarts
            // from month 1. Other errors are passed on to save, which rolls the record back.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_payments");
                createPayments(pu3);
            } else {
                throw e;
            }
        } finally {
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts one fully filled payment row for money.getThirdPuId(), writes the generated id back
     * into money and commits. Duplicate-key errors resynchronise the payments sequence and retry;
     * other errors are only logged, leaving money's id as it was.
     */
    public void savePayments(Money money) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("insert into third_pu_payments (month, min_wage_code, payment_sum, ins_non_deductible_sum, day_downtime_sum, partially_vacation_sum, correctional_labor_sum, aid_sum,\n" +
                    "                               maternity_sum, additional_day_sum, \n" +
                    "                               ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n" +
                    "                               ins_accrued_contrib_social, ins_paid_contrib_worker,\n" +
                    "                               ins_paid_contrib_payer, ins_pay_percent_worker,\n" +
                    "                               ins_pay_percent_pension, ins_pay_percent_social,\n" +
                    "                               insurance_fee_change_date, third_pu_id,\n" +
                    "                               third_pu_original_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

            // Bind order follows the column list: 1 month, 2 min_wage_code, 3 payment_sum from
            // vip, 4 to 7 the vip2 to vip5 sums, 8 to 10 soc1 to soc3, then the accrued, paid and
            // percent groups, the fee change date and the two link columns.
            preparedStatement.setInt(1, money.getMonth());
            preparedStatement.setString(2, money.getMinzp());
            preparedStatement.setBigDecimal(3, money.getVip());
            preparedStatement.setBigDecimal(4, money.getVip2());
            preparedStatement.setBigDecimal(5, money.getVip3());
            preparedStatement.setBigDecimal(6, money.getVip4());
            preparedStatement.setBigDecimal(7, money.getVip5());
            preparedStatement.setBigDecimal(8, money.getSoc1());
            preparedStatement.setBigDecimal(9, money.getSoc2());
            preparedStatement.setBigDecimal(10, money.getSoc3());
            preparedStatement.setBigDecimal(11, money.getVznw());
            preparedStatement.setBigDecimal(12, money.getVznp());
            preparedStatement.setBigDecimal(13, money.getVzns());
            preparedStatement.setBigDecimal(14, money.getPayw());
            preparedStatement.setBigDecimal(15, money.getPayp());
            preparedStatement.setBigDecimal(16, money.getTarw());
            preparedStatement.setBigDecimal(17, money.getTarp());
            preparedStatement.setBigDecimal(18, money.getTars());
            preparedStatement.setString(19, money.getDtar());
            // third_pu_id and third_pu_original_id both take the record id, the same linking
            // createExperience uses.
            preparedStatement.setInt(20, money.getThirdPuId());
            preparedStatement.setInt(21, money.getThirdPuId());

            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            money.setId(rs.getInt(1));
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_payments");
                savePayments(money);
            }
        } finally {
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes whole records with their children in one transaction committed at the end; an
     * SQLException rolls back all of it. Within every flush the experience and payment batches run
     * before the header batch, so child rows are removed before their parent.
     */
    public void delete(List<PU3> pu3List) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatementExp = connection.prepareStatement("DELETE FROM third_pu_experience WHERE third_pu_id =?");
             PreparedStatement preparedStatementPay =
                    connection.prepareStatement("DELETE FROM third_pu_payments WHERE third_pu_id =?");
             PreparedStatement preparedStatementCommon = connection.prepareStatement("DELETE FROM third_pu WHERE id=?")) {
            // Counts records, not statements, and every 1000th record triggers a flush. With 2500
            // records the batches are sent after records 1000 and 2000, and the final executeBatch
            // calls send the remaining 500.
            int batchSize = 0;
            for (PU3 pu3 : pu3List) {
                // Experience rows are matched by third_pu_id only.
                preparedStatementExp.setInt(1, pu3.getId());
                preparedStatementExp.addBatch();
                preparedStatementPay.setInt(1, pu3.getId());
                preparedStatementPay.addBatch();
                preparedStatementCommon.setInt(1, pu3.getId());
                preparedStatementCommon.addBatch();
                batchSize++;
                if (batchSize % 1000 == 0) {
                    preparedStatementExp.executeBatch();
                    preparedStatementPay.executeBatch();
                    preparedStatementCommon.executeBatch();
                }
                log.trace("delete pu3 successfully. id={}", pu3.getId());
            }
            preparedStatementExp.executeBatch();
            preparedStatementPay.executeBatch();
            preparedStatementCommon.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                // The log line carries the original error's message, with the rollback failure
                // attached.
                log.error(e.getMessage(), ex);
            }
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Removes one experience row by primary key and commits; an id matching no row changes
     * nothing, and a failure is only logged.
     */
    public void deleteExperience(Integer expId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM third_pu_experience WHERE id=?");
            preparedStatement.setInt(1, expId);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes one payment row by primary key and commits; as with deleteExperience, a failure is
     * only logged.
     */
    public void deletePayment(Integer paymentId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM third_pu_payments WHERE id=?");
            preparedStatement.setInt(1, paymentId);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads all payment rows of one record by third_pu_id and groups them by month through
     * createPaymentList. Unlike the join readers it does not set Money.thirdPuId from the row, so
     * the grouped Payments get no thirdPuId from the database.
     */
    public List<Payments> getPayments(Integer thirdPuId) {
        log.trace("getPayments thirdPuId=" + thirdPuId);
        List<Money> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        // SELECT * works here only because the columns are read below by name.
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_payments t1 WHERE t1.third_pu_id=?")) {
            preparedStatement.setInt(1, thirdPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Money money = new Money();
                money.setId(resultSet.getInt("id"));
                money.setMonth(resultSet.getInt("month"));
                money.setSoc1(resultSet.getBigDecimal("aid_sum"));
                money.setMinzp(resultSet.getString("min_wage_code"));
                money.setVip2(resultSet.getBigDecimal("ins_non_deductible_sum"));
                money.setVip3(resultSet.getBigDecimal("day_downtime_sum"));
                money.setVip4(resultSet.getBigDecimal("partially_vacation_sum"));
                money.setVip5(resultSet.getBigDecimal("correctional_labor_sum"));
                money.setSoc2(resultSet.getBigDecimal("maternity_sum"));
                money.setSoc3(resultSet.getBigDecimal("additional_day_sum"));
                money.setVznp(resultSet.getBigDecimal("ins_accrued_contrib_pension"));
                money.setVzns(resultSet.getBigDecimal("ins_accrued_contrib_social"));
                money.setVznw(resultSet.getBigDecimal("ins_accrued_contrib_worker"));
                money.setPayp(resultSet.getBigDecimal("ins_paid_contrib_payer"));
                money.setPayw(resultSet.getBigDecimal("ins_paid_contrib_worker"));
                money.setTarp(resultSet.getBigDecimal("ins_pay_percent_pension"));
                money.setTars(resultSet.getBigDecimal("ins_pay_percent_social"));
                money.setTarw(resultSet.getBigDecimal("ins_pay_percent_worker"));
                money.setVip(resultSet.getBigDecimal("payment_sum"));
                money.setDtar(resultSet.getString("insurance_fee_change_date"));
                result.add(money);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        log.trace("return getPayments size=" + result.size());
        // On an SQL error the rows read before it are still grouped and returned; with none read,
        // the result is an empty list.
        return createPaymentList(result);
    }

    /**
     * Updates one experience through the batch method on the DataSource connection. Neither this
     * method nor the batch version commits, so the change becomes permanent with a later commit on
     * that connection. Errors are logged and the experience is returned as given.
     */
    public Experience updateExperience(Experience experience) {
        try {
            DpuConnection connection = DataSource.getInstance().getConnection();
            updateExperience(Collections.singletonList(experience), connection);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return experience;
    }

    /**
     * Reads the stored experiences of a record by third_pu_id, without setting thirdPuId on them;
     * update uses only their ids. An SQL error leaves the list empty or holding the rows read
     * before it.
     */
    public List<Experience> getExperiences(Integer thirdPuId) {
        List<Experience> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_experience t1  WHERE t1.third_pu_id=?")) {
            preparedStatement.setInt(1, thirdPuId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("activity_code"));
                experience.setEndDate(resultSet.getString("end_date"));
                experience.setStartDate(resultSet.getString("start_date"));
                experience.setId(resultSet.getInt("id"));
                experience.setIndicator(resultSet.getString("indicator"));
                experience.setDn(resultSet.getString("dn"));
                experience.setOkpd(resultSet.getString("okpd"));
                result.add(experience);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        log.trace("return getExperiences size=" + result.size());
        return result;
    }

    /**
     * Rewrites the listed experiences by id in one batch on the caller's connection, leaving
     * commit and error handling to the caller. Link columns are not changed. A null or empty list
     * executes nothing, though the statement is still prepared and closed.
     */
    public void updateExperience(List<Experience> experienceList, DpuConnection connection) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "UPDATE third_pu_experience " +
                        "SET start_date=?, end_date=?, activity_code=?, indicator=?, dn=?,okpd=? WHERE ID=?")) {
            if (CollectionUtils.isNotEmpty(experienceList)) {
                for (Experience exp : experienceList) {
                    preparedStatement.setString(1, exp.getStartDate());
                    preparedStatement.setString(2, exp.getEndDate());
                    preparedStatement.setString(3, exp.getActivityCodeEx().getValue());
                    preparedStatement.setString(4, exp.getIndicator());
                    preparedStatement.setString(5, exp.getDn());
                    preparedStatement.setString(6, exp.getOkpd());
                    preparedStatement.setInt(7, exp.getId());
                    preparedStatement.addBatch();
                }
                // The whole list goes to the database in a single batch.
                preparedStatement.executeBatch();
            }
        }
    }

    /**
     * Writes every Money of pu3 back to its row by id, one executeUpdate each, then commits the
     * connection. Month and the link columns keep their stored values, and a Money whose id
     * matches no row updates nothing without error. SQL errors reach update after the statement is
     * closed.
     */
    private void updatePayments(PU3 pu3, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement(
                "UPDATE third_pu_payments " +
                        "SET min_wage_code=?, payment_sum=?, aid_sum=?, ins_accrued_contrib_worker=?,\n" +
                        "ins_accrued_contrib_pension=?, ins_accrued_contrib_social=?, ins_paid_contrib_worker=?,\n" +
                        "ins_paid_contrib_payer=?, ins_pay_percent_worker=?, ins_pay_percent_pension=?,\n" +
                        "ins_pay_percent_social=?, insurance_fee_change_date=?, ins_non_deductible_sum=?,\n" +
                        "day_downtime_sum=?, partially_vacation_sum=?, correctional_labor_sum=?, maternity_sum=?,\n" +
                        "additional_day_sum=? WHERE id=?");
        try {
            // Flattens the Payments into their Money entries; the Payments header fields
            // themselves are not written.
            List<Money> moneyList = getMoneyList(pu3);
            for (Money money : moneyList) {
                preparedStatement.setString(1, money.getMinzp());
                preparedStatement.setBigDecimal(2, money.getVip());
                preparedStatement.setBigDecimal(3, money.getSoc1());
                preparedStatement.setBigDecimal(4, money.getVznw());
                preparedStatement.setBigDecimal(5, money.getVznp());
                preparedStatement.setBigDecimal(6, money.getVzns());
                preparedStatement.setBigDecimal(7, money.getPayw());
                preparedStatement.setBigDecimal(8, money.getPayp());
                preparedStatement.setBigDecimal(9, money.getTarw());
                preparedStatement.setBigDecimal(10, money.getTarp());
                preparedStatement.setBigDecimal(11, money.getTars());
                preparedStatement.setString(12, money.getDtar());
                preparedStatement.setBigDecimal(13, money.getVip2());
                preparedStatement.setBigDecimal(14, money.getVip3());
                preparedStatement.setBigDecimal(15, money.getVip4());
                preparedStatement.setBigDecimal(16, money.getVip5());
                preparedStatement.setBigDecimal(17, money.getSoc2());
                preparedStatement.setBigDecimal(18, money.getSoc3());
                preparedStatement.setInt(19, money.getId());
                preparedStatement.executeUpdate();
            }
            connection.commit();
        } finally {
            try {
                preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Shared by save and update: positions 1 to 11 match both the INSERT column list and the
     * UPDATE SET list. The order date passes through StringDpuUtils.getDateOrNull and dateToString
     * before binding; a null quarter is bound as SQL NULL and any other as its String.valueOf
     * text. getCategoryCode() and getTypeDoc() must be non-null, as getName() is called on each.
     */
    private void setThirdPuData(PU3 pu3, PreparedStatement preparedStatement) throws SQLException {
        preparedStatement.setInt(1, pu3.getPackageId());
        preparedStatement.setString(2, pu3.getInsuranceNumber());
        preparedStatement.setString(3, pu3.getFirstName());
        preparedStatement.setString(4, pu3.getLastName());
        preparedStatement.setString(5, pu3.getMiddleName());
        preparedStatement.setString(6, pu3.getCategoryCode().getName());
        preparedStatement.setString(7, StringDpuUtils.dateToString(StringDpuUtils.getDateOrNull(pu3.getOrderDate())));
        preparedStatement.setString(8, pu3.getOrderNumber());
        preparedStatement.setInt(9, pu3.getYear());
        preparedStatement.setString(10, pu3.getQuarter() == null ? null : String.valueOf(pu3.getQuarter()));
        preparedStatement.setString(11, pu3.getTypeDoc().getName());
    }

    /**
     * Copies every record of package originalId, with its payments and experiences, into package
     * data.getId(). The header copies are first linked to their sources through
     * third_pu_original_id, which the child copies need to find the new header; only after both
     * child copies does the fixup make each row's original id its own link. Each step commits
     * separately, so the rollback in the catch reaches only the failing step. The connection is
     * closed in finally.
     */
    public void cloneData(AbstractPackage<PU3> data, Integer originalId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try {
            cloneThirdPu(data, originalId, connection);
            cloneThirdPuPayments(data, connection);
            cloneThirdPuExperience(data, connection);
            // These three fixups have no package filter: each touches every row of its table whose
            // original id differs from its own link. Example: source record 10 copied as record 25
            // gives payment copies with third_pu_id 25 and original 10 and a header 25 with
            // original 10; afterwards both hold original 25.
            connection.prepareStatement("update third_pu_experience\n" +
                    "set third_pu_original_id = third_pu_id WHERE third_pu_id<>third_pu_original_id").executeUpdate();
            connection.commit();
            connection.prepareStatement("update third_pu_payments\n" +
                    "set third_pu_original_id = third_pu_id WHERE third_pu_id<>third_pu_original_id").executeUpdate();
            connection.commit();
            connection.prepareStatement("update third_pu\n" +
                    "set third_pu_original_id = id WHERE id <>third_pu_original_id").executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                log.error(e.getMessage(), ex);
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Copies experiences whose third_pu_id equals a source id recorded on a header of the target
     * package, linking each copy to the new header's id; third_pu_original_id is taken from the
     * source experience row.
     */
    private void cloneThirdPuExperience(AbstractPackage<PU3> data, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd,\n" +
                "                                 third_pu_id, third_pu_original_id)\n" +
                "    select start_date, end_date, activity_code, indicator, dn, okpd,t2.id ,t1.third_pu_original_id from third_pu_experience t1\n" +
                "    left join third_pu t2 on t1.third_pu_id = t2.third_pu_original_id WHERE t2.package_id=?");
        preparedStatement.setInt(1, data.getId());
        preparedStatement.executeUpdate();
        connection.commit();
    }

    /**
     * Uses the same join for payments; third_pu_original_id here comes from the new header, which
     * at this point still holds the source record's id.
     */
    private void cloneThirdPuPayments(AbstractPackage<PU3> data, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("insert into third_pu_payments (month, min_wage_code, payment_sum, aid_sum,\n" +
                "                               ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n" +
                "                               ins_non_deductible_sum, day_downtime_sum,\n" +
                "                               partially_vacation_sum, correctional_labor_sum,\n" +
                "                               maternity_sum, additional_day_sum,\n" +
                "                               ins_accrued_contrib_social, ins_paid_contrib_worker,\n" +
                "                               ins_paid_contrib_payer, ins_pay_percent_worker,\n" +
                "                               ins_pay_percent_pension, ins_pay_percent_social,\n" +
                "                               insurance_fee_change_date, third_pu_id, third_pu_original_id)\n" +
                "    select month, min_wage_code, payment_sum, aid_sum,\n" +
                "    ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n" +
                "    ins_non_deductible_sum, day_downtime_sum,\n" +
                "    partially_vacation_sum, correctional_labor_sum,\n" +
                "    maternity_sum, additional_day_sum,\n" +
                "    ins_accrued_contrib_social, ins_paid_contrib_worker,\n" +
                "    ins_paid_contrib_payer, ins_pay_percent_worker,\n" +
                "    ins_pay_percent_pension, ins_pay_percent_social,\n" +
                "    insurance_fee_change_date, t2.id ,t2.third_pu_original_id\n" +
                "    from third_pu_payments t1\n" +
                "    left join third_pu t2 on t1.third_pu_id = t2.third_pu_original_id  WHERE t2.package_id=?");
        preparedStatement.setInt(1, data.getId());
        preparedStatement.executeUpdate();
        connection.commit();

    }

    /**
     * Copies the headers of package originalId (position 2) into package data.getId() (position
     * 1), storing each source id in third_pu_original_id so the child copies can join back to it.
     */
    private void cloneThirdPu(AbstractPackage<PU3> data, Integer originalId, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = connection.prepareStatement("insert into third_pu (package_id, insurance_number, first_name, last_name, middle_name,\n" +
                "                      category_code, order_date, order_number, third_pu_original_id, quarter, year, type)\n" +
                "select ?, insurance_number, first_name, last_name, middle_name,\n" +
                "              category_code, order_date, order_number,id, quarter, year, type\n" +
                "              from third_pu where package_id =?");
        preparedStatement.setInt(1, data.getId());
        preparedStatement.setInt(2, originalId);
        preparedStatement.executeUpdate();
        connection.commit();
    }

    /**
     * Bulk-inserts records with their experiences and payments in one transaction, taking header
     * and experience ids from the objects and leaving payment ids to the database. Autocommit is
     * off for the run and switched back on in finally. Any SQLException rolls back everything,
     * including batches already sent.
     */
    public void importData(List<PU3> importedData) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement thirdPuStmt = null;
        PreparedStatement thirdPuPayStmt = null;
        PreparedStatement thirdPuExpStmt = null;
        try {
            // All three statements share this connection, so flushed batches stay uncommitted
            // until the single commit at the end.
            connection.setAutoCommit(false);
            // Counts statements of all three kinds but is checked only after a whole record, so a
            // flush can exceed 1000. With one header, two experiences and twelve payments per
            // record, 15 are added each time and the first flush comes after record 67, at 1005.
            int batchSize = 0;
            thirdPuPayStmt = connection.prepareStatement("insert into third_pu_payments (month, min_wage_code, payment_sum, aid_sum,\n" +
                    "                               ins_accrued_contrib_worker, ins_accrued_contrib_pension,\n" +
                    "                               ins_accrued_contrib_social, ins_paid_contrib_worker,\n" +
                    "                               ins_paid_contrib_payer, ins_pay_percent_worker,\n" +
                    "                               ins_pay_percent_pension, ins_pay_percent_social,\n" +
                    "                               insurance_fee_change_date, third_pu_id,\n" +
                    "                               ins_non_deductible_sum, day_downtime_sum,\n" +
                    "                               partially_vacation_sum, correctional_labor_sum,\n" +
                    "                               maternity_sum, additional_day_sum,\n" +
                    "                               third_pu_original_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?, ?, ?, ?, ?)");
            thirdPuStmt = connection.prepareStatement("insert into third_pu (package_id, insurance_number, first_name, last_name, middle_name,\n" +
                    "                      category_code, order_date, order_number, third_pu_original_id, id,  quarter, year, type) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
            thirdPuExpStmt = connection.prepareStatement("insert into third_pu_experience (start_date, end_date, activity_code, indicator, dn, okpd,\n" +
                    "                                 third_pu_id, third_pu_original_id,id)  VALUES(?,?,?,?,?,?,?,?,?)");
            for (PU3 pu3 : importedData) {
                thirdPuStmt.setInt(1, pu3.getPackageId());
                thirdPuStmt.setString(2, pu3.getInsuranceNumber());
                thirdPuStmt.setString(3, pu3.getFirstName());
                thirdPuStmt.setString(4, pu3.getLastName());
                thirdPuStmt.setString(5, pu3.getMiddleName());
                thirdPuStmt.setString(6, pu3.getCategoryCode().getName());
                // The order date is bound as given, without the StringDpuUtils conversion that
                // setThirdPuData applies.
                thirdPuStmt.setString(7, pu3.getOrderDate());
                thirdPuStmt.setString(8, pu3.getOrderNumber());
                // The record's own id goes into both third_pu_original_id and id, so imported
                // headers are their own originals.
                thirdPuStmt.setInt(9, pu3.getId());
                thirdPuStmt.setInt(10, pu3.getId());
                // Positions 12 and 11 are bound out of textual order but match year and quarter in
                // the column list.
                thirdPuStmt.setInt(12, pu3.getYear());
                thirdPuStmt.setString(11, pu3.getQuarter() == null ? null : String.valueOf(pu3.getQuarter()));
                thirdPuStmt.setString(13, pu3.getTypeDoc().getName());
                batchSize++;
                thirdPuStmt.addBatch();
                // pu3.getExperience() must not be null; each experience keeps its own id and is
                // linked to the record through both link columns.
                for (Experience experience : pu3.getExperience()) {
                    thirdPuExpStmt.setString(1, experience.getStartDate());
                    thirdPuExpStmt.setString(2, experience.getEndDate());
                    thirdPuExpStmt.setString(3, experience.getActivityCodeEx().getValue());
                    thirdPuExpStmt.setString(4, experience.getIndicator());
                    thirdPuExpStmt.setString(5, experience.getDn());
                    thirdPuExpStmt.setString(6, experience.getOkpd());
                    thirdPuExpStmt.setInt(7, pu3.getId());
                    thirdPuExpStmt.setInt(8, pu3.getId());
                    thirdPuExpStmt.setInt(9, experience.getId());
                    batchSize++;
                    thirdPuExpStmt.addBatch();
                }
                // Each Money is linked to pu3's id, not to its own thirdPuId.
                List<Money> moneyList = getMoneyList(pu3);
                for (Money money : moneyList) {
                    thirdPuPayStmt.setInt(1, money.getMonth());
                    thirdPuPayStmt.setString(2, money.getMinzp());
                    thirdPuPayStmt.setBigDecimal(3, money.getVip());
                    thirdPuPayStmt.setBigDecimal(4, money.getSoc1());
                    thirdPuPayStmt.setBigDecimal(5, money.getVznw());
                    thirdPuPayStmt.setBigDecimal(6, money.getVznp());
                    thirdPuPayStmt.setBigDecimal(7, money.getVzns());
                    thirdPuPayStmt.setBigDecimal(8, money.getPayw());
                    thirdPuPayStmt.setBigDecimal(9, money.getPayp());
                    thirdPuPayStmt.setBigDecimal(10, money.getTarw());
                    thirdPuPayStmt.setBigDecimal(11, money.getTarp());
                    thirdPuPayStmt.setBigDecimal(12, money.getTars());
                    thirdPuPayStmt.setString(13, money.getDtar());
                    thirdPuPayStmt.setInt(14, pu3.getId());
                    thirdPuPayStmt.setBigDecimal(15, money.getVip2());
                    thirdPuPayStmt.setBigDecimal(16, money.getVip3());
                    thirdPuPayStmt.setBigDecimal(17, money.getVip4());
                    thirdPuPayStmt.setBigDecimal(18, money.getVip5());
                    thirdPuPayStmt.setBigDecimal(19, money.getSoc2());
                    thirdPuPayStmt.setBigDecimal(20, money.getSoc3());
                    thirdPuPayStmt.setInt(21, pu3.getId());
                    batchSize++;
                    thirdPuPayStmt.addBatch();
                }
                if (batchSize >= 1000) {
                    batchSize = 0;
                    // Headers are sent before experiences and payments, so within each flush child
                    // rows follow their parent.
                    thirdPuStmt.executeBatch();
                    thirdPuExpStmt.executeBatch();
                    thirdPuPayStmt.executeBatch();
                }
            }
            thirdPuStmt.executeBatch();
            thirdPuExpStmt.executeBatch();
            thirdPuPayStmt.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Restores autocommit whether the import committed or rolled back.
                connection.setAutoCommit(true);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (thirdPuPayStmt != null)
                    thirdPuPayStmt.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (thirdPuStmt != null)
                    thirdPuStmt.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                if (thirdPuExpStmt != null)
                    thirdPuExpStmt.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Flattens all Payments of pu3 into one Money list in order; pu3.getPayments() and each money
     * list must be non-null.
     */
    private List<Money> getMoneyList(PU3 pu3) {
        return pu3.getPayments().stream()
                .map(Payments::getMoney)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Loads one record by id with the same join as getPackage. Returns null when no row matches or
     * the query fails before the first row. Header fields come from the last row read; experiences
     * are neither filtered by thirdPuId nor sorted.
     */
    public PU3 findById(int id) {
        PU3 pu3 = null;
        // The id is handed to DataSource.prepare together with the SQL; the catch also covers
        // DatabaseException.
        try (PreparedStatement preparedStatement = DataSource
                .getInstance()
                .prepare("" +
                        "SELECT third_pu.id                     AS \"third_pu.id\",\n" +
                        "       third_pu.package_id             AS \"third_pu.package_id\",\n" +
                        "       third_pu.insurance_number       AS \"third_pu.insurance_number\",\n" +
                        "       third_pu.first_name             AS \"third_pu.first_name\",\n" +
                        "       third_pu.last_name              AS \"third_pu.last_name\",\n" +
                        "       third_pu.middle_name            AS \"third_pu.middle_name\",\n" +
                        "       third_pu.category_code          AS \"third_pu.category_code\",\n" +
                        "       third_pu.order_date             AS \"third_pu.order_date\",\n" +
                        "       third_pu.order_number           AS \"third_pu.order_number\",\n" +
                        "       third_pu.third_pu_original_id   AS \"third_pu.third_pu_original_id\",\n" +
                        "       third_pu.year                   AS \"third_pu.year\",\n" +
                        "       third_pu.quarter                AS \"third_pu.quarter\",\n" +
                        "       third_pu.type                   AS \"third_pu.type\",\n" +
                        "       tpp.id                          AS \"tpp.id\",\n" +
                        "       tpp.month                       AS \"tpp.month\",\n" +
                        "       tpp.min_wage_code               AS \"tpp.min_wage_code\",\n" +
                        "       tpp.payment_sum                 AS \"tpp.payment_sum\",\n" +
                        "       tpp.ins_non_deductible_sum      AS \"tpp.ins_non_deductible_sum\",\n" +
                        "       tpp.day_downtime_sum            AS \"tpp.day_downtime_sum\",\n" +
                        "       tpp.partially_vacation_sum      AS \"tpp.partially_vacation_sum\",\n" +
                        "       tpp.correctional_labor_sum      AS \"tpp.correctional_labor_sum\",\n" +
                        "       tpp.aid_sum                     AS \"tpp.aid_sum\",\n" +
                        "       tpp.maternity_sum               AS \"tpp.maternity_sum\",\n" +
                        "       tpp.additional_day_sum          AS \"tpp.additional_day_sum\",\n" +
                        "       tpp.ins_accrued_contrib_worker  AS \"tpp.ins_accrued_contrib_worker\",\n" +
                        "       tpp.ins_accrued_contrib_pension AS \"tpp.ins_accrued_contrib_pension\",\n" +
                        "       tpp.ins_accrued_contrib_social  AS \"tpp.ins_accrued_contrib_social\",\n" +
                        "       tpp.ins_paid_contrib_worker     AS \"tpp.ins_paid_contrib_worker\",\n" +
                        "       tpp.ins_paid_contrib_payer      AS \"tpp.ins_paid_contrib_payer\",\n" +
                        "       tpp.ins_pay_percent_worker      AS \"tpp.ins_pay_percent_worker\",\n" +
                        "       tpp.ins_pay_percent_pension     AS \"tpp.ins_pay_percent_pension\",\n" +
                        "       tpp.ins_pay_percent_social      AS \"tpp.ins_pay_percent_social\",\n" +
                        "       tpp.insurance_fee_change_date   AS \"tpp.insurance_fee_change_date\",\n" +
                        "       tpp.third_pu_id                 AS \"tpp.third_pu_id\",\n" +
                        "       tpp.third_pu_original_id        AS \"tpp.third_pu_original_id\",\n" +
                        "       tpe.id                          AS \"tpe.id\",\n" +
                        "       tpe.start_date                  AS \"tpe.start_date\",\n" +
                        "       tpe.end_date                    AS \"tpe.end_date\",\n" +
                        "       tpe.activity_code               AS \"tpe.activity_code\",\n" +
                        "       tpe.indicator                   AS \"tpe.indicator\",\n" +
                        "       tpe.dn                          AS \"tpe.dn\",\n" +
                        "       tpe.okpd                        AS \"tpe.okpd\",\n" +
                        "       tpe.third_pu_id                 AS \"tpe.third_pu_id\",\n" +
                        "       tpe.third_pu_original_id        AS \"tpe.third_pu_original_id\"\n" +
                        "FROM third_pu\n" +
                        "         left join third_pu_payments tpp on third_pu.id = tpp.third_pu_id\n" +
                        "         left join third_pu_experience tpe on third_pu.id = tpe.third_pu_original_id\n" +
                        "WHERE third_pu.id =?", id)) {
            ResultSet resultSet = preparedStatement.executeQuery();
            Map<Integer, Money> paymentsData = new LinkedHashMap<>();
            Map<Integer, Experience> experienceData = new LinkedHashMap<>();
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
                pu3.setYear(resultSet.getString("third_pu.year"));
                pu3.setQuarter(resultSet.getString("third_pu.quarter"));
                pu3.setTypeDoc(PackageSubtype.getByName(resultSet.getString("third_pu.type")));
                Money money = new Money();
                money.setId(resultSet.getInt("tpp.id"));
                money.setMonth(resultSet.getInt("tpp.month"));
                money.setSoc1(resultSet.getBigDecimal("tpp.aid_sum"));
                money.setMinzp(resultSet.getString("tpp.min_wage_code"));
                money.setVip2(resultSet.getBigDecimal("tpp.ins_non_deductible_sum"));
                money.setVip3(resultSet.getBigDecimal("tpp.day_downtime_sum"));
                money.setVip4(resultSet.getBigDecimal("tpp.partially_vacation_sum"));
                money.setVip5(resultSet.getBigDecimal("tpp.correctional_labor_sum"));
                money.setSoc2(resultSet.getBigDecimal("tpp.maternity_sum"));
                money.setSoc3(resultSet.getBigDecimal("tpp.additional_day_sum"));
                money.setVznp(resultSet.getBigDecimal("tpp.ins_accrued_contrib_pension"));
                money.setVzns(resultSet.getBigDecimal("tpp.ins_accrued_contrib_social"));
                money.setVznw(resultSet.getBigDecimal("tpp.ins_accrued_contrib_worker"));
                money.setPayp(resultSet.getBigDecimal("tpp.ins_paid_contrib_payer"));
                money.setPayw(resultSet.getBigDecimal("tpp.ins_paid_contrib_worker"));
                money.setTarp(resultSet.getBigDecimal("tpp.ins_pay_percent_pension"));
                money.setTars(resultSet.getBigDecimal("tpp.ins_pay_percent_social"));
                money.setTarw(resultSet.getBigDecimal("tpp.ins_pay_percent_worker"));
                money.setVip(resultSet.getBigDecimal("tpp.payment_sum"));
                money.setThirdPuId(resultSet.getInt("tpp.third_pu_id"));
                money.setDtar(resultSet.getString("tpp.insurance_fee_change_date"));
                Experience experience = new Experience();
                experience.setActivityCode(resultSet.getString("tpe.activity_code"));
                experience.setEndDate(resultSet.getString("tpe.end_date"));
                experience.setStartDate(resultSet.getString("tpe.start_date"));
                experience.setId(resultSet.getInt("tpe.id"));
                experience.setIndicator(resultSet.getString("tpe.indicator"));
                experience.setDn(resultSet.getString("tpe.dn"));
                experience.setOkpd(resultSet.getString("tpe.okpd"));
                experience.setThirdPuId(resultSet.getInt("tpe.third_pu_id"));
                // getObject tells SQL NULL apart from 0, which getInt cannot, so no 0-id
                // placeholders are stored and a record without payments ends with an empty payment
                // list.
                if (resultSet.getObject("tpp.id") != null)
                    paymentsData.put(money.getId(), money);
                if (resultSet.getObject("tpe.id") != null)
                    experienceData.put(experience.getId(), experience);
            }
            if (pu3 != null) {
                // Groups the collected Money by month, as getPayments does.
                pu3.setPayments(createPaymentList(new ArrayList<>(paymentsData.values())));
                // Experiences stay in first-seen order.
                pu3.setExperience(new ArrayList<>(experienceData.values()));
            }
        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Commit after the read on the DataSource connection; a failure is only logged.
                DataSource.getInstance().getConnection().commit();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return pu3;
    }

}
