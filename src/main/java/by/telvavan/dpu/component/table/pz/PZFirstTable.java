/*
 * Shows a PZ table model with zero-default number editors on columns 1 to 5 and a header group
 * over columns 1 to 4. In rows after the first, columns 1 to 4 are drawn with the table's Icon
 * renderer instead of the number renderer.
 */
package by.telvavan.dpu.component.table.pz;

import by.telvavan.dpu.component.table.model.pack.pz.PZTableModel;
import by.telvavan.dpu.component.table.util.NumberCellEditor;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class PZFirstTable extends JTable {

	private PZTableModel pzTableModel;

	public PZFirstTable(PZTableModel pzTableModel) {
		this.pzTableModel = pzTableModel;
		init();
	}

	private void init() {
		setModel(pzTableModel);
		TableColumnModel tableColumnModel = getColumnModel();
		for (int i = 1; i < 6; i++) {
			// Each column gets its own zero-default editor, so an empty cell shows 0,00 and an
			// empty edit returns zero.
			NumberCellEditor numberCellEditor = new NumberCellEditor(true);
			tableColumnModel.getColumn(i).setCellEditor(numberCellEditor);
			tableColumnModel.getColumn(i).setCellRenderer(numberCellEditor);
		}

		ColumnGroup firstGroup = new ColumnGroup("Начислено рублей");
		firstGroup.add(tableColumnModel.getColumn(1));
		firstGroup.add(tableColumnModel.getColumn(2));
		firstGroup.add(tableColumnModel.getColumn(3));
		firstGroup.add(tableColumnModel.getColumn(4));

		GroupableTableHeader header = (GroupableTableHeader) getTableHeader();
		header.addColumnGroup(firstGroup);
	}

	/**
	 * The GroupableTableHeader cast in init depends on this override.
	 */
	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new GroupableTableHeader(columnModel);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// ячейки столбцов 1-4 во всех строках, кроме первой, рисуются рендерером Icon
		if (row == 0 || column >= 5 || column == 0) {
			return super.getCellRenderer(row, column);
		}
		// For row 2, column 3 this renderer replaces the NumberCellEditor set in init, while row
		// 0, column 3 and row 2, column 5 keep their column renderer.
		return getDefaultRenderer(Icon.class);
	}

}
