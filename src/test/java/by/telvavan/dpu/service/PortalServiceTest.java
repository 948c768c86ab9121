/*
 * Signs files with JceService and sends them through PortalService to a PortalStub on a free port,
 * with both the portal and the usd host properties pointing at it. Setup runs once: it starts the
 * server, copies the provider folder with a single container, sets the preferences and Spring
 * context, and authenticates with the last flag true. Each test signs a file and then calls
 * PortalService on the Swing event thread through invokeAndWait. Checked exceptions are wrapped in
 * IllegalStateException so a failure inside the lambda reaches the test thread. The first test
 * expects an id, a status and a ticket back. The second expects an empty file to come back with an
 * error code and no id.
 */
package by.telvavan.dpu.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.model.portal.UploadResult;
import by.telvavan.dpu.util.ContextConfig;
import by.telvavan.dpu.view.MainView;
import by.telvavan.jce.config.AppConfig;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.constants.PortalErrorCode;
import by.telvavan.ssf.flk.models.PortalObject;
import by.telvavan.stub.PortalStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Sending a signed pack to the portal (stand-in stubs' PortalStub) through the sign-in, upload, status and protocol calls.
 */
class PortalServiceTest {

    @TempDir
    static Path dir;
    private static PortalStub portal;

    @BeforeAll
    static void signedInAtThePortalStandIn() throws Exception {
        // Port 0 lets the server take any free port, and getPort then gives the port it chose for
        // the URLs below.
        portal = new PortalStub(0);
        portal.start();
        // Both host properties are set before the Spring context is created further down.
        System.setProperty("config.host.portal", "http://127.0.0.1:" + portal.getPort());
        System.setProperty("config.host.usd", "http://127.0.0.1:" + portal.getPort());
        Path folder = dir.resolve("avjceprov");
        FileUtils.copyDirectory(Paths.get(System.getProperty("basedir", "."), "stubs", "avjceprov").toFile(), folder.toFile(), file -> !file.getName().equals("containers"));
        // The container's UNP and UNPF match the numbers in the pack file name used by the first
        // test.
        Files.writeString(folder.resolve("containers.properties"), String.join("\n", "containers=test", "test.password=secret-1",
                "test.fio=Петров Пётр Петрович", "test.position=Директор", "test.organization=ЧУП \"Тест\"",
                "test.unp=190000002", "test.unpf=100000002"), StandardCharsets.UTF_8);
        Configuration configuration = new Configuration();
        configuration.getPreferences().put(Constants.AVJCEPROV_PATH, folder.toString());
        PreferencesService.getInstance().setConfiguration(configuration);
        Field appcontext = MainView.class.getDeclaredField("appcontext");
        appcontext.setAccessible(true);
        appcontext.set(null, new AnnotationConfigApplicationContext(AppConfig.class, ContextConfig.class));

        // as CertificatePasswordPanel signs in for a send
        assertTrue(JceService.getInstance().authenticate(JceService.getInstance().getCertifications().get(0), "secret-1", true));
    }

    @AfterAll
    static void stop() {
        // The server is stopped once, after every test in the class has run.
        portal.stop();
    }

    @Test
    void sentPackIsAcceptedWithItsProtocol() throws Exception {
        // as ControlPanelService.sendToPortalAction signs the pack
        Path pack = dir.resolve("PU1_100000002_190000002_0_000000_1.txt");
        // The pack content is written in windows-1251 before it is signed.
        Files.write(pack, "ПУ-1 данные".getBytes("windows-1251"));
        File zip = JceService.getInstance().sing(pack.toFile(), false);

        // on the event thread, as the pack's control panel calls the portal
        SwingUtilities.invokeAndWait(() -> {
            try {
                PortalService<?> portalService = new PortalService<>();
                // The zip that sing produced is uploaded together with a program label and the
                // pack type.
                UploadResult result = portalService.send(zip.toPath(), "ЭДПУ(\"Ввод ДПУ 3.0\")", PackageType.FIRST_PU);
                PortalObject sent = new PortalObject();
                // Only the portal id is set on this object, and that is all the status query is
                // given.
                sent.setPortalId(result.getId());

                assertTrue(result.isSuccess());
                // checkoutStatuses is passed one object, and the status string of its single
                // result must equal 8.
                assertEquals("8", portalService.checkoutStatuses(List.of(sent)).get(0).getStatus());
                // The ticket text must name the signature entry, which is the pack's base name
                // with .sgn.
                assertTrue(portalService.getTicket(result.getId()).contains("PU1_100000002_190000002_0_000000_1.sgn"));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown unchecked and
                // invokeAndWait passes them on to the test.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void refusedUploadGivesItsReason() throws Exception {
        // as PortalDocStatusPanel signs and sends, on the event thread, a file the user picked: here an empty one
        File zip = JceService.getInstance().sing(Files.createFile(dir.resolve("report.xml")).toFile(), false);
        // The result is carried out of the event-thread lambda through an AtomicReference, since
        // the lambda can only capture effectively final locals.
        AtomicReference<UploadResult> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A file the user picked has no pack type, so null is passed together with the
                // portal document type.
                result.set(new PortalService<>().send(zip.toPath(), PortalDocType.SIXTH_PU.getPortalType(), null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // A refused upload comes back with no portal id.
        assertNull(result.get().getId());
        // The error code must match a PortalErrorCode constant name for valueOf to succeed, and
        // its description is the expected refusal text.
        assertEquals("Файл не содержит данных", PortalErrorCode.valueOf(result.get().getErrorCode()).getDescription());
    }
}
