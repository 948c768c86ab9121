/*
 * Builds FlatLaf SVG icons from IconName paths, either scaled or at a fixed width and height.
 */
package by.telvavan.dpu.icon;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.ImageIcon;

public class IconDpuSVG {

    private IconDpuSVG() {
    }

    /**
     * Used in place of the path whenever the given IconName is null.
     */
    private static final String NULL_ICON = "icons/close.svg";

    public static ImageIcon icon(IconName iconName, float scale) {
        return new FlatSVGIcon(iconName != null ? iconName.getPath() : NULL_ICON, scale);
    }

    public static ImageIcon icon(IconName iconName, int width, int height) {
        return new FlatSVGIcon(iconName != null ? iconName.getPath() : NULL_ICON, width, height);
    }
}
