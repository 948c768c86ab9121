package by.telvavan.ssf.flk.models.pack.pu2;

import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A PU-2 record (table second_pu): hires and dismissals (section 1) and positions (section 2) of
 * a person. The lists are never null.
 */
@Getter
@Setter
public class PU2 extends AbstractPu {

    private List<HireDismissInfo> hireDismissInfo = new ArrayList<>();
    private List<PartTimeInfo> partTimeInfo = new ArrayList<>();
    private List<PositionOrderInfo> positionOrderInfo = new ArrayList<>();
    private List<PU2R2> pu2R2List = new ArrayList<>();

    /**
     * True when neither the person nor any section is entered.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isAllBlank(getInsuranceNumber(), getLastName(), getFirstName(), getMiddleName())
                && hireDismissInfo.stream().allMatch(HireDismissInfo::isEmpty)
                && pu2R2List.stream().allMatch(PU2R2::isEmpty)
                && partTimeInfo.isEmpty() && positionOrderInfo.isEmpty();
    }

    /**
     * Drops all sections and keeps the person, as a cancelling pack needs.
     */
    public void cleanData() {
        hireDismissInfo.clear();
        partTimeInfo.clear();
        positionOrderInfo.clear();
        pu2R2List.clear();
    }
}
