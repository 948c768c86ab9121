/*
 * Builds a SubdivisionName from the result set's current row, storing the name column as the
 * subdivision name and id as an int; the cursor must already be on a row.
 */
package by.telvavan.dpu.database.repository.mapper;

import by.telvavan.dpu.database.DatabaseObjectMapper;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;

import java.sql.ResultSet;

public class SubdivisionNameMapper implements DatabaseObjectMapper<SubdivisionName> {
    @Override
    public SubdivisionName getObject(ResultSet resultSet) throws Exception {
        SubdivisionName subdivisionName = new SubdivisionName();
        subdivisionName.setNameSubdivision(resultSet.getString("name"));
        subdivisionName.setId(resultSet.getInt("id"));
        return subdivisionName;
    }
}
