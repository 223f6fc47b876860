/*
 * A modal AWT dialog that moves one life-cycle managed object to a different state of its own
 * life-cycle template. The object-taking constructor builds and localizes the widgets, refreshes
 * the object and checks administrative access. It then calls initialize, which fills the state
 * drop-down and lists the object's running workflow processes. Pressing OK passes the chosen State
 * and the terminate checkbox to the life-cycle service, then refreshes the object, broadcasts the
 * refresh and disposes the dialog; errors are shown in modal exception dialogs. Cancel, window
 * closing and Help are routed through the inner listener classes.
 */
package wt.clients.lifecycle.select;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import symantec.itools.awt.shape.HorizontalLine;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.beans.explorer.WTExplorer;
import wt.clients.folderexplorer.WindchillExplorerFrame;
import wt.clients.gui.ExceptionDialog;
import wt.clients.gui.MessageDialog;
import wt.clients.util.RefreshService;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.lifecycle.LifeCycleException;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

public class SetLifeCycleStateDialog extends java.awt.Dialog 
{

  protected static final int INIT_TEMPLATES = 0;

  private LifeCycleManaged myObject;
  /**
   * Maps each state's localized display string to its State, so the string picked in the drop-down
   * can be turned back into a State on OK. If two states share a display string, the later put
   * replaces the earlier one, so choosing either entry yields the later State.
   */
  private Hashtable stateLookup = new Hashtable();

  //LOCALIZE
  static java.util.ResourceBundle RB;
  private static final String RESOURCE = "wt.clients.lifecycle.select.SelectRB";

  private HelpSystem helpSystem;
  private HelpContext helpContext;
  private static final String HELP_RESOURCE = "wt.clients.lifecycle.select.SelectHelpRB";

  TextArea ObjectNameStateLabel;
  Label lifeCycleStatesLabel;
  Choice lifeCycleStatesChoice;
  Label relatedProcessLabel;
  Panel relatedProcessPanel;
  HorizontalLine hLine;
  Checkbox terminateProcessCheckbox;
  Panel panButtons;
  Button btnOK;
  Button btnCancel;
  Button btnHelp;


  /**
   * Builds the widget tree on a GridBagLayout, localizes it and starts the help system, but loads
   * no object data; myObject stays null until the other constructor sets it and calls initialize.
   */
  public SetLifeCycleStateDialog(java.awt.Frame parent, boolean modal)
  {
    super(parent, modal);

    this.setLayout(new GridBagLayout());
    this.setVisible(false);
    this.setSize( 450, 332);
    this.setFont(new Font("Dialog", Font.PLAIN, 11));
    this.setBackground(new Color(12632256));

    ObjectNameStateLabel = new TextArea(".Object Name is at state xyz.", 3, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
    ObjectNameStateLabel.setEditable(false);
    ObjectNameStateLabel.setBounds(5, 5, 157, 22);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth=4;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets(5, 5, 15, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(ObjectNameStateLabel, gridBagConstraints1);
    this.add(ObjectNameStateLabel);

    lifeCycleStatesLabel = new Label(".Set LifeCycle State.:");
    lifeCycleStatesLabel.setBounds(5, 47, 115, 22);
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints2.fill = GridBagConstraints.NONE;
    gridBagConstraints2.insets = new Insets(5, 5, 0, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(lifeCycleStatesLabel, gridBagConstraints2);
    this.add(lifeCycleStatesLabel);

    lifeCycleStatesChoice = new Choice();
    lifeCycleStatesChoice.setBounds(125, 47, 28, 20);
    lifeCycleStatesChoice.setBackground(new Color(16777215));
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 1;
    gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints3.fill = GridBagConstraints.NONE;
    gridBagConstraints3.insets = new Insets(5, 5, 0, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(lifeCycleStatesChoice, gridBagConstraints3);
    this.add(lifeCycleStatesChoice);

    relatedProcessLabel = new Label(".Related Processes.:");
    relatedProcessLabel.setBounds(5, 74, 114, 22);
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 2;
    gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints4.fill = GridBagConstraints.NONE;
    gridBagConstraints4.insets = new Insets(5, 5, 0, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(relatedProcessLabel, gridBagConstraints4);
    this.add(relatedProcessLabel);

    // Only this panel has a vertical weight, so it takes all extra height when the dialog grows.
    // Its GridLayout keeps 2 rows and adds columns as needed, so three processes lay out as 2 rows
    // by 2 columns.
    relatedProcessPanel = new Panel();
    relatedProcessPanel.setLayout(new GridLayout(2,1,0,0));
    relatedProcessPanel.setBounds(0, 0, 0, 0);
    relatedProcessPanel.setBackground(new Color(12632256));
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.weighty = 2.0;
    gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints5.fill = GridBagConstraints.BOTH;
    gridBagConstraints5.insets = new Insets(5, 5, 0, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(relatedProcessPanel, gridBagConstraints5);
    this.add(relatedProcessPanel);

    hLine = new HorizontalLine();
    try {
              hLine.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
    } catch (java.beans.PropertyVetoException propertyVetoException) { }
    hLine.setBounds(5, 138, 387, 2);
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 0;
    gridBagConstraints6.gridy = 3;
    gridBagConstraints6.gridwidth=4;
    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(5, 5, 10, 5);
    ((GridBagLayout)this.getLayout()).setConstraints(hLine, gridBagConstraints6);
    this.add(hLine);

    terminateProcessCheckbox = new Checkbox(".Terminate related processes.");
    terminateProcessCheckbox.setBounds(5, 163, 174, 22);
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 0;
    gridBagConstraints7.gridy = 5;
    gridBagConstraints7.gridwidth=4;
    gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints7.fill = GridBagConstraints.NONE;
    gridBagConstraints7.insets = new Insets(5, 5, 0, 0);
    ((GridBagLayout)this.getLayout()).setConstraints(terminateProcessCheckbox, gridBagConstraints7);
    this.add(terminateProcessCheckbox);

    panButtons = new Panel();
    // GridLayout with a nonzero row count works out the columns from the child count, so the three
    // buttons sit in one row of three equal cells 10 pixels apart. The 5 has no effect.
    panButtons.setLayout(new GridLayout(1, 5, 10, 0));
    panButtons.setBounds(226, 205, 161, 22);
    panButtons.setFont(new Font("Dialog", Font.PLAIN, 11));
    GridBagConstraints panButtonsConstraint1 = new GridBagConstraints();
    panButtonsConstraint1.gridx = 0;
    panButtonsConstraint1.gridy = 6;
    panButtonsConstraint1.gridwidth = 4;
    panButtonsConstraint1.weightx = 1.0;
    // weightx 1.0 lets this cell span the full width, and the EAST anchor pushes the button row to
    // the right edge.
    panButtonsConstraint1.anchor = GridBagConstraints.EAST;
    panButtonsConstraint1.fill = GridBagConstraints.NONE;
    panButtonsConstraint1.insets = new Insets(20, 0, 5, 10);
    ((GridBagLayout)this.getLayout()).setConstraints(panButtons, panButtonsConstraint1);
    this.add(panButtons);

    btnOK = new Button();
    btnOK.setLabel("OK");
    btnOK.setBounds(0, 0, 47, 22);
    panButtons.add(btnOK);

    btnCancel = new Button();
    btnCancel.setLabel("Cancel");
    btnCancel.setBounds(57, 0, 47, 22);
    panButtons.add(btnCancel);

    btnHelp = new Button();
    btnHelp.setLabel("Help");
    btnHelp.setBounds(114, 0, 47, 22);
    panButtons.add(btnHelp);

    setTitle("ReassignTemplateDialog");

    // localize replaces the placeholder title and labels set above. If the bundle cannot be
    // loaded, the placeholders stay visible.
    localize();

    // Initialize the help system //

    try
    {
      WTContext context = WTContext.getContext();
      // If this fails, the message is only printed and helpSystem stays null; btnHelp_Action's
      // catch then handles the resulting NullPointerException.
      helpSystem = new NFHelpSystem("SetLifeCycleState", context.getAppletContext(),
      context.getCodeBase(),"OnlineHelp",
      ResourceBundle.getBundle(HELP_RESOURCE));
    }
    catch (Exception exception1)
    {
      System.out.println(RB.getString("2")+exception1.getLocalizedMessage());
    }

    SymAction lSymAction = new SymAction();
    btnCancel.addActionListener(lSymAction);
    btnOK.addActionListener(lSymAction);
    btnHelp.addActionListener(lSymAction);
    addWindowListener(new SymWindow());
  }

  public SetLifeCycleStateDialog(java.awt.Frame parent, LifeCycleManaged object) throws WTException {
    this(parent, true);
    // Works on a freshly read copy of the object, so the name, current state and template shown by
    // initialize are current. An exception from the access check leaves the constructor before
    // initialize runs.
    myObject = (LifeCycleManaged) PersistenceHelper.manager.refresh(object);
    AccessControlHelper.manager.checkAccess(object, AccessPermission.ADMINISTRATIVE);
    initialize();
  }

/** Re-adjusts the components to compensate for the frame border.  The
 * adjustment is done only once; a flag records that it has been done.
 */
  public void addNotify()
  {
    // Record the size of the window prior to calling parents addNotify.
    Dimension size = getSize();
    // The size is read before the peer exists, because the insets are known only after
    // super.addNotify. For example, with a size of 450x332 and insets of 4, 4, 23 and 4, the
    // window becomes 458x359, and every child is moved 4 right and 23 down. The flag stops a
    // second addNotify from growing the window again.
    super.addNotify();
    if (fComponentsAdjusted) {
      return;
    }
    // Adjust components according to the insets
    setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(getInsets().left, getInsets().top);
      components[i].setLocation(p);
    }
        fComponentsAdjusted = true;
  }
    boolean fComponentsAdjusted = false;

  public void show() {
    // Centre the Dialogbox on the Parent
    synchronized (this) {

      Component parent = this.getParent();
      // getLocationOnScreen requires the parent to be showing. Example: a parent at (100,50) sized
      // 800x600 and a dialog of 450x332 give x = 100+(800-450)/2 = 275 and y = 50+(600-332)/2 =
      // 184.
      Point containerLocation = parent.getLocationOnScreen();
      Rectangle containerBounds = parent.getBounds();
      Rectangle dialogBounds = this.getBounds();
      this.setLocation(containerLocation.x + (containerBounds.width - dialogBounds.width)/2, containerLocation.y + (containerBounds.height - dialogBounds.height)/2);
    }
    this.validate();
    super.show();
  }



  /** Hack to enable dialog to use topLevelParent for help messages */
  private Frame getTopLevelParent(Component parent) {
    Component component = parent;
    // Climbs the container chain until it reaches a Frame or a component with no parent. It
    // returns null when the top component is not a Frame.
    while (!(component instanceof Frame) && (component.getParent() != null)) {
      component = component.getParent();
    }
    if (component instanceof Frame)
    return (Frame)component;
    else
    return null;
  }


  void btnCancel_Action(ActionEvent actionevent)
  {
    dispose();
  }

  void btnOK_Action(ActionEvent actionevent)
  {
    this.setCursor(Cursor.getPredefinedCursor(java.awt.Frame.WAIT_CURSOR));
    // Greys out every control while the server call runs. They are never re-enabled, because the
    // dialog is disposed on success and on failure alike.
    enableActions(false);
    try
    {
      this.setCursor(Cursor.getPredefinedCursor(java.awt.Frame.WAIT_CURSOR));
      // A selected item always exists here, since initialize enables OK only when the choice has
      // entries, and an AWT Choice selects its first entry automatically. The checkbox state
      // decides whether related processes are terminated.
      LifeCycleHelper.service.setLifeCycleState(myObject, (State) stateLookup.get(lifeCycleStatesChoice.getSelectedItem()), terminateProcessCheckbox.getState());
      // Re-reads the object after the state change, so listeners of the refresh dispatch receive
      // the updated copy.
      myObject = (LifeCycleManaged) PersistenceHelper.manager.refresh(myObject);
      RefreshService.getRefreshService().dispatchRefresh(this, 1, myObject);
    } catch(WTException e) {
      // If the parent is a WindchillExplorerFrame, refresh the selected node
      // of its first explorer.
      Container cont = getParent();
      // On failure, the selected node of the first WTExplorer directly inside the parent frame is
      // redrawn from its object before the error is shown.
      if (cont instanceof WindchillExplorerFrame) {
        WindchillExplorerFrame theFrame = (WindchillExplorerFrame)cont;
        WTExplorer explorer = null;
        Component comp[] = theFrame.getComponents();
        for (int i = 0; i<theFrame.countComponents(); i++) {
          comp = theFrame.getComponents();
          if (comp[i] instanceof WTExplorer) {
            explorer = (WTExplorer)comp[i];
            break;
          }
        }
        explorer.refreshNode(explorer.getSelectedNode(), explorer.getSelectedNode().getObj());
      }
      // end of refresh code
      new ExceptionDialog(WTContext.getContext().getApplet(), true, e).setVisible(true);
    } finally {
      this.setCursor(Cursor.getDefaultCursor());
    }
    dispose();
  }

  void btnHelp_Action(ActionEvent actionevent)
  {
    try{
      // Any failure here, including a help system that never started, is printed and then shown to
      // the user in a modal message dialog parented on the enclosing Frame.
      helpSystem.showHelp("SetLifeCycleStateHelp");
    } catch (Exception exception) {
      exception.printStackTrace();
      String message = RB.getString("2")+exception.getLocalizedMessage();
      new MessageDialog(getTopLevelParent(this), RB.getString("12"), true, message).show();
    }
  }



  void initialize() {
    // Show the object name and its state
    if ((myObject) instanceof WTObject) {
      // The two arguments fill message "30": the object's localized identity and the display name
      // of its current state. Objects that are not WTObjects keep the placeholder text.
      Object objs[] = { ((WTObject)myObject).getDisplayIdentity().getLocalizedMessage(WTContext.getContext().getLocale()), myObject.getLifeCycleState().getDisplay(WTContext.getContext().getLocale()) };
      ObjectNameStateLabel.setText(WTMessage.getLocalizedMessage(RESOURCE, "30", objs, WTContext.getContext().getLocale()));
    }
    // Populate the LifeCycle state drop-down box
    try {
      String theState;
      //retrieve the array of states for the given LifeCycle
      Enumeration e = LifeCycleHelper.service.findStates(((LifeCycleTemplate) myObject.getLifeCycleTemplate().getObject())).elements();
        while(e.hasMoreElements()) {
          State state =(State) e.nextElement();
        theState = state.getDisplay(WTContext.getContext().getLocale());
        stateLookup.put(theState, state);
        lifeCycleStatesChoice.addItem(theState);
        if (state.equals(myObject.getLifeCycleState()))
          lifeCycleStatesChoice.select(theState);
        }
    } catch(LifeCycleException ex) {
      new ExceptionDialog(WTContext.getContext().getApplet(), true, ex).setVisible(true);
    } catch(WTException ex) {
      new ExceptionDialog(WTContext.getContext().getApplet(), true, ex).setVisible(true);
    } catch (Exception ex) {
      System.out.println("Available States:");
      ex.printStackTrace();
    }
    // list the related running processes
    try {
      // The checkbox is enabled whether or not any process is found, and the loop enables it again
      // for each process.
      terminateProcessCheckbox.setEnabled(true);
      TextArea relatedProcess;
      // Only processes in the OPEN_RUNNING state are listed. Each name gets its own read-only text
      // area in the panel.
      Enumeration results = LifeCycleHelper.service.findAssociatedProcesses(myObject, WfState.OPEN_RUNNING).elements();
      while (results.hasMoreElements()) {
        terminateProcessCheckbox.setEnabled(true);
        String processName = ((WfProcess) results.nextElement()).getName();
        relatedProcess = new TextArea(processName, 3, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
        relatedProcess.setEditable(false);
        relatedProcessPanel.add(relatedProcess);
      }
    } catch(LifeCycleException e) {
      new ExceptionDialog(WTContext.getContext().getApplet(), true, e).setVisible(true);
    } catch(WTException e) {
      new ExceptionDialog(WTContext.getContext().getApplet(), true, e).setVisible(true);
    } catch (Exception exception) {
      System.out.println("Related Processes:");
      exception.printStackTrace();
    }
    // With no states loaded, for example after an exception above, OK stays disabled and only
    // Cancel, Help or closing the window remain.
    btnOK.setEnabled(lifeCycleStatesChoice.getItemCount() > 0);
  }

  private void localize()
  {
    try
    {
      // The bundle is loaded into the static RB on every construction using this dialog's locale.
      // Other dialog instances read the same field, so they see whichever locale loaded last.
      RB = ResourceBundle.getBundle(RESOURCE,getLocale());
      setTitle(RB.getString("26"));

      // Key "31" is appended to both row labels as a shared suffix.
      lifeCycleStatesLabel.setText(RB.getString("28")+RB.getString("31"));
      relatedProcessLabel.setText(RB.getString("27")+RB.getString("31"));
      terminateProcessCheckbox.setLabel(RB.getString("29"));
      btnOK.setLabel(RB.getString("6"));
      btnCancel.setLabel(RB.getString("8"));
      btnHelp.setLabel(RB.getString("10"));
    }
    catch (Exception exception1) { System.out.println(exception1.getLocalizedMessage()); }
  }

  /** enable or disable the actions */
  private void enableActions(boolean bEnable)
  {
      lifeCycleStatesChoice.setEnabled(bEnable);
      terminateProcessCheckbox.setEnabled(bEnable);
      btnOK.setEnabled(bEnable);
      btnCancel.setEnabled(bEnable);
      btnHelp.setEnabled(bEnable);
    }

  class SymAction implements java.awt.event.ActionListener
  {
    public void actionPerformed(java.awt.event.ActionEvent event)
    {
      Object object = event.getSource();
      // Compares the event source by identity with the three buttons; events from any other source
      // are ignored.
      if (object == btnCancel)
        btnCancel_Action(event);
      else if (object == btnOK)
        btnOK_Action(event);
      else if ( object == btnHelp )
        btnHelp_Action(event);
    }
  }

  class SymWindow extends java.awt.event.WindowAdapter
  {
    public void windowClosing(java.awt.event.WindowEvent event)
    {
      Object obj = event.getSource();

      // Closing the window disposes the dialog exactly as Cancel does, with no state change.
      if (obj == SetLifeCycleStateDialog.this)
        SetLifeCycleStateDialog_WindowClosing(event);
    }
  }

  void SetLifeCycleStateDialog_WindowClosing(java.awt.event.WindowEvent event)
  {
    dispose();
  }
}
