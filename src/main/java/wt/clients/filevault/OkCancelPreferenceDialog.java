/*
 * An AWT dialog that asks whether files should be moved instead of removed, offering one checkbox
 * with OK and Cancel buttons. The constructor lays out the components, wires listeners for closing
 * the window, clicking the buttons and pressing Enter on them, then fills in localized labels. OK
 * stores 4 or 5 in pref_value from the checkbox and sets action to OK, while Cancel sets action to
 * CANCEL. Each path tells the registered ActionListeners and disposes the dialog, running under
 * the WTContext captured at construction. Callers then read getAction and getPreference.
 */
package wt.clients.filevault;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.WrappingLabel;
import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.checker.SwingLookAndFeelSetter;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class OkCancelPreferenceDialog extends Dialog {

    public OkCancelPreferenceDialog(Frame frame) {
        super(frame);

        // The thread group is captured here, on the creating thread, so that handlers later run on
        // the AWT event thread can restore the same WTContext through setContext and getContext.
        contextGroup = WTContext.getContext().getThreadGroup();

        setLayout(new GridBagLayout());
        setBackground(java.awt.Color.lightGray);
        setFont(new Font("Dialog", Font.PLAIN, 11));
        // This base size excludes the window insets; addNotify later grows it by them.
        setSize(374, 200);
        setVisible(false);
        messagePanel.setLayout(new BorderLayout(0, 0));
        // The setBounds calls that follow only give starting positions, because GridBagLayout
        // recomputes every child's bounds when the dialog is laid out.
        add(messagePanel, new GridBagConstraintsD(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 30, 0, 15), 0, 0));
        messagePanel.setBounds(25,132,334,22);
        try {
            // This is placeholder text that callers replace through setDisplayMessage; the veto
            // exception that WrappingLabel declares is ignored.
            messageLabel.setText("Message goes here");
        }
        catch (PropertyVetoException ex) {}
        messagePanel.add("Center", messageLabel);
        messageLabel.setBounds(0,0,304,52);
        checkboxPanel.setLayout(new BorderLayout(0, 0));
        add(checkboxPanel, new GridBagConstraintsD(GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 30, 5, 35), 0, 0));
        // The moveButton checkbox is the panel's only child, and its state is what processOkAction
        // turns into the preference value.
        checkboxPanel.add("Center", moveButton);
        checkboxPanel.setBounds(35,20,304,22);
        try {
            horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        }
        catch (PropertyVetoException ex) {}
        add(horizontalLine1, new GridBagConstraintsD(GridBagConstraints.RELATIVE, 2, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 3, 10), 5, 5));
        horizontalLine1.setBounds(10,187,354,2);
        // Because GridLayout has a nonzero row count, it ignores the column count and places both
        // buttons side by side in one row.
        buttonPanel.setLayout(new GridLayout(1, 1, 3, 0));
        add(buttonPanel, new GridBagConstraintsD(GridBagConstraints.RELATIVE, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 15, 10, 15), 0, 0));
        buttonPanel.setBounds(250,199,109,22);
        // The "x" labels are placeholders that localize() overwrites at the end of the
        // constructor.
        okButton.setLabel("xOK");
        buttonPanel.add(okButton);
        okButton.setBounds(0,0,53,22);
        cancelButton.setLabel("xCancel");
        buttonPanel.add(cancelButton);
        cancelButton.setBounds(56,0,53,22);

        SymWindow aSymWindow = new SymWindow();
        this.addWindowListener(aSymWindow);
        SymAction lSymAction = new SymAction();
        okButton.addActionListener(lSymAction);
        cancelButton.addActionListener(lSymAction);
        SymKey aSymKey = new SymKey();
        okButton.addKeyListener(aSymKey);
        cancelButton.addKeyListener(aSymKey);

        // localize() runs last, after every component exists, because it relabels the buttons and
        // checkbox using the context locale.
        localize();
        SwingLookAndFeelSetter.setLookAndFeel();
    }

    public OkCancelPreferenceDialog(Frame frame, boolean modal) {
        this(frame);
        setModal(modal);
    }

    /**
     * The size is read before super.addNotify because the insets are only known once the native
     * peer exists. With insets of 4, 4, 23 and 4, the 374x200 size becomes 382x227 and each child
     * moves by (4,23).
     */
    public void addNotify() {
        Dimension d = getSize();
        super.addNotify();
        if (fComponentsAdjusted)
            return;
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(insets.left, insets.top);
            components[i].setLocation(p);
        }
        // This flag stops a second addNotify, for example after the dialog is disposed and shown
        // again, from adding the insets twice.
        fComponentsAdjusted = true;
    }

    boolean fComponentsAdjusted = false;

    public OkCancelPreferenceDialog(Frame frame, String title, boolean modal) {
        this(frame, modal);
        setTitle(title);
    }

    /**
     * Only the name is stored, and nothing in this class reads it back apart from
     * getPreferenceName.
     */
    public OkCancelPreferenceDialog(Frame frame, boolean modal, String pref) throws WTException {
        this(frame, modal);
        setPreferenceName(pref);
    }

    public void setVisible(boolean b) {
        if (b) {
            // Center over the parent, falling back to 50,50 when off-screen
            Rectangle r = getParent().getBounds();
            Rectangle r2 = getBounds();
            // For a parent at (100,100) sized 800x600, x = 100 + (800-374)/2 = 313 and y = 100 +
            // (600-200)/2 = 300. A result of zero or less falls back to 50.
            int x = r.x + (r.width - r2.width) / 2;
            int y = r.y + (r.height - r2.height) / 2;
            setLocation((x > 0 ? x : 50), (y > 0 ? y : 50));
        }
        super.setVisible(b);
        // Focus goes to OK so that pressing Enter reaches SymKey and accepts the dialog.
        okButton.requestFocus();
    }

    /**
     * This field is static, so the filevault bundle is loaded once, in the locale of the first
     * dialog that calls initResources, and shared by all later instances.
     */
    private static ResourceBundle _resources = null;
    Panel messagePanel = new Panel();
    WrappingLabel messageLabel = new WrappingLabel();
    Panel checkboxPanel = new Panel();
    Checkbox moveButton = new Checkbox("Move files instead of removing", false);
    HorizontalLine horizontalLine1 = new HorizontalLine();
    Panel buttonPanel = new Panel();
    Button okButton = new Button();
    Button cancelButton = new Button();

    // This field defines the OK Action
    static public final int OK = 0;
    // This field defines the Cancel Action
    static public final int CANCEL = -1;

    // This Instance Variable holds onto the Threads Context TreadGroup
    private ThreadGroup contextGroup = null;

    // This field defines what the action we are in
    private int action = CANCEL;

    /**
     * The listener list is created lazily on first add, and every change to it is synchronized on
     * the dialog.
     */
    private Vector listeners = null;

    private String preference = null;
    private boolean usePreferenceForDefault = true;
    private boolean useOppositeState = false;

    /**
     * The value stays CANCEL (-1) until OK is processed, so getPreference returns -1 if the user
     * cancelled or closed the window.
     */
    private int pref_value = CANCEL;

    /**
     * This bundle supplies the button and title text through WTMessage, while the checkbox text
     * comes from the separate filevault bundle in _resources.
     */
    protected static String RESOURCES = "wt.clients.gui.GuiRB";
    public static String OK_COMMAND = "OK";
    public static String CANCEL_COMMAND = "Cancel";


    /**
     * Closing the window only hides the dialog, so action keeps its current value and no listener
     * is notified.
     */
    class SymWindow extends java.awt.event.WindowAdapter {
        public void windowClosing(java.awt.event.WindowEvent event) {
            Object object = event.getSource();
            if (object == OkCancelPreferenceDialog.this)
                OkCancelPreferenceDialog_WindowClosing(event);
        }
    }

    void OkCancelPreferenceDialog_WindowClosing(java.awt.event.WindowEvent event) {
        setVisible(false);
    }

    /**
     * This always returns true regardless of any preference name.
     */
    public boolean isShowPrompt() throws WTException {
        return true;
    }

    public int getPreference() throws WTException {
        return pref_value;
    }

    private void processOkAction() throws WTException {
        try {

            // Starting point...Set the context from this objects owner Context
            setContext(true);
            // 4 = move files, 5 = remove files
            pref_value = CANCEL;
            // A checked box means move (4) and an unchecked box means remove (5).
            if (moveButton.getState()) {
                pref_value = 4;
            } else {
                pref_value = 5;
            }

            action = OK;
            // Listeners run before dispose, so they can still read getAction and getPreference on
            // this dialog.
            notifyActionListeners(new ActionEvent(this, action, OK_COMMAND));

            // If a listener throws, dispose is skipped, but the finally block still clears the
            // context before the exception reaches SymAction.
            dispose();
        }
        finally {
            // Ending point...set the context back
            setContext(false);
        }
    }

    /**
     * When no thread group was captured, the dialog itself is passed to WTContext.setContext.
     * Clearing always sets the context to null rather than restoring an earlier one.
     */
    private void setContext(boolean set) {
        // If the flag is true, set the context thread,
        // else set the context to null
        if (set)
            if (contextGroup != null)
                WTContext.setContextGroup(contextGroup);
            else
                WTContext.setContext(this);
        else
            WTContext.setContext(null);
    }

    /**
     * This supplies the locale used by localize and initResources.
     */
    private WTContext getContext() {
        if (contextGroup != null)
            return WTContext.getContext(contextGroup);
        else
            return WTContext.getContext();
    }

    private void notifyActionListeners(ActionEvent event) throws WTException {
        if (listeners != null) {
            Vector tmplisteners;
            synchronized (this) {
                // A clone is iterated so that listeners may add or remove listeners during
                // notification without disturbing the loop or holding the lock.
                tmplisteners = (Vector)listeners.clone();
            }
            for(int i=0; i<tmplisteners.size(); i++)
                ((ActionListener)tmplisteners.elementAt(i)).actionPerformed(event);
        }
    }

    public synchronized void addActionListener(ActionListener l) {
        if (listeners == null)
            listeners = new Vector();
        // Adding the same listener twice has no effect, so it is notified only once.
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public synchronized void removeActionListener(ActionListener l) {
        if (listeners != null)
            listeners.removeElement(l);
    }

    public int getAction() {
        return action;
    }

    private void processCancelAction() throws WTException {
        try {

            // Starting point...Set the context from this objects owner Context
            setContext(true);

            // The event id is the action code, -1 for cancel and 0 for OK, and the command string
            // tells the two apart.
            action = CANCEL;

            // Notify anyone interested
            notifyActionListeners(new ActionEvent(this, action, CANCEL_COMMAND));

            dispose();
        }
        finally {
            // Ending point...set the context back
            setContext(false);
        }
    }


    /**
     * Clicks are routed by source button, and a WTException from processing is printed rather than
     * passed on.
     */
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            try {
                if (object == okButton)
                    okButton_ActionPerformed(event);
                else if (object == cancelButton)
                    cancelButton_ActionPerformed(event);
            }
            catch(WTException e) {
                e.printStackTrace();
            }

        }
    }

    void okButton_ActionPerformed(java.awt.event.ActionEvent event) throws WTException {
        processOkAction();
    }

    void cancelButton_ActionPerformed(java.awt.event.ActionEvent event) throws WTException {
        processCancelAction();
    }

    class SymKey extends java.awt.event.KeyAdapter {
        public void keyPressed(java.awt.event.KeyEvent event) {
            Object object = event.getSource();
            try {
                if (object == okButton)
                    okButton_KeyPressed(event);
                else if (object == cancelButton)
                    cancelButton_KeyPressed(event);
            }
            catch(WTException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only Enter triggers OK from the keyboard, and any exception here is dropped silently, unlike
     * the click path.
     */
    void okButton_KeyPressed(java.awt.event.KeyEvent event) throws WTException {
        try {
            if (event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
                processOkAction();
        }
        catch(Exception e) {
        }
    }

    /**
     * Pressing Enter while Cancel has focus cancels the dialog, because keys go to the focused
     * button.
     */
    void cancelButton_KeyPressed(java.awt.event.KeyEvent event) throws WTException {
        try {
            if (event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
                processCancelAction();
        }
        catch(Exception e) {
        }
    }


    public void setPreferenceName(String name) throws WTException {
        preference = name;
    }

    public String getPreferenceName() {
        return preference;
    }

    /**
     * Any exception from the label, including a veto, leaves the previous text in place.
     */
    public void setDisplayMessage(String message) {
        try {
            messageLabel.setText(message);
        }
        catch(Exception e) {
        }


    }

    protected void localize() {
        initResources();
        okButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "okButtonLbl", null, getContext().getLocale()));
        cancelButton.setLabel(WTMessage.getLocalizedMessage(RESOURCES, "cancelButtonLbl", null, getContext().getLocale()));
        // This label depends on initResources having loaded _resources, and key "444" is looked up
        // in the filevault bundle.
        moveButton.setLabel(_resources.getString("444"));
        setTitle(WTMessage.getLocalizedMessage(RESOURCES, "noticeTitle", null, getContext().getLocale()));
    }

    /**
     * Enter here runs the same OK processing as the OK button.
     */
    void checkBoxGroup_KeyPressed(java.awt.event.KeyEvent event) throws WTException {
        if (event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
            processOkAction();
    }

    private void initResources() {

        try {
            // The bundle is loaded only once per class. If it is missing, _resources stays null
            // and the exception is ignored.
            if (_resources == null)
                _resources = ResourceBundle.getBundle("wt.clients.filevault.filevaultResource", getContext().getLocale());
        }
        catch(MissingResourceException e) {
        }
    }
}
