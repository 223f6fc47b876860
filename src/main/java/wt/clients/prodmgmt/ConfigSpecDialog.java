package wt.clients.prodmgmt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import wt.clients.gui.MessageDialog;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.part.WTPartConfigSpec;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Dialog that hosts a ConfigSpecPanel. Listeners get an ActionEvent with this dialog as source and
 * command OK or CANCEL. The dialog disposes itself after sending either one.
 */
public class ConfigSpecDialog extends Dialog implements PropertyChangeListener {

    /*---------------------------------------------------------------------------------------------------------
     * constructor
     *---------------------------------------------------------------------------------------------------------*/

    public ConfigSpecDialog(Frame parent, boolean modal) {

        // The context thread group is recorded here, on the constructing thread. handleOKAction
        // restores it on whichever thread runs the OK handler, before save() is called.
        super(parent, modal);

        //Initialize the thread group.
        threadGroup = WTContext.getContext().getThreadGroup();

        setLayout(new GridBagLayout());
        setVisible(false);
        setSize(getInsets().left + getInsets().right + 320, getInsets().top + getInsets().bottom + 247);
        setBackground(Color.lightGray);
        panButtons = new Panel();
        // With a nonzero row count, GridLayout ignores the column count and adds columns as
        // needed. Three buttons become one row of three equal cells with 5-pixel gaps.
        panButtons.setLayout(new GridLayout(1, 1, 5, 5));
        panButtons.setBounds(getInsets().left + 20, getInsets().top + 215, 295, 22);
        panButtons.setBackground(Color.lightGray);
        //layout initialization
        GridBagConstraints gbconbuttonpanel = new GridBagConstraints();
        gbconbuttonpanel.gridx = 0;
        gbconbuttonpanel.gridy = 1;
        gbconbuttonpanel.anchor = GridBagConstraints.SOUTHEAST;
        gbconbuttonpanel.fill = GridBagConstraints.NONE;
        gbconbuttonpanel.insets = new Insets(5, 0, 10, 5);
        //end of layout initialization

        ((GridBagLayout) getLayout()).setConstraints(panButtons, gbconbuttonpanel);
        add(panButtons);

        btnOK = new Button();
        btnOK.setLabel("OK");
        btnOK.setBounds(0, 0, 95, 22);
        btnOK.setFont(new Font("Dialog", Font.PLAIN, 11));
        btnOK.setForeground(Color.black);
        btnOK.setBackground(Color.lightGray);
        // OK stays disabled until the panel reports VALID_CONFIG_SPEC as true through
        // propertyChange().
        btnOK.setEnabled(false);
        panButtons.add(btnOK);
        btnCancel = new Button();
        btnCancel.setLabel("Cancel");
        btnCancel.setBounds(100, 0, 95, 22);
        btnCancel.setFont(new Font("Dialog", Font.PLAIN, 11));
        btnCancel.setBackground(Color.lightGray);
        panButtons.add(btnCancel);
        btnHelp = new Button();
        btnHelp.setLabel("Help");
        btnHelp.setBounds(200, 0, 95, 22);
        btnHelp.setFont(new Font("Dialog", Font.PLAIN, 11));
        btnHelp.setBackground(Color.lightGray);
        panButtons.add(btnHelp);
        panSelection = new Panel();
        panSelection.setLayout(new GridLayout(1, 1, 100, 100));
        panSelection.setBounds(getInsets().left + 5, getInsets().top + 5, 310, 200);
        panSelection.setBackground(Color.lightGray);
        //layout initialization
        GridBagConstraints gbconselectionpanel = new GridBagConstraints();
        gbconselectionpanel.gridx = 0;
        gbconselectionpanel.gridy = 0;
        gbconselectionpanel.weightx = 1.0D;
        gbconselectionpanel.weighty = 1.0D;
        gbconselectionpanel.fill = GridBagConstraints.BOTH;
        gbconselectionpanel.insets = new Insets(5, 5, 5, 5);
        //end of layout initialization

        ((GridBagLayout) getLayout()).setConstraints(panSelection, gbconselectionpanel);
        add(panSelection);
        setTitle("Set Configuration  Specification");

        //Place the panel that displays the configuration spec.
        panConfigSpecPanel = new ConfigSpecPanel();
        panConfigSpecPanel.setBackground(Color.lightGray);
        // Registered so propertyChange() can follow the panel's validity reports.
        panConfigSpecPanel.addPropertyChangeListener(this);
        panSelection.add(panConfigSpecPanel);

        //Entity listeners (Awt 1.1 Listeners).
        SymWindow aSymWindow = new SymWindow();
        addWindowListener(aSymWindow);
        SymAction aSymAction = new SymAction();

        btnCancel.addActionListener(aSymAction);
        btnOK.addActionListener(aSymAction);
        btnHelp.addActionListener(aSymAction);

        //Add listener for components added to the panel.
        SymContainer aSymContainer = new SymContainer();
        addContainerListener(aSymContainer);
        SymKey aSymKey = new SymKey();

        // Enter on a focused button runs the same handler as a click.
        btnOK.addKeyListener(aSymKey);
        btnCancel.addKeyListener(aSymKey);
        btnHelp.addKeyListener(aSymKey);

        // Replaces the English labels and title set above with text from RESOURCE. If that fails,
        // the English text remains.
        localize();

        //Store the frame off of which this dialog is based.
        this.frame = parent;

        // When there is no peer yet, pack() creates one through addNotify(). That runs help setup
        // and the one-time inset adjustment. pack() then resizes the dialog to the layout's
        // preferred size.
        pack();
        setBackground(Color.lightGray);

    }

    public ConfigSpecDialog(Frame parent, String title, boolean modal) {
        this(parent, modal);
        // Set after localize(), so an explicit title overrides the localized one.
        setTitle(title);
    }

    /**
      * Return the applet.
      */
    public java.applet.Applet getApplet() {
        return applet;
    }

    /**
      *  Set Applet
      */
    public void setApplet(java.applet.Applet applet) {
        panConfigSpecPanel.setApplet(applet);
        this.applet = applet;
    }

    /**
      * Colors the dialog, initializes help and, the first time only, adjusts
      * the size and component locations for the insets.
      */
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        // getInsets() reports real values only once the peer exists. That is why the size was read
        // before this call.
        super.addNotify();

        // Coloring and help setup run on every addNotify(). Only the inset adjustment below is
        // limited to once.
        getColorUtility().colorContainer();

        initializeHelp();
        // Without this guard, each new peer would add the insets again and shift every component
        // further.
        if (fComponentsAdjusted) {
            return;
        }

        // Adjust the size of the window to the size specified in the 
        // properties editor.
        setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);
        // Because we are using insets, we have to move the components
        Component c[] = getComponents();
        for (int ii = 0; ii < c.length; ii++) {
            Point p = c[ii].getLocation();
            // For example, with insets left 4 and top 23, a component at (5,5) moves to (9,28).
            p.translate(getInsets().left, getInsets().top);
            c[ii].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    boolean fComponentsAdjusted = false;
    Panel panButtons;
    Button btnOK;
    Button btnCancel;

    /**
      * Centers the dialog over its parent before showing it.
      */
    public void show() {
        synchronized (this) {
            Component c = getParent();
            // The parent must be showing, or getLocationOnScreen() throws
            // IllegalComponentStateException.
            Point loc = c.getLocationOnScreen();
            Rectangle cDim = c.getBounds();
            Rectangle mDim = getBounds();
            // Example: parent at (100,100) sized 400x300 and dialog 320x247 gives (140,126), since
            // (300-247)/2 is 26 in integer division. A dialog larger than its parent gets a
            // negative offset.
            setLocation(loc.x + (cDim.width - mDim.width) / 2, loc.y + (cDim.height - mDim.height) / 2);
        }

        super.show();
    }

    /**
      * Set the frame field
      */
    private void setFrame(Frame frame) {
        this.frame = frame;
    }

    /**
      * Access the frame field
      */
    private Frame getFrame() {
        return frame;
    }

    private Frame frame = null;
    protected java.awt.event.ActionListener listeners = null;
    ConfigSpecPanel panConfigSpecPanel;

    /**
      * Manage listeners
      */
    public void addActionListener(java.awt.event.ActionListener li) {
        // AWTEventMulticaster chains the listeners. Adding or removing null leaves the chain
        // unchanged. listeners stays null until one is added.
        this.listeners = java.awt.AWTEventMulticaster.add(this.listeners, li);
    }

    public void removeActionListener(java.awt.event.ActionListener li) {
        this.listeners = java.awt.AWTEventMulticaster.remove(this.listeners, li);
    }

    /**
     * Action commands sent to listeners. Panel completion also reports OK.
     */
    public static final String CANCEL = "cancel";
    public static final String OK = "ok";

    /**
 * The location of the interface strings. Can be changed.
 */
    public static String RESOURCE =
        "wt.clients.prodmgmt.ProdMgmtRB";

    /**
 * The local version of the resource bundle
 */
    protected java.util.ResourceBundle RB = null;

    /**
 * Window Listener for dialog
 */
    class SymWindow extends java.awt.event.WindowAdapter {
        public void windowClosing(java.awt.event.WindowEvent event) {
            Object object = event.getSource();
            if (object == ConfigSpecDialog.this)
                Dialog1_WindowClosing(event);
        }
    }

    /**
     * Closing the window disposes the dialog without sending OK or CANCEL to listeners.
     */
    void Dialog1_WindowClosing(java.awt.event.WindowEvent event) {
        // When the window is closing, dispose of the dialog
        dispose();
    }

    /**
 * Action Listener for the dialog.
 */
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
            Object object = event.getSource();
            if (object == btnCancel) {
                btnCancel_Action(event);
            }

            else if (object == btnOK) {
                btnOK_Action(event);
            }

            else if (object == panConfigSpecPanel) {
                panConfigSpecPanel_Action(event);
            }

            else if (object == btnHelp) {
                btnHelp_Action(event);
            }

        }
    }

    void btnCancel_Action(java.awt.event.ActionEvent event) {
        handleCancelAction(event);
    }

    /**
     * Listeners run after the dialog is hidden but before it is disposed. The new event reuses the
     * trigger's id, so an Enter key gives KeyEvent.KEY_PRESSED rather than ACTION_PERFORMED.
     */
    protected void handleCancelAction(java.awt.AWTEvent e) {
        // Hide the dialog and dispose of it.
        setVisible(false);
        // alert the listeners that we have cancelled
        if (listeners != null)
            listeners.actionPerformed(new java.awt.event.ActionEvent(this, e.getID(), CANCEL));
        dispose();
    }

    void btnOK_Action(java.awt.event.ActionEvent event) {
        handleOKAction(event);
    }

    protected void handleOKAction(java.awt.AWTEvent e) {

        // Cleared only by the two caught exception types. A runtime exception still runs the
        // finally block, then propagates and leaves the dialog open.
        boolean successfulCompletion = true;
        try {
            // Set the context group so that the thread accessing the method
            // has the dialog's context.
            WTContext.setContextGroup(threadGroup);
            // Set all the cursors to WAIT_CURSOR.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            panConfigSpecPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Disable buttons
            enableButtons(false);
            // Check the validity of the text and saves it to the configspec.
            panConfigSpecPanel.save();
            // alert the listeners that we have completed
            if (listeners != null)
                listeners.actionPerformed(new java.awt.event.ActionEvent(this, e.getID(), OK));

        } catch (WTException ex) {
            // On a save failure the dialog stays open and the buttons are re-enabled so the user
            // can retry.
            successfulCompletion = false;
            ex.printStackTrace();
            showMessageDialog(ex.getLocalizedMessage(), true);
        } catch (WTPropertyVetoException ex) {
            successfulCompletion = false;
            ex.printStackTrace();
            showMessageDialog(ex.getLocalizedMessage(), true);
        } finally {
            // Clear the context associated with the thread.
            WTContext.setContext(null);
            // Restore the cursor back to default.
            panConfigSpecPanel.setCursor(Cursor.getDefaultCursor());
            setCursor(Cursor.getDefaultCursor());
            // Enable buttons
            enableButtons(true);
        }
        // dispose this if no error thrown
        if (successfulCompletion)
            dispose();
    }

    /**
      * Enables/disables all the buttons based on the boolean value passed in.
      */
    protected void enableButtons(boolean flag) {
        btnOK.setEnabled(flag);
        btnCancel.setEnabled(flag);
        btnHelp.setEnabled(flag);
    }

    /**
 * Shows a message dialog with the given text over the parent frame, if there is one.
 */
    protected void showMessageDialog(java.lang.String sText, boolean wanted) {
        // With no Frame found, the error message is not shown. Only the printed stack trace
        // remains.
        if (getParentFrame() != null)
            new MessageDialog(getParentFrame(), wanted, sText).show();
    }

    /**
     * Any command other than STATUSMESSAGE counts as completion. Listeners get OK and the dialog
     * is disposed, without a call to save().
     */
    void panConfigSpecPanel_Action(java.awt.event.ActionEvent event) {
        //Filter out status updates.
        if (event.getActionCommand() != ConfigSpecPanel.STATUSMESSAGE) {
            // Hide the dialog and dispose of it.
            setVisible(false);
            // alert the listeners that we have completed
            if (listeners != null)
                listeners.actionPerformed(new java.awt.event.ActionEvent(this, event.getID(), OK));
            dispose();
        }
    }

    protected void localize() {

        try {
            RB =
                    java
                    .util
                    .ResourceBundle
                    .getBundle(
                        RESOURCE,
                        WTContext
                        .getContext()
                        .getLocale());

            // Keys okButton, cancelButton, helpButton and configSpecTitle are read in order. A
            // missing key throws MissingResourceException, which is caught. Labels set before it
            // stay localized and the rest stay English.
            btnOK.setLabel(RB.getString("okButton"));
            btnCancel.setLabel(RB.getString("cancelButton"));
            btnHelp.setLabel(RB.getString("helpButton"));
            setTitle(RB.getString("configSpecTitle"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------------------------------------------------------------
     * These methods allow the ConfigSpecDialog to be used in several contexts.
     * It houses a ConfigSpecPanel for the purpose of managing a configuration
     * specification.
     *---------------------------------------------------------------------------------------------------------*/
    /**
      * This operation will return the configuration specification representation
      * as a ConfigSpecItem object. This wrapper around configuration spec allows
      * the configuration filters to be retrieved.
      *
      * @return the ConfigSpecItem configuration spec
      */
    public ConfigSpecItem getConfigSpecItem() {
        return panConfigSpecPanel.getConfigSpecItem();
    }

    /**
      * This operation will return the underlying configuration specification object
      *
      * @return the underlying configuration specification object
      */
    public WTPartConfigSpec getConfigurationSpec() {
        return getConfigSpecItem().getConfigSpec();
    }

    /**
      * Set the configuration specification via a ConfigSpecItem object. This
      * wrapper allows configuration filters to be used.
      *
      * @param specItem ConfigSpecItem to use.
      */
    public void setConfigSpecItem(ConfigSpecItem specItem) throws WTException {

        // A PropertyVetoException is printed and not rethrown. Only WTException reaches the
        // caller.
        try {
            panConfigSpecPanel.setConfigSpecItem(specItem);
        } catch (PropertyVetoException pve) {
            pve.printStackTrace();
        } catch (WTException e) {
            throw e;
        }
    }

    /**
      * Set the configuration specification via an underlying configuration
      * specification object.
      *
      * @param configSpec The configuration specification.
      */
    public void setConfigurationSpec(WTPartConfigSpec configSpec) throws WTException {
        setConfigSpecItem(new ConfigSpecItem(configSpec));
    }

    public static void main(String[] args) {
        Frame parent = new Frame("ConfigSpecDialog test");
        parent.setSize(100, 100);
        // The parent is shown first because show() centers the dialog using the parent's on-screen
        // location.
        parent.show();
        ConfigSpecDialog dialog = new ConfigSpecDialog(parent, "Set Configuration Specification", true);
        dialog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                if (ae.getActionCommand().equals(OK)) {
                    ConfigSpecDialog dialog = (ConfigSpecDialog) ae.getSource();
                }
            }
        });
        dialog.show();
    }

    Button btnHelp;

    /**
     * context
     */
    private ThreadGroup threadGroup = null;
    protected java.applet.Applet applet = null;

    Panel panSelection;
    private static final String HELP_TARGET =
        "OnlineHelp";

    /**
* Help system underlying mechanism for context sensitive help.
*/
    protected wt.help.HelpSystem helpSystem = null;

    /**
* Help context underlying mechanism for context sensitive help.
*/
    protected wt.help.HelpContext helpContext = null;

    /**
 * Color Utility used to facilitate changing the color of the GUI.
 */
    protected wt.clients.util.ContainerColorUtility colorUtility = null;

    class SymContainer extends java.awt.event.ContainerAdapter {
        public void componentAdded(java.awt.event.ContainerEvent event) {
            Object object = event.getSource();
            if (object == ConfigSpecDialog.this)
                ConfigSpecDialog_ComponentAdded(event);
        }
    }

    void ConfigSpecDialog_ComponentAdded(java.awt.event.ContainerEvent event) {
    }

    protected wt.clients.util.ContainerColorUtility getColorUtility() {
        // Created on first use, then reused.
        if (colorUtility == null) {
            colorUtility = new wt.clients.util.ContainerColorUtility(this);
        }
        return colorUtility;
    }

    class SymKey extends java.awt.event.KeyAdapter {
        public void keyPressed(java.awt.event.KeyEvent event) {
            Object object = event.getSource();
            if (object == btnOK)
                btnOK_KeyPressed(event);
            else if (object == btnCancel)
                btnCancel_KeyPressed(event);
            else if (object == btnHelp)
                btnHelp_KeyPressed(event);
        }
    }

    void btnOK_KeyPressed(java.awt.event.KeyEvent event) {
        int key = event.getKeyCode();
        if (key == java.awt.event.KeyEvent.VK_ENTER)
            handleOKAction(event);
    }

    void btnCancel_KeyPressed(java.awt.event.KeyEvent event) {
        int key = event.getKeyCode();
        if (key == java.awt.event.KeyEvent.VK_ENTER)
            handleCancelAction(event);
    }

    void btnHelp_KeyPressed(java.awt.event.KeyEvent event) {
        int key = event.getKeyCode();
        if (key == java.awt.event.KeyEvent.VK_ENTER)
            handleHelpAction();
    }

    void initializeHelp() {
        try {
            // Runs on every addNotify() and builds a new help system and context each time. A
            // failure is printed and leaves both fields as they were.
            helpSystem = new NFHelpSystem("prodmgmt", getContext().getAppletContext(),
                getContext().getCodeBase(), HELP_TARGET,
                ResourceBundle.getBundle("wt.clients.prodmgmt.ProdMgmtHelpRB", WTContext.getContext().getLocale()));
            helpContext = new NFHelpContext(this, helpSystem, "ConfigSpecTask");
            helpContext.addPropertyChangeListener(this);
            helpContext.addComponentHelp(btnOK, "OK");
            helpContext.addComponentHelp(btnCancel, "Cancel");
            helpContext.addComponentHelp(btnHelp, "Help");
            if (helpContext != null) {
                panConfigSpecPanel.setHelpContext(helpContext);
                panConfigSpecPanel.setHelpSystem(helpSystem);
                panConfigSpecPanel.initializeHelp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void handleHelpAction() {
        if (helpSystem != null)
            helpSystem.showHelp("ConfigSpecTask");
    }

    /**
      * Enables the OK button according to the validity of the configuration spec
      * reported by the ConfigSpecPanel.
      */
    public void propertyChange(PropertyChangeEvent pce) {
        // Only VALID_CONFIG_SPEC is acted on. Its new value must be a non-null Boolean. Other
        // events, including those from helpContext, are ignored.
        if (pce.getPropertyName().equals(ConfigSpecPanel.VALID_CONFIG_SPEC)) {

            Boolean newState = (Boolean) pce.getNewValue();
            btnOK.setEnabled(newState.booleanValue());
        }
    }

    void btnHelp_Action(java.awt.event.ActionEvent event) {
        handleHelpAction();
    }

    public wt.util.WTContext getContext() {
        wt.util.WTContext context = null;
        // The applet's context is preferred. The current context is used when there is no applet
        // or no context for it.
        if (getApplet() != null) {
            context = wt.util.WTContext.getContext(getApplet());
        }
        if (context == null) {
            context = wt.util.WTContext.getContext();
        }
        return context;
    }

    /**
       Gets the Frame that this dialog is in (if there is one)
       @return null if the dialog has no parent
    */
    protected Frame getParentFrame() {
        Component c = getParent();
        if (c == null)
            return null;

        // When the parent is the Frame given to the constructor, the loop does not run.
        while (!(c instanceof Frame))
            c = c.getParent();

        return (Frame) c;
    }

    public void dispose() {
        // Disable input methods before disposing.
        wt.clients.util.ContainerUtility.enableInputMethods(this, false);
        super.dispose();

    }
}
