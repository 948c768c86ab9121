/*
 * Lists eight reference directories as checkbox rows and, when the upload button is pressed,
 * writes the checked ones into one pretty-printed JSON file under the export folder. The table
 * model's listener keeps the upload button enabled only while at least one row is checked.
 * exportDirectoryToFile reads the checkboxes by fixed row index, so the row order in
 * initComponents and the index checks in exportDirectoryToFile must stay aligned. After the export
 * the enclosing window is closed and the outcome is shown in an info dialog.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.util.table.CheckBoxTableHeaderRenderer;
import by.telvavan.ssf.flk.models.directory.ImportDirectoryWrapper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDirectoriesPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(ExportDirectoriesPanel.class);

    private DirectoryService directoryService = DirectoryService.getInstance();
    private final InsuredPersonRepository insuredPersonRepository = new InsuredPersonRepository();

    private JTable table;
    private JButton uploadButton;

    public ExportDirectoriesPanel() {
        initComponents();
    }

    private void initComponents() {
        // Rows start unchecked. exportDirectoryToFile uses each row's position to decide whether
        // to fill the matching wrapper list, so inserting or reordering a row here needs the same
        // change there.
        Object[][] data = {
                {false, "Застрахованные лица"},
                {false, "Причина начисления меньше минимальной з/п"},
                {false, "Тарифы"},
                {false, "Гражданство"},
                {false, "Вид деятельности"},
                {false, "Средняя и минимальная заработная плата"},
                {false, "Занятия"},
                {false, "Причина увольнений"},
        };
        Object[] columns = {"SELECT", "Наименование справочника"};

        // Only the checkbox column is editable, and reporting Boolean for column 0 makes JTable
        // render and edit it as a checkbox instead of as text.
        DefaultTableModel model = new DefaultTableModel(data, columns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == 0) {
                    return Boolean.class;
                } else if (columnIndex == 1) {
                    return String.class;
                }
                return super.getColumnClass(columnIndex);
            }
        };
        // Rechecks the rows after each cell update and enables the button as soon as one checked
        // row is found; with all rows cleared it stays disabled. uploadButton is read only when an
        // event arrives, so it has to be assigned before the first edit.
        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent tme) {
                if (tme.getType() == TableModelEvent.UPDATE) {
                    int rows = model.getRowCount();
                    boolean selected = false;
                    for (int i = 0; i < rows; i++) {
                        if ((Boolean) model.getValueAt(i, 0)) {
                            selected = true;
                            break;
                        }
                    }
                    uploadButton.setEnabled(selected);
                }
            }
        });

        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        // Narrows the checkbox column to 24 pixels so the name column takes the remaining width.
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new CheckBoxTableHeaderRenderer(table, 0));

        uploadButton = new JButton("Выгрузить", DpuIcon.ACCEPT_16);
        uploadButton.setEnabled(false);
        uploadButton.setToolTipText("Сохранить в файл выбранные справочники");
        // The export runs synchronously on the event thread. Its returned text, either the success
        // message or the error message, is shown after the window is disposed.
        uploadButton.addActionListener(o -> {
            String result = exportDirectoryToFile();
            SwingUtilities.getWindowAncestor(this).dispose();
            DpuDialog.showInfoDialog("Выгрузка справочников", result);
        });

        setLayout(new MigLayout("fill", "[grow]", "[][min!]"));
        JScrollPane jScrollPane1 = new JScrollPane(table);

        add(jScrollPane1, "grow,wrap");
        add(uploadButton, "right");
        setPreferredSize(new Dimension(400, 240));
    }

    private String exportDirectoryToFile() {
        // BASIC_ISO_DATE formats the current date as digits without separators, so every export
        // made on the same day targets the same file name, and FileWriter truncates the earlier
        // file.
        String fileName = String.format("directory-%s.json", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        // The path is relative to the process working directory.
        File saveFile = new File("export" + File.separator + fileName);

        try {
            ImportDirectoryWrapper importDirectoryWrapper = new ImportDirectoryWrapper();
            // getValueAt takes view coordinates. No row sorter is installed and column reordering
            // is disabled, so these indexes match the rows of data. Unchecked directories are left
            // unset in the wrapper.
            if ((Boolean) table.getValueAt(0, 0)) {
                importDirectoryWrapper.setInsuredPersonList(insuredPersonRepository.getInsuredPersonList());
            }
            if ((Boolean) table.getValueAt(1, 0)) {
                importDirectoryWrapper.setLowSalaryList(directoryService.getLowSalaryList());
            }
            if ((Boolean) table.getValueAt(2, 0)) {
                importDirectoryWrapper.setRateList(directoryService.getRateList());
            }
            if ((Boolean) table.getValueAt(3, 0)) {
                importDirectoryWrapper.setCountryList(directoryService.getCountryDirectory());
            }
            if ((Boolean) table.getValueAt(4, 0)) {
                importDirectoryWrapper.setActivityTypeList(directoryService.getActivityTypeList());
            }
            if ((Boolean) table.getValueAt(5, 0)) {
                importDirectoryWrapper.setAverageSalaryList(directoryService.getAverageSalaryList());
            }
            if ((Boolean) table.getValueAt(6, 0)) {
                importDirectoryWrapper.setOkigList(directoryService.getOkig());
            }
            if ((Boolean) table.getValueAt(7, 0)) {
                importDirectoryWrapper.setDimissCauses(directoryService.getDimissCauses());
            }

            // Creates the export folder if needed. The result is not checked, so a failure only
            // shows up when FileWriter cannot open the file.
            saveFile.getParentFile().mkdirs();
            // UTF-8 is given explicitly so the written JSON does not depend on the platform
            // default charset. Try-with-resources flushes and closes the writer before the success
            // message is built.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(saveFile, StandardCharsets.UTF_8))){
                writer.write(new ObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(importDirectoryWrapper));
            }
        } catch (Exception e) {
            log.error("Error export to file!", e);
            // The user sees a failure twice: once in this error dialog and again in the info
            // dialog that the caller shows with the returned text.
            DpuDialog.error("Возникла ошибка при выгрузке данных", e);
            return "Возникла ошибка при выгрузке данных";
        }
        // The html wrapper lets the dialog label break at the br tag, so the absolute path appears
        // on its own line.
        return "<html>Выбранные справочники сохранены в файл:<br>" + saveFile.getAbsolutePath() + "</html>";
    }
}
