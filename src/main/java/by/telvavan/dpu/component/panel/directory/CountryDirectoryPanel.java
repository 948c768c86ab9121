/*
 * Loads the country directory once when the panel is built and shows it in a single-selection
 * table with a filter field above it. The user picks a country by double-clicking a row or
 * pressing the accept button. Picking stores the country and disposes the enclosing window, after
 * which the caller reads getCountry. clear resets the choice before the panel is reused.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.table.model.CountryDirectoryTableModel;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.directory.Country;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryDirectoryPanel extends JPanel {
    private static final Logger log= LoggerFactory.getLogger(CountryDirectoryPanel.class);
    /**
     * Chosen country; it stays null until a row is picked, and clear sets it back to null.
     */
    private Country selected;
    private List<Country> listCountry;
    private JButton acceptBtn;
    private JTable table;

    public CountryDirectoryPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout(
                "wrap 1",
                "[grow]",
                "[][grow][]"));

        listCountry = DirectoryService.getInstance().getCountryDirectory();


        table = new JTable();
        table.setShowHorizontalLines(true);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && table.getSelectedColumn() != -1) {
                    select();
                }
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Keeps the accept button usable only while a row is selected; the lambda reads acceptBtn
        // when it runs, which is after initComponents has assigned it.
        table.getSelectionModel().addListSelectionListener(event -> acceptBtn.setEnabled(table.getSelectedRow() != -1));
        table.setModel(new CountryDirectoryTableModel(listCountry));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.getColumnModel().getColumn(0).setMaxWidth(100);

        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(table);


        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        acceptBtn.addActionListener(event -> select());

        acceptBtn.setEnabled(false);

        JTextField searchTxt = RowFilterUtil.createRowFilter(table, true);

        add(searchTxt, "growx");
        add(jScrollPane, "grow");
        add(acceptBtn, "right");
    }

    public Country getCountry() {
        return selected;
    }

    public void clear() {
        selected = null;
    }

    private void select() {
        // The filter can hide or reorder rows, so the view index is mapped to the model index
        // before reading the list; for example, if the filter leaves only the third country
        // visible, view row 0 maps to model index 2.
        selected = listCountry.get(table.convertRowIndexToModel(table.getSelectedRow()));
        // The panel must sit inside a window; disposing that window hands control back to the
        // caller, which then reads the stored country.
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
