/*
 * A Swing panel that lists a package's records that have validation errors and shows the chosen
 * record's messages below the table. The constructor stores the package, the map of results and
 * the move service, then builds the whole view in initComponents. The table model is built from
 * the same map and package. The selection listener and doAction both read hidden model column 0 as
 * the key into validationResult. From the selected row the user can open a type-specific edit
 * dialog or move records to another package, after which the model's map is pruned and the model
 * reloaded.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.pu1.PU1Panel;
import by.telvavan.dpu.component.panel.pu2.PU2Panel;
import by.telvavan.dpu.component.panel.pu3.PU3LargeDialogPanel;
import by.telvavan.dpu.component.panel.zu1.Zu1Panel;
import by.telvavan.dpu.component.table.model.ValidationResultTableModel;
import by.telvavan.dpu.component.table.util.SelectAllHeader;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.component.util.IncorrectPuService;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;
import by.telvavan.ssf.flk.models.pack.zu1.Zu1;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationResultPanel<T extends AbstractPu> extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(ValidationResultPanel.class);
    private static final String ERROR_DELIMITER = "\n";
    private JButton editBtn;
    private JButton transferBtn;
    private JButton closeBtn;
    private JCheckBox hideQuarterMismatch;
    private JTextArea errorDataTxt;
    private JTable errorTable;

    private final AbstractPackage<T> abstractPackage;
    /**
     * Keyed by record id, since doAction passes pu.getId() to get, while getErrorText uses the
     * model's column 0 value as the key.
     */
    private final Map<Object, Set<ValidationResult>> validationResult;
    private final IncorrectPuService<T> incorrectPuService;
    private ValidationResultTableModel<ValidationResult, T> validationResultTableModel;

    public ValidationResultPanel(AbstractPackage<T> abstractPackage,
                                 Map<Object, Set<ValidationResult>> validationResult,
                                 IncorrectPuService<T> incorrectPuService) {

        this.incorrectPuService = incorrectPuService;
        this.validationResult = validationResult;
        this.abstractPackage = abstractPackage;
        initComponents();
    }

    /**
     * The model must exist before the sorter and column setup that read its column count. The
     * selection listener is registered before row 0 is selected, so the text area is filled on
     * first display.
     */
    private void initComponents() {

        hideQuarterMismatch = new JCheckBox("Скрыть ошибку несоответствия кварталов", false);
        hideQuarterMismatch.addActionListener(this::doAction);

        transferBtn = new JButton("Перенести данные", new FlatSVGIcon("icons/arrow-reverse.svg", 0.16F));
        transferBtn.setToolTipText("переместить в другую пачку");
        // Both action buttons are hidden when there is no package or its type is THIRD_EXP_PU, so
        // the edit and transfer branches of doAction, which dereference abstractPackage, cannot be
        // reached from them.
        transferBtn.setVisible(abstractPackage != null &&
                !abstractPackage.getPackageType().equals(PackageType.THIRD_EXP_PU));
        transferBtn.addActionListener(this::doAction);

        editBtn = new JButton("Редактировать", DpuIcon.EDIT_16);
        editBtn.setVisible(abstractPackage != null && abstractPackage.getPackageType() != PackageType.THIRD_EXP_PU);
        editBtn.addActionListener(this::doAction);

        closeBtn = new JButton("Закрыть", DpuIcon.ACCEPT_16);
        // Disposes whatever window contains this panel, so the panel must already be placed in a
        // window when clicked.
        closeBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        errorDataTxt = new JTextArea();
        errorDataTxt.setEditable(false);
        errorDataTxt.setLineWrap(true);
        errorDataTxt.setWrapStyleWord(true);

        validationResultTableModel = new ValidationResultTableModel<>(validationResult, abstractPackage);

        // Builds the header from the table's own column model so column headers can be grouped.
        errorTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        errorTable.setModel(validationResultTableModel);
        errorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting is off for THIRD_EXP_PU packages. Otherwise null cells sort first, and for
        // example "А-12" and "Б-3" compare as "А" against "Б". Column 1 cannot be sorted.
        if (abstractPackage == null || abstractPackage.getPackageType() != PackageType.THIRD_EXP_PU) {
            TableRowSorter<TableModel> puTableSorter = new TableRowSorter<>(errorTable.getModel());
            // the last column is compared by its Cyrillic capital letters only
            puTableSorter.setComparator(errorTable.getColumnCount() - 1, (String o1, String o2) -> o1 == null ? (o2 == null ? 0 : -1) : (o2 == null ? 1 : o1.replaceAll("[^А-ЯЁ]", "").compareTo(o2.replaceAll("[^А-ЯЁ]", ""))));
            puTableSorter.setSortable(1, false);
            errorTable.setRowSorter(puTableSorter);
        }

        // removeColumn hides a column from the view only, so column 0 stays in the model and is
        // read through getModel() as the record key. Without a package, removing index 0 twice
        // hides model columns 0 and 1.
        if (abstractPackage != null) {
            TableColumn column = errorTable.getColumnModel().getColumn(1);
            column.setMaxWidth(30);
            // The narrow column 1 gets a select-all header; doAction's transfer reads the
            // per-record selected flags.
            column.setHeaderRenderer(new SelectAllHeader(errorTable, 1));
            errorTable.removeColumn(errorTable.getColumnModel().getColumn(0));
        } else {
            errorTable.removeColumn(errorTable.getColumnModel().getColumn(0));
            errorTable.removeColumn(errorTable.getColumnModel().getColumn(0));
        }

        errorTable.getSelectionModel().addListSelectionListener(event -> {
            // Waits for the final selection event, and converts the view row to a model row
            // because the sorter may reorder rows.
            if ((errorTable.getSelectedRow() > -1) && !event.getValueIsAdjusting()) {
                errorDataTxt.setText(getErrorText(errorTable.getModel().getValueAt(errorTable.convertRowIndexToModel(errorTable.getSelectedRow()), 0), hideQuarterMismatch.isSelected()));
                errorDataTxt.setCaretPosition(0);
            }
        });
        // Selecting the first row triggers the listener above, so the first record's errors show
        // immediately.
        errorTable.setRowSelectionInterval(0, 0);

        JScrollPane errorScrollPane = new JScrollPane();
        errorScrollPane.setViewportView(errorTable);

        JScrollPane jScrollPane2 = new JScrollPane();
        jScrollPane2.setViewportView(errorDataTxt);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, errorScrollPane, jScrollPane2);
        // The table gets a quarter of extra height and the message area three quarters.
        splitPane.setResizeWeight(0.25);

        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        // Starts the split pane at half the screen in each dimension, for example 960 by 540 on a
        // 1920 by 1080 screen.
        splitPane.setPreferredSize(new Dimension(screenWidth / 2, screenHeight / 2));

        // One growing column. The split pane's row grows and the button row stays at its minimum
        // height.
        setLayout(new MigLayout("", "[grow]", "[grow][min!]"));
        add(splitPane, "grow,span");
        // The quarter-mismatch checkbox is offered only for THIRD_PU packages.
        if (abstractPackage != null
                && abstractPackage.getPackageType().equals(PackageType.THIRD_PU)) {
            add(hideQuarterMismatch, "span");
        }
        // Edit and transfer share one cell on the left, and close is pushed to the right edge.
        add(editBtn, "split 2");
        add(transferBtn, "");
        add(closeBtn, "right");
    }

    /**
     * Returns null when the key has no results. Otherwise it drops the quarter-mismatch message if
     * asked, sorts by message, prefixes each with "- " and removes repeats. For example, results
     * with messages B, A and B give "- A" and "- B" on two lines.
     */
    private String getErrorText(Object key, boolean hideQuarterMismatch) {
        Set<ValidationResult> errorsInDoc = validationResult.get(key);
        return errorsInDoc != null ?
                errorsInDoc.stream()
                        .filter(error -> !(hideQuarterMismatch & error.getDetailMessage().equals(by.telvavan.ssf.flk.Error.ERR_3161.getMsg())))
                        .sorted(Comparator.comparing(ValidationResult::getDetailMessage))
                        .map(ValidationResult::getDetailMessage)
                        .map(detailMessage -> "- " + detailMessage)
                        .distinct()
                        .collect(Collectors.joining(ERROR_DELIMITER))
                : null;
    }

    /**
     * Shared handler for the checkbox and the edit and transfer buttons. Each branch checks the
     * event source.
     */
    private void doAction(ActionEvent event) {
        log.trace("doAction: {}", event.getActionCommand());

        // Re-renders the current record's messages so that toggling the checkbox takes effect
        // without reselecting a row.
        if (event.getSource() == hideQuarterMismatch && errorTable.getSelectedRow() != -1) {
            errorDataTxt.setText(getErrorText(errorTable.getModel().getValueAt(errorTable.convertRowIndexToModel(errorTable.getSelectedRow()), 0), hideQuarterMismatch.isSelected()));
            errorDataTxt.setCaretPosition(0);
        }

        if (event.getSource() == editBtn && errorTable.getSelectedRow() != -1) {
            // The hidden key is parsed as an int and matched to the record id's intValue. A key
            // that matches no record ends the action.
            T pu = abstractPackage.getData().stream()
                    .filter(t -> Integer.parseInt(errorTable.getModel()
                            .getValueAt(errorTable.convertRowIndexToModel(errorTable.getSelectedRow()), 0)
                            .toString()) == t.getId().intValue())
                    .findFirst().orElse(null);

            if (pu == null)
                return;

            // Opens a dialog matched to the package type, passing the record's own results to most
            // panels. Other package types do nothing. The casts rely on the package holding
            // records of that type.
            if (PackageType.FIRST_PU.equals(abstractPackage.getPackageType())) {
                PU1 pu1 = (PU1) pu;
                new ModalDialog("Анкета застрахованного лица ПУ-1",
                        new PU1Panel(pu1, validationResult.get(pu.getId()), (AbstractPackage<PU1>) abstractPackage)
                );
            } else if (PackageType.SECOND_PU.equals(abstractPackage.getPackageType())) {
                new ModalDialog("Сведения о приёме и увольнении ПУ-2",
                        new PU2Panel((PU2) pu, false, (AbstractPackage<PU2>) abstractPackage, validationResult.get(pu.getId()))
                );
            } else if (PackageType.THIRD_PU.equals(abstractPackage.getPackageType())) {
                log.trace("new PU3LargeDialogPanel");
                new ModalDialog("Индивидуальные сведения ПУ-3",
                        new PU3LargeDialogPanel((PU3) pu, (AbstractPackage<PU3>) abstractPackage, validationResult.get(pu.getId())), false, false);
            } else if (PackageType.ZU1.equals(abstractPackage.getPackageType())) {
                new ModalDialog(PackageType.ZU1.getMsg(),
                        new Zu1Panel((Zu1) pu, (AbstractPackage<Zu1>) abstractPackage)
                );
            }
        }

        if (event.getSource() == transferBtn) {
            // The records moved are those whose selected flag is set and that still have an entry
            // in the model's map.
            List<T> toTransfer = abstractPackage.getData()
                    .stream()
                    .filter(t -> t.getSelected() && validationResultTableModel.getMap().containsKey(t.getId()))
                    .collect(Collectors.toList());
            // When nothing is checked, it falls back to the selected table row, matching ids by
            // equals against the model value without parsing. If that also fails, the empty list
            // is still passed to the service.
            if (toTransfer.size() == 0) {
                if (errorTable.getSelectedRow() == -1)
                    return;
                T selected = abstractPackage.getData()
                        .stream()
                        .filter(t -> t.getId() != null && t.getId().equals(validationResultTableModel.getValueAt(errorTable.convertRowIndexToModel(errorTable.getSelectedRow()), 0)))
                        .findFirst()
                        .orElse(null);
                if (selected != null) {
                    toTransfer = Collections.singletonList(selected);
                }
            }

            // The model is updated only when the service reports success.
            if (incorrectPuService.moveIncorrectToAnotherPack(abstractPackage, toTransfer)) {
                // toTransfer is reassigned above, so an effectively final copy is needed for the
                // lambda.
                List<T> finalToTransfer = toTransfer;
                // Removes the moved records' entries from the model's map so they disappear from
                // the table after the reload below.
                validationResultTableModel.getMap()
                        .entrySet()
                        .removeIf(objectSetEntry -> finalToTransfer.stream()
                                .anyMatch(t -> t.getId().equals(objectSetEntry.getKey())));
                // Clears the shown messages, because they may belong to a record that was just
                // removed.
                errorDataTxt.setText("");
                abstractPackage.setCountData(abstractPackage.getCountData());
                validationResultTableModel.setData(abstractPackage);
            }
        }
    }
}
