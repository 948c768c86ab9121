package by.telvavan.dpu.component.util;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes at most maxLength characters, of any kind and in the case typed.
 * setText(null) clears it.
 */
public class JTextFieldLmt extends JTextField {

    public JTextFieldLmt(int maxLength) {
        super(new PlainDocument() {
            @Override
            public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
                if (str != null && getLength() + str.length() <= maxLength) {
                    super.insertString(offset, str, attr);
                }
            }
        }, null, 0);
    }
}
