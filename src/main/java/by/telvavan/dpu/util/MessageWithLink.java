package by.telvavan.dpu.util;

import java.awt.Desktop;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A read-only HTML message for a JOptionPane. Its links open in the browser.
 */
public class MessageWithLink extends JEditorPane {

    private static final Logger log = LoggerFactory.getLogger(MessageWithLink.class);

    public MessageWithLink(String html) {
        super("text/html", "<html><body>" + html + "</body></html>");
        // The text takes the label font, so it looks like the rest of the dialog.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        setEditable(false);
        setOpaque(false);
        setBorder(null);
        addHyperlinkListener(e -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                try {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        });
    }
}
