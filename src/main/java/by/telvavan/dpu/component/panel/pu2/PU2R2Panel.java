/*
 * Edits one PU2R2 record in a window: the position code above two tabs, sections 2.1 and 2.2 in
 * one tab, the qualification section 2.3 in the other, with save and cancel buttons. The
 * constructor takes an eight-character group-index prefix from the stored code and builds the
 * panels. It then loads the stored code, dropping it and updating the record if the directory
 * lacks it, and marks validation errors. The positionCode prefix tracks the OKIG directory
 * selection; when the directory panel is removed with a different group-index chosen, all
 * qualification categories are reset. Save copies panel values into the record, then updates or
 * inserts it and closes the window.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.panel.directory.OkigDirectoryPanel;
import by.telvavan.dpu.component.table.model.pack.pu2.PU2R2QualificationInfoTableModel;
import by.telvavan.dpu.component.table.pu2.PU2R2PositionInfoTable;
import by.telvavan.dpu.component.table.pu2.PU2R2QualificationInfoTable;
import by.telvavan.dpu.component.table.util.ErrorTableRenderer;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2Repository;
import by.telvavan.ssf.flk.constants.DerivationCodes;
import by.telvavan.ssf.flk.constants.DerivativeProfessionsCodes;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.directory.OkigDirectory;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2;
import by.telvavan.ssf.flk.models.pack.pu2.StatesQualificationCategory;
import by.telvavan.ssf.flk.service.DirectoryInstance;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PU2R2Panel extends JPanel {

  private static final Logger log = LoggerFactory.getLogger(PU2R2Panel.class);

  /**
   * The same record is passed to both tab panels and is written back by updateData before it is
   * updated or saved.
   */
  private final PU2R2 pu2R2;
  private PU2R2QualificationInfoTable pu2R2QualificationInfoTable;
  private PU2R2PositionInfoTable pu2R2PositionInfoTable;
  /**
   * Created in initComponents and handed to both tab panels; setData, updateData and the save
   * handler all read or write it.
   */
  private PositionCodePanel positionCodePanel;
  /**
   * Validation results shown when the panel opens; if null, highlightInvalidFields returns at
   * once.
   */
  private final Set<ValidationResult> errorSet;
  private final PU2R2Repository pu2R2Repository = new PU2R2Repository();
  //Используется для сравнивания, если код(Справочник ОКИГ(должность)) был выбран в Add Dialog.
  //И этот код был поменян на другой, тогда категории квалификации подраздела 2.3 сбрасываются.
  private String positionCode;
  private final String quarterAndYearPack;
  private PU2R2PositionInfoMainPanel pu2R2PositionInfoMainPanel;
  private final String status;

  public PU2R2Panel(PU2R2 pu2R2, Set<ValidationResult> errorSet, String status,
                    String quarterAndYearPack) {
    this.status = status;
    this.quarterAndYearPack = quarterAndYearPack;
    this.pu2R2 = pu2R2;
    this.errorSet = errorSet;
    // A code such as 1234-567-01-2-00 matches, and its first eight characters, 1234-567, become
    // the starting prefix; without a match the prefix is empty, which the directory listener
    // treats as having no earlier selection.
    Pattern positionCodePattern = Pattern.compile("\\d{4}-\\d{3}-\\d{2}-\\d-\\d{2}");
    Matcher matcher = positionCodePattern.matcher(pu2R2.getPositionCode() != null ? pu2R2.getPositionCode() : "");
    this.positionCode = matcher.find() ? pu2R2.getPositionCode().substring(0, 8) : "";
    // Order matters: setData and highlightInvalidFields both use the panels that initComponents
    // creates.
    initComponents();
    setData();
    highlightInvalidFields(errorSet);
  }

  /**
   * Only a code that splits into exactly five dash-separated parts is shown. A code missing from
   * the directory is cleared and the record is updated in the repository at once, so it is not
   * reported again on the next open.
   */
  private void setData() {
    String[] data;
    if (StringUtils.isNotBlank(pu2R2.getPositionCode())
            && (data = pu2R2.getPositionCode().split("-")).length == 5) {
      //если кода нет в справочнике
      if (wrongCode(pu2R2.getPositionCode())) {
        DpuDialog.showInfoDialog("Внимание",
                "Значение \"Код должности служащего (профессии рабочего)\" отсутствует в справочнике \"ОКРБ Занятия\"," +
                        " он будет удален");
        pu2R2.setPositionCode(null);
        pu2R2Repository.update(pu2R2);
      } else {
        // The five parts, for example 1234, 567, 01, 2 and 00, are handed to the code panel.
        this.positionCodePanel.setValue(data);
      }
    }
  }

  /**
   * Copies the edited values from the panels into the record; called only from the save handler.
   */
  private void updateData() {
    pu2R2.setPositionCode(positionCodePanel.getValue());
    pu2R2.setNamePosition(pu2R2PositionInfoMainPanel.getNamePosition());
    pu2R2.setNameSubdivision(pu2R2PositionInfoMainPanel.getSubdivisionPosition());
    // The combo box text maps to its leading digit, so "1 - внешнее совместительство" becomes "1";
    // text matching none of the three cases leaves the previous part-time code unchanged, while
    // null clears it.
    if (pu2R2PositionInfoMainPanel.getPartTimeJobCode() != null) {
      switch (pu2R2PositionInfoMainPanel.getPartTimeJobCode()) {
        case ("0 - основное место работы"):
          pu2R2.setPartTimeCode("0");
          break;
        case ("1 - внешнее совместительство"):
          pu2R2.setPartTimeCode("1");
          break;
        case ("2 - внутреннее совместительство"):
          pu2R2.setPartTimeCode("2");
          break;
      }
    } else pu2R2.setPartTimeCode(null);
  }

  private void initComponents() {
    this.positionCodePanel = new PositionCodePanel(quarterAndYearPack);
    this.pu2R2QualificationInfoTable = new PU2R2QualificationInfoTable(pu2R2.getPu2R2Qualification());
    // Column 0 of the qualification table is given a minimum width of 95 pixels.
    this.pu2R2QualificationInfoTable.getColumnModel().getColumn(0).setMinWidth(95);
    JTabbedPane tabs = new JTabbedPane();
    this.pu2R2PositionInfoMainPanel = new PU2R2PositionInfoMainPanel(pu2R2, errorSet, status, positionCodePanel, positionCodePanel.getOkigDirectoryPanel());
    this.pu2R2PositionInfoTable = pu2R2PositionInfoMainPanel.getPu2R2PositionInfoTable();
    tabs.addTab("Подраздел 2.1 и 2.2", pu2R2PositionInfoMainPanel);
    PU2R2QualificationInfoMainPanel pu2R2QualificationInfoMainPanel = new PU2R2QualificationInfoMainPanel(this.positionCodePanel, this.pu2R2QualificationInfoTable, pu2R2, errorSet, quarterAndYearPack);
    tabs.addTab("Подраздел 2.3", pu2R2QualificationInfoMainPanel);
    JButton saveBtn = new JButton("Сохранить", DpuIcon.ACCEPT_16);
    JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
    // Cancel disposes the window without copying panel values or calling the repository.
    cancelBtn.addActionListener(event -> SwingUtilities.getWindowAncestor(this).dispose());
    OkigDirectoryPanel okigDirectoryPanel = positionCodePanel.getOkigDirectoryPanel();
    // Only ancestorRemoved is handled; it fires when the directory panel is removed from a visible
    // hierarchy.
    okigDirectoryPanel.addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent e) {
      }

      @Override
      public void ancestorRemoved(AncestorEvent e) {
        // With a known prefix, the selected group-index is compared with it; a null selection
        // compares the prefix with itself, so nothing is reset.
        if (!PU2R2Panel.this.positionCode.equals("")) {
          if (PU2R2Panel.this.positionCodePanel != null && PU2R2Panel.this.positionCodePanel.getPositionCode() != null) {
            if (!PU2R2Panel.this.positionCode.equals(
                    okigDirectoryPanel.getSelected() != null
                            ? okigDirectoryPanel.getSelected().getGroupCode() + "-"
                            + okigDirectoryPanel.getSelected().getIndexCode() : PU2R2Panel.this.positionCode)) {
              // If the prefix was 1234-567 and 1234-568 is now selected, the prefix is updated and
              // each qualification row gets a new StatesQualificationCategory, with the table
              // model refreshed after every row.
              positionCode = okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode();
              pu2R2.getPu2R2Qualification().forEach(pu2R2Qualification -> {
                pu2R2Qualification.setStatesQualificationCategory(new StatesQualificationCategory());
                ((PU2R2QualificationInfoTableModel)PU2R2Panel.this.pu2R2QualificationInfoTable.getModel()).fireTableDataChanged();
              });
            }
          }
        } else {
          // With no earlier prefix, the first selection is only remembered, so qualifications
          // entered before any code was chosen are kept.
          if(okigDirectoryPanel.getSelected() != null) {
            PU2R2Panel.this.positionCode = okigDirectoryPanel.getSelected().getGroupCode() + "-" + okigDirectoryPanel.getSelected().getIndexCode();
          }
        }
      }

      @Override
      public void ancestorMoved(AncestorEvent e) {
      }
    });
    // Saving needs a position code in the code panel, or a notice is shown and the window stays
    // open. A record with an id is updated; one without an id is inserted.
    saveBtn.addActionListener(event -> {
      try {
        if (positionCodePanel.getPositionCode() != null) {
          updateData();
          if (pu2R2.getId() != null) {
            pu2R2Repository.update(pu2R2);
          } else {
            pu2R2Repository.save(pu2R2);
          }
          SwingUtilities.getWindowAncestor(this).dispose();
        } else  DpuDialog.showInfoDialog("Внимание","Код должности служащего (профессии рабочего) обязательно должен быть заполнен");
      } catch (Exception e) {
        // A failure while copying or persisting is only logged; dispose is skipped, so the window
        // stays open.
        log.error(e.getMessage(), e);
      }
    });
    // One growing column; the rows hold the code panel, the tabs with a preferred height of 350,
    // and a button row fixed at its minimum height.
    setLayout(new MigLayout("fill", "[grow]", "[][][min!]"));
    add(positionCodePanel, "grow,span");
    add(tabs, "h :350:,grow,span");
    add(cancelBtn, "split 2,right");
    add(saveBtn, "");
  }

  /**
   * Applies each result to its field, then groups the row-level results by row index for the two
   * tables.
   */
  private void highlightInvalidFields(Set<ValidationResult> errorSet) {
    if (errorSet == null) return;
    Map<Integer, Set<ValidationResult>> positionErrorsByRow = new HashMap<>();
    Map<Integer, Set<ValidationResult>> qualificationErrorsByRow = new HashMap<>();
    for (ValidationResult result : errorSet) {
      switch (result.getError()) {
        // Missing or wrong code errors are passed to the code panel's own highlighting.
        case PU2_S2_NO_JOB_CODE:
        case PU2_S2_WRONG_CODE:
          positionCodePanel.highlightInvalidPositionCodeFields(result);
          break;
        case PU2_S2_NO_DATA_PART_2_1:
        case PU2_S2_WRONG_DATA_PART_2_1:
          highlightInvalidS2_1(result);
          break;
        case PU2_S2_NAME_POSITION_WRONG:
          // The position name is marked only while it is still blank, unlike the subdivision name,
          // which is marked whenever its error is reported.
          if (StringUtils.isBlank(pu2R2PositionInfoMainPanel.getjTextArea().getText())) {
            pu2R2PositionInfoMainPanel.getjTextArea().setBackground(Color.PINK);
            pu2R2PositionInfoMainPanel.getjTextArea().setToolTipText(result.getDetailMessage());
          }
          break;
        case PU2_S2_NAME_SUBDIVISION_WRONG:
          pu2R2PositionInfoMainPanel.getjTextArea2().setBackground(Color.PINK);
          pu2R2PositionInfoMainPanel.getjTextArea2().setToolTipText(result.getDetailMessage());
          break;
        // Part-time code errors add a tooltip only, with no colour.
        case PU2_S2_HIRE_PART_TIME_JOB_CODE:
          pu2R2PositionInfoMainPanel.getJComboBox().setToolTipText(result.getDetailMessage());
          break;
      }
      // Apart from the switch, enum names starting with PU2_S2_2 go to the position table and
      // PU2_S2_3 to the qualification table, keyed by getIdx; several results for one row share
      // one set.
      if (result.getError().name().startsWith("PU2_S2_2")) {
        positionErrorsByRow.computeIfAbsent(result.getIdx(), k -> new HashSet<>()).add(result);
      } else if (result.getError().name().startsWith("PU2_S2_3")) {
        qualificationErrorsByRow.computeIfAbsent(result.getIdx(), k -> new HashSet<>()).add(result);
      }
    }
    // Every column of each table gets a renderer over that table's map, and the repaint makes the
    // new renderers take effect.
    for (int i = 0; i < pu2R2PositionInfoTable.getColumnCount(); i++) {
      pu2R2PositionInfoTable.getColumnModel().getColumn(i)
              .setCellRenderer(new ErrorTableRenderer(positionErrorsByRow));
    }
    pu2R2PositionInfoTable.repaint();
    for (int i = 0; i < pu2R2QualificationInfoTable.getColumnCount(); i++) {
      pu2R2QualificationInfoTable.getColumnModel().getColumn(i)
              .setCellRenderer(new ErrorTableRenderer(qualificationErrorsByRow));
    }
    pu2R2QualificationInfoTable.repaint();
  }

  /**
   * Any 2.1 error turns both text areas pink and gives them and the part-time combo box the same
   * message.
   */
  private void highlightInvalidS2_1(ValidationResult error) {
    pu2R2PositionInfoMainPanel.getJComboBox().setToolTipText(error.getDetailMessage());
    pu2R2PositionInfoMainPanel.getjTextArea().setBackground(Color.PINK);
    pu2R2PositionInfoMainPanel.getjTextArea().setToolTipText(error.getDetailMessage());
    pu2R2PositionInfoMainPanel.getjTextArea2().setBackground(Color.PINK);
    pu2R2PositionInfoMainPanel.getjTextArea2().setToolTipText(error.getDetailMessage());
  }
//проверка на отсутствие кода в справочнике
  private boolean wrongCode(String code) {
    // Reads fixed offsets of the five-part code, for example 1234-567-01-2-00: characters 9-10
    // hold the segment, 0-10 the group, index and segment, 12 the grade, and 14 onward the
    // derivative code. Returns true when no entry matches.
    OkigDirectory okigDirectory = DirectoryInstance.getInstance().getDirectories().getOkigDirectory();
    // Segment 01 is looked up among workers; the directory code only has to start with the first
    // 11 characters, and the derivative code must be one of DerivativeProfessionsCodes.
    if(code.startsWith("01",9)) {
      return okigDirectory.getWorkers().stream().noneMatch(w -> w.getCode().startsWith(code.substring(0,11)) //совпадение первых 11 символов кода
              && w.getCode().substring(12).contains(code.substring(12,13)) //2 Разряд работ
              && Arrays.stream(DerivativeProfessionsCodes.values()).anyMatch(derivationCodes -> derivationCodes.getCode().equals(code.substring(14)))); //код типа вторичной профессии
    } else if(code.startsWith("02", 9)) {
      return okigDirectory.getClerk().stream().noneMatch(w -> w.getCode().substring(0,11).equals(code.substring(0,11)) //совпадение первых 11 символов кода
              && w.getCode().substring(12).contains(code.substring(12,13)) //2 Разряд работ
              && Arrays.stream(DerivationCodes.values()).anyMatch(derivationCodes -> derivationCodes.getCode().equals(code.substring(14)))); //код типа вторичной профессии
    } else {
      // Any other segment counts as found only if some uncategorised entry is a prefix of the code
      // and the derivative code is 00, as in 1234-567-03-0-00.
      return okigDirectory.getNoneCategory().stream().noneMatch(w -> code.startsWith(w.getCode())) //Определяем сегмент существует ли такой
              || !code.substring(14).equals("00"); // производный код равен 00
    }
  }
}
