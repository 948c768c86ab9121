/*
 * Searches stored packages for insured persons matching a typed text and lets the user open a
 * found record or jump to its package. The search button passes the filtered text to the package
 * repository and loads the results into FindInsuredPersonModel. Selecting a table row enables the
 * two action buttons, which map the selected view row back to a FindPanelResult. Opening a record
 * hands the PU record and its package to the service for its package type. Navigating clears the
 * main window's content pane, installs the matching data panel there and then closes this dialog.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.panel.data.PU1DataPanel;
import by.telvavan.dpu.component.panel.data.PU2DataPanel;
import by.telvavan.dpu.component.panel.data.PU3DataPanel;
import by.telvavan.dpu.component.table.model.FindInsuredPersonModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.GroupableTableHeader;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.database.repository.pack.pu1.PU1Repository;
import by.telvavan.dpu.database.repository.pack.pu2.PU2Repository;
import by.telvavan.dpu.database.repository.pack.pu3.PU3Repository;
import by.telvavan.dpu.exception.DatabaseException;
import by.telvavan.dpu.model.FindPanelResult;
import by.telvavan.dpu.service.PU1Service;
import by.telvavan.dpu.service.PU2Service;
import by.telvavan.dpu.service.PU3Service;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;
import by.telvavan.ssf.flk.models.pack.pu1.PU1;
import by.telvavan.ssf.flk.models.pack.pu2.PU2;
import by.telvavan.ssf.flk.models.pack.pu3.PU3;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindInsuredPersonPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(FindInsuredPersonPanel.class);

    private JButton viewCardBtn, navigatePackBtn, searchBtn;
    private JTable resultTable;
    private JTextField criteriaTxt;

    public FindInsuredPersonPanel() {
        initComponents();
    }

    private void initComponents() {
        FindInsuredPersonModel findInsuredPersonModel = new FindInsuredPersonModel();

        criteriaTxt = new JTextField(25);
        criteriaTxt.putClientProperty("JTextField.placeholderText", "Поиск...");
        criteriaTxt.putClientProperty("JTextField.leadingIcon", new FlatSVGIcon("icons/search.svg", 0.4f));
        criteriaTxt.putClientProperty("JTextField.showClearButton", true);
        // insertString receives the whole inserted string, and the pattern matches exactly one
        // character. Typed characters therefore pass one at a time, while any pasted text longer
        // than one character is rejected completely.
        criteriaTxt.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet attr) throws BadLocationException {
                // Uppercasing first means lowercase letters are accepted and stored as capitals.
                // Digits, space, apostrophe and hyphen are also allowed.
                str = str.toUpperCase();
                if (str.matches("[0-9А-яЁІЎA-Z '-]")) {
                    super.insertString(offs, str, attr);
                }
            }
        });
        // Pressing Enter in the field runs the same handler as the search button.
        criteriaTxt.addActionListener(ae -> searchBtn.doClick());

        searchBtn = new JButton("Поиск", new FlatSVGIcon("icons/search.svg", 0.3f));
        searchBtn.addActionListener(o -> {
            try {
                // An empty criterion leaves the previous results in the table. A failed query also
                // keeps them and reports the error in a dialog.
                if (!criteriaTxt.getText().isEmpty()) {
                    log.trace("push searchBtn, {}", criteriaTxt.getText());
                    // A new repository is created for each search, and the text is passed as
                    // stored, already uppercased by the document above.
                    findInsuredPersonModel.setData(new AbstractPackageRepository<>().findPersonPackages(criteriaTxt.getText()));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DpuDialog.error("Ошибка чтения базы данных", e);
            }
        });

        // JTable calls createDefaultTableHeader from its constructor, so the grouped header is
        // installed before the model is set below.
        resultTable = new JTable() {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new GroupableTableHeader(columnModel);
            }
        };
        resultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The buttons follow the event's first changed index rather than the current selection, so
        // both action handlers check getSelectedRow again before using it. The buttons are
        // assigned below, and the listener reads them only when an event fires.
        resultTable.getSelectionModel().addListSelectionListener(o -> {
            viewCardBtn.setEnabled(o.getFirstIndex() >= 0);
            navigatePackBtn.setEnabled(o.getFirstIndex() >= 0);
        });

        viewCardBtn = new JButton("Просмотр записи", DpuIcon.CUSTOMER_16);
        viewCardBtn.addActionListener(o -> {
            if (resultTable.getSelectedRow() >= 0) {
                // Converting to the model index keeps the lookup correct if the table is sorted,
                // because getData is indexed by model row.
                int row = resultTable.convertRowIndexToModel(resultTable.getSelectedRow());
                FindPanelResult findPanelResult = findInsuredPersonModel.getData().get(row);
                // Each branch loads the PU record by the result's id and its package by the
                // package id, through repositories of the matching type. It also passes whether
                // the package's form date is non-blank. Package types other than these three do
                // nothing.
                switch (findPanelResult.getAbstractPackage().getPackageType()) {
                    case FIRST_PU -> new PU1Service().editPu(new PU1Repository().findById(findPanelResult.getId()),
                            new AbstractPackageRepository<PU1>().findById(findPanelResult.getAbstractPackage().getId()),
                            StringUtils.isNotBlank(findPanelResult.getAbstractPackage().getFormDate()), null);
                    case SECOND_PU -> new PU2Service().editPu(new PU2Repository().findById(findPanelResult.getId()),
                            new AbstractPackageRepository<PU2>().findById(findPanelResult.getAbstractPackage().getId()),
                            StringUtils.isNotBlank(findPanelResult.getAbstractPackage().getFormDate()), null);
                    case THIRD_PU -> new PU3Service().editPu(new PU3Repository().findById(findPanelResult.getId()),
                            new AbstractPackageRepository<PU3>().findById(findPanelResult.getAbstractPackage().getId()),
                            StringUtils.isNotBlank(findPanelResult.getAbstractPackage().getFormDate()), null);
                    default -> {
                    }
                }
            }
        });
        navigatePackBtn = new JButton("Перейти в пачку", DpuIcon.PARCHMENT_16);
        navigatePackBtn.addActionListener(o -> {
            if (resultTable.getSelectedRow() >= 0) {
                int row = resultTable.convertRowIndexToModel(resultTable.getSelectedRow());
                FindPanelResult findPanelResult = findInsuredPersonModel.getData().get(row);
                switch (findPanelResult.getAbstractPackage().getPackageType()) {
                    // clearContentPaneAndLoadPackages runs first as an argument. It clears the main
                    // content pane before the data panel is built.
                    case FIRST_PU -> MainView.changePanel(
                            new PU1DataPanel(clearContentPaneAndLoadPackages(PackageType.FIRST_PU), (AbstractPackage<PU1>) findPanelResult.getAbstractPackage(), findPanelResult.getId()),
                            MainView.getMain().getContentPane());
                    // Building PU2DataPanel can throw IllegalArgumentException after the content
                    // pane has already been cleared. The handler then reruns the current search to
                    // refresh the results and puts a HomePanel into the emptied pane.
                    case SECOND_PU -> {
                        try {
                            MainView.changePanel(new PU2DataPanel(
                                    clearContentPaneAndLoadPackages(PackageType.SECOND_PU),
                                    (AbstractPackage<PU2>) findPanelResult.getAbstractPackage(),
                                    findPanelResult.getId()), MainView.getMain().getContentPane()
                            );
                        } catch (IllegalArgumentException e) {
                            try {
                                findInsuredPersonModel.setData(new AbstractPackageRepository<>().findPersonPackages(criteriaTxt.getText()));
                            } catch (SQLException | DatabaseException throwables) {
                                throwables.printStackTrace();
                            }
                            MainView.changePanel(new HomePanel(), MainView.getMain().getContentPane());
                        }
                    }
                    case THIRD_PU -> MainView.changePanel(new PU3DataPanel(
                            clearContentPaneAndLoadPackages(PackageType.THIRD_PU),
                            (AbstractPackage<PU3>) findPanelResult.getAbstractPackage(),
                            findPanelResult.getId()), MainView.getMain().getContentPane()
                            );
                    default -> {
                    }
                }
                // Once a row was selected, the dialog is closed after every branch, including the
                // fallback and unmatched types.
                SwingUtilities.getWindowAncestor(this).dispose();
            }
        });
        JButton closeBtn = new JButton("Закрыть", DpuIcon.ACCEPT_16);
        closeBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());

        viewCardBtn.setEnabled(false);
        navigatePackBtn.setEnabled(false);

        resultTable.setModel(findInsuredPersonModel);
        JScrollPane jScrollPane1 = new JScrollPane();
        jScrollPane1.setPreferredSize(new Dimension(600, 200));
        jScrollPane1.setViewportView(resultTable);

        setLayout(new MigLayout("", "[grow][]", "[][grow][]"));
        add(criteriaTxt, "growx");
        add(searchBtn, "right,growx,wrap");
        add(jScrollPane1, "span,grow");
        add(viewCardBtn, "split 2");
        add(navigatePackBtn, "");
        add(closeBtn, "right");
    }

    /**
     * Empties the main window's content pane and returns the active organization's packages of the
     * given type for the new data panel. The pane must hold at least one component, because its
     * first child is hidden before removeAll. If reading fails, the error is shown and an empty
     * list is returned, so the data panel is still built but with no packages. T is inferred from
     * the data panel constructor argument.
     */
    private <T extends AbstractPu> List<AbstractPackage<T>> clearContentPaneAndLoadPackages(PackageType packageType) {
        MainView.getMain().getContentPane().getComponents()[0].setVisible(false);
        MainView.getMain().getContentPane().removeAll();
        try {
            return new AbstractPackageRepository<T>().getActiveOrganizationPackages(packageType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Произошла ошибка при чтении пачек", e);
        }
        return new ArrayList<>();
    }
}
