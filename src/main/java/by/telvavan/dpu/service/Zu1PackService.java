/*
 * Declares how Zu1 records of a package are edited, with a view mode and validation results, and
 * how new ones are created.
 */
package by.telvavan.dpu.service;

import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

import java.util.Set;

public interface Zu1PackService {

    Zu1 editData(Zu1 data, AbstractPackage<Zu1> pack, boolean isViewMode, Set<ValidationResult> errorList);

    Zu1 createData(AbstractPackage<Zu1> pack);
}
