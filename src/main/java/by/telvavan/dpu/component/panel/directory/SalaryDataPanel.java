/*
 * Shows a form for one average-salary directory record, holding a year, a month, an average salary
 * and a minimal salary, and writes it back through DirectoryService. The constructor builds the
 * fields and then fills them from the record it was given. The save button runs a chain of checks
 * that stops at the first failure, shows that one message and outlines the field at fault. When
 * every check passes, getData copies the fields into the same record object. The record is then
 * added or updated, the directory is exported, and the enclosing window closes.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.directory.AverageSalary;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Панель для ввода данных для заполнения справочника средней заработной платы.
 */
public class SalaryDataPanel extends JPanel {

	/** Логгер. */
	private static final Logger log = LoggerFactory.getLogger(SalaryDataPanel.class);

	/**Сервис для работы со справочником.*/
	private final DirectoryService directoryService = DirectoryService.getInstance();

	/**Редактируемая запись.*/
	private AverageSalary averageSalary;

	/**Выбор месяца для которого необходимо внести или обновить данные.*/
	private JComboBox<String> cbMonth;

	/**Поле для указания минимальной зарплаты*/
	private JTextField txtMinimal;

	/**Поле для указания средней зарплаты*/
	private JTextField txtAvarage;
	
	/**Год для которого необходимо внести или обновить данные.*/
	private JTextField txtYear;
	
	/**
	 * Year bounds checked on save. The error message there repeats this range as literal text, so keep
	 * the two in step.
	 */
	private final int MIN_YEAR = 2008;
	/**
	 * Both bounds are inclusive, so 2008 and 2050 are both accepted.
	 */
	private final int MAX_YEAR = 2050;

	/**
	 * Инициализирует форму для работы с данными по зарплате.
	 * 
	 * @param averageSalary редактируемая запись.
	 */
	public SalaryDataPanel(AverageSalary averageSalary) {
		this.averageSalary = averageSalary;
		// initComponents must run first because setData writes into the fields it creates.
		initComponents();
		setData();
	}

	/**
	 * Инициализация компонентов формы.
	 */
	private void initComponents() {

		// The columns are laid out in label and field pairs, year with average in the first row
		// and month with minimal in the second; the third row holds only the button and is kept at
		// its minimum height.
		setLayout(new MigLayout("fill",
				"", 
				"[][][min!]"));

		txtYear = createJTextField();
		cbMonth = new JComboBox<>();
		cbMonth.setModel(new DefaultComboBoxModel<>(StringDpuUtils.NAME_MONTH));
		txtAvarage = createJTextField();
		txtMinimal = createJTextField();

		JButton btnSave = new JButton("Сохранить", DpuIcon.ACCEPT_16);
		btnSave.addActionListener(ae -> saveRecord());
		
		add(new JLabel("Год:"), "");
		add(txtYear, "growx");

		add(new JLabel("Средняя:"), "");

		add(txtAvarage, "growx,wrap");
		add(new JLabel("Месяц:"), "");
		add(cbMonth, "growx");

		add(new JLabel("Минимальная:"), "");
		add(txtMinimal, "growx,wrap");

		add(btnSave, "span,right");
		
	}

	/**
	 * Проверяет введённые данные и сохраняет запись в справочник.
	 */
	private void saveRecord() {

		// Clears the red outlines left by an earlier failed attempt before the checks run again.
		txtYear.putClientProperty("JComponent.outline", "");
		txtAvarage.putClientProperty("JComponent.outline", "");
		txtMinimal.putClientProperty("JComponent.outline", "");

		List<String> error = new ArrayList<>();

		// The regex runs first and short-circuits, so parseInt only ever sees exactly four digits;
		// for example "2007" passes the regex but fails the range, and "12345" fails the regex.
		if (!txtYear.getText().matches("^\\d{4}$") || 
				Integer.parseInt(txtYear.getText()) < MIN_YEAR |
				Integer.parseInt(txtYear.getText()) > MAX_YEAR) {
			error.add("Значение поля 'Год' некорректно. Диапазон: [2008 - 2050]");
			txtYear.putClientProperty("JComponent.outline", "error");
		}

		if (!error.isEmpty()) {
			DpuDialog.error(error);
			return;
		}
		
		// The combo index is zero-based and stored months are one-based, so index 0 means month 1.
		// A record with the same year and month but another id counts as a duplicate, while the
		// record being edited is skipped by its own id.
		if (StringUtils.hasLength(txtYear.getText()) &&
				directoryService.getAverageSalaryList()
				.stream()
				.anyMatch(
						avSalary -> avSalary.getYear().equals(Integer.parseInt(txtYear.getText())) && 
						avSalary.getMonth().equals(cbMonth.getSelectedIndex() + 1) &&
						!avSalary.getId().equals(averageSalary.getId()))) {

			error.add(String.format("Для [%s %s] уже есть запись в справочнике.", cbMonth.getSelectedItem(),
					txtYear.getText()));
			DpuDialog.error(error);
			return;

		}

		// Accepts digits with at most one dot or comma, for example "1500", "1500,5" or "1500."; a
		// minus sign, spaces or letters fail.
		if (!txtAvarage.getText().matches("^\\d+[.,]{0,1}\\d*$")) {
			txtAvarage.putClientProperty("JComponent.outline", "error");
			error.add("Значение средней заработной платы некорректно");
			DpuDialog.error(error);
			return;
		}

		if (!txtMinimal.getText().matches("^\\d+[.,]{0,1}\\d*$")) {
			txtMinimal.putClientProperty("JComponent.outline", "error");
			error.add("Значение минимальной заработной платы некорректно");
			DpuDialog.error(error);
			return;
		}

		try {
			log.debug("minimal: {}; txtAvarage: {}", txtMinimal.getText(), txtAvarage.getText());
			// Commas become dots so BigDecimal can parse the text. Minimal must be strictly below
			// average, so minimal "500,00" against average "500" gives compareTo 0 and is
			// rejected. A parse failure here is only logged.
			if (new BigDecimal(txtMinimal.getText().replace(",",".")).compareTo(new BigDecimal(txtAvarage.getText().replace(",","."))) >= 0) {
				txtAvarage.putClientProperty("JComponent.outline", "error");
				txtMinimal.putClientProperty("JComponent.outline", "error");
				error.add("Минимальная заработная плата не может быть больше или равна средней");
			}
		} catch (Exception e) {
			log.error("Error convert to BigDecimal!", e);
		}
		

		if (error.size() == 0) {
			AverageSalary data = getData();
			if (data.getId() == null) {
				// A null id means the record has not been stored yet.
				directoryService.addAverageSalary(data);
			} else {
				directoryService.updateAverageSalary(data);
			}
			directoryService.exportAverageSalaryToDllFolder();
			// Assumes the panel sits inside a window; that window closes only after a successful
			// save and export.
			SwingUtilities.getWindowAncestor(this).dispose();
		} else {
			DpuDialog.error(error);
		}

	}

	private void setData() {

		if (averageSalary.getYear() != null) {
			txtYear.setText(String.valueOf(averageSalary.getYear()));
		}

		if (averageSalary.getMonth() != null) {
			// Turns the one-based stored month back into a zero-based combo index, so month 3
			// selects index 2.
			cbMonth.setSelectedIndex(averageSalary.getMonth() - 1);
		}

		if (averageSalary.getMinimalSalary() != null) {
			String minimalSalary = averageSalary.getMinimalSalary().toString();
			// BigDecimal.toString uses a dot, so 1234.50 is shown as "1234,50".
			txtMinimal.setText(minimalSalary.replace(".", ","));
		}

		if (averageSalary.getAverageSalary() != null) {
			String averageSalaryString = averageSalary.getAverageSalary().toString();
			txtAvarage.setText(averageSalaryString.replace(".", ","));
		}

	}
	
	private AverageSalary getData() {

		// Writes into the record passed to the constructor and returns that same object rather
		// than a copy.
		averageSalary.setYear(Integer.parseInt(txtYear.getText()));
        averageSalary.setMonth(cbMonth.getSelectedIndex() + 1);
        averageSalary.setMinimalSalary(StringDpuUtils.getBigDecimalOrZero(getDoubleValue(txtMinimal.getText())));
        averageSalary.setAverageSalary(StringDpuUtils.getBigDecimalOrZero(getDoubleValue(txtAvarage.getText())));

        return averageSalary;
    }
	
    public String getDoubleValue(String value){
        // Turns dots into commas before the text reaches StringDpuUtils.getBigDecimalOrZero; null
        // or blank text is passed on unchanged.
        return StringUtils.hasText(value) ? value.replace(".",",") : value;
    }
    
	
	private JTextField createJTextField() {
		JTextField tf = new JTextField();
		tf.putClientProperty("JTextField.showClearButton", true);
		// Pressing the clear button empties the field and marks it red at once, before any save
		// attempt.
		tf.putClientProperty("JTextField.clearCallback", (Runnable) () -> {
			tf.setText("");
			tf.putClientProperty("JComponent.outline", "error");
		});
		return tf;
	}



}
