/*
 * Cell editor that edits a date in a formatted text field tied to a DatePicker and returns the
 * picker's selected date as a string.
 */
package by.telvavan.dpu.component.table.util;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import raven.datetime.DatePicker;

/**
 * Редактор даты в ячейке таблицы
 *
 */
public class DateCellEditor extends AbstractCellEditor implements TableCellEditor {
	
	private DatePicker datePicker;
	private JFormattedTextField dpTxt;
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A new field and picker are made for each edit, so no state carries over between cells.
		dpTxt = new JFormattedTextField();
		datePicker = createDatePicker(dpTxt);
		// The current value is read through the table by view row and column rather than from the
		// value parameter; a null or empty value leaves the field blank.
		Object valueAt = table.getValueAt(row, column);
		if (valueAt != null && valueAt.toString().length() > 0) {
			dpTxt.setText(valueAt.toString());
		}
		return dpTxt;
	}

	@Override
	public Object getCellEditorValue() {
		// This only works after an edit has begun, since the picker is null until then.
		return datePicker.getSelectedDateAsString();
	}

	private DatePicker createDatePicker(JFormattedTextField textField) {
		DatePicker datePicker = new DatePicker();
		datePicker.setAnimationEnabled(false);
		datePicker.setCloseAfterSelected(true);
		datePicker.setEditor(textField);
		return datePicker;
	}

}
