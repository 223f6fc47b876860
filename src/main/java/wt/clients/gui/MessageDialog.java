/*
 * This is an AWT notice dialog showing a read-only, word-wrapped message above a separator line
 * and one OK button. It disposes itself on an OK click, on Enter pressed on the button, or on
 * window close. Every constructor ends in the owner-and-modality one, which builds the grid-bag
 * layout and then localizes the button label and title from a shared resource bundle. Chaining
 * constructors set their title or message afterwards, so an explicit title replaces the localized
 * one. A component owner is resolved to its enclosing Frame, or to the frame of the context
 * applet. Each time it is shown, the dialog is first placed over its parent or on the screen.
 */
package wt.clients.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import symantec.itools.awt.LabelButton;
import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.util.FontUtility;
import wt.util.WTContext;

public class MessageDialog extends Dialog {
   private static final String versionID = "$Header: /Windchill/current/wt/clients/gui/MessageDialog.java 18    12/16/98 1:19p Usr $";

   /**
    * Creates a MessageDialog with the specified owner and modality.
    */

   public MessageDialog(Frame frame, boolean flag) {
      super(frame, flag);
      // The thread group is recorded so getContext can later find this dialog's context by group.
      contextGroup = WTContext.getContext().getThreadGroup();
      // This font is the current dialog font adjusted for the context locale, and the dialog,
      // message and button all use it.
      Font f2l = FontUtility.getCrossLocaleFont(getFont(), WTContext
            .getContext(this).getLocale());

      setLayout(new GridBagLayout());
      setVisible(false);
      // This is the initial size; addNotify later grows it by the window insets.
      setSize(346, 194);
      setFont(f2l);
      setBackground(new Color(0xc0c0c0));

      // A JTextArea is used so long messages wrap at word boundaries. It is made non-editable
      // below.
      messageLabel = new JTextArea();

      messageLabel.setBounds(20, 15, 306, 125);
      messageLabel.setFont(f2l);

      messageLabel.setLineWrap(true);
      messageLabel.setWrapStyleWord(true);
      messageLabel.setEditable(false);

      // A hidden caret keeps the read-only text from showing a cursor.
      DefaultCaret caret = new DefaultCaret();
      caret.setVisible(false);

      messageLabel.setCaret(caret);

      // The text area gets the same grey as the dialog so it reads as a label.
      messageLabel.setBackground(new Color(0xc0c0c0));
      GridBagConstraints gridBagConstraints;

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.weightx = 1.0;
      // Rows 0 and 1 both have weighty 1.0, so extra height is split between the message, filled
      // both ways, and the separator row.
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.insets = new Insets(15, 20, 0, 20);

      ((GridBagLayout) getLayout()).setConstraints(messageLabel,
            gridBagConstraints);
      add(messageLabel);

      okButton = new LabelButton();
      okButton.setFont(f2l);
      try {
         // "OK" is the default label. A veto is ignored, and localize may replace the text.
         okButton.setText("OK");
      }
      catch (PropertyVetoException propertyvetoexception) {
      }
      okButton.setBounds(253, 157, 78, 27);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.insets = new Insets(0, 0, 10, 15);
      // Internal padding makes the button larger than its own minimum size.
      gridBagConstraints.ipadx = 49;
      gridBagConstraints.ipady = 5;
      ((GridBagLayout) getLayout()).setConstraints(okButton, gridBagConstraints);
      add(okButton);

      horizontalLine1 = new HorizontalLine();
      try {
         horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
      }
      catch (PropertyVetoException propertyvetoexception1) {
      }
      horizontalLine1.setBounds(10, 147, 326, 2);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      // The line is anchored to the bottom of its row and stretched across it, just above the
      // button.
      gridBagConstraints.anchor = GridBagConstraints.SOUTH;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(7, 10, 0, 10);
      ((GridBagLayout) getLayout()).setConstraints(horizontalLine1,
            gridBagConstraints);
      add(horizontalLine1);
      // "Notice" is the fallback title; localize and the title-taking constructors may replace it.
      setTitle("Notice");

      // The listeners for close, button click and key press all end in dispose.
      SymWindow aSymWindow = new SymWindow();
      this.addWindowListener(aSymWindow);

      SymAction lSymAction = new SymAction();
      okButton.addActionListener(lSymAction);

      SymKey aSymKey = new SymKey();
      okButton.addKeyListener(aSymKey);

      // Localizing last lets bundle text replace the defaults set above.
      localize();
   }

   private void initResources() {
      try {
         // The locale comes from the context found through the recorded thread group. A missing
         // bundle leaves resources null, so the next dialog tries again.
         resources = ResourceBundle.getBundle(RESOURCES, getContext()
               .getLocale());
      }
      catch (java.util.MissingResourceException ex) {
         // trap this exception to keep from propagating further
         ex.printStackTrace();
      }
   }

   /**
    * The bundle is static, so it is loaded once with the locale of the first dialog that succeeds
    * and then reused by every later dialog. A missing okButtonLbl key jumps straight to the outer
    * catch, which also skips the title.
    */
   private void localize() {
      try {
         if (resources == null) {
            initResources();
         }
         if (resources == null)
            return;

         try {
            okButton.setText(resources.getString("okButtonLbl"));
         }
         catch (PropertyVetoException ex) {
         }
         setTitle(resources.getString("noticeTitle"));
      }
      catch (java.util.MissingResourceException ex) {
         // trap this exception to keep from propagating further
         ex.printStackTrace();
      }
   }

   /**
    * The size is read before super.addNotify because the peer created there supplies the insets.
    * Take insets of left 4, right 4, top 23 and bottom 4: the 346x194 content becomes 354x221, and
    * a child at (20,15) moves to (24,38). The flag stops a later addNotify from shifting
    * everything again.
    */
   public void addNotify() {
      // Record the size of the window prior to calling parents addNotify.
      Dimension d = getSize();

      super.addNotify();

      if (fComponentsAdjusted)
         return;

      // Adjust components according to the insets
      setSize(getInsets().left + getInsets().right + d.width,
            getInsets().top + getInsets().bottom + d.height);
      Component components[] = getComponents();
      for (int i = 0; i < components.length; i++) {
         Point p = components[i].getLocation();
         p.translate(getInsets().left, getInsets().top);
         components[i].setLocation(p);
      }
      fComponentsAdjusted = true;
   }

   // Used for addNotify check.
   boolean fComponentsAdjusted = false;

   JTextArea messageLabel;

   LabelButton okButton;

   HorizontalLine horizontalLine1;

   /**
    * Creates a MessageDialog with a specified owner, title and modality.
    */

   public MessageDialog(Frame frame, String s, boolean flag) {
      // The title is set after the base constructor has localized, so s overrides the bundle
      // title.
      this(frame, flag);
      setTitle(s);
   }

   /**
    * Creates a MessageDialog with a specified owner and modality.
    */

   public MessageDialog(Component component, boolean flag) {
      // The owner is the nearest Frame above the component; see getFrame.
      this(getFrame(component), flag);
   }

   /**
    * Creates a MessageDialog with a specified owner, title and modality.
    */

   public MessageDialog(Component component, String s, boolean flag) {
      this(getFrame(component), s, flag);
   }

   /**
    * Creates a MessageDialog with the specified owner, title and modality and displays a message.
    */

   public MessageDialog(Component component, String s, boolean flag, String s1) {
      this(getFrame(component), s, flag, s1);
   }

   /**
    * Creates a MessageDialog with the specified owner and modality and displays a message.
    */

   public MessageDialog(Component component, boolean flag, String s) {
      this(getFrame(component), flag, s);
   }

   /**
    * Creates a MessageDialog with the specified owner, title and modality and displays a message.
    */

   public MessageDialog(Frame frame, String s, boolean flag, String s1) {
      this(frame, s, flag);
      // The message is set after construction and wraps inside the text area.
      messageLabel.setText(s1);
   }

   /**
    * Creates a MessageDialog with the specified owner and modality and displays a message.
    */

   public MessageDialog(Frame frame, boolean flag, String s) {
      this(frame, flag);
      messageLabel.setText(s);
   }

   /**
    * Shows or hides this Dialog, positioning it first when it is shown.
    */

   public void setVisible(boolean flag) {
      // Placement happens only when showing, so hiding never moves the dialog, and the
      // constructor's setVisible(false) skips it.
      if (flag)
         setDisplayLocation();

      super.setVisible(flag);
   }

   /**
    * Shows the Dialog.
    */

   public void show() {
      // show is positioned too, so both ways of displaying the dialog place it first.
      setDisplayLocation();
      super.show();
   }

   /**
    * Places this Dialog centred over its parent, or on the screen if the
    * parent is not showing.
    */

   protected void setDisplayLocation() {
      // Over a showing parent, the dialog is centred using its actual bounds, and any coordinate
      // below 100 or past the screen edge becomes 100. A 346x194 dialog over a 400x300 parent at
      // (0,0) gives (27,53), and both become 100.
      Component component = getParent();
      Dimension dim = null;
      Dimension screenSize;

      // 800x600 is assumed only when there is no toolkit; it then bounds the clamping above.
      if (getToolkit() != null)
         screenSize = getToolkit().getScreenSize();
      else
         screenSize = new Dimension(800, 600);

      if (component != null && component.isShowing()) {
         Point point;
         Rectangle rectangle1;
         Rectangle rectangle2;
         point = component.getLocationOnScreen();
         rectangle1 = component.getBounds();
         rectangle2 = getBounds();

         int j = point.x + (rectangle1.width - rectangle2.width) / 2;
         int k = point.y + (rectangle1.height - rectangle2.height) / 2;

         if (j < 100 || j >= screenSize.width)
            j = 100;
         if (k < 100 || k >= screenSize.height)
            k = 100;
         setLocation(j, k);
      }
      else if (getToolkit() != null) {
         double d = 0.7;

         // Without a showing parent, the preferred size is used. On a 1024x768 screen with
         // preferred 346x194, x is 339 and y is (int)(287 * 0.7) = 200, slightly above centre.
         int x = (int) ((screenSize.width - getPreferredSize().width) / 2);
         int y = (int) (((screenSize.height - getPreferredSize().height) / 2) * d);
         setLocation(x, y);
      }
      else
         setLocation(100, 100);
   }

   private static String RESOURCES = "wt.clients.gui.GuiRB";

   /**
    * The bundle is shared by all dialogs; see localize.
    */
   private static ResourceBundle resources = null;

   private ThreadGroup contextGroup = null;

   class SymWindow extends java.awt.event.WindowAdapter {
      public void windowClosing(java.awt.event.WindowEvent event) {
         Object object = event.getSource();
         // Only closing events from this dialog itself dispose it.
         if (object == MessageDialog.this)
            Dialog1_WindowClosing(event);
      }
   }

   void Dialog1_WindowClosing(java.awt.event.WindowEvent event) {
      // Disposing releases the window and its peer; the dialog is not kept for reuse.
      dispose();
   }

   class SymAction implements java.awt.event.ActionListener {
      public void actionPerformed(java.awt.event.ActionEvent event) {
         Object object = event.getSource();
         // Only actions from the OK button close the dialog.
         if (object == okButton)
            okButton_Action(event);
      }
   }

   void okButton_Action(java.awt.event.ActionEvent event) {
      dispose();
   }

   class SymKey extends java.awt.event.KeyAdapter {
      public void keyPressed(java.awt.event.KeyEvent event) {
         Object object = event.getSource();
         if (object == okButton)
            okButton_KeyPress(event);
      }
   }

   void okButton_KeyPress(java.awt.event.KeyEvent event) {
      // Only Enter closes the dialog; other keys pressed on the button are ignored.
      if (event.getKeyCode() == KeyEvent.VK_ENTER) {
         dispose();
      }
   }

   /**
    * Prefers the context registered for the recorded thread group and falls back to the current
    * context when that lookup gives nothing.
    */
   private WTContext getContext() {
      WTContext context = null;

      if (contextGroup != null)
         context = WTContext.getContext(contextGroup);

      if (context == null)
         context = WTContext.getContext();

      return context;
   }

   /**
    * Walks up from the component to its Frame. If there is none, it tries the applet of the
    * current context, which can still give null.
    */
   private static Frame getFrame(Component component) {
      Frame frame = getComponentFrame(component);
      if (frame == null) {
         component = WTContext.getContext().getApplet();
         frame = getComponentFrame(component);
      }
      return frame;
   }

   private static Frame getComponentFrame(Component component) {
      Frame frame = null;

      // The component itself is checked first, then each parent in turn; null is returned when no
      // ancestor is a Frame.
      while (component != null && !(component instanceof Frame))
         component = component.getParent();

      if (component != null)
         frame = (Frame) component;

      return frame;
   }
}
