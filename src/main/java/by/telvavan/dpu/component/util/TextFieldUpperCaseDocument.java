/*
 * Filters each insert or replace on a text field before passing it on through the FilterBypass.
 * isLatin picks the script mapping, and maxLength caps the total document length.
 */
package by.telvavan.dpu.component.util;

import by.telvavan.ssf.flk.utils.StringDpuUtils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter that upper-cases input, collapses whitespace runs to one space and maps look-alike
 * letters through StringDpuUtils.toLatin or toCyrillic. Text that would exceed maxLength, default
 * 25, is dropped whole.
 */
public class TextFieldUpperCaseDocument extends DocumentFilter {

    private boolean isLatin;

    private int maxLength = 25;

    public TextFieldUpperCaseDocument(boolean isLatin) {
        this.isLatin = isLatin;
    }

    public TextFieldUpperCaseDocument(boolean isLatin, int maxLength) {
        this.isLatin = isLatin;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // The length is checked on the raw text, before trimming and collapsing. So with maxLength
        // 25, pasting 10 characters into a 20-character document is refused even if the cleaned
        // text would fit.
        if (fb.getDocument().getLength() + text.length() <= maxLength) {
            // Unlike replace, insert also trims the text, so an insert made only of spaces adds
            // nothing.
            text = text.toUpperCase().trim().replaceAll("\\s+", " ");
            if (isLatin) {
                text = StringDpuUtils.toLatin(text);
            } else {
                text = StringDpuUtils.toCyrillic(text);
            }
            fb.insertString(offset, text, attr);
        } else if (StringUtils.isBlank(text)) {
            fb.insertString(offset, "", attr);
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // The selected length counts as freed space. A full 25-character document with 3
        // characters selected accepts up to 3 new characters.
        if (fb.getDocument().getLength() - length + text.length() <= maxLength) {
            text = text.toUpperCase().replaceAll("\\s+", " ");
            if (isLatin) {
                text = StringDpuUtils.toLatin(text);
            } else {
                text = StringDpuUtils.toCyrillic(text);
            }
            fb.replace(offset, length, text, attrs);
        } else if (StringUtils.isBlank(text)) {
            fb.replace(offset, length, "", attrs);
        }
    }
}
