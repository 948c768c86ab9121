/*
 * Incremental search over the rows of a table supplied from outside. setData binds the list and
 * the table that shows it. Each qualifying keystroke predicts the field's next text, keeps the
 * list elements whose toString contains it ignoring case, selects the first match and stores the
 * matches in an iterator that the up and down buttons walk. Rows come from data.indexOf converted
 * to a view row, so the list must be in the table model's row order, and duplicate elements all
 * resolve to the first one's row.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.iterators.ArrayListIterator;

public class FindPanel extends JPanel {
    private JButton nextPosBtn, prevPosBtn;
    private JTextField criteriaTxt;
    private List<?> data;
    private ArrayListIterator filterIterator;
    private JTable table;

    public FindPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("", "[left, grow]2[min!]2[min!]"));

        criteriaTxt = new UpperCaseTextField();
        criteriaTxt.putClientProperty("JTextField.placeholderText", "Поиск...");
        criteriaTxt.putClientProperty("JTextField.showClearButton", true);
        criteriaTxt.putClientProperty("JTextField.leadingIcon", new FlatSVGIcon("icons/search.svg", 0.4f));
        criteriaTxt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // Only Backspace and printable characters trigger a search; other keys such as
                // Delete leave the matches unchanged. Nothing is searched before setData supplies
                // a table.
                if ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE || isPrintableChar(e.getKeyChar())) && table != null) {
                    // the field text is not yet updated here, so predict the text after this key
                    String text = criteriaTxt.getText();
                    int start = criteriaTxt.getSelectionStart();
                    int end = criteriaTxt.getSelectionEnd();
                    // With "ABCD" and the caret at 2, Backspace gives "A" + "CD" = "ACD". Typing X
                    // over a selection from 1 to 3 gives "A" + "X" + "D" = "AXD". Backspace at
                    // position 0 leaves the text as is.
                    String query = e.getKeyCode() == KeyEvent.VK_BACK_SPACE
                            ? (start != end ? text.substring(0, start) + text.substring(end)
                                    : start == 0 ? text : text.substring(0, start - 1) + text.substring(start))
                            : text.substring(0, start) + e.getKeyChar() + text.substring(end);
                    find(query.toUpperCase());
                }

                // Both buttons follow whether matches remain after the one just selected. With a
                // single match, find consumes it, so both buttons end up disabled.
                nextPosBtn.setEnabled(filterIterator != null && filterIterator.hasNext());
                prevPosBtn.setEnabled(filterIterator != null && filterIterator.hasNext());
            }
        });

        nextPosBtn = new JButton(DpuIcon.DOWN_16);
        prevPosBtn = new JButton(DpuIcon.UPPER_16);
        prevPosBtn.setEnabled(false);
        nextPosBtn.setEnabled(false);

        nextPosBtn.addActionListener(o -> nextElement());
        prevPosBtn.addActionListener(o -> prevElement());

        add(criteriaTxt, "growx");
        add(prevPosBtn);
        add(nextPosBtn);
    }

    /**
     * CHAR_UNDEFINED excludes keys with no character, such as arrows and function keys. A null
     * block means the code point lies in no Unicode block.
     */
    public boolean isPrintableChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return !Character.isISOControl(c) && c != KeyEvent.CHAR_UNDEFINED && block != null && block != Character.UnicodeBlock.SPECIALS;
    }

    private void prevElement() {
        // After next() the cursor sits just past the selected match, so the first previous()
        // usually returns that same match; stepping back once more moves to the one before it. At
        // the start the iterator is only reset.
        if (filterIterator.hasPrevious()) {
            int previousIndex = table.convertRowIndexToView(data.indexOf(filterIterator.previous()));
            if (previousIndex == table.getSelectedRow() && filterIterator.hasPrevious()) {
                previousIndex = table.convertRowIndexToView(data.indexOf(filterIterator.previous()));
            }
            table.setRowSelectionInterval(previousIndex, previousIndex);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(previousIndex, 0, true)));
        } else {
            filterIterator.reset();
        }
    }

    private void nextElement() {
        // At the end it resets and calls itself to wrap to the first match. The recursion ends
        // because the button is only enabled after a find that produced matches.
        if (filterIterator.hasNext()) {
            int next = table.convertRowIndexToView(data.indexOf(filterIterator.next()));
            table.setRowSelectionInterval(next, next);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(next, 0, true)));
        } else {
            filterIterator.reset();
            nextElement();
        }
    }

    /**
     * Clearing the text with setText does not fire keyPressed. The old iterator stays, but the
     * disabled buttons cannot reach it.
     */
    public void setData(List<?> data, JTable table) {
        this.data = data;
        this.table = table;
        criteriaTxt.setText("");
        nextPosBtn.setEnabled(false);
        prevPosBtn.setEnabled(false);
    }

    private void find(String text) {
        // An empty query matches every element, since every string contains the empty string.
        filterIterator = new ArrayListIterator(data.stream().filter(p -> p.toString().toUpperCase().contains(text)).toArray());
        if (filterIterator.hasNext()) {
            int next = table.convertRowIndexToView(data.indexOf(filterIterator.next()));
            table.setRowSelectionInterval(next, next);
            table.scrollRectToVisible(new Rectangle(table.getCellRect(next, 0, true)));
        } else {
            filterIterator.reset();
        }
    }
}
