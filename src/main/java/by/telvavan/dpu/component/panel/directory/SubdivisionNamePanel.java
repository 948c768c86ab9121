/*
 * Edits the name of one structural-subdivision record and stores it. On accept, the text-area
 * content is copied into the record, and DirectoryService looks up whether the name, converted by
 * StringDpuUtils.replaceOnUpperCyrillic, is already used. The validation step shows a separate
 * error dialog for each failed rule. Only when no rule fails does the repository save a new record
 * or update an existing one, and the window then closes. A failed save is logged and reported in a
 * dialog, and the window stays open.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.SubdivisionNameRepository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.directory.SubdivisionName;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель редактирования названий структурных подразделений.
 */
public class SubdivisionNamePanel extends JPanel {
        
    /** Логгер. */
    private static final Logger log = LoggerFactory.getLogger(SubdivisionNamePanel.class);
    
    /**Сервис для работы со справочником.*/
    private final DirectoryService directoryService = DirectoryService.getInstance();
    
    /**Поле для ввода названия структурного подразделения.*/
    private JTextArea jTextArea;
    
    /**Структурное подразделение.*/
    private SubdivisionName subdivisionName;

    /**
     * Saves and updates go through this repository, while the duplicate lookup goes through
     * directoryService.
     */
    private final SubdivisionNameRepository subdivisionNameRepository = new SubdivisionNameRepository();
    
    /**Не менее 3 символов, из них хотя бы одна буква.*/
    public final Pattern textPattern = Pattern.compile("^(?=.*[A-Za-zА-Яа-яіІўЎёЁ]).{3,}$");

    /**
     * The record is edited in place: getData writes the typed name into this same object.
     */
    public SubdivisionNamePanel(SubdivisionName subdivisionName) {
        this.subdivisionName = subdivisionName;
        initComponents();
        setData();
    }

    /**
     * Инициализация компонентов формы.
     */
    private void initComponents() {
        
        jTextArea = new JTextArea();
        jTextArea.setRows(2);
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);

        JButton acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        // The lookup uses the untrimmed text, while the validation rules work on the trimmed text.
        acceptBtn.addActionListener(event -> {
            this.subdivisionName = getData();
            Integer existId = getIdNameSubdivisionInOrganization(subdivisionName.getNameSubdivision());

            boolean hasError = hasValidationErrors(existId);
            setDataIfNoError(hasError);
        });

        setLayout(new MigLayout("", "[grow]", "[]4[grow]4[]"));
        
        add(new JLabel("Наименование структурного подразделения:"), "wrap");
        add(new JScrollPane(jTextArea), "grow,wrap");
        add(acceptBtn, "right");
        
    }

    /**
     * getData returns the same object as subdivisionName, so the name copied back is the text-area
     * content just read.
     */
    private void setDataIfNoError(boolean hasError) {
        if (!hasError) {
            SubdivisionName subdivisionNameData = getData();
            subdivisionNameData.setNameSubdivision(subdivisionName.getNameSubdivision());

            try {
                if (subdivisionName.getId() == null) {
                    subdivisionNameRepository.save(subdivisionNameData);
                } else {
                    subdivisionNameRepository.update(subdivisionNameData);
                }
                // Reached only if save or update threw nothing; after an exception the form stays
                // open for another attempt.
                SwingUtilities.getWindowAncestor(this).dispose();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Произошла ошибка при сохранении", e);
            }
        }
    }

    private Integer getIdNameSubdivisionInOrganization(String nameSubdivision) {
        // The name is normalised with replaceOnUpperCyrillic before lookup. The returned id, or
        // null when nothing is found, is compared with this record's id by the caller.
        return directoryService.isNameSubdivisionExistInOrganization(StringDpuUtils.replaceOnUpperCyrillic(nameSubdivision));
    }

    private boolean hasValidationErrors(Integer existId) {
        boolean hasError = false;

        // A match on this record's own id is allowed, so editing without renaming is not a
        // duplicate. For a new record the id is null, so any match is an error.
        if (existId != null && !existId.equals(subdivisionName.getId())) {
            hasError = true;
            DpuDialog.error("Запись с таким наименованием уже существует");
        }

        // Every failing rule opens its own dialog, so a duplicate name that is also too short
        // produces two dialogs.
        String text = jTextArea.getText().trim();

        if (text.isEmpty()) {
            hasError = true;
            DpuDialog.error("Наименование структурного подразделения не может быть пустым");
        }

        // The text "0" is exempt from the pattern. Otherwise the text needs at least 3 characters
        // and one Latin or Cyrillic letter, including the Belarusian letters listed; "A1" and
        // "123" fail, "Цех" passes.
        if (!text.isEmpty() && !"0".equals(text) && !textPattern.matcher(text).find()) {
            hasError = true;
            DpuDialog.error("Наименование структурного подразделения должно содержать не менее 3 символов, в т.ч. не менее 1 буквы");
        }
        return hasError;
    }

    /**
     * Возвращает данные по структурному подразделению.
     *
     * @return структурное подразделение
     */
    private SubdivisionName getData() {
        subdivisionName.setNameSubdivision(jTextArea.getText());
        return subdivisionName;
    }

    /**
     * Заполняет поле наименования структурного подразделения.
     */
    private void setData() {
        jTextArea.setText(subdivisionName.getNameSubdivision());
        // Moves the caret to the start so a long wrapped name is shown from its beginning.
        jTextArea.setCaretPosition(0);
    }
			
    
}
