package by.telvavan.dpu.component.util;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DocumentFilter;

/**
 * JTextField с переводом вводимого текста в верхний регистр. При установке текста обрезает пробелы по краям,
 * заменяет повторяющиеся пробелы одним и формирует контекстное меню (Вырезать, Копировать, Вставить)
 */
public class UpperCaseTextField extends JTextField {
    /**
     * Shared by all instances: each constructor that builds its own filter stores it here as well.
     */
    private static DocumentFilter documentFilter;

    /**
     * переводит вводимый текст в верхний регистр
     */
    public UpperCaseTextField() {
        // Every insert into this field's document passes through the filter, so typed, pasted and
        // programmatic text is converted the same way.
        documentFilter = new TextFieldUpperCaseDocument(false);
        ((AbstractDocument) this.getDocument()).setDocumentFilter(documentFilter);
        addDefaultContextMenu();
    }

    /**
     * использует переданный фильтр документа
     * @param documentFilter параметр для преобразования текста в текстовом поле
     */
    public UpperCaseTextField(DocumentFilter documentFilter) {
        ((AbstractDocument) this.getDocument()).setDocumentFilter(documentFilter);
        // The filter passed in fully replaces the default one, so upper-case conversion happens
        // only if that filter does it.
        addDefaultContextMenu();
    }

    /**
     * переводит вводимый текст в верхний регистр с ограничением длины
     * @param maxLength максимальная длина текста
     */
    public UpperCaseTextField(int maxLength) {
        documentFilter = new TextFieldUpperCaseDocument(false, maxLength);
        ((AbstractDocument) this.getDocument()).setDocumentFilter(documentFilter);
        addDefaultContextMenu();
    }

    /**
     * переводит вводимый текст в верхний регистр
     * @param isLatin признак латинского ввода
     */
    public UpperCaseTextField(boolean isLatin) {
        documentFilter = new TextFieldUpperCaseDocument(isLatin);
        ((AbstractDocument) this.getDocument()).setDocumentFilter(documentFilter);
        addDefaultContextMenu();
    }

    /**
     * переводит вводимый текст в верхний регистр с ограничением длины
     * @param isLatin признак латинского ввода
     * @param maxLength максимальная длина текста
     */
    public UpperCaseTextField(boolean isLatin, int maxLength) {
        documentFilter = new TextFieldUpperCaseDocument(isLatin, maxLength);
        ((AbstractDocument) this.getDocument()).setDocumentFilter(documentFilter);
        addDefaultContextMenu();
    }

    /**
     * очищает поле, обрезает пробелы по краям и заменяет повторяющиеся пробелы одним
     * @param s устанавливаемый текст
     */
    @Override
    public void setText(String s) {
        try {
            // Clears the old content through the document, and so through its filter. Any
            // exception is ignored so the new text is still set.
            this.getDocument().remove(0, this.getDocument().getLength());
        } catch (Exception ex) {
        }
        if (s != null) {
            // Example: "  ab \t  cd\n" becomes "ab cd". Tabs and line breaks also collapse to one
            // space. The result still passes through the document filter.
            super.setText(s.trim().replaceAll("\\s+", " "));
        } else {
            // A null argument clears the field instead of throwing.
            super.setText("");
        }
    }

    /**
     * формирование контекстного меню
     */
    private void addDefaultContextMenu() {
        // DefaultEditorKit actions act on the text component that has focus, so the menu items
        // edit this field when it has focus.
        JPopupMenu menu = new JPopupMenu();
        Action cut = new DefaultEditorKit.CutAction();
        cut.putValue(Action.NAME, "Вырезать");
        cut.putValue(Action.SMALL_ICON, DpuIcon.CUT_16);
        cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
        menu.add(cut);
        Action copy = new DefaultEditorKit.CopyAction();
        copy.putValue(Action.NAME, "Копировтаь");
        copy.putValue(Action.SMALL_ICON, DpuIcon.COPY_16);
        copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
        menu.add(copy);
        Action paste = new DefaultEditorKit.PasteAction();
        paste.putValue(Action.NAME, "Вставить");
        paste.putValue(Action.SMALL_ICON, DpuIcon.PASTE_16);
        paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        menu.add(paste);
        // The menu opens on the platform's popup trigger, such as a right click.
        this.setComponentPopupMenu(menu);
    }
}
