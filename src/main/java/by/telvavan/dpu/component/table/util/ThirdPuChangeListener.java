package by.telvavan.dpu.component.table.util;

/**
 * Слушатель изменения значений
 *
 */
public interface ThirdPuChangeListener {
	
	/**
	 * Carries no arguments, so listeners must read the new values themselves.
	 */
	void valueChanged();
	
}
