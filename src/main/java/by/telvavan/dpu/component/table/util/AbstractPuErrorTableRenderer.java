/*
 * Cell renderer that paints a row's text red when its model column 1 value, taken as a string, is
 * in a list of wrong identifiers.
 */
package by.telvavan.dpu.component.table.util;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс отрисовки ошибок в таблицах
 *
 */
public class AbstractPuErrorTableRenderer extends DefaultTableCellRenderer {

	private static final Logger log = LoggerFactory.getLogger(AbstractPuErrorTableRenderer.class);

	/**
	 * The list starts empty, so nothing is red until setWrongIds is called; the setter keeps the
	 * given list itself, not a copy.
	 */
	private List<String> wrongsId = new ArrayList<>();

	public void setWrongIds(List<String> wrongsId) {
		this.wrongsId = wrongsId;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// строки, идентификатор которых (столбец 1) есть в списке ошибочных, выделяются красным
		if (wrongsId.contains(String.valueOf(table.getModel().getValueAt(table.convertRowIndexToModel(row), 1)))) {
			// The row is converted to a model index first, so the lookup stays right when the
			// table is sorted; a null id becomes the string "null".
			setForeground(UIManager.getColor("Actions.Red"));
		} else {
			// Resetting the colour is needed because one component draws every cell, so red would
			// otherwise carry into later rows.
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		}
		return this;

	}
}
