/*
 * Builds an Organization from the row the caller has already moved the ResultSet to, copying id,
 * name, the two UNP values, the contact names and phones and the htp value column by column. The
 * four flag columns become booleans that are true only when their text is exactly "1", so "0",
 * null or anything else gives false.
 */
package by.telvavan.dpu.repository.mapper;

import by.telvavan.dpu.util.DatabaseObjectMapper;
import by.telvavan.ssf.flk.domain.Organization;

import java.sql.ResultSet;

public class OrganizationMapper implements DatabaseObjectMapper<Organization> {

  @Override
  public Organization getObject(ResultSet rs) throws Exception {
    Organization res = new Organization();
    res.setId(rs.getInt("id"));
    res.setName(rs.getString("name"));
    res.setUnpFond(rs.getString("unp_fond"));
    res.setUnpTax(rs.getString("unp_tax"));
    res.setPhoneAcc(rs.getString("acc_phone"));
    res.setNameAcc(rs.getString("acc_name"));
    res.setPhoneHrd(rs.getString("hrd_phone"));
    res.setNameHrd(rs.getString("hrd_name"));
    res.setHeadPhone(rs.getString("head_phone"));
    res.setHeadName(rs.getString("head_name"));
    res.setHtpParam(rs.getString("htp"));
    res.setShow4Fond("1".equalsIgnoreCase(rs.getString("visual_4f")));
    res.setShowForIe("1".equalsIgnoreCase(rs.getString("visual_ie")));
    res.setShowSixthForm("1".equalsIgnoreCase(rs.getString("visual_p6")));
    res.setCheckExp("1".equalsIgnoreCase(rs.getString("check_exp")));
    return res;
  }
}
