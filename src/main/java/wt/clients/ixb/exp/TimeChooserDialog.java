package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import wt.util.WTStandardDateFormat;

public class TimeChooserDialog extends JDialog implements ActionListener
{
  private final JTextField target;
  private final String format;
  private final JSpinner spinner;
  private final JButton ok;

  public TimeChooserDialog(JFrame parent, JTextField target, ResourceBundle rb)
  {
    super(parent, rb.getString("60"), true);
    this.target = target;
    this.format = rb.getString("309");
    Date initial = new Date();
    try {
      if (target.getText().trim().length() > 0)
        initial = WTStandardDateFormat.parse(target.getText().trim(), format);
    }
    catch (ParseException e) {
    }
    spinner = new JSpinner(new SpinnerDateModel(initial, null, null, java.util.Calendar.MINUTE));
    spinner.setEditor(new JSpinner.DateEditor(spinner, format));
    ok = new JButton(rb.getString("37"));
    JButton cancel = new JButton(rb.getString("38"));
    ok.addActionListener(this);
    cancel.addActionListener(this);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(spinner, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(parent);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == ok)
      target.setText(WTStandardDateFormat.format((Date) spinner.getValue(), format));
    dispose();
  }
}
