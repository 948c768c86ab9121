/*
 * Stores and loads an explanatory note, held as a PZ, in the third_pu_explanatory table and its
 * child rows in third_pu_explanatory_fond, keyed by package id. A note row is first inserted by
 * create or importPz; updatePZ3 then writes every column and syncs the child rows, and getPackage
 * reads them back. importPzFromPortal parses portal XML, copies its sections into the package's
 * first PZ, works out the payment (upl) values, and saves through updatePZ3. Several methods take
 * their connection from the DataSource singleton rather than a parameter. Most methods report
 * errors by logging them and showing DpuDialog, not by throwing.
 */
package by.telvavan.dpu.database.repository.pack.pz;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.model.pz.Fict;
import by.telvavan.dpu.model.pz.FirstForm;
import by.telvavan.dpu.model.pz.PzFromPortal;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static by.telvavan.ssf.flk.utils.StringDpuUtils.getBigDecimalOrZero;

/**
 * Repository Пояснительной записки
 */
public class PZRepository {

    private static final Logger log = LoggerFactory.getLogger(PZRepository.class);

    /**
     * Inserts a bare row for the package, builds a new PZ with the generated id and the package
     * year, then has updatePZ3 fill every column, so non-cancel packages get "0" in each empty
     * body column. The saved PZ becomes the package's only data element. The generated key is read
     * with a single rs.next(), so an insert is expected to return exactly one key.
     */
    public void create(DpuConnection connection, AbstractPackage<PZ> aPackage) {
        try (PreparedStatement preparedStatement = connection
                .prepareStatement("INSERT INTO third_pu_explanatory (package_id,year) VALUES(?,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, aPackage.getId());
            preparedStatement.setInt(2, aPackage.getYear());
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();

            PZ pz = new PZ();
            pz.setId(rs.getInt(1));
            pz.getTitle().setYear(aPackage.getYear());
            List<PZ> objects = new ArrayList<>();
            // updatePZ3 fetches its own connection from DataSource rather than using the
            // connection passed in here.
            objects.add(updatePZ3(pz, aPackage.getPackageSubtype()));
            aPackage.setData(objects);
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only this message prefix starts a retry. The method calls updateSequence for the
            // table and then calls itself again with the same arguments; any other failure is
            // shown in a dialog and the package data is left unset.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_explanatory");
                create(connection, aPackage);
            } else {
                DpuDialog.error("Возникла ошибка при создании пачки", e);
            }
        }
    }

    /**
     * Unlike create, this keeps the PZ already in the package data at index 0 and only gives it
     * the new row id and the package year. The insert is committed before updatePZ3 writes the
     * columns, so a failure there leaves a bare row behind.
     */
    public void importPz(AbstractPackage<PZ> aPackage) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection
                .prepareStatement("INSERT INTO third_pu_explanatory (package_id,year) VALUES(?,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, aPackage.getId());
            preparedStatement.setInt(2, aPackage.getYear());
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            PZ pz = aPackage.getData().get(0);
            pz.setId(rs.getInt(1));
            pz.getTitle().setYear(aPackage.getYear());
            connection.commit();
            // The return value is ignored because updatePZ3 changes the PZ in place, for example
            // by setting ids on newly inserted info rows.
            updatePZ3(aPackage.getData().get(0), aPackage.getPackageSubtype());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // After a sequence resync the import is run again with the same package data.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_explanatory");
                importPz(aPackage);
            } else {
                DpuDialog.error("Возникла ошибка при создании пачки", e);
            }

        }
    }

    /**
     * Writes all columns of the row with id pz.getId(), then brings the child rows in line with
     * the correction info list, and returns the same PZ. On SQLException or DatabaseException it
     * shows a dialog, rolls back, and still returns pz.
     */
    public PZ updatePZ3(PZ pz, PackageSubtype packageSubtype) {

        DpuConnection connection = DataSource.getInstance().getConnection();
        // For a CANCEL package, empty body values are written as they are instead of as "0".
        boolean isRevokePack = PackageSubtype.CANCEL.equals(packageSubtype);
        // The statement has 41 placeholders, and the arguments fill them in order: 33 body values
        // through setZeroIfEmpty, five totals passed unchanged, then year, debt and id. Adding a
        // column means adding its argument at the same position.
        try (PreparedStatement preparedStatement = DataSource.getInstance().prepare("UPDATE third_pu_explanatory\n"
                + " SET pf_vpl=?,\n"
                + "    pf_bln=?,\n"
                + "    pf_wst=?,\n"
                + "    pf_vzn=?,\n"
                + "    pf_upl=?,\n"
                + "\n"
                + "    pfpy_upl=?,\n"
                + "\n"
                + "    piny_upl=?,\n"
                + "\n"
                + "    pi_upl=?,\n"
                + "\n"
                + "    sfny_vpl=?,\n"
                + "    sfny_bln=?,\n"
                + "    sfny_wst=?,\n"
                + "    sfny_vzn=?,\n"
                + "    sfny_upl=?,\n"
                + "\n"
                + "    smzl_vpl=?,\n"
                + "    smzl_bln=?,\n"
                + "    smzl_vzn=?,\n"
                + "\n"
                + "    apu2_bln=?,\n"
                + "    apu2_wst=?,\n"
                + " \n"
                + "    spyfpu3_vpl=?,\n"
                + "    spyfpu3_bln=?,\n"
                + "    spyfpu3_wst=?,\n"
                + "    spyfpu3_vzn=?,\n"
                + "    spyfpu3_upl=?,\n"
                + "\n"
                + "    c4fnyipu3_vpl=?,\n"
                + "    c4fnyipu3_bln=?,\n"
                + "    c4fnyipu3_wst=?,\n"
                + "    c4fnyipu3_vzn=?,\n"
                + "    c4fnyipu3_upl=?,\n"
                + "\n"
                + "    lp_vpl=?,\n"
                + "    lp_bln=?,\n"
                + "    lp_wst=?,\n"
                + "    lp_vzn=?,\n"
                + "    lp_upl=?, "
                + "    ttl_vpl=?,\n"
                + "    ttl_bln=?,\n"
                + "    ttl_wst=?,\n"
                + "    ttl_vzn=?,\n"
                + "    ttl_upl=? ,"
                + "    year=? ,"
                + "    debt=? "
                + " WHERE id=?",
                setZeroIfEmpty(pz.getBody().getMoney4Fund().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getMoney4Fund().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getMoney4Fund().getWst(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getMoney4Fund().getVzn(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getMoney4Fund().getUpl(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getPayFromPrevYear().getUpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getPayInNextYear().getUpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getPayIndebtedness().getUpl(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getSumForNextYearPU3().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumForNextYearPU3().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumForNextYearPU3().getWst(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumForNextYearPU3().getVzn(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumForNextYearPU3().getUpl(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getSumNotZL().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumNotZL().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumNotZL().getVzn(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getAfterPU2().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getAfterPU2().getWst(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getSumPrevYearForPU3().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumPrevYearForPU3().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumPrevYearForPU3().getWst(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumPrevYearForPU3().getVzn(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getSumPrevYearForPU3().getUpl(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getCorr4FundNextYearInPU3().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getCorr4FundNextYearInPU3().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getCorr4FundNextYearInPU3().getWst(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getCorr4FundNextYearInPU3().getVzn(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getCorr4FundNextYearInPU3().getUpl(), isRevokePack),

                setZeroIfEmpty(pz.getBody().getLiquidPlat().getVpl(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getLiquidPlat().getBln(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getLiquidPlat().getWst(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getLiquidPlat().getVzn(), isRevokePack),
                setZeroIfEmpty(pz.getBody().getLiquidPlat().getUpl(), isRevokePack),

                pz.getTotal().getVpl(),
                pz.getTotal().getBln(),
                pz.getTotal().getWst(),
                pz.getTotal().getVzn(),
                pz.getTotal().getUpl(),
                pz.getTitle().getYear(),
                pz.getTitle().getDebt(),
                pz.getId())) {

            preparedStatement.executeUpdate();
            // The main row is committed here, before the child rows are touched, so a later
            // rollback does not undo it.
            connection.commit();
            // Each info is handled by its state: a delete flag wins over everything, a null id
            // means a new row, and any other id updates the existing row. An info marked for
            // deletion is removed even if it has an id of null, in which case
            // deleteCorrectFondData is called with null.
            if (CollectionUtils.isNotEmpty(pz.getBody().getCorrection4Fund().getInfo())) {
                for (Info info : pz.getBody().getCorrection4Fund().getInfo()) {
                    if (info.isDelete()) {
                        // deleteCorrectFondData uses its own DataSource connection and only logs
                        // its errors, so a failed delete does not stop the loop.
                        deleteCorrectFondData(info.getId());
                    } else if (info.getId() == null) {
                        // The insert commits on its own and stores the new key in the info, so a
                        // later save of the same PZ updates that row instead of inserting it
                        // again.
                        saveCorrectFondData(info, pz.getId(), connection);
                    } else {
                        // Updates are not committed by updateCorrectFondData; the commit that
                        // follows the loop makes them permanent.
                        updateCorrectFondData(pz.getId(), info.getId(), info, connection);
                    }
                }
            }
            connection.commit();

        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
            try {
                // Only uncommitted work is undone here: the main row and every inserted info row
                // were already committed.
                connection.rollback();
            } catch (SQLException ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return pz;
    }

    /**
     * With isRevoke false, null or "" becomes "0"; with isRevoke true, the value passes through
     * unchanged, including null. A blank string such as " " is not empty and is kept.
     */
    private String setZeroIfEmpty(String value, boolean isRevoke) {
        return (!isRevoke && StringUtils.isEmpty(value)) ? "0" : value;
    }

    /**
     * Returns a list with at most one PZ. Only the first matching row is read, because the method
     * returns from inside the loop. No row, or an SQLException, gives an empty list.
     */
    public List<PZ> getPackage(Integer packageId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection
                .prepareStatement("SELECT * FROM third_pu_explanatory WHERE package_id=?")) {
            preparedStatement.setInt(1, packageId);
            // The result set is not closed directly; closing the statement at the end of the try
            // block closes it, as JDBC requires.
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                PZ pz = new PZ();
                pz.setId(resultSet.getInt("id"));
                pz.getBody().getMoney4Fund().setVpl(resultSet.getString("pf_vpl"));
                pz.getBody().getMoney4Fund().setBln(resultSet.getString("pf_bln"));
                pz.getBody().getMoney4Fund().setWst(resultSet.getString("pf_wst"));
                pz.getBody().getMoney4Fund().setVzn(resultSet.getString("pf_vzn"));
                pz.getBody().getMoney4Fund().setUpl(resultSet.getString("pf_upl"));

                pz.getBody().getPayFromPrevYear().setUpl(resultSet.getString("pfpy_upl"));
                pz.getBody().getPayInNextYear().setUpl(resultSet.getString("piny_upl"));
                pz.getBody().getPayIndebtedness().setUpl(resultSet.getString("pi_upl"));

                pz.getBody().getSumForNextYearPU3().setVpl(resultSet.getString("sfny_vpl"));
                pz.getBody().getSumForNextYearPU3().setBln(resultSet.getString("sfny_bln"));
                pz.getBody().getSumForNextYearPU3().setWst(resultSet.getString("sfny_wst"));
                pz.getBody().getSumForNextYearPU3().setVzn(resultSet.getString("sfny_vzn"));
                pz.getBody().getSumForNextYearPU3().setUpl(resultSet.getString("sfny_upl"));

                pz.getBody().getSumNotZL().setVpl(resultSet.getString("smzl_vpl"));
                pz.getBody().getSumNotZL().setBln(resultSet.getString("smzl_bln"));
                pz.getBody().getSumNotZL().setVzn(resultSet.getString("smzl_vzn"));

                pz.getBody().getAfterPU2().setBln(resultSet.getString("apu2_bln"));
                pz.getBody().getAfterPU2().setWst(resultSet.getString("apu2_wst"));

                pz.getBody().getSumPrevYearForPU3().setVpl(resultSet.getString("spyfpu3_vpl"));
                pz.getBody().getSumPrevYearForPU3().setBln(resultSet.getString("spyfpu3_bln"));
                pz.getBody().getSumPrevYearForPU3().setWst(resultSet.getString("spyfpu3_wst"));
                pz.getBody().getSumPrevYearForPU3().setVzn(resultSet.getString("spyfpu3_vzn"));
                pz.getBody().getSumPrevYearForPU3().setUpl(resultSet.getString("spyfpu3_upl"));

                pz.getBody().getCorr4FundNextYearInPU3().setVpl(resultSet.getString("c4fnyipu3_vpl"));
                pz.getBody().getCorr4FundNextYearInPU3().setBln(resultSet.getString("c4fnyipu3_bln"));
                pz.getBody().getCorr4FundNextYearInPU3().setWst(resultSet.getString("c4fnyipu3_wst"));
                pz.getBody().getCorr4FundNextYearInPU3().setVzn(resultSet.getString("c4fnyipu3_vzn"));
                pz.getBody().getCorr4FundNextYearInPU3().setUpl(resultSet.getString("c4fnyipu3_upl"));

                pz.getBody().getLiquidPlat().setVpl(resultSet.getString("lp_vpl"));
                pz.getBody().getLiquidPlat().setBln(resultSet.getString("lp_bln"));
                pz.getBody().getLiquidPlat().setWst(resultSet.getString("lp_wst"));
                pz.getBody().getLiquidPlat().setVzn(resultSet.getString("lp_vzn"));
                pz.getBody().getLiquidPlat().setUpl(resultSet.getString("lp_upl"));

                pz.getTotal().setVpl(resultSet.getString("ttl_vpl"));
                pz.getTotal().setBln(resultSet.getString("ttl_bln"));
                pz.getTotal().setWst(resultSet.getString("ttl_wst"));
                pz.getTotal().setVzn(resultSet.getString("ttl_vzn"));
                pz.getTotal().setUpl(resultSet.getString("ttl_upl"));
                // A SQL NULL in year or debt is read by getInt as 0.
                pz.getTitle().setYear(resultSet.getInt("year"));
                // The int is narrowed to byte, so a stored value outside -128 to 127 wraps around.
                pz.getTitle().setDebt((byte) resultSet.getInt("debt"));

                // Child rows are loaded with the same connection; if that query fails, the
                // SQLException reaches the catch below and the whole call returns an empty list.
                pz.getBody().getCorrection4Fund().getInfo().addAll(getCorrectFondData(pz.getId(), connection));

                List<PZ> objects = new ArrayList<>();
                objects.add(pz);
                return objects;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Inserts one correction row for the note expId, blank amounts being stored as the zero
     * string, and writes the generated id back into info. A duplicate-key failure triggers a
     * sequence update and a recursive retry, and any other failure is rethrown to updatePZ3.
     * Rethrowing the caught Exception compiles under the throws SQLException clause because the
     * try block can only throw SQLException or unchecked exceptions.
     */
    private void saveCorrectFondData(Info info, Integer expId, DpuConnection connection)
            throws SQLException {

        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "INSERT INTO third_pu_explanatory_fond (year,upl,bln,vpl,vzn,wst,third_pu_explanatory_id) "
                        + "VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, info.getYear());
            preparedStatement.setString(2, getZeroIfNull(info.getUpl()));
            preparedStatement.setString(3, getZeroIfNull(info.getBln()));
            preparedStatement.setString(4, getZeroIfNull(info.getVpl()));
            preparedStatement.setString(5, getZeroIfNull(info.getVzn()));
            preparedStatement.setString(6, getZeroIfNull(info.getWst()));
            preparedStatement.setInt(7, expId);
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            info.setId(rs.getInt(1));
            // Each inserted row is committed right away, independently of the commit in updatePZ3.
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("third_pu_explanatory_fond");
                saveCorrectFondData(info, expId, connection);
            } else {
                throw e;
            }
        }
    }

    /**
     * Overwrites every column of the correction row id, including its link to expId, with blanks
     * stored as the zero string. Nothing is committed here.
     */
    private void updateCorrectFondData(Integer expId, Integer id, Info info, DpuConnection connection)
            throws SQLException {

        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "UPDATE third_pu_explanatory_fond SET year=?,upl=?,bln=?,vpl=?,vzn=?,wst=?,third_pu_explanatory_id=? "
                        + "where id =?",
                Statement.RETURN_GENERATED_KEYS)) {
            // Placeholders are set by index, so the order of these calls does not matter;
            // parameter 8 is the WHERE id.
            preparedStatement.setInt(8, id);
            preparedStatement.setInt(1, info.getYear());
            preparedStatement.setString(2, getZeroIfNull(info.getUpl()));
            preparedStatement.setString(3, getZeroIfNull(info.getBln()));
            preparedStatement.setString(4, getZeroIfNull(info.getVpl()));
            preparedStatement.setString(5, getZeroIfNull(info.getVzn()));
            preparedStatement.setString(6, getZeroIfNull(info.getWst()));
            preparedStatement.setInt(7, expId);
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            // Errors are logged and rethrown to updatePZ3, which rolls back.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Runs on the DataSource connection and commits on success. Errors are only logged, so callers
     * cannot tell whether a row was removed.
     */
    public void deleteCorrectFondData(Integer id) {
        try (PreparedStatement preparedStatement = DataSource
                .getInstance()
                .getConnection()
                .prepareStatement("DELETE FROM third_pu_explanatory_fond WHERE id=?")) {
            preparedStatement.setInt(1, id);
            preparedStatement.execute();
            DataSource.getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns every correction row of the note as Info objects, with blank amounts replaced by the
     * zero string. Query errors propagate, while an error when closing the statement in finally is
     * only logged.
     */
    private List<Info> getCorrectFondData(Integer thirdPuExpId, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            List<Info> result = new ArrayList<>();

            preparedStatement = connection
                    .prepareStatement("SELECT * FROM third_pu_explanatory_fond WHERE third_pu_explanatory_id=?");
            preparedStatement.setInt(1, thirdPuExpId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                Info info = new Info();
                info.setYear(resultSet.getInt("year"));
                info.setUpl(getZeroIfNull(resultSet.getString("upl")));
                info.setBln(getZeroIfNull(resultSet.getString("bln")));
                info.setVpl(getZeroIfNull(resultSet.getString("vpl")));
                info.setVzn(getZeroIfNull(resultSet.getString("vzn")));
                info.setWst(getZeroIfNull(resultSet.getString("wst")));
                // The stored id is kept so that saving the PZ again takes the update branch in
                // updatePZ3 instead of inserting a duplicate.
                info.setId(resultSet.getInt("id"));
                result.add(info);
            }
            return result;
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Null, empty or whitespace-only input becomes the zero string; any other text is returned
     * unchanged.
     */
    private String getZeroIfNull(String data) {
        return StringUtils.isNotBlank(data) ? data : StringDpuUtils.numberToString(BigDecimal.ZERO);
    }

    @SuppressWarnings("all")
    public void importPzFromPortal(String data, AbstractPackage abstractPackage) throws NullPointerException {
        XmlMapper xmlMapper = new XmlMapper();
        // Unknown XML elements are ignored, so portal data with extra fields still parses.
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        PzFromPortal pzFromPortal = null;
        // A parse error is shown and logged but not rethrown, and nothing is changed.
        try {
            // A parse error is shown and logged and the method returns without changing the
            // package.
            pzFromPortal = xmlMapper.readValue(data, PzFromPortal.class);
        } catch (IOException e) {
            DpuDialog.error(e.getMessage(), e);
            log.error(e.getMessage());
            return;
        }
        // The PZ returned is the package's first data element, changed in place.
        PZ pz = updatePZFromPortal(abstractPackage, pzFromPortal);
        // pzFromPortal is reassigned above and so is not effectively final; the lambda needs this
        // copy.
        PzFromPortal finalPzFromPortal = pzFromPortal;
        boolean match = pz
                .getBody()
                .getCorrection4Fund()
                .getInfo()
                .stream()
                .anyMatch(info1 -> {
                    // Only the first info whose year is the package year minus one is filled,
                    // because anyMatch stops at the first true. For a package year of 2023, an
                    // info with year 2022 matches.
                    if (info1.getYear() == abstractPackage.getYear() - 1) {
                        setCorr4Fund(pz, finalPzFromPortal, info1);
                        return true;
                    }
                    return false;
                });
        if (!match) {
            Info info = new Info();
            // The new entry takes the title year minus one. It replaces the whole list, so any
            // other existing entries drop out and updatePZ3's loop never visits them.
            info.setYear(pz.getTitle().getYear() - 1);
            setCorr4Fund(pz, finalPzFromPortal, info);
            List<Info> list = new ArrayList<>();
            list.add(info);
            pz.getBody().getCorrection4Fund().setInfo(list);
        }
        // With a nonzero debt, upl is the portal's SumPu3Next upl multiplied by -1, which replaces
        // the value written by updateSumPrevYearForPU3. Otherwise it is vzn - wst - bln; for
        // example, vzn 100, wst 30 and bln 20 give 50.
        if (pz.getTitle().getDebt() != 0) {
            pz
                    .getBody()
                    .getSumPrevYearForPU3()
                    .setUpl(getBigDecimalOrZero(pzFromPortal.getSumPu3Next().getUpl())
                            .multiply(new BigDecimal(-1)).toString());
        } else {
            pz
                    .getBody()
                    .getSumPrevYearForPU3()
                    .setUpl(StringDpuUtils.numberToString(getBigDecimalOrZero(pz
                            .getBody()
                            .getSumPrevYearForPU3()
                            .getVzn())
                            .subtract(getBigDecimalOrZero(pz
                                    .getBody()
                                    .getSumPrevYearForPU3()
                                    .getWst()))
                            .subtract(getBigDecimalOrZero(pz.getBody().getSumPrevYearForPU3().getBln()))));
        }
        // The result is written to the database with the package subtype, so a CANCEL package
        // keeps its empty values.
        updatePZ3(pz, abstractPackage.getPackageSubtype());
    }

    /**
     * Copies the four portal sections into the first PZ of the package. A null pzFromPortal leaves
     * the PZ unchanged.
     */
    private PZ updatePZFromPortal(AbstractPackage abstractPackage, PzFromPortal pzFromPortal) {
        PZ pz = (PZ) abstractPackage.getData().get(0);
        if (pzFromPortal != null) {
            updateMoney4Fund(pzFromPortal, pz);
            updateSumForNextYearPU3(pzFromPortal, pz);
            updateSumPrevYearForPU3(pzFromPortal, pz);
            updateCorr4FundNextYearInPu3(pzFromPortal, pz);
        }
        return pz;
    }

    private void updateMoney4Fund(PzFromPortal pzFromPortal, PZ pz) {
        FirstForm money4Fund = getMoney4FundFict(pzFromPortal);
        pz.getBody().getMoney4Fund().setBln(money4Fund.getBln());
        pz.getBody().getMoney4Fund().setVpl(money4Fund.getVpl());
        pz.getBody().getMoney4Fund().setVzn(money4Fund.getVzn());
        pz.getBody().getMoney4Fund().setWst(money4Fund.getWst());
        pz.getBody().getMoney4Fund().setUpl(money4Fund.getUpl());
    }

    /**
     * Takes the Fict section's money4Fund when it is present and passes FirstForm::noEmpty;
     * otherwise it falls back to getMoney4Fund. Because orElse receives a value, getMoney4Fund
     * runs every time, even when the Fict value is used. Optional.of throws NullPointerException
     * if pzFromPortal is null.
     */
    private FirstForm getMoney4FundFict(PzFromPortal pzFromPortal) {
        return Optional
                .of(pzFromPortal)
                .map(PzFromPortal::getFict)
                .map(Fict::getMoney4Fund)
                .filter(FirstForm::noEmpty)
                .orElse(getMoney4Fund(pzFromPortal));
    }

    /**
     * Returns the portal's top-level money4Fund, or a new FirstForm when it is null.
     */
    private FirstForm getMoney4Fund(PzFromPortal pzFromPortal) {
        return Optional
                .of(pzFromPortal)
                .map(PzFromPortal::getMoney4Fund)
                .orElse(new FirstForm());
    }

    /**
     * The portal's SumPu3Prev section fills SumForNextYearPU3: four amounts are copied as they are
     * and upl is sign-flipped by negate. If getSumPu3Prev returns null, the chained call throws
     * NullPointerException.
     */
    private void updateSumForNextYearPU3(PzFromPortal pzFromPortal, PZ pz) {
        pz.getBody().getSumForNextYearPU3().setBln(pzFromPortal.getSumPu3Prev().getBln());
        pz.getBody().getSumForNextYearPU3().setVpl(pzFromPortal.getSumPu3Prev().getVpl());
        pz.getBody().getSumForNextYearPU3().setVzn(pzFromPortal.getSumPu3Prev().getVzn());
        pz.getBody().getSumForNextYearPU3().setWst(pzFromPortal.getSumPu3Prev().getWst());
        pz.getBody().getSumForNextYearPU3().setUpl(negate(pzFromPortal.getSumPu3Prev().getUpl()));
    }

    /**
     * The portal's SumPu3Next section fills SumPrevYearForPU3 in the same way, with upl negated.
     * importPzFromPortal later overwrites that upl.
     */
    private void updateSumPrevYearForPU3(PzFromPortal pzFromPortal, PZ pz) {
        pz.getBody().getSumPrevYearForPU3().setBln(pzFromPortal.getSumPu3Next().getBln());
        pz.getBody().getSumPrevYearForPU3().setVpl(pzFromPortal.getSumPu3Next().getVpl());
        pz.getBody().getSumPrevYearForPU3().setVzn(pzFromPortal.getSumPu3Next().getVzn());
        pz.getBody().getSumPrevYearForPU3().setWst(pzFromPortal.getSumPu3Next().getWst());
        pz.getBody().getSumPrevYearForPU3().setUpl(negate(pzFromPortal.getSumPu3Next().getUpl()));
    }

    /**
     * The portal's Corr4Prev section fills Corr4FundNextYearInPU3, again negating upl.
     */
    private void updateCorr4FundNextYearInPu3(PzFromPortal pzFromPortal, PZ pz) {
        pz.getBody().getCorr4FundNextYearInPU3().setBln(pzFromPortal.getCorr4Prev().getBln());
        pz.getBody().getCorr4FundNextYearInPU3().setVpl(pzFromPortal.getCorr4Prev().getVpl());
        pz.getBody().getCorr4FundNextYearInPU3().setVzn(pzFromPortal.getCorr4Prev().getVzn());
        pz.getBody().getCorr4FundNextYearInPU3().setWst(pzFromPortal.getCorr4Prev().getWst());
        pz.getBody().getCorr4FundNextYearInPU3().setUpl(negate(pzFromPortal.getCorr4Prev().getUpl()));
    }

    /**
     * Flips the sign of a comma-decimal number and returns it with a comma again. For example,
     * "12,5" becomes "-12,5" and "100" becomes "-100,0", as a whole number gets one decimal place.
     * Large values are written out in full, so 10000000 becomes "-10000000,0". Zero comes back
     * as "0,0" and not "-0,0".
     */
    private String negate(String value) {
        try {
            // Commas are turned into dots first so that BigDecimal can parse the text.
            value = value.replace(",", ".");
            BigDecimal num = new BigDecimal(value.trim()).negate();
            if (num.scale() < 1) {
                num = num.setScale(1);
            }
            return num.toPlainString().replace(".", ",");
        } catch (Exception e) {
            // not a number: keep the value as it is
        }
        // On failure the value is returned after the comma replacement, so "1,2,3" comes back as
        // "1.2.3". A null value throws inside the try block and null is returned.
        return value;
    }

    /**
     * Copies the portal's Corr4Next amounts into info and sets upl. With a nonzero debt, upl is
     * Corr4Next upl times -1; otherwise it depends on the year. For bln 10, wst 5 and vzn 20, an
     * info in the title year gets vzn - bln - wst = 5, and any other year gets bln + wst - vzn =
     * -5.
     */
    private void setCorr4Fund(PZ pz, PzFromPortal pzFromPortal, Info info) {
        info.setBln(pzFromPortal.getCorr4Next().getBln());
        info.setVpl(pzFromPortal.getCorr4Next().getVpl());
        info.setVzn(pzFromPortal.getCorr4Next().getVzn());
        info.setWst(pzFromPortal.getCorr4Next().getWst());
        if (pz.getTitle().getDebt() != 0) {
            info.setUpl(getBigDecimalOrZero(pzFromPortal.getCorr4Next().getUpl())
                    .multiply(new BigDecimal(-1)).toString());
        } else {
            BigDecimal upl;
            // An info created in importPzFromPortal has the title year minus one, so it always
            // takes the second formula.
            if (info.getYear() == pz.getTitle().getYear()) {
                upl = getBigDecimalOrZero(info.getVzn());
                upl = upl.subtract(getBigDecimalOrZero(info.getBln()));
                upl = upl.subtract(getBigDecimalOrZero(info.getWst()));
            } else {
                upl = getBigDecimalOrZero(info.getBln()).add(getBigDecimalOrZero(info.getWst())).
                        subtract(getBigDecimalOrZero(info.getVzn()));
            }
            info.setUpl(StringDpuUtils.numberToString(upl));
        }
    }
}
