package by.telvavan.dpu.component.panel.data;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.InsuredPerson;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelUtil {

    private static final Logger log = LoggerFactory.getLogger(PanelUtil.class);
    private static final DirectoryService directoryService = DirectoryService.getInstance();
    private static final InsuredPersonRepository repository = new InsuredPersonRepository();

    /**
     * Adds a person to the insured person repository only if insurance number, first and last name
     * are all non-blank, the number is not the all-zero placeholder "00000000000000", and the
     * directory lookup finds no such person in the organization. Middle name may be blank. A save
     * failure is logged and shown, not rethrown.
     */
    protected static void saveInsuredPerson(AbstractPu pu) {
        if (StringUtils.isNotBlank(pu.getInsuranceNumber())
                && StringUtils.isNotBlank(pu.getFirstName())
                && StringUtils.isNotBlank(pu.getLastName())) {
            if (!"00000000000000".equalsIgnoreCase(pu.getInsuranceNumber())
                    && directoryService.isPersonExistInOrganization(pu.getInsuranceNumber()) == null) {
                InsuredPerson insuredPerson = new InsuredPerson();
                insuredPerson.setInsuranceNumber(pu.getInsuranceNumber());
                insuredPerson.setFirstName(pu.getFirstName());
                insuredPerson.setLastName(pu.getLastName());
                insuredPerson.setMiddleName(pu.getMiddleName());
                try {
                    repository.save(insuredPerson);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error(String.format("Произошла ошибка при соханении ЗЛ %s", insuredPerson.getInsuranceNumber()), e);
                }
            }
        }
    }

}
