package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.Font;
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
import wt.clients.prodmgmt.ConfigSpecDialog;
import wt.clients.util.FontUtility;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainerRef;
import wt.util.WTContext;

public class IXBExportFrame extends JFrame implements ActionListener
{
  private static final String RESOURCE = "wt.clients.ixb.ixbResource";

  private final ResourceBundle rb;
  private final GeneralPanel gPanel;
  private final JTextArea resultsTA = new JTextArea(10, 60);
  private JApplet parentApplet;
  private HelpSystem helpSystem;

  JPanel rPanel;
  ButtonWithFixedTooltip setConfigSpec;
  ButtonWithFixedTooltip preview;
  ButtonWithFixedTooltip submit;
  ButtonWithFixedTooltip saveLog;
  ButtonWithFixedTooltip exit;
  ButtonWithFixedTooltip cancel;
  ButtonWithFixedTooltip help;

  public IXBExportFrame(WTContainerRef containerRef)
  {
    rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
    setTitle(rb.getString("0"));
    JPanel panel = (JPanel) getContentPane();
    Font font = FontUtility.getCrossLocaleFont(panel.getFont(), WTContext.getContext(this).getLocale());
    panel.setLayout(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    rPanel = new RulesPanel(rb, font);
    gPanel = new GeneralPanel(this, rb, containerRef);

    JPanel top = new JPanel(new BorderLayout(5, 5));
    top.add(gPanel, BorderLayout.CENTER);
    top.add(rPanel, BorderLayout.SOUTH);

    resultsTA.setEditable(false);
    resultsTA.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        gPanel.setMouseNotPressed(false);
      }
    });
    resultsTA.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        gPanel.setMouseNotPressed(true);
      }
    });
    JScrollPane results = new JScrollPane(resultsTA);
    results.setBorder(BorderFactory.createTitledBorder(rb.getString("10")));

    setConfigSpec = button("301", "302", font);
    preview = button("67", "73", font);
    submit = button("1", "74", font);
    saveLog = button("89", "90", font);
    exit = button("2", "75", font);
    cancel = button("38", "95", font);
    help = button("72", "76", font);
    cancel.setEnabled(false);
    JPanel buttons = new JPanel();
    buttons.add(setConfigSpec);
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
    if (src == preview) {
      gPanel.setMouseNotPressed(true);
      gPanel.submitToServer(true);
    }
    else if (src == submit) {
      gPanel.setMouseNotPressed(true);
      gPanel.submitToServer(false);
    }
    else if (src == saveLog) {
      new IXBClientUtil().saveLog(this, gPanel);
    }
    else if (src == cancel) {
      gPanel.abortServerRequest();
    }
    else if (src == setConfigSpec) {
      new ConfigSpecDialog(this, rb.getString("303"), true).setVisible(true);
    }
    else if (src == help) {
      showHelp();
    }
    else if (src == exit) {
      dispose();
    }
  }

  private void showHelp()
  {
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
