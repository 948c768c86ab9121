/*
 * Stores the hire and dismissal details of a second_pu record in second_pu_hire_dismiss, one row
 * per HireDismissInfo, with its HireInfo and DimissalInfo flattened into columns. Dates are stored
 * as strings: setParams formats them with StringValidation.dateToString and writes "" when a date
 * is absent, and getForPu parses only non-blank columns back, so a missing date comes back unset.
 * save and update share setParams for placeholders 1 to 9; save also commits on the connection.
 * Failures are logged, and getForPu also shows an error dialog.
 */
package by.telvavan.dpu.repository.pack.pu2;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.util.DataSource;
import by.telvavan.dpu.util.DpuConnection;
import by.telvavan.ssf.flk.domain.pack.pu2.DimissalInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.HireDismissInfo;
import by.telvavan.ssf.flk.domain.pack.pu2.HireInfo;
import by.telvavan.ssf.flk.validation.util.StringValidation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HireDismissRepository {

  private static final Logger log = LoggerFactory.getLogger(HireDismissRepository.class);

  
  /**
   * Loads every row of one second_pu record. No match gives an empty list, and a failure part way
   * through keeps the rows already read.
   */
  public List<HireDismissInfo> getForPu(Integer seconPuId) {
    List<HireDismissInfo> res = new ArrayList<HireDismissInfo>();
    DpuConnection cn = DataSource.getInstance().getConnection();
    PreparedStatement stmt = null;
    try {
      stmt = cn.prepareStatement("SELECT t1.* FROM  second_pu_hire_dismiss t1 WHERE second_pu_id=?");
      stmt.setInt(1, seconPuId);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        HireDismissInfo info = new HireDismissInfo();
        info.setId(rs.getInt("id"));
        info.setSecondPuId(rs.getInt("second_pu_id"));
        
        HireInfo hireInfo = new HireInfo();
        // Blank date columns are skipped, so the date stays unset and getDateOrNull is never given
        // an empty string.
        if( StringUtils.isNotBlank(rs.getString("hire_emp_date"))){
          hireInfo.setEmploymentDate(StringValidation.getDateOrNull(rs.getString("hire_emp_date")));
        }
        if( StringUtils.isNotBlank(rs.getString("hire_order_date"))){
          hireInfo.setOrderDate(StringValidation.getDateOrNull(rs.getString("hire_order_date")));
        }
        
        hireInfo.setOrderNumber(rs.getString("hire_order_number"));
        hireInfo.setPartTimeJobCode(rs.getString("hire_part_time_job_code"));
        
        info.setHireInfo(hireInfo);
        
        DimissalInfo dimissalInfo = new DimissalInfo();
        
        if( StringUtils.isNotBlank(rs.getString("dismiss_date"))){
          dimissalInfo.setDismissDate(StringValidation.getDateOrNull(rs.getString("dismiss_date")));
        }
        dimissalInfo.setDismissGroundsCode(rs.getString("dismiss_grounds_code"));
        if( StringUtils.isNotBlank(rs.getString("dismiss_order_date"))){
          dimissalInfo.setOrderDate(StringValidation.getDateOrNull(rs.getString("dismiss_order_date")));
        }
        dimissalInfo.setOrderNumber(rs.getString("dismiss_order_number"));
        
        info.setDimissalInfo(dimissalInfo);
        
        res.add(info);
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Besides logging, the user sees a dialog with the exception, and the method still returns
      // whatever it collected.
      DpuDialog.error("Возникла ошибка при сохранении", e);
    } finally {
      // The statement is closed by hand, and any error from close is ignored so it cannot replace
      // the result.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
        }
      }
    }
    return res;
  }
  
  /**
   * Inserts hd, copies the generated key into its id and commits on the shared connection. On any
   * failure it returns null instead of hd, so callers can tell the two cases apart.
   */
  public HireDismissInfo save(HireDismissInfo hd) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    PreparedStatement stmt = null;
    try {
      stmt = cn.prepareStatement("INSERT INTO second_pu_hire_dismiss (hire_emp_date,hire_order_date,hire_order_number,hire_part_time_job_code,dismiss_date,dismiss_order_date,dismiss_order_number,dismiss_grounds_code,second_pu_id) VALUES (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
      setParams(stmt, hd);
      stmt.executeUpdate();
      ResultSet rs = stmt.getGeneratedKeys();
      rs.next();
      hd.setId(rs.getInt(1));
      cn.commit();
      return hd;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      if( stmt != null ){
        try{
          stmt.close();
        } catch(Exception ex ){
        }
      }
    }
    return null;
  }
  
  /**
   * Overwrites the row with hd's id, using placeholder 10 in the WHERE clause after setParams
   * fills 1 to 9. It returns null whether or not the update succeeds.
   */
  public HireDismissInfo update(HireDismissInfo hd) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    PreparedStatement stmt = null;
    try {
      stmt = cn.prepareStatement("UPDATE second_pu_hire_dismiss set hire_emp_date=?,hire_order_date=?,hire_order_number=?,hire_part_time_job_code=?,dismiss_date=?,dismiss_order_date=?,dismiss_order_number=?,dismiss_grounds_code=?,second_pu_id=?  WHERE id=?");
      setParams(stmt, hd);
      stmt.setInt(10, hd.getId());
      stmt.executeUpdate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }finally {
      if( stmt != null ){
        try{
          stmt.close();
        } catch(Exception ex ){
        }
      }
    }
    return null;
  }
  
  /**
   * Deletes the row with hd's id; hd itself is not changed, and errors are only logged.
   */
  public void delete(HireDismissInfo hd) {
    DpuConnection cn = DataSource.getInstance().getConnection();
    PreparedStatement stmt = null;
    try {
      stmt =
          cn.prepareStatement("DELETE FROM second_pu_hire_dismiss WHERE id=?");
      stmt.setInt(1, hd.getId());
      stmt.executeUpdate();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }finally {
      if( stmt != null ){
        try{
          stmt.close();
        } catch(Exception ex ){
        }
      }
    }
  }
  
  /**
   * hd must have non-null HireInfo and DimissalInfo. Example: with no employment date, placeholder
   * 1 gets "", which getForPu later reads as blank and leaves unset. Order numbers and codes are
   * passed through as they are, null included.
   */
  public void setParams(PreparedStatement stmt, HireDismissInfo hd) throws SQLException {
    
    if( hd.getHireInfo().getEmploymentDate() != null ){
      stmt.setString(1, StringValidation.dateToString(hd.getHireInfo().getEmploymentDate()));
    } else {
      stmt.setString(1, "" );
    }
    if( hd.getHireInfo().getOrderDate() != null ){
      stmt.setString(2, StringValidation.dateToString(hd.getHireInfo().getOrderDate()));
    } else {
      stmt.setString(2, "" );
    }
    stmt.setString(3, hd.getHireInfo().getOrderNumber());
    stmt.setString(4, hd.getHireInfo().getPartTimeJobCode());
    
    if( hd.getDimissalInfo().getDismissDate() != null ){
      stmt.setString(5, StringValidation.dateToString(hd.getDimissalInfo().getDismissDate()));
    } else {
      stmt.setString(5, "" );
    }
    if( hd.getDimissalInfo().getOrderDate() != null ){
      stmt.setString(6, StringValidation.dateToString(hd.getDimissalInfo().getOrderDate()));
    } else {
      stmt.setString(6, "" );
    }
    stmt.setString(7, hd.getDimissalInfo().getOrderNumber());
    stmt.setString(8, hd.getDimissalInfo().getDismissGroundsCode());
    stmt.setInt(9, hd.getSecondPuId());
    
    
  }
  
}
