/*
 * Holds one About view created for the main frame and forwards show to it.
 */
package by.telvavan.dpu.controller;

import by.telvavan.dpu.view.AboutView;

import javax.swing.JFrame;

public class AboutController {
	
	protected AboutView aboutView;

	public AboutController(JFrame mainFrame) {
		aboutView = new AboutView(mainFrame);
	}
	
	public void show() {
		aboutView.show();
	}
}
