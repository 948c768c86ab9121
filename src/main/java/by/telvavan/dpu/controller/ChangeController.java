/*
 * Holds one Change view created for the main frame and forwards show to it.
 */
package by.telvavan.dpu.controller;

import by.telvavan.dpu.view.ChangeView;

import javax.swing.JFrame;

public class ChangeController {
	
	protected ChangeView changeView;

	public ChangeController(JFrame mainFrame) {
		changeView = new ChangeView(mainFrame);
	}
	
	public void show() {
		changeView.show();
	}
}
