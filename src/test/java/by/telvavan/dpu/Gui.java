package by.telvavan.dpu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.dpu.view.MainView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program's Swing dialogs from a test thread as a user does: a press runs on the event
 * thread without waiting (it may open a modal dialog), and the dialogs it opens are found while
 * they show and answered.
 */
public final class Gui {

    private Gui() {
    }

    public static void press(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static <T> T onEdt(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The showing dialog of that title, waited for. */
    public static JDialog dialog(String title) throws Exception {
        return waitFor(() -> showing(JDialog.class, d -> title.equals(d.getTitle())));
    }

    /** Presses the option (e.g. "Да" or JOptionPane.OK_OPTION) of the showing message pane and returns its message. */
    public static String answer(Object option) throws Exception {
        JOptionPane pane = waitFor(() -> showing(JOptionPane.class, p -> true));
        onEdt(() -> {
            pane.setValue(option);
            return null;
        });
        return String.valueOf(pane.getMessage());
    }

    /** Picks the file in the showing file chooser. */
    public static void choose(File file) throws Exception {
        JFileChooser chooser = waitFor(() -> showing(JFileChooser.class, c -> true));
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** The item of the main window's menu, as the user picks it. */
    public static JMenuItem menuItem(String menu, String item) throws Exception {
        return onEdt(() -> {
            JMenuBar bar = MainView.getMain().getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (menu.equals(bar.getMenu(i).getText())) {
                    return all(bar.getMenu(i).getPopupMenu(), JMenuItem.class).stream()
                            .filter(found -> item.equals(found.getText())).findFirst().orElseThrow();
                }
            }
            throw new IllegalArgumentException(menu);
        });
    }

    public static JButton button(Container root, String text) {
        return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** The text field beside the label, on its row. */
    public static JTextField field(Container root, String label) {
        JLabel found = all(root, JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().orElseThrow();
        return Arrays.stream(found.getParent().getComponents()).filter(c -> c instanceof JTextField
                && Math.abs(c.getY() - found.getY()) < c.getHeight()).map(JTextField.class::cast).findFirst().orElseThrow();
    }

    /** The components of that type inside root, in the order they were added. */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    private static <T extends Component> T showing(Class<T> type, Predicate<T> test) {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .flatMap(w -> type.isInstance(w) ? List.of(type.cast(w)).stream() : all((Container) w, type).stream())
                .filter(test).findFirst().orElse(null);
    }

    public static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        T value;
        while ((value = found.get()) == null || Boolean.FALSE.equals(value)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
        return value;
    }
}
