/*
 * Builds a new popup menu of cut, copy and paste items from the standard DefaultEditorKit text
 * actions, each with a Russian label, a DpuIcon and a Ctrl shortcut. Because the menu items, not
 * text fields, fire these actions, each action works on whichever text component last held focus.
 */
package by.telvavan.dpu.component.util;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class ContextMenuGroup {

    public static JPopupMenu copyContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        // Each call makes new action objects, so the putValue calls here change only this menu,
        // never menus built by earlier calls.
        Action cutAction = new DefaultEditorKit.CutAction();
        cutAction.putValue(Action.NAME, "Вырезать");
        cutAction.putValue(Action.SMALL_ICON, DpuIcon.CUT_16);
        cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
        menu.add(cutAction);

        Action copyAction = new DefaultEditorKit.CopyAction();
        copyAction.putValue(Action.NAME, "Копировать");
        copyAction.putValue(Action.SMALL_ICON, DpuIcon.COPY_16);
        copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
        menu.add(copyAction);

        Action pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, "Вставить");
        pasteAction.putValue(Action.SMALL_ICON, DpuIcon.PASTE_16);
        pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        menu.add(pasteAction);

        return menu;
    }
}
