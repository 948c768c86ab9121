/*
 * Shows dismissal causes in a searchable table and lets the user pick one. The choice is exposed
 * through the dimissCause getter. Rows with an empty second column act as group headings: they are
 * drawn in bold and cannot be accepted. Columns 1 and 2 share a grouped header. Accepting, by
 * button or double click, stores the matching model object and disposes the enclosing window.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.table.model.DismissCauseTableModel;
import by.telvavan.dpu.component.table.util.MultiLineCellRenderer;
import by.telvavan.dpu.component.util.ColumnGroup;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.directory.DimissCause;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.miginfocom.swing.MigLayout;

import org.springframework.util.StringUtils;

@Slf4j
public class DismissCausePanel extends JPanel {

    /**
     * Null until a selectable row is accepted; callers read it after the window closes.
     */
    @Getter
    private DimissCause dimissCause;

    private JButton acceptBtn;

    private JTable table;

    private JTextField searchTxt;

    private DismissCauseTableModel dismissCauseTableModel;

    public DismissCausePanel() {
        this(null);
    }

    /**
     * A null date loads the full list from DirectoryService, while a non-null date uses the
     * date-taking lookup.
     */
    public DismissCausePanel(final LocalDate date) {
        if (date == null) {
            initComponents(DirectoryService.getInstance().getDimissCauses());
        } else {
            initComponents(DirectoryService.getInstance().getDimissCauses(date));
        }
    }

    private void initComponents(final List<DimissCause> dimissCauses) {

        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        acceptBtn.setEnabled(false);
        acceptBtn.addActionListener(o -> selectRow());

        dismissCauseTableModel = new DismissCauseTableModel(dimissCauses);

        // Created before the table so the selection listener and the double-click handler can both
        // call selectRow.
        table = new JTable(dismissCauseTableModel) {
            // Rows without a code in column 1 are group headings and are shown in bold.
            @Override
            public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
                final Component component = super.prepareRenderer(renderer, row, column);
                if (Objects.toString(getValueAt(row, 1), "").equals("")) {
                    component.setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD));
                }
                return component;
            }

            @Override
            protected JTableHeader createDefaultTableHeader() {
                // The cast to GroupableTableHeader further down depends on this override supplying
                // the header.
                return new GroupableTableHeader(this.columnModel);
            }
        };
        table.setFocusable(false);
        table.setShowHorizontalLines(true);

        final TableColumnModel tableColumnModel = table.getColumnModel();

        // Column 0 is capped at 50 pixels. Columns 1, 3 and 4 prefer 100 pixels and are capped at
        // 150, which leaves the rest of the width to the wrapped text in column 2.
        tableColumnModel.getColumn(0).setMaxWidth(50);
        tableColumnModel.getColumn(1).setPreferredWidth(100);
        tableColumnModel.getColumn(1).setMaxWidth(150);
        tableColumnModel.getColumn(3).setPreferredWidth(100);
        tableColumnModel.getColumn(3).setMaxWidth(150);
        tableColumnModel.getColumn(4).setPreferredWidth(100);
        tableColumnModel.getColumn(4).setMaxWidth(150);

        tableColumnModel.getColumn(2).setCellRenderer(new MultiLineCellRenderer());
        table.setIntercellSpacing(new Dimension(1, 1));

        // Puts the code and text columns under one shared heading, which is drawn by the
        // GroupableTableHeader.
        final ColumnGroup group = new ColumnGroup("Основание увольнения");
        group.add(tableColumnModel.getColumn(1));
        group.add(tableColumnModel.getColumn(2));
        final GroupableTableHeader groupableTableHeader = (GroupableTableHeader) table.getTableHeader();
        groupableTableHeader.addColumnGroup(group);

        searchTxt = RowFilterUtil.createRowFilter(table, true);

        table.getSelectionModel().addListSelectionListener(event -> {
            // Events that are still adjusting, and events with no selected row, are ignored.
            // Otherwise the button is enabled only when column 1 is non-empty, so heading rows
            // cannot be accepted.
            if (table.getSelectedRow() != -1 && !event.getValueIsAdjusting()) {
                acceptBtn.setEnabled(!Objects.toString(table.getValueAt(table.getSelectedRow(), 1), "").equals(""));
            }
        });
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A double click accepts only a row whose column 1 has non-blank text. The cast
                // requires that column to hold Strings or nulls.
                if ((e.getClickCount() == 2) && (table.getSelectedRow() != -1) && StringUtils.hasText((String) table.getValueAt(table.getSelectedRow(), 1))) {
                    selectRow();
                }
            }
        });

        final Dimension appSize = MainView.getMain().getSize();

        final JScrollPane jScrollPane = new JScrollPane();
        // Multiplying before dividing keeps integer precision, e.g. 1200x900 gives an 800x600
        // viewport.
        jScrollPane.setPreferredSize(new Dimension(appSize.width * 2 / 3, appSize.height * 2 / 3));
        jScrollPane.setViewportView(table);

        setLayout(new MigLayout("fill", "[]", "[min!][][min!]"));
        add(searchTxt, "growx,wrap");
        add(jScrollPane, "span,grow,wrap");
        add(acceptBtn, "right");

    }

    /**
     * Disposes the window even with no selection, in which case dimissCause keeps its previous
     * value.
     */
    private void selectRow() {
        if (table.getSelectedRow() != -1) {
            // The view row is mapped to the model row because the search filter may hide or
            // reorder rows. The model's data list must be indexed like its rows.
            dimissCause = dismissCauseTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
            log.debug("selected: {}", dimissCause);
        }
        SwingUtilities.getWindowAncestor(this).dispose();
    }

}
