/*
 * Stores and reads report packages in the package table through JDBC, using the connection from
 * DataSource and the current organization and user from their singleton services. save and update
 * write a package's header and portal fields. The listing, lookup and search methods turn rows
 * back into packages through toAbstractPackage, which reverses the null encodings used on write.
 * delete removes one package and then sweeps child rows whose parent row no longer exists. Lock
 * checks compare the locked_by column of the item tables with the current user's login, and
 * several read methods log errors and return an empty list, null or false rather than throwing.
 */
package by.telvavan.dpu.repository.pack;

import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.dpu.model.LockedObject;
import by.telvavan.dpu.repository.pack.pz.PZRepository;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.InsuredPerson;
import by.telvavan.ssf.flk.domain.pack.AbstractPackage;
import by.telvavan.ssf.flk.domain.pack.AbstractPu;
import by.telvavan.ssf.flk.domain.pack.PackageSubtype;
import by.telvavan.ssf.flk.domain.pack.PackageType;
import by.telvavan.ssf.flk.domain.util.PortalStatus;
import by.telvavan.ssf.flk.validation.util.StringValidation;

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
 * T is the item type held by a package; only changePackage uses it directly, because package rows
 * themselves are stored without their items.
 */
public class AbstractPackageRepository<T extends AbstractPu> {
    private static final Logger log = LoggerFactory.getLogger(AbstractPackageRepository.class);

    /**
     * Inserts a new package, writes the generated id back into aPackage and returns the same
     * object. Autocommit is switched off here, so the insert and the extra record commit together.
     */
    public AbstractPackage<T> save(AbstractPackage<T> aPackage) throws SQLException {
        // The connection is not closed by this method; only the statement is closed in the finally
        // block.
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            connection.setAutoCommit(false);
            // The column order here must match the parameter indexes 1 to 14 bound in setData,
            // since both sides rely on position alone.
            preparedStatement = connection.prepareStatement("INSERT INTO package (year,quarter,status,organization_id,name,unp,unpf,user_id,type,alias,package_type,organization_name,head_name,phone) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            setData(preparedStatement, aPackage);
            preparedStatement.executeUpdate();
            // A single generated key is expected; if the insert returned none, keys.next() is
            // false, getInt throws, and the catch block rolls the insert back.
            ResultSet keys = preparedStatement.getGeneratedKeys();
            keys.next();
            aPackage.setId(keys.getInt(1));
            keys.close();
            if (aPackage.getPackageType() == PackageType.THIRD_EXP_PU) {
                new PZRepository().create(connection, aPackage);
            }
            connection.commit();
            return aPackage;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The rollback undoes the package row and any record written by PZRepository on the
            // same connection; if the rollback itself fails, its exception replaces the original
            // one.
            connection.rollback();
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the portal ids of packages that belong to the current organization's fund UNP
     * (column unpf) and have a portal id, leaving out rows whose portal_status is one of the codes
     * '4', '7' or '9'; try-with-resources closes both the statement and the result set.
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

    /**
     * Sets the status on every package row carrying this portal id, so more than one row can
     * change; no commit is issued here, and any error is logged and rethrown.
     */
    public void updatePortalStatus(Integer portalId, String status) throws DatabaseException, SQLException {
        PreparedStatement prepare = null;
        try {
            prepare = DataSource.getInstance().prepare("update package\n" +
                    "set portal_status = ?\n" +
                    "where portal_id = ?", status, portalId);
            prepare.executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (prepare != null) {
                try {
                    prepare.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Rewrites the editable header and portal columns of the row with the package's id;
     * organization_id, unp, unpf, user_id and package_type are set only by save and stay as they
     * were inserted.
     */
    public AbstractPackage<T> update(AbstractPackage<T> aPackage) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.
                    prepareStatement("UPDATE package SET type=?, year=?, quarter=?, alias=? , status=?,name=?,form_date=?,organization_name=?,head_name=?,phone=?," +
                            "portal_id=?,portal_status=?,portal_ticket=?,portal_date=?,portal_file_id=? WHERE id=?");
            // A missing subtype is stored as an empty string, the same encoding setData uses for
            // the insert.
            preparedStatement.setString(1, aPackage.getPackageSubtype() != null ? aPackage.getPackageSubtype().getName() : "");
            preparedStatement.setInt(2, aPackage.getYear());
            // A null quarter is stored as -1; toAbstractPackage reads it back with getInt, so the
            // loaded package has quarter -1 rather than null.
            preparedStatement.setInt(3, aPackage.getQuarter() != null ? aPackage.getQuarter() : -1);
            preparedStatement.setString(4, aPackage.getAlias());
            preparedStatement.setString(5, aPackage.getStatus());
            preparedStatement.setString(6, aPackage.getName());
            preparedStatement.setString(7, aPackage.getFormDate());
            preparedStatement.setString(8, aPackage.getOrganizationName());
            preparedStatement.setString(9, aPackage.getHeadName());
            preparedStatement.setString(10, aPackage.getPhone());
            // A null portal id becomes SQL NULL; on read, getInt yields 0 for NULL, and
            // toAbstractPackage maps any value of 0 or below back to null.
            if (aPackage.getPortalId() != null) {
                preparedStatement.setInt(11, aPackage.getPortalId());
            } else {
                preparedStatement.setNull(11, Types.INTEGER);
            }
            // A missing portal status is written as an empty string instead of NULL.
            preparedStatement.setString(12, aPackage.getPortalStatus() != null ? aPackage.getPortalStatus().getCode() : "");
            preparedStatement.setString(13, aPackage.getPortalTicket());
            // The send date is stored as text in portal_date and parsed back with
            // StringValidation.getLocalDateOrNull when loaded.
            preparedStatement.setString(14, StringValidation.dateToString(aPackage.getSendDate()));
            if (aPackage.getFileId() != null) {
                preparedStatement.setInt(15, aPackage.getFileId());
            } else {
                preparedStatement.setNull(15, Types.INTEGER);
            }
            preparedStatement.setInt(16, aPackage.getId());

            preparedStatement.executeUpdate();
            // Commits the update; on failure the exception is logged and rethrown without a
            // rollback.
            connection.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
        return aPackage;
    }

    //этот метод начитывает пачки из базы без данных
    public List<AbstractPackage<T>> getActiveOrganizationPackages(PackageType packageType) throws SQLException {
        // Loads the current organization's DRAFT packages of the given type, together with
        // data_count, the number of child rows in the matching item table.
        List<AbstractPackage<T>> result = new ArrayList<>();

        log.trace("начитываем пачки в работе. Тип: " + packageType.getMsg());

        DpuConnection connection = DataSource.getInstance().getConnection();

        // The CASE covers only FIRST_PU, SECOND_PU and THIRD_PU; for any other package_type it
        // yields NULL, which getInt reads as 0.
        String query = " select package.*,\n" +
                "       (case\n" +
                "            when (package_type = 'THIRD_PU') THEN (\n" +
                "                select count(*)\n" +
                "                from third_pu\n" +
                "                where package_id = package.id)\n" +
                "            when (package_type = 'FIRST_PU') THEN (\n" +
                "                select count(*)\n" +
                "                from first_pu\n" +
                "                where package_id = package.id)\n" +
                "            when (package_type = 'SECOND_PU') THEN (\n" +
                "                select count(*)\n" +
                "                from second_pu\n" +
                "                where package_id = package.id)\n" +
                "           END) data_count\n" +
                "from package WHERE organization_id=? AND PACKAGE_TYPE=? AND STATUS = 'DRAFT'";
        // Users other than the login "admin" who also lack accessToAll see only their own
        // packages. For example, a user with login "clerk" and accessToAll false gets the user_id
        // filter and a third bound parameter, while "admin" gets neither.
        boolean onlyPersonData = !"admin".equals(CurrentUserService.getInstance().getCurrentUser().getLogin()) && !CurrentUserService.getInstance().getCurrentUser().isAccessToAll();
        if (onlyPersonData) {
            query += "AND user_id=?";
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, packageType.toString());
            if (onlyPersonData) {
                preparedStatement.setInt(3, CurrentUserService.getInstance().getCurrentUser().getId());
            }
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                AbstractPackage<T> abstractPackage = toAbstractPackage(resultSet);
                log.trace("-- пачка " + abstractPackage.getAlias());
                abstractPackage.setDataCount(resultSet.getInt("data_count"));
                result.add(abstractPackage);
            }

            log.trace("всего начитали документов: " + result.size());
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
    //метод начитывает пачки из базы без данных
    public List<AbstractPackage<T>> getArchiveOrganizationPackages(PackageType packageType) throws SQLException {
        // Loads the current organization's packages of the given type whose status is anything but
        // DRAFT, with the same per-user restriction as the draft list but without the item count.
        List<AbstractPackage<T>> result = new ArrayList<>();

        DpuConnection connection = DataSource.getInstance().getConnection();

        String query = "SELECT * FROM package WHERE organization_id=? AND package_type=? AND status<>'DRAFT' ";
        boolean onlyPersonData = !"admin".equals(CurrentUserService.getInstance().getCurrentUser().getLogin()) && !CurrentUserService.getInstance().getCurrentUser().isAccessToAll();
        if (onlyPersonData) {
            query += " AND user_id=?";
        }
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, packageType.toString());
            if (onlyPersonData) {
                preparedStatement.setInt(3, CurrentUserService.getInstance().getCurrentUser().getId());
            }
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                result.add(toAbstractPackage(resultSet));
            }

            // Errors are logged and rolled back rather than thrown, so a failed read looks like an
            // empty or partial archive to the caller.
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
     * Returns the package with this id, or null when there is no such row or any error occurs; the
     * error is only logged.
     */
    public AbstractPackage<T> findById(int id) {
        PreparedStatement preparedStatement = null;
        try {
            String query = "SELECT * FROM package WHERE id=?";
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
     * Builds a package from the current row of the result set without reading its items.
     * PackageType.valueOf throws for a package_type that is null or matches no constant, and that
     * exception reaches the caller.
     */
    private AbstractPackage<T> toAbstractPackage(ResultSet resultSet) throws SQLException {
        AbstractPackage<T> abstractPackage = new AbstractPackage<>();
        abstractPackage.setId(resultSet.getInt("id"));
        abstractPackage.setName(resultSet.getString("name"));
        abstractPackage.setYear(resultSet.getInt("year"));
        abstractPackage.setQuarter(resultSet.getInt("quarter"));
        abstractPackage.setStatus((resultSet.getString("status")));
        abstractPackage.setOrganizationId(resultSet.getInt("organization_id"));
        abstractPackage.setAlias((resultSet.getString("alias")));
        abstractPackage.setPackageSubtype(PackageSubtype.getByName(resultSet.getString("type")));
        abstractPackage.setUnpf(resultSet.getString("unpf"));
        abstractPackage.setUnp(resultSet.getString("unp"));
        abstractPackage.setFormDate((resultSet.getString("form_date")));
        abstractPackage.setOrganizationName((resultSet.getString("organization_name")));
        abstractPackage.setHeadName((resultSet.getString("head_name")));
        abstractPackage.setPhone((resultSet.getString("phone")));
        abstractPackage.setPackageType(PackageType.valueOf(resultSet.getString("package_type")));
        abstractPackage.setPortalStatus(PortalStatus.getStatusByCode(resultSet.getString("portal_status")));
        // getInt returns 0 for SQL NULL, so both NULL and 0 in portal_id and portal_file_id come
        // back as null.
        int portalId = resultSet.getInt("portal_id");
        abstractPackage.setPortalId(portalId > 0 ? portalId : null);
        abstractPackage.setPortalTicket((resultSet.getString("portal_ticket")));
        abstractPackage.setSendDate(StringValidation.getLocalDateOrNull(resultSet.getString("portal_date")));
        int portalFileId = resultSet.getInt("portal_file_id");
        abstractPackage.setFileId(portalFileId > 0 ? portalFileId : null);
        return abstractPackage;
    }

    /**
     * Deletes one package and commits, then removes rows in the item tables whose package_id no
     * longer appears in package. These sweeps apply to every orphaned row, not only to rows of
     * this id, and each commits on its own, so a failure midway keeps the earlier deletes; errors
     * are logged, not thrown.
     */
    public void delete(Integer id) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM package WHERE id=?");
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
            connection.commit();

            executeAndClose(connection, "DELETE FROM third_pu  where package_id not in (select id from package)");
            connection.commit();

            executeAndClose(connection, "DELETE FROM first_pu  where package_id not in (select id from package)");
            connection.commit();

            executeAndClose(connection, "DELETE FROM second_pu where package_id not in (select id from package)");
            connection.commit();
            executeAndClose(connection, "DELETE FROM third_pu where package_id not in (select id from package)");
            connection.commit();

            // The experience and payment rows are matched against the remaining third_pu ids, so
            // they must be swept after third_pu; otherwise rows of just-deleted third_pu items
            // would survive.
            executeAndClose(connection, "DELETE FROM third_pu_experience where third_pu_id not in (select third_pu.id from third_pu )");
            connection.commit();

            executeAndClose(connection, "DELETE FROM third_pu_payments where third_pu_id not in (select third_pu.id from third_pu )");
            connection.commit();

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
     * Runs one data-changing statement and closes it; any SQLException goes to the caller, which
     * in delete is the catch block.
     */
    private void executeAndClose(DpuConnection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.executeUpdate();
        }
    }

    /**
     * Finds another DRAFT package in the current organization with the same alias, status and
     * package type, and returns the login of the user who created it. Null means no such package,
     * a creator with no matching user row (the left join gives a null login), or an SQL error;
     * only the first match is used.
     */
    public String getCreatorLogin(AbstractPackage abstractPackage) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            String query = "select ur.login\n" +
                    "from package pc left join \"user\" ur on pc.user_id = ur.id\n" +
                    "WHERE pc.alias=? AND pc.status=? AND pc.package_type=? AND pc.organization_id=? AND status = 'DRAFT'";
            // When the package already has an id it is excluded, so an existing package does not
            // match itself; parameter 5 is bound only in that case.
            if (abstractPackage.getId() != null) {
                query += " AND pc.id <> ? ";
            }
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, abstractPackage.getAlias());
            preparedStatement.setString(2, abstractPackage.getStatus());
            preparedStatement.setString(3, abstractPackage.getPackageType().name());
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
     * Binds the 14 insert parameters in the column order of save. user_id always comes from the
     * current user, not from the package, and a null quarter is stored as -1.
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
        preparedStatement.setString(11, aPackage.getPackageType().toString());
        preparedStatement.setString(12, aPackage.getOrganizationName());
        preparedStatement.setString(13, aPackage.getHeadName());
        preparedStatement.setString(14, aPackage.getPhone());
    }

    /**
     * Moves the given items into abstractPackage by rewriting their package_id in the table named
     * by the package type; all updates go in one batch. No commit is issued here, errors are only
     * logged, and an empty list executes an empty batch.
     */
    public void changePackage(List<T> data, AbstractPackage abstractPackage) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            // The table name is inserted with String.format because placeholders cannot stand for
            // identifiers; the items must live in that type's table for their ids to match.
            preparedStatement = connection.prepareStatement(String.format("UPDATE %s set package_id=? where id=?", abstractPackage.getPackageType().getTableName()));
            for (T item : data) {
                preparedStatement.setInt(1, abstractPackage.getId());
                preparedStatement.setInt(2, item.getId());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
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
     * True when an item of this package is locked by a user other than the current one. Every
     * locked row returned is inspected. Errors give false.
     */
    public boolean isPackageHasLockedObjects(AbstractPackage abstractPackage) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = DataSource.getInstance().getConnection().prepareStatement(String.format("select locked_by \n" +
                    "    from %s where package_id=? AND locked_by IS NOT NULL", abstractPackage.getPackageType().getTableName()));
            preparedStatement.setInt(1, abstractPackage.getId());
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String lockedBy = resultSet.getString(1);
                // Blank values and the current user's own locks are skipped; the first row locked
                // by anyone else returns true at once.
                if (StringUtils.isNotBlank(lockedBy) && !lockedBy.equals(CurrentUserService.getInstance().getCurrentUser().getLogin())) {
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
     * Lists every locked item across the four item tables, each row tagged with the package type
     * it comes from; any failure is logged and yields an empty list.
     */
    public List<LockedObject> getAllLockedObjects() {
        try {
            return DataSource.getInstance().queryForList("select id, locked_by, 'FIRST_PU' AS package_type\n" +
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
                        // Each tag is turned into a PackageType by name, so the string literals in
                        // the query must equal enum constant names exactly.
                        lockedObject.setPackageType(StringUtils.isNotBlank(resultSet.getString("package_type")) ? PackageType.valueOf(resultSet.getString("package_type")) : null);
                        return lockedObject;
                    }
            );
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public List<FindPanelResult> findPersonPackages(String criteria) throws SQLException, DatabaseException {
        // Searches insured persons in the item tables of every package of the current
        // organization. The packages are loaded into a map keyed by id first, and each search hit
        // is then paired with its package from that map.
        Map<Integer, AbstractPackage> packages = new HashMap<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        String query = " select * from package WHERE organization_id=? ";

        // Criteria that start with seven digits followed by a letter are passed through
        // StringValidation.toLatin before searching, so a letter typed in the other script can
        // still match.
        Pattern pattern = Pattern.compile("^\\d{7}[A-zА-я]");
        Matcher matcher = pattern.matcher(criteria);
        if (matcher.find()) {
            criteria = StringValidation.toLatin(criteria);
        }
        // Anything that is not a valid insurance number gets a trailing % and becomes a prefix
        // match; a valid number has no wildcard and matches exactly through LIKE.
        if (!StringValidation.isValidInsuranceNumber(criteria)) {
            criteria += "%";
        }
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        PreparedStatement prepare = null;
        try {

        preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
        ResultSet resultSet = preparedStatement.executeQuery();
        while (resultSet.next()) {
            AbstractPackage<T> abstractPackage = toAbstractPackage(resultSet);
            packages.put(abstractPackage.getId(), abstractPackage);
        }

        // The package ids are joined with commas and written into each IN list, so the search only
        // covers packages that are keys of the map.
        String packIds = StringUtils.join(packages.keySet(), ",");
        // For first_pu, an empty or null name falls back to the matching insurance_* column, and
        // those insurance_* names are searched too; the other two tables use only their own name
        // columns.
        String searchQuery = "SELECT insurance_number,\n" +
                "       CASE WHEN (first_name IS NULL || first_name == '') THEN insurance_first_name ELSE first_name END 'first_name',\n" +
                "       CASE WHEN (last_name IS NULL || last_name == '') THEN insurance_last_name ELSE last_name END     'last_name',\n" +
                "       CASE\n" +
                "           WHEN (middle_name IS NULL || middle_name == '') THEN insurance_middle_name\n" +
                "           ELSE middle_name END                                                                         'middle_name',\n" +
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
        prepare = DataSource.getInstance().getConnection().prepareStatement(searchQuery);
        // The criteria value fills every placeholder: 7 in the first_pu part plus 4 each for
        // second_pu and third_pu gives 15. Counting '?' in the text works only while no other
        // question mark appears in the SQL.
        int criteriaParams = StringUtils.countMatches(searchQuery, '?');
        for (int i = 1; i <= criteriaParams; i++) {
            prepare.setString(i, criteria);
        }
        resultSet = prepare.executeQuery();
        List<FindPanelResult> findPanelResults = new ArrayList<>();
        while (resultSet.next()) {
            FindPanelResult findPanelResult = new FindPanelResult();
            findPanelResult.setId(resultSet.getInt("id"));

            InsuredPerson insuredPerson = new InsuredPerson();
            insuredPerson.setFirstName(resultSet.getString("first_name"));
            insuredPerson.setLastName(resultSet.getString("last_name"));
            insuredPerson.setMiddleName(resultSet.getString("middle_name"));
            insuredPerson.setInsuranceNumber(resultSet.getString("insurance_number"));

            // package_id is always one of the map's keys because of the IN lists, so every hit
            // gets its package.
            findPanelResult.setAbstractPackage(packages.get(resultSet.getInt("package_id")));

            findPanelResult.setInsuredPerson(insuredPerson);

            findPanelResults.add(findPanelResult);

        }
        return findPanelResults;
        } finally {
            try {
                if (prepare != null) {
                    prepare.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            try {
                preparedStatement.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }


}
