/*
 * Stores and reads rows of the package table for the current organization and user, and moves or
 * deletes the item rows (first_pu, second_pu, third_pu, zu1 and the third_pu child tables) that
 * point at a package through package_id. Every row read from package goes through
 * toAbstractPackage, so the list, lookup and search methods return packages built the same way.
 * The current organization and current user are read from CurrentOrganizationService and
 * CurrentUserService, so both must be set before most methods run. Most writes end with an
 * explicit commit, while saveOnImport switches its connection to auto-commit. Before it lists
 * drafts, getActiveOrganizationPackages adds the portal columns to package when they are missing
 * and no external Postgres is in use.
 */
package by.telvavan.dpu.database.repository.pack;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.dpu.model.LockedObject;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pz.PZ;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the item model T held by a package. Apart from its logger the class keeps no
 * fields, so a new instance can be made wherever one is needed, as save does with PZRepository.
 */
public class AbstractPackageRepository<T extends AbstractPu> {
    private static final Logger log = LoggerFactory.getLogger(AbstractPackageRepository.class);

    /**
     * Inserts a new package, stores the generated key in its id and commits.
     * For THIRD_EXP_PU packages the PZ rows are created on the same connection after the id is
     * set, because they need the new package id.
     */
    public AbstractPackage<T> save(AbstractPackage<T> aPackage) throws SQLException {
        // The PZ rows below are created on this same connection, so the commit that follows covers
        // both the package row and its PZ rows.
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        ResultSet rs;
        try {
            preparedStatement = connection.prepareStatement(
                    "INSERT INTO package (year,quarter,status,organization_id,name,unp,unpf,user_id,type,alias,package_type,organization_name,head_name,phone) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS
            );
            // setData fills the 14 placeholders in the order of the column list above, from year
            // to phone, so the two must be changed together.
            setData(preparedStatement, aPackage);
            preparedStatement.executeUpdate();
            // When the driver returns no generated key row, the package keeps whatever id it
            // already had.
            rs = preparedStatement.getGeneratedKeys();
            if (rs.next()) {
                aPackage.setId(rs.getInt(1));
            }
            rs.close();
            // The cast goes through the raw AbstractPackage type because AbstractPackage<T> cannot
            // be cast straight to AbstractPackage<PZ>; the cast is unchecked.
            if (aPackage.getPackageType() == PackageType.THIRD_EXP_PU) {
                new PZRepository().create(connection, (AbstractPackage<PZ>) (AbstractPackage) aPackage);
            }
            connection.commit();
            return aPackage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A message that starts with the duplicate key text PostgreSQL uses leads to
            // DataSource.updateSequence for package and then a fresh call to save with the same
            // package. That call's result is returned, and this attempt is never rolled back.
            if (e.getMessage() != null && e.getMessage().startsWith("ERROR: duplicate key value violates")) {
                DataSource.getInstance().updateSequence("package");
                return save(aPackage);
            }
            // Any other error rolls back the open transaction, including PZ rows that were already
            // inserted, and then rethrows the original exception.
            connection.rollback();
            throw e;
        } finally {
            // Errors from close are only logged, so they cannot hide the returned package or the
            // exception already thrown.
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
     * Unlike save, this insert also writes form_date and the five portal columns, takes no PZ
     * step, and returns only the new id. The package is filled through setDataOnImport, whose
     * preconditions apply.
     */
    public Integer saveOnImport(AbstractPackage<T> aPackage) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        ResultSet rs;
        try {
            // Auto-commit makes executeUpdate commit the insert by itself. The method does not
            // turn auto-commit off again, so the connection keeps this setting after it returns.
            connection.setAutoCommit(true);
            preparedStatement = connection.prepareStatement(
                    "INSERT INTO package (type,package_type,year,quarter,status,organization_id,alias,name,unp,unpf,user_id,form_date,organization_name,head_name,phone,portal_id, portal_status,portal_ticket,portal_date,portal_file_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS
            );
            setDataOnImport(preparedStatement, aPackage);
            preparedStatement.executeUpdate();
            rs = preparedStatement.getGeneratedKeys();
            // The result of next is not checked. When no key row comes back, getInt throws and the
            // catch block handles the exception.
            rs.next();
            aPackage.setId(rs.getInt(1));
            rs.close();
            return aPackage.getId();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connection.rollback();
            throw e;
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
     * Collects portal_id from the packages of the current organization's fund number (unpf) that
     * have a portal id and whose portal_status is not one of the three listed codes. Both the
     * statement and the result set are closed by try-with-resources.
     */
    public List<Integer> getAllPortalIds() throws DatabaseException, SQLException {
        List<Integer> result = new ArrayList<>();
        String sql = "select portal_id\n" +
                "from package where portal_id is not null AND portal_status NOT IN('4','7','9')  AND unpf = ?";
        try (PreparedStatement prepare = DataSource.getInstance().prepare(sql, CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond());
             ResultSet resultSet = prepare.executeQuery()) {
            while (resultSet.next()) {
                result.add(resultSet.getInt(1));
            }
        }
        return result;
    }

    public void updatePortalStatus(Integer packageId, String status) throws DatabaseException, SQLException {
        // The status string is written exactly as given; callers pass the code form that
        // toAbstractPackage later reads through PortalStatus.getStatusByCode.
        try (PreparedStatement prepare = DataSource.getInstance().prepare("update package set portal_status = ? where id = ?", status, packageId)) {
            prepare.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Overwrites the editable and portal columns of an existing package and commits. A missing
     * subtype is stored as an empty type, as save does.
     */
    public AbstractPackage<T> update(AbstractPackage<T> aPackage) throws SQLException {
        // Binds 16 placeholders with the row id last for the WHERE clause. Missing values get
        // defaults: a null year becomes 4700, a null quarter becomes -1, a null portal status
        // becomes an empty string, and a null portal id or file id becomes SQL NULL. For example,
        // a package with quarter null and portal id null is stored with quarter -1 and portal_id
        // NULL. The id is unboxed, so the package must already have one.
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(
                "UPDATE package SET type=?, year=?, quarter=?, alias=? , status=?,name=?,form_date=?,organization_name=?,head_name=?,phone=?,portal_id=?,portal_status=?,portal_ticket=?,portal_date=?,portal_file_id=? WHERE id=?")) {
            preparedStatement.setString(1, aPackage.getPackageSubtype() != null ? aPackage.getPackageSubtype().getName() : "");
            preparedStatement.setInt(2, (aPackage.getYear() != null) ? aPackage.getYear() : 4700);
            preparedStatement.setInt(3, (aPackage.getQuarter() != null) ? aPackage.getQuarter() : -1);
            preparedStatement.setString(4, aPackage.getAlias());
            preparedStatement.setString(5, aPackage.getStatus());
            preparedStatement.setString(6, aPackage.getName());
            preparedStatement.setString(7, aPackage.getFormDate());
            preparedStatement.setString(8, aPackage.getOrganizationName());
            preparedStatement.setString(9, aPackage.getHeadName());
            preparedStatement.setString(10, aPackage.getPhone());
            if (aPackage.getPortalId() != null) {
                preparedStatement.setInt(11, aPackage.getPortalId());
            } else {
                preparedStatement.setNull(11, Types.INTEGER);
            }
            preparedStatement.setString(12, (aPackage.getPortalStatus() != null) ? aPackage.getPortalStatus().getCode() : "");
            preparedStatement.setString(13, aPackage.getPortalTicket());
            // portal_date is kept as text; toAbstractPackage turns it back into a date with
            // StringDpuUtils.getLocalDateOrNull.
            preparedStatement.setString(14, StringDpuUtils.dateToString(aPackage.getSendDate()));
            if (aPackage.getFileId() != null) {
                preparedStatement.setInt(15, aPackage.getFileId());
            } else {
                preparedStatement.setNull(15, Types.INTEGER);
            }
            preparedStatement.setInt(16, aPackage.getId());
            preparedStatement.executeUpdate();
            connection.commit();
            return aPackage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the DRAFT packages of the given type for the current organization. Each package
     * carries data_count, the number of item rows that reference it. Errors are logged and
     * swallowed, and the list built up to that point is returned.
     */
    public List<AbstractPackage<T>> getActiveOrganizationPackages(PackageType packageType) throws SQLException {
        if (!DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) {
            checkPortalColumn();
        }
        List<AbstractPackage<T>> result = new ArrayList<>();
        log.trace("начитываем пачки в работе. Тип: " + packageType.getMsg());
        DpuConnection connection = DataSource.getInstance().getConnection();
        // The CASE counts rows only in the item table that matches package_type. It has no ELSE
        // branch, so any other type, THIRD_EXP_PU for example, gets a NULL data_count.
        String query =
                " select package.*,\n" +
                        "       (case\n" +
                        "            when (package_type = 'THIRD_PU') THEN (\n" +
                        "                select count(*)\n" +
                        "                from third_pu\n" +
                        "                where package_id = package.id)\n" +
                        "            when (package_type = 'FIRST_PU') THEN (\n" +
                        "                select count(*)\n" +
                        "                from first_pu\n" +
                        "                where package_id = package.id)\n" +
                        "            when (package_type = 'ZU1') THEN (\n" +
                        "                select count(*)\n" +
                        "                from ZU1\n" +
                        "                where package_id = package.id)\n" +
                        "            when (package_type = 'SECOND_PU') THEN (\n" +
                        "                select count(*)\n" +
                        "                from second_pu\n" +
                        "                where package_id = package.id)\n" +
                        "           END) as data_count\n" +
                        "from package WHERE organization_id=? AND PACKAGE_TYPE=? AND STATUS = 'DRAFT'";
        // A user who is not logged in as admin and has no access-to-all flag sees only their own
        // packages. Such a user adds a third placeholder for user_id.
        boolean onlyPersonData = !"admin".equals(CurrentUserService.getInstance().getCurrentUser().getLogin())
                && !CurrentUserService.getInstance().getCurrentUser().isAccessToAll();
        if (onlyPersonData) {
            query += "AND user_id=?";
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            // package_type holds the type's table name in upper case, the same form setData
            // writes, so the filter has to use that form too.
            preparedStatement.setString(2, packageType.getTableName().toUpperCase());
            if (onlyPersonData) {
                preparedStatement.setInt(3, CurrentUserService.getInstance().getCurrentUser().getId());
            }

            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                AbstractPackage<T> tAbstractPackage = toAbstractPackage(resultSet);
                // data_count is read as a string and is null for types that the CASE above does
                // not count.
                tAbstractPackage.setCountData(resultSet.getString("data_count"));
                result.add(tAbstractPackage);
            }
            log.trace("всего начитали документов: " + result.size());
            // The commit ends the read transaction. When an error occurs it is rolled back
            // instead, and the method still returns the packages mapped before the error.
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connection.rollback();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns every package of the type for the current organization whose status is not DRAFT,
     * narrowed to the user's own rows by the same rule as the active list. Errors are logged and
     * the packages read so far are returned.
     */
    public List<AbstractPackage<T>> getArchiveOrganizationPackages(PackageType packageType) throws SQLException {
        List<AbstractPackage<T>> result = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        String query =
                "SELECT * FROM package WHERE organization_id=? AND package_type=? AND status<>'DRAFT' ";
        boolean onlyPersonData = !"admin".equals(CurrentUserService.getInstance().getCurrentUser().getLogin())
                && !CurrentUserService.getInstance().getCurrentUser().isAccessToAll();
        if (onlyPersonData) {
            query += " AND user_id=?";
        }

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, packageType.getTableName().toUpperCase());
            if (onlyPersonData) {
                preparedStatement.setInt(3, CurrentUserService.getInstance().getCurrentUser().getId());
            }
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                result.add(toAbstractPackage(resultSet));
            }
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            connection.rollback();
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Returns null both when no package has this id and when the query fails, so callers cannot
     * tell the two cases apart.
     */
    public AbstractPackage<T> findById(int id) {
        PreparedStatement preparedStatement = null;
        try {
            String query =
                    "SELECT * FROM package WHERE id=?";
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement(query);
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return toAbstractPackage(resultSet);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Maps the current row of a package query; the result set must include every column of
     * package. getInt returns 0 for SQL NULL, so a NULL year or quarter becomes 0. For portal_id
     * and portal_file_id, both NULL and any value of 0 or less become null: a NULL portal_id reads
     * as 0 and is stored as null.
     */
    private AbstractPackage<T> toAbstractPackage(ResultSet resultSet) throws SQLException {
        AbstractPackage<T> abstractPackage = new AbstractPackage<>();
        abstractPackage.setId(resultSet.getInt("id"));
        abstractPackage.setName(resultSet.getString("name"));
        abstractPackage.setYear(resultSet.getInt("year"));
        abstractPackage.setQuarter(resultSet.getInt("quarter"));
        abstractPackage.setStatus(resultSet.getString("status"));
        abstractPackage.setOrganizationId(resultSet.getInt("organization_id"));
        abstractPackage.setAlias(resultSet.getString("alias"));
        // Reverses column 9 of setData, where a missing subtype was written as an empty string.
        abstractPackage.setPackageSubtype(PackageSubtype.getByName(resultSet.getString("type")));
        abstractPackage.setUnpf(resultSet.getString("unpf"));
        abstractPackage.setUnp(resultSet.getString("unp"));
        abstractPackage.setFormDate(resultSet.getString("form_date"));
        abstractPackage.setOrganizationName(resultSet.getString("organization_name"));
        abstractPackage.setHeadName(resultSet.getString("head_name"));
        abstractPackage.setPhone(resultSet.getString("phone"));
        // The stored value is the upper-cased table name written by setData and saveOnImport.
        abstractPackage.setPackageType(PackageType.getByTableName(resultSet.getString("package_type")));
        abstractPackage.setPortalStatus(PortalStatus.getStatusByCode(resultSet.getString("portal_status")));
        int portalId = resultSet.getInt("portal_id");
        abstractPackage.setPortalId(portalId > 0 ? portalId : null);
        abstractPackage.setPortalTicket(resultSet.getString("portal_ticket"));
        abstractPackage.setSendDate(StringDpuUtils.getLocalDateOrNull(resultSet.getString("portal_date")));
        int portalFileId = resultSet.getInt("portal_file_id");
        abstractPackage.setFileId(portalFileId > 0 ? portalFileId : null);
        return abstractPackage;
    }

    /**
     * Deletes the package row and commits it, then runs the four item helpers. Each helper acts
     * only when packageType matches its own type, so at most one of them removes rows. Types
     * outside FIRST_PU, SECOND_PU, THIRD_PU and ZU1 remove only the package row. The caller must
     * pass the package's real type. Errors are logged, not thrown.
     */
    public void delete(Integer id, PackageType packageType) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM package WHERE id=?");
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
            connection.commit();
            // The package row is already committed at this point, and every helper commits its own
            // deletes separately.
            deleteFirstPU(id, packageType, connection);
            deleteSecondPU(id, packageType, connection);
            deleteThirdPU(id, packageType, connection);
            deleteZu1(id, packageType, connection);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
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

    private void deleteZu1(Integer id, PackageType packageType, DpuConnection connection) throws SQLException {
        if (PackageType.ZU1.equals(packageType)) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM zu1 WHERE package_id=?")) {
                preparedStatement.setInt(1, id);
                int count = preparedStatement.executeUpdate();
                log.info("DELETE zu1 where package_id:" + id + ", count deleted = " + count);
            }
            connection.commit();
        }
    }

    /**
     * Third-type items have child rows in third_pu_experience and third_pu_payments that are keyed
     * by third_pu_id. Their ids are selected first, because once the third_pu rows are deleted
     * they can no longer be found by package_id. Each child delete is committed on its own. For a
     * package with two third_pu rows this means two experience deletes, two payment deletes, one
     * third_pu delete and five commits.
     */
    private void deleteThirdPU(Integer packageId, PackageType packageType, DpuConnection connection) throws SQLException {
        if (PackageType.THIRD_PU.equals(packageType)) {
            String query = "SELECT id FROM third_pu WHERE package_id=?";
            try (PreparedStatement select = connection.prepareStatement(query);
                 PreparedStatement deleteExperience = connection.prepareStatement("DELETE FROM third_pu_experience where third_pu_id=?");
                 PreparedStatement deletePayments = connection.prepareStatement("DELETE FROM third_pu_payments where third_pu_id=?");
                 PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM third_pu WHERE package_id=?")) {
                select.setInt(1, packageId);
                ResultSet resultSet = select.executeQuery();
                while (resultSet.next()) {
                    int id = resultSet.getInt("id");
                    deleteExperience.setInt(1, id);
                    int count = deleteExperience.executeUpdate();
                    log.info("DELETE third_pu_experience where third_pu_id:" + id + ", count deleted = " + count);
                    connection.commit();
                    deletePayments.setInt(1, id);
                    count = deletePayments.executeUpdate();
                    log.info("DELETE third_pu_payments where third_pu_id:" + id + ", count deleted = " + count);
                    connection.commit();
                }
                preparedStatement.setInt(1, packageId);
                int count = preparedStatement.executeUpdate();
                log.info("DELETE third_pu where package_id:" + packageId + ", count deleted = " + count);
            }
            connection.commit();
        }
    }

    private void deleteSecondPU(Integer id, PackageType packageType, DpuConnection connection) throws SQLException {
        if (PackageType.SECOND_PU.equals(packageType)) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM second_pu WHERE package_id=?")) {
                preparedStatement.setInt(1, id);
                int count = preparedStatement.executeUpdate();
                log.info("DELETE second_pu where package_id:" + id + ", count deleted = " + count);
            }
            connection.commit();
        }
    }

    private void deleteFirstPU(Integer id, PackageType packageType, DpuConnection connection) throws SQLException {
        if (PackageType.FIRST_PU.equals(packageType)) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM first_pu WHERE package_id=?")) {
                preparedStatement.setInt(1, id);
                int count = preparedStatement.executeUpdate();
                log.info("DELETE first_pu where package_id:" + id + ", count deleted = " + count);
            }
            connection.commit();
        }
    }

    /**
     * Looks for another package in the current organization with the same alias, status and type
     * that is in DRAFT, and returns the login of the user who created it. It returns null when
     * there is no such package, when the query fails, or when no user row matches, because the
     * left join then yields a NULL login. Only the first matching row is read.
     */
    public String getCreatorLogin(AbstractPackage<T> abstractPackage) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            String query =
                    "select ur.login\n" +
                            "from package pc left join \"user\" ur on pc.user_id = ur.id\n" +
                            "WHERE pc.alias=? AND pc.status=? AND pc.package_type=? AND pc.organization_id=? AND status = 'DRAFT'";
            // A package that has an id is left out of its own search, so an update does not find
            // itself. A new package without an id is compared with every other package.
            if (abstractPackage.getId() != null) {
                query += " AND pc.id <> ? ";
            }
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, abstractPackage.getAlias());
            preparedStatement.setString(2, abstractPackage.getStatus());
            preparedStatement.setString(3, abstractPackage.getPackageType().getTableName().toUpperCase());
            preparedStatement.setInt(4, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            if (abstractPackage.getId() != null) {
                preparedStatement.setInt(5, abstractPackage.getId());
            }
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Fills save's INSERT in the same column order. The year is unboxed, so a null year throws,
     * while a null quarter is stored as -1. user_id always comes from the current user, not from
     * the package, and a missing subtype is written as an empty string.
     */
    private void setData(PreparedStatement preparedStatement, AbstractPackage<T> aPackage) throws SQLException {
        preparedStatement.setInt(1, aPackage.getYear());
        preparedStatement.setInt(2, aPackage.getQuarter() != null ? aPackage.getQuarter() : -1);
        preparedStatement.setString(3, aPackage.getStatus());
        preparedStatement.setInt(4, aPackage.getOrganizationId());
        preparedStatement.setString(5, aPackage.getName());
        preparedStatement.setString(6, aPackage.getUnp());
        preparedStatement.setString(7, aPackage.getUnpf());
        preparedStatement.setInt(8, CurrentUserService.getInstance().getCurrentUser().getId());
        preparedStatement.setString(9, aPackage.getPackageSubtype() != null ? aPackage.getPackageSubtype().getName() : "");
        preparedStatement.setString(10, aPackage.getAlias());
        preparedStatement.setString(11, aPackage.getPackageType().getTableName().toUpperCase());
        preparedStatement.setString(12, aPackage.getOrganizationName());
        preparedStatement.setString(13, aPackage.getHeadName());
        preparedStatement.setString(14, aPackage.getPhone());
    }

    /**
     * Fills saveOnImport's INSERT in its own column order, which differs from save's. Year and
     * quarter are both unboxed with no default, so neither may be null, and getPortalStatus must
     * not be null because its code is read. A null send date is stored as an empty string. A null
     * portal id or file id is bound as SQL NULL.
     */
    private void setDataOnImport(PreparedStatement preparedStatement, AbstractPackage<T> aPackage) throws SQLException {
        preparedStatement.setString(1, aPackage.getPackageSubtype() != null ? aPackage.getPackageSubtype().getName() : "");
        preparedStatement.setString(2, aPackage.getPackageType().getTableName().toUpperCase());
        preparedStatement.setInt(3, aPackage.getYear());
        preparedStatement.setInt(4, aPackage.getQuarter());
        preparedStatement.setString(5, aPackage.getStatus());
        preparedStatement.setInt(6, aPackage.getOrganizationId());
        preparedStatement.setString(7, aPackage.getAlias());
        preparedStatement.setString(8, aPackage.getName());
        preparedStatement.setString(9, aPackage.getUnp());
        preparedStatement.setString(10, aPackage.getUnpf());
        preparedStatement.setInt(11, CurrentUserService.getInstance().getCurrentUser().getId());
        preparedStatement.setString(12, aPackage.getFormDate());
        preparedStatement.setString(13, aPackage.getOrganizationName());
        preparedStatement.setString(14, aPackage.getHeadName());
        preparedStatement.setString(15, aPackage.getPhone());
        if (aPackage.getPortalId() != null) {
            preparedStatement.setInt(16, aPackage.getPortalId());
        } else {
            preparedStatement.setNull(16, Types.NULL);
        }
        preparedStatement.setString(17, aPackage.getPortalStatus().getCode());
        preparedStatement.setString(18, aPackage.getPortalTicket());
        preparedStatement.setString(19, (aPackage.getSendDate() != null) ? StringDpuUtils.dateToString(aPackage.getSendDate()) : "");
        if (aPackage.getFileId() != null) {
            preparedStatement.setInt(20, aPackage.getFileId());
        } else {
            preparedStatement.setNull(20, Types.NULL);
        }
    }

    /**
     * Moves the given items to abstractPackage by rewriting their package_id in one batch. The
     * table name comes from the package type, because a placeholder cannot stand for a table.
     * The batch is committed. Errors are logged, not thrown.
     */
    public void changePackage(List<T> data, AbstractPackage<T> abstractPackage) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // The table name is placed into the SQL by String.format, so it comes from the package
            // type and never from user input.
            preparedStatement = connection.prepareStatement(String.format("UPDATE %s set package_id=? where id=?", abstractPackage.getPackageType().getTableName().toUpperCase()));
            for (T t : data) {
                // Every item in the batch gets the same target package id, and each one is matched
                // by its own id. An empty list executes an empty batch.
                preparedStatement.setInt(1, abstractPackage.getId());
                preparedStatement.setInt(2, t.getId());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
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
     * Returns true when an item of the package is locked by a user other than the current one.
     * Every locked row the query returns is examined. Errors and packages with no locked rows give
     * false.
     */
    public boolean isPackageHasLockedObjects(AbstractPackage<T> abstractPackage) {
        PreparedStatement preparedStatement = null;
        try {
            // The item table is picked from the package type in the same way changePackage picks
            // it. Only rows that have a locked_by value are returned.
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement(
                    String.format("select locked_by \n" +
                            "    from %s where package_id=? AND locked_by IS NOT NULL", abstractPackage.getPackageType().getTableName().toUpperCase()));
            preparedStatement.setInt(1, abstractPackage.getId());
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String lockedBy = resultSet.getString(1);
                // A blank lock is ignored, and so is a lock held under the current user's own
                // login. The first row locked by any other login ends the scan with true.
                if (StringUtils.isNotBlank(lockedBy) &&
                    !lockedBy.equals(CurrentUserService.getInstance().getCurrentUser().getLogin())) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Lists every locked item across the four item tables. The third column of each branch labels
     * its source table; the union takes the column name package_type from the first branch. On any
     * error an empty list is returned.
     */
    public List<LockedObject> getAllLockedObjects() {
        try {
            return DataSource.getInstance().queryForList(
                    "select id, locked_by, 'FIRST_PU' AS package_type\n" +
                            "from first_pu\n" +
                            "where locked_by is not null\n" +
                            "union all\n" +
                            "select id, locked_by, 'SECOND_PU'\n" +
                            "from second_pu\n" +
                            "where locked_by is not null\n" +
                            "union all\n" +
                            "select id, locked_by, 'THIRD_PU'\n" +
                            "from third_pu\n" +
                            "where locked_by is not null\n" +
                            "union all\n" +
                            "select id, locked_by, 'THIRD_EXP_PU'\n" +
                            "from third_pu_explanatory\n" +
                            "where locked_by is not null",
                    resultSet -> {
                        LockedObject lockedObject = new LockedObject();
                        lockedObject.setObjectId(resultSet.getInt("id"));
                        lockedObject.setLockedBy(resultSet.getString("locked_by"));
                        // Every label in the query is the name of an existing PackageType
                        // constant, so valueOf can resolve each one.
                        lockedObject.setPackageType(StringUtils.isNotBlank(resultSet.getString("package_type")) ?
                            PackageType.valueOf(resultSet.getString("package_type")) : null);
                        return lockedObject;
                    });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Finds item rows in the first, second and third tables whose insurance number or names match
     * criteria, limited to the packages of the current organization. Each hit carries the person's
     * data and the package it belongs to. The packages are loaded into a map by id first, so each
     * hit can be linked to its package without another query.
     */
    public List<FindPanelResult> findPersonPackages(String criteria) throws SQLException, DatabaseException {
        Map<Integer, AbstractPackage<T>> packages = new HashMap<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        String query =
                " select * from package WHERE organization_id=? ";

        // The pattern matches criteria that begin with seven digits followed by a Latin or
        // Cyrillic letter. Such criteria are passed through StringDpuUtils.toLatin before the
        // search.
        Pattern p = Pattern.compile("^\\d{7}[A-zА-я]");
        Matcher matcher = p.matcher(criteria);
        if (matcher.find()) {
            criteria = StringDpuUtils.toLatin(criteria);
        }

        // When criteria is not a valid insurance number (isNotValidCln is true), a trailing % is
        // added so that LIKE matches it as a prefix. A valid insurance number is matched exactly.
        if (StringDpuUtils.isNotValidCln(criteria)) {
            criteria = criteria + "%";
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                AbstractPackage<T> tAbstractPackage = toAbstractPackage(resultSet);
                packages.put(tAbstractPackage.getId(), tAbstractPackage);
            }
        }

        // The ids come from integer keys read from the database and are joined with commas
        // straight into the IN lists of the search query.
        String packIds = StringUtils.join(packages.keySet(), ",");
        // The first_pu branch falls back to the insurance_* name columns when its own name columns
        // are empty, and it matches on both sets of columns. The second and third branches match
        // only their own columns. The column names of the result come from the first branch.
        String searchQuery = "" +
                "SELECT insurance_number,\n" +
                "       CASE WHEN (first_name IS NULL OR first_name = '') THEN insurance_first_name ELSE first_name END first_name,\n" +
                "       CASE WHEN (last_name IS NULL OR last_name = '') THEN insurance_last_name ELSE last_name END     last_name,\n" +
                "       CASE\n" +
                "           WHEN (middle_name IS NULL OR middle_name = '') THEN insurance_middle_name\n" +
                "           ELSE middle_name END                                                                         middle_name,\n" +
                "       id,\n" +
                "       package_id,\n" +
                "       'FIRST_PU'\n" +
                "FROM first_pu\n" +
                "WHERE package_id in (" + packIds + ")\n" +
                "  AND (insurance_number like ? OR first_name LIKE ? OR last_name LIKE ? OR middle_name like ? OR\n" +
                "       insurance_first_name like ? OR\n" +
                "       insurance_last_name like ? OR insurance_middle_name like ?)\n" +
                "UNION ALL\n" +
                "SELECT insurance_number, first_name, last_name, middle_name, id, package_id, 'SECOND_PU'\n" +
                "from second_pu\n" +
                "WHERE package_id in (" + packIds + ")\n" +
                "  AND (insurance_number like ? OR first_name LIKE ? OR last_name LIKE ? OR middle_name like ?)\n" +
                "union ALL\n" +
                "SELECT insurance_number, first_name, last_name, middle_name, id, package_id, 'THIRD_PU'\n" +
                "FROM third_pu\n" +
                "WHERE package_id in (" + packIds + ")\n" +
                "  AND (insurance_number like ? OR first_name LIKE ? OR last_name LIKE ? OR middle_name like ?)";
        try (PreparedStatement prepare = DataSource.getInstance().getConnection().prepareStatement(searchQuery)) {
            // every placeholder in the search query takes the search criteria
            int parameterCount = StringUtils.countMatches(searchQuery, '?');
            // For this query countMatches gives 15 placeholders, 7 in the first branch and 4 in
            // each of the other two. Every one of them is bound to the same criteria string.
            for (int i = 1; i <= parameterCount; i++) {
                prepare.setString(i, criteria);
            }
            ResultSet resultSet = prepare.executeQuery();
            List<FindPanelResult> findPanelResults = new ArrayList<>();
            while (resultSet.next()) {
                FindPanelResult findPanelResult = new FindPanelResult();
                findPanelResult.setId(resultSet.getInt("id"));
                InsuredPerson insuredPerson = new InsuredPerson();
                insuredPerson.setFirstName(resultSet.getString("first_name"));
                insuredPerson.setLastName(resultSet.getString("last_name"));
                insuredPerson.setMiddleName(resultSet.getString("middle_name"));
                insuredPerson.setInsuranceNumber(resultSet.getString("insurance_number"));
                // Every hit has a package_id from packIds, so the lookup finds a package loaded
                // above.
                findPanelResult.setAbstractPackage(packages.get(resultSet.getInt("package_id")));
                findPanelResult.setInsuredPerson(insuredPerson);
                findPanelResults.add(findPanelResult);
            }
            return findPanelResults;
        }
    }

    /**
     * Counts the columns named portal_id in the package table. When there are none, it adds all
     * five portal columns and commits. portal_id alone decides for all five. If the count query
     * fails, count stays 0 and the ALTER statements are attempted anyway. Errors from the ALTER
     * statements are printed, not thrown.
     */
    private void checkPortalColumn() {
        int count = 0;
        DpuConnection connection = DataSource.getInstance().getConnection();
        try {
            ResultSet resultSet = connection.prepareStatement("select count(*) as total FROM pragma_table_info('package') where name='portal_id'").executeQuery();
            while (resultSet.next()) {
                count = resultSet.getInt("total");
            }
        } catch (Exception e) {
            log.error("Error ", e);
        }

        if (count == 0) {
            try {
                // The connection is fetched again from DataSource before the ALTER statements run.
                connection = DataSource.getInstance().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement("alter table package add portal_id integer");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("alter table package add portal_status varchar");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("alter table package add portal_ticket varchar");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("alter table package add portal_date varchar");
                preparedStatement.executeUpdate();
                preparedStatement = connection.prepareStatement("alter table package add portal_file_id integer");
                preparedStatement.executeUpdate();
                connection.commit();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }
}
