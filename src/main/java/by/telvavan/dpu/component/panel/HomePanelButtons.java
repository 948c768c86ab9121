/*
 * Builds the home screen: a centred grid of styled navigation buttons over a decorative frame
 * painted from bundled images. All buttons share one mouse adapter. It recolours their text on
 * hover, and on a click it runs three checks in order: database connection, logged-in user and
 * selected organisation. Each unmet check opens a modal dialog and is tested again afterwards.
 * Once all pass, the clicked button decides what happens next. Form buttons check the user's role,
 * load packages and swap a data panel into the main view's content pane. Report buttons open a
 * dialog listing sent portal documents.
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
import by.telvavan.dpu.service.CurrentOrganizationService;
import by.telvavan.dpu.service.CurrentUserService;
import by.telvavan.dpu.view.MainView;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.constants.PortalDocType;
import by.telvavan.ssf.flk.models.Organization;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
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

public class HomePanelButtons extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(HomePanelButtons.class);

    /**
     * Used only in paintComponent, which reloads all four images on every paint call before
     * drawing them.
     */
    private Image topPanelImg;
    private Image sidePanelImg;
    private Image bottomPanelImg;
    private Image logoImg;
    /**
     * Scale factor passed to every FlatSVGIcon, so icons render at half their natural SVG size.
     */
    private static float sizeIconDefault = 0.5f;

    /**
     * Text colour on hover; it is the same teal used for the borders in the button style strings.
     */
    private Color colorLineBorder = Color.decode("#12968c");

    /**
     * Kept as fields because mouseClicked compares the event source with each of them to pick the
     * action.
     */
    private JButton btnPayers;
    private JButton btnPu2;
    private JButton btnZu1;
    private JButton btnPu1;
    private JButton btnPu3;
    private JButton btnPzPu3;
    private JButton btnPps;
    private JButton btnPu6;
    private JButton btn4Fond;

    public HomePanelButtons() {
        initComponents();
    }

    private void initComponents() {
        HomeMouseAdapter mouseAdapter = new HomeMouseAdapter();


        // One adapter instance is shared by every button, so hover and click behaviour live in a
        // single place.
        this.btnPayers = crateJButton(Messages.getString("label.payer"), Messages.getString("label.payerToolTip"), new FlatSVGIcon("icons/payer.svg", sizeIconDefault), mouseAdapter);
        this.btnPu1 = crateJButton( "Форма ПУ-1", Messages.getString("pu1LblToolTip"), new FlatSVGIcon("icons/pu1.svg", sizeIconDefault), mouseAdapter);
        this.btnPu2 = crateJButton("Форма ПУ-2", Messages.getString("pu2LblToolTip"), new FlatSVGIcon("icons/pu2.svg", sizeIconDefault), mouseAdapter);
        this.btnPu3 = crateJButton("Форма ПУ-3", Messages.getString("pu3LblToolTip"), new FlatSVGIcon("icons/pu3.svg", sizeIconDefault), mouseAdapter);
        this.btnZu1 = crateJButton(Messages.getString("zu1Lbl"), Messages.getString("zu1LblToolTip"), new FlatSVGIcon("icons/zu1.svg", sizeIconDefault), mouseAdapter);
        this.btnPzPu3 = crateJButton(Messages.getString("pzPu3Lbl"), Messages.getString("pzPu3LblToolTip"), new FlatSVGIcon("icons/pzPu3.svg", sizeIconDefault), mouseAdapter);
        this.btn4Fond = crateJButton(Messages.getString("fond4Lbl"), Messages.getString("fond4LblToolTip"), new FlatSVGIcon("icons/report.svg", sizeIconDefault), mouseAdapter);

        this.btnPu6 = crateJButton(Messages.getString("pu6Lbl"), Messages.getString("pu6LblToolTip"), new FlatSVGIcon("icons/pu6.svg", sizeIconDefault), mouseAdapter);
        this.btnPps = crateJButton(Messages.getString("ppsLbl"), Messages.getString("ppsLblToolTip"), new FlatSVGIcon("icons/pps.svg", sizeIconDefault), mouseAdapter);
        // Replaces the style set in crateJButton. The only change is a horizontal margin of 2
        // instead of 10, which gives this button narrower padding.
        btnPps.putClientProperty(FlatClientProperties.STYLE, "margin:4,2,4,2;" +
                "arc:10;" +
                "borderWidth:2;" +
                "font:bold +2;" +
                "background:null;" +
                "[light]borderColor:#12968c;" +
                "[dark]borderColor:#12968c;" +
                "[light]hoverBorderColor:#12968c;" +
                "[dark]hoverBorderColor:#12968c;");

        // The grid has three columns separated by 70px gaps. Row one holds PU-1, ZU-1 (spanning
        // two rows) and PU-3. Row two holds PU-2 and PZ next to ZU-1. Then come the payer button
        // and the bottom panel at full width. With hidemode 1, hidden buttons shrink to zero size
        // but keep their cells.
        JPanel panel = new JPanel(new MigLayout("hidemode 1", "[]70[]70[]", "[]20"));
        panel.add(btnPu1, "growx");
        panel.add(btnZu1, "growx,span 1 2");
        panel.add(btnPu3, "growx,wrap");
        panel.add(btnPu2, "growx");
        panel.add(btnPzPu3, "growx,wrap");
        panel.add(btnPayers, "growx,span");

        // A single centred column without insets that holds only the report buttons the
        // organisation's flags allow; it can end up empty.
        JPanel bottomPanel = new JPanel(new MigLayout("hidemode 1,insets 0,fill", "[center]"));

        // Read once at construction. Button visibility and the bottom panel contents are set only
        // here, so they reflect the organisation current when this panel was built. With no
        // organisation, PU-2 and PZ stay visible and no report buttons are added.
        Organization org = CurrentOrganizationService.getInstance().getCurrentOrganization();
        if (org != null) {
            // When isShowForIe is true, the PU-2 and explanatory-note buttons are hidden.
            btnPu2.setVisible(!org.isShowForIe());
            btnPzPu3.setVisible(!org.isShowForIe());
            // The report button is added when the flag is false.
            if (!org.isShow4Fond()) {
                bottomPanel.add(btn4Fond, "");
            }

            if (!org.isShowSixthForm()) {
                bottomPanel.add(btnPu6, "");
                bottomPanel.add(btnPps, "");
            }

        }

        panel.add(bottomPanel, "growx,span");
        // A GridBagLayout with one child and default constraints keeps the button grid centred
        // however this panel is resized.
        setLayout(new GridBagLayout());
        add(panel);


    }

    /**
     * Stretches the image to exactly the given size in an ARGB buffer. AlphaComposite.Src copies
     * source pixels, alpha included, instead of blending them over the empty buffer.
     */
    private BufferedImage createResizedCopy(Image originalImage, int scaledWidth, int scaledHeight) {
        BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaledBI.createGraphics();
        g.setComposite(AlphaComposite.Src);

        g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, null);
        g.dispose();
        return scaledBI;
    }

    /**
     * Repeats the image down a column as tall as scaledHeight and as wide as the source. The +1
     * covers the remainder: with a 100px source and a 250px height, 250/100+1 gives 3 copies at y
     * 0, 100 and 200, and the last is cropped at 250. An exact multiple gets one extra copy drawn
     * fully below the edge.
     */
    private BufferedImage createTiledColumn(Image originalImage, int scaledHeight) {
        int ogWidth = originalImage.getWidth(null);
        int ogHeight = originalImage.getHeight(null);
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

        super.paintComponent(g);
        try {
            // Runs on every repaint. An IOException is swallowed, so the fields keep their
            // previous values.
            topPanelImg = ImageIO.read(getClass().getResource("/images/top_panel.png"));
            sidePanelImg = ImageIO.read(getClass().getResource("/images/side_panel.png"));
            bottomPanelImg = ImageIO.read(getClass().getResource("/images/bottom_panel.png"));
            logoImg = ImageIO.read(getClass().getResource("/images/logo.png"));
        } catch (IOException ignore) {
        }
        // The tiled side strip covers the full height at the left edge. The next draw uses a
        // negative width from x equal to the panel width, so the strip is flipped and ends flush
        // with the right edge.
        BufferedImage sidePanel = createTiledColumn(sidePanelImg, (int) getSize().getHeight());
        g.drawImage(sidePanel, 0, 0, null);
        // зеркальная копия у правого края
        g.drawImage(sidePanel, (int) getSize().getWidth(), 0, -sidePanel.getWidth(), sidePanel.getHeight(), null);
        // The top band is stretched to the panel width at its own height. It is drawn after the
        // side strips so it covers their tops, and the logo is drawn last at the origin, on top of
        // everything.
        BufferedImage topPanel = createResizedCopy(topPanelImg, (int) getSize().getWidth(), topPanelImg.getHeight(null));
        g.drawImage(topPanel, 0, 0, null);
        g.drawImage(logoImg, 0, 0, null);
        // The bottom band is anchored to the lower edge: for a 600px panel and an 80px image, y =
        // 600 - 80 = 520.
        BufferedImage bottomPanel = createResizedCopy(bottomPanelImg, (int) getSize().getWidth(), bottomPanelImg.getHeight(null));
        g.drawImage(bottomPanel, 0, (int) getSize().getHeight() - bottomPanel.getHeight(), null);
    }

    /**
     * Creates a button with a FlatLaf style: transparent background, 2px rounded teal border in
     * both light and dark themes, and a bold font 2pt larger. Making it non-focusable means clicks
     * draw no focus ring and leave keyboard focus where it was.
     */
    private JButton crateJButton(String text, String toolTip, Icon icon, HomeMouseAdapter mouseAdapter) {
        JButton button = new JButton(text, icon);
        button.setFocusable(false);
        button.setToolTipText(toolTip);

        button.putClientProperty(FlatClientProperties.STYLE, "margin:4,10,4,10;" +
                "arc:10;" +
                "borderWidth:2;" +
                "font:bold +2;" +
                "background:null;" +
                "[light]borderColor:#12968c;" +
                "[dark]borderColor:#12968c;" +
                "[light]hoverBorderColor:#12968c;" +
                "[dark]hoverBorderColor:#12968c;");

        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Navigation is wired through mouseClicked rather than an ActionListener, so only a press
        // and release of the mouse over the button triggers it.
        button.addMouseListener(mouseAdapter);
        return button;
    }

    /**
     * Casts the event component to JButton; it is attached only to buttons made by crateJButton.
     */
    class HomeMouseAdapter extends MouseAdapter {


        @Override
        public void mouseEntered(MouseEvent e) {
            JButton component = (JButton) e.getComponent();
            component.setForeground(colorLineBorder);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JButton component = (JButton) e.getComponent();
            // Restores the look-and-feel label colour rather than a saved colour, so any custom
            // foreground is lost after hovering.
            component.setForeground(UIManager.getColor("Label.foreground"));
        }

        @Override
        public void mouseClicked(MouseEvent e) {

            // Each check opens its dialog and then checks the same state again. The code reads
            // that state right after constructing the dialog, so it relies on the dialog having
            // closed by then; if the state is still unmet, the click is dropped.
            if (!DataSource.getInstance().connectionEstablished()) {
                new ModalDialog("Настройки базы данных", new DatabaseConfigPanel());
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
            // The payer button always opens organisation selection and then always returns, even
            // after a choice is made, so it never reaches the form dispatch below.
            if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization()) || e.getSource().equals(HomePanelButtons.this.btnPayers)) {
                new ModalDialog(Messages.getString("select_payer"), new OrganizationManagePanel(), false,false);
                if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization())||e.getSource().equals(HomePanelButtons.this.btnPayers)) {
                    return;
                }
            }
            // The action is chosen by the identity of the event source. Only one branch runs per
            // click.
            if (e.getSource().equals(HomePanelButtons.this.btnZu1)) {
                log.trace("push btnZu1");
                // Проверка прав доступа (имеет ли пользователь право работать с этой областью)
                if (hasAccess("HR")) {
                    // The argument is evaluated first, so the content pane is emptied and the
                    // packages are loaded before the new panel is built and passed to changePanel.
                    MainView.changePanel(new Zu1DataPanel(clearContentPaneAndLoadPackages(PackageType.ZU1)), MainView.getMain().getContentPane());
                } else {
                    // Показываем сообщение об ошибке
                    DpuDialog.error("Запрос среднедневного заработка доступен только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(HomePanelButtons.this.btnPu1)) {
                log.trace("push btnPu1");
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU1DataPanel(clearContentPaneAndLoadPackages(PackageType.FIRST_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-1 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(HomePanelButtons.this.btnPu2)) {
                log.trace("push btnPu2");
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU2DataPanel(clearContentPaneAndLoadPackages(PackageType.SECOND_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-2 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(HomePanelButtons.this.btnPu3)) {
                log.trace("push btnPu3");
                // PU-3 and its explanatory note require the "ACC" role, while ZU-1, PU-1 and PU-2
                // require "HR".
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PU3DataPanel(clearContentPaneAndLoadPackages(PackageType.THIRD_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(HomePanelButtons.this.btnPzPu3)) {
                log.trace("push btnPzPu3");
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PZDataPanel(clearContentPaneAndLoadPackages(PackageType.THIRD_EXP_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Пояснительная записка к ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(HomePanelButtons.this.btnPu6)) {
                // Report buttons skip the role check and open a dialog of sent documents for the
                // matching portal document type.
                new ModalDialog("Отправленные документы ПУ-6", new PortalDocStatusPanel(PortalDocType.SIXTH_PU));
            } else if (e.getSource().equals(HomePanelButtons.this.btn4Fond)) {
                new ModalDialog("Отправленные документы 4-Фонд", new PortalDocStatusPanel(PortalDocType.FOUR_FOND));
            } else if (e.getSource().equals(HomePanelButtons.this.btnPps)) {
                new ModalDialog("Отправленные документы ППС", new PortalDocStatusPanel(PortalDocType.PPS));
            }
        }
    }

    private <T extends AbstractPu> List<AbstractPackage<T>> clearContentPaneAndLoadPackages(PackageType packageType) {
        // Requires at least one component in the content pane; with none, index 0 throws
        // ArrayIndexOutOfBoundsException. The first child is hidden before everything is removed.
        MainView.getMain().getContentPane().getComponents()[0].setVisible(false);
        MainView.getMain().getContentPane().removeAll();

        // If the repository throws, the error is logged and shown, and an empty list is returned.
        // The content pane is already cleared at that point, so the caller still builds its panel,
        // with no packages.
        try {
            return new AbstractPackageRepository<T>().getActiveOrganizationPackages(packageType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Произошла ошибка при чтении пачек", e);
        }
        return new ArrayList<>();
    }

    /**
     * A login of "admin", in any letter case, passes every role check. Any other user needs the
     * exact role code in their role collection. On the click path this runs only after the user
     * check, so a current user exists.
     */
    private boolean hasAccess(String requiredRole) {
        // Проверяем, имеет ли пользователь права на работу с формой
        return "admin".equalsIgnoreCase(CurrentUserService.getInstance().getCurrentUser().getLogin()) ||
                CurrentUserService.getInstance().getCurrentUser().getRoles().contains(requiredRole);
    }
}
