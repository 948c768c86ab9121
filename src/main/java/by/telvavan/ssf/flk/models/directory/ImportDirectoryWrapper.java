package by.telvavan.ssf.flk.models.directory;

import by.telvavan.ssf.flk.models.InsuredPerson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * The directory exchange file; a list that was not chosen for export stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ImportDirectoryWrapper {

    private List<InsuredPerson> insuredPersonList;
    private List<LowSalary> lowSalaryList;
    private List<Rate> rateList;
    private List<Country> countryList;
    private List<ActivityType> activityTypeList;
    private List<AverageSalary> averageSalaryList;
    private List<Okig> okigList;
    private List<DimissCause> dimissCauses;
}
