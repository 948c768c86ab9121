/*
 * Swing panel listing NameRank records for an optional position code, with a search field and
 * buttons to add, edit, delete and accept a record. Add and edit open a NameRankPanel in a modal
 * dialog. Add and delete reload the whole list from NameRanksRepository afterwards, while edit
 * only repaints the edited row, because the form changes the listed object in place. A row
 * selection enables edit, delete and accept; accept stores the selected record and closes the
 * window, after which the caller reads its name through getNameRank.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.NameRanksTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.database.repository.NameRanksRepository;
import by.telvavan.dpu.util.UtilDpu;
import by.telvavan.dpu.util.table.CheckBoxTableHeaderRenderer;
import by.telvavan.ssf.flk.models.directory.NameRank;
import by.telvavan.ssf.flk.models.pack.CommonObject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class NameRanksPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(NameRanksPanel.class);

    /**
     * Set only by accept when a row is selected.
     */
    private NameRank nameRank;
    private final NameRanksRepository nameRanksRepository = new NameRanksRepository();
    private NameRanksTableModel nameRanksTableModel;

    private JButton addBtn;
    private JButton deleteBtn;

    private JButton editBtn;
    private JButton acceptBtn;
    private JTable table;
    private JTextField searchTxt;

    /**
     * Passed to the repository when loading the list and, when it has text, to each form, which
     * then fixes the code to it.
     */
    private String positionCode;

    /**
     * The empty code makes every add and edit use the one-argument NameRankPanel constructor.
     */
    public NameRanksPanel() {
        this("");
    }

    public NameRanksPanel(String positionCode) {
        this.positionCode = positionCode;
        initComponents();
    }

    private void initComponents() {
        try {
            // A load failure is shown to the user and replaced by an empty table, so the panel
            // still builds.
            nameRanksTableModel = new NameRanksTableModel(nameRanksRepository.getNameRankList(positionCode));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Возникла ошибка при получении справочника", e);
            nameRanksTableModel = new NameRanksTableModel(new ArrayList<>());
        }

        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        addBtn.addActionListener(this::actionEvent);

        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        editBtn.setEnabled(false);
        editBtn.addActionListener(this::actionEvent);

        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.setEnabled(false);
        deleteBtn.addActionListener(this::actionEvent);

        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        acceptBtn.setEnabled(false);
        acceptBtn.addActionListener(this::actionEvent);

        table = new JTable(nameRanksTableModel);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 holds the per-row check marks that delete reads, so it is kept narrow and given
        // a checkbox header renderer.
        TableColumn checkColumn = table.getColumnModel().getColumn(0);
        checkColumn.setMaxWidth(25);
        TableColumn column2 = table.getColumnModel().getColumn(2);
        column2.setMaxWidth(120);
        checkColumn.setHeaderRenderer(new CheckBoxTableHeaderRenderer(table, 0));

        JScrollPane scrollPane = new JScrollPane();
        // Sizes the viewport for every row plus spare height: with a 20px header, 1px spacing,
        // 16px rows and 3 rows it gives 20 + 1*4 + 16*5 = 104 pixels.
        int newHeight = table.getTableHeader().getPreferredSize().height +
                table.getIntercellSpacing().height *  (table.getRowCount() + 1) +
                table.getRowHeight() * (table.getRowCount() + 2);

        scrollPane.setPreferredSize(new Dimension(600, newHeight));
        scrollPane.setViewportView(table);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click reuses the edit button's handler, which does nothing when no row
                // is selected.
                if (e.getClickCount() == 2) {
                    editBtn.doClick();
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(selectionEvent -> {
            // Acts only on the final selection event; all three buttons follow whether any row is
            // selected.
            if (!selectionEvent.getValueIsAdjusting()) {
                acceptBtn.setEnabled(table.getSelectedRow() != -1);
                editBtn.setEnabled(table.getSelectedRow() != -1);
                deleteBtn.setEnabled(table.getSelectedRow() != -1);
            }
        });

        // With a row filter in place, view indexes can differ from model indexes, hence the
        // convertRowIndexToModel calls below.
        searchTxt = RowFilterUtil.createRowFilter(table, true);
        setLayout(new MigLayout("", "[grow]", "[][grow][]"));
        add(searchTxt, "grow,span");
        add(scrollPane, "grow,span");
        add(addBtn, "split 3");
        add(editBtn, "");
        add(deleteBtn, "");
        add(acceptBtn, "right");
    }

    /**
     * Returns null until accept runs with a row selected.
     */
    public String getNameRank() {
        return nameRank != null ? nameRank.getName() : null;
    }

    /**
     * One handler serves all four buttons, which it tells apart by event source.
     */
    private void actionEvent(ActionEvent event) {
        log.trace("push {}", event.getActionCommand());

        if (event.getSource() == addBtn) {
            NameRankPanel nameRankPanel = StringUtils.hasText(positionCode) ?
                    new NameRankPanel(new NameRank(), positionCode, false) :
                    new NameRankPanel(new NameRank());
            new ModalDialog("Добавить запись", nameRankPanel);

            try {
                // Reloads after the dialog whether or not anything was saved; a reload failure is
                // only logged and leaves the old rows.
                nameRanksTableModel.setData(nameRanksRepository.getNameRankList(positionCode));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }


        if (event.getSource() == editBtn && table.getSelectedRow() != -1) {
            int selectedIdx = table.convertRowIndexToModel(table.getSelectedRow());

            // The form receives the very object the table holds and writes its changes into it, so
            // only this row needs repainting.
            NameRank nameRank = nameRanksTableModel.getData().get(selectedIdx);

            new ModalDialog("Редактировать запись", StringUtils.hasText(positionCode) ?
                    new NameRankPanel(nameRank, positionCode, true) :
                    new NameRankPanel(nameRank));
            nameRanksTableModel.fireTableRowsUpdated(selectedIdx, selectedIdx);
        }

        if (event.getSource() == deleteBtn) {
            // Checked rows take priority; only when none are checked does the selected row get
            // deleted, so the selection is ignored while any box is checked.
            List<NameRank> toDelete = nameRanksTableModel.getData().stream()
                    .filter(CommonObject::getSelected)
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(toDelete) && table.getSelectedRow() != -1) {
                int selectedIdx = table.convertRowIndexToModel(table.getSelectedRow());
                toDelete = Collections.singletonList(nameRanksTableModel.getData().get(selectedIdx));
            }

            // Deletion runs only when the confirmation returns 0; the count is passed with three
            // word forms to UtilDpu.getWordEnding to build the prompt.
            if (CollectionUtils.isNotEmpty(toDelete) &&
                    DpuDialog.delete(String.format("Удалить %s %s?", toDelete.size(), UtilDpu.getWordEnding(toDelete.size(), "запись", "записи", "записей"))) == 0) {

                // Each record is deleted on its own, so a failure is reported for that record and
                // the rest still proceed before the list reloads.
                for (NameRank nameRank : toDelete) {
                    try {
                        nameRanksRepository.delete(nameRank.getId());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        DpuDialog.error(String.format("Запись %s не была удалена, возникла ошибка!", nameRank.getCode()), e);
                    }
                }
                try {
                    nameRanksTableModel.setData(nameRanksRepository.getNameRankList(positionCode));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

            }
        }

        // Accept is enabled only with a selection, but the read is still guarded; the window
        // closes either way.
        if (event.getSource() == acceptBtn) {
            if (table.getSelectedRow() != -1) {
                this.nameRank = nameRanksTableModel.getData().get(table.convertRowIndexToModel(table.getSelectedRow()));
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }
}
