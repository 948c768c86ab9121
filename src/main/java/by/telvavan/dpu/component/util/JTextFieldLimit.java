/*
 * A document model that caps total length at limit, rejects any insert or replacement whose whole
 * text fails regexp, and stores accepted text in upper case. Rejected edits are dropped silently,
 * with no exception.
 */
package by.telvavan.dpu.component.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StringContent;

public class JTextFieldLimit extends PlainDocument {
    private int limit;
    /**
     * The default \w* admits only letters, digits and underscore; the content constructor widens
     * it to .*, which still rejects text containing a line break.
     */
    private String regexp = "\\w*";

    public JTextFieldLimit(int limit, String regexp) {
        super();
        this.limit = limit;
        this.regexp = regexp;
    }

    public JTextFieldLimit(int limit) {
        super();
        this.limit = limit;
    }

    public JTextFieldLimit(StringContent content, int limit) {
        super(content);
        this.limit = limit;
        this.regexp = ".*";
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null || !str.matches(regexp)) {
            return;
        }
        // An over-long insert is dropped whole, not truncated: with limit 5 and 3 characters
        // present, inserting "abc" adds nothing.
        if ((getLength() + str.length()) <= limit) {
            super.insertString(offset, str.toUpperCase(), attr);
        }
    }

    @Override
    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (text == null || !text.matches(regexp)) {
            return;
        }
        // the replaced range is removed before the new text is inserted
        if ((getLength() - length + text.length()) <= limit) {
            super.replace(offset, length, text.toUpperCase(), attrs);
        }
    }

}
