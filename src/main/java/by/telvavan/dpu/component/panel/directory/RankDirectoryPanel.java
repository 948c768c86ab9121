/*
 * Shows the rank directory as a filterable table and returns a chosen rank that has an index code.
 * The accept button and a double-click both call selectRow. selectRow stores the model entry and
 * disposes the enclosing window. The mouse listener also has an expand/collapse mode gated by
 * isFiltered: clicking a group row inserts the children listed for it in filterData into the
 * model's data list, or removes them. Codes of the open groups are kept in a local list that the
 * listener captures.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.table.model.RankTableModel;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.models.directory.Rank;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Справочник званий.
 */
public class RankDirectoryPanel extends JPanel {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
            .getLogger(RankDirectoryPanel.class);

    private final DirectoryService directoryService = DirectoryService.getInstance();

    private JButton selectBtn;
    private JTable rankTable;
    private Rank selected;
    private RankTableModel rankTableModel;
    /**
     * Gates the expand/collapse branch of the mouse listener; initComponents sets it to false.
     */
    private AtomicBoolean isFiltered;
    /**
     * Maps each group rank to the child ranks shown under it when expanded. A clicked group must
     * have an entry, or addAll and removeAll receive null.
     */
    private Map<Rank, List<Rank>> filterData;
    private JTextField searchTxt;

    public RankDirectoryPanel() {
        initComponents(directoryService.getRankList());
    }

    public RankDirectoryPanel(String quarterAndYear) {
        initComponents(directoryService.getRankList(quarterAndYear));
    }

    private void initComponents(List<Rank> rankList) {
        // wrap puts each added component on its own row: the search field, the table, then the
        // button.
        setLayout(new MigLayout("fill,wrap", "[grow]", "[min!][][min!]"));

        rankTableModel = new RankTableModel(rankList);
        rankTable = new JTable();
        rankTable.setShowHorizontalLines(true);
        rankTable.setFocusable(false);

        selectBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        selectBtn.setEnabled(false);
        selectBtn.addActionListener(o -> selectRow());

        filterData = new HashMap<>();
        isFiltered = new AtomicBoolean(false);
        // Holds the codes of the groups that are currently expanded; the listener captures it, so
        // the state lasts across clicks for the life of the table.
        List<String> expandedElement = new ArrayList<>();

        rankTable.setModel(rankTableModel);
        rankTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Enables accept only when the model rank at the converted row has a non-blank index code,
        // so group rows cannot be chosen.
        rankTable.getSelectionModel().addListSelectionListener(o -> selectBtn.setEnabled(rankTable.getSelectedRow() != -1 && StringUtils.isNotBlank(rankTableModel.getRanksList().get(rankTable.convertRowIndexToModel(rankTable.getSelectedRow())).getIndexCode())));
        rankTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && rankTable.getSelectedRow() != -1 && StringUtils.isNotBlank(rankTableModel.getRanksList().get(rankTable.convertRowIndexToModel(rankTable.getSelectedRow())).getIndexCode())) {
                    selectRow();
                }

                // in filtered mode a click on a group row expands or collapses its children
                if (isFiltered.get() && rankTable.getSelectedRow() != -1) {

                    // Reads getData, the list that expand and collapse edit, rather than
                    // getRanksList used for selection.
                    Rank rank = rankTableModel.getData().get(rankTable.convertRowIndexToModel(rankTable.getSelectedRow()));

                    if (StringUtils.isEmpty(rank.getIndexCode())) {
                        // A code in expandedElement means the group is open, so this click closes
                        // it and removes its children from the data.
                        if (expandedElement.contains(rank.getCode())) {
                            expandedElement.remove(rank.getCode());
                            rankTableModel.getData().removeAll(filterData.get(rank));
                        } else {
                            expandedElement.add(rank.getCode());

                            // For the last row the children are appended; otherwise they are
                            // inserted right after the clicked row. For example, a group at row 3
                            // with two children puts them at rows 4 and 5.
                            if (rankTable.getSelectedRow() == rankTableModel.getData().size() - 1) {
                                rankTableModel.getData().addAll(filterData.get(rank));
                            } else {
                                rankTableModel.getData().addAll(rankTable.getSelectedRow() + 1, filterData.get(rank));
                            }
                        }
                        // Tells the table the whole data list changed, so rows are read again
                        // after the insert or removal.
                        rankTableModel.fireTableDataChanged();
                    }
                }
            }
        });

        // Only columns 0, 2 and 3 get a width cap; column 1 takes the rest.
        rankTable.getColumnModel().getColumn(0).setMaxWidth(50);
        rankTable.getColumnModel().getColumn(2).setMaxWidth(120);
        rankTable.getColumnModel().getColumn(3).setMaxWidth(120);

        searchTxt = RowFilterUtil.createRowFilter(rankTable, true);

        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setViewportView(rankTable);

        Dimension appSize = MainView.getMain().getSize();


        // Half of the main window in each direction; for example, 1280x800 gives 640x400.
        jScrollPane1.setPreferredSize(new Dimension(appSize.width / 2, appSize.height / 2));

        add(searchTxt, "grow");
        add(jScrollPane1, "grow");
        add(selectBtn, "right");
    }


    public Rank getSelected() {
        return selected;
    }

    /**
     * Stores the rank at the converted model index, then disposes the enclosing window even when
     * nothing is selected.
     */
    private void selectRow() {
        if (rankTable.getSelectedRow() != -1) {
            selected = rankTableModel.getRanksList().get(rankTable.convertRowIndexToModel(rankTable.getSelectedRow()));
        }
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
