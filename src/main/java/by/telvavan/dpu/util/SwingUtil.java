package by.telvavan.dpu.util;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Small Swing helpers shared by the views.
 */
public class SwingUtil {

    private SwingUtil() {
    }

    /**
     * Always queues, even on the event thread, so tasks run in the order they were given.
     */
    public static void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    public static Action newAction(String name, Icon icon, boolean enabled, String shortDescription,
            ActionListener actionListener) {
        Action action = new AbstractAction(name, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionListener.actionPerformed(e);
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
        action.setEnabled(enabled);
        return action;
    }

    /**
     * Loads an image from a classpath path such as "/ico/about-16.png".
     */
    public static ImageIcon newImageIcon(String path) {
        return new ImageIcon(SwingUtil.class.getResource(path));
    }

    public static Image getImage(String path) {
        return newImageIcon(path).getImage();
    }

    /**
     * Gives every component the width and height of the largest one.
     */
    public static void makeSameSize(JComponent[] components) {
        int width = 0;
        int height = 0;
        for (JComponent component : components) {
            width = Math.max(width, component.getPreferredSize().width);
            height = Math.max(height, component.getPreferredSize().height);
        }
        Dimension size = new Dimension(width, height);
        for (JComponent component : components) {
            component.setPreferredSize(size);
            component.setMinimumSize(size);
            component.setMaximumSize(size);
        }
    }
}
