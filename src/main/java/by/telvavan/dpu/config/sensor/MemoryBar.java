package by.telvavan.dpu.config.sensor;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Shows the heap in use against the most the JVM may take, refreshed every second.
 */
public class MemoryBar extends JProgressBar {

    private static final long MB = 1024 * 1024;

    public MemoryBar() {
        setStringPainted(true);
        update();
        new Timer(1000, e -> update()).start();
    }

    private void update() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory() / MB;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        setMaximum((int) max);
        setValue((int) used);
        setString(used + " МБ из " + max + " МБ");
    }
}
