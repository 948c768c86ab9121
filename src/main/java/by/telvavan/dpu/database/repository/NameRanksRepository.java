/*
 * Stores and reads the name-and-code rank entries in the name_rank table, each tied to an
 * organization id. Single-row insert, update and delete go through the shared DataSource helpers
 * and commit on the shared connection right after the statement. The bulk insert reuses one
 * prepared statement for every row and commits once at the end. Reads are scoped to the current
 * organization or to a given organization id, and return lists sorted by name. Most database
 * errors are logged rather than thrown, so callers often get an empty list or an unchanged object
 * instead of an exception.
 */
package by.telvavan.dpu.database.repository;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.mapper.NameRankMapper;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.directory.NameRank;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class NameRanksRepository {
    private static final Logger log = LoggerFactory.getLogger(NameRanksRepository.class);

    /**
     * One mapper instance is shared by every read here to turn name_rank rows into NameRank
     * objects.
     */
    private static final NameRankMapper NAME_RANK_MAPPER = new NameRankMapper();

    //***********************CREATE*****************************
    public NameRank save(NameRank nameRank) throws SQLException {
        // The organization id comes from the current organization at call time, not from the
        // NameRank itself.
        try {
            Integer id = DataSource.getInstance().insert("INSERT INTO name_rank(name,code,organization_id) VALUES(?,?,?)",
                    nameRank.getName(), nameRank.getCode(),
                    CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            // Only reached if the insert succeeded, so the generated key is copied back before the
            // commit.
            nameRank.setId(id);
            DataSource.getInstance().getConnection().commit();
        } catch (SQLException e) {
            // The failure is logged but not rethrown, so the caller gets the same object back with
            // its id unchanged.
            log.error(e.getMessage(), e);
        }
        return nameRank;
    }

    /**
     * The organization id is passed in, so rows can be written for an organization other than the
     * current one.
     */
    public void save(List<NameRank> nameRanks, int organizationId) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO name_rank(name,code,organization_id) VALUES(?,?,?)")) {
            AtomicInteger i = new AtomicInteger();
            nameRanks.forEach(nameRank -> {
                try {
                    preparedStatement.setString(1, nameRank.getName());
                    preparedStatement.setString(2, nameRank.getCode());
                    preparedStatement.setInt(3, organizationId);
                    preparedStatement.addBatch();
                    // The counter is checked before it increments, so batches are flushed after
                    // the 1st, 301st, 601st row and so on.
                    if (i.getAndIncrement() % 300 == 0) {
                        preparedStatement.executeBatch();
                    }
                } catch (Exception e) {
                    // A failing row is logged and the loop goes on with the next one.
                    log.error(e.getMessage(), e );
                }
            });
            // Sends any rows still queued after the last flush, then commits everything once.
            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }
    //***********************READ*****************************
    public List<NameRank> getNameRankList(String positionCode) throws SQLException {
        List<NameRank> nameRankList;

        // A null, empty or whitespace-only code falls back to every rank of the current
        // organization.
        if(!StringUtils.hasText(positionCode)){
            nameRankList = getNameRankList();
        }
        else{
            nameRankList = new ArrayList<>();
            try {
                nameRankList = DataSource.getInstance().queryForList("SELECT * FROM name_rank WHERE organization_id=? and code=?", NAME_RANK_MAPPER,
                        CurrentOrganizationService.getInstance().getCurrentOrganization().getId(),
                        positionCode);
            } catch (DatabaseException e) {
                log.error(e.getMessage(), e);
            }
            // On a DatabaseException the empty list from above is sorted and returned.
            nameRankList.sort(Comparator.comparing(NameRank::getName));
        }

        return nameRankList;
    }

    public List<NameRank> getNameRankList() {
        List<NameRank> nameRankList = new ArrayList<>();
        try {
            // Filtered by the current organization; on a DatabaseException the empty list is
            // returned.
            nameRankList = DataSource.getInstance().queryForList("SELECT * FROM name_rank WHERE organization_id=?", NAME_RANK_MAPPER,
                    CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
        } catch (DatabaseException e) {
            log.error(e.getMessage(), e);
        }
        nameRankList.sort(Comparator.comparing(NameRank::getName));
        return nameRankList;
    }

    public List<NameRank> getNameRankList(int organizationId) {
        List<NameRank> nameRankList = new ArrayList<>();
        try {
            // Same as the query above, but for an explicit organization id.
            nameRankList = DataSource.getInstance().queryForList("SELECT * FROM name_rank WHERE organization_id=?", NAME_RANK_MAPPER, organizationId);
        } catch (DatabaseException e) {
            log.error(e.getMessage(), e);
        }
        nameRankList.sort(Comparator.comparing(NameRank::getName));
        return nameRankList;
    }
    //***********************UPDATE*****************************
    public NameRank update(NameRank nameRank) throws SQLException {
        try {
            DataSource.getInstance().prepare("UPDATE name_rank SET name=?,code=? WHERE id=?",
                    nameRank.getName(), nameRank.getCode(), nameRank.getId())
                    .executeUpdate();
            DataSource.getInstance().getConnection().commit();
        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
            // A DatabaseException is wrapped, so callers only have to handle SQLException; an
            // SQLException is rethrown as is.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
        return nameRank;
    }
    //***********************DELETE*****************************
    public void delete(int id) {
        try {
            // Deletes by id only, with no organization check; errors are logged and swallowed.
            DataSource.getInstance().prepare("DELETE FROM name_rank WHERE id=?", id).executeUpdate();
            DataSource.getInstance().getConnection().commit();
        } catch (SQLException | DatabaseException e) {
            log.error(e.getMessage(), e);
        }
    }
}
