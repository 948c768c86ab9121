/*
 * Stores and loads a package's explanatory note (PZ) as one summary row in third_pu_explanatory
 * and a set of child rows in third_pu_explanatory_fond. create inserts a summary row holding only
 * the package id and year on the caller's connection. For a PZ that has a body, create then hands
 * it to updatePZ3, which writes every summary column by id and brings the child Info rows in line
 * with their delete flags and ids. getPackage reads the summary row for a package and attaches its
 * child rows through getCorrectFondData. Blank child amounts become the string form of zero when
 * child rows are written and when they are read.
 */
package by.telvavan.dpu.repository.pack.pz;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.AbstractPackage;
import by.telvavan.ssf.flk.domain.pack.pz.PZ;
import by.telvavan.ssf.flk.domain.pack.pz.body.Info;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PZRepository {

    private final static Logger log = LoggerFactory.getLogger(PZRepository.class);

    /**
     * Needs a non-null package subtype, since equals is called on it, and an id and year on the
     * package. The connection is committed here but not closed. Any exception is logged and shown
     * in a dialog and is not rethrown. In that case the package data is left unchanged, because
     * setData is only reached on success.
     */
    public void create(DpuConnection connection, AbstractPackage aPackage) {
        PreparedStatement preparedStatement = null;
        try {
            // RETURN_GENERATED_KEYS makes the id of the new row readable from getGeneratedKeys
            // below.
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu_explanatory (package_id,year) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setInt(1, aPackage.getId());
            preparedStatement.setInt(2, aPackage.getYear());
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            // The result of next is not checked, so the code assumes the driver returned exactly
            // one key row, with the new id in column 1.
            rs.next();
            PZ pz = new PZ();
            // For the literal subtype shown, the body is cleared. The PZ then goes into the list
            // without updatePZ3 running, and only package_id and year are stored.
            if (aPackage.getPackageSubtype().equals("Отменяющая")) {
                pz.setBody(null);
            }
            pz.setId(rs.getInt(1));
            // Copying the year into the title keeps it intact, because updatePZ3 writes the year
            // column back from the title.
            pz.getTitle().setYear(aPackage.getYear());
            List<PZ> objects = new ArrayList();
            // The new row holds only package id and year; for a PZ with a body, updatePZ3 then writes
            // the remaining columns from the fresh PZ and commits on its own connection.
            objects.add(pz.getBody() != null ? updatePZ3(pz) : pz);
            aPackage.setData(objects);
            // Commits the inserted row on the caller's connection. It is reached only when nothing
            // above has thrown.
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при создании пачки", e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
    }


    /**
     * Expects a PZ with a non-null body, total and title and every body section present, since
     * each bound value dereferences them. It returns the same instance, with ids filled in on
     * newly inserted Info entries. On SQLException or DatabaseException it logs, shows a dialog
     * and rolls back, and still returns the PZ, so callers cannot tell that the save failed. Other
     * exceptions, such as a NullPointerException from a missing section, propagate.
     */
    public PZ updatePZ3(PZ pz) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // The 41 values after the SQL line up one to one, in order, with its 41 placeholders,
            // ending with year, debt and id. A new column needs its value inserted at the matching
            // position, or every later column shifts.
            preparedStatement = DataSource.getInstance().prepare("UPDATE third_pu_explanatory\n" +
                            " SET pf_vpl=?,\n" +
                            "    pf_bln=?,\n" +
                            "    pf_wst=?,\n" +
                            "    pf_vzn=?,\n" +
                            "    pf_upl=?,\n" +
                            "\n" +
                            "    pfpy_upl=?,\n" +
                            "\n" +
                            "    piny_upl=?,\n" +
                            "\n" +
                            "    pi_upl=?,\n" +
                            "\n" +
                            "    sfny_vpl=?,\n" +
                            "    sfny_bln=?,\n" +
                            "    sfny_wst=?,\n" +
                            "    sfny_vzn=?,\n" +
                            "    sfny_upl=?,\n" +
                            "\n" +
                            "    smzl_vpl=?,\n" +
                            "    smzl_bln=?,\n" +
                            "    smzl_vzn=?,\n" +
                            "\n" +
                            "    apu2_bln=?,\n" +
                            "    apu2_wst=?,\n" +
                            " \n" +
                            "    spyfpu3_vpl=?,\n" +
                            "    spyfpu3_bln=?,\n" +
                            "    spyfpu3_wst=?,\n" +
                            "    spyfpu3_vzn=?,\n" +
                            "    spyfpu3_upl=?,\n" +
                            "\n" +
                            "    c4fnyipu3_vpl=?,\n" +
                            "    c4fnyipu3_bln=?,\n" +
                            "    c4fnyipu3_wst=?,\n" +
                            "    c4fnyipu3_vzn=?,\n" +
                            "    c4fnyipu3_upl=?,\n" +
                            "\n" +
                            "    lp_vpl=?,\n" +
                            "    lp_bln=?,\n" +
                            "    lp_wst=?,\n" +
                            "    lp_vzn=?,\n" +
                            "    lp_upl=?,     ttl_vpl=?,\n" +
                            "    ttl_bln=?,\n" +
                            "    ttl_wst=?,\n" +
                            "    ttl_vzn=?,\n" +
                            "    ttl_upl=? ,    year=? ,    debt=?  WHERE id=?"

                    , pz.getBody().getMoney4Fund().getVpl(), pz.getBody().getMoney4Fund().getBln(), pz.getBody().getMoney4Fund().getWst(),
                    pz.getBody().getMoney4Fund().getVzn(), pz.getBody().getMoney4Fund().getUpl(),

                    pz.getBody().getPayFromPrevYear().getUpl(),

                    pz.getBody().getPayInNextYear().getUpl(),

                    pz.getBody().getPayIndebtedness().getUpl(),

                    pz.getBody().getSumForNextYearPU3().getVpl(), pz.getBody().getSumForNextYearPU3().getBln(), pz.getBody().getSumForNextYearPU3().getWst(),
                    pz.getBody().getSumForNextYearPU3().getVzn(), pz.getBody().getSumForNextYearPU3().getUpl(),

                    pz.getBody().getSumNotZL().getVpl(), pz.getBody().getSumNotZL().getBln(), pz.getBody().getSumNotZL().getVzn(),

                    pz.getBody().getAfterPU2().getBln(), pz.getBody().getAfterPU2().getWst(),

                    pz.getBody().getSumPrevYearForPU3().getVpl(), pz.getBody().getSumPrevYearForPU3().getBln(), pz.getBody().getSumPrevYearForPU3().getWst(), pz.getBody().getSumPrevYearForPU3().getVzn(), pz.getBody().getSumPrevYearForPU3().getUpl(),

                    pz.getBody().getCorr4FundNextYearInPU3().getVpl(), pz.getBody().getCorr4FundNextYearInPU3().getBln(), pz.getBody().getCorr4FundNextYearInPU3().getWst(), pz.getBody().getCorr4FundNextYearInPU3().getVzn(), pz.getBody().getCorr4FundNextYearInPU3().getUpl(),

                    pz.getBody().getLiquidPlat().getVpl(), pz.getBody().getLiquidPlat().getBln(), pz.getBody().getLiquidPlat().getWst(), pz.getBody().getLiquidPlat().getVzn(), pz.getBody().getLiquidPlat().getUpl(),

                    pz.getTotal().getVpl(), pz.getTotal().getBln(), pz.getTotal().getWst(), pz.getTotal().getVzn(), pz.getTotal().getUpl(), pz.getTitle().getYear(), pz.getTitle().getDebt(), pz.getId());
            // If no row has this id, nothing is changed and no error is raised here.
            preparedStatement.executeUpdate();
            // Committing the summary row before the child loop means a later child-row failure
            // cannot undo it through the rollback below.
            connection.commit();
            // A null or empty Info list skips the child sync. An Info flagged for delete that has
            // no id was never stored and is simply ignored.
            if (CollectionUtils.isNotEmpty(pz.getBody().getCorrection4Fund().getInfo())) {
                for (Info info : pz.getBody().getCorrection4Fund().getInfo()) {
                    if (info.isDelete()) {
                        if (info.getId() != null) {
                            // The delete runs on the DataSource connection and commits itself. A
                            // failure is rethrown into the catch below, which stops the loop.
                            deleteCorrectFondData(info.getId());
                        }
                    } else if (info.getId() == null) {
                        // The insert sets the generated id on the Info. Saving the same PZ again
                        // therefore updates that row instead of inserting a duplicate.
                        saveCorrectFondData(info, pz.getId(), connection);
                    } else {
                        // A failed row update is logged inside that method and rethrown to the
                        // catch below, so the remaining rows are not processed.
                        updateCorrectFondData(pz.getId(), info.getId(), info, connection);
                    }
                }
            }
            // Makes the updates from updateCorrectFondData durable, because that method does not
            // commit.
            connection.commit();

        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при сохранении", e);
            try {
                // Rollback only discards work not yet committed. The summary row and each inserted
                // child row were already committed, so they remain. A failure while rolling back
                // is ignored.
                connection.rollback();
            } catch (SQLException e1) {
            }
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
        return pz;
    }

    /**
     * Returns a list with at most one PZ. If several rows match, only the first in result-set
     * order is read. With no row, or on an SQLException (which is logged only), an empty list is
     * returned. A null packageId fails in setInt through auto-unboxing.
     */
    public List<PZ> getPackage(Integer packageId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_explanatory WHERE package_id=?");
            preparedStatement.setInt(1, packageId);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                PZ pz = new PZ();

                // The id must be set before the child rows are loaded below, since it is their
                // lookup key.
                pz.setId(resultSet.getInt("id"));

                // Summary amounts are copied exactly as JDBC returns them. SQL NULL stays null,
                // and unlike child rows no zero is substituted.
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

                pz.getTitle().setYear(resultSet.getInt("year"));
                // The cast narrows the stored int to a byte, so values outside -128..127 wrap. For
                // example, 300 becomes 44.
                pz.getTitle().setDebt((byte) resultSet.getInt("debt"));

                // The child rows are appended to the Info list of the fresh PZ, on the same
                // connection that read the summary row.
                pz.getBody().getCorrection4Fund().getInfo().addAll(getCorrectFondData(pz.getId(), connection));

                List<PZ> objects = new ArrayList();
                objects.add(pz);


                return objects;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
        return new ArrayList();
    }

    /**
     * Inserts one child row linked to expId, writes the generated id back into the Info and
     * commits at once. Errors are logged and rethrown to updatePZ3.
     */
    private Info saveCorrectFondData(Info info, Integer expId, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO third_pu_explanatory_fond (year,upl,bln,vpl,vzn,wst,third_pu_explanatory_id) VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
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
            // This commit also makes durable any earlier uncommitted work on the same connection.
            // That includes updates made by updateCorrectFondData earlier in the same loop.
            connection.commit();
            return info;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Rewrites every column of the child row with the given id, including its parent link, which
     * is set to expId. There is no commit here: the row stays pending until the caller commits or
     * rolls back.
     */
    private void updateCorrectFondData(Integer expId, Integer id, Info info, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE third_pu_explanatory_fond SET year=?,upl=?,bln=?,vpl=?,vzn=?,wst=?,third_pu_explanatory_id=? where id =?", Statement.RETURN_GENERATED_KEYS);
            // JDBC binds parameters by index, so setting parameter 8 first has no effect on the
            // result.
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
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Public and independent of any caller connection: it deletes through the DataSource
     * connection and commits. Exceptions are logged and rethrown.
     */
    public void deleteCorrectFondData(Integer id) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement("DELETE FROM third_pu_explanatory_fond WHERE id=?");
            preparedStatement.setInt(1, id);
            preparedStatement.execute();
            DataSource.getInstance().getConnection().commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Loads every child row of one summary row, in whatever order the database returns them, since
     * the query has no ORDER BY. Blank amounts are mapped to zero. Each Info gets its id, so a
     * later updatePZ3 updates these rows instead of inserting them again.
     */
    private List<Info> getCorrectFondData(Integer thirdPuExpId, DpuConnection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        try {
            List<Info> result = new ArrayList<>();
            preparedStatement = connection.prepareStatement("SELECT * FROM third_pu_explanatory_fond WHERE third_pu_explanatory_id=?");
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
                info.setId(resultSet.getInt("id"));

                result.add(info);
            }
            return result;
        } catch (Exception e) {
            // This is a rethrow without logging, and getPackage logs it instead. Only SQLException
            // can come from the try block, and Java's precise rethrow lets the method keep its
            // throws SQLException clause.
            throw e;
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Both null and blank input, meaning empty or whitespace only, become the string form of
     * BigDecimal.ZERO from StringValidation. For example, "   " becomes that zero string. Any
     * non-blank value, such as "12.5", is returned unchanged without checking that it is a number.
     */
    private String getZeroIfNull(String data) {
        return StringUtils.isNotBlank(data)?data: StringValidation.numberToString(BigDecimal.ZERO);
    }
}
