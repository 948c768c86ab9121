/*
 * Holds one search hit as a mutable bean: an id, an insured person and a package, each set
 * separately after the no-argument constructor.
 */
package by.telvavan.dpu.model;

import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;

public class FindPanelResult {
  /**
   * Stays 0 until setId is called.
   */
  private int id;
  private InsuredPerson insuredPerson;
  /**
   * The wildcard lets one result hold a package whatever its type argument.
   */
  private AbstractPackage<?> abstractPackage;

  public FindPanelResult() {
  }

  public InsuredPerson getInsuredPerson() {
    return insuredPerson;
  }

  public void setInsuredPerson(InsuredPerson insuredPerson) {
    this.insuredPerson = insuredPerson;
  }

  public AbstractPackage<?> getAbstractPackage() {
    return abstractPackage;
  }

  public void setAbstractPackage(AbstractPackage<?> abstractPackage) {
    this.abstractPackage = abstractPackage;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
}
