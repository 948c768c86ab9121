/*
 * Lists rates from DirectoryService in a filterable table. In edit mode it offers add, edit and
 * delete; otherwise it works as a picker. Every button calls actionEvent, which branches on the
 * event source. Add and edit open RateEditPanel in a ModalDialog. After each change the list is
 * reloaded into the model, the directories are written to file and the shared DirectoryInstance is
 * reloaded. In picker mode a double-click or OK records the selected rate for getRate and closes
 * the window.
 */
package by.telvavan.dpu.component.panel.directory;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.RateTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.models.directory.Rate;
import by.telvavan.ssf.flk.service.DirectoryInstance;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель редактирования данных по тарифам.
 */
public class RateDataPanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(RateDataPanel.class);

    /**
     * Stays null until a row is accepted with OK or picked by double-click.
     */
    private Rate rate = null;

    private JButton buttonAdd;
    private JButton buttonEdit;
    private JButton buttonAccept;
    private JButton buttonDelete;
    private JTable table;
    private RateTableModel tableModel;

    private static final DirectoryService directoryService = DirectoryService.getInstance();


    public RateDataPanel(boolean isEditMode) {
        initComponents(isEditMode);
    }


    private void initComponents(boolean isEditMode) {
        buttonAdd = new JButton(Messages.getString("gui.button.add"), DpuIcon.ADD_16);
        buttonAdd.addActionListener(ae -> actionEvent(ae));
        // Add, edit and delete are shown only in edit mode; OK is always visible.
        buttonAdd.setVisible(isEditMode);

        buttonEdit = new JButton(Messages.getString("gui.button.edit"), DpuIcon.EDIT_16);
        // Edit and delete stay disabled until the selection listener sees a selected row.
        buttonEdit.setEnabled(false);
        buttonEdit.setVisible(isEditMode);
        buttonEdit.addActionListener(ae -> actionEvent(ae));


        buttonDelete = new JButton(Messages.getString("gui.button.delete"), DpuIcon.DELETE_16);
        buttonDelete.setEnabled(false);
        buttonDelete.setVisible(isEditMode);
        buttonDelete.addActionListener(ae -> actionEvent(ae));

        buttonAccept = new JButton(Messages.getString("gui.button.ok"), DpuIcon.ACCEPT_16);
        buttonAccept.addActionListener(ae -> actionEvent(ae));

        // The rate list is loaded once here; later changes refresh it through setRateList.
        tableModel = new RateTableModel(directoryService.getRateList());
        table = new JTable();
        table.setModel(tableModel);
        table.setShowHorizontalLines(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFocusable(false);
        table.getSelectionModel().addListSelectionListener(o -> {
            buttonEdit.setEnabled(table.getSelectedRow() != -1);
            buttonDelete.setEnabled(table.getSelectedRow() != -1);
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    if (isEditMode) {
                        // doClick does nothing on a disabled button, but the first click of a
                        // double-click has already selected the row and enabled edit.
                        buttonEdit.doClick();
                    } else {
                        selectedRate();
                        // In picker mode the window is found through the parent component rather
                        // than this panel.
                        SwingUtilities.getWindowAncestor(getParent()).dispose();
                    }
                }
            }
        });

        JTextField filterField = RowFilterUtil.createRowFilter(table, true);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);
        scrollPane.setPreferredSize(new Dimension(600, 300));

        setLayout(new MigLayout("", "[grow]", "[][grow][]"));
        add(filterField, "growx,span");
        add(scrollPane, "grow,span");
        // split 3 keeps add, edit and delete in one cell, and OK is pushed to the right.
        add(buttonAdd, "split 3");
        add(buttonEdit, "");
        add(buttonDelete, "");
        add(buttonAccept, "right");

    }


    private void actionEvent(ActionEvent ae) {


        if (ae.getSource() == buttonAdd) {
            // A fresh Rate is edited in place. It is stored only if pension, social and worker
            // were all set, which RateEditPanel's save does and its cancel does not.
            Rate rate = new Rate();
            RateEditPanel rateEditPanel = new RateEditPanel(rate);
            new ModalDialog("Добавить запись", rateEditPanel);
            if (rate.getWorker() != null && rate.getPension() != null && rate.getSocial() != null) {
                directoryService.addRate(rate);
                tableModel.setRateList(directoryService.getRateList());
                directoryService.recordFileDirectories();
                DirectoryInstance.getInstance().reloadDirectories();
            }
        }

        if (ae.getSource() == buttonEdit) {
            // The converted model index is used against the service's list, so that list must be
            // in the table model's order.
            Rate rateOld = directoryService.getRateList().get(table.convertRowIndexToModel(table.getSelectedRow()));

            RateEditPanel rateEditPanel = new RateEditPanel(rateOld);
            new ModalDialog("Редактировать запись", rateEditPanel);
            // getRate returns null only after cancel. Otherwise it writes the spinner values into
            // rateOld and returns that same object, which is then passed to updateRate.
            Rate rateNew = rateEditPanel.getRate();
            if (rateNew != null) {
                directoryService.updateRate(rateNew);
                tableModel.setRateList(directoryService.getRateList());
                directoryService.recordFileDirectories();
                DirectoryInstance.getInstance().reloadDirectories();
            }
        }

        if (ae.getSource() == buttonDelete) {
            // Deletes only after the user confirms with YES.
            int reply = DpuDialog.delete("Удалить запись?");
            if (reply == JOptionPane.YES_OPTION) {
                directoryService.deleteRate(directoryService.getRateList().get(table.convertRowIndexToModel(table.getSelectedRow())));
                tableModel.fireTableDataChanged();
                directoryService.recordFileDirectories();
                DirectoryInstance.getInstance().reloadDirectories();
            }
        }

        if (ae.getSource() == buttonAccept) {
            if (table.getSelectedRow() != -1) {
                // With no row selected, rate keeps its value and the window still closes.
                this.rate = directoryService.getRateList().get(table.convertRowIndexToModel(table.getSelectedRow()));
            }
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }


    public Rate getRate() {
        return rate;
    }

    /**
     * Shared by the picker double-click; it leaves rate unchanged when no row is selected.
     */
    private void selectedRate() {
        if (table.getSelectedRow() != -1) {
            rate = directoryService.getRateList().get(table.convertRowIndexToModel(table.getSelectedRow()));
        }
    }
}
