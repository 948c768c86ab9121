/*
 * Copies one payer organization, with all of its data, between the local database and a JSON file.
 * importOrg reads a UTF-8 file into OrganizationExport and does nothing when an organization with
 * the same unpFond already exists. Otherwise it saves the portal files first, then the
 * organization, its packages with their child rows, staff, insured people, ranks, subdivision
 * names and portal objects, translating file ids along the way. export does the reverse: it
 * gathers the same data through getOrganizationPackages and the repositories, embeds the
 * referenced portal files and writes data/<unpFond>.json. The organizationId field links importOrg
 * to deleteOrg, which removes a partly imported organization when a later step fails.
 */
package by.telvavan.dpu.service;

import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.DpuConnection;
import by.telvavan.dpu.database.repository.FileRepository;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.database.repository.NameRanksRepository;
import by.telvavan.dpu.database.repository.OrganizationRepository;
import by.telvavan.dpu.database.repository.PortalObjectRepository;
import by.telvavan.dpu.database.repository.StaffRepository;
import by.telvavan.dpu.database.repository.SubdivisionNameRepository;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.database.repository.pack.pu2.HireDismissRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2PositionRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2QualificationRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PartTimeInfoRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PositionOrderInfoRepository;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.database.repository.pack.pz.PZRepository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.model.organization.OrganizationExport;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu3.Experience;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds its own repository objects and the organizationId of its latest import, so
 * successive importOrg calls on one instance share that field.
 */
public class ImportOrganizationService {
  private static final Logger log = LoggerFactory.getLogger(ImportOrganizationService.class);
  /**
   * One mapper both parses the import file and pretty-prints the export, so both directions use
   * the same Jackson mapping of OrganizationExport.
   */
  private ObjectMapper objectMapper = new ObjectMapper();
  private OrganizationRepository organizationRepository = new OrganizationRepository();
  private AbstractPackageRepository abstractPackageRepository = new AbstractPackageRepository();
  private StaffRepository staffRepository = new StaffRepository();
  private InsuredPersonRepository insuredPersonRepository = new InsuredPersonRepository();
  private NameRanksRepository nameRanksRepository = new NameRanksRepository();
  private SubdivisionNameRepository subdivisionNameRepository = new SubdivisionNameRepository();
  private PortalObjectRepository portalObjectRepository = new PortalObjectRepository();
  private FileRepository fileRepository = new FileRepository();
  /**
   * Used only while importing THIRD_PU packages, where it receives the package after the new row
   * ids are assigned.
   */
  private final PU3Service pu3Service = new PU3Service();

  /**
   * Set once the imported organization is saved, and read by deleteOrg to remove it again. It
   * keeps its last value between calls.
   */
  private Integer organizationId;


  /**
   * Files are read as UTF-8, matching export. If a payer with the same unpFond exists, nothing is
   * written and the returned Organization has unpFond "1". Failures while saving call deleteOrg,
   * are logged and then thrown, so the caller does not get a normal return.
   */
  public Organization importOrg(File file) throws IOException, SQLException {
    String data = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8);
    OrganizationExport importData = objectMapper.readValue(data, OrganizationExport.class);
    Organization organization = new Organization();
    // Loads every stored organization and compares unpFond with equals. The check runs before the
    // portal files or anything else is saved.
    if (organizationRepository.getAll().stream().noneMatch
        (organization1 -> organization1.getUnpFond().equals(importData.getUnpFond()))) {

      // Stays null when the export carries no portal files. Package file ids are then left unset,
      // and portal objects are skipped further down.
      Map<Integer, Integer> mappingIdPortalFile = null;
      if (!importData.getPortalFiles().isEmpty()) {
        // The returned map goes from the file ids in the export to the ids the files get in this
        // database. Both package and portal object file ids are translated through it.
        mappingIdPortalFile = fileRepository.save(importData.getPortalFiles());
      }

      //если нет организации с таким ун импортируем плательщика
      organization.setName(importData.getName());
      organization.setUnpFond(importData.getUnpFond());
      organization.setUnpTax(importData.getUnpTax());
      organization.setPhoneHrd(importData.getPhoneHrd());
      organization.setNameHrd(importData.getNameHrd());
      organization.setPhoneAcc(importData.getPhoneAcc());
      organization.setNameAcc(importData.getNameAcc());
      organization.setHeadName(importData.getHeadName());
      organization.setHeadPhone(importData.getHeadPhone());
      organization.setHtpParam(importData.getHtpParam());
      organization.setShow4Fond(importData.isShow4Fond());
      organization.setShowSixthForm(importData.isShowSixthForm());
      organization.setShowForIe(importData.isShowForIe());
      organization.setCheckExp(importData.isCheckExp());
      // The organization is saved before any package because every package needs its new id. Every
      // failure handler from here on calls deleteOrg, which depends on this id.
      organizationId = organizationRepository.save(organization).getId();

      //импортируем пачки
      if (!importData.getAbstractPackages().isEmpty()) {
        // The lambda below can only capture an effectively final variable, and mappingIdPortalFile
        // is assigned twice.
        Map<Integer, Integer> finalMappingIdPortalFile = mappingIdPortalFile;
        importData.getAbstractPackages().forEach(aPackage -> {
          AbstractPackage abstractPackage = new AbstractPackage();
          abstractPackage.setPackageSubtype(aPackage.getPackageSubtype());
          abstractPackage.setQuarter(aPackage.getQuarter());
          abstractPackage.setYear(aPackage.getYear());
          abstractPackage.setName(aPackage.getName());
          abstractPackage.setUnp(aPackage.getUnp());
          abstractPackage.setUnpf(aPackage.getUnpf());
          abstractPackage.setStatus(aPackage.getStatus());
          abstractPackage.setCreatorRole(aPackage.getCreatorRole());
          // Links the copy to the newly saved organization, not to the organization id carried in
          // the export.
          abstractPackage.setOrganizationId(organizationId);
          abstractPackage.setPackageType(aPackage.getPackageType());
          abstractPackage.setAlias(aPackage.getAlias());
          abstractPackage.setOrganizationName(aPackage.getOrganizationName());
          abstractPackage.setPhone(aPackage.getPhone());
          abstractPackage.setForm(aPackage.getForm());
          abstractPackage.setFormDate(aPackage.getFormDate());
          // Taken from the exported dataCount. For THIRD_PU it is recounted later from the
          // imported rows.
          abstractPackage.setCountData(String.valueOf(aPackage.getDataCount()));
          abstractPackage.setHeadName(aPackage.getHeadName());
          abstractPackage.setPortalId(aPackage.getPortalId());
          abstractPackage.setPortalStatus(aPackage.getPortalStatus());
          abstractPackage.setPortalTicket(aPackage.getPortalTicket());
          if (finalMappingIdPortalFile != null) {
            // Translates the exported file id through the mapping. An id that is missing from the
            // map gives null.
            abstractPackage.setFileId(finalMappingIdPortalFile.get(aPackage.getFileId()));
          }
          abstractPackage.setFilename(aPackage.getFilename());
          abstractPackage.setSendDate(aPackage.getSendDate());
          abstractPackage.setPortalDocType(aPackage.getPortalDocType());
          // Attaches the row list that matches the package type before the package is saved. Any
          // other type leaves data unset.
          switch (abstractPackage.getPackageType()) {
            case FIRST_PU: {
              abstractPackage.setData(aPackage.getPu1List());
              break;
            }
            case SECOND_PU: {
              abstractPackage.setData(aPackage.getPu2List());
              break;
            }
            case THIRD_PU:{
              abstractPackage.setData(aPackage.getPu3List());
              break;
            }
            case THIRD_EXP_PU:{
              abstractPackage.setData(aPackage.getPzList());
              break;
            }
          }
          // A holder is used because the lambdas below need an effectively final variable.
          AtomicInteger packageId = new AtomicInteger();
          try {
            // saveOnImport returns the new package id. A result of 0 makes the code below skip all
            // rows of this package.
            packageId.set(abstractPackageRepository.saveOnImport(abstractPackage));
          } catch (SQLException e1) {
            // Removes the organization and stops the loop.
            deleteOrg();
            log.error(e1.getMessage());
            // Wrapped in an unchecked exception because the forEach lambda cannot throw
            // SQLException. It leaves importOrg past the later catch, so later packages, staff and
            // the rest are not imported.
            throw new IllegalStateException(e1.getMessage(), e1);
          }
          if (packageId.get() != 0) {
            switch (abstractPackage.getPackageType()) {
              case FIRST_PU: {

                aPackage.getPu1List().forEach(pu1 -> {
                  pu1.setPackageId(packageId.get());
                  // A new PU1Repository is created for every row, and each row is given the new
                  // package id first.
                  new PU1Repository().save(pu1);
                });
                break;
              }
              case SECOND_PU: {
                PU2Repository pu2Repository = new PU2Repository();
                aPackage.getPu2List().forEach(pu2 -> {
                  pu2.setPackageId(packageId.get());
                  // The child rows below read pu2.getId() after this save. They are therefore
                  // linked to whatever id the save leaves on the object.
                  pu2Repository.save(pu2);
                  HireDismissRepository hireDismissRepository = new HireDismissRepository();
                  pu2.getHireDismissInfo().forEach(hireDismissInfo -> {
                    // Clears the id carried over from the export before the hire and dismissal row
                    // is saved under the new second_pu id.
                    hireDismissInfo.setId(null);
                    hireDismissInfo.setSecondPuId(pu2.getId());
                    hireDismissRepository.save(hireDismissInfo);
                  });
                  PositionOrderInfoRepository positionOrderInfoRepository = new PositionOrderInfoRepository();
                  pu2.getPositionOrderInfo().forEach(positionOrderInfo -> {
                    positionOrderInfo.setId(null);
                    positionOrderInfo.setSecondPuId(pu2.getId());
                    positionOrderInfoRepository.save(positionOrderInfo);
                  });

                  PartTimeInfoRepository partTimeInfoRepository = new PartTimeInfoRepository();
                  pu2.getPartTimeInfo().forEach(partTimeInfo -> {
                    partTimeInfo.setId(null);
                    partTimeInfo.setSecondPuId(pu2.getId());
                    partTimeInfoRepository.save(partTimeInfo);
                  });

                  PU2R2Repository pu2R2Repository = new PU2R2Repository();
                  pu2.getPu2R2List().forEach(pu2R2 -> {
                    pu2R2.setId(null);
                    pu2R2.setPu2Id(pu2.getId());
                    // After this save, pu2R2.getId() becomes the parent id for its position and
                    // qualification rows, which get the same id clearing.
                    pu2R2Repository.save(pu2R2);
                    PU2R2PositionRepository pu2R2PositionRepository = new PU2R2PositionRepository();
                    pu2R2.getPu2R2Position().forEach(pu2R2Position -> {
                      pu2R2Position.setId(null);
                      pu2R2Position.setPu2R2Id(pu2R2.getId());
                      pu2R2PositionRepository.save(pu2R2Position);
                    });

                    PU2R2QualificationRepository pu2R2QualificationRepository = new PU2R2QualificationRepository();
                    pu2R2.getPu2R2Qualification().forEach(pu2R2Qualification -> {
                      pu2R2Qualification.setId(null);
                      pu2R2Qualification.setPu2R2Id(pu2R2.getId());
                      pu2R2QualificationRepository.save(pu2R2Qualification);
                    });
                  });
                });

                break;
              }
              case THIRD_PU: {
                PU3Repository pu3Repository = new PU3Repository();
                // Ids for PU3 rows, payments and experience are handed out here from counters kept
                // by DataSource. Parent and child ids are therefore known before
                // pu3Repository.importData writes the rows.
                int nextThirdPuId = DataSource.getInstance().getNextIdForTable("third_pu");
                int nextThirdPuPaymentsId = DataSource.getInstance().getNextIdForTable("third_pu_payments");
                int nextThirdPuExperienceId = DataSource.getInstance().getNextIdForTable("third_pu_experience");
                for (PU3 pu3 : aPackage.getPu3List()) {
                  // Each PU3 row takes the next counter value, and its payments and experience
                  // rows copy it as thirdPuId.
                  pu3.setId(nextThirdPuId++);
                  pu3.setPackageId(packageId.get());
                  pu3.setPayments(pu3.getPayments());
                  // Running month number for payments that have none, counted separately for each
                  // PU3 row.
                  int month = 1;
                  for (Payments payments : pu3.getPayments()) {
                    payments.setId(nextThirdPuPaymentsId++);
                    payments.setThirdPuId(pu3.getId());
                    // Only payments without a month get one, and the counter advances only when it
                    // is used. Months null, 5, null become 1, 5, 2.
                    if (payments.getMonth() == null)
                      payments.setMonth(month++);
                  }
                  pu3.setExperience(pu3.getExperience());
                  for (Experience experience : pu3.getExperience()) {
                    experience.setId(nextThirdPuExperienceId++);
                    experience.setThirdPuId(pu3.getId());
                  }
                }
                abstractPackage.setData(aPackage.getPu3List());
                // The list is set again after the ids are filled, and countData is recounted from
                // its size. For example, three PU3 rows give "3".
                abstractPackage.setCountData(String.valueOf(abstractPackage.getData().size()));
                // pu3Service.updatePu3 receives the package with its new ids and count before
                // importData writes the rows themselves.
                pu3Service.updatePu3(abstractPackage);
                pu3Repository.importData(aPackage.getPu3List());
                // third_pu stores the value after the last id used. The payment and experience
                // counters are stored one higher: payments starting at 10 with three rows use 10
                // to 12 and store 14.
                DataSource.getInstance().setNextIdForTable("third_pu", nextThirdPuId);
                DataSource.getInstance().setNextIdForTable("third_pu_payments", nextThirdPuPaymentsId + 1);
                DataSource.getInstance().setNextIdForTable("third_pu_experience", nextThirdPuExperienceId + 1);

                try {
                  // Commits the PU3 rows of this package. If the commit fails, the organization is
                  // deleted and the import stops.
                  DataSource.getInstance().getConnection().commit();
                } catch (SQLException e1) {
                  deleteOrg();
                  log.error(e1.getMessage());
                  throw new IllegalStateException(e1.getMessage(), e1);
                }

                break;
              }
              case THIRD_EXP_PU: {
                PZRepository repository = new PZRepository();
                // Only the first PZ entry gets the package id, so the list must hold at least one
                // entry. get(0) on an empty list throws IndexOutOfBoundsException.
                aPackage.getPzList().get(0).setPackageId(packageId.get());
                abstractPackage.setData(aPackage.getPzList());
                // Unlike the other types, the PZ rows are handed over inside the package object
                // rather than as a list.
                repository.importPz(abstractPackage);
                break;
              }
            }
          }
        });
      }
        // Runs whether or not any packages were imported. Failures in these steps delete the
        // organization and are rethrown as SQLException.
        try {
          //перед импортом сотрудников очищаем таблицу
          staffRepository.delete(organization.getUnpFond());
          importData.getPayerStaffData().getWorkers().getStaffList().forEach(e -> {
            try {
              // Staff rows are keyed by unpFond, while the following repositories take the new
              // organizationId.
              staffRepository.save(e, organization.getUnpFond());
            } catch (Exception e1) {
              deleteOrg();
              log.error(e1.getMessage(), e1);
              // An IllegalStateException is not caught by the catch below, so it leaves importOrg
              // directly after deleteOrg.
              throw new IllegalStateException(e1.getMessage(), e1);
            }
          });

          // Insured people, ranks and subdivision names are all stored under the new organization
          // id.
          insuredPersonRepository.save(importData.getInsuredPeople(), organizationId);
          nameRanksRepository.save(importData.getRanks(), organizationId);
          subdivisionNameRepository.save(importData.getSubdivisionNames(), organizationId);
          // Portal objects are saved only when portal files came with the import, because their
          // file ids go through the same mapping.
          if(mappingIdPortalFile != null) {
            portalObjectRepository.save(importData.getPortalObjects(), importData.getUnpFond(), mappingIdPortalFile);
          }

        } catch (SQLException | DatabaseException e) {
          // The organization is deleted before the error is logged, so the database does not keep
          // a half-imported payer.
          deleteOrg();
          log.error(e.getMessage());
          throw new SQLException(e.getMessage(), e);
        }
    } else {
      // если плательщик уже существует в базе
      organization.setUnpFond("1");
    }
    // In the import branch this is the object that was passed to save, carrying the copied fields.
    return organization;
  }

  /**
   * Uses the organizationId of the current import. A failed delete is only logged, so the caller
   * still throws the original error.
   */
  private void deleteOrg() {
    try {
      organizationRepository.delete(organizationId);
    } catch (SQLException e) {
      log.error("Error on delete organization!", e);
    }
  }


  public String export(Organization organization) throws Exception {
    // Collects the file ids that packages and portal objects refer to, so that the file contents
    // can go into the same JSON.
    List<Integer> fileIds = new ArrayList<>();
    OrganizationExport organizationExport = new OrganizationExport();
    organizationExport.setName(organization.getName());
    organizationExport.setUnpFond(organization.getUnpFond());
    organizationExport.setUnpTax(organization.getUnpTax());
    organizationExport.setPhoneHrd(organization.getPhoneHrd());
    organizationExport.setNameHrd(organization.getNameHrd());
    organizationExport.setPhoneAcc(organization.getPhoneAcc());
    organizationExport.setNameAcc(organization.getNameAcc());
    organizationExport.setHeadName(organization.getHeadName());
    organizationExport.setHeadPhone(organization.getHeadPhone());
    organizationExport.setHtpParam(organization.getHtpParam());
    organizationExport.setShow4Fond(organization.isShow4Fond());
    organizationExport.setShowSixthForm(organization.isShowSixthForm());
    organizationExport.setShowForIe(organization.isShowForIe());
    organizationExport.setCheckExp(organization.isCheckExp());
    // Packages come back with their row lists already loaded, which is what importOrg later reads
    // from them.
    organizationExport.setAbstractPackages(getOrganizationPackages(organization.getId()));
    organizationExport.getAbstractPackages().forEach(aPackage -> {
      if (aPackage.getFileId() != null) {
        fileIds.add(aPackage.getFileId());
      }
    });
    // Staff is read by unpFond, and the next three lists are read by organization id, matching the
    // keys importOrg saves them under.
    organizationExport.setPayerStaffData(staffRepository.selectAllList(organization.getUnpFond()));
    organizationExport.setInsuredPeople(insuredPersonRepository.getInsuredPersonList(organization.getId()));
    organizationExport.setRanks(nameRanksRepository.getNameRankList(organization.getId()));
    organizationExport.setSubdivisionNames(subdivisionNameRepository.getSubdivisionNameList(organization.getId()));
    organizationExport.setPortalObjects(portalObjectRepository.getAll(organization.getUnpFond()));
    organizationExport.getPortalObjects().forEach(e -> {
      if (e.getFileId() != null) {
        fileIds.add(e.getFileId());
      }
    });

    if (!fileIds.isEmpty()) {
      // Keyed by the local file id. A repeated id overwrites the same entry, and a file that fails
      // to load is logged and left out of the map.
      Map<Integer, String> portalFile = new HashMap<>();
      fileIds.forEach(f -> {
        try {
          portalFile.put(f, fileRepository.getFile(f));
        } catch (SQLException e2) {
          log.error(e2.getMessage(), e2);
        }
      });

      // Set only when some file is referenced. Otherwise portalFiles keeps whatever value
      // OrganizationExport starts with.
      organizationExport.setPortalFiles(portalFile);
    }

    log.trace("create ObjectMapper!");
    // The path is relative to the working directory, so the data directory must already exist
    // there or FileOutputStream throws. An existing file for the same unpFond is overwritten.
    File file = new File("data", organization.getUnpFond() + ".json");
    // пишем в UTF-8, в той же кодировке файл читается при импорте
    try (BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
      // The whole export is built as one string in memory before it is written.
      writer.write(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(organizationExport));
    }
    // Returns the absolute path of the written file.
    return file.getAbsolutePath();
  }

  /**
   * Returns the packages of one organization with their rows loaded. Any failure is logged,
   * rolled back and thrown as an SQLException.
   */
  public List<by.telvavan.dpu.model.organization.Package> getOrganizationPackages(int organizationId) throws SQLException {
    List<by.telvavan.dpu.model.organization.Package> result = new ArrayList<>();
    DpuConnection connection = DataSource.getInstance().getConnection();
    // data_count counts the rows in the table that matches each package type. THIRD_EXP_PU has no
    // branch, so its count is NULL, which getInt reads as 0.
    String query = " select package.*,\n" +
        "       (case\n" +
        "            when (package_type = 'THIRD_PU') THEN (\n" +
        "                select count(*)\n" +
        "                from third_pu\n" +
        "                where package_id = package.id)\n" +
        "            when (package_type = 'FIRST_PU') THEN (\n" +
        "                select count(*)\n" +
        "                from first_pu\n" +
        "                where package_id = package.id)\n" +
        "            when (package_type = 'SECOND_PU') THEN (\n" +
        "                select count(*)\n" +
        "                from second_pu\n" +
        "                where package_id = package.id)\n" +
        "           END) data_count\n" +
        "from package WHERE organization_id=?";
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      preparedStatement = connection.prepareStatement(query);
      preparedStatement.setInt(1, organizationId);
      resultSet = preparedStatement.executeQuery();
      while (resultSet.next()) {
        by.telvavan.dpu.model.organization.Package abstractPackage = toAbstractPackage(resultSet);
        log.trace("-- пачка " + abstractPackage.getAlias());
        // For FIRST_PU, SECOND_PU and THIRD_PU this is the number of stored rows. importOrg copies
        // it into countData.
        abstractPackage.setDataCount(resultSet.getInt("data_count"));
        result.add(abstractPackage);
      }
      log.trace("всего начитали документов: " + result.size());
      // Commits after the package rows are read and before the row lists are loaded. Errors in the
      // loading below still reach the rollback in the catch.
      connection.commit();

      // Each package gets its rows from a new repository of its own type, read by package id.
      // Other types keep no row list.
      result.forEach(abstractPackage -> {
        switch (abstractPackage.getPackageType()) {
          case FIRST_PU:
            abstractPackage.setPu1List(new PU1Repository().getPackage(abstractPackage.getId()));
            break;

          case SECOND_PU:
            abstractPackage.setPu2List(new PU2Repository().getPackage(abstractPackage.getId()));
            break;

          case THIRD_PU:
            abstractPackage.setPu3List(new PU3Repository().getPackage(abstractPackage.getId()));
            break;

          case THIRD_EXP_PU:
            abstractPackage.setPzList(new PZRepository().getPackage(abstractPackage.getId()));
            break;
        }
      });

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      connection.rollback();
      throw new SQLException(e.getMessage(), e);
    } finally {
      // Only the result set and statement are closed here. A failed close is logged and does not
      // replace the result or the exception being thrown.
      try {
        if (resultSet != null)
          resultSet.close();
        if (preparedStatement != null) {
          preparedStatement.close();
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * Maps one package row to the export model. It reads the current row only and does not move the
   * cursor.
   */
  private by.telvavan.dpu.model.organization.Package toAbstractPackage(ResultSet resultSet) throws SQLException {
    by.telvavan.dpu.model.organization.Package abstractPackage = new by.telvavan.dpu.model.organization.Package();
    abstractPackage.setId(resultSet.getInt("id"));
    abstractPackage.setName(resultSet.getString("name"));
    abstractPackage.setYear(resultSet.getInt("year"));
    abstractPackage.setQuarter(resultSet.getInt("quarter"));
    abstractPackage.setStatus(resultSet.getString("status"));
    abstractPackage.setOrganizationId(resultSet.getInt("organization_id"));
    abstractPackage.setAlias(resultSet.getString("alias"));
    // The subtype is read from the column named type, while package_type holds the main type.
    abstractPackage.setPackageSubtype(PackageSubtype.getByName(resultSet.getString("type")));
    abstractPackage.setUnpf(resultSet.getString("unpf"));
    abstractPackage.setUnp(resultSet.getString("unp"));
    abstractPackage.setFormDate(resultSet.getString("form_date"));
    abstractPackage.setOrganizationName(resultSet.getString("organization_name"));
    abstractPackage.setHeadName(resultSet.getString("head_name"));
    abstractPackage.setPhone(resultSet.getString("phone"));
    log.trace("package_type: {}", resultSet.getString("package_type"));
    // PackageType.valueOf throws IllegalArgumentException for a name that is not a PackageType
    // constant.
    abstractPackage.setPackageType(PackageType.valueOf(resultSet.getString("package_type")));
    abstractPackage.setPortalStatus(PortalStatus.getStatusByCode(resultSet.getString("portal_status")));
    int portalId = resultSet.getInt("portal_id");
    // getInt returns 0 for SQL NULL, so any value of 0 or less becomes null.
    abstractPackage.setPortalId(portalId > 0 ? portalId : null);
    abstractPackage.setPortalTicket(resultSet.getString("portal_ticket"));
    // A send date that StringDpuUtils cannot turn into a LocalDate is stored as null.
    abstractPackage.setSendDate(StringDpuUtils.getLocalDateOrNull(resultSet.getString("portal_date")));
    int portalFileId = resultSet.getInt("portal_file_id");
    // Same rule as portal_id: values of 0 or less become null. export then adds only the non-null
    // ids to its file list.
    abstractPackage.setFileId(portalFileId > 0 ? portalFileId : null);
    return abstractPackage;
  }
}
