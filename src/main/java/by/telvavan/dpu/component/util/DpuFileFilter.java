/*
 * Swing file-chooser filter that lists every directory and only files whose names begin with "PU"
 * or "PZ". Its description text comes from the "docDpu" key of the configured resource bundle.
 */
package by.telvavan.dpu.component.util;

import by.telvavan.dpu.service.PreferencesService;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

public class DpuFileFilter extends FileFilter {

    ResourceBundle resourceBundle = PreferencesService.getInstance().getConfiguration().getResourceBundle();

    @Override
    public boolean accept(File pathname) {
        String filename = pathname.getName();
        if (pathname.isDirectory()) {
            return true;
        }
        // The prefix test is case-sensitive: "PU_01" is accepted, "pu_01" is rejected.
        if (!filename.startsWith("PU") && !filename.startsWith("PZ")) {
            return false;
        }
        return true;
    }

    @Override
    public String getDescription() {
        return resourceBundle.getString("docDpu");
    }
}
