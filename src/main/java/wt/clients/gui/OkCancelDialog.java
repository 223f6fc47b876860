package wt.clients.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import wt.util.WTContext;
import wt.util.WTMessage;

public class OkCancelDialog extends Dialog {

   public static final int OK = 0;
   public static final int CANCEL = -1;

   private static final String RESOURCES = "wt.clients.gui.GuiRB";

   private int action = CANCEL;
   private final TextArea messageArea = new TextArea("", 4, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
   private final Button okButton = new Button();
   private final Button cancelButton = new Button();

   public OkCancelDialog(Component component, boolean modal, String message) {
      this(component, WTMessage.getLocalizedMessage(RESOURCES, "noticeTitle", null, WTContext.getContext().getLocale()),
            modal, message);
   }

   public OkCancelDialog(Component component, String title, boolean modal, String message) {
      super(getFrame(component), title, modal);
      messageArea.setEditable(false);
      messageArea.setText(message);
      okButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "okButtonLbl", null, WTContext.getContext().getLocale()));
      cancelButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "cancelButtonLbl", null, WTContext.getContext().getLocale()));
      Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(okButton);
      buttons.add(cancelButton);
      setLayout(new BorderLayout(5, 5));
      add(messageArea, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      ActionListener close = new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            action = (event.getSource() == okButton) ? OK : CANCEL;
            dispose();
         }
      };
      okButton.addActionListener(close);
      cancelButton.addActionListener(close);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            action = CANCEL;
            dispose();
         }
      });
      pack();
      setLocationRelativeTo(getOwner());
   }

   public int getAction() {
      return action;
   }

   private static Frame getFrame(Component component) {
      Window window = (component == null) ? null : SwingUtilities.getWindowAncestor(component);
      if (component instanceof Frame)
         return (Frame) component;
      if (window instanceof Frame)
         return (Frame) window;
      Component applet = WTContext.getContext().getApplet();
      return (applet == null || applet == component) ? null : getFrame(applet);
   }
}
