/*
 * Looks up a position name in the okig table from a code written as a group and an index separated
 * by a hyphen, and returns the first matching name.
 */
package by.telvavan.dpu.repository;

import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkigRepository {

    private final static Logger log = LoggerFactory.getLogger(OkigRepository.class);
    private List<String> list;

    public OkigRepository() {
        super();
    }

    public String getNamePosition(String positionCode) throws SQLException {

        // For example, "1234-56" gives group 1234 and index 56, and any parts after the second are
        // ignored. A null code throws NullPointerException here. A code without a hyphen fails at
        // index 1 inside the try, where the error is logged and rethrown.
        String[] positionCodeArray = positionCode.split("-");

        list = new ArrayList<>();

        DpuConnection connection = DataSource.getInstance().getConnection();

        PreparedStatement preparedStatement = null;


        try {
            preparedStatement = connection.prepareStatement("SELECT name FROM okig WHERE group_code=? AND index_code=?");
            preparedStatement.setString(1, positionCodeArray[0]);
            preparedStatement.setString(2, positionCodeArray[1]);
            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {

                String name = resultSet.getString("name");
                list.add(name);

            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                }
            }
        }
        // With no matching row, get(0) throws IndexOutOfBoundsException. With several matches, the
        // first in database order wins, since the query has no ORDER BY.
        return list.get(0);

    }


}
