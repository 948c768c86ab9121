/*
 * One method, generic in P, so the package and the list must share the same PU type.
 */
package by.telvavan.dpu.component.util;

import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.util.List;

public interface IncorrectPuService<P extends AbstractPu> {

    boolean moveIncorrectToAnotherPack(AbstractPackage<P> pack, List<P> pus);

}
