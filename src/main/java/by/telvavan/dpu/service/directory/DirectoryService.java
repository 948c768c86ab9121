/*
 * Serves the program's reference tables from the database through one lazily created shared
 * instance: countries, activity types, low-salary causes, ranks, rates, average salaries, okig
 * codes and dismissal causes. Each table is cached in a list that is filled on its first read and
 * reused until something clears it. Getters query through DataSource's connection only when their
 * cache is empty, and the date-filtered variants filter the cached list. Add, update and delete
 * methods write to the tables and then adjust or clear the matching cache, while
 * reloadAllDirestiories and the clear methods force rereads. Average salaries and a bundle of
 * okig, dismissal and rank data can also be written to files, and a warning dialog appears when
 * DpuVersionService reports a wrong provider version.
 */
package by.telvavan.dpu.service.directory;

import by.telvavan.dpu.constants.Pu3Constants;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.mapper.ActivityTypeMapper;
import by.telvavan.dpu.mapper.impl.ActivityTypeMapperImpl;
import by.telvavan.dpu.model.ActivityNames;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.util.DpuVersionService;
import by.telvavan.dpu.util.MessageWithLink;
import by.telvavan.ssf.flk.constants.pu3enums.eTypeActivity;
import by.telvavan.ssf.flk.models.directory.ActivityType;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.directory.DimissCause;
import by.telvavan.ssf.flk.models.directory.Directories;
import by.telvavan.ssf.flk.models.directory.LowSalary;
import by.telvavan.ssf.flk.models.directory.Okig;
import by.telvavan.ssf.flk.models.directory.OkigCodes;
import by.telvavan.ssf.flk.models.directory.OkigDirectory;
import by.telvavan.ssf.flk.models.directory.Rank;
import by.telvavan.ssf.flk.models.directory.Rate;
import by.telvavan.ssf.flk.service.DirectoryInstance;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every getter returns its cache field itself, not a copy, so a caller that changes a returned
 * list changes the cache that later callers see.
 */
public class DirectoryService {
    private static final Logger log = LoggerFactory.getLogger(DirectoryService.class);
    /**
     * An empty list means not yet loaded, so a table with no rows is queried again on every call.
     * The final lists are only ever cleared in place, which means references handed out earlier
     * see the clearing too.
     */
    private final List<Country> countryList = new ArrayList<>();
    /**
     * Built from the eTypeActivity enum rather than the database, and replaced by a new list the
     * first time it is built.
     */
    private List<ActivityType> activityTypeList = new ArrayList<>();
    /**
     * Replaced by a newly sorted list on every getLowSalaryList call, so a list obtained earlier
     * is no longer the field afterwards.
     */
    private List<LowSalary> lowSalaryList = new ArrayList<>();
    private final List<Rank> ranksList = new ArrayList<>();
    /**
     * Holds the result of the last getRankList(String) call; deleteRanks and reloadAllDirestiories
     * clear it in place.
     */
    private List<Rank> ranksSortedList = new ArrayList<>();
    private final List<Rate> rateList = new ArrayList<>();
    private final List<AverageSalary> averageSalaryList = new ArrayList<>();
    /**
     * Null means not built; getOkigDirectory builds it once from the okig table, split into three
     * lists by type.
     */
    private OkigDirectory okigDirectory;
    private final List<Okig> okigList = new ArrayList<>();
    /**
     * Holds the last date-filtered result of getOkig(String); it is empty until that method runs.
     */
    private List<Okig> okigSorted = new ArrayList<>();
    private final List<DimissCause> dimissCauses = new ArrayList<>();
    private List<DimissCause> dimissCauseSorted = new ArrayList<>();
    /**
     * Target file for recordFileSalary; exportAverageSalaryToDllFolder builds its own File from
     * the same constant path.
     */
    private static final File SALARY = new File(Pu3Constants.SALARY_PATH);
    /**
     * Volatile, so a thread that reads a non-null value outside the lock also sees the fully
     * constructed instance.
     */
    private static volatile DirectoryService instance;
    /**
     * Shared by all instances and used only to turn eTypeActivity constants into ActivityType
     * objects.
     */
    private static ActivityTypeMapper activityTypeMapper = new ActivityTypeMapperImpl();

    /**
     * Double-checked locking: the read outside the lock skips synchronization once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * creating one.
     */
    public static DirectoryService getInstance() {
        // Copying into a local keeps the common path to a single volatile read.
        DirectoryService localInstance = instance;
        if (localInstance == null) {
            synchronized (DirectoryService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DirectoryService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private DirectoryService() {
    }

    public List<Okig> getOkigSorted() {
        return okigSorted;
    }

    /**
     * Assigns a fresh list rather than clearing, so a list returned earlier keeps its contents.
     */
    public void clearOkigSorted() {
        okigSorted = new ArrayList<>();
    }

    public void clearRanksSorted() {
        ranksSortedList = new ArrayList<>();
    }

    public List<DimissCause> getDimissCauseSorted() {
        return dimissCauseSorted;
    }

    /**
     * Loads the table once, then reorders the cached list on every call and returns it.
     */
    public List<Country> getCountryDirectory() {
        if (countryList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();
            // Selects every column but reads only code and name.
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM country")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Country country = new Country();

                    country.setCode(resultSet.getString("code"));
                    country.setName(resultSet.getString("name"));

                    countryList.add(country);
                }
            } catch (Exception e) {
                // Any failure, even one partway through the rows, is only logged, so the cache may
                // hold a partial set, and an empty list comes back on total failure.
                log.error("Error ", e);
            }
        }
        // This reordering runs on every call, cached or not: entries with codes "000" and "112"
        // are pulled out, the rest are sorted by name, then "112" goes first and "000" last. For
        // codes 112, 000 and two others named B and A, the result is 112, A, B, 000.
        Country others = countryList.stream()
                .filter(country -> "000".equals(country.getCode()))
                .findFirst()
                .orElse(null);
        Country blr = countryList.stream()
                .filter(country -> "112".equals(country.getCode()))
                .findFirst()
                .orElse(null);

        // When a code is absent the value is null, and remove(null) just returns false, so a
        // missing entry needs no special case.
        countryList.remove(blr);
        countryList.remove(others);
        // A null country name makes this comparator throw, and the exception is outside the try,
        // so it reaches the caller.
        countryList.sort(Comparator.comparing(Country::getName));
        if (blr != null) {
            countryList.add(0, blr);
        }
        if (others != null) {
            countryList.add(others);
        }
        return countryList;
    }

    public List<ActivityType> getActivityTypeList() {
        if (activityTypeList.isEmpty()) {
            // Enum constants whose getNumber is null are skipped; the rest are mapped and ordered
            // by ActivityType code.
            activityTypeList = Arrays.stream(eTypeActivity.values())
                    .filter(activity -> activity.getNumber() != null)
                    .map(activityTypeMapper::map)
                    .sorted(Comparator.comparing(ActivityType::getCode))
                    .collect(Collectors.toList());
        }
        return activityTypeList;
    }

    public List<LowSalary> getLowSalaryList() {
        if (lowSalaryList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();

            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM low_salary_cause")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    LowSalary lowSalary = new LowSalary();

                    // The id column becomes the code, which compareCodes later parses as an
                    // integer.
                    lowSalary.setCode(resultSet.getString("id"));
                    lowSalary.setDescription(resultSet.getString("description"));

                    lowSalaryList.add(lowSalary);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
        // Runs on every call and swaps in a new list. Order is numeric, so code 2 comes before 10,
        // where a string sort would put "10" first.
        lowSalaryList = lowSalaryList.stream()
                .sorted(this::compareCodes)
                .collect(Collectors.toList());

        return lowSalaryList;
    }

    /**
     * Both codes must parse as integers; otherwise Integer.valueOf throws NumberFormatException,
     * and since the sort runs outside the try in getLowSalaryList, that exception reaches its
     * caller.
     */
    private int compareCodes(LowSalary lowSalary, LowSalary lowSalary1) {
        Integer code1 = Integer.valueOf(lowSalary.getCode());
        Integer code2 = Integer.valueOf(lowSalary1.getCode());

        return code1.compareTo(code2);
    }

    /**
     * Not cached: each call queries list_of_activities for an exact name match and maps only the
     * first row. It returns null both when no row matches and when the query fails, so callers
     * cannot tell these cases apart.
     */
    public ActivityNames getActivities(String profName) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        String query = "SELECT * FROM list_of_activities WHERE name = ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setString(1, profName);
            ResultSet resultSet = preparedStatement.executeQuery();

            if (!resultSet.next()) {
                return null;
            }
            ActivityNames activityNames = new ActivityNames();

            activityNames.setName(resultSet.getString("name"));
            activityNames.setIndicatorName(resultSet.getString("indicator_name"));
            activityNames.setDayName(resultSet.getString("day_name"));

            return activityNames;
        } catch (Exception e) {
            log.error("Error ", e);
            return null;
        }
    }

    /**
     * Loads ranks once into ranksList; failures are logged and leave whatever rows were read.
     */
    public List<Rank> getRankList() {
        if (ranksList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();

            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM ranks")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Rank rank = new Rank();
                    String code = resultSet.getString("code");

                    rank.setIndexCode(resultSet.getString("index_code"));
                    // Joins code and index with a dot, so code "4" and index_code "07" give
                    // "4.07"; a null or empty code gives an empty string whatever the index. The
                    // index must be set first because this line reads it back.
                    rank.setCode(code != null && !code.isEmpty() ? code + "." + rank.getIndexCode() : "");
                    rank.setRank(resultSet.getString("name_class"));
                    rank.setStartDate(resultSet.getString("start_date"));
                    rank.setEndDate(resultSet.getString("end_date"));

                    ranksList.add(rank);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
        return ranksList;
    }

    /**
     * Loads the ranks if needed, then keeps those whose start and end dates pass
     * StringDpuUtils.rangeInRange for the given date.
     */
    public List<Rank> getRankList(String date) {
        getRankList();
        if (!ranksList.isEmpty()) {
            clearRanksSorted();
        }

        ranksSortedList = ranksList.stream()
                .filter(rank -> StringDpuUtils.rangeInRange(rank.getStartDate(), rank.getEndDate(), date))
                .collect(Collectors.toList());

        // When the filter keeps every rank, the cached ranksList itself is returned instead of the
        // equal-sized copy, so callers may get either list.
        if (ranksSortedList.size() == ranksList.size()) {
            return ranksList;
        }
        return ranksSortedList;

    }

    /**
     * Removes every rate row, then empties the cache only if the delete did not throw.
     */
    public void deleteAllRates() {
        DpuConnection connection = DataSource.getInstance().getConnection();

        String query = "DELETE FROM rate";
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.executeUpdate();
            rateList.clear();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Deletes the row by rate.getId(), drops the rate from the cache with List.remove, which
     * matches by equals, then commits. A failure at any step is logged and skips the steps after
     * it.
     */
    public void deleteRate(Rate rate) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        String query = "DELETE FROM rate WHERE id=?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {

            preparedStatement.setInt(1, rate.getId());
            preparedStatement.executeUpdate();

            rateList.remove(rate);
            connection.commit();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Inserts the rate, copies the generated key into its id, and then clears the whole rate
     * cache, so the next getRateList rereads the table with the new row; the commit comes last.
     */
    public void addRate(Rate rate) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT  INTO rate(pension," +
                    "social," +
                    "worker," +
                    "note) " +
                    "VALUES(?,?,?,?) ", Statement.RETURN_GENERATED_KEYS)) {


            preparedStatement.setBigDecimal(1, rate.getPension());
            preparedStatement.setBigDecimal(2, rate.getSocial());
            preparedStatement.setBigDecimal(3, rate.getWorker());
            preparedStatement.setString(4, rate.getNote());
            preparedStatement.executeUpdate();

            ResultSet rs = preparedStatement.getGeneratedKeys();
            // A single-row insert is expected to yield exactly one key row, read from column 1.
            rs.next();

            rate.setId(rs.getInt(1));
            clearRate();
            connection.commit();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Updates the row with the rate's id. Cached Rate objects are not touched here, so a cached
     * entry reflects the change only if it is the same object that was passed in.
     */
    public void updateRate(Rate rate) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE rate " +
                    "SET pension=?," +
                    "social=?," +
                    "worker=?," +
                    "note=? WHERE id=?")) {

            preparedStatement.setBigDecimal(1, rate.getPension());
            preparedStatement.setBigDecimal(2, rate.getSocial());
            preparedStatement.setBigDecimal(3, rate.getWorker());
            preparedStatement.setString(4, rate.getNote());
            preparedStatement.setInt(5, rate.getId());

            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Loads every rate once into rateList; addRate and clearRate empty it to force a reread.
     */
    public List<Rate> getRateList() {
        if (rateList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();

            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM rate")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Rate rate = new Rate();
                    rate.setId(resultSet.getInt("id"));
                    rate.setNote(resultSet.getString("note"));
                    rate.setPension(resultSet.getBigDecimal("pension"));
                    rate.setSocial(resultSet.getBigDecimal("social"));
                    rate.setWorker(resultSet.getBigDecimal("worker"));

                    rateList.add(rate);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
        return rateList;
    }

    /**
     * The cache changes only after the delete and commit both succeed; on failure the cached entry
     * stays.
     */
    public void deleteAverageSalary(AverageSalary averageSalary) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM average_salary WHERE id=?")) {
            preparedStatement.setInt(1, averageSalary.getId());
            preparedStatement.executeUpdate();
            connection.commit();

            averageSalaryList.remove(averageSalary);
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Removes every average salary row, commits, then empties the cache, in that order.
     */
    public void deleteAverageSalary() {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM average_salary")) {
            preparedStatement.executeUpdate();
            connection.commit();

            averageSalaryList.clear();

        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    public List<AverageSalary> getAverageSalaryList() {
        if (averageSalaryList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();

            // Rows come newest first: a later year first, and within a year a later month first.
            // The cache keeps this order.
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM average_salary order by year desc,month desc")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    AverageSalary averageSalary = new AverageSalary();
                    averageSalary.setId(resultSet.getInt("id"));
                    averageSalary.setYear(resultSet.getInt("year"));
                    averageSalary.setMonth(resultSet.getInt("month"));
                    averageSalary.setAverageSalary(resultSet.getBigDecimal("average_salary"));
                    averageSalary.setMinimalSalary(resultSet.getBigDecimal("minimal_salary"));

                    averageSalaryList.add(averageSalary);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
        return averageSalaryList;
    }

    private OkigDirectory getOkigDirectory() {
        // Built once until reloadAllDirestiories resets this field. If the query fails partway, the
        // rows read so far are kept until then.
        if (okigDirectory == null) {
            // The field is set before querying, so later calls reuse this object even if the query
            // throws.
            okigDirectory = new OkigDirectory();
            DpuConnection connection = DataSource.getInstance().getConnection();
            List<OkigCodes> noneCategory = new ArrayList<>();
            List<OkigCodes> workers = new ArrayList<>();
            List<OkigCodes> clerk = new ArrayList<>();
            // Columns are read by position below, in this select order: 1 group_code, 2
            // index_code, 3 type, 4 category, 5 rank, 6 start_date, 7 end_date, 8 name. Changing
            // the select list shifts every index.
            try (PreparedStatement statement = connection.prepareStatement("SELECT group_code, index_code, type, category, rank, start_date, end_date, name " +
                        "FROM okig " +
                        "where type = '00' or type = '01' or type='02'")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    OkigCodes okigCodes = new OkigCodes();
                    okigCodes.setStartDate(resultSet.getString(6));
                    okigCodes.setEndDate(resultSet.getString(7));
                    okigCodes.setName(resultSet.getString(8));
                    String code = resultSet.getString(1);
                    // The code joins group, index and type with dashes, then adds rank for type
                    // "01" and category otherwise. Group "3", index "12", type "01", rank "5"
                    // gives "3-12-01-5"; the same row with type "02" and category "2" gives
                    // "3-12-02-2".
                    code = code + "-" + resultSet.getString(2);
                    code = code + "-" + resultSet.getString(3);

                    if (resultSet.getString(3).equals("01")) {
                        code = code + "-" + resultSet.getString(5);
                        okigCodes.setCode(code);

                        workers.add(okigCodes);
                    } else {
                        code = code + "-" + resultSet.getString(4);

                        // Only types 00, 01 and 02 are selected, so the branch below receives the
                        // type 02 rows.
                        if (resultSet.getString(3).equals("00")) {
                            okigCodes.setCode(code);

                            noneCategory.add(okigCodes);
                        } else {
                            okigCodes.setCode(code);

                            clerk.add(okigCodes);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
            // Attached after the try, so the lists are set even when reading stops early.
            okigDirectory.setNoneCategory(noneCategory);
            okigDirectory.setWorkers(workers);
            okigDirectory.setClerk(clerk);
        }

        return okigDirectory;
    }

    /**
     * Returns the id of the insured_person row with this insurance number in the current
     * organization, or null when there is none. Any error, including one raised while getting the
     * current organization's id, is logged and also gives null.
     */
    public Integer isPersonExistInOrganization(String insuranceNumber) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT id " +
                    "FROM insured_person " +
                    "WHERE  organization_id=? " +
                    "AND insurance_number=?")) {

            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, insuranceNumber);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getInt(1);
        } catch (Exception e) {
            log.error("Error ", e);
            return null;
        }
    }

    /**
     * Same lookup pattern for name_rank: both name and code must match, and the result is the row
     * id or null.
     */
    public Integer isNameRankExistInOrganization(String name, String code) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT id " +
                    "FROM name_rank " +
                    "WHERE  organization_id=? " +
                    "AND name=? " +
                    "AND code =?")) {

            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, name);
            preparedStatement.setString(3, code);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getInt(1);
        } catch (Exception e) {
            log.error("Error ", e);
            return null;
        }
    }

    /**
     * Same lookup pattern for subdivision_name, matching by name within the current organization.
     */
    public Integer isNameSubdivisionExistInOrganization(String name) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT id " +
                    "FROM subdivision_name " +
                    "WHERE  organization_id=? " +
                    "AND name=?")) {

            preparedStatement.setInt(1, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.setString(2, name);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getInt(1);
        } catch (Exception e) {
            log.error("Error ", e);
            return null;
        }
    }

    /**
     * Returns the whole cached okig table, loading it first if the cache is empty.
     */
    public List<Okig> getOkig() {
        getOkigFromDb();

        return okigList;
    }

    /**
     * Keeps okig rows whose dates pass StringDpuUtils.rangeInRange for the given date; when all
     * rows pass, the full cached list is returned instead of the copy.
     */
    public List<Okig> getOkig(String date) {
        getOkigFromDb();
        if (!okigSorted.isEmpty()) {
            clearOkigSorted();
        }
        okigSorted = okigList.stream()
                .filter(okig -> StringDpuUtils.rangeInRange(okig.getStartDate(), okig.getEndDate(), date))
                .collect(Collectors.toList());
        if (okigSorted.size() == okigList.size()) {
            return okigList;
        }

        return okigSorted;
    }

    /**
     * Fills okigList only while it is empty. Unlike getOkigDirectory, it reads rows of every type
     * and keeps each column as its own field.
     */
    private void getOkigFromDb() {
        if (okigList.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM okig")) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    Okig okig = new Okig();
                    okig.setId(resultSet.getInt("id"));
                    okig.setCategory(resultSet.getString("category"));
                    // Read with getInt, so a SQL NULL group_code becomes 0.
                    okig.setGroupCode(resultSet.getInt("group_code"));
                    okig.setIndexCode(resultSet.getString("index_code"));
                    okig.setName(resultSet.getString("name"));
                    okig.setRank(resultSet.getString("rank"));
                    okig.setType(resultSet.getString("type"));
                    okig.setStartDate(resultSet.getString("start_date"));
                    okig.setEndDate(resultSet.getString("end_date"));

                    okigList.add(okig);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
    }

    /**
     * Returns the full cached dismissal causes, loading them first if the cache is empty.
     */
    public List<DimissCause> getDimissCauses() {
        getDimissCausesFromDb();

        return dimissCauses;
    }

    /**
     * The caches are cleared before the delete, so they are empty even if the delete fails, and
     * the next getter rereads whatever the table holds.
     */
    public void deleteDimissCauses() {
        dimissCauses.clear();
        dimissCauseSorted.clear();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("Delete FROM dismiss_cause")) {
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Filters with StringDpuUtils.dateInRange against a LocalDate, unlike the string-date filters
     * for ranks and okig. A full match returns the cached list itself.
     */
    public List<DimissCause> getDimissCauses(LocalDate date) {
        getDimissCausesFromDb();
        dimissCauseSorted = dimissCauses.stream()
                .filter(dimissCause -> StringDpuUtils.dateInRange(dimissCause.getStartDate(), dimissCause.getEndDate(), date))
                .collect(Collectors.toList());
        if (dimissCauseSorted.size() == dimissCauses.size()) {
            return dimissCauses;
        }

        return dimissCauseSorted;
    }

    /**
     * Loads dismiss_cause once into dimissCauses; failures are logged and leave whatever rows were
     * read.
     */
    private void getDimissCausesFromDb() {
        if (dimissCauses.isEmpty()) {
            DpuConnection connection = DataSource.getInstance().getConnection();
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM dismiss_cause")) {

                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    DimissCause dimissCause = new DimissCause();
                    dimissCause.setId(resultSet.getInt("id"));
                    dimissCause.setArticle(resultSet.getString("article"));
                    dimissCause.setCause(resultSet.getString("cause"));
                    dimissCause.setCode(resultSet.getString("code"));
                    dimissCause.setStartDate(resultSet.getString("start_date"));
                    dimissCause.setEndDate(resultSet.getString("end_date"));

                    dimissCauses.add(dimissCause);
                }
            } catch (Exception e) {
                log.error("Error ", e);
            }
        }
    }

    /**
     * Updates every field of the row with this id and commits. The cached list is not touched.
     */
    public void updateAverageSalary(AverageSalary averageSalary) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement
                    = connection.prepareStatement("UPDATE average_salary " +
                    "SET year=?, " +
                    "month=?, " +
                    "average_salary=?, " +
                    "minimal_salary=? " +
                    "WHERE id=?")) {
            preparedStatement.setInt(1, averageSalary.getYear());
            preparedStatement.setInt(2, averageSalary.getMonth());
            preparedStatement.setBigDecimal(3, averageSalary.getAverageSalary());
            preparedStatement.setBigDecimal(4, averageSalary.getMinimalSalary());
            preparedStatement.setInt(5, averageSalary.getId());
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Commits first, then reads the generated key into the object's id. The cache is left as it
     * is, so a loaded averageSalaryList lacks the new row until it is cleared.
     */
    public void addAverageSalary(AverageSalary averageSalary) {
        DpuConnection connection = DataSource.getInstance().getConnection();

        try (PreparedStatement preparedStatement
                    = connection.prepareStatement("insert into average_salary (year, month, average_salary, minimal_salary)\n" +
                    "values (?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setInt(1, averageSalary.getYear());
            preparedStatement.setInt(2, averageSalary.getMonth());
            preparedStatement.setBigDecimal(3, averageSalary.getAverageSalary());
            preparedStatement.setBigDecimal(4, averageSalary.getMinimalSalary());
            preparedStatement.executeUpdate();
            connection.commit();

            ResultSet rs = preparedStatement.getGeneratedKeys();
            rs.next();

            averageSalary.setId(rs.getInt(1));
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * The clear methods only empty the in-memory list; the table stays, and the next getter
     * reloads it.
     */
    public void clearRate() {
        rateList.clear();
    }

    public void clearCountry() {
        countryList.clear();
    }

    public void clearLowSalary() {
        lowSalaryList.clear();
    }

    public void clearAverageSalaryList() {
        averageSalaryList.clear();
    }

    /**
     * Empties okigList only; okigSorted and the built okig directory keep their contents.
     */
    public void cleanOkig() {
        okigList.clear();
    }

    /**
     * Writes one line per average salary, using each object's toString, loading the list from the
     * table first if the cache is empty. FileUtils.writeLines replaces any existing contents of
     * the file.
     */
    public void exportAverageSalaryToDllFolder() {
        File directoryFile = new File(Pu3Constants.SALARY_PATH);
        try {
            FileUtils.writeLines(directoryFile, getAverageSalaryList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void recordFileSalary() {
        // Deletes the file first. Whether or not that succeeds, the write goes to the same path,
        // since the new File differs only in being built from the absolute path.
        File file = SALARY.delete() ? new File(SALARY.getAbsolutePath()) : SALARY;

        try {
            FileUtils.writeLines(file, getAverageSalaryList());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Each part comes through its cached getter, so okig, dismissal causes and ranks are read from
     * the database only if their cache is empty.
     */
    private Directories getDirectories() {
        Directories directories = new Directories();
        directories.setOkigDirectory(getOkigDirectory());
        directories.setDimissCauses(getDimissCauses());
        directories.setRanks(getRankList());

        return directories;
    }

    /**
     * The bundle is written to file first and DirectoryInstance reloads afterwards, so the reload
     * reads what was just written.
     */
    public void recordFileDirectories() {
        DirectoryInstance.getInstance().recordFileDirectories(getDirectories());
        DirectoryInstance.getInstance().reloadDirectories();
    }

    /**
     * Returns YES_OPTION when DpuVersionService accepts the installed provider version, and
     * NO_OPTION after showing a warning otherwise; the dialog itself offers no choice.
     */
    public int showPeltelinVersionDialog() {
        int i = JOptionPane.YES_OPTION;
        if (!DpuVersionService.getInstance().isCorrectAvJCEProvVersion()) {
            i = JOptionPane.NO_OPTION;
            // Blocks until dismissed. With a null parent, Swing shows the dialog with no owner
            // frame, centred on the screen.
            JOptionPane.showMessageDialog(null,
                    new MessageWithLink(
                            "<div>Для корректной работы ЭЦП обновите криптопровайдер!</div>" +
                                    "<div>Установленная версия AvJCEProv: " + DpuVersionService.getInstance().getAvJCEProvVersion() + "</div>" +
                                    "Скачать «Комплект Абонента АВЕСТ» можно на странице <a href=\"https://nces.by/pki/info/software/\">https://nces.by/pki/info/software/</a><br>" +
                                    "Раздел \"Программное обеспечение\", пункт \"Программный комплекс «Комплект Абонента АВЕСТ»"),
                    "Сообщение",
                    JOptionPane.WARNING_MESSAGE);
        }
        return i;
    }

    /**
     * Only the caches are cleared, and the next getter call reads the tables again.
     * activityTypeList is not reset. The sorted lists are cleared in place, so
     * a list returned earlier by a date-filtered getter becomes empty for whoever holds it.
     */
    public void reloadAllDirestiories() {
        countryList.clear();
        lowSalaryList.clear();
        ranksList.clear();
        ranksSortedList.clear();
        rateList.clear();
        averageSalaryList.clear();
        okigList.clear();
        okigSorted.clear();
        // Null, rather than an emptied object, is what makes getOkigDirectory rebuild on its next
        // call.
        okigDirectory = null;
        dimissCauses.clear();
        dimissCauseSorted.clear();
    }

    /**
     * The caches are cleared before the delete, so they are empty even if the delete fails.
     */
    public void deleteRanks() {
        ranksList.clear();
        ranksSortedList.clear();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("Delete FROM ranks")) {
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Empties the low-salary cache, then deletes every low_salary_cause row.
     */
    public void deleteLowSalaryCauses() {
        lowSalaryList.clear();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("Delete FROM low_salary_cause")) {
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Empties the country cache, then deletes every country row.
     */
    public void deleteCountries() {
        countryList.clear();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("Delete FROM country")) {
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Clears okigList and okigSorted but not the okig directory, which keeps its lists until
     * reloadAllDirestiories resets it.
     */
    public void deleteOkig() {
        okigList.clear();
        okigSorted.clear();
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("Delete FROM okig")) {
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            log.error("Error ", e);
        }
    }

    /**
     * Each delete catches and logs its own failure, so one failing does not stop the rest. Rates
     * and average salaries are not touched.
     */
    public void deleteMainDirectories() {
        deleteOkig();
        deleteRanks();
        deleteLowSalaryCauses();
        deleteCountries();
        deleteDimissCauses();
    }
}
