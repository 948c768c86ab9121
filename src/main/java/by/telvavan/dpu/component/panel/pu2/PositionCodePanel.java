/*
 * A Swing panel that edits a full position code made of four parts: a group code with index, a
 * category code, a qualification category or rank, and a derivative code. The group part is picked
 * from an occupation directory dialog, and the entry's type fills the read-only category field and
 * both combo models. setValue rebuilds the same state from a stored five-part array by searching
 * the directory through DirectoryService. getValue joins the parts with hyphens, and the result is
 * cached in positionCode. highlightInvalidPositionCodeFields marks parts that are blank or have no
 * selection.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.OkigDirectoryPanel;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.service.directory.DirectoryService;
import by.telvavan.ssf.flk.constants.DerivationCodes;
import by.telvavan.ssf.flk.constants.DerivativeProfessionsCodes;
import by.telvavan.ssf.flk.constants.QualificationCategoryDescription;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.Okig;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionCodePanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(PositionCodePanel.class);
    /**
     * Used only by setValue, which searches its directory list to rebuild tooltips and combo
     * choices from stored data.
     */
    private final DirectoryService directoryService = DirectoryService.getInstance();
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JComboBox<String> qualificationCategoryTxt;
    /**
     * Typed Object because the model holds DerivativeProfessionsCodes constants, DerivationCodes
     * constants or plain strings, depending on the category.
     */
    private JComboBox<Object> derivationCodeTxt;
    /**
     * Holds the string getValue built at its last refresh, read through the generated getter.
     */
    @Getter
    private String positionCode;
    @Getter
    private OkigDirectoryPanel okigDirectoryPanel;

    public PositionCodePanel() {
        this.initComponents();
    }

    /**
     * The period string goes only to the directory panel built here, before initComponents wires
     * the click handler that uses it.
     */
    public PositionCodePanel(String quarterAndYearPack) {
        okigDirectoryPanel = new OkigDirectoryPanel(quarterAndYearPack);
        this.initComponents();
    }


    private void initComponents() {
        // The hand cursor marks the field as clickable, because its text is set only by a
        // directory pick or setValue.
        this.jTextField1 = new UpperCaseTextField();
        this.jTextField1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.jTextField2 = new JTextField();
        this.qualificationCategoryTxt = new JComboBox<>();
        // The cached positionCode is refreshed when either combo's selection changes and after
        // a directory pick.
        this.qualificationCategoryTxt.addActionListener(e -> positionCode = getValue());
        this.derivationCodeTxt = new JComboBox<>();
        this.derivationCodeTxt.addActionListener(e -> positionCode = getValue());
        // Disabled because the category code is always written by a pick or setValue, never typed.
        this.jTextField2.setEnabled(false);

        this.jTextField1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The old selection is cleared first, so a non-null getSelected() after the dialog
                // means a pick was made in this dialog. Closing it with no pick leaves every field
                // unchanged. A panel built without a period gets the full directory on first use.
                if (okigDirectoryPanel == null) {
                    okigDirectoryPanel = new OkigDirectoryPanel();
                }
                okigDirectoryPanel.deselectAll();
                new ModalDialog("ОКРБ \"Занятия\"", okigDirectoryPanel);
                if (okigDirectoryPanel.getSelected() != null) {
                    // Group code and index are joined with a hyphen, e.g. group 1234 and index
                    // "005" give "1234-005".
                    jTextField1.setText(okigDirectoryPanel.getSelected().getGroupCode() + "-" +
                            okigDirectoryPanel.getSelected().getIndexCode());
                    jTextField1.setToolTipText(okigDirectoryPanel.getSelected().getName());
                    // Worker entries: the rank string split on hyphens gives the choices, e.g.
                    // "2-3-4" gives "2", "3" and "4".
                    if ("01".equals(okigDirectoryPanel.getSelected().getType())) {
                        jTextField2.setText("01");
                        qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(
                                okigDirectoryPanel.getSelected().getRank().split("-")));
                        derivationCodeTxt.setModel(new DefaultComboBoxModel<>(DerivativeProfessionsCodes.values()));
                    } else if ("02".equals(okigDirectoryPanel.getSelected().getType())) {
                        jTextField2.setText("02");
                        // Employee entries: only QualificationCategoryDescription constants whose
                        // code appears in the hyphen-split category list are kept, shown by
                        // description in enum order.
                        List<String> strings = Arrays.asList(okigDirectoryPanel.getSelected().getCategory().split("-"));
                        String[] arr = Arrays.stream(QualificationCategoryDescription.values()).filter(qualificationCategoryDescription -> strings.contains(qualificationCategoryDescription.getCode())).map(QualificationCategoryDescription::getDescription)
                                .toArray(String[]::new);
                        qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(arr));
                        derivationCodeTxt.setModel(new DefaultComboBoxModel<>(DerivationCodes.values()));
                    } else {
                        jTextField2.setText("00");
                        qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(new String[]{"0"}));
                        derivationCodeTxt.setModel(new DefaultComboBoxModel<>(new String[]{"00"}));
                    }
                    // Computed again after all parts are set, since the combo listeners may have
                    // fired while the models were only partly replaced.
                    positionCode = getValue();
                }
            }
        });
        this.setBorder(BorderFactory.createTitledBorder("Полный код должности служащего (профессии рабочего)"));
        // Two columns with the label on the left and a growing field on the right; "wrap 2" starts
        // a new row after every pair.
        this.setLayout(new MigLayout("wrap 2,fill", "[][grow]"));
        this.add(new JLabel("<html>Код начальной группы занятий, порядковый номер в группе:</html>"), "");
        this.add(this.jTextField1, "growx");
        this.add(new JLabel("<html>Код категории работников (00 - без категории ,01 - рабочие, 02 - служащие):</html>"), "");
        this.add(this.jTextField2, "growx");
        this.add(new JLabel("<html>Код квалификационной категории должности служащего (разряда профессии рабочего): </html>"), "");
        this.add(this.qualificationCategoryTxt, "growx");
        this.add(new JLabel("Код производной:"), "");
        this.add(this.derivationCodeTxt, "growx");

    }

    /**
     * Expects at least five elements: group code, index, category code, qualification and
     * derivative code. For categories "01" and "02", data[0] is parsed as an int, so a non-numeric
     * group code throws NumberFormatException.
     */
    public void setValue(String[] data) {
        jTextField1.setText(data[0] + "-" + data[1]);
        jTextField2.setText(data[2]);

        String code = data[0] + "-" + data[1];
        if (StringUtils.isNotBlank(code)) {
            // The tooltip is the name of the first directory entry whose string form starts with
            // the joined code, or the name of a new empty Okig when none matches.
            jTextField1.setToolTipText(directoryService.getOkig().stream().filter(okig -> okig.toString().startsWith(code)).findFirst()
                    .orElse(new Okig()).getName());
        }
        // Stays -1 when the qualification is blank; a non-blank value that is not numeric throws
        // NumberFormatException.
        int qIndex = -1;
        if (StringUtils.isNotBlank(data[3])) {
            qIndex = Integer.parseInt(data[3]);
        }

        if ("02".equals(data[2])) {
            // Finds the entry with the same group and index whose category list contains the
            // stored qualification; its categories are then turned into descriptions, as in a
            // directory pick.
            List<String> split = Arrays.asList(directoryService.getOkig().stream()
                    .filter(okig -> Integer.parseInt(data[0]) == okig.getGroupCode() &&
                            data[1].equals(okig.getIndexCode()) &&
                            Arrays.asList(okig.getCategory().split("-")).contains(data[3]))
                    .findFirst()
                    .orElse(new Okig()).getCategory().split("-"));
            String[] arr = Arrays.stream(QualificationCategoryDescription.values()).filter(qualificationCategoryDescription -> split.contains(qualificationCategoryDescription.getCode())).map(QualificationCategoryDescription::getDescription)
                    .toArray(String[]::new);

            qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(arr));
            derivationCodeTxt.setModel(new DefaultComboBoxModel<>(DerivationCodes.values()));
            int finalQIndex = qIndex;
            // Selects the first description starting with the qualification digit, e.g. qIndex 3
            // picks the first description beginning with "3".
            qualificationCategoryTxt.setSelectedItem(Arrays.stream(arr).filter(s -> s.startsWith(String.valueOf(finalQIndex))).findFirst().orElse(""));
            // The derivation constant is selected only when one has a code equal to data[4];
            // otherwise the selection is left as it is.
            Arrays.stream(DerivationCodes.values()).filter(derivationCodes -> data[4].equals(derivationCodes.getCode())).findFirst().ifPresent(
                    derivationCodes -> derivationCodeTxt.setSelectedItem(derivationCodes)
            );
        } else if ("01".equals(data[2])) {
            // Same search for worker entries, matched on the rank list instead of the category
            // list; that entry's ranks become the choices.
            String[] split = directoryService.getOkig().stream()
                    .filter(okig -> Integer.parseInt(data[0]) == okig.getGroupCode() &&
                            data[1].equals(okig.getIndexCode()) &&
                            Arrays.asList(okig.getRank().split("-")).contains(data[3]))
                    .findFirst().orElse(new Okig()).getRank().split("-");
            qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(split));
            derivationCodeTxt.setModel(new DefaultComboBoxModel<>(DerivativeProfessionsCodes.values()));
            qualificationCategoryTxt.setSelectedItem(qIndex);
            derivationCodeTxt.setSelectedItem(Arrays.stream(DerivativeProfessionsCodes.values()).filter(derivativeProfessionsCodes -> data[4].equals(derivativeProfessionsCodes.getCode())).findFirst().orElse(null));
        } else if ("00".equals(data[2])) {
            qualificationCategoryTxt.setModel(new DefaultComboBoxModel<>(new String[]{"0"}));
            derivationCodeTxt.setModel(new DefaultComboBoxModel<>(new String[]{"00"}));
        }
        // Applied last with the raw strings. A non-editable JComboBox ignores an item that equals
        // nothing in its model, so this changes the selection only where items are plain strings,
        // such as "0" and "00" for category "00".
        qualificationCategoryTxt.setSelectedItem(data[3]);
        derivationCodeTxt.setSelectedItem(data[4]);

    }

    /**
     * The qualification contributes only its first character, and the derivation only its digits.
     * A missing selection becomes a single space. E.g. "1234-005", "02", a description starting
     * "3" and an item with text "12" give "1234-005-02-3-12".
     */
    public String getValue() {
        return jTextField1.getText() + "-" + jTextField2.getText() + "-" +
                (qualificationCategoryTxt.getSelectedItem() != null ? qualificationCategoryTxt.getSelectedItem().toString().substring(0, 1) : " ") + "-" +
                (derivationCodeTxt.getSelectedItem() != null ? this.getDigitsOrEmpty(derivationCodeTxt.getSelectedItem().toString()) : " ");
    }

    private String getDigitsOrEmpty(String data) {
        // Every non-digit becomes a space, e.g. "0 3x" becomes "0 3 ". If nothing but spaces
        // remains, that string is returned as is, keeping its length; an empty input returns "".
        String newString = data.replaceAll("[^\\d]", " ");
        if (StringUtils.isBlank(newString)) {
            return newString;
        }
        // Strips the spaces, leaving only the digits, e.g. "0 3 " gives "03".
        return newString.replaceAll("\\s*", "");
    }

    public void highlightInvalidPositionCodeFields(ValidationResult error) {
        // All four markers are reset first, so marks from an earlier call disappear once a part is
        // filled.
        jTextField1.putClientProperty("JComponent.outline", "");
        jTextField2.putClientProperty("JComponent.outline", "");
        qualificationCategoryTxt.setBorder(UIManager.getBorder("ComboBox.border"));
        derivationCodeTxt.setBorder(UIManager.getBorder("ComboBox.border"));
        // A blank field is marked and shows the error detail as its tooltip; the group field adds
        // it on a new line below the entry name.
        if (StringUtils.isBlank(jTextField1.getText())) {
            jTextField1.putClientProperty("JComponent.outline", "error");
            jTextField1.setToolTipText(jTextField1.getToolTipText() + "\n" + error.getDetailMessage());
        }
        if (StringUtils.isBlank(jTextField2.getText())) {
            jTextField2.putClientProperty("JComponent.outline", "error");
            jTextField2.setToolTipText(error.getDetailMessage());
        }

        // An index of -1 means the model is empty or the selected item is not in it.
        if (qualificationCategoryTxt.getSelectedIndex() == -1) {
            qualificationCategoryTxt.setBorder(BorderFactory.createLineBorder(Color.PINK));
            qualificationCategoryTxt.setToolTipText(error.getDetailMessage());
        }
        if (derivationCodeTxt.getSelectedIndex() == -1) {
            derivationCodeTxt.setBorder(BorderFactory.createLineBorder(Color.PINK));
            derivationCodeTxt.setToolTipText(error.getDetailMessage());
        }
    }

}
