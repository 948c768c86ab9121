/*
 * Swing panel for editing the hire and dismissal details of one PU2R2Position record, meant to sit
 * inside a window that it closes itself. The constructor must run initComponents first, because
 * setData and highlightInvalidFields both use the widgets it creates. setData copies the record's
 * hire and dismissal strings into formatted text fields. Each field also serves as the editor of a
 * DatePicker, so updateData reads dates back through the pickers rather than from raw text.
 * Pressing the save button copies every field back into the record, updates it through the
 * repository if it has an id or saves it otherwise, and then disposes the enclosing window.
 */
package by.telvavan.dpu.component.panel.pu2;

import by.telvavan.dpu.component.dialog.ModalDialog;
import by.telvavan.dpu.component.panel.directory.DismissCausePanel;
import by.telvavan.dpu.component.util.CbxModel;
import by.telvavan.dpu.component.util.DpuDialog;
import by.telvavan.dpu.component.util.DpuIcon;
import by.telvavan.dpu.component.util.UpperCaseTextField;
import by.telvavan.dpu.database.repository.pack.pu2.PU2R2PositionRepository;
import by.telvavan.ssf.flk.Error;
import by.telvavan.ssf.flk.models.ValidationResult;
import by.telvavan.ssf.flk.models.pack.pu2.PU2R2Position;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import raven.datetime.DatePicker;

public class PU2R2PositionInfoPanel extends JPanel {
  /**
   * The leading null entry lets the combo box show an empty choice. setData finds an entry by the
   * stored code as a prefix, and updateData recovers the code by stripping every non-digit, so "02
   * - трудовой договор на неопределенный срок" becomes "02".
   */
  private static final String[] LABOR_ACTIVITIES = new String[]
      {null, "01 - контракт", "02 - трудовой договор на неопределенный срок",
          "03 - срочный трудовой договор", "04 - без заключения трудового договора"};

  /**
   * The record is edited in place: updateData writes into the hire and dismissal objects returned
   * by its getters, and the same instance is then passed to the repository.
   */
  private final PU2R2Position pu2R2Position;
  private final PU2R2PositionRepository repository;

  private JComboBox<String> partTimeJobCode;
  private JTextField grooundCodeTxt;
  private JTextField orderNumber;
  private JTextField hOrderNumber;
  private JFormattedTextField dismissTxt;
  private JFormattedTextField dOrderTxt;
  private JFormattedTextField dhOrderTxt;
  private JFormattedTextField employmentTxt;
  /**
   * Each picker wraps the matching text field above as its editor. Validation checks ask the
   * picker for the selected date, but error outlines and tooltips are put on the text field.
   */
  private DatePicker dismissDate;
  private DatePicker dOrderDate;
  private DatePicker dhOrderDate;
  private DatePicker employmentDate;

  /**
   * errorSet may be null or empty, in which case no field is highlighted.
   */
  public PU2R2PositionInfoPanel(PU2R2Position pu2R2Position, Set<ValidationResult> errorSet) {
    this.repository = new PU2R2PositionRepository();
    this.pu2R2Position = pu2R2Position;
    initComponents();
    setData();
    highlightInvalidFields(errorSet);
  }

  private void setData() {
    dhOrderTxt.setText(pu2R2Position.getHireInfo().getOrderDate());
    hOrderNumber.setText(pu2R2Position.getHireInfo().getOrderNumber());
    employmentTxt.setText(pu2R2Position.getHireInfo().getEmploymentDate());
    dismissTxt.setText(pu2R2Position.getDimissalInfo().getDismissDate());
    grooundCodeTxt.setText(pu2R2Position.getDimissalInfo().getDismissGroundsCode());
    dOrderTxt.setText(pu2R2Position.getDimissalInfo().getOrderDate());
    orderNumber.setText(pu2R2Position.getDimissalInfo().getOrderNumber());
    String jobCode = pu2R2Position.getHireInfo().getPartTimeJobCode();
    // A blank code, or one that matches no entry, leaves the combo box on no selection.
    if (StringUtils.isNotBlank(jobCode)) {
      partTimeJobCode.setSelectedItem(
          Arrays.stream(LABOR_ACTIVITIES)
              .filter(Objects::nonNull)
              .filter(s -> s.startsWith(jobCode)).findFirst().orElse(null));
    } else {
      partTimeJobCode.setSelectedItem(null);
    }
  }

  /**
   * Dates are taken from the pickers as strings, so the result depends on what the picker has
   * selected rather than on any partial text left in the editor.
   */
  private void updateData() {
    pu2R2Position.getHireInfo().setOrderDate(dhOrderDate.getSelectedDateAsString());
    pu2R2Position.getHireInfo().setOrderNumber(hOrderNumber.getText());
    pu2R2Position.getHireInfo().setEmploymentDate(employmentDate.getSelectedDateAsString());
    if (partTimeJobCode.getSelectedItem() != null) {
      // The selected label is reduced to its digits. For example, "04 - без заключения трудового
      // договора" is stored as "04".
      pu2R2Position.getHireInfo().setPartTimeJobCode(String.valueOf(partTimeJobCode.getSelectedItem()).replaceAll("[^\\d]", ""));
    } else {
      pu2R2Position.getHireInfo().setPartTimeJobCode(null);
    }
    pu2R2Position.getDimissalInfo().setDismissDate(dismissDate.getSelectedDateAsString());
    pu2R2Position.getDimissalInfo().setDismissGroundsCode(grooundCodeTxt.getText());
    pu2R2Position.getDimissalInfo().setOrderDate(dOrderDate.getSelectedDateAsString());
    pu2R2Position.getDimissalInfo().setOrderNumber(orderNumber.getText());
  }

  private void initComponents() {
    dismissTxt = new JFormattedTextField();
    dOrderTxt = new JFormattedTextField();
    dhOrderTxt = new JFormattedTextField();
    employmentTxt = new JFormattedTextField();
    partTimeJobCode = new JComboBox<>();
    // Because the model is built from LABOR_ACTIVITIES, the null entry is a real option the user
    // can select.
    partTimeJobCode.setModel(new DefaultComboBoxModel<>(LABOR_ACTIVITIES));
    hOrderNumber = new UpperCaseTextField();
    dhOrderDate = createDatePicker(dhOrderTxt);
    employmentDate = createDatePicker(employmentTxt);
    dismissDate = createDatePicker(dismissTxt);
    dOrderDate = createDatePicker(dOrderTxt);
    // Two columns: the labels, then the right-aligned inputs. "w 120::" gives the text fields a
    // minimum width of 120, while "w ::120" below caps the combo box at 120.
    JPanel hirePanel = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
    hirePanel.add(new JLabel("Дата приёма:"), "");
    hirePanel.add(employmentTxt, "w 120::");
    hirePanel.add(new JLabel("Дата приказа:"), "");
    hirePanel.add(dhOrderTxt, "w 120::");
    hirePanel.add(new JLabel("Номер приказа:"), "");
    hirePanel.add(hOrderNumber, "w 120::");
    hirePanel.add(new JLabel("Код вида ТД:"), "");
    hirePanel.add(partTimeJobCode, "w ::120");
    grooundCodeTxt = new UpperCaseTextField();
    orderNumber = new UpperCaseTextField();
    JButton cancelBtn = new JButton("Отмена", DpuIcon.CANCEL_16);
    JButton saveBtn = new JButton("Принять", DpuIcon.ACCEPT_16);
    // Cancel closes the window without calling updateData, so the record keeps its original
    // values.
    cancelBtn.addActionListener(o -> SwingUtilities.getWindowAncestor(this).dispose());
    saveBtn.addActionListener(o -> {
      updateData();
      // A record without an id is treated as new and goes through save; any other record goes
      // through update.
      if (pu2R2Position.getId() != null) {
        repository.update(pu2R2Position);
      } else {
        repository.save(pu2R2Position);
      }

      SwingUtilities.getWindowAncestor(this).dispose();
    });
    hirePanel.setBorder(BorderFactory.createTitledBorder("Сведения о приёме (переводе) на работу"));
    // Until a dismissal date is picked, each typed key is consumed so that no character reaches
    // the grounds code field, and a notice is shown instead.
    grooundCodeTxt.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        super.keyTyped(e);
        if (dismissDate.getSelectedDate() == null) {
          e.consume();
          DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
        }
      }
    });
    // The mouse listener is attached only if the field is enabled at this point in construction;
    // enabling it later would not add the listener.
    if (grooundCodeTxt.isEnabled()) {
      grooundCodeTxt.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (dismissDate.getSelectedDate() != null) {
            // The dismissal-cause list is built for the selected dismissal date. Its choice is
            // read as soon as the ModalDialog constructor returns. The field text is replaced only
            // when a cause with a non-null code was chosen; otherwise the current text stays.
            DismissCausePanel dismissCausePanel = new DismissCausePanel(dismissDate.getSelectedDate());
            new ModalDialog("Код основания увольнения", dismissCausePanel);
            if ((dismissCausePanel.getDimissCause() != null) && dismissCausePanel.getDimissCause().getCode() != null) {
              grooundCodeTxt.setText(dismissCausePanel.getDimissCause().getCode());
            }
          } else {
            DpuDialog.showInfoDialog("Внимание", "Заполните дату увольнения");
          }
        }
      });
    }

    JPanel panelDimissal = new JPanel(new MigLayout("wrap 2,fill", "[][right]"));
    panelDimissal.setBorder(BorderFactory.createTitledBorder("Сведения об увольнении с работы"));
    panelDimissal.add(new JLabel("Дата увольнения:"), "");
    panelDimissal.add(dismissTxt, "w 120::");
    panelDimissal.add(new JLabel("Дата приказа:"), "");
    panelDimissal.add(dOrderTxt, "w 120::");
    panelDimissal.add(new JLabel("Номер приказа:"), "");
    panelDimissal.add(orderNumber, "w 120::");
    panelDimissal.add(new JLabel("Код основания:"), "");
    panelDimissal.add(grooundCodeTxt, "w 120::");

    // The first row grows and holds both sections side by side. The second row stays at its
    // minimum size and holds the cancel and save buttons.
    setLayout(new MigLayout("fill", "", "[grow][min!]"));
    add(hirePanel, "grow");
    add(panelDimissal, "grow,wrap");
    add(cancelBtn, "span,split 2,right");
    add(saveBtn, "");
  }

  /**
   * The "JComponent.outline" client property comes from FlatLaf: "error" draws an error outline
   * and an empty string clears it. The combo box is marked with an error renderer instead.
   */
  private void highlightInvalidFields(Set<ValidationResult> errorSet) {
    if (errorSet == null || CollectionUtils.isEmpty(errorSet)) {
      return;
    }
    // Outlines on the text fields are cleared before any are set. This happens only when there is
    // at least one error, so a field stays marked only for the errors in this set.
    dismissTxt.putClientProperty("JComponent.outline", "");
    dOrderTxt.putClientProperty("JComponent.outline", "");
    dhOrderTxt.putClientProperty("JComponent.outline", "");
    employmentTxt.putClientProperty("JComponent.outline", "");
    grooundCodeTxt.putClientProperty("JComponent.outline", "");
    orderNumber.putClientProperty("JComponent.outline", "");
    hOrderNumber.putClientProperty("JComponent.outline", "");


    for (ValidationResult validationResult : errorSet) {
      // The "all fields required" errors mark only the fields that are still empty. Dates count as
      // empty when their picker has no selected date; order numbers count as empty when their text
      // is blank.
      if (validationResult.getError().equals(Error.PU2_S2_2_HIRE_ALL_FIELDS_REQUIRED)) {
        if (StringUtils.isBlank(hOrderNumber.getText())) {
          hOrderNumber.putClientProperty("JComponent.outline", "error");
          hOrderNumber.setToolTipText(validationResult.getDetailMessage());
        }
        if (dhOrderDate.getSelectedDate() == null) {
          dhOrderTxt.putClientProperty("JComponent.outline", "error");
          dhOrderTxt.setToolTipText(validationResult.getDetailMessage());
        }
        if (employmentDate.getSelectedDate() == null) {
          employmentTxt.putClientProperty("JComponent.outline", "error");
          employmentTxt.setToolTipText(validationResult.getDetailMessage());
        }
        if (partTimeJobCode.getSelectedItem() == null) {
          partTimeJobCode.setRenderer(CbxModel.ERROR_CBX_RENDERER);
          partTimeJobCode.setToolTipText(validationResult.getDetailMessage());
        }
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_ALL_FIELDS_REQUIRED)) {
        if (dismissDate.getSelectedDate() == null) {
          dismissTxt.putClientProperty("JComponent.outline", "error");
          dismissTxt.setToolTipText(validationResult.getDetailMessage());
        }
        if (StringUtils.isBlank(orderNumber.getText())) {
          orderNumber.putClientProperty("JComponent.outline", "error");
          orderNumber.setToolTipText(validationResult.getDetailMessage());
        }
        if (dOrderDate.getSelectedDate() == null) {
          dOrderTxt.putClientProperty("JComponent.outline", "error");
          dOrderTxt.setToolTipText(validationResult.getDetailMessage());
        }
        if (StringUtils.isBlank(grooundCodeTxt.getText())) {
          grooundCodeTxt.putClientProperty("JComponent.outline", "error");
          grooundCodeTxt.setToolTipText(validationResult.getDetailMessage());
        }
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_BEFORE_HIRE)) {
        dismissTxt.putClientProperty("JComponent.outline", "error");
        dismissTxt.setToolTipText(validationResult.getDetailMessage());
        employmentTxt.putClientProperty("JComponent.outline", "error");
        employmentTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S1_POSITION_EMP_DATE_REQUIRED)) {
        employmentTxt.putClientProperty("JComponent.outline", "error");
        employmentTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_DATE_NOT_IN_PERIOD)) {
        dismissTxt.putClientProperty("JComponent.outline", "error");
        dismissTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_HIRE_DATA_IN_NOT_PERIOD)) {
        employmentTxt.putClientProperty("JComponent.outline", "error");
        employmentTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_CROSS_SENIORITY)) {
        employmentTxt.putClientProperty("JComponent.outline", "error");
        employmentTxt.setToolTipText(validationResult.getDetailMessage());
        dismissTxt.putClientProperty("JComponent.outline", "error");
        dismissTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_HIRE_DATE_GREATER_TODAY)) {
        employmentTxt.putClientProperty("JComponent.outline", "error");
        employmentTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_HIRE_ORDER_DATE_GREATER_TODAY)) {
        dhOrderTxt.putClientProperty("JComponent.outline", "error");
        dhOrderTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_DATE_GREATER_TODAY)) {
        dismissTxt.putClientProperty("JComponent.outline", "error");
        dismissTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_ORDER_DATE_GREATER_TODAY)) {
        dOrderTxt.putClientProperty("JComponent.outline", "error");
        dOrderTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_DISMISS_GROUNDS_CODE)) {
        grooundCodeTxt.putClientProperty("JComponent.outline", "error");
        grooundCodeTxt.setToolTipText(validationResult.getDetailMessage());
      } else if (validationResult.getError().equals(Error.PU2_S2_2_OLD_DISMISSAL_GROUND_CODE)) {
        dismissTxt.putClientProperty("JComponent.outline", "error");
        dismissTxt.setToolTipText(validationResult.getDetailMessage());
      }
    }
  }

  /**
   * The picker accepts dates up to 31 days after today, counted when each date is checked. For
   * example, on the 1st of a 31-day month, the 1st of the next month is the last selectable day.
   * Any earlier date is allowed.
   */
  private DatePicker createDatePicker(JFormattedTextField textField) {
    DatePicker datePicker = new DatePicker();
    datePicker.setAnimationEnabled(false);
    // The popup closes once a date is picked, so a single click completes the selection.
    datePicker.setCloseAfterSelected(true);
    datePicker.setDateSelectionAble(date -> {
      return !date.isAfter(LocalDate.now().plusDays(31));
    });
    datePicker.setEditor(textField);
    return datePicker;
  }
}
