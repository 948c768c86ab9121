/*
 * Lets the user pick one row from a directory table supplied by the caller and hands back the
 * row's first-column value. The accept button or a double click records that value in a field and
 * then disposes the enclosing window. The caller reads the value with getSelectedCode once the
 * window has closed.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.table.util.MultiLineCellRenderer;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.view.MainView;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import lombok.extern.slf4j.Slf4j;

import net.miginfocom.swing.MigLayout;

@Slf4j
public class DirectoryPanel extends JPanel {

    /**
     * Caller-supplied model; column 0 holds the code returned by getSelectedCode and column 1 is
     * drawn by the multi-line renderer.
     */
    private DefaultTableModel tableModel;

    private JButton acceptBtn;
    private JTable table;
    /**
     * Stays null until accept runs, so a window closed without choosing yields null.
     */
    private String result;
    private JTextField searchTxt;

    public DirectoryPanel(final DefaultTableModel tableModel) {
        this.tableModel = tableModel;
        log.debug("tableModel: {}", tableModel.getClass());

        initComponents();
    }

    public String getSelectedCode() {
        return result;
    }

    private void initComponents() {
        setLayout(new MigLayout("", "[grow]", "[][grow,fill][min!]"));

        table = new JTable();
        table.setShowGrid(true);
        table.setFocusable(false);
        table.setModel(tableModel);
        // acceptBtn is created further down, but this listener only runs when the selection
        // changes, by which time the button exists. Accepting therefore always has a selected row
        // to read.
        table.getSelectionModel().addListSelectionListener(o -> acceptBtn.setEnabled(table.getSelectedRow() != -1));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setMinWidth(100);
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(0).setMaxWidth(150);
        table.getColumnModel().getColumn(1).setCellRenderer(new MultiLineCellRenderer());
        table.setIntercellSpacing(new Dimension(1, 1));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2) {
                    accept();
                }
            }
        });

        searchTxt = RowFilterUtil.createRowFilter(table, true);

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        // Sized at half the main window, e.g. 1200x800 gives a 600x400 viewport; the main window
        // must already exist.
        scrollPane.setPreferredSize(new Dimension(MainView.getMain().getSize().width / 2, MainView.getMain().getSize().height / 2));

        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        acceptBtn.setEnabled(false);
        acceptBtn.addActionListener(o -> accept());

        add(searchTxt, "growx,wrap");
        add(scrollPane, "growx, wrap");
        add(acceptBtn, "right");
    }

    /**
     * Returns -1 when nothing is selected, otherwise the model index. The view index is converted
     * so the answer stays right while the search field hides or reorders rows.
     */
    public Integer getSelectedRow() {
        return table.getSelectedRow() == -1 ? -1 : table.convertRowIndexToModel(table.getSelectedRow());
    }

    private void accept() {
        log.debug("table.getSelectedRow: {}", table.getSelectedRow());
        // String.valueOf turns whatever object sits in column 0 into the returned code.
        result = String.valueOf(tableModel.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 0));

        // Closing the owning window ends the dialog, so the panel must be placed inside a window
        // before accept can run.
        SwingUtilities.getWindowAncestor(this).dispose();
    }

}
