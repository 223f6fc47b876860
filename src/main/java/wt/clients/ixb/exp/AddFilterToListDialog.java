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

public class AddFilterToListDialog extends JDialog implements ActionListener
{
  private final JFrame parent;
  private final ObjectExpPanel objPanel;
  private final JList targetList;
  private final JList choices;
  private final JButton ok;

  public AddFilterToListDialog(JFrame parent, ObjectExpPanel objPanel, JList targetList, IXBHandlerDescription[] handlers, String title, boolean generators)
  {
    super(parent, title, true);
    this.parent = parent;
    this.objPanel = objPanel;
    this.targetList = targetList;
    choices = new JList(handlers != null ? handlers : new IXBHandlerDescription[0]);
    choices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ok = new JButton(objPanel.rb.getString("37"));
    ok.setToolTipText(objPanel.rb.getString("116"));
    JButton cancel = new JButton(objPanel.rb.getString("38"));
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
      JOptionPane.showMessageDialog(this, objPanel.rb.getString("219"),
          objPanel.rb.getString("218"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    dispose();
    try {
      new FilterByTimeDialog(parent, objPanel, targetList, chosen.getId()).setVisible(true);
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(parent, ex.getLocalizedMessage(), objPanel.rb.getString("87"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
