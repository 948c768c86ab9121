/*
 * Carries one organization's data for export: general details, rollout flags, packages, payer and
 * insured-person data, directories and portal objects. Lombok generates accessors, equals,
 * hashCode and toString, while the two hand-written getters replace the generated ones and return
 * non-null defaults.
 */
package by.telvavan.dpu.model.organization;

import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.ssf.flk.models.directory.NameRank;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;
import by.telvavan.ssf.flk.models.directory.experience.PayerStaffData;
import lombok.Data;
import lombok.ToString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@ToString
public class OrganizationExport {
  private Integer id;

  //Общая информация об организации
  private String name;
  private String unpFond;
  private String unpTax;
  private String phoneHrd;
  private String nameHrd;
  private String phoneAcc;
  private String nameAcc;
  private String headName;
  private String headPhone;
  private String htpParam; //LHTPParam

  //Сведения о внедрении
  private boolean show4Fond;
  private boolean showSixthForm;
  private boolean showForIe;
  private boolean checkExp;
  //Список пакетов
  private List<Package> abstractPackages;
  //Сведения о плательщиках
  private PayerStaffData payerStaffData;
  //Сведения о застрах лицах
  private List<InsuredPerson> insuredPeople;
  //Дирректории
  private List<NameRank> ranks;
  private List<SubdivisionName> subdivisionNames;
  //Реестр объектов
  private List<PortalObject> portalObjects;

  /**
   * May stay null until set, yet readers going through the getter always receive a map.
   */
  private Map<Integer, String> portalFiles;

  public Map<Integer, String> getPortalFiles() {
    // A null field yields a new empty HashMap on every call that is never stored, so entries put
    // into it are lost.
    return portalFiles != null ? portalFiles : new HashMap<>();
  }

  public String getHtpParam() {
    // A null value reads as an empty string.
    return htpParam != null ? htpParam : "";
  }
}
