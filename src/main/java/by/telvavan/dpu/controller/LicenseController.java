/*
 * Holds one License view created for the main frame and forwards show to it.
 */
package by.telvavan.dpu.controller;

import by.telvavan.dpu.view.LicenseView;

import javax.swing.JFrame;

public class LicenseController {
	
	protected LicenseView licenseView;

	public LicenseController(JFrame mainFrame) {
		licenseView = new LicenseView(mainFrame);
	}
	
	public void show() {
		licenseView.show();
	}
}
