/*
 * Shows a source file name above a read-only, word-wrapped protocol text in a scrolling area, with
 * a button that closes the enclosing window. One constructor takes the name and text directly. The
 * other reads them from a package, but for ZU1 packages it shows a fixed notice that results are
 * visible only in the payer's account on the portal.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.ssf.flk.constants.PackageType;
import by.telvavan.ssf.flk.models.pack.AbstractPackage;
import by.telvavan.ssf.flk.models.pack.AbstractPu;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель с протоколом
 */
public class PortalTicketPanel<T extends AbstractPu> extends JPanel {
  private static final Logger log = LoggerFactory.getLogger(PortalTicketPanel.class);
  private static final String SEE_ON_PORTAL_TEXT = "Результаты обработки запроса и другую, связанную с запросом информацию, можно просмотреть только в личном кабинете плательщика на портале ФСЗН.";

  public PortalTicketPanel(AbstractPackage<T> abstractPackage) {
    // A ZU1 package never shows its stored portal ticket, only SEE_ON_PORTAL_TEXT.
    this(abstractPackage.getName(), (PackageType.ZU1.equals(abstractPackage.getPackageType())) ? SEE_ON_PORTAL_TEXT : abstractPackage.getPortalTicket());
  }

  /**
   * @param fileName Имя исходного файла
   * @param ticket Квитанция, протокол
   */
  public PortalTicketPanel(String fileName, String ticket) {
    initComponents(fileName, ticket);
  }

  private void initComponents(String fileName, String ticket) {

    // The two leading spaces indent the name to line up with the text area below.
    final JLabel fileNameLbl = new JLabel("  " + fileName);

    final JTextArea textAreaTicket = new JTextArea();
    textAreaTicket.append(ticket);
    textAreaTicket.setEditable(false);
    textAreaTicket.setLineWrap(true);
    textAreaTicket.setWrapStyleWord(true);
    // Moving the caret back to the start keeps the view at the top of a long protocol after
    // append.
    textAreaTicket.setCaretPosition(0);

    final JScrollPane scrollPane = new JScrollPane();
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setViewportView(textAreaTicket);
    scrollPane.setPreferredSize(new Dimension(600, 300));

    final JButton okBtn = new JButton("Закрыть", DpuIcon.ACCEPT_16);
    okBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(PortalTicketPanel.this).dispose());

    // The single column grows with the window, and only the middle row holding the text grows
    // vertically.
    setLayout(new MigLayout("", "[grow]", "[][grow][]"));
    add(fileNameLbl, "wrap");
    add(scrollPane, "grow,wrap");
    add(okBtn, "right");
  }
}
