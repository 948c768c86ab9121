/*
 * Runs PrintService's PU-3 and PU-2 report methods on small hand-built packs and checks the PDFs
 * they write into a relative pdf folder. Each pack alias ends in System.nanoTime, so each run gets
 * its own PDF name, and each test deletes that PDF and then tries to remove the folder. An
 * exception from the report call is rethrown only when no PDF file exists yet. The PU-3 test reads
 * the PDF's text back page by page. The PU-2 test checks that printing leaves a record's section-2
 * list as it was.
 */
package by.telvavan.dpu.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.constants.PackageSubtype;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu3.Money;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.pu3.Payments;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintServiceTest {

    @TempDir
    Path dir;

    @Test
    void formedPu3PackIsPrintedToPdfWithCyrillicText() throws Exception {
        Organization organization = new Organization();
        organization.setPhoneAcc("80171234567");
        CurrentOrganizationService.getInstance().setCurrentOrganization(organization);

        Money money = new Money();
        money.setMonth(1);
        money.setVip(new BigDecimal("1500.00"));
        money.setVznp(new BigDecimal("420.00"));
        Payments payments = new Payments();
        payments.setMonth(1);
        payments.getMoney().add(money);
        PU3 pu3 = new PU3();
        pu3.setLastName("Иванов");
        pu3.setFirstName("Иван");
        pu3.setInsuranceNumber("3010190A001PB1");
        pu3.setCategoryCode("01");
        pu3.getPayments().add(payments);

        AbstractPackage<PU3> pack = new AbstractPackage<>();
        pack.setPackageSubtype(PackageSubtype.SOURCE);
        pack.setYear(2024);
        pack.setQuarter(1);
        pack.setOrganizationName("ООО «Тестовый плательщик»");
        // The nanoTime suffix keeps the PDF name from clashing with one left by an earlier run.
        pack.setAlias("PU3_print_test_" + System.nanoTime());
        pack.getData().add(pu3);
        // The pack file only has to exist; no assertion reads its content.
        File packFile = Files.writeString(dir.resolve("PU3.txt"), "pack").toFile();

        // The PDF is looked up as pdf/<alias>.pdf relative to the working directory.
        File pdf = new File("pdf", pack.getAlias() + ".pdf");
        try {
            new PrintService().pu3CreateReport(pack, false, packFile, "Петров Пётр Петрович");
        } catch (Exception e) {
            // the viewer is opened after the PDF is written and fails without a desktop
            if (!pdf.isFile()) throw e;
        }
        try {
            PdfReader reader = new PdfReader(pdf.getPath());
            StringBuilder text = new StringBuilder();
            // PdfReader numbers pages from 1, so the loop runs from 1 up to the page count
            // inclusive.
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(page));
            }
            reader.close();
            // The extracted text is passed as the failure message, so a failed run shows what the
            // PDF actually held.
            assertTrue(text.toString().contains("ООО «Тестовый плательщик»"), text.toString());
            assertTrue(text.toString().contains("Иванов"), text.toString());
        } finally {
            Files.deleteIfExists(pdf.toPath());
            pdf.getParentFile().delete(); // only when empty
        }
    }

    @Test
    void pu2PrintKeepsR2EntriesOfRowsAfterARowWithout() throws Exception {
        CurrentOrganizationService.getInstance().setCurrentOrganization(new Organization());
        // The record without R2 entries is added before the record with one, so the printed rows
        // after a row without R2 entries are the case under test.
        PU2 withoutR2 = new PU2();
        withoutR2.setLastName("Иванов");
        PU2 withR2 = new PU2();
        withR2.setLastName("Петров");
        withR2.getPu2R2List().add(new PU2R2());

        AbstractPackage<PU2> pack = new AbstractPackage<>();
        pack.setPackageSubtype(PackageSubtype.SOURCE);
        pack.setYear(2024);
        pack.setQuarter(1);
        pack.setAlias("PU2_print_test_" + System.nanoTime());
        pack.getData().add(withoutR2);
        pack.getData().add(withR2);
        File packFile = Files.writeString(dir.resolve("PU2.txt"), "pack").toFile();

        File pdf = new File("pdf", pack.getAlias() + ".pdf");
        try {
            new PrintService().pu2CreateReport(pack, false, packFile);
        } catch (Exception e) {
            // the viewer is opened after the PDF is written and fails without a desktop
            if (!pdf.isFile()) throw e;
        } finally {
            // The PDF is removed in finally, before the assertion, so a failing assertion still
            // leaves no file behind.
            Files.deleteIfExists(pdf.toPath());
            pdf.getParentFile().delete(); // only when empty
        }
        // Exactly the one R2 entry added before printing must remain: printing neither drops it
        // nor adds another.
        assertEquals(1, withR2.getPu2R2List().size());
    }
}
