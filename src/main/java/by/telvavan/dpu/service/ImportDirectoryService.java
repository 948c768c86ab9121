/*
 * Replaces the local reference tables with the contents of a JSON import file. updateDirectory
 * parses the file into one wrapper of lists and calls the matching update method for each list
 * that is non-empty. Countries, rates, low-salary causes, occupations and dismissal causes are
 * deleted and rewritten, average salaries go through AverageSalaryService, and insured persons are
 * only appended. Each database update method catches and logs its own failures, so one table
 * failing does not stop the others. After all updates, the DirectoryService caches are reloaded
 * and its record methods run.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.directory.AverageSalaryService;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.models.directory.Country;
import by.telvavan.ssf.flk.models.directory.DimissCause;
import by.telvavan.ssf.flk.models.directory.ImportDirectoryWrapper;
import by.telvavan.ssf.flk.models.directory.LowSalary;
import by.telvavan.ssf.flk.models.directory.Okig;
import by.telvavan.ssf.flk.models.directory.Rate;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDirectoryService {
  private static final Logger log = LoggerFactory.getLogger(ImportDirectoryService.class);
  /**
   * Shared DirectoryService instance; the per-table methods clear its caches, and updateDirectory
   * reloads them at the end.
   */
  private final DirectoryService directoryService = DirectoryService.getInstance();

  public void updateDirectory(File file) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    // The whole file is read into memory and decoded as UTF-8 before Jackson parses it; a read or
    // parse error propagates as IOException before any table is touched.
    String data = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8);
    ImportDirectoryWrapper importData = objectMapper.readValue(data, ImportDirectoryWrapper.class);
    // A null or empty list leaves that table untouched, so a file may carry only some of the
    // directories.
    if (CollectionUtils.isNotEmpty(importData.getCountryList())) {
      updateCountryDirectoty(importData.getCountryList());
    }

    if (CollectionUtils.isNotEmpty(importData.getAverageSalaryList())) {
      updateAverageSalary(importData.getAverageSalaryList());
    }

    if (CollectionUtils.isNotEmpty(importData.getInsuredPersonList())) {
      updateInsuredPerson(importData.getInsuredPersonList());
    }

    if (CollectionUtils.isNotEmpty(importData.getLowSalaryList())) {
      updateLowSalary(importData.getLowSalaryList());
    }

    if (CollectionUtils.isNotEmpty(importData.getOkigList())) {
      // Occupation rows are written only if every entry has both dates; a single null date rejects
      // the whole list and shows a dialog instead.
      if (importData.getOkigList().stream().noneMatch(okig -> okig.getStartDate() == null || okig.getEndDate() == null)) {
        updateOkig(importData.getOkigList());
      } else {
        DpuDialog.showInfoDialog("Внимание", "Справочник ОКРБ \"Занятия\" содержит недопустимые значения, справочник не был обновлен");
      }
    }

    if (CollectionUtils.isNotEmpty(importData.getRateList())) {
      updateRate(importData.getRateList());
    }

    if (CollectionUtils.isNotEmpty(importData.getDimissCauses())) {
      if (importData.getDimissCauses().stream().noneMatch(dimissCause -> dimissCause.getStartDate() == null || dimissCause.getEndDate() == null)) {
        // The null check above runs first, so isEmpty here cannot hit a null date; a list passes
        // only if no entry has a null or empty start or end date.
        if (importData.getDimissCauses().stream().noneMatch(dimissCause -> dimissCause.getStartDate().isEmpty() || dimissCause.getEndDate().isEmpty())) {
          updateDimissCauses(importData.getDimissCauses());
        } else {
          DpuDialog.showInfoDialog("Внимание", "В справочнике оснований увольнения присутствуют пустые даты, справочник не был обновлен");
        }
      } else {
        DpuDialog.showInfoDialog("Внимание", "Справочник оснований увольнения содержит недопустимые значения, справочник не был обновлен");
      }
    }
    // Runs even when some updates failed or were skipped, so the caches reflect whatever the
    // database now holds.
    directoryService.reloadAllDirestiories();
    directoryService.recordFileSalary();
    directoryService.recordFileDirectories();
  }

  private void updateDimissCauses(List<DimissCause> dimissCauses) {
    try {
      // The old rows are removed before the inserts, and commit is called only after the whole
      // batch, so on failure the rollback below is attempted for the delete and the inserts
      // together.
      try (PreparedStatement deleteStatement = DataSource.getInstance().getConnection().prepareStatement("DELETE FROM  dismiss_cause")) {
        deleteStatement.execute();
      }

      try (PreparedStatement preparedStatement = DataSource.getInstance().getConnection().prepareStatement("insert into dismiss_cause (code, article, cause, start_date, end_date)\n" +
          "values (?,?,?,?,?)")) {

        for (DimissCause dimissCause : dimissCauses) {
          preparedStatement.setString(1, dimissCause.getCode());
          preparedStatement.setString(2, dimissCause.getArticle());
          preparedStatement.setString(3, dimissCause.getCause());
          preparedStatement.setString(4, dimissCause.getStartDate());
          preparedStatement.setString(5, dimissCause.getEndDate());
          preparedStatement.addBatch();
        }
        preparedStatement.executeBatch();
      }
      DataSource.getInstance().getConnection().commit();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      try {
        DataSource.getInstance().getConnection().rollback();
      } catch (Exception e1) {
        log.error(e1.getMessage(), e1);
      }
    }

  }

  private void updateCountryDirectoty(List<Country> data) {
    DpuConnection connection = DataSource.getInstance().getConnection();
    // Both statements are opened on the same connection and closed together; the delete and the
    // inserts are committed once, after executeBatch.
    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM  country");
         PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO country ( code,name ) VALUES (?,?)")) {
      deleteStatement.execute();
      for (Country country : data) {
        preparedStatement.setString(1, country.getCode());
        preparedStatement.setString(2, country.getName());
        preparedStatement.addBatch();
      }
      preparedStatement.executeBatch();
      connection.commit();
      // The country cache is cleared only after a successful commit; on failure it is left as it
      // was.
      directoryService.clearCountry();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      try {
        connection.rollback();
      } catch (SQLException ex) {
        log.error(ex.getMessage(), ex);
      }
    }
  }

  private void updateRate(List<Rate> data) {
    DpuConnection connection = DataSource.getInstance().getConnection();
    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM  rate");
         PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO rate(id,pension,social,worker,note) VALUES (?,?,?,?,?)")) {
      deleteStatement.execute();
      // Ids are assigned from list position starting at 0, so three rates get ids 0, 1 and 2; the
      // delete above keeps them from colliding with old rows.
      int i = 0;
      for (Rate rate : data) {
        preparedStatement.setInt(1, i++);
        preparedStatement.setBigDecimal(2, rate.getPension());
        preparedStatement.setBigDecimal(3, rate.getSocial());
        preparedStatement.setBigDecimal(4, rate.getWorker());
        preparedStatement.setString(5, rate.getNote());
        preparedStatement.addBatch();
      }
      preparedStatement.executeBatch();
      connection.commit();
      if (DataSource.getInstance().getDataBaseSetting().isUseExternalPg()) DataSource.getInstance().updateSequence("rate");
      directoryService.clearRate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      try {
        connection.rollback();
      } catch (SQLException ex) {
        log.error(ex.getMessage(), ex);
      }
    }
  }

  private void updateAverageSalary(List<AverageSalary> data) {
    AverageSalaryService averageSalaryService = new AverageSalaryService();
    averageSalaryService.clean();
    averageSalaryService.insert(data);
  }

  private void updateInsuredPerson(List<InsuredPerson> data) {
    DpuConnection connection = DataSource.getInstance().getConnection();
    try {

      // Insured persons are appended, not replaced: every incoming entry whose insurance number
      // matches a stored one, ignoring case, is removed from the list before inserting.
      List<InsuredPerson> insuredPersonList = new InsuredPersonRepository().getInsuredPersonList();
      // removeIf edits the list passed in, which is the list held by the import wrapper.
      data.removeIf(incoming ->
          insuredPersonList.stream().anyMatch(existing ->
              existing.getInsuranceNumber().equalsIgnoreCase(incoming.getInsuranceNumber())));

      // If every entry was already stored, no statement is prepared and nothing is committed.
      if (CollectionUtils.isNotEmpty(data)) {
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO insured_person(first_name,last_name,middle_name,insurance_number,organization_id) VALUES( ?,?,?,?,?)")) {

          for (int i = 0; i < data.size(); i++) {
            InsuredPerson insuredPerson = data.get(i);
            // Names are stored in Cyrillic form and the insurance number in Latin form via
            // StringDpuUtils; every row is tied to the organization currently selected.
            preparedStatement.setString(1, StringDpuUtils.toCyrillic(insuredPerson.getFirstName()));
            preparedStatement.setString(2, StringDpuUtils.toCyrillic(insuredPerson.getLastName()));
            preparedStatement.setString(3, StringDpuUtils.toCyrillic(insuredPerson.getMiddleName()));
            preparedStatement.setString(4, StringDpuUtils.toLatin(insuredPerson.getInsuranceNumber()));
            preparedStatement.setInt(5, CurrentOrganizationService.getInstance().getCurrentOrganization().getId());
            preparedStatement.addBatch();
            // Because the check runs after addBatch and starts at i = 0, the first flush sends one
            // row and later ones send 100. For 250 persons, batches of 1, 100 and 100 are sent
            // here, and the final executeBatch sends the last 49.
            if (i % 100 == 0) {
              preparedStatement.executeBatch();
            }
          }
          preparedStatement.executeBatch();
        }
        connection.commit();
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  private void updateLowSalary(List<LowSalary> data) {
    DpuConnection connection = DataSource.getInstance().getConnection();
    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM  low_salary_cause");
         PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO low_salary_cause(id,description) VALUES (?,?)")) {
      deleteStatement.execute();
      for (LowSalary lowSalary : data) {
        // The low-salary code string is written into the id column.
        preparedStatement.setString(1, lowSalary.getCode());
        preparedStatement.setString(2, lowSalary.getDescription());
        preparedStatement.addBatch();
      }
      preparedStatement.executeBatch();
      connection.commit();
      directoryService.clearLowSalary();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      try {
        connection.rollback();
      } catch (SQLException ex) {
        log.error(ex.getMessage(), ex);
      }
    }
  }

  private void updateOkig(List<Okig> data) {
    DpuConnection connection = DataSource.getInstance().getConnection();
    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM  okig");
         PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO okig (group_code, index_code, name, category,rank,type, start_date, end_date) VALUES (?,?,?,?,?,?,?,?)")) {
      deleteStatement.execute();
      int rowIndex = 0;
      for (Okig okig : data) {
        preparedStatement.setInt(1, okig.getGroupCode());
        preparedStatement.setString(2, okig.getIndexCode());
        preparedStatement.setString(3, okig.getName());
        preparedStatement.setString(4, okig.getCategory());
        preparedStatement.setString(5, okig.getRank());
        preparedStatement.setString(6, okig.getType());
        preparedStatement.setString(7, okig.getStartDate());
        preparedStatement.setString(8, okig.getEndDate());
        preparedStatement.addBatch();
        rowIndex++;
        // rowIndex is counted after addBatch, so a full batch is 500 rows; with 1200 rows, batches
        // go at 500 and 1000, and the remaining 200 are sent after the loop.
        if (rowIndex % 500 == 0) {
          preparedStatement.executeBatch();
        }
      }
      // cleanOkig runs before the last batch and the commit, so it has already been called if
      // either of those throws.
      directoryService.cleanOkig();
      preparedStatement.executeBatch();
      connection.commit();
    } catch (Exception e) {
      // Rollback is attempted before the original error is logged, and a rollback failure is
      // logged on its own.
      try {
        connection.rollback();
      } catch (SQLException ex) {
        log.error(ex.getMessage(), ex);
      }
      log.error(e.getMessage(), e);
    }
  }
}
