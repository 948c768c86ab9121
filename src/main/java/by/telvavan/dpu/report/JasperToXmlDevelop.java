/*
 * Compiles a JasperReports JRXML template into a serialized .jasper file, given a path without
 * extension to which ".jrxml" and ".jasper" are appended. A second private routine reads stored
 * .jasper reports for a fixed list of names and writes each back as UTF-8 JRXML; main does not
 * call it.
 */
package by.telvavan.dpu.report;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JasperToXmlDevelop {
    private final static Logger log = LoggerFactory.getLogger(JasperToXmlDevelop.class);
    public static String sourcePath;
    public static String destinationPath;

    public static void main(String[] args) {
        try {
            // The path is relative to the working directory, so this must run from the project
            // root.
            compileJrxml("src/main/resources/template/AvrSalDataReport");
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the process still exits normally.
            log.error("", e);
        }
    }

    private static void decompileJasper() throws IOException, JRException {
        List<String> list = new ArrayList<>();
        list.add("AvrSalDataReport");
        list.add("FirstPuDataReport");
        list.add("MainReport");
        list.add("Pu2DataReport");
        list.add("Pu2R2Report");
        list.add("SecondPuDataReport");
        list.add("ThirdExpPu");
        list.add("ThirdPuDataReport");

        // Catching per report lets one failing name be logged while the rest are still written.
        list.forEach(reportName -> {
            try {
                JasperReport report = (JasperReport) JRLoader.loadObjectFromFile("src/main/resources/template/" + reportName + ".jasper");
                JRXmlWriter.writeReport(report, "src/main/resources/template/" + reportName + ".jrxml", "UTF-8");
            } catch (JRException e) {
                log.error("", e);
            }
        });
    }

    private static void compileJrxml(String path) throws IOException, JRException {
        // Try-with-resources closes the input stream even if compilation throws.
        try (FileInputStream fis = new FileInputStream(path + ".jrxml")) {
            JasperReport jasperReport = JasperCompileManager.compileReport(fis);
            // Example: "src/main/resources/template/AvrSalDataReport" reads AvrSalDataReport.jrxml
            // and writes AvrSalDataReport.jasper beside it.
            JRSaver.saveObject(jasperReport, path + ".jasper");
        }
        // Reached only when both compiling and saving succeed.
        log.info("compile file {} successfully", path);
    }
}
