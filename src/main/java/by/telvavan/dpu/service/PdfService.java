/*
 * Opens a file for viewing: it logs the path, calls showInICEpdfViewer, then hands the file to the
 * desktop's default application. An IOException from Desktop is logged with the path and not
 * rethrown.
 */
package by.telvavan.dpu.service;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfService {
    private static final Logger log = LoggerFactory.getLogger(PdfService.class);

    public static void show(File file) {
        try {
            log.trace("open file:  [{}]...", file.getAbsolutePath());
            showInICEpdfViewer(file);
            Desktop.getDesktop().open(file);
        } catch (IOException e) {
            log.error("Error Desktop.open file: " + file.getAbsolutePath(), e);
        }
    }

    public static void showInICEpdfViewer(File pdfFile) {
    }
}
