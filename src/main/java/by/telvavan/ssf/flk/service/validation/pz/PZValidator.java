package by.telvavan.ssf.flk.service.validation.pz;

import by.telvavan.ssf.flk.models.pack.pz.Body;
import by.telvavan.ssf.flk.models.pack.pz.body.Info;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Checks of the explanatory note (ПЗ) body.
 */
public class PZValidator {

    /**
     * True when the correction list (row 4, Correction4Fund) holds the same year twice. Rows
     * marked for deletion are not counted.
     */
    public boolean validateBody(Body body) {
        if (body == null || body.getCorrection4Fund() == null || body.getCorrection4Fund().getInfo() == null) {
            return false;
        }
        Set<Integer> years = new HashSet<>();
        return body.getCorrection4Fund().getInfo().stream()
                .filter(Objects::nonNull)
                .filter(info -> !info.isDelete())
                .map(Info::getYear)
                .anyMatch(year -> !years.add(year));
    }
}
