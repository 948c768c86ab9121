/*
 * Lists the installed certificates from JceService in a searchable single-selection table,
 * optionally only those whose UNPF matches the current organization. A selection is made with the
 * button or a double-click, and the certificate's UNP/UNPF is then compared with the package's. On
 * a match a password dialog opens. The enclosing window is closed afterwards in every case.
 * Callers read the outcome through isSelectedCert and getSelectedJceCertWrapper.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.table.util.MultiLineCellRenderer;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.RowFilterUtil;
import by.telvavan.dpu.jce.JceCertWrapper;
import by.telvavan.dpu.jce.JceService;
import by.telvavan.dpu.service.CurrentOrganizationService;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Панель выбора ключа.
 */
public class CertificatePanel extends javax.swing.JPanel {
    private static final Logger log = LoggerFactory.getLogger(CertificatePanel.class);

    private javax.swing.JButton selectBtn;
    private JTable jtable;
    private String packageUNP;
    private String packageUNPF;
    private final List<JceCertWrapper> certsWrapper;
    private JceCertWrapper selectedJceCertWrapper;
    private final boolean initAuth;


    /**
     * Создаёт экземпляр типа {@link CertificatePanel}.
     *
     * @param packageUNP УНП пачки.
     * @param packageUNPF УНПФ пачки.
     * @param initAuth флаг, передаваемый панели ввода пароля.
     */
    public CertificatePanel(String packageUNP, String packageUNPF, boolean initAuth) {
        // This constructor always filters by the current organization; the package numbers are
        // assigned after initComponents, which is enough because they are read only when a
        // certificate is chosen.
        this(true, initAuth);
        this.packageUNP = packageUNP;
        this.packageUNPF = packageUNPF;
    }

    /**
     * Создаёт экземпляр типа {@link CertificatePanel}.
     *
     * @param onlyForCurrentOrg показывать только сертификаты с УНПФ текущей организации.
     * @param initAuth флаг, передаваемый панели ввода пароля.
     */
    public CertificatePanel(boolean onlyForCurrentOrg, boolean initAuth) {
        this.initAuth = initAuth;
        if (onlyForCurrentOrg) {
            // The filter uses case-sensitive equals, while the checks in
            // createConnectionWithPortal ignore case.
            String unpFond = CurrentOrganizationService.getInstance().getCurrentOrganization().getUnpFond();
            certsWrapper = JceService.getInstance().getCertifications().stream()
                    .filter(jceCertWrapper -> unpFond.equals(jceCertWrapper.getUnpf())).collect(Collectors.toList());
        } else {
            certsWrapper = JceService.getInstance().getCertifications();
        }

        initComponents();
    }

    private void initComponents() {
        selectBtn = new JButton("Выбрать", DpuIcon.ACCEPT_16);
        // Stays disabled until a row is selected; the selection listener below toggles it.
        selectBtn.setEnabled(false);
        selectBtn.addActionListener(event -> createConnectionWithPortal());

        jtable = new JTable(createTableModel(certsWrapper));

        jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jtable.setFocusable(false);
        jtable.setShowGrid(true);
        jtable.setIntercellSpacing(new Dimension(1, 1));

        TableColumnModel cmodel = jtable.getColumnModel();
        cmodel.getColumn(0).setCellRenderer(new MultiLineCellRenderer());

        jtable.getSelectionModel().addListSelectionListener(event -> selectBtn.setEnabled(jtable.getSelectedRow() != -1));

        jtable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (jtable.getSelectedRow() != -1 && e.getClickCount() == 2) {
                    createConnectionWithPortal();
                }
            }
        });

        // The search field filters the table rows, so view indices can differ from list indices.
        JTextField searchTxt = RowFilterUtil.createRowFilter(jtable, true);

        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(jtable);

        setLayout(new MigLayout("", "[grow]", "[][grow][min!]"));

        add(searchTxt, "grow,wrap");
        add(jScrollPane, "w :500:,h :200:,grow,wrap");
        add(selectBtn, "center");
    }

    private DefaultTableModel createTableModel(List<JceCertWrapper> certsWrapper) {
        // Rows are read straight from the list, with the row count tied to its size; cells cannot
        // be edited.
        return new DefaultTableModel(new String[]{"Список установленных сертификатов"}, certsWrapper.size()) {
            @Override
            public String getValueAt(int row, int column) {
                return certsWrapper.get(row).toStringFormat();
            }

            @Override
            public int getRowCount() {
                return certsWrapper.size();
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Resolves the selected certificate and compares it with the package numbers. On a mismatch it
     * clears the selection and shows the errors; otherwise it opens the password dialog and keeps
     * the certificate only if that panel reports success.
     */
    private void createConnectionWithPortal() {
        log.trace("push onOkButton");
        // The view row must be converted to a list index because filtering reorders rows; for
        // example, a search may show list row 3 as view row 0.
        selectedJceCertWrapper = certsWrapper.get(jtable.convertRowIndexToModel(jtable.getSelectedRow()));
        log.trace("selectedJceCertWrapper: {}", selectedJceCertWrapper);

        StringBuilder errors = new StringBuilder();
        if (selectedJceCertWrapper != null) {
            // A null package UNP (two-argument constructor) skips this check; the same holds for
            // UNPF below.
            if (packageUNP != null && !packageUNP.equalsIgnoreCase(selectedJceCertWrapper.getUnp())) {
                errors.append(String.format("УНП в сертификате %s не соответствует УНП плательщика %s",
                        selectedJceCertWrapper.getUnp(), packageUNP)).append("\n");
            }

            if (packageUNPF != null && !packageUNPF.equalsIgnoreCase(selectedJceCertWrapper.getUnpf())) {
                errors.append(String.format("УНПФ в сертификате %s не соответствует УНПФ плательщика %s",
                        selectedJceCertWrapper.getUnpf(), packageUNPF));
            }
        }

        if (StringUtils.hasText(errors.toString())) {
            selectedJceCertWrapper = null;
            DpuDialog.error(errors.toString());
        } else {
            CertificatePasswordPanel certificatePasswordPanel = new CertificatePasswordPanel(selectedJceCertWrapper, initAuth);
            new ModalDialog("Пароль к контейнеру", certificatePasswordPanel);
            // The result of the password panel is read right after the dialog is created.
            if (!certificatePasswordPanel.isSuccess()) {
                selectedJceCertWrapper = null;
            }
        }

        // The picker closes on every path, including a mismatch, so the caller must check
        // isSelectedCert.
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    /**
     * Выбрал ли пользователь ключ и пароль к нему.
     *
     * @return флаг, указывающий на то, что пользователь выбрал ключ и пароль к нему.
     */
    public boolean isSelectedCert() {
        // True only when a certificate passed both number checks and its password panel reported
        // success.
        return selectedJceCertWrapper != null;
    }

    public JceCertWrapper getSelectedJceCertWrapper() {
        return selectedJceCertWrapper;
    }
}
