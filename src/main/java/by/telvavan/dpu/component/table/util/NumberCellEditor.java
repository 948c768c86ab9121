/*
 * One object serves as both renderer and editor for numeric cells. Editing is delegated to a
 * DefaultCellEditor wrapping a single text field. Rendering first turns dots into commas. Before
 * July 2016, except in the last row, the value is cut to its whole part; otherwise it is shown as
 * a decimal. With validation results, the renderer also colours invalid cells in columns 1 to 12
 * and lists their messages in a tooltip.
 */
package by.telvavan.dpu.component.table.util;

import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberCellEditor extends DefaultTableCellRenderer implements TableCellEditor, TreeCellEditor {

	private static final Logger log = LoggerFactory.getLogger(NumberCellEditor.class);

	private DefaultCellEditor defaultCellEditor;
	private static final long serialVersionUID = 1L;
	/**
	 * When true, a null or empty value is shown as 0,00 and an empty edit returns zero.
	 */
	private boolean zeroDefault;

	private JTextField textField = new JTextField();
	/**
	 * Year and month default to today's date and drive the integer-or-decimal choice in setValue;
	 * for years up to 2016 the renderer overwrites the month for each row.
	 */
	private int year = LocalDate.now().getYear();
	private int month = LocalDate.now().getMonthValue();
	private boolean totalsRow;
	private static String ZERO = "0,00";
	/**
	 * This is set by getTableCellEditorComponent and used by the focus handlers, so the text field
	 * must not gain focus before an edit has started.
	 */
	private JTable table;
	private int selectedRow = 0;

	boolean highlightInvalidCell = false;

	private Map<Integer, Set<ValidationResult>> validationResult;

	/**
	 * This constructor keeps year and month at today's date and starts editing on one click.
	 */
	public NumberCellEditor(boolean zeroDefault) {
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				super.focusGained(e);
				textField.setCaretPosition(0);
				textField.selectAll();
				// This keeps the row where editing started selected when the field takes focus.
				table.setRowSelectionInterval(selectedRow, selectedRow);
			}
		});
		this.zeroDefault = zeroDefault;
		defaultCellEditor = new DefaultCellEditor(textField);
		defaultCellEditor.setClickCountToStart(1);
		setHorizontalAlignment(SwingConstants.LEFT);
	}

	/**
	 * Error highlighting is switched on here, so the map must be non-null, as the renderer reads
	 * it for every cell.
	 */
	public NumberCellEditor(int year, Map<Integer, Set<ValidationResult>> validationResult) {
		this(year, 1);
		highlightInvalidCell = true;
		this.validationResult = validationResult;
	}

	public NumberCellEditor(int year, int clickCountToStart) {
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				super.focusGained(e);
				textField.setCaretPosition(0);
				textField.selectAll();
				table.setRowSelectionInterval(selectedRow, selectedRow);
			}
		});
		this.year = year;
		defaultCellEditor = new DefaultCellEditor(textField);
		defaultCellEditor.setClickCountToStart(clickCountToStart);
		setHorizontalAlignment(SwingConstants.LEFT);
	}

	@Override
	public void setValue(Object value) {
		if (value != null && value.toString().length() > 0) {
			try {
				value = value.toString().replace(".", ",");
				// Whole numbers are used before July 2016 outside the totals row. For example,
				// "1234.56" in March 2015 becomes "1234,56", and the regex drops everything from
				// the first comma, dot or bar, leaving 1234 for the integer format. In 2017 the
				// same text goes to the decimal format instead.
				if (!totalsRow && ((year == 2016 && month < 7) || year < 2016)) {
					value = StringDpuUtils.getIntegerNumberFormat().format(StringDpuUtils.getInteger(value.toString().replaceAll("[,|\\.].+", "")));
				} else {
					value = StringDpuUtils.getNumberFormat().format(StringDpuUtils.getBigDecimalOrZero(value.toString()).doubleValue());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else if (zeroDefault) {
			value = ZERO;
		}
		super.setValue(value);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value != null) {
			// Commas are shown while editing too, matching the rendered text.
			value = value.toString().replace(".", ",");
		}
		// Selecting the row and remembering the table and row here is what the focus handler
		// relies on.
		table.setRowSelectionInterval(row, row);
		this.table = table;
		selectedRow = row;
		return defaultCellEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		return defaultCellEditor.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
	}

	@Override
	public Object getCellEditorValue() {
		// With zeroDefault, a null or empty value comes back as zero formatted by StringDpuUtils.
		Object editorValue = defaultCellEditor.getCellEditorValue();
		if ((editorValue == null || editorValue.toString().isEmpty()) && zeroDefault) {
			return StringDpuUtils.numberToString(BigDecimal.ZERO);
		}
		// Otherwise the text is returned as typed, without the formatting that setValue applies.
		return defaultCellEditor.getCellEditorValue();
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		return defaultCellEditor.isCellEditable(anEvent);
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		return defaultCellEditor.shouldSelectCell(anEvent);
	}

	@Override
	public boolean stopCellEditing() {
		return defaultCellEditor.stopCellEditing();
	}

	@Override
	public void cancelCellEditing() {
		defaultCellEditor.cancelCellEditing();
	}

	@Override
	public void addCellEditorListener(CellEditorListener l) {
		defaultCellEditor.addCellEditorListener(l);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		defaultCellEditor.removeCellEditorListener(l);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// This base call already runs setValue with the flags left from the previous cell; the
		// later setValue redoes it with this row's flags.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// For 2016 and earlier, the row gives the month: row 0 is January. So in 2016 rows 0 to 5
		// show integers and row 6 onward shows decimals. The last row holds the PU3 totals, which
		// are in denominated rubles and show decimals. This must run before setValue.
		if (year <= 2016) {
			month = row + 1;
			// With 13 rows in 2015, row 12 is the totals row and shows decimals, while row 4 is
			// May and shows whole numbers.
			totalsRow = row == table.getRowCount() - 1;
		}
		setValue(value);
		if (highlightInvalidCell) {
			// Calling the base again resets this cell's colours before the error colour is
			// applied; the returned label is this same component.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Errors are looked up by the row index as passed in, without converting it to a model
			// index.
			Set<ValidationResult> errors = validationResult.get(row);
			if (errors != null && column > 0 && column < 13) {
				label.setBackground(UIManager.getColor("Component.error.focusedBorderColor"));
				label.setToolTipText("<html>" +
						errors.stream().map(ValidationResult::getDetailMessage).collect(Collectors.joining("<br>")) +
						"</html>");
				// A selected cell without focus shows the selection colour instead of the error
				// colour but keeps its tooltip.
				if (isSelected && !hasFocus) {
					label.setBackground(UIManager.getColor("Table.selectionBackground"));
				}
			} else {
				label.setToolTipText("");
				label.setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") :
						UIManager.getColor("Table.background"));
			}
		}
		return this;
	}
}
