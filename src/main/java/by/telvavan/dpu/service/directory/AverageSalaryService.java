/*
 * Reads salary directory entries from '='-separated text lines, taken from a classpath resource or
 * a list of strings, and turns them into AverageSalary objects. It can also write those objects to
 * the average_salary table or empty that table. Both parse methods pass each line and its
 * zero-based index to parseLine and skip blank lines. An exception, including one for a malformed
 * line, is logged and ends parsing, so the caller gets the entries read before it. insert sends
 * all rows as one batch and commits. clean deletes every row and then clears the DirectoryService
 * cached list.
 */
package by.telvavan.dpu.service.directory;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.ssf.flk.exeption.InvalidFormatException;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AverageSalaryService {

    private static final Logger log = LoggerFactory.getLogger(AverageSalaryService.class);
    /**
     * Shared DirectoryService instance, used only by clean to drop its cached salary list once the
     * table is emptied.
     */
    private DirectoryService directoryService = DirectoryService.getInstance();

    public List<AverageSalary> parse(String fileName) {
        List<AverageSalary> result = new ArrayList<>();
        // The resource path is taken from the classpath root, and requireNonNull turns a missing
        // resource into an exception that the catch below logs, so the method returns an empty
        // list.
        try (Scanner scanner = new Scanner(Objects.requireNonNull(AverageSalary.class.getResourceAsStream("/" + fileName)))) {
            int lineNumber = 0;
            while (scanner.hasNextLine()) {
                AverageSalary averageSalary = parseLine(scanner.nextLine(), lineNumber++);
                if (averageSalary != null) {
                    result.add(averageSalary);
                }
            }
        } catch (Exception e) {
            // Lines parsed before the failing one stay in the result, so a bad third line still
            // returns the first two entries.
            log.error(e.getMessage(), e);
        }
        return result;
    }

    public List<AverageSalary> parse(List<String> data) {
        List<AverageSalary> result = new ArrayList<>();
        try {
            for (int i = 0; i < data.size(); i++) {
                String line = data.get(i);
                AverageSalary averageSalary = parseLine(line, i);
                if (averageSalary != null) {
                    result.add(averageSalary);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Expects year=month=average=minimal, e.g. "2020=3=1200.50=375" gives year 2020, month 3; a
     * null or blank line returns null, a wrong field count throws, and a non-numeric year or month
     * throws NumberFormatException.
     */
    private AverageSalary parseLine(String line, int lineNumber) throws InvalidFormatException {
        if (StringUtils.isNotBlank(line)) {
            // split drops trailing empty strings, so "2020=3=1200=" yields three parts and is
            // rejected by the length check.
            String[] inlineData = line.split("=");
            if (inlineData.length != 4) {
                throw new InvalidFormatException("Wrong format", line, lineNumber);
            } else {
                AverageSalary averageSalary = new AverageSalary();
                averageSalary.setYear(Integer.parseInt(inlineData[0]));
                averageSalary.setMonth(Integer.parseInt(inlineData[1]));
                averageSalary.setAverageSalary(StringDpuUtils.getBigDecimalOrZero(inlineData[2]));
                averageSalary.setMinimalSalary(StringDpuUtils.getBigDecimalOrZero(inlineData[3]));
                return averageSalary;
            }
        }
        return null;
    }

    public void insert(List<AverageSalary> data) {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO " +
                    "average_salary (year,month,average_salary,minimal_salary) VALUES(?,?,?,?)")) {
            // The one prepared statement is refilled for each entry and queued with addBatch, so
            // an empty list runs an empty batch.
            for (AverageSalary averageSalary : data) {
                preparedStatement.setInt(1, averageSalary.getYear());
                preparedStatement.setInt(2, averageSalary.getMonth());
                preparedStatement.setBigDecimal(3, averageSalary.getAverageSalary());
                preparedStatement.setBigDecimal(4, averageSalary.getMinimalSalary());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // The commit runs only after the whole batch succeeds; any SQLException is rethrown
            // unchecked, so callers see the failure as an exception, not a log entry.
            connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException("Ошибка загрузки справочника стран!");
        }
    }

    public void clean() {
        DpuConnection connection = DataSource.getInstance().getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM  average_salary")) {
            preparedStatement.execute();
            // The cache is cleared only when the DELETE succeeded; on failure it keeps its
            // entries.
            directoryService.clearAverageSalaryList();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            try {
                // On a failed delete the connection is rolled back, and an error during rollback
                // is only printed.
                connection.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }
}
