/*
 * Stores records of portal submissions in portal_data_table, scoped to the current organization by
 * the unpFond value read from CurrentOrganizationService at call time. getAll filters and save
 * tags rows with that value, while delete and update address rows only by id. Enum fields are
 * written with name() and read back with valueOf, and send_date goes through StringValidation in
 * both directions. Every write commits on the shared DataSource connection, and SQL errors reach
 * the caller.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.PortalDocType;
import by.telvavan.ssf.flk.domain.PortalObject;
import by.telvavan.ssf.flk.domain.util.PortalStatus;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PortalObjectRepository {

    /**
     * Returns rows for one document type, highest id first; putting the ResultSet's own Statement
     * in the same try closes the statement that prepare created. A package_type or status value
     * that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    public List<PortalObject> getAll(PortalDocType portalDocType) throws DatabaseException, SQLException {
        List<PortalObject> result = new ArrayList<>();
        try (ResultSet resultSet = DataSource.getInstance().prepare("SELECT * FROM portal_data_table WHERE package_type=? AND unpf=? order by id desc",
                portalDocType.name(),
                CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond()).executeQuery();
             Statement statement = resultSet.getStatement()) {

            while (resultSet.next()) {
                PortalObject portalObject = new PortalObject();
                portalObject.setId(resultSet.getInt("id"));
                portalObject.setPortalId(resultSet.getInt("portal_id"));
                portalObject.setFileId(resultSet.getInt("file_id"));
                portalObject.setFilename(resultSet.getString("file_name"));
                portalObject.setPortalDocType(PortalDocType.valueOf(resultSet.getString("package_type")));
                portalObject.setPortalStatus(PortalStatus.valueOf(resultSet.getString("status")));
                portalObject.setPortalTicket(resultSet.getString("ticket"));
                // The date is stored as text, written with dateToString and read back with
                // getLocalDateOrNull.
                portalObject.setSendDate(StringValidation.getLocalDateOrNull(resultSet.getString("send_date")));
                result.add(portalObject);
            }
        }
        return result;
    }

    public void delete(Integer id) throws SQLException {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("delete from portal_data_table WHERE id=?")) {
            preparedStatement.setInt(1, id);
            preparedStatement.executeUpdate();
        }
        connection.commit();
    }

    /**
     * The unpf column is filled from the current organization, not from the object, and no
     * generated key is read, so the returned object keeps whatever id it had before.
     */
    public PortalObject save(PortalObject portalObject) throws SQLException {
        DataSource.getInstance().prepareInsert("insert into portal_data_table (package_type, portal_id, send_date, file_name, file_id, status,\n" +
                        "                               ticket, unpf)\n" +
                        "values (?, ?, ?, ?, ?, ?, ?, ?);\n",
                portalObject.getPortalDocType().name(),
                portalObject.getPortalId(),
                StringValidation.dateToString(portalObject.getSendDate()),
                portalObject.getFilename(),
                portalObject.getFileId(),
                portalObject.getPortalStatus().name(),
                portalObject.getPortalTicket(),
                CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond())
                .executeUpdate();
        DataSource.getInstance().getConnection().commit();
        return portalObject;
    }

    /**
     * Rewrites six columns per object, keyed by its id, in one batch followed by a single commit;
     * package_type and unpf stay as they were. An empty list runs an empty batch and still
     * commits.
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
            for (PortalObject portalObject : data) {
                // setInt takes a primitive int, so a null file id, portal id or id throws on
                // unboxing before the batch runs.
                prepare.setInt(1, portalObject.getFileId());
                prepare.setString(2, portalObject.getFilename());
                prepare.setInt(3, portalObject.getPortalId());
                prepare.setString(4, StringValidation.dateToString(portalObject.getSendDate()));
                prepare.setString(5, portalObject.getPortalStatus().name());
                prepare.setString(6, portalObject.getPortalTicket());
                prepare.setInt(7, portalObject.getId());
                prepare.addBatch();
            }
            prepare.executeBatch();
        }
        connection.commit();
        return data;
    }
}
