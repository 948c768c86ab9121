/*
 * Builds a side column of eight labelled action buttons next to a record table, each button
 * forwarding to one PuFormAction method. The render mode hides some buttons, and the pack status
 * shows the view button and disables the rest. Everything is built once in the constructor, and
 * nothing in this class changes the button state later. A double-click on the table opens view or
 * card depending on whether the view button is visible. The table is wrapped in a scroll pane to
 * the right of the button column.
 */
package by.telvavan.dpu.component.panel;

import by.telvavan.dpu.component.util.AbstractPuPanelRenderMode;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.PuFormAction;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The four constructor values are final and read by initComponents; puTable can be any Component,
 * and it receives the mouse listener and becomes the scroll pane's view.
 */
public class AbstractPuPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(AbstractPuPanel.class);
    private final Component puTable;
    private final PuFormAction puFormAction;
    private final String packStatus;
    private final AbstractPuPanelRenderMode renderMode;
    protected JButton addBtn, editBtn, saveBtn, checkBtn, deleteBtn, cleanBtn, printBtn, viewBtn;
    private JPanel panel;
    private JScrollPane scrollPane;

    /**
     * Fields are assigned before initComponents because its checks and listeners read them.
     */
    public AbstractPuPanel(final Component puTable, final PuFormAction puFormAction, final AbstractPuPanelRenderMode renderMode, final String packStatus) {
        super();
        this.puTable = puTable;
        this.packStatus = packStatus;
        this.puFormAction = puFormAction;
        this.renderMode = renderMode;
        initComponents();
    }

    private void initComponents() {
        /*
         * Создание кнопок, их подписей и слушателей
         */

        addBtn =
                createJButton("Добавить", DpuIcon.ADD_16, e -> puFormAction.add());
        editBtn =
                createJButton("Редактировать", DpuIcon.FORM_16, e -> puFormAction.card());
        viewBtn =
                createJButton("Просмотр", DpuIcon.CONTROL_16, e -> puFormAction.view());
        saveBtn =
                createJButton("Сохранить", DpuIcon.ACCEPT_16, o -> puFormAction.save());
        checkBtn =
                createJButton("Проверить", DpuIcon.VALIDATE_16, o -> puFormAction.check());
        deleteBtn =
                createJButton("Удалить", DpuIcon.DELETE_16, o -> puFormAction.delete());
        cleanBtn =
                createJButton("Очистить", DpuIcon.CLEAN_16, o -> puFormAction.clean());
        printBtn =
                createJButton("Печать", DpuIcon.PRINT_16, o -> puFormAction.print());

        // Hiding differs from disabling: THIRD_EXP removes add and edit, SECOND_PU_CHILD_DIALOG
        // removes check, print and save, and any other mode leaves visibility to the status rules
        // below.
        if (AbstractPuPanelRenderMode.THIRD_EXP.equals(renderMode)) {
            addBtn.setVisible(false);
            editBtn.setVisible(false);
        } else if (AbstractPuPanelRenderMode.SECOND_PU_CHILD_DIALOG.equals(renderMode)) {
            checkBtn.setVisible(false);
            printBtn.setVisible(false);
            saveBtn.setVisible(false);
        }


        // The view button appears only for the "pu2r2PACKAGED" status. A null packStatus hides it.
        viewBtn.setVisible(packStatus == null ? false : packStatus.equals("pu2r2PACKAGED"));

        // For a packaged status, every button except view is disabled. The panel is then read-only
        // apart from viewing.
        if (packStatus != null && packStatus.equals("pu2r2PACKAGED")) {
            addBtn.setEnabled(false);
            editBtn.setEnabled(false);
            saveBtn.setEnabled(false);
            checkBtn.setEnabled(false);
            deleteBtn.setEnabled(false);
            cleanBtn.setEnabled(false);
            printBtn.setEnabled(false);
        }
        // The status match is exact and case-sensitive; with PACKAGED the same seven buttons are
        // disabled, and since view stays hidden for any status other than pu2r2PACKAGED, no
        // visible button is enabled.
        if (packStatus != null && packStatus.equals("PACKAGED")) {
            addBtn.setEnabled(false);
            editBtn.setEnabled(false);
            saveBtn.setEnabled(false);
            checkBtn.setEnabled(false);
            deleteBtn.setEnabled(false);
            cleanBtn.setEnabled(false);
            printBtn.setEnabled(false);
        }




        // The choice rests on viewBtn visibility, not on enabled state, and it calls puFormAction
        // directly, so card runs even when editBtn is hidden or disabled.
        puTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A triple click delivers counts 1, 2 and 3, so only the event with count 2
                // triggers an action.
                if (e.getClickCount() == 2) {
                    if (viewBtn.isVisible())
                        puFormAction.view();
                    else
                        puFormAction.card();
                }
            }
        });

/*
 * Создание панели
 */
        panel = new JPanel(new MigLayout("hidemode 3,filly"));
        panel.setBorder(BorderFactory.createTitledBorder(""));
        // North docks stack from the top in the order they are added: save, check, print, view,
        // add, edit.
        panel.add(saveBtn, "dock north,gap 4 4 5 4");
        panel.add(checkBtn, "dock north,gap 4 4 5 4");
        panel.add(printBtn, "dock north,gap 4 4 5 4");
        panel.add(viewBtn, "dock north,gap 4 4 5 4");
        panel.add(addBtn, "dock north,gap 4 4 5 4");
        panel.add(editBtn, "dock north,gap 4 4 5 4");
        // Each south dock takes the lowest free edge, so cleanBtn sits at the very bottom with
        // deleteBtn just above it.
        panel.add(cleanBtn, "dock south,gap 4 4 5 4");
        panel.add(deleteBtn, "dock south,gap 4 4 5 4");
/*
 * Создание скрол панели
 */
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(puTable);
/*
 * Слои
 */
        setLayout(new MigLayout("fill", "[][grow]"));
        add(panel, "grow");
        add(scrollPane, "grow");
    }

    /**
     * <b>Метод создания JButton</b>
     * <p>
     * Задает имя, добавляет иконку
     *
     * @param name           - текст в кнопке
     * @param icon           - рисунок в кнопке
     * @param actionListener - навешивание слушателя
     * @return - JButton
     */
    private JButton createJButton(String name, ImageIcon icon, ActionListener actionListener) {
        // Left alignment keeps icons and labels lined up down the column even though the button
        // texts differ in length.
        JButton button = new JButton(name, icon);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(actionListener);
        return button;
    }
}
