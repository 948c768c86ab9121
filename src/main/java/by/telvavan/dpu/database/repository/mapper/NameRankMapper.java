/*
 * Builds a NameRank from the result set's current row, reading name and code as strings and id as
 * an int; the caller must already have positioned the cursor on a row.
 */
package by.telvavan.dpu.database.repository.mapper;

import by.telvavan.dpu.database.DatabaseObjectMapper;
import by.telvavan.ssf.flk.models.directory.NameRank;

import java.sql.ResultSet;

public class NameRankMapper implements DatabaseObjectMapper<NameRank> {
    @Override
    public NameRank getObject(ResultSet resultSet) throws Exception {
        NameRank nameRank = new NameRank();
        nameRank.setName(resultSet.getString("name"));
        nameRank.setCode(resultSet.getString("code"));
        nameRank.setId(resultSet.getInt("id"));
        return nameRank;
    }
}
