package wt.clients.ixb.exp;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.ixb.clientAccess.IXBHelper;
import wt.util.WTException;

public class RulesPanel extends JPanel implements ActionListener
{
  private final ResourceBundle rb;

  JTextField mapRulesTF = new JTextField(40);
  JTextField policyRulesTF = new JTextField(40);
  JTextField saveAsTF = new JTextField(40);
  ButtonWithFixedTooltip mapRulesBtn;
  ButtonWithFixedTooltip policyRulesBtn;
  ButtonWithFixedTooltip saveAsBtn;
  JCheckBox checkBoxLog;
  JCheckBox checkBoxJarInJar;
  JRadioButton rbAction;
  JRadioButton rbPolicy;
  JComboBox jcbActors = new JComboBox();
  Vector vActors = new Vector();

  public RulesPanel(ResourceBundle rb, Font font)
  {
    this.rb = rb;
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createEtchedBorder());

    mapRulesBtn = new ButtonWithFixedTooltip(rb.getString("29"), rb.getString("34"), font);
    policyRulesBtn = new ButtonWithFixedTooltip(rb.getString("29"), rb.getString("202"), font);
    saveAsBtn = new ButtonWithFixedTooltip(rb.getString("29"), rb.getString("36"), font);
    mapRulesBtn.addActionListener(this);
    policyRulesBtn.addActionListener(this);
    saveAsBtn.addActionListener(this);

    rbAction = new JRadioButton(rb.getString("205"), true);
    rbPolicy = new JRadioButton(rb.getString("204"));
    ButtonGroup group = new ButtonGroup();
    group.add(rbAction);
    group.add(rbPolicy);

    try {
      Vector actors = IXBHelper.service.getListOfExportActors(false, rb.getLocale());
      if (actors != null)
        vActors = actors;
    }
    catch (WTException e) {
      e.printStackTrace();
      rbAction.setEnabled(false);
      rbPolicy.setSelected(true);
    }
    for (int i = 0; i < vActors.size(); i++)
      jcbActors.addItem(vActors.elementAt(i).toString());

    checkBoxLog = new JCheckBox(rb.getString("85"));
    checkBoxJarInJar = new JCheckBox(rb.getString("304"));

    addRow(0, new JLabel(rb.getString("32")), mapRulesTF, mapRulesBtn);
    addRow(1, rbAction, jcbActors, null);
    addRow(2, rbPolicy, policyRulesTF, policyRulesBtn);
    addRow(3, new JLabel(rb.getString("35")), saveAsTF, saveAsBtn);
    addRow(4, checkBoxLog, checkBoxJarInJar, null);
    if (font != null) {
      for (java.awt.Component c : getComponents())
        c.setFont(font);
    }
  }

  private void addRow(int row, java.awt.Component label, java.awt.Component field, java.awt.Component button)
  {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.insets = new Insets(2, 5, 2, 5);
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    add(label, c);
    c.gridx = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(field, c);
    if (button != null) {
      c.gridx = 2;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      add(button, c);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    JTextField target = e.getSource() == mapRulesBtn ? mapRulesTF : e.getSource() == policyRulesBtn ? policyRulesTF : saveAsTF;
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(rb.getString("212"));
    if (target.getText().length() > 0)
      chooser.setSelectedFile(new File(target.getText()));
    int choice = target == saveAsTF ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
    if (choice == JFileChooser.APPROVE_OPTION)
      target.setText(chooser.getSelectedFile().getPath());
  }
}
