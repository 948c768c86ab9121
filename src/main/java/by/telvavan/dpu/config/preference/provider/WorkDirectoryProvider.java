/*
 * A Swing preferences panel for choosing a working directory, stored under the
 * "DpuGuiPreferences.workingDir" key. The text field is read-only, so its text changes only
 * through loadPreferences or the directory chooser opened by the "..." button. Each text change
 * fires document events that re-run validation, recolor the field and notify the registered change
 * listener. savePreferences writes the current text back into the map.
 */
package by.telvavan.dpu.config.preference.provider;

import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.view.MainView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkDirectoryProvider extends JPanel implements PreferencesPanel,
		DocumentListener, ActionListener {

	private static final Logger log = LoggerFactory
			.getLogger(WorkDirectoryProvider.class);

	protected PreferencesPanel.PreferencesPanelChangeListener listener = null;

	protected JTextField workingDirTextField;

	protected JButton pathButton;

	protected Color errorBackgroundColor = Color.RED;

	/**
	 * Captured in the constructor, before any error coloring, so a valid path can restore the
	 * original background.
	 */
	protected Color defaultBackgroundColor;

	public WorkDirectoryProvider() {
		super(new BorderLayout());

		workingDirTextField = new JTextField();
		// With editing disabled, the chooser is the only way a user can change the path.
		workingDirTextField.setEditable(false);
		// The listener is registered here, so text set by loadPreferences or the chooser is
		// validated right away.
		workingDirTextField.getDocument().addDocumentListener(this);
		add(workingDirTextField, BorderLayout.CENTER);

		pathButton = new JButton("...");
		pathButton.setToolTipText("Изменить путь");
		pathButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(pathButton, BorderLayout.EAST);
		add(buttonPanel, BorderLayout.EAST);

		defaultBackgroundColor = workingDirTextField.getBackground();

		log.trace("create WorkDirectoryProvider");
	}

	@Override
	public String getPreferencesGroupTitle() {
		return "Рабочая директория";
	}

	@Override
	public String getPreferencesPanelTitle() {
		return "";
	}

	@Override
	public JComponent getPanel() {
		return this;
	}

	@Override
	public void init(Color errorBackgroundColor) {
		this.errorBackgroundColor = errorBackgroundColor;
	}

	@Override
	public boolean isActivated() {
		return true;
	}

	@Override
	public void loadPreferences(Map<String, String> preferences) {
		String workingDir = preferences
				.get("DpuGuiPreferences.workingDir");
		workingDirTextField.setText(workingDir);
		log.trace("loadPreferences DPU_WORKING_DIR: " + workingDir);
	}

	@Override
	public void savePreferences(Map<String, String> preferences) {
		preferences.put("DpuGuiPreferences.workingDir",
				workingDirTextField.getText());
	}

	@Override
	public boolean arePreferencesValid() {
		try {
			// A path counts as valid only if it has more than one character. For example, "/"
			// fails and "C:" passes.
			return workingDirTextField.getText().length() > 1;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public void addPreferencesChangeListener(
			PreferencesPanel.PreferencesPanelChangeListener listener) {
		// Only one listener is kept, so a later call replaces the earlier one.
		this.listener = listener;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		onTextChange();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		onTextChange();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		onTextChange();
	}

	public void onTextChange() {
		// Uses the custom error color from init when the path is invalid, and the captured default
		// otherwise.
		workingDirTextField
				.setBackground(arePreferencesValid() ? defaultBackgroundColor
						: errorBackgroundColor);
		if (listener != null) {
			listener.preferencesPanelChanged(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == pathButton) {
			String workingDir = workingDirTextField.getText();
			// The chooser opens at the current path if it is not blank, otherwise at the user's
			// home directory.
			final JFileChooser chooser = new JFileChooser(
					StringUtils.isNotBlank(workingDir) ? new File(workingDir)
							: FileSystemView.getFileSystemView()
									.getHomeDirectory());
			chooser.setApproveButtonText("Выбрать");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);
			// Applies the current look and feel to the newly created chooser before it is shown.
			SwingUtilities.updateComponentTreeUI(chooser);
			int returnValue = chooser.showOpenDialog(MainView.getMain());
			// Cancelling leaves the text unchanged. Approving sets it, which fires onTextChange
			// through the document listener.
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				workingDirTextField.setText(chooser.getSelectedFile()
						.getAbsolutePath());
			}
		}
	}
}
