/*
 * Reads and writes rows of the first_pu table as PU1 objects, and renders a package of PU1 records
 * as text for export. Every database method takes a connection from the DataSource singleton, runs
 * one prepared statement and maps rows through getPu. save and update share setParams, so the
 * column order in their SQL must match its parameter indexes 1 to 26. Errors are logged, not
 * thrown, so callers get an empty or partial list, an unchanged object or null instead of an
 * exception. exportFile does not touch the database and builds every field through add.
 */
package by.telvavan.dpu.repository.pack.pu1;

import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.AbstractPackage;
import by.telvavan.ssf.flk.domain.pack.pu1.PU1;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU1Repository {
  
  private static final Logger log = LoggerFactory.getLogger(PU1Repository.class);
  
  /**
   * Returns the records of one package sorted by the insured person's last name. A package with no
   * rows, or a failed query, gives an empty list; a failure part way through keeps the rows
   * already read.
   */
  public List<PU1> getPackage(int pack) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    List<PU1> res = new ArrayList<>();
    try (PreparedStatement stmt =
          cn.prepareStatement(
              (new StringBuilder(
                  "SELECT * FROM first_pu WHERE package_id=? order by insurance_last_name")).toString())) {
      stmt.setInt(1, pack);
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
        res.add(getPu(rs));
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return res;
  }
  
  /**
   * Maps the current row to a PU1 by column name, so the caller must have moved rs onto a row with
   * next(). Under JDBC rules, integer columns that are SQL NULL read as 0, so id or package_id may
   * come back as 0.
   */
  private PU1 getPu(ResultSet rs) throws SQLException {
    PU1 res = new PU1();
    res.setType(rs.getString("type"));
    res.setPackageId(rs.getInt("package_id"));
    res.setHomePhoneNumber(rs.getString("home_phone"));
    res.setAddress(rs.getString("address"));
    res.setPostalCode(rs.getString("zip_code"));
    res.setWorkPhoneNumber(rs.getString("work_phone"));
    res.setBirthplaceRegion(rs.getString("born_region"));
    res.setBirthplaceDistrict(rs.getString("born_district"));
    res.setBirthplaceCountry(rs.getString("born_country"));
    res.setBirthplaceCity(rs.getString("born_city"));
    res.setDocIssuedBy(rs.getString("document_authority"));
    res.setDocIssueDate(rs.getString("document_issue_date"));
    res.setDocPersonalNumber(rs.getString("document_id_number"));
    res.setDocNumber(rs.getString("document_number"));
    res.setDocSerial(rs.getString("document_serial"));
    res.setDocBirthday(rs.getString("document_birthday"));
    res.setLastName(rs.getString("last_name"));
    res.setFirstName(rs.getString("first_name"));
    res.setCitizenship(rs.getString("citizenship"));
    res.setSex(rs.getString("sex"));
    res.setBirthday(rs.getString("birthday"));
    res.setMiddleName(rs.getString("middle_name"));
    res.setInsuranceIssuedDate(rs.getString("insurance_issue_date"));
    res.setInsuranceNumber(rs.getString("insurance_number"));
    res.setInsuranceFirstName(rs.getString("insurance_first_name"));
    res.setInsuranceLastName(rs.getString("insurance_last_name"));
    res.setInsuranceMiddleName(rs.getString("insurance_middle_name"));
    res.setId(rs.getInt("id"));
    return res;
  }
  
  /**
   * Deletes by primary key. An id with no row deletes nothing, and errors are only logged, so the
   * caller cannot tell whether a row was removed.
   */
  public void deletePu(int id) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    try (PreparedStatement stmt =
          cn.prepareStatement(
              (new StringBuilder("DELETE FROM first_pu WHERE id=?")).toString())) {
      stmt.setInt(1, id);
      stmt.executeUpdate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }
  
  /**
   * Writes every column from pu over the row with pu's id and returns the same object without
   * re-reading it, so after a failure the returned object still holds the caller's values, not the
   * stored ones.
   */
  public PU1 update(PU1 pu) {
    log.trace("FirstPu update");
    DpuConnection cn = DataSource.getInstance().getConnection();
    try (PreparedStatement stmt =
          cn.prepareStatement(
              (new StringBuilder(
                  "UPDATE first_pu SET type=?,insurance_number=?,insurance_first_name=?,insurance_last_name=?,insurance_middle_name=?,insurance_issue_date=?,first_name=?,last_name=?,middle_name=?,birthday=?,sex=?,citizenship=?,document_serial=?,document_number=?,document_issue_date=?,document_id_number=?,document_authority=?,born_city=?,born_district=?,born_region=?,born_country=?,address=?,zip_code=?,home_phone=?,work_phone=?,package_id=? WHERE id=?"))
                      .toString())) {
      setParams(stmt, pu);
      // The id fills placeholder 27, in the WHERE clause, after the 26 SET values bound by
      // setParams.
      stmt.setInt(27, pu.getId());
      stmt.executeUpdate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return pu;
  }
  
  /**
   * Inserts pu as a new row, stores the generated key in pu's id and returns the same object.
   */
  public PU1 save(PU1 pu) {
    log.trace("FirstPu save");
    DpuConnection cn = DataSource.getInstance().getConnection();
    // The flag 1 matches the JDBC value of Statement.RETURN_GENERATED_KEYS, which the
    // getGeneratedKeys call below depends on.
    try (
      PreparedStatement stmt =
          cn.prepareStatement(
              (new StringBuilder(
                  "INSERT INTO first_pu (type,insurance_number,insurance_first_name,insurance_last_name,insurance_middle_name,insurance_issue_date,first_name,last_name,middle_name,birthday,sex,citizenship,document_serial,document_number,document_issue_date,document_id_number,document_authority,born_city,born_district,born_region,born_country,address,zip_code,home_phone,work_phone,package_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
                      .toString(), 1)) {
      setParams(stmt, pu);
      stmt.executeUpdate();
      ResultSet rs = stmt.getGeneratedKeys();
      // Moves to the single generated-key row; if anything fails before this point, the error is
      // logged and pu keeps its previous id.
      rs.next();
      pu.setId(rs.getInt(1));
      
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return pu;
  }
  
  /**
   * Returns the row with the given id, or null both when no row matches and when the query fails.
   */
  public PU1 findById(int fpId) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    try (PreparedStatement stmt =
          cn.prepareStatement(
              (new StringBuilder("SELECT * FROM first_pu WHERE id=?"))
                  .toString())) {
      stmt.setInt(1, fpId);
      ResultSet rs = stmt.executeQuery();
      if (!rs.next())
        return null;
      PU1 res = getPu(rs);
      return res;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return null;
  }
  
  /**
   * Binds the 26 shared values in the column order that both the INSERT and the UPDATE use. Adding
   * or moving a column means changing both SQL strings and these indexes together, and also moving
   * update's id index 27.
   */
  private void setParams(PreparedStatement stmt, PU1 pu) throws SQLException {
    stmt.setString(1, pu.getType());
    stmt.setString(2, pu.getInsuranceNumber());
    stmt.setString(3, pu.getInsuranceFirstName());
    stmt.setString(4, pu.getInsuranceLastName());
    stmt.setString(5, pu.getInsuranceMiddleName());
    stmt.setString(6, pu.getInsuranceIssuedDate());
    stmt.setString(7, pu.getFirstName());
    stmt.setString(8, pu.getLastName());
    stmt.setString(9, pu.getMiddleName());
    stmt.setString(10, pu.getBirthday());
    stmt.setString(11, pu.getSex());
    stmt.setString(12, pu.getCitizenship());
    stmt.setString(13, pu.getDocSerial());
    stmt.setString(14, pu.getDocNumber());
    stmt.setString(15, pu.getDocIssueDate());
    stmt.setString(16, pu.getDocPersonalNumber());
    stmt.setString(17, pu.getDocIssuedBy());
    stmt.setString(18, pu.getBirthplaceCity());
    stmt.setString(19, pu.getBirthplaceDistrict());
    stmt.setString(20, pu.getBirthplaceRegion());
    stmt.setString(21, pu.getBirthplaceCountry());
    stmt.setString(22, pu.getAddress());
    stmt.setString(23, pu.getPostalCode());
    stmt.setString(24, pu.getHomePhoneNumber());
    stmt.setString(25, pu.getWorkPhoneNumber());
    
    stmt.setInt(26, pu.getPackageId());
    
  }
  
  /**
   * Builds the export text: a version header line, a package line, a type line carrying the record
   * count, then one line per PU1. Every field is preceded by "=" through add, so null or blank
   * fields become "= " and each line keeps its number of fields. No exception is caught here.
   */
  public String exportFile(AbstractPackage<PU1> pack) {
    final StringBuilder res =
        new StringBuilder("ЗГЛВ=1.7=")
            .append("\n")
            .append(
                new StringBuilder("<ПАЧК")
                    .append(add(pack.getUnp()))
                    .append(add(pack.getUnpf()))
                    .append(add(pack.getOrganizationName()))
                    .append(add(pack.getName())).append(add(""))
                    .append(add("")).append(add("1"))
                    .append("=").append("\n"));
    // Type line example: for three records it reads ТИПД=ПУ-1=3= = = = =>, because add("3") gives
    // =3, each of the four empty fields gives "= ", and the closing "=" and ">" follow.
    res.append(
        new StringBuilder("ТИПД").append(add("ПУ-1"))
            .append(add(String.valueOf(pack.getData().size()))).append(add(""))
            .append(add("")).append(add("")).append(add(""))
            .append("=").append(">").append("\n"));
    // An empty list adds no record lines, so the output ends after the type line, whose count is
    // then 0.
    if (CollectionUtils.isNotEmpty(pack.getData()))
      pack.getData().forEach(firstPu -> {
        // The record type is cut to its first character and upper-cased, so "abc" is written as
        // =A, and an empty or null type makes this call fail. The three record dates pass through
        // StringValidation.getDateOrNull and dateToString, while the form date and the fund UNP
        // come from the package as they are.
        res.append(
            new StringBuilder("<ПУ-1").append(add(firstPu.getType().substring(0, 1).toUpperCase()))
                .append(add(pack.getUnpf())).append(add(firstPu.getLastName()))
                .append(add(firstPu.getFirstName())).append(add(firstPu.getMiddleName()))
                .append(add(firstPu.getSex())).append(add(firstPu.getCitizenship()))
                .append(add(StringValidation.dateToString(StringValidation.getDateOrNull(firstPu.getBirthday()))))
                .append(add(firstPu.getBirthplaceCity())).append(add(firstPu.getBirthplaceRegion()))
                .append(add(firstPu.getBirthplaceDistrict())).append(add(firstPu.getBirthplaceCountry()))
                .append(add(firstPu.getDocSerial())).append(add(firstPu.getDocNumber()))
                .append(add(StringValidation.dateToString(StringValidation.getDateOrNull(firstPu.getDocIssueDate()))))
                .append(add(firstPu.getDocIssuedBy())).append(add(firstPu.getDocPersonalNumber()))
                .append(add(firstPu.getPostalCode())).append(add(firstPu.getAddress()))
                .append(add(firstPu.getWorkPhoneNumber())).append(add(firstPu.getHomePhoneNumber()))
                .append(add(pack.getFormDate())).append(add(firstPu.getInsuranceNumber()))
                .append(add(firstPu.getInsuranceLastName())).append(add(firstPu.getInsuranceFirstName()))
                .append(add(firstPu.getInsuranceMiddleName()))
                .append(add(StringValidation
                    .dateToString(StringValidation.getDateOrNull(firstPu.getInsuranceIssuedDate()))))
                .append("=>").append("\n"));
        
      });
    return res.toString();
  }
  /**
   * Prefixes a field with its "=" separator: add("123") gives "=123", while null, "" or "  " give
   * "= ", so an absent value still takes a slot holding a single space.
   */
  private String add(String s) {
    if (s == null || s.trim().length() == 0)
      return "= ";
    return "=" + s;
  }
}
