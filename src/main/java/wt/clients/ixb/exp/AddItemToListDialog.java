package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import wt.ixb.clientAccess.IXBHandlerDescription;

public class AddItemToListDialog extends JDialog implements ActionListener
{
  private final JFrame parent;
  private final GeneralPanel genPanel;
  private final JList targetList;
  private final boolean generators;
  private final JList choices;
  private final JButton ok;

  public AddItemToListDialog(JFrame parent, GeneralPanel genPanel, JList targetList, IXBHandlerDescription[] handlers, String title, boolean generators)
  {
    super(parent, title, true);
    this.parent = parent;
    this.genPanel = genPanel;
    this.targetList = targetList;
    this.generators = generators;
    choices = new JList(handlers != null ? handlers : new IXBHandlerDescription[0]);
    choices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ok = new JButton(genPanel.rb.getString("37"));
    ok.setToolTipText(genPanel.rb.getString(generators ? "77" : "116"));
    JButton cancel = new JButton(genPanel.rb.getString("38"));
    ok.addActionListener(this);
    cancel.addActionListener(this);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(new JScrollPane(choices), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setSize(350, 250);
    setLocationRelativeTo(parent);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() != ok) {
      dispose();
      return;
    }
    IXBHandlerDescription chosen = (IXBHandlerDescription) choices.getSelectedValue();
    if (chosen == null) {
      JOptionPane.showMessageDialog(this, genPanel.rb.getString(generators ? "217" : "219"),
          genPanel.rb.getString(generators ? "216" : "218"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    dispose();
    try {
      if (generators)
        new NavigatorSearchDialog(parent, genPanel, targetList, chosen.getId()).setVisible(true);
      else
        new FilterByTimeDialog(parent, genPanel, targetList, chosen.getId()).setVisible(true);
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(parent, ex.getLocalizedMessage(), genPanel.rb.getString("87"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
