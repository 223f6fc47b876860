package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import wt.clients.gui.MessageDialog;
import wt.clients.ixb.IXBOptions;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.ixb.util.IXBClientUtil;
import wt.clients.util.FontUtility;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.util.WTContext;

public class ObjectExpFrame extends JFrame implements ActionListener
{
  private static final String RESOURCE = "wt.clients.ixb.ixbResource";

  private final ResourceBundle rb;
  private final ObjectExpPanel objPanel;
  private final JTextArea resultsTA = new JTextArea(10, 60);
  private JApplet parentApplet;
  private HelpSystem helpSystem;

  JPanel rPanel;
  private ButtonWithFixedTooltip preview;
  private ButtonWithFixedTooltip submit;
  private ButtonWithFixedTooltip saveLog;
  private ButtonWithFixedTooltip exit;
  private ButtonWithFixedTooltip cancel;
  private ButtonWithFixedTooltip help;

  public ObjectExpFrame(String exportObjectId)
  {
    rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    setTitle(rb.getString("120"));
    JPanel panel = (JPanel) getContentPane();
    Font font = FontUtility.getCrossLocaleFont(panel.getFont(), WTContext.getContext(this).getLocale());
    panel.setLayout(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    rPanel = new RulesPanel(rb, font);
    objPanel = new ObjectExpPanel(this, rb, exportObjectId);

    JPanel top = new JPanel(new BorderLayout(5, 5));
    top.add(objPanel, BorderLayout.CENTER);
    top.add(rPanel, BorderLayout.SOUTH);

    resultsTA.setEditable(false);
    resultsTA.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        objPanel.setMouseNotPressed(false);
      }
    });
    resultsTA.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        objPanel.setMouseNotPressed(true);
      }
    });
    JScrollPane results = new JScrollPane(resultsTA);
    results.setBorder(BorderFactory.createTitledBorder(rb.getString("10")));

    preview = button("67", "73", font);
    submit = button("1", "74", font);
    saveLog = button("89", "90", font);
    exit = button("2", "75", font);
    cancel = button("38", "95", font);
    help = button("72", "76", font);
    cancel.setEnabled(false);
    JPanel buttons = new JPanel(new GridLayout(1, 6, 5, 5));
    buttons.add(preview);
    buttons.add(submit);
    buttons.add(saveLog);
    buttons.add(exit);
    buttons.add(cancel);
    buttons.add(help);

    JPanel bottom = new JPanel(new BorderLayout(5, 5));
    bottom.add(results, BorderLayout.CENTER);
    bottom.add(buttons, BorderLayout.SOUTH);

    panel.add(new JScrollPane(top), BorderLayout.CENTER);
    panel.add(bottom, BorderLayout.SOUTH);
    pack();
  }

  private ButtonWithFixedTooltip button(String labelKey, String tipKey, Font font)
  {
    ButtonWithFixedTooltip b = new ButtonWithFixedTooltip(rb.getString(labelKey), rb.getString(tipKey), font);
    b.addActionListener(this);
    return b;
  }

  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    if (src == preview || src == submit) {
      objPanel.setMouseNotPressed(true);
      objPanel.submitToServer(src == preview);
    }
    else if (src == saveLog) {
      new IXBClientUtil().saveLog(this, objPanel);
    }
    else if (src == cancel) {
      objPanel.abortServerRequest();
    }
    else if (src == help) {
      try {
        if (helpSystem == null)
          helpSystem = new NFHelpSystem("ExportImport", getContext().getAppletContext(), getContext().getCodeBase(), IXBOptions.HELP_TARGET,
              ResourceBundle.getBundle(IXBOptions.HELP_RESOURCE, WTContext.getContext().getLocale()));
        helpSystem.showHelp("ExportFrameContext");
      }
      catch (Exception ex) {
        new MessageDialog(this, true, ex.getLocalizedMessage()).setVisible(true);
      }
    }
    else if (src == exit) {
      dispose();
    }
  }

  public void preExpImpRequest()
  {
    setButtonsEnabled(false);
  }

  public void postExpImpRequest()
  {
    setButtonsEnabled(true);
  }

  private void setButtonsEnabled(boolean enabled)
  {
    preview.setEnabled(enabled);
    submit.setEnabled(enabled);
    saveLog.setEnabled(enabled);
    exit.setEnabled(enabled);
    help.setEnabled(enabled);
    cancel.setEnabled(!enabled);
  }

  public JTextArea getResultsAndDetailsTA()
  {
    return resultsTA;
  }

  public void setApplet(JApplet applet)
  {
    parentApplet = applet;
  }

  public WTContext getContext()
  {
    WTContext wtc = null;
    if (parentApplet != null)
      wtc = WTContext.getContext(parentApplet);
    return wtc != null ? wtc : WTContext.getContext();
  }
}
