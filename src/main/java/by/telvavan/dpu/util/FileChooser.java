package by.telvavan.dpu.util;

import by.telvavan.dpu.Constants;
import by.telvavan.dpu.service.PreferencesService;

import javax.swing.JFileChooser;

/**
 * A file chooser that opens in the directory last used and remembers it on approval.
 */
public class FileChooser extends JFileChooser {

    public FileChooser() {
        // A missing key gives null, which opens the user's default directory.
        super(PreferencesService.getInstance().getConfiguration().getPreferences().get(Constants.LAST_DIR));
    }

    @Override
    public void approveSelection() {
        PreferencesService.getInstance().getConfiguration().getPreferences()
                .put(Constants.LAST_DIR, getCurrentDirectory().getAbsolutePath());
        super.approveSelection();
    }
}
