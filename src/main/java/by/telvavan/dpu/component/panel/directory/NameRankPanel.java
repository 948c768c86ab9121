/*
 * Swing form that edits one NameRank record through a read-only code field and a wrapped text area
 * for the position name. Its save button validates the input and then inserts or updates the
 * record through NameRanksRepository. The constructor prepares the record, builds the widgets and
 * then copies the record into them. When a position code is supplied, the code is fixed to it;
 * otherwise clicking the code field opens a directory picker that fills both fields. Saving writes
 * the widget values back into the same NameRank instance it was given and, on success, closes the
 * enclosing window.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.NameRanksRepository;
import by.telvavan.dpu.database.repository.OkigRepository;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.directory.NameRank;
import by.telvavan.ssf.flk.utils.StringDpuUtils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class NameRankPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(NameRankPanel.class);

    private final DirectoryService directoryService = DirectoryService.getInstance();

    private JTextField codeTxt;
    private JTextArea jTextArea;
    /**
     * The record being edited; getData writes widget values into this same instance, so a caller
     * holding it sees the edits.
     */
    private NameRank nameRank;
    /**
     * When set, the code field stays fixed and saving requires the field to equal this value.
     */
    private String positionCode;
    private JButton saveBtn;
    private final NameRanksRepository nameRanksRepository = new NameRanksRepository();
    /**
     * Matches text of at least three characters that has at least one Latin or Cyrillic letter:
     * "Ab1" passes, "A1" fails on length and "123" fails for lack of a letter.
     */
    private final Pattern textPattern = Pattern.compile("^(?=.*[A-Za-zА-Яа-я]).{3,}$");
    /**
     * Created once per form and reused by every click on the code field.
     */
    private OkigDirectoryPanel okigDirectoryPanel = new OkigDirectoryPanel();
    /**
     * True when an existing record is opened for editing; it suppresses the directory lookup that
     * would overwrite the record's code and name.
     */
    private boolean isEditButton = false;


    public NameRankPanel(NameRank nameRank) {
        this(nameRank, null, false);
    }

    public NameRankPanel(NameRank nameRank, String positionCode, boolean isEditButton) {
        this.positionCode = positionCode;
        this.nameRank = nameRank;
        this.isEditButton = isEditButton;
        initComponents();
        setData();
    }

    private void initComponents() {
        jTextArea = initJTextArea();
        codeTxt = new JTextField();
        codeTxt.setEditable(false);

        // With a position code the field is not clickable; a new record takes its code and name
        // from the directory, while an edited record keeps its own.
        if (StringUtils.hasText(positionCode)) {
            if (!isEditButton) {
                setNameToNameRank();
            }
        } else {
            codeTxt.setToolTipText("Открыть справочник ОКРБ \"Зания\u0442ия\"".replace("Зания\u0442ия", "Заниятия"));
            codeTxt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Without a position code the code can change only through this picker, because the
            // field itself is not editable.
            codeTxt.addMouseListener(getMouseAdapter());
        }

        saveBtn = new JButton(Messages.getString("gui.button.save"), DpuIcon.ACCEPT_16);
        saveBtn.addActionListener(event -> validateAndSave());

        setLayout(new MigLayout("", "[grow]", "[][][grow][]"));
        add(new JLabel("<html>Код начальной группы занятий, порядковый номер в группе:</html>"), "");
        add(codeTxt, "w :80:,growx,wrap");
        add(new JLabel("<html>Наименование должности (профессии):</html>"), "span,wrap");
        add(new JScrollPane(jTextArea), "span,grow,wrap");
        add(saveBtn, "span,right");
    }

    private MouseAdapter getMouseAdapter() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                new ModalDialog("ОКРБ \"Занятия\"", okigDirectoryPanel);
                // Reads the picker's selection once the dialog call returns; with nothing selected
                // both fields keep their text. The code is built as group and index joined by a
                // dash, so group 1234 and index 5 give "1234-5".
                if (okigDirectoryPanel.getSelected() != null) {
                    codeTxt.setText(okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode());
                    jTextArea.setText(okigDirectoryPanel.getSelected().getName());
                    jTextArea.setCaretPosition(0);
                }
            }
        };
    }

    private void setNameToNameRank() {
        try {
            nameRank.setCode(positionCode);
            // A lookup failure is only logged, and the name keeps whatever value the record
            // already had.
            nameRank.setName(OkigRepository.getNamePositionFromOKIG(positionCode));
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    private JTextArea initJTextArea() {
        JTextArea jTextArea = new JTextArea();
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);
        jTextArea.setRows(2);
        return jTextArea;
    }

    private void validateAndSave() {
        boolean hasError = false;

        nameRank = getData();
        // Looks up a record with the same code and a name normalised the same way it is before
        // saving, so the check compares stored forms.
        Integer existsId = directoryService.isNameRankExistInOrganization(StringDpuUtils.replaceOnUpperCyrillic(nameRank.getName()), nameRank.getCode());

        hasError = validateFields(hasError, existsId);
        setDataAndSave(hasError);
    }

    /**
     * Every failed check shows its own error dialog, and the method returns true if any check
     * failed. A duplicate counts only when the found id differs from this record's id, so
     * re-saving the same record passes, while a new record with a null id fails on any match. The
     * letter-and-length rule is checked only when the code check passes.
     */
    private boolean validateFields(boolean hasError, Integer existsId) {
        if (existsId != null && !existsId.equals(nameRank.getId())) {
            hasError = true;
            DpuDialog.error("Запись с таким наименованием уже существует");
        }

        String text = jTextArea.getText().trim();

        if (text.isEmpty()) {
            hasError = true;
            DpuDialog.error("Наименование должности (профессии) не может быть пустым");
        }

        if (positionCode != null && !codeTxt.getText().equals(positionCode)) {
            hasError = true;
            DpuDialog.error("Код должности (профессии) должен соответствовать коду в Разделе 2");
        } else if (!text.isEmpty() && !textPattern.matcher(text).find()) {
            hasError = true;
            DpuDialog.error("Наименование должности (профессии) должно быть не менее 3 символов и содержать хотя бы одну букву");
        }

        return hasError;
    }

    private void setDataAndSave(boolean hasError) {
        if (!hasError) {
            NameRank rank = getData();
            rank.setName(StringDpuUtils.replaceOnUpperCyrillic(rank.getName()));
            try {
                // A null id means insert, otherwise update; the window closes only after the
                // repository call succeeds, so on failure the dialog stays open for another try.
                if (nameRank.getId() == null) {
                    nameRanksRepository.save(rank);
                } else {
                    nameRanksRepository.update(rank);
                }
                SwingUtilities.getWindowAncestor(this).dispose();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Произошла ошибка при сохранении", e);
            }
        }
    }

    /**
     * Returns the same instance rather than a copy, and mutates it even when validation later
     * fails.
     */
    private NameRank getData() {
        nameRank.setName(jTextArea.getText());
        nameRank.setCode(codeTxt.getText());
        return nameRank;
    }

    /**
     * Runs after initComponents, which may already have filled the record from the directory.
     */
    private void setData() {
        jTextArea.setText(nameRank.getName());
        jTextArea.setCaretPosition(0);
        codeTxt.setText(nameRank.getCode());
    }
}
