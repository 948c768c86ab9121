/*
 * Builds the home screen. It paints decorative border images and places hexagon-icon labels on a
 * circle around a central payer label. Which labels join the circle depends on flags of the
 * current organization read once at construction. Every label shares one mouse adapter. A click
 * first makes sure there is a database connection, a logged-in user and a chosen organization,
 * using modal dialogs. It then opens the form's data panel after a role check, or a dialog of sent
 * documents. Label positions are recomputed on every paint from the panel size, the static radius
 * and angleRotate.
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
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomePanelCircle extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(HomePanelCircle.class);

    /**
     * Added to the panel but never to components, so paint centers it instead of placing it on the
     * circle.
     */
    private JLabel selectPayerLbl;

    private JLabel pu1Lbl;
    private JLabel pu2Lbl;
    private JLabel pu3Lbl;
    private JLabel pzPu3Lbl;
    private JLabel zu1Lbl;
    private JLabel ppsLbl;
    private JLabel pu6Lbl;
    private JLabel fond4Lbl;

    private Point center;

    /**
     * Static, so the radius and button scale are shared by every instance; the window-state
     * listener switches radius between 200 and 300.
     */
    private static int radiusDefault = 200;
    private static float sizeButtonDefault = 0.6f;
    private static int radius = radiusDefault;

    /**
     * Subtracted from every label angle; with π the first label sits at angle -π, directly left of
     * center.
     */
    private double angleRotate = Math.PI;  // Поворот на 180 градусов (π радиан)

    /**
     * Only labels on the circle; their list order sets their order around it.
     */
    private List<Component> components = new ArrayList<>();

    public HomePanelCircle() {
        initComponents();
    }

    private void initComponents() {

        HomeMouseAdapter mouseAdapter = new HomeMouseAdapter();

        selectPayerLbl = crateLabel(Messages.getString("label.payer"), Messages.getString("label.payerToolTip"), null, mouseAdapter);
        add(selectPayerLbl);
        // Every label is created, but only those passed to addElement are shown and clickable.
        pu1Lbl = crateLabel("ПУ-1", Messages.getString("pu1LblToolTip"), null, mouseAdapter);
        pu2Lbl = crateLabel("ПУ-2", Messages.getString("pu2LblToolTip"), null, mouseAdapter);
        pu3Lbl = crateLabel("ПУ-3", Messages.getString("pu3LblToolTip"), null, mouseAdapter);
        zu1Lbl = crateLabel(Messages.getString("zu1Lbl"), Messages.getString("zu1LblToolTip"), null, mouseAdapter);
        fond4Lbl = crateLabel(Messages.getString("fond4Lbl"), Messages.getString("fond4LblToolTip"), null, mouseAdapter);
        pu6Lbl = crateLabel("ПУ-6", Messages.getString("pu6LblToolTip"), null, mouseAdapter);
        ppsLbl = crateLabel(Messages.getString("ppsLbl"), Messages.getString("ppsLblToolTip"), null, mouseAdapter);
        pzPu3Lbl = crateLabel(Messages.getString("pzPu3Lbl"), Messages.getString("pzPu3LblToolTip"), null, mouseAdapter);

        // With no organization the circle list stays empty, so paint's placement loop does not run
        // and only the payer label shows.
        Organization currentOrganization = CurrentOrganizationService.getInstance().getCurrentOrganization();
        if (currentOrganization != null) {
            addElement(pu1Lbl);
            // isShowForIe being true hides both PU-2 and the PU-3 note; isShow4Fond and
            // isShowSixthForm hide their labels when true.
            if (!currentOrganization.isShowForIe()) {
                addElement(pu2Lbl);
            }
            addElement(pu3Lbl);
            if (!currentOrganization.isShowForIe()) {
                addElement(pzPu3Lbl);
            }
             if(!currentOrganization.isShow4Fond()){
                 addElement(fond4Lbl);
             }
            if(!currentOrganization.isShowSixthForm()){
                addElement(pu6Lbl);
                addElement(ppsLbl);
            }
            addElement(zu1Lbl);

            // Between 3 and 8 labels are possible. For 3, angleRotate becomes 7π/6 and the angles
            // are -7π/6, -π/2 and π/6, giving lower-left, top and lower-right, a triangle with its
            // apex up (screen y grows downward). Counts other than 3 and 5 keep π.
            switch (components.size()) {
                case 3:
                    angleRotate += Math.PI / 6;
                    break;
                case 5:
                    angleRotate += -Math.PI / 10;
                    break;
            }

        }

        // Registered on the main window each time a panel is constructed.
        MainView.getMain().addWindowStateListener(event -> {
            boolean isMaximized = isMaximized(event.getNewState());

            // radius is static, so every instance shares it. It is 300 whenever the new state
            // carries the maximized bits, and 200 otherwise. That includes restoring a maximized
            // window from the iconified state. The new value takes effect at the next
            // paint.
            radius = isMaximized ? 300 : radiusDefault;
        });
    }

    // Добавление компонента в круг на панели
    private void addElement(Component component) {
        components.add(component);
        add(component);
        // Label widths are only non-zero after a layout pass, and paint needs them to center each
        // label on its point.
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        try {
            // The images are read from the classpath on every paint. An IOException skips the rest
            // of the decoration, but the label placement below still runs.
            Image topPanelImg = ImageIO.read(getClass().getResource("/images/top_panel.png"));
            Image sidePanelImg = ImageIO.read(getClass().getResource("/images/side_panel.png"));
            Image bottomPanelImg = ImageIO.read(getClass().getResource("/images/bottom_panel.png"));
            Image logoImg = ImageIO.read(getClass().getResource("/images/logo.png"));

            BufferedImage sidePanel = createTiledColumn(sidePanelImg, (int) getSize().getHeight());
            g.drawImage(sidePanel, 0, 0, this);
            // A negative width starting at the right edge draws the same column mirrored, flush
            // against the right side.
            g.drawImage(sidePanel, (int) getSize().getWidth(), 0, -sidePanel.getWidth(), sidePanel.getHeight(), this);

            // Stretched to the panel width while keeping its own height; the bottom strip is then
            // aligned to the panel's lower edge.
            BufferedImage topPanel = createResizedCopy(topPanelImg, (int) getSize().getWidth(), topPanelImg.getHeight(null));
            g.drawImage(topPanel, 0, 0, null);
            g.drawImage(logoImg, 18, 0, null);

            BufferedImage bottomPanel = createResizedCopy(bottomPanelImg, (int) getSize().getWidth(), bottomPanelImg.getHeight(null));
            g.drawImage(bottomPanel, 0, (int) getSize().getHeight() - bottomPanel.getHeight(), this);

        } catch (IOException ignored) {
        }


        // Центр панели
        center = new Point(getWidth() / 2, getHeight() / 2);

        selectPayerLbl.setLocation((getWidth() - selectPayerLbl.getWidth()) / 2, (getHeight() - selectPayerLbl.getHeight()) / 2);

        // Угол между соседними компонентами
        double angleIncrement = 2 * Math.PI / components.size();

        // Расстановка компонентов по кругу
        for (int i = 0; i < components.size(); i++) {
            Component comp = components.get(i);
            // With 4 labels the step is π/2 and the angles are -π, -π/2, 0 and π/2: left, top,
            // right and bottom.
            double angle = i * angleIncrement - angleRotate;
            // Координаты компонента
            int x = (int) (center.x + radius * Math.cos(angle) - comp.getWidth() / 2);
            int y = (int) (center.y + radius * Math.sin(angle) - comp.getHeight() / 2);
            comp.setLocation(x, y);  // Устанавливаем позицию компонента
        }
    }


    /**
     * Casts each event source to JLabel, which holds because crateLabel is the only place it is
     * attached.
     */
    class HomeMouseAdapter extends MouseAdapter {

        @Override
        public void mouseEntered(MouseEvent e) {
            JLabel lbl = (JLabel) e.getComponent();
            // On hover the icon scale grows from 0.6 to 0.65 and the font from +3 to +5;
            // mouseExited restores both.
            lbl.setIcon(new FlatSVGIcon("icons/hexagon-arc.svg", sizeButtonDefault + 0.05f));
            lbl.putClientProperty(FlatClientProperties.STYLE, "font:bold +5");
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JLabel lbl = (JLabel) e.getComponent();
            lbl.setIcon(new FlatSVGIcon("icons/hexagon-arc.svg", sizeButtonDefault));
            lbl.putClientProperty(FlatClientProperties.STYLE, "font:bold +3");
        }

        @Override
        public void mouseClicked(MouseEvent e) {

            // Each precondition is checked again after its dialog, so the click stops if the user
            // closed the dialog without fixing it.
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

            // A click on the payer label always returns here after the selection dialog, because
            // the second check still matches the source.
            if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization()) || e.getSource().equals(selectPayerLbl)) {
                new ModalDialog(Messages.getString("select_payer"), new OrganizationManagePanel(), false, false);
                if (Objects.isNull(CurrentOrganizationService.getInstance().getCurrentOrganization()) || e.getSource().equals(selectPayerLbl)) {
                    return;
                }
            }

            // The first three forms need the HR role and the two PU-3 branches need ACC; hasAccess
            // may assume a user, which the earlier checks ensure.
            if (e.getSource().equals(zu1Lbl)) {
                log.trace("push zu1Lbl");
                if (hasAccess("HR")) {
                    MainView.changePanel(new Zu1DataPanel(loadActivePackages(PackageType.ZU1)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Запрос среднедневного заработка доступен только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(pu1Lbl)) {
                log.trace("push pu1Lbl");
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU1DataPanel(loadActivePackages(PackageType.FIRST_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-1 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(pu2Lbl)) {
                log.trace("push pu2Lbl");
                if (hasAccess("HR")) {
                    MainView.changePanel(new PU2DataPanel(loadActivePackages(PackageType.SECOND_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-2 доступна только работникам отдела кадров!");
                }
            } else if (e.getSource().equals(pu3Lbl)) {
                log.trace("push pu3Lbl");
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PU3DataPanel(loadActivePackages(PackageType.THIRD_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Форма ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(pzPu3Lbl)) {
                log.trace("push pzPu3Lbl");
                if (hasAccess("ACC")) {
                    MainView.changePanel(new PZDataPanel(loadActivePackages(PackageType.THIRD_EXP_PU)), MainView.getMain().getContentPane());
                } else {
                    DpuDialog.error("Пояснительная записка к ПУ-3 доступна только работникам бухгалтерии!");
                }
            } else if (e.getSource().equals(pu6Lbl)) {
                // The sent-document dialogs have no role check.
                new ModalDialog("Отправленные документы ПУ-6", new PortalDocStatusPanel(PortalDocType.SIXTH_PU));
            } else if (e.getSource().equals(fond4Lbl)) {
                new ModalDialog("Отправленные документы 4-Фонд", new PortalDocStatusPanel(PortalDocType.FOUR_FOND));
            } else if (e.getSource().equals(ppsLbl)) {
                new ModalDialog("Отправленные документы ППС", new PortalDocStatusPanel(PortalDocType.PPS));
            }
        }
    }

    private JLabel crateLabel(String text, String toolTip, Icon icon, HomeMouseAdapter mouseAdapter) {

        // Every label gets the hexagon icon at the default scale and the base +3 bold style, with
        // its text centered over the icon.
        icon = new FlatSVGIcon("icons/hexagon-arc.svg", sizeButtonDefault);
        JLabel label = new JLabel(text, icon, SwingConstants.CENTER);

        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.putClientProperty(FlatClientProperties.STYLE, "font:bold +3");
        label.setText(text);
        label.setToolTipText(toolTip);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        label.addMouseListener(mouseAdapter);

        return label;
    }

    private static boolean isMaximized(int state) {
        // Both maximized bits must be set, so a window maximized only horizontally or only
        // vertically counts as not maximized.
        return (state & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    }


    /**
     * Src composite copies source pixels, alpha included, into the transparent ARGB target.
     * BufferedImage rejects a width or height of zero or less.
     */
    private BufferedImage createResizedCopy(Image originalImage, int scaledWidth, int scaledHeight) {
        BufferedImage scaledBI = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaledBI.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(originalImage, 0, 0, scaledWidth, scaledHeight, this);
        g.dispose();
        return scaledBI;
    }

    private BufferedImage createTiledColumn(Image originalImage, int scaledHeight) {
        int ogWidth = originalImage.getWidth(null);

        int ogHeight = originalImage.getHeight(null);
        BufferedImage tiledImage = new BufferedImage(ogWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        // Adds one extra tile so a partial remainder is covered; height 500 with 120-pixel tiles
        // draws 5 tiles, and the last one is clipped.
        int timesToRepeat = scaledHeight / ogHeight + 1;
        Graphics2D g = tiledImage.createGraphics();
        for (int i = 0; i < timesToRepeat; i++) {
            g.drawImage(originalImage, 0, (ogHeight * i), this);
        }

        g.dispose();
        return tiledImage;
    }

    /**
     * On any failure it logs the error, shows a dialog and returns an empty list, so the data
     * panel still opens, empty.
     */
    private <T extends AbstractPu> List<AbstractPackage<T>> loadActivePackages(PackageType packageType) {
        try {
            return new AbstractPackageRepository<T>().getActiveOrganizationPackages(packageType);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DpuDialog.error("Произошла ошибка при чтении пачек", e);
            return new ArrayList<>();
        }
    }

    private boolean hasAccess(String requiredRole) {
        // A login of "admin" in any letter case passes every role check; other users must hold the
        // exact role string.
        return "admin".equalsIgnoreCase(CurrentUserService.getInstance().getCurrentUser().getLogin()) ||
                CurrentUserService.getInstance().getCurrentUser().getRoles().contains(requiredRole);
    }

}
