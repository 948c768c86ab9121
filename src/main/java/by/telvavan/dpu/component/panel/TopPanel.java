/*
 * Builds a header panel for a package view. It holds labels for portal status, package type,
 * package name and alias, a clickable "view protocol" link, and a FindPanel supplied from outside,
 * all arranged in two rows and three columns with GroupLayout. The constructor first creates the
 * labels and then builds the layout from them. updateLbs later fills in texts, icons and
 * visibility from an AbstractPackage. Clicking the protocol link asks the ControlPanelService for
 * the ticket.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.service.ControlPanelService;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalStatus;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPanel<T extends AbstractPu> extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(TopPanel.class);


    private JLabel portalStatusLbl;
    private JLabel viewProtocolLbl;
    private JLabel packageTypeLbl;
    private JLabel packageAliasLbl;

    /**
     * One shared green foreground colour is used for the status, link, name and alias labels.
     */
    private static final Color color = new Color(25, 166, 115);

    private final FindPanel findPanel;
    private final ControlPanelService<T> controlPanelService;

    public TopPanel(FindPanel findPanel, ControlPanelService<T> controlPanelService) {
        this.findPanel = findPanel;
        this.controlPanelService = controlPanelService;
        initComponents();
    }

    private void initComponents() {
        // The label fields must be created before the layout builders run, because those builders
        // read the fields directly.
        initPackageTypeLbl();
        JLabel packageNameLbl = initPackageNameLbl();
        initPackageAliasLbl();
        initPortalStatusLbl();
        initViewProtocolLbl();

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(getHorizontalGroup(packageNameLbl, layout));
        layout.setVerticalGroup(getVerticalGroup(packageNameLbl, layout));

        // A mouse listener is used because a JLabel fires no action events. The link can only be
        // clicked while updateLbs keeps it visible.
        viewProtocolLbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                log.trace("push viewProtocolLbl");
                controlPanelService.getTicket();
            }
        });
    }

    /**
     * Vertically there are two rows. The first holds status, type and name on a shared baseline;
     * the second holds the protocol link and alias on a shared baseline, with the find panel
     * beside them.
     */
    private GroupLayout.ParallelGroup getVerticalGroup(JLabel packageNameLbl, GroupLayout layout) {
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(getRows(packageNameLbl, layout));
    }

    private GroupLayout.SequentialGroup getRows(JLabel packageNameLbl, GroupLayout layout) {
        return layout.createSequentialGroup().addContainerGap()
                .addGroup(getFirstRow(packageNameLbl, layout))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(getSecondRow(layout));
    }

    private GroupLayout.ParallelGroup getFirstRow(JLabel packageNameLbl, GroupLayout layout) {
        return layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(portalStatusLbl)
                .addComponent(packageTypeLbl)
                .addComponent(packageNameLbl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
    }

    private GroupLayout.ParallelGroup getSecondRow(GroupLayout layout) {
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(viewProtocolLbl)
                        .addComponent(packageAliasLbl))
                .addComponent(findPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE);
    }

    private GroupLayout.ParallelGroup getHorizontalGroup(JLabel packageNameLbl, GroupLayout layout) {
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                getColumns(packageNameLbl, layout));
    }

    /**
     * Horizontally there are three columns, each 18 px apart: status over protocol link, type over
     * find panel, and name over alias, with container gaps at both ends.
     */
    private GroupLayout.SequentialGroup getColumns(JLabel packageNameLbl, GroupLayout layout) {
        return layout.createSequentialGroup().addContainerGap()
                .addGroup(getStatusColumn(layout))
                .addGap(18, 18, 18)
                .addGroup(getTypeColumn(layout))
                .addGap(18, 18, 18)
                .addGroup(getNameColumn(packageNameLbl, layout))
                .addContainerGap();
    }

    private GroupLayout.ParallelGroup getStatusColumn(GroupLayout layout) {
        // The group is not resizable, and both labels may stretch to Short.MAX_VALUE, so each
        // fills the column's width instead of keeping its own.
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(portalStatusLbl, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(viewProtocolLbl, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
    }

    private GroupLayout.ParallelGroup getNameColumn(JLabel packageNameLbl, GroupLayout layout) {
        // Both labels hug the column's trailing edge, and the alias keeps a fixed width of 283 px.
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(packageNameLbl, GroupLayout.Alignment.TRAILING)
                .addComponent(packageAliasLbl, GroupLayout.Alignment.TRAILING,
                        GroupLayout.PREFERRED_SIZE, 283, GroupLayout.PREFERRED_SIZE);
    }

    private GroupLayout.ParallelGroup getTypeColumn(GroupLayout layout) {
        // The type label prefers 219 px but may grow, and the find panel stretches to the same
        // column width.
        return layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(findPanel, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(packageTypeLbl, GroupLayout.DEFAULT_SIZE,
                        219, Short.MAX_VALUE);
    }


    /**
     * The link stays hidden until updateLbs finds a portal status, and the hand cursor marks it as
     * clickable.
     */
    private void initViewProtocolLbl() {
        viewProtocolLbl = new JLabel();
        viewProtocolLbl.setVisible(false);
        viewProtocolLbl.setForeground(color);
        viewProtocolLbl.setHorizontalAlignment(SwingConstants.LEFT);
        viewProtocolLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        viewProtocolLbl.setText("Просмотр протокола");
    }

    private void initPortalStatusLbl() {
        portalStatusLbl = new JLabel();
        portalStatusLbl.setForeground(color);
    }

    private void initPackageAliasLbl() {
        packageAliasLbl = new JLabel();
        packageAliasLbl.setForeground(color);
        packageAliasLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    private JLabel initPackageNameLbl() {
        JLabel packageNameLbl = new JLabel();
        packageNameLbl.setForeground(color);
        return packageNameLbl;
    }

    private void initPackageTypeLbl() {
        packageTypeLbl = new JLabel();
        packageTypeLbl.setHorizontalAlignment(SwingConstants.CENTER);
    }


    /**
     * A null package leaves every label as it was. The find panel is hidden only for THIRD_EXP_PU
     * packages.
     */
    public void updateLbs(AbstractPackage<T> abstractPackage) {
        if (abstractPackage == null) {
            return;
        }
        findPanel.setVisible(abstractPackage.getPackageType() != PackageType.THIRD_EXP_PU);
        packageAliasLbl.setText(abstractPackage.getAlias());
        packageTypeLbl.setText(getText(abstractPackage));

        // Both the NULL constant and a Java null count as having no status. In that case the link
        // and the status label are hidden, and the status text and icon are cleared.
        if (PortalStatus.NULL != abstractPackage.getPortalStatus() && abstractPackage.getPortalStatus() != null) {
            viewProtocolLbl.setVisible(true);

            portalStatusLbl.setVisible(true);
            portalStatusLbl.setText(abstractPackage.getPortalStatus().getName());
            setIconProtocolLbl(abstractPackage);
        } else {
            viewProtocolLbl.setVisible(false);
            portalStatusLbl.setVisible(false);
            portalStatusLbl.setText("");
            portalStatusLbl.setIcon(null);
        }
    }

    private void setIconProtocolLbl(AbstractPackage<T> abstractPackage) {
        // The status code is a string, so a non-numeric code makes Integer.parseInt throw a
        // NumberFormatException here.
        int code = Integer.parseInt(abstractPackage.getPortalStatus().getCode());

        // Code 8 gives a green icon, codes 4, 5, 7 and 9 give a red one, and every other code
        // gives a black one.
        if (code == 8) {
            viewProtocolLbl.setIcon(DpuIcon.MAIL_GREEN_16);
        } else if (code == 9 || code == 7 || code == 5 || code == 4) {
            viewProtocolLbl.setIcon(DpuIcon.MAIL_RED_16);
        } else {
            viewProtocolLbl.setIcon(DpuIcon.MAIL_BLACK_16);
        }
    }

    private String getText(AbstractPackage<T> abstractPackage) {
        // ZU1 shows the bare type message. Any other type becomes "<msg> <subtype> 3 квартал
        // <year> г." for quarter 3. With a null subtype this leaves two spaces after msg.
        String msg = abstractPackage.getPackageType().getMsg();
        if (PackageType.ZU1.equals(abstractPackage.getPackageType())) {
            return msg;
        } else {
            return msg + " " + addPackageSubType(abstractPackage) + " " + addQuarter(abstractPackage) + abstractPackage.getYear() + " г.";
        }
    }

    private Object addQuarter(AbstractPackage<T> abstractPackage) {
        // The result is a String despite the Object return type. Its trailing space separates the
        // quarter from the year, and for THIRD_EXP_PU it returns "" so only the year follows.
        return abstractPackage.getPackageType() != PackageType.THIRD_EXP_PU ? abstractPackage.getQuarter() + " квартал " : "";
    }

    private String addPackageSubType(AbstractPackage<T> abstractPackage) {
        // A missing subtype contributes an empty string rather than "null".
        return abstractPackage.getPackageSubtype() != null ? abstractPackage.getPackageSubtype().getName() : "";
    }
}
