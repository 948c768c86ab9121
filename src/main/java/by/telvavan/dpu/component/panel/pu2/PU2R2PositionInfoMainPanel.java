/*
 * Builds the Swing panel for one PU2R2 record. The top part edits subsection 2.1: the position
 * name, the subdivision name and the part-time code. The lower part lists the record's subsection
 * 2.2 position periods in a table, with add, edit, delete and clean buttons. The constructor
 * derives an 8-character position code, builds the components in init, then fills them from the
 * record in setData. The table is built from the record's position list, and each change to that
 * list is followed by fireTableDataChanged on the table's model. Deletes and the clean action
 * write to the repositories at once, while the three 2.1 values are read back by callers through
 * the public getters.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.NameRanksPanel;
import by.telvavan.dpu.component.panel.directory.OkigDirectoryPanel;
import by.telvavan.dpu.component.panel.directory.SubdivisionNamesPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2PositionInfoTableModel;
import by.telvavan.dpu.component.table.pu2.PU2R2PositionInfoTable;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2PositionRepository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2Repository;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

public class PU2R2PositionInfoMainPanel extends JPanel {

    /**
     * Holds a blank null entry plus three labelled codes, and getPartTimeJobCode returns the whole
     * label text, such as "1 - внешнее совместительство". With the blank entry selected the index
     * is -1, and the getter returns null.
     */
    private JComboBox<String> partTimeJobCode;
    private PU2R2PositionInfoTable pu2R2PositionInfoTable;
    /**
     * May be null or empty; edit narrows it to the subsection 2.2 errors of the selected row.
     */
    private final Set<ValidationResult> errorSet;
    private final PU2R2 pu2R2;
    protected JButton addBtn;
    protected JButton editBtn;
    protected JButton deleteBtn;
    protected JButton cleanBtn;
    private JPanel panelButtons;
    private JPanel panel_2_1;
    private JScrollPane jScrollPane3;
    private JTextArea jTextArea;
    private JTextArea jTextArea2;
    /**
     * When this equals "PACKAGED", the two name areas get no click handlers and stay read-only.
     */
    private final String status;
    private final PositionCodePanel positionCodePanel;
    private final OkigDirectoryPanel okigDirectoryPanel;
    /**
     * Holds the first 8 characters of a full position code, for example "1234-567" from
     * "1234-567-89-0-12", or "" when no usable code exists. The ancestor listener compares it with
     * the directory panel's selection.
     */
    private String positionCode;

    public String getNamePosition() {
        return jTextArea.getText();
    }

    public String getSubdivisionPosition() {
        return jTextArea2.getText();
    }

    public String getPartTimeJobCode() {
        return partTimeJobCode.getItemAt(partTimeJobCode.getSelectedIndex());
    }

    protected PU2R2PositionInfoTable getPu2R2PositionInfoTable() {
        return pu2R2PositionInfoTable;
    }

    protected JTextArea getjTextArea() {
        return jTextArea;
    }

    protected JTextArea getjTextArea2() {
        return jTextArea2;
    }

    protected JComboBox<String> getJComboBox() {
        return partTimeJobCode;
    }

    public PU2R2PositionInfoMainPanel(PU2R2 pu2R2, Set<ValidationResult> errorSet, String status, PositionCodePanel positionCodePanel, OkigDirectoryPanel okigDirectoryPanel) {
        this.positionCodePanel = positionCodePanel;
        this.status = status;
        this.pu2R2 = pu2R2;
        this.errorSet = errorSet;
        this.okigDirectoryPanel = okigDirectoryPanel;
        // The stored code is used only when positionCodePanel has no code and a match is found
        // somewhere in the stored code. Otherwise the matcher runs on "" and is ignored.
        // positionCodePanel is dereferenced here, so it must not be null at construction.
        Pattern p = Pattern.compile("\\d{4}-\\d{3}-\\d{2}-\\d-\\d{2}");
        Matcher matcher = positionCodePanel.getPositionCode() == null ? p.matcher(pu2R2.getPositionCode() != null ? pu2R2.getPositionCode() : "") : p.matcher("");
        positionCode = positionCodePanel.getPositionCode() == null ? (matcher.find() ? pu2R2.getPositionCode().substring(0, 8) : "") :
                positionCodePanel.getPositionCode().substring(0, 8);
        // init must run first, because setData writes into the components that init creates.
        init();
        setData();
    }

    private void setData() {
        jTextArea.setText(pu2R2.getNamePosition());
        jTextArea.setCaretPosition(0);
        jTextArea2.setText(pu2R2.getNameSubdivision());
        // Any code other than "0", "1" or "2" leaves the combo box on its initial selection, which
        // is the blank first entry.
        if (StringUtils.hasText(pu2R2.getPartTimeCode())) {
            switch (pu2R2.getPartTimeCode()) {
                case "0":
                    partTimeJobCode.setSelectedItem("0 - основное место работы");
                    break;
                case "1":
                    partTimeJobCode.setSelectedItem("1 - внешнее совместительство");
                    break;
                case "2":
                    partTimeJobCode.setSelectedItem("2 - внутреннее совместительство");
                    break;
                default:
                    break;
            }
        } else partTimeJobCode.setSelectedItem(null);
    }

    private void init() {
        panel_2_1 = new JPanel(new MigLayout("wrap 2,fill", "[grow]10[grow]"));
        addBtn = new JButton("Добавить", DpuIcon.ADD_16);
        addBtn.setHorizontalAlignment(SwingConstants.LEFT);
        editBtn = new JButton("Редактировать", DpuIcon.FORM_16);
        editBtn.setHorizontalAlignment(SwingConstants.LEFT);
        deleteBtn = new JButton("Удалить", DpuIcon.DELETE_16);
        deleteBtn.setHorizontalAlignment(SwingConstants.LEFT);
        cleanBtn = new JButton("Очистить", DpuIcon.CLEAN_16);
        cleanBtn.setHorizontalAlignment(SwingConstants.LEFT);
        jTextArea = new JTextArea();
        jTextArea.putClientProperty("FlatLaf.style", "font:normal -1");
        jTextArea.setLineWrap(true);
        jTextArea.setWrapStyleWord(true);
        jTextArea.setEditable(false);
        // When the directory panel closes, track the chosen code and clear the position name if the code changed
        okigDirectoryPanel.addAncestorListener(new AncestorListener() {

            @Override
            public void ancestorAdded(AncestorEvent event) {

            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // This fires when the directory panel leaves the visible hierarchy, such as when
                // its dialog closes. If a name is already shown and the selected group-index code
                // differs from positionCode, the name belonged to the old code and is cleared.
                // With no selection the comparison is against positionCode itself, so nothing
                // changes and the selection is never dereferenced.
                if (StringUtils.hasText(jTextArea.getText())) {
                    if (positionCode != null && positionCodePanel != null && positionCodePanel.getPositionCode() != null &&
                            !positionCode.equals(okigDirectoryPanel.getSelected() != null
                                    ? okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode()
                                    : positionCode)) {
                        positionCode = okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode();
                        jTextArea.setText("");
                    }
                } else if (okigDirectoryPanel.getSelected() != null) {
                    positionCode = okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode();
                }
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }

        });
        JScrollPane jScrollPane = new JScrollPane(jTextArea);
        jTextArea2 = new JTextArea();
        jTextArea2.setLineWrap(true);
        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setEditable(false);
        // Click-to-choose behaviour is attached only for records that are not packaged.
        if (status == null || !status.equals("PACKAGED")) {
            jTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            jTextArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The name directory is filtered by the first 8 characters of the current
                    // position code. The choice is read after the ModalDialog call returns.
                    if (positionCodePanel.getPositionCode() != null) {
                        NameRanksPanel nameRanksPanel = new NameRanksPanel(positionCodePanel.getPositionCode() != null ?
                                positionCodePanel.getPositionCode().substring(0, 8) : null);
                        new ModalDialog("Наименование должности, профессии", nameRanksPanel);
                        // An empty choice, such as a closed dialog, keeps the current name.
                        if (StringUtils.hasText(nameRanksPanel.getNameRank())) {
                            jTextArea.setText(nameRanksPanel.getNameRank());
                            jTextArea.setCaretPosition(0);
                        }
                    } else {
                        DpuDialog.showInfoDialog("Внимание", "Для начала заполните \"Код должности служащего (профессии рабочего)\"");
                    }
                }
            });
            jTextArea2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            jTextArea2.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    SubdivisionNamesPanel subdivisionNamesPanel = new SubdivisionNamesPanel();
                    new ModalDialog("Структурные подразделения", subdivisionNamesPanel);
                    if (subdivisionNamesPanel.getSubdivisionName() != null) {
                        // The "no subdivision" entry is stored as the bare code "0", and any other
                        // entry is stored as its full text.
                        jTextArea2.setText(subdivisionNamesPanel.getSubdivisionName().equals("0 - Подразделение отсутствует") ? "0" : subdivisionNamesPanel.getSubdivisionName());
                    }
                }
            });
        }

        JScrollPane jScrollPane2 = new JScrollPane(jTextArea2);
        partTimeJobCode = new JComboBox<>();
        // The null entry lets the field stay empty, which matches a record with no part-time code.
        partTimeJobCode.setModel(new DefaultComboBoxModel<>(new String[]{null, "0 - основное место работы",
                "1 - внешнее совместительство", "2 - внутреннее совместительство"}));

        pu2R2PositionInfoTable = new PU2R2PositionInfoTable(pu2R2.getPu2R2Position());
        pu2R2PositionInfoTable.getColumnModel().getColumn(0).setMinWidth(95);
        jScrollPane3 = new JScrollPane(pu2R2PositionInfoTable);

        panel_2_1.setBorder(BorderFactory.createTitledBorder("Подраздел 2.1"));

        addBtn.addActionListener(e -> {
            // The new position is linked to this record first. It joins the list only if it has an
            // id after the dialog, that is, if it was saved, so a cancelled dialog leaves the list
            // unchanged.
            PU2R2Position pu2R2Position = new PU2R2Position();
            pu2R2Position.setPu2R2Id(pu2R2.getId());
            new ModalDialog("Сведения о периоде работы по должности служащего, профессии рабочего", new PU2R2PositionInfoPanel(pu2R2Position, null));
            if (pu2R2Position.getId() != null) pu2R2.getPu2R2Position().add(pu2R2Position);
            ((PU2R2PositionInfoTableModel) pu2R2PositionInfoTable.getModel()).fireTableDataChanged();
        });

        editBtn.addActionListener(e -> edit());
        pu2R2PositionInfoTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    edit();
                }
            }
        });

        deleteBtn.addActionListener(e -> {
            // Returns without asking when no table row is selected.
            if (pu2R2PositionInfoTable.getSelectedRow() == -1 || pu2R2.getPu2R2Position().size() < pu2R2PositionInfoTable.getSelectedRow()) {
                return;
            }
            // The record is removed from the database and the list only after a YES answer.
            int reply = DpuDialog.delete("Удалить запись ?");
            if (reply == JOptionPane.YES_OPTION) {
                new PU2R2PositionRepository().delete(pu2R2.getPu2R2Position().get(pu2R2PositionInfoTable.getSelectedRow()));
                // The database delete above reads the same index, so it has to run before this
                // removal.
                pu2R2.getPu2R2Position().remove(pu2R2PositionInfoTable.getSelectedRow());
                ((PU2R2PositionInfoTableModel) pu2R2PositionInfoTable.getModel()).fireTableDataChanged();
            }
        });

        cleanBtn.addActionListener(e -> {
            // Deletes everything in both subsections, and the prompt shows how many position
            // records will go.
            int reply = DpuDialog.delete(String.format("Все данные подраздела 2.1 и подраздела 2.2 (%s штук ) будут удалены, продолжить?", pu2R2.getPu2R2Position().size()));
            if (reply == JOptionPane.YES_OPTION) {
                // Clears the visible fields first, then clears the matching record fields and
                // persists them with update.
                partTimeJobCode.setSelectedItem(null);
                jTextArea.setText("");
                jTextArea2.setText("");
                PU2R2Repository pu2R2Repository = new PU2R2Repository();

                pu2R2.setNamePosition("");
                pu2R2.setPartTimeCode(null);
                pu2R2.setNameSubdivision("");

                pu2R2Repository.update(pu2R2);
                PU2R2PositionRepository repository = new PU2R2PositionRepository();

                // Each position is deleted from the database while the list still holds it. The
                // in-memory list is cleared only after that, so clearing first would leave the
                // database rows in place.
                pu2R2.getPu2R2Position().forEach(repository::delete);
                pu2R2.getPu2R2Position().clear();
                ((PU2R2PositionInfoTableModel) pu2R2PositionInfoTable.getModel()).fireTableDataChanged();
            }
        });

        // Add and edit are docked to the top of the button column, and clean and delete to the
        // bottom.
        panelButtons = new JPanel(new MigLayout("filly"));
        panelButtons.setBorder(BorderFactory.createTitledBorder(""));

        panelButtons.add(addBtn, "dock north,gap 4 4 5 4");
        panelButtons.add(editBtn, "dock north,gap 4 4 5 4");
        panelButtons.add(cleanBtn, "dock south,gap 4 4 5 4");
        panelButtons.add(deleteBtn, "dock south,gap 4 4 5 4");

        panel_2_1.add(new JLabel("<html>Наименование должности, профессии:</html>"), "");
        panel_2_1.add(jScrollPane, "h 24::,grow");
        panel_2_1.add(new JLabel("<html>Наименование структурного подразделения:</html>"), "");
        panel_2_1.add(jScrollPane2, "h 24::,grow");
        panel_2_1.add(new JLabel("<html>Код работы по совместительству:</html>"), "");
        panel_2_1.add(partTimeJobCode, "growx");
        // Two columns: the 2.1 block and the 2.2 label span both, then the button column sits
        // beside the growing table.
        setLayout(new MigLayout("fill", "[][grow]"));
        add(panel_2_1, "grow,span");
        add(new JLabel("Подраздел 2.2"), "span");
        add(panelButtons, "growy");
        add(jScrollPane3, "grow");
    }

    private void edit() {
        // Same selection guard as the delete button; edit can be triggered by the button or by a
        // double-click.
        if (pu2R2PositionInfoTable.getSelectedRow() == -1 || pu2R2.getPu2R2Position().size() < pu2R2PositionInfoTable.getSelectedRow()) {
            return;
        }
        Set<ValidationResult> positionOrderErrorSet = null;
        // Keeps only errors whose code name starts with "PU2_S2_2" and whose index equals the
        // selected row. When the error set is null or empty, null is passed to the edit panel.
        if (CollectionUtils.isNotEmpty(errorSet)) {
            positionOrderErrorSet = errorSet.stream().filter(secondPuValidationResult -> secondPuValidationResult.getError().name()
                    .startsWith("PU2_S2_2") && secondPuValidationResult.getIdx() == pu2R2PositionInfoTable.getSelectedRow()).collect(Collectors.toSet());
        }
        // The selected list element is edited in place, so only a table refresh is needed
        // afterwards and the list itself is not changed.
        new ModalDialog("Подраздел 2.2 Сведения о периоде работы по профессии (должности)",
                new PU2R2PositionInfoPanel(pu2R2.getPu2R2Position().get(pu2R2PositionInfoTable.getSelectedRow()), positionOrderErrorSet));

        ((PU2R2PositionInfoTableModel) pu2R2PositionInfoTable.getModel()).fireTableDataChanged();
    }
}
