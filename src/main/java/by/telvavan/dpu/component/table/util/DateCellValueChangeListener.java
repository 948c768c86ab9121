package by.telvavan.dpu.component.table.util;

/**
 * Слушатель изменения значения ячейки с датой
 *
 */
public interface DateCellValueChangeListener {

	/**
	 * Receives the new cell value as a string.
	 */
	void valueChanged(String value);

}
