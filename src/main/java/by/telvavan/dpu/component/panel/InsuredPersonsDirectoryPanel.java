/*
 * Shows the organization's insured persons in a filterable table and lets the user add, edit,
 * delete or clear them, and pick one. Add and edit open an InsuredPersonPanel in a ModalDialog and
 * then reload the whole list from InsuredPersonRepository. Delete and clear remove from the
 * repository and from the model's list in place. Accepting a row, by button or double click,
 * stores it in a field and disposes the enclosing window, after which the caller reads it through
 * getInsuredPerson. The selection listener enables edit, delete and accept whenever a row is
 * selected and disables them otherwise.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.model.InsuredPersonTableModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.database.repository.InsuredPersonRepository;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.ssf.flk.models.InsuredPerson;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель справочника застрахованных лиц.
 */
public class InsuredPersonsDirectoryPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(InsuredPersonsDirectoryPanel.class);

    /**
     * Holds the person picked by change(); it stays null until a row is accepted.
     */
    private InsuredPerson insuredPerson;
    private InsuredPersonRepository insuredPersonRepository;
    private InsuredPersonTableModel insuredPersonTableModel;

    private JButton addBtn;
    private JButton editBtn;
    private JButton deleteBtn;
    private JButton clearBtn;
    private JButton acceptBtn;
    private JScrollPane scrollPane;
    private JTable personTable;
    private JTextField searchTxt;

    public InsuredPersonsDirectoryPanel() {
        this.insuredPersonRepository = new InsuredPersonRepository();
        initComponents();
    }

    private void initComponents() {
        // One column; the search field and the button row keep their minimum height while the
        // table row grows.
        setLayout(new MigLayout("", "[grow]", "[min!][grow][min!]"));

        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        addBtn.setToolTipText("Добавить ЗЛ");
        addBtn.addActionListener(ae -> actionEvent(ae));

        clearBtn = new JButton("Очистить", DpuIcon.BROOM_16);
        clearBtn.setToolTipText("Удалить все ЗЛ текущей организации!");
        // Clearing asks for confirmation naming the current organization, then deletes every
        // person through the repository and empties the model's list in place instead of reloading
        // it.
        clearBtn.addActionListener(o -> {
            int reply = DpuDialog.delete("Удалить всех ЗЛ " +
                    CurrentOrganizationService.getInstance().getCurrentOrganization().getName() + "?");
            if (reply == JOptionPane.YES_OPTION) {
                insuredPersonRepository.deleteAllPersons();
                insuredPersonTableModel.getInsuredPersonList().clear();
                insuredPersonTableModel.fireTableDataChanged();
            }
        });

        // The model is built from the repository list once here; add and edit later replace it
        // with a freshly loaded list.
        insuredPersonTableModel = new InsuredPersonTableModel(insuredPersonRepository.getInsuredPersonList());
        acceptBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
        // Starts disabled and is switched by the selection listener below.
        acceptBtn.setEnabled(false);
        acceptBtn.addActionListener(o -> change());

        scrollPane = new JScrollPane();
        // Overriding createDefaultTableHeader gives the table a GroupableTableHeader over its own
        // column model.
        personTable = new JTable() {
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        personTable.setShowHorizontalLines(true);
        personTable.setShowVerticalLines(true);
        personTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click accepts the clicked row, the same as the accept button.
                if (e.getClickCount() == 2) {
                    change();
                }
            }
        });
        personTable.setModel(insuredPersonTableModel);

        // RowFilterUtil supplies the search field bound to this table. Because filtering can hide
        // or reorder rows, view indexes are converted to model indexes before the list is read.
        searchTxt = RowFilterUtil.createRowFilter(personTable, true);

        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.setToolTipText("Удалить выбранную запись");
        deleteBtn.addActionListener(ae -> actionEvent(ae));
        scrollPane.setViewportView(personTable);
        // The lambda reads editBtn, which is assigned further down in this method. It runs only
        // when the selection changes, after construction has finished.
        personTable.getSelectionModel().addListSelectionListener(o -> {
            acceptBtn.setEnabled(personTable.getSelectedRow() != -1);
            editBtn.setEnabled(personTable.getSelectedRow() != -1);
            deleteBtn.setEnabled(personTable.getSelectedRow() != -1);
        });

        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        editBtn.setEnabled(false);
        editBtn.addActionListener(ae -> actionEvent(ae));
        add(searchTxt, "growx, wrap");
        add(scrollPane, "growx, growy, wrap");

        JPanel panelButton = new JPanel();
        panelButton.setLayout(new MigLayout("", "[][][][][grow]"));

        panelButton.add(addBtn, "");
        panelButton.add(editBtn, "");
        panelButton.add(deleteBtn, "");
        panelButton.add(clearBtn, "");
        panelButton.add(acceptBtn, "right");

        add(panelButton, "left, growx");
    }

    /**
     * Возвращает выбранного застрахованного лица.
     *
     * @return застрахованное лицо
     */
    public InsuredPerson getInsuredPerson() {
        return insuredPerson;
    }

    /**
     * Add, edit and delete share this handler, which picks the action by comparing the event
     * source with each button field.
     */
    private void actionEvent(ActionEvent ae) {
        if (ae.getSource() == addBtn) {
            log.trace("{}", addBtn);
            InsuredPersonPanel insuredPersonPanel = new InsuredPersonPanel(new InsuredPerson());
            new ModalDialog("Добавление ЗЛ", insuredPersonPanel);

            // The list is reloaded after the dialog call whether or not the user saved, so the
            // table shows whatever the repository then holds.
            try {
                insuredPersonTableModel.setInsuredPersonList(insuredPersonRepository.getInsuredPersonList());
                insuredPersonTableModel.fireTableDataChanged();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Возникла ошибка при получении справочника ЗЛ", e);
            }
        }

        if (ae.getSource() == editBtn) {
            log.trace("{}", editBtn);
            // Edit passes the model's own object to the panel, so the form writes into that object
            // before the list is replaced by the reload.
            if (personTable.getSelectedRow() != -1) {
                InsuredPersonPanel insuredPersonPanel = new InsuredPersonPanel(
                        insuredPersonTableModel.getInsuredPersonList()
                                .get(personTable.convertRowIndexToModel(personTable.getSelectedRow())));
                new ModalDialog("Редактирование ЗЛ", insuredPersonPanel);

                try {
                    insuredPersonTableModel.setInsuredPersonList(insuredPersonRepository.getInsuredPersonList());
                    insuredPersonTableModel.fireTableDataChanged();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    DpuDialog.error("Возникла ошибка при получении справочника ЗЛ", e);
                }
            }
        }

        if (ae.getSource() == deleteBtn) {
            if (personTable.getSelectedRow() != -1) {
                int reply = DpuDialog.delete("Запись будет удалена!");
                if (reply == JOptionPane.YES_OPTION) {
                    // The selected view row is mapped to a model index. For example, with a filter
                    // showing only model rows 3 and 8, view row 1 is model row 8. The person is
                    // removed from the repository and then from the in-memory list, without a
                    // reload.
                    InsuredPerson insuredPerson = insuredPersonTableModel.getInsuredPersonList()
                            .get(personTable.convertRowIndexToModel(personTable.getSelectedRow()));
                    insuredPersonRepository.deletePerson(insuredPerson);
                    insuredPersonTableModel.getInsuredPersonList().remove(insuredPerson);
                    insuredPersonTableModel.fireTableDataChanged();
                }
            }
        }
    }

    private void change() {
        // With no row selected the field keeps its previous value, and the window is still
        // disposed.
        if (personTable.getSelectedRow() >= 0) {
            insuredPerson = insuredPersonTableModel.getInsuredPersonList()
                    .get(personTable.convertRowIndexToModel(personTable.getSelectedRow()));
        }
        SwingUtilities.getWindowAncestor(this).dispose();
    }
}
