/*
 * Shows the Okig directory as a filterable table and lets the user pick one entry that has an
 * index code. initComponents loads tooltip texts into a static Properties object shared by every
 * instance, sorts the list, and builds the table. The table uses a grouped header, shows group
 * rows in bold and gives group rows tooltips. It also wires the accept button, double-click and
 * the search field. Rows whose column 1 is empty are group rows and cannot be accepted. selectRow
 * stores the chosen entry and disposes the enclosing window, after which the caller reads
 * getSelected.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.table.model.OkigTableModel;
import by.telvavan.dpu.component.table.util.MultiLineCellRenderer;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.directory.Okig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.validation.constraints.NotNull;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkigDirectoryPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(OkigDirectoryPanel.class);
    private final DirectoryService directoryService = DirectoryService.getInstance();

    /**
     * Static, so every panel shares one Properties object; each construction loads the file into
     * it again, replacing equal keys without clearing the others.
     */
    private static final Properties properties = new Properties();

    private JButton selectBtn;
    private JTable okigTable;
    private JTextField searchTxt;
    private Okig selected;
    private OkigTableModel okigTableModel;

    public OkigDirectoryPanel() {
        initComponents(directoryService.getOkig());
    }

    public OkigDirectoryPanel(String date) {
        initComponents(directoryService.getOkig(date));
    }

    private void initComponents(List<Okig> okigList) {

        // requireNonNull turns a missing resource into a NullPointerException, which the
        // IOException handler below does not catch, so construction fails.
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream("okig_meta.properties")), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            // A read error is only logged and construction goes on, so tooltips use whatever the
            // shared properties already hold.
            log.error(e.getMessage());
        }

        // Sorts the given list itself, which the model then receives. The order is group code,
        // then index code, then start date, with nulls placed after non-null values at each level.
        okigList.sort(Comparator.comparing(Okig::getGroupCode, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(Okig::getIndexCode, Comparator.nullsLast(Comparator.naturalOrder())).
                        thenComparing(Okig::getStartDateToLocalDate, Comparator.nullsLast(Comparator.naturalOrder())));

        okigTableModel = new OkigTableModel(okigList);

        // JTable subclass that changes three things: the header type, the font of group rows and
        // the tooltip text per row.
        okigTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                // Called from the JTable constructor; the protected columnModel field is handed
                // over so the header can draw grouped column captions.
                return new GroupableTableHeader(columnModel);
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);

                // The search filter can hide or reorder rows, so the view row is converted before
                // reading the model directly; the raw view index could test a different entry.
                int modelRow = convertRowIndexToModel(row);
                String indexCode = (String) getModel().getValueAt(modelRow, 1);

                // group rows (without index code) are shown in bold
                if (StringUtils.isEmpty(indexCode)) {
                    c.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD));
                }

                return c;
            }

            @Override
            public String getToolTipText(@NotNull MouseEvent e) {

                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);

                // JTable.getValueAt converts view indexes itself, so column 0 of the hovered row
                // is the key looked up in the tooltip properties.
                String code = String.valueOf(getValueAt(rowIndex, 0));

                // Only group rows get a tooltip; the fixed 500px div makes Swing's HTML renderer
                // wrap long descriptions.
                if (StringUtils.isEmpty(String.valueOf(getValueAt(rowIndex, 1)))) {
                    return "<html><div style=\"width: 500px;\">" + properties.getProperty(code) + "</div></html>";
                }

                return "";
            }

        };

        // Starts disabled; the selection listener below enables it only for a row with an index
        // code.
        selectBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        selectBtn.setEnabled(false);
        selectBtn.addActionListener(o -> selectRow());

        okigTable.setFocusable(false);
        okigTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        okigTable.setShowHorizontalLines(true);
        okigTable.setModel(okigTableModel);
        // The returned search field is laid out above the table.
        searchTxt = RowFilterUtil.createRowFilter(okigTable, true);

        // Widths are fixed by column position, so the model needs at least nine columns or
        // getColumn throws.
        okigTable.getColumnModel().getColumn(0).setMaxWidth(100);
        okigTable.getColumnModel().getColumn(1).setMinWidth(100);
        okigTable.getColumnModel().getColumn(1).setMaxWidth(130);
        okigTable.getColumnModel().getColumn(2).setMinWidth(500);
        okigTable.getColumnModel().getColumn(3).setMaxWidth(150);
        okigTable.getColumnModel().getColumn(4).setMinWidth(150);
        okigTable.getColumnModel().getColumn(4).setMaxWidth(150);
        okigTable.getColumnModel().getColumn(5).setMaxWidth(120);
        okigTable.getColumnModel().getColumn(6).setMaxWidth(120);
        okigTable.getColumnModel().getColumn(7).setMaxWidth(120);

        okigTable.getColumnModel().getColumn(2).setCellRenderer(new MultiLineCellRenderer());


        okigTable.setIntercellSpacing(new Dimension(1, 1));

        // hide the last column
        TableColumn column = okigTable.getColumnModel().getColumn(8);
        // All four widths are set to zero because the table layout rebuilds width from the
        // preferred, min and max values; a zero max also stops the user from dragging the column
        // open.
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setWidth(0);
        column.setPreferredWidth(0);


        // The 80 px height leaves room for grouped, multi-line captions; the width is taken from
        // the columns as configured above.
        okigTable.getTableHeader().setPreferredSize(new Dimension(okigTable.getColumnModel().getTotalColumnWidth(), 80));
        ((JLabel) okigTable.getTableHeader().getDefaultRenderer()).setVerticalAlignment(JLabel.TOP);

        // JTable.getValueAt converts the view row, so the index-code check matches what the user
        // sees; group rows keep the button disabled.
        okigTable.getSelectionModel().addListSelectionListener(o -> selectBtn.setEnabled(okigTable.getSelectedRow() != -1 && StringUtils.isNotBlank((String) okigTable.getValueAt(okigTable.getSelectedRow(), 1))));
        okigTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click accepts only under the same condition that enables the button.
                if (e.getClickCount() == 2 && okigTable.getSelectedRow() != -1 && StringUtils.isNotBlank((String) okigTable.getValueAt(okigTable.getSelectedRow(), 1))) {
                    selectRow();
                }
            }
        });

        // Sizes the scroll pane from the main window. For example, a 1280x800 window gives
        // 1230x600: width minus 50, height times 3/4.
        Dimension appSize = MainView.getMain().getSize();

        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setPreferredSize(new Dimension(appSize.width - 50, appSize.height * 3 / 4));
        jScrollPane.setViewportView(okigTable);

        // Three rows: the search field and the button keep their minimum height, and the table
        // takes the rest.
        setLayout(new MigLayout("", "[grow]", "[min!][grow][min!]"));
        add(searchTxt, "growx,span");
        add(jScrollPane, "grow,span");
        add(selectBtn, "span,right");
    }

    /**
     * Clearing the selection fires the selection listener, which disables the accept button.
     */
    public void deselectAll() {
        if (okigTable.getSelectedRow() != -1) {
            okigTable.clearSelection();
        }
    }

    private void selectRow() {
        if (okigTable.getSelectedRow() != -1) {
            // The converted model index is used against getOkigList, so that list must be in model
            // row order. With no row selected, selected keeps its earlier value.
            selected = okigTableModel.getOkigList().get(okigTable.convertRowIndexToModel(okigTable.getSelectedRow()));
            log.debug("selected: {}", selected);
        }
        // The panel must sit inside a window, or getWindowAncestor returns null and dispose
        // throws.
        SwingUtilities.getWindowAncestor(this).dispose();
    }


    /**
     * Triples the height of each row whose column 1 is blank. With a default height of 16 such
     * rows become 48; the base is read again on every pass, and per-row heights do not change it.
     */
    private void updateRowHeights(JTable table) {

        for (int row = 0; row < table.getRowCount(); row++) {
            int rowHeight = table.getRowHeight();

            if (StringUtils.isBlank((String) table.getModel().getValueAt(row, 1))) {
                table.setRowHeight(row, rowHeight * 3);
            }

        }

    }


    /**
     * Stays null until a row is accepted; read it after the window has been disposed.
     */
    public Okig getSelected() {
        return selected;
    }
}
