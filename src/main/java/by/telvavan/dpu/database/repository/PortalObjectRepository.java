/*
 * Keeps records of documents sent to a portal in portal_data_table, keyed by the organization's
 * fund identifier (unpf). The reads map each row to a PortalObject, newest id first. Type and
 * status are stored as enum names, and the send date is stored as a string converted through
 * StringDpuUtils. Each write commits on the shared DataSource connection. The list save first
 * deletes every row for a unpf, then inserts the new rows one commit at a time, remapping file ids
 * through a caller-supplied map. The list update changes existing rows by id in a single batch.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalObjectRepository {
    private static final Logger log = LoggerFactory.getLogger(PortalObjectRepository.class);

    /**
     * Scoped to the current organization's unpf and the given document type.
     */
    public List<PortalObject> getAll(PortalDocType portalDocType) throws DatabaseException, SQLException {
        List<PortalObject> result = new ArrayList<>();
        // Both the statement and the result set are closed by try-with-resources.
        try (PreparedStatement statement = DataSource.getInstance()
                .prepare("SELECT * FROM portal_data_table WHERE package_type=? AND unpf=? order by id desc"
                        , portalDocType.name()
                        , CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()
                );
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                PortalObject portalObject = new PortalObject();
                portalObject.setId(resultSet.getInt("id"));
                portalObject.setPortalId(resultSet.getInt("portal_id"));
                portalObject.setFileId(resultSet.getInt("file_id"));
                portalObject.setFilename(resultSet.getString("file_name"));
                // valueOf throws IllegalArgumentException if a stored type or status is not a
                // constant name of its enum, which aborts the whole read.
                portalObject.setPortalDocType(PortalDocType.valueOf(resultSet.getString("package_type")));
                portalObject.setPortalStatus(PortalStatus.valueOf(resultSet.getString("status")));
                portalObject.setPortalTicket(resultSet.getString("ticket"));
                // The stored string is turned into a LocalDate, or null when the helper cannot
                // produce one.
                portalObject.setSendDate(StringDpuUtils.getLocalDateOrNull(resultSet.getString("send_date")));
                result.add(portalObject);
            }
        }
        return result;
    }

    /**
     * Same mapping as above, but across all document types for the given unpf.
     */
    public List<PortalObject> getAll(String unpf) throws DatabaseException, SQLException {
        List<PortalObject> result = new ArrayList<>();
        try (PreparedStatement statement = DataSource.getInstance()
                .prepare("SELECT * FROM portal_data_table WHERE unpf=? order by id desc"
                        , unpf
                );
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                PortalObject portalObject = new PortalObject();
                portalObject.setId(resultSet.getInt("id"));
                portalObject.setPortalId(resultSet.getInt("portal_id"));
                portalObject.setFileId(resultSet.getInt("file_id"));
                portalObject.setFilename(resultSet.getString("file_name"));
                portalObject.setPortalDocType(PortalDocType.valueOf(resultSet.getString("package_type")));
                portalObject.setPortalStatus(PortalStatus.valueOf(resultSet.getString("status")));
                portalObject.setPortalTicket(resultSet.getString("ticket"));
                portalObject.setSendDate(StringDpuUtils.getLocalDateOrNull(resultSet.getString("send_date")));
                result.add(portalObject);
            }
        }
        return result;
    }

    /**
     * Removes every row for the unpf and commits at once. The list save relies on this to clear
     * old rows.
     */
    public void delete(String unpf) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("delete from portal_data_table WHERE unpf=?")) {
            preparedStatement.setString(1, unpf);
            preparedStatement.executeUpdate();
        }
        connection.commit();
    }

    /**
     * Deletes a single row by its table id.
     */
    public void delete(Integer id) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("delete from portal_data_table WHERE id=?")) {
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
        }
        connection.commit();
    }

    public PortalObject save(PortalObject portalObject) throws SQLException {
        // The unpf is always the current organization's, not one set on the object. The generated
        // id is not read back, so the returned object is the same instance with its id unchanged.
        DataSource.getInstance()
                .prepareInsert("insert into portal_data_table (package_type, portal_id, send_date, file_name, file_id, status,\n                               ticket, unpf)\n" +
                                "values (?, ?, ?, ?, ?, ?, ?, ?);\n",
                        portalObject.getPortalDocType().name()
                        , portalObject.getPortalId()
                        , StringDpuUtils.dateToString(portalObject.getSendDate())
                        , portalObject.getFilename()
                        , portalObject.getFileId()
                        , portalObject.getPortalStatus().name()
                        , portalObject.getPortalTicket()
                        , CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()
                )
                .executeUpdate();
        DataSource.getInstance().getConnection().commit();
        return portalObject;
    }

    /**
     * Replaces all rows for unpf. Existing rows are deleted and committed first, then each object
     * is inserted and committed one at a time. A row failing with SQLException is logged, rolled
     * back and thrown on, so the rows inserted before it remain.
     */
    public void save(List<PortalObject> portalObjects, String unpf, Map<Integer, Integer> portalFileId) throws SQLException {
        // This delete commits on its own, so if an insert below fails, the old rows are already
        // gone.
        delete(unpf);
        DpuConnection connection = DataSource.getInstance().getConnection();
        for (PortalObject portalObject : portalObjects) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("insert into portal_data_table (package_type, portal_id, send_date, file_name, file_id, status,\n" +
                                "                               ticket, unpf)\n" +
                                "values (?, ?, ?, ?, ?, ?, ?, ?);"
                        , Statement.RETURN_GENERATED_KEYS)) {
                preparedStatement.setString(1, portalObject.getPortalDocType().name());
                preparedStatement.setInt(2, portalObject.getPortalId());
                preparedStatement.setString(3, StringDpuUtils.dateToString(portalObject.getSendDate()));
                preparedStatement.setString(4, portalObject.getFilename());
                // The object's file id is a key into portalFileId, and the stored value is the
                // mapped id, e.g. file 7 mapped to 42 is stored as 42. A key missing from the map
                // yields null, and unboxing it throws NullPointerException, which the SQLException
                // handler does not catch.
                preparedStatement.setInt(5, portalFileId.get(portalObject.getFileId()));
                preparedStatement.setString(6, portalObject.getPortalStatus().name());
                preparedStatement.setString(7, portalObject.getPortalTicket());
                preparedStatement.setString(8, unpf);
                preparedStatement.executeUpdate();
                // Each row is committed by itself, so the rollback below only undoes the failing
                // row.
                connection.commit();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
                connection.rollback();
                throw e;
            }
        }
    }

    /**
     * package_type and unpf are not changed; every other data column is overwritten from the
     * object, matched by its table id.
     */
    public List<PortalObject> update(List<PortalObject> data) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement prepare = connection.prepareStatement("update portal_data_table\n" +
                "set file_id=?,\n" +
                "    file_name=?,\n" +
                "    portal_id=?,\n" +
                "    send_date=?,\n" +
                "    status=?,\n" +
                "    ticket=?\n" +
                "where id=?")) {
            // One statement is reused: each object binds its parameters and adds them as a batch
            // entry.
            for(PortalObject portalObject : data){
                prepare.setInt(1, portalObject.getFileId());
                prepare.setString(2, portalObject.getFilename());
                prepare.setInt(3, portalObject.getPortalId());
                prepare.setString(4, StringDpuUtils.dateToString(portalObject.getSendDate()));
                prepare.setString(5, portalObject.getPortalStatus().name());
                prepare.setString(6, portalObject.getPortalTicket());
                prepare.setInt(7, portalObject.getId());
                prepare.addBatch();
            }
            // The whole batch runs and is committed once. The same list is returned without being
            // reloaded.
            prepare.executeBatch();
            connection.commit();
        }
        return data;
    }
}
