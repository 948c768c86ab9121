/*
 * Builds the payment table, whose visible columns and two-level grouped header depend on the
 * report year. The constructor first puts a NumberCellEditor, as both editor and renderer, on
 * model columns 2 to 14. It then removes the columns the year does not use, and finally builds the
 * sum and contribution-rate groups from the columns that remain. The order matters: getTableColumn
 * only finds columns still in the column model and throws once one is gone. So editors must be set
 * before removal, and the groups may only name columns the year keeps.
 */
package by.telvavan.dpu.component.table.pu3;

import by.telvavan.dpu.component.table.model.pack.pu3.PU3PaymentTableModel;
import by.telvavan.dpu.component.table.multi.MultiSpanCellTable;
import by.telvavan.dpu.component.table.util.NumberCellEditor;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.GroupableTableHeader;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PU3PaymentTable extends MultiSpanCellTable {

	private final PU3PaymentTableModel pu3PaymentTableModel;

	/**
	 * The year is unboxed for the editors and for the comparisons below, so it must not be null.
	 */
	public PU3PaymentTable(PU3PaymentTableModel pu3PaymentTableModel, Integer year) {
		super(pu3PaymentTableModel);
		this.pu3PaymentTableModel = pu3PaymentTableModel;
		getTableColumn(getColumnModel(), 0).setMaxWidth(80);
		setRowHeight(24);
		for (int i = 2; i < 15; i++) {
			// Column 3 gets a click count no mouse click reaches, so DefaultCellEditor starts
			// editing there only from non-mouse events such as typing; the other columns start on
			// one click.
			int clickCountToStart = 3 == i ? Integer.MAX_VALUE : 1;
			NumberCellEditor numberCellEditor = new NumberCellEditor(year, clickCountToStart);
			getTableColumn(getColumnModel(), i).setCellEditor(numberCellEditor);
			getTableColumn(getColumnModel(), i).setCellRenderer(numberCellEditor);
		}

		TableColumnModel cm = getColumnModel();
		filterColumnsToPaint(year, cm);
		ColumnGroup mainSumGroup = createMainSumColumnGroup(cm, year);
		ColumnGroup mainSizeGroup = createMainSizeColumnGroup(cm);

		GroupableTableHeader header = (GroupableTableHeader) getTableHeader();
		header.addColumnGroup(mainSumGroup);
		header.addColumnGroup(mainSizeGroup);
	}

	/**
	 * These are the model indexes hidden before 2013. For 2015 the next list applies instead:
	 * columns 9, 8, 6, 5, 4, 3 and 1 go, leaving 0, 2, 7 and 10 to 17 for display and grouping.
	 */
	private static final List<Integer> COLUMNS_TO_REMOVE_2013 = Arrays.asList(14, 13, 9, 8, 6, 5, 4, 3, 1);

	private static final List<Integer> COLUMNS_TO_REMOVE_2019 = Arrays.asList(9, 8, 6, 5, 4, 3, 1);

	/**
	 * This list is used for 2019 to 2021, which keep column 1; from 2022 on no column is removed.
	 */
	private static final List<Integer> COLUMNS_TO_REMOVE_2022 = Arrays.asList(9, 8, 6, 5, 4, 3);

	private void filterColumnsToPaint(Integer year, TableColumnModel cm) {
		if (year < 2013) {
			COLUMNS_TO_REMOVE_2013.forEach(num -> cm.removeColumn(getTableColumn(cm, num)));
		} else if (year < 2019) {
			COLUMNS_TO_REMOVE_2019.forEach(num -> cm.removeColumn(getTableColumn(cm, num)));
		} else if (year < 2022){
			COLUMNS_TO_REMOVE_2022.forEach(num -> cm.removeColumn(getTableColumn(cm, num)));
		}
	}

	private ColumnGroup createMainSumColumnGroup(TableColumnModel cm, Integer year) {
		ColumnGroup mainSumGroup = new ColumnGroup("Сумма, рублей");
		mainSumGroup.add(getTableColumn(cm, 2));
		// Columns 3 to 6 are only still present from 2022 on, so asking for them in an earlier
		// year would throw.
		if (year > 2021) {
			mainSumGroup.add(getTableColumn(cm, 3));
			mainSumGroup.add(getTableColumn(cm, 4));
			mainSumGroup.add(getTableColumn(cm, 5));
			mainSumGroup.add(getTableColumn(cm, 6));
		}
		mainSumGroup.add(getFirstSumGroup(cm, year));
		mainSumGroup.add(getSecondSumGroup(cm));
		// Columns 13 and 14 are removed before 2013, so the third group is only built from 2013
		// on.
		if (year > 2012) {
			mainSumGroup.add(getThirdSumGroup(cm));
		}
		return mainSumGroup;
	}


	private ColumnGroup createMainSizeColumnGroup(TableColumnModel cm) {
		ColumnGroup mainSizeGroup = new ColumnGroup("<HTML> Размер страховых взносов,<br>процентов</HTML> ");
		mainSizeGroup.add(getTableColumn(cm, 15));
		mainSizeGroup.add(getInnerSizeGroup(cm));
		return mainSizeGroup;
	}

	/**
	 * The search is by model index rather than view position, so lookups stay right after columns
	 * are removed. A missing column throws a RuntimeException saying the display does not match
	 * the pack year.
	 */
	private TableColumn getTableColumn(TableColumnModel cm, int columnIndex) {
		Enumeration<TableColumn> columnEnumeration = cm.getColumns();
		while (columnEnumeration.hasMoreElements()) {
			TableColumn column = columnEnumeration.nextElement();
			if (column.getModelIndex() == columnIndex) {
				return column;
			}
		}
		throw new RuntimeException("Отображение не соответствует году пачки!");
	}


	private ColumnGroup getInnerSizeGroup(TableColumnModel cm) {
		ColumnGroup innerSizeGroup = new ColumnGroup("<HTML>плательщик</HTML>");
		innerSizeGroup.add(getTableColumn(cm, 16));
		innerSizeGroup.add(getTableColumn(cm, 17));
		return innerSizeGroup;
	}

	private ColumnGroup getFirstSumGroup(TableColumnModel cm, Integer year) {
		ColumnGroup firstSumGroup = new ColumnGroup("<HTML>выплат за счет средств гос. соц.<br>страхования</HTML>");
		firstSumGroup.add(getTableColumn(cm, 7));
		if (year > 2021) {
			firstSumGroup.add(getTableColumn(cm, 8));
			firstSumGroup.add(getTableColumn(cm, 9));
		}
		return firstSumGroup;
	}

	private ColumnGroup getSecondSumGroup(TableColumnModel cm) {
		ColumnGroup secondSumGroup = new ColumnGroup("<HTML>начисленных страховых взносов</HTML> ");
		secondSumGroup.add(getTableColumn(cm, 10));

		ColumnGroup secondPaymentSumGroup = new ColumnGroup("<HTML>плательщиком</HTML> ");
		secondPaymentSumGroup.add(getTableColumn(cm, 11));
		secondPaymentSumGroup.add(getTableColumn(cm, 12));

		secondSumGroup.add(secondPaymentSumGroup);
		return secondSumGroup;
	}

	private ColumnGroup getThirdSumGroup(TableColumnModel cm) {
		ColumnGroup thirdSumGroup = new ColumnGroup("<HTML>уплаченных страховых<br>взносов</HTML>");
		thirdSumGroup.add(getTableColumn(cm, 13));
		thirdSumGroup.add(getTableColumn(cm, 14));
		return thirdSumGroup;
	}

	/**
	 * The constructor casts getTableHeader() to GroupableTableHeader, which only holds because
	 * this override supplies the header.
	 */
	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new GroupableTableHeader(columnModel);
	}

	/**
	 * After the base class stores the edited value, the model reports a full data change, so every
	 * row is redrawn and not only the edited cell.
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		super.editingStopped(e);
		pu3PaymentTableModel.fireTableDataChanged();
	}

}
