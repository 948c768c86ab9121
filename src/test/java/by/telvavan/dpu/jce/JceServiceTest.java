/*
 * Runs signing and signature checks through JceService against a copied provider folder whose
 * containers.properties describes one key container with a known password, signer and payer
 * numbers. The static setup runs once before all tests. It copies the folder, points the
 * preferences at it and installs a Spring context in MainView. signedZip signs one file on its
 * first call and keeps the zip in a static field, so the password checks and the signing happen
 * once however many tests ask. Each call then re-reads the zip into fresh arrays, so a test that
 * changes a byte does not disturb another test. The panel test finds the certificate table through
 * a recursive component search.
 */
package by.telvavan.dpu.jce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.component.panel.CertificatePanel;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.PreferencesService;
import by.telvavan.dpu.util.ContextConfig;
import by.telvavan.dpu.view.MainView;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.jce.domain.SignVerifyResult;
import by.telvavan.ssf.flk.models.Organization;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The signing jobs through JceService, on a copy of the stand-in provider folder (stubs/avjceprov)
 * with a container of its own.
 */
class JceServiceTest {
    /**
     * UNP and UNPF are written into the container properties and expected back from the signer's
     * certificate and attribute certificate, so both sides must use these same constants.
     */
    private static final String UNP = "190000002";
    private static final String UNPF = "100000002";
    private static final String PASSWORD = "secret-1";

    @TempDir
    static Path dir;
    private static File zip;

    @BeforeAll
    static void provider() throws Exception {
        Path folder = dir.resolve("avjceprov");
        // The filter leaves out any entry named containers, so the copy carries only the
        // containers.properties written on the next line.
        FileUtils.copyDirectory(Paths.get(System.getProperty("basedir", "."), "stubs", "avjceprov").toFile(), folder.toFile(), file -> !file.getName().equals("containers"));
        Files.writeString(folder.resolve("containers.properties"), String.join("\n", "containers=test",
                "test.password=" + PASSWORD, "test.fio=Петров Пётр Петрович", "test.position=Директор",
                "test.organization=ЧУП \"Тест\"", "test.unp=" + UNP, "test.unpf=" + UNPF), StandardCharsets.UTF_8);
        Configuration configuration = new Configuration();
        // The provider path preference is set here, before any JceService call in this class.
        configuration.getPreferences().put(Constants.AVJCEPROV_PATH, folder.toString());
        PreferencesService.getInstance().setConfiguration(configuration);
        // as MainView.show does
        Field appcontext = MainView.class.getDeclaredField("appcontext");
        // MainView holds its context in a private static field, so reflection opens it and sets it
        // with a null receiver.
        appcontext.setAccessible(true);
        appcontext.set(null, new AnnotationConfigApplicationContext(AppConfig.class, ContextConfig.class));
    }

    /** Сервис › ЭЦП › "Подписать файл": the key opens with its password and the zip holds the file and its signature. */
    private static byte[][] signedZip() throws Exception {
        // The first caller does the signing and stores the zip; later callers skip straight to
        // reading it.
        if (zip == null) {
            JceCertWrapper certificate = JceService.getInstance().getCertifications().get(0);
            // The wrong password is tried first, so the test shows authenticate returning false
            // before the correct password returns true on the same certificate.
            assertFalse(JceService.getInstance().authenticate(certificate, "wrong", false));
            assertTrue(JceService.getInstance().authenticate(certificate, PASSWORD, false));
            Path file = dir.resolve("PU3_1.txt");
            // The text is encoded as windows-1251, so the signed bytes are that code page's
            // single-byte form of the Cyrillic content.
            Files.write(file, "ПУ-3 данные".getBytes("windows-1251"));
            zip = JceService.getInstance().sing(file.toFile(), false);
            // The zip is expected at the relative path SIGN_DOC/PU3_1.zip, the signed file's base
            // name with .zip, resolved against the working directory.
            assertEquals(Paths.get("SIGN_DOC", "PU3_1.zip").toFile(), zip);
        }
        // read as ActionMenuService.verifySignedFile reads it
        byte[][] data = new byte[2][];
        // Entry names are decoded as CP866 when the zip is opened.
        try (ZipFile zipFile = new ZipFile(zip, Charset.forName("CP866"))) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // An entry whose lower-cased name ends in .sgn goes to slot 1, and any other entry
                // goes to slot 0. If a zip held several non-signature entries, slot 0 would keep
                // only the last one read.
                data[entry.getName().toLowerCase().endsWith(".sgn") ? 1 : 0] = IOUtils.toByteArray(zipFile.getInputStream(entry));
            }
        }
        return data;
    }

    @Test
    void signedFileVerifiesWithItsSigner() throws Exception {
        // validate takes the pair as content in slot 0 and signature in slot 1.
        SignVerifyResult result = JceService.getInstance().validate(signedZip());

        assertTrue(result.getValidSignature());
        assertTrue(result.getValidCertificate());
        assertEquals("ЧУП \"Тест\"", result.getUserCertificate().getVwname());
        assertEquals(UNP, result.getUserCertificate().getCwunp());
        assertEquals(UNPF, result.getAttributeCertificate().getAttrUnpf());
    }

    @Test
    void changedFileFailsVerification() throws Exception {
        byte[][] data = signedZip();
        // Only the lowest bit of the first content byte changes, and the signature bytes in slot 1
        // stay as they were, so the content no longer matches its signature.
        data[0][0] ^= 1;

        assertFalse(JceService.getInstance().validate(data).getValidSignature());
    }

    @Test
    void certificateOfAnotherPayerIsNotOffered() {
        Organization payer = new Organization();
        CurrentOrganizationService.getInstance().setCurrentOrganization(payer);

        // The UNPF 100000009 differs from the container's UNPF, and with it the panel's table
        // holds no rows. With the container's own UNPF it holds exactly one row.
        payer.setUnpFond("100000009");
        assertEquals(0, table(new CertificatePanel(UNP, "100000009", false)).getRowCount());
        payer.setUnpFond(UNPF);
        assertEquals(1, table(new CertificatePanel(UNP, UNPF, false)).getRowCount());
    }

    /**
     * The search is depth first in component order, goes into nested containers and returns the
     * first JTable found, or null when there is none.
     */
    private static JTable table(Container container) {
        for (Component component : container.getComponents()) {
            JTable table = component instanceof JTable ? (JTable) component
                    : component instanceof Container ? table((Container) component) : null;
            if (table != null) {
                return table;
            }
        }
        return null;
    }
}
