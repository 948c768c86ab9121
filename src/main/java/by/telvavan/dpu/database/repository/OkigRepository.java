/*
 * Looks up a position name in the okig table from a code such as "12-3", where the part before the
 * hyphen is the group code and the part after it is the index code. Returns an empty string when
 * no row matches.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkigRepository {

    private static final Logger log = LoggerFactory.getLogger(OkigRepository.class);

    public static String getNamePositionFromOKIG(String positionCode) throws SQLException {
        log.debug("select getNamePosition({})",positionCode);
        // Without a hyphen there is no second element, and reading it below throws
        // ArrayIndexOutOfBoundsException.
        String[] positionCodeArray = positionCode.split("-");
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT name FROM okig WHERE group_code=? AND index_code=?")){

            // A non-numeric group part throws NumberFormatException.
            preparedStatement.setInt(1,Integer.valueOf(positionCodeArray[0]));
            preparedStatement.setString(2,positionCodeArray[1]);

            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first matching row is used.
            return resultSet.next() ? resultSet.getString("name") : "";
        }
    }

}
