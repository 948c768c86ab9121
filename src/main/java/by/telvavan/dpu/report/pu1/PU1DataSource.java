/*
 * JasperReports data source over a list of PU1Pack beans, where each bean supplies one report
 * record and its fields are read through the bean's properties.
 */
package by.telvavan.dpu.report.pu1;

import by.telvavan.ssf.flk.domain.pack.pu1.PU1Pack;

import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class PU1DataSource extends JRBeanCollectionDataSource {

    public PU1DataSource(List<PU1Pack> beanCollection) {
        super(beanCollection);
    }
}
