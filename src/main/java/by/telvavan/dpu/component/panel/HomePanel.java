/*
 * Builds the application's home screen. It paints a decorative frame of background images and
 * centres a grid of form buttons whose layout depends on whether an organization is already
 * selected and on that organization's flags. One shared mouse adapter highlights buttons on hover.
 * On click it passes through a fixed chain of gates: database connection, logged-in user, then
 * selected organization. After the gates it either swaps the main content for a role-checked data
 * panel filled with active packages, or opens a dialog listing sent portal documents.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.Messages;
import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.data.PU1DataPanel;
import by.telvavan.dpu.component.panel.data.PU2DataPanel;
import by.telvavan.dpu.component.panel.data.PU3DataPanel;
import by.telvavan.dpu.component.panel.data.PZDataPanel;
import by.telvavan.dpu.component.panel.data.Zu1DataPanel;
import by.telvavan.dpu.component.panel.user.LoginPanel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.database.DataSource;
import by.telvavan.dpu.database.repository.pack.AbstractPackageRepository;
import by.telvavan.dpu.icon.IconDpuSVG;
import by.telvavan.dpu.icon.IconName;
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unused"})
public class HomePanel extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(HomePanel.class);

    // These images are filled in by paintComponent, which reads them from the classpath on every
    // repaint.
    private Image topPanelImg;
    private Image sidePanelImg;
    private Image bottomPanelImg;
    private Image logoImg;

    // Scale factor passed to IconDpuSVG.icon for the form buttons; the payer button uses 0.5 -
    // 0.4, roughly 0.1.
    private static float sizeIconDefault = 0.5f;

    // Hover text colour; it matches the border colour in the button style below.
    private Color colorLineBorder = Color.decode("#12968c");
    // All button fields except btnPayers stay null when no organization is selected at
    // construction; the click handler compares with equals on the event source, so null fields
    // simply never match.
    private JButton btnPayers;
    private JButton btnPu2;
    private JButton btnZu1;
    private JButton btnPu1;
    private JButton btnPu3;
    private JButton btnPzPu3;
    private JButton btnPps;
    private JButton btnPu6;
    private JButton btn4Fond;

    // FlatLaf style string shared by every button; the payer and PPS buttons append a second
    // margin entry to it to get different padding.
    private static String DEFAULT_STYLE_FOR_BOTTON =
        "margin:4,10,4,10;"
            + "arc:10;"
            + "borderWidth:2;"
            + "font:bold +2;"
            + "background:null;"
            + "[light]borderColor:#12968c;"
            + "[dark]borderColor:#12968c;"
            + "[light]hoverBorderColor:#12968c;"
            + "[dark]hoverBorderColor:#12968c;";


    /**
     * Creates new form HomePanel
     */
    public HomePanel(boolean showButtons) {
        // With showButtons false the current organization is never looked up, so only the payer
        // button is laid out even when an organization is selected.
        initComponents(showButtons);
    }

    /**
     * Creates new form HomePanel
     */
    public HomePanel() {
        initComponents(true);
    }

    private void initComponents(boolean showButtons) {

        // Centres the single inner panel so the painted frame stays visible around it.
        setLayout(new MigLayout("al center center"));

        HomeMouseAdapter mouseAdapter = new HomeMouseAdapter();
        Organization org = null;
        if (showButtons) {
            org = CurrentOrganizationService.getInstance().getCurrentOrganization();
        }

        // Inner grid with 70px column gaps and 20px row gaps; hidemode 1 gives invisible buttons
        // zero size instead of removing their cells.
        JPanel panel = new JPanel(new MigLayout("hidemode 1", "[]70[]70[]", "[][]20[]20[]"));

        btnPayers = crateJButton(Messages.getString("label.payer"), Messages.getString("label.payerToolTip"), IconDpuSVG.icon(IconName.FACTORY, sizeIconDefault - 0.4f), mouseAdapter);
        btnPayers.putClientProperty("FlatLaf.style", DEFAULT_STYLE_FOR_BOTTON + "margin:4,300,4,300;");
        // With no organization, the payer button alone fills the first row.
        if (org == null) {
            panel.add(btnPayers, "growx,span");
        } else {
            btnPu1 = crateJButton("Форма ПУ-1", Messages.getString("pu1LblToolTip"), IconDpuSVG.icon(IconName.PU1, sizeIconDefault), mouseAdapter);
            btnPu2 = crateJButton("Форма ПУ-2", Messages.getString("pu2LblToolTip"), IconDpuSVG.icon(IconName.PU2, sizeIconDefault), mouseAdapter);
            btnPu3 = crateJButton("Форма ПУ-3", Messages.getString("pu3LblToolTip"), IconDpuSVG.icon(IconName.PU3, sizeIconDefault), mouseAdapter);

            btnZu1 = crateJButton(Messages.getString("zu1Lbl"), Messages.getString("zu1LblToolTip"), IconDpuSVG.icon(IconName.ZU1, sizeIconDefault), mouseAdapter);
            btnPzPu3 = crateJButton(Messages.getString("pzPu3Lbl"), Messages.getString("pzPu3LblToolTip"), IconDpuSVG.icon(IconName.PZPU3, sizeIconDefault), mouseAdapter);
            btn4Fond = crateJButton(Messages.getString("fond4Lbl"), Messages.getString("fond4LblToolTip"), IconDpuSVG.icon(IconName.REPORT, sizeIconDefault), mouseAdapter);

            btnPu6 = crateJButton(Messages.getString("pu6Lbl"), Messages.getString("pu6LblToolTip"), IconDpuSVG.icon(IconName.PU6, sizeIconDefault), mouseAdapter);
            btnPps = crateJButton(Messages.getString("ppsLbl"), Messages.getString("ppsLblToolTip"), IconDpuSVG.icon(IconName.PPS, sizeIconDefault), mouseAdapter);
            btnPps.putClientProperty("FlatLaf.style", DEFAULT_STYLE_FOR_BOTTON + "margin:4,2,4,2;");

            // Resulting grid: row one holds PU-1, ZU-1 (spanning two rows) and PU-3; row two holds
            // PU-2, ZU-1's lower half and PZ; row three holds the payer button across all columns;
            // the last row holds the bottom strip.
            panel.add(btnPu1, "growx");
            panel.add(btnZu1, "growx,span 1 2");
            panel.add(btnPu3, "growx,wrap");

            panel.add(btnPu2, "growx");
            panel.add(btnPzPu3, "growx,wrap");

            panel.add(btnPayers, "growx,span");

            // When isShowForIe is true these two buttons become invisible and shrink to zero size
            // under hidemode 1, while ZU-1 keeps its two-row span.
            btnPu2.setVisible(!org.isShowForIe());
            btnPzPu3.setVisible(!org.isShowForIe());

            // The bottom strip uses hidemode 3 and only receives buttons whose flag is false; PU-6
            // and PPS share the isShowSixthForm flag, so they appear or disappear together.
            JPanel bottomPanel = new JPanel(new MigLayout("hidemode 3,insets 0", "[grow]"));

            if (!org.isShowSixthForm()) {
                bottomPanel.add(btnPu6, "left");
            }
            if (!org.isShow4Fond()) {
                bottomPanel.add(btn4Fond, "center");
            }
            if (!org.isShowSixthForm()) {
                bottomPanel.add(btnPps, "right");
            }

            panel.add(bottomPanel, "growx,span");
        }

        add(panel);
    }

    // Stretches the image into a new ARGB buffer of the given size; AlphaComposite.Src copies
    // source pixels including alpha instead of blending them over the empty buffer.
    private BufferedImage createResizedCopy(Image originalImage, int scaledWidth, int scaledHeight) {
        BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaledBI.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, null);
        g.dispose();
        return scaledBI;
    }

    // Repeats the image vertically at its native width. For example, a 100px tile and a 250px
    // target give 250/100 + 1 = 3 copies at y 0, 100 and 200, with the last one clipped by the
    // buffer.
    private BufferedImage createTiledColumn(Image originalImage, int scaledHeight) {
        int ogWidth, ogHeight;
        ogWidth = originalImage.getWidth(null);
        ogHeight = originalImage.getHeight(null);
        BufferedImage tiledImage = new BufferedImage(ogWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        int timesToRepeat = (scaledHeight / ogHeight) + 1;
        Graphics2D g = tiledImage.createGraphics();
        for (int i = 0; i < timesToRepeat; i++) {
            g.drawImage(originalImage, 0, ogHeight * i, null);
        }
        g.dispose();
        return tiledImage;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The superclass paints the panel background first; the decorations are drawn over it.
        super.paintComponent(g);

        try {
            topPanelImg = ImageIO.read(getClass().getResource("/images/top_panel.png"));
            sidePanelImg = ImageIO.read(getClass().getResource("/images/side_panel.png"));
            bottomPanelImg = ImageIO.read(getClass().getResource("/images/bottom_panel.png"));
            logoImg = ImageIO.read(getClass().getResource("/images/logo.png"));
        } catch (IOException ex) {
        }

        // The side strip is tiled to the panel height and drawn flush at the left edge.
        BufferedImage sidePanel = createTiledColumn(sidePanelImg, (int) getSize().getHeight());
        g.drawImage(sidePanel, 0, 0, null);
        // A negative destination width starting at the right edge mirrors the strip horizontally.
        // For example, with an 800px panel and a 40px strip, the copy covers x 800 down to 760.
        g.drawImage(sidePanel, (int) getSize().getWidth(), 0, -sidePanel.getWidth(), sidePanel.getHeight(), null);

        // The top bar is stretched to the panel width at its own height. The logo is drawn
        // afterwards so it lands on top of the bar.
        BufferedImage topPanel = createResizedCopy(topPanelImg, (int) getSize().getWidth(), topPanelImg.getHeight(null));
        g.drawImage(topPanel, 0, 0, null);
        g.drawImage(logoImg, 0, 0, null);

        BufferedImage bottomPanel = createResizedCopy(bottomPanelImg, (int) getSize().getWidth(), bottomPanelImg.getHeight(null));
        // The y offset of panel height minus bar height keeps the bottom bar flush with the lower
        // edge at any size.
        g.drawImage(bottomPanel, 0, (int) getSize().getHeight() - bottomPanel.getHeight(), null);
    }


    // Every button gets the same adapter. Its text doubles as its component name, which the click
    // handler logs at trace level.
    private JButton crateJButton(String text, String toolTip, Icon icon, HomeMouseAdapter mouseAdapter) {

        JButton button = new JButton(text, icon);
        button.setFocusable(false);
        button.setName(text);

        button.setToolTipText(toolTip);

        button.putClientProperty("FlatLaf.style", DEFAULT_STYLE_FOR_BOTTON);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        button.addMouseListener(mouseAdapter);
        return button;
    }

    // Any exception from the repository is logged and shown in an error dialog, and an empty list
    // is returned, so the data panel still opens with no packages.
    private <T extends AbstractPu> List<AbstractPackage<T>> loadActivePackages(PackageType packageType) {

        try {
            return new AbstractPackageRepository<T>().getActiveOrganizationPackages(packageType);
        } catch (Exception e) {
            log.error("Error getActiveOrganizationPackages!", e);
            DpuDialog.error("Произошла ошибка при чтении пачек", e);
            return new ArrayList<>();
        }
    }

    // Inner (non-static) class, so it reads the outer button fields directly. It is attached only
    // to buttons, which makes the JButton casts hold.
    class HomeMouseAdapter extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton component = (JButton) e.getComponent();
            component.setForeground(colorLineBorder);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JButton component = (JButton) e.getComponent();
            // Restores the look-and-feel's label colour rather than a fixed one.
            component.setForeground(UIManager.getColor("Label.foreground"));
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            log.trace("push button: {}", e.getComponent().getName());

            // Each gate opens its dialog, then repeats the same check after the dialog returns. If
            // the condition still fails, the click is dropped.
            if (!DataSource.getInstance().connectionEstablished()) {
                new ModalDialog(
                    "Настройки базы данных",
                    new DatabaseConfigPanel());
                if (!DataSource.getInstance().connectionEstablished()) {
                    return;
                }
            }

            if (Objects.isNull(CurrentUserService.getInstance().getCurrentUser())) {
                new ModalDialog(Messages.getString("autorization"), new LoginPanel());
                if (Objects.isNull(CurrentUserService.getInstance().getCurrentUser())) {
                    return;
                }
            }

            // The payer button always reopens the organization picker and then always returns
            // here, because the second check is still true for it. Its click therefore only
            // changes the selection and refreshes the main title.
            if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization()) || e.getSource().equals(btnPayers)) {
                new ModalDialog(Messages.getString("select_payer"), new OrganizationManagePanel(), () -> MainView.changeTitle());

                if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization()) || e.getSource().equals(btnPayers)) {
                    return;
                }
            }

            // ZU-1, PU-1 and PU-2 require the HR role; PU-3 and PZ require ACC. On success the
            // main content pane is replaced by the data panel for the matching PackageType.
            if (e.getSource().equals(btnZu1)) {
                if (hasAccess("HR")) {
                    MainView.changePanel(new Zu1DataPanel(loadActivePackages(PackageType.ZU1)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Запрос среднедневного заработка доступен только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(btnPu1)) {
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU1DataPanel(loadActivePackages(PackageType.FIRST_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-1 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(btnPu2)) {
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU2DataPanel(loadActivePackages(PackageType.SECOND_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-2 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(btnPu3)) {
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PU3DataPanel(loadActivePackages(PackageType.THIRD_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(btnPzPu3)) {
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PZDataPanel(loadActivePackages(PackageType.THIRD_EXP_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Пояснительная записка к ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(btnPu6)) {
                // The portal-document buttons have no role check. Each opens a dialog for its own
                // PortalDocType.
                new ModalDialog("Отправленные документы ПУ-6", new PortalDocStatusPanel(PortalDocType.SIXTH_PU));
            } else if (e.getSource().equals(btn4Fond)) {
                new ModalDialog("Отправленные документы 4-Фонд", new PortalDocStatusPanel(PortalDocType.FOUR_FOND));
            } else if (e.getSource().equals(btnPps)) {
                new ModalDialog("Отправленные документы ППС", new PortalDocStatusPanel(PortalDocType.PPS));
            }
        }
    }

    // A login of "admin" in any letter case passes every check; other users need the exact role
    // string in their roles. The current user must be non-null, which the login gate in
    // mouseClicked ensures before any call.
    private boolean hasAccess(String requiredRole) {
        return "admin".equalsIgnoreCase(CurrentUserService.getInstance().getCurrentUser().getLogin()) ||
            CurrentUserService.getInstance().getCurrentUser().getRoles().contains(requiredRole);
    }
}
