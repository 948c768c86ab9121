package by.telvavan.dpu.component.util;

import javax.swing.JTextField;
import javax.swing.text.StringContent;

/**
 * Text field that takes at most maxLength characters. It is backed by a JTextFieldLimit document
 * built on StringContent, so any character but a line break is accepted and upper-cased.
 */
public class JTextFieldLmt extends JTextField {

    public JTextFieldLmt(int maxLength) {
        super(new JTextFieldLimit(new StringContent(), maxLength), null, 0);
    }
}
