/*
 * Keeps the subdivision names of the current organization in subdivision_name, keyed by the
 * organization id from CurrentOrganizationService. Reading the list makes sure a default entry
 * exists: if the fixed default name is absent, saveDefault inserts it and the read repeats. Each
 * write prepares its statement on the shared DataSource connection, commits, and closes the
 * statement in finally. Errors are logged and rethrown, except in delete, which only logs them.
 * The subdivisionNameList field is replaced on every read and holds the list last built.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.directory.SubdivisionName;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubdivisionNameRepository {
    private static final Logger log = LoggerFactory.getLogger(SubdivisionNameRepository.class);
    private List<SubdivisionName> subdivisionNameList;

    /**
     * When the organization has no rows at all, the list is empty, so the first read inserts the
     * default and calls itself once; that second pass finds the default row and returns the sorted
     * list.
     */
    public List<SubdivisionName> getSubdivisionNameList() throws SQLException {
        subdivisionNameList = new ArrayList<>();
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * FROM subdivision_name WHERE organization_id=?");
            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                SubdivisionName subdivisionName = new SubdivisionName();
                subdivisionName.setId(resultSet.getInt("id"));
                subdivisionName.setNameSubdivision(resultSet.getString("name"));
                subdivisionNameList.add(subdivisionName);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The catch takes Exception, but Java's precise rethrow lets it rethrow under the
            // declared SQLException, because the try body throws no other checked exception.
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Create the default subdivision if it is missing, then reload the list
        if (subdivisionNameList.stream().noneMatch(subdivisionName -> subdivisionName.getNameSubdivision().equals("0 - Подразделение отсутствует"))) {
            saveDefault();
            return getSubdivisionNameList();
        } else {
            // Uses natural String order; the default name begins with "0 - ", so it sorts ahead of
            // names that start with a letter or with digits 1 to 9.
            subdivisionNameList.sort(Comparator.comparing(SubdivisionName::getNameSubdivision));
            return subdivisionNameList;
        }

    }

    /**
     * Inserts under the current organization's id and stores the generated key in the object's id
     * before committing; if the insert throws, the id is left unchanged and the exception is
     * rethrown after logging.
     */
    public SubdivisionName save(SubdivisionName subdivisionName) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO subdivision_name(name,organization_id) VALUES(?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setString(1, subdivisionName.getNameSubdivision());
            preparedStatement.setInt(2, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
            subdivisionName.setId(rs.getInt(1));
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
        return subdivisionName;
    }

    /**
     * Inserts the fixed default name for the current organization. Unlike save, it fetches the
     * generated key but stores it nowhere, because getSubdivisionNameList reloads the whole list
     * right after this call.
     */
    public void saveDefault() throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("INSERT INTO subdivision_name(name,organization_id) VALUES(?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            preparedStatement.setString(1, "0 - Подразделение отсутствует");
            preparedStatement.setInt(2, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.executeUpdate();
            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();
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
    }

    /**
     * Renames by id only; organization_id is left unchanged.
     */
    public SubdivisionName update(SubdivisionName subdivisionName) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("UPDATE subdivision_name SET name=? WHERE id=?");
            preparedStatement.setString(1, subdivisionName.getNameSubdivision());
            preparedStatement.setInt(2, subdivisionName.getId());
            preparedStatement.executeUpdate();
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
        return subdivisionName;
    }

    /**
     * Only SQLException is caught, and it is logged without rethrowing, so the method returns
     * normally whether or not the row was removed.
     */
    public void delete(SubdivisionName subdivisionName) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement("DELETE FROM subdivision_name WHERE id=?");
            preparedStatement.setInt(1, subdivisionName.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
