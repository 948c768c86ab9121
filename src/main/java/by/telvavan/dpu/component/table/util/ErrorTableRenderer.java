/*
 * Cell renderer that paints a row's text red when the validation map holds an entry for that row's
 * model index.
 */
package by.telvavan.dpu.component.table.util;

import by.telvavan.ssf.flk.models.ValidationResult;

import java.awt.Component;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Класс отрисовки ошибок в таблицах
 *
 */
public class ErrorTableRenderer extends DefaultTableCellRenderer {

	private Map<Integer, Set<ValidationResult>> validationResult;

	public ErrorTableRenderer(Map<Integer, Set<ValidationResult>> validationResult) {
		this.validationResult = validationResult;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Any non-null entry counts, even an empty set. If view row 3 shows model row 7, a key of
		// 7 makes row 3 red.
		boolean isError = validationResult.get(table.convertRowIndexToModel(row)) != null;
		if (isError) {
			setForeground(UIManager.getColor("Actions.Red"));
		} else {
			// The normal colour is restored because one component paints all cells.
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		}
		return this;
	}
}
