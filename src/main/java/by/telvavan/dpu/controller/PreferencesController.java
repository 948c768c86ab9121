/*
 * Builds one PreferencesView for the main frame from the configuration and the given panels, and
 * opens it on request.
 */
package by.telvavan.dpu.controller;

import by.telvavan.dpu.config.preference.PreferencesPanel;
import by.telvavan.dpu.model.Configuration;
import by.telvavan.dpu.view.PreferencesView;

import java.util.Collection;

import javax.swing.JFrame;

public class PreferencesController {
	
	protected PreferencesView preferencesView;

	public PreferencesController(Configuration configuration, JFrame mainFrame, Collection<PreferencesPanel> panels) {
		preferencesView = new PreferencesView(configuration, mainFrame, panels);
	}
	
	/**
	 * The callback is passed straight to the view. MainController passes one that saves the
	 * configuration and updates the main view.
	 */
	public void show(Runnable okCallback) {
		preferencesView.show(okCallback);
	}
}
