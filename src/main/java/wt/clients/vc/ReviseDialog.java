package wt.clients.vc;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
import java.awt.CardLayout;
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
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.clients.doc.MessageDialogLauncher;
import wt.clients.gui.WTFolderBrowserDialog;
import wt.clients.util.ContainerUtility;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.ReviseOptions;
import wt.epm.build.EPMBuildRule;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedHashMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.lifecycle.LifeCycleManaged;
import wt.part.WTPart;
import wt.part.WTProductInstance2;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versionable;
import wt.vc.Versioned;

/**
 * The <code>ReviseDialog</code> class provides a user interface to 
 * <em>revise</em> a particular object.  In the Windchill framework,
 * revising an object refers to the creation of a new version of a
 * particular product/library data object, which marks the starting point
 * for modifications associated with that object.  Only objects which
 * implement the <code>Versionable</code> interface can be revised.
 * Additionally, any <code>Versionable</code> object which happens to be
 * a <code>FolderEntry</code> will have the added property that it can 
 * be filed under a particular <code>Folder</code> in the cabinet
 * hierarchy. Through its small user interface, the 
 * <code>ReviseDialog</code> allows the casual user to specify the 
 * placement of the new object through a <code>String</code> that 
 * represents the folder hierarchy location or by 
 * selecting a folder entry from an instance of  
 * <code>WTFolderBrowserDialog</code>. 
 * @see wt.clients.gui.WTFolderBrowserDialog
 *
 */
    public class ReviseDialog extends Dialog {

  private static final String versionID = "$Header: /Windchill/current/wt/clients/vc/ReviseDialog.java 26    12/14/98 3:58p Usr $";

  private static boolean VERBOSE =  false;

  // The folder as specified in the textfield
  Folder selectedFolder = null;
  Frame  parentFrame = null;
  private Versionable reviseItem = null;
  Applet parentApplet = null;
  private ThreadGroup contextGroup = null;

  private static ResourceBundle resources = null;
  private static String RESOURCES = "wt.clients.vc.VcRB";
  HelpSystem  helpSystem = null;
  HelpContext helpContext = null;
  private boolean reviseFolderEntry = false;
  private boolean epmRevise = false;

  static {
    try {
      VERBOSE = WTProperties.getLocalProperties().getProperty(
        "wt.clients.vc.verbose", false);
    }
    catch(Exception e) {
      Object[] args = { ReviseDialog.class.getName() };
      WTMessage.getLocalizedMessage(RESOURCES, "17", args);
      e.printStackTrace(System.err);
      // Any failure reading local properties is fatal to class loading, so the dialog class cannot
      // be used at all when this throws.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * <code>ReviseDialog</code> instance constructor which specifies this
   * dialog's modality and its parent frame.
   * 
   * @param frame The parent frame for this component
   * @param modality The modality for this dialog
   */
  public ReviseDialog(Frame frame, boolean modality) {
    super(frame, modality);

    // Set the parent frame for later use
    setParentFrame(frame);

    // Ensures that this instance and its owned threads are contained
    // within a container (thread group) with a context.
    contextGroup = WTContext.getContext().getThreadGroup();

    //{{INIT_CONTROLS
    GridBagLayout gridBagLayout = new GridBagLayout();
    setLayout(gridBagLayout);
    // The dialog starts hidden and is shown only through show(), which centers it on its parent
    // first.
    setVisible(false);
    setSize(434,193);
    setFont(new Font("Dialog", Font.PLAIN, 11));
    revisePanel = new java.awt.Panel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    revisePanel.setLayout(gridBagLayout1);
    revisePanel.setBounds(0,0,434,193);
    revisePanel.setBackground(java.awt.Color.lightGray);
    GridBagConstraints gridBagConstraintsrevisePanel = new GridBagConstraints();
    gridBagConstraintsrevisePanel.gridx = 0;
    gridBagConstraintsrevisePanel.gridy = 0;
    gridBagConstraintsrevisePanel.weightx = 1.0;
    gridBagConstraintsrevisePanel.weighty = 1.0;
    gridBagConstraintsrevisePanel.fill = GridBagConstraints.BOTH;
    gridBagConstraintsrevisePanel.insets = new Insets(20, 0, 0, 0);
    gridBagLayout.setConstraints(revisePanel, gridBagConstraintsrevisePanel);
    add(revisePanel, new GridBagConstraintsD(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 0, 0, 0), 0, 0));
    locationLabel.setText("Location:");
    locationLabel.setAlignment(Label.RIGHT);
    locationLabel = new java.awt.Label("Location:", Label.RIGHT);
    locationLabel.setBounds(15,20,58,22);
    GridBagConstraints gridBagConstraintslocationLabel = new GridBagConstraints();
    gridBagConstraintslocationLabel.gridx = 0;
    gridBagConstraintslocationLabel.gridy = 1;
    gridBagConstraintslocationLabel.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintslocationLabel.fill = GridBagConstraints.NONE;
    gridBagConstraintslocationLabel.insets = new Insets(0, 0, 7, 5);
    gridBagLayout1.setConstraints(locationLabel, gridBagConstraintslocationLabel);
    revisePanel.add(locationLabel, new GridBagConstraintsD(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 15, 7, 5), 0, 0));
    locationTextField = new java.awt.TextField();
    locationTextField.setBounds(78,20,274,22);
    GridBagConstraints gridBagConstraintslocationTextField = new GridBagConstraints();
    gridBagConstraintslocationTextField.gridx = 1;
    gridBagConstraintslocationTextField.gridy = 1;
    gridBagConstraintslocationTextField.weightx = 1.0;
    gridBagConstraintslocationTextField.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraintslocationTextField.insets = new Insets(0, 0, 7, 5);
    gridBagLayout1.setConstraints(locationTextField, gridBagConstraintslocationTextField);
    revisePanel.add(locationTextField, new GridBagConstraintsD(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 7, 5), 0, 0));
    browseButton = new java.awt.Button();
    browseButton.setLabel("Browse...");
    browseButton.setBounds(357,20,62,22);
    GridBagConstraints gridBagConstraintsbrowseButton = new GridBagConstraints();
    gridBagConstraintsbrowseButton.gridx = 2;
    gridBagConstraintsbrowseButton.gridy = 1;
    gridBagConstraintsbrowseButton.fill = GridBagConstraints.NONE;
    gridBagConstraintsbrowseButton.insets = new Insets(0, 0, 7, 12);
    gridBagLayout1.setConstraints(browseButton, gridBagConstraintsbrowseButton);
    revisePanel.add(browseButton, new GridBagConstraintsD(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 7, 15), 0, 0));
    lifeCycleInfo = new wt.clients.beans.lifecycle.LifeCycleInfo();
    lifeCycleInfo.setLayout(new CardLayout(0,0));
    lifeCycleInfo.setBounds(15,51,404,55);
    try {
      horizontalLine1.setBevelStyle(symantec.itools.awt.shape.HorizontalLine.BEVEL_LOWERED);
    } catch (java.beans.PropertyVetoException privatetoNotChange) { /* Do nothing */
    }
    revisePanel.add(horizontalLine1, new GridBagConstraintsD(GridBagConstraints.RELATIVE, 4, 4, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
    horizontalLine1.setBounds(10,154,414,2);
    lifeCycleInfo.setFont(new Font("Dialog", Font.PLAIN, 11));
    GridBagConstraints gridBagConstraintslifeCycleInfo = new GridBagConstraints();
    gridBagConstraintslifeCycleInfo.gridx = 0;
    gridBagConstraintslifeCycleInfo.gridy = 3;
    gridBagConstraintslifeCycleInfo.gridwidth = 4;
    gridBagConstraintslifeCycleInfo.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintslifeCycleInfo.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraintslifeCycleInfo.insets = new Insets(0, 0, 0, 7);
    gridBagLayout1.setConstraints(lifeCycleInfo, gridBagConstraintslifeCycleInfo);
    revisePanel.add(lifeCycleInfo, new GridBagConstraintsD(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 15, 3, 15), 0, 5));
    lifeCycleInfo.setBackground(java.awt.Color.lightGray);
    lifeCycleInfo.setForeground(java.awt.Color.black);
    ((CardLayout)lifeCycleInfo.getLayout()).show(lifeCycleInfo, "createPanel");
    buttonPanel = new java.awt.Panel();
    buttonPanel.setLayout(new GridLayout(1,1,8,0));
    buttonPanel.setBounds(262,161,157,22);
    GridBagConstraints gridBagConstraintsbuttonPanel = new GridBagConstraints();
    gridBagConstraintsbuttonPanel.gridx = 1;
    gridBagConstraintsbuttonPanel.gridy = 4;
    gridBagConstraintsbuttonPanel.gridwidth = 4;
    gridBagConstraintsbuttonPanel.anchor = GridBagConstraints.EAST;
    gridBagConstraintsbuttonPanel.fill = GridBagConstraints.NONE;
    gridBagConstraintsbuttonPanel.insets = new Insets(20, 0, 5, 10);
    gridBagLayout1.setConstraints(buttonPanel, gridBagConstraintsbuttonPanel);
    revisePanel.add(buttonPanel, new GridBagConstraintsD(1, 5, 4, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(5, 0, 10, 15), 0, 0));

    okButton = new java.awt.Button();
    okButton.setLabel("OK");
    okButton.setBounds(0,0,47,22);
    buttonPanel.add(okButton);
    cancelButton = new java.awt.Button();
    cancelButton.setLabel("Cancel");
    cancelButton.setBounds(55,0,47,22);
    buttonPanel.add(cancelButton);
    helpButton = new java.awt.Button();
    helpButton.setLabel("Help");
    helpButton.setBounds(110,0,47,22);
    buttonPanel.add(helpButton);
    //}}

    //{{REGISTER_LISTENERS
    setTitle("ReviseDialog");
    // This final size replaces the designer size set above. addNotify later grows it by the window
    // insets.
    setSize(400,172);

    localize();
    initializeHelp();
    addWindowListener(new SymWindow());
    SymAction lSymAction = new SymAction();
    browseButton.addActionListener(lSymAction);
    okButton.addActionListener(lSymAction);
    cancelButton.addActionListener(lSymAction);
    helpButton.addActionListener(lSymAction);
    SymKey aSymKey = new SymKey();
    okButton.addKeyListener(aSymKey);
    cancelButton.addKeyListener(aSymKey);
    helpButton.addKeyListener(aSymKey);
    //}}

  }

  private void initResources() {
    try {
      // The bundle is static, so it is shared by every instance and uses the locale of the context
      // that first loaded it.
      resources = ResourceBundle.getBundle(RESOURCES, getContext().getLocale());
    }
    catch(MissingResourceException mre) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, mre);
    }
  }

  private void localize() {
    try {
      if (resources == null) {
        initResources();
      }
      locationLabel.setText(resources.getString("required") +resources.getString("locationLabel"));
      browseButton.setLabel(resources.getString("browseButton") + resources.getString("ellipses"));
      okButton.setLabel(resources.getString("okButton"));
      cancelButton.setLabel(resources.getString("cancelButton"));
      helpButton.setLabel(resources.getString("helpButton"));

    }
    catch(MissingResourceException mre) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, mre);
    }
  }


  /**
   * Creates the peer and then, once only, grows the dialog by its insets
   * and shifts all child components by the insets.
   * 
   * @see java.awt.Container#addNotify
   */

  public void addNotify() {

    // Record the size of the window prior to calling parents addNotify.
    Dimension d = getSize();

    super.addNotify();

    // The peer can be created more than once, for example after dispose and show again. This guard
    // keeps the inset growth and child shift from being applied a second time.
    if (fComponentsAdjusted)
      return;

    // Adjust components according to the insets
    setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
    Component components[] = getComponents();
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(insets().left, insets().top);
      components[i].setLocation(p);
    }

    fComponentsAdjusted = true;
  }

  // Used for addNotify check.
  boolean fComponentsAdjusted = false;

  /**
   * <code>ReviseDialog</code> instance constructor that accepts the
   * two required fields - the parent frame and the dialog's modality - plus
   * a String object to be used as the dialog's title string.
   * 
   * @param frame The parent frame for this dialog
   * @param title The title string for this dialog
   * @param modality The modality for this dialog
   */
  public ReviseDialog(Frame frame, String title, boolean modality) {
    this(frame, modality);
    setTitle(title);
  }
  public ReviseDialog(Frame frame, boolean modality, boolean epmrevise) {
    this(frame, modality);
    epmRevise = epmrevise;
  }

  /**
   * Overrides <code>Component.setVisible(boolean)</code>; simply
   * delegates to the superclass.
   * 
   * @param isVisible
   * @see java.awt.Component#setVisible
   */
  public void setVisible(boolean isVisible) {

    // Call the super class's method.
    super.setVisible(isVisible);
  }

  /**
   * Overrides <code>Window.show()</code> in order to
   * allow this component to center itself prior to displaying it according
   * to the bounds of its parent.
   * 
   * @see java.awt.Window#show
   */
  public void show() {

    synchronized (this) {
      Component c = getParent();

      // 1. Obtain the parent's screen position and bounds
      // 2. Obtain the bounds of this dialog.
      // 3. Find center co-ordinate for this dialog, centering
      //    relative to the bounding box of the parent.
      // 4. Move this dialog.

      Point parentPos = c.getLocationOnScreen();
      Rectangle b = c.getBounds();
      Rectangle myBounds = getBounds();
      // This centers the dialog on the parent's bounding box. With the parent at (100,50) and
      // 800x600, and this dialog at 400x172, it moves to (300,264). If the parent is smaller than
      // the dialog, the offsets go negative and the dialog extends past the parent's left and top
      // edges.
      move(parentPos.x + (b.width - myBounds.width) / 2, parentPos.y + (b.height - myBounds.height) / 2);      
    }

    // Show the top-level window.

    super.show();
  }

  //{{DECLARE_CONTROLS
  java.awt.Panel revisePanel = new java.awt.Panel();
  java.awt.Label locationLabel = new java.awt.Label();
  java.awt.TextField locationTextField = new java.awt.TextField();
  java.awt.Button browseButton = new java.awt.Button();
  wt.clients.beans.lifecycle.LifeCycleInfo lifeCycleInfo = new wt.clients.beans.lifecycle.LifeCycleInfo();
  symantec.itools.awt.shape.HorizontalLine horizontalLine1 = new symantec.itools.awt.shape.HorizontalLine();
  java.awt.Panel buttonPanel = new java.awt.Panel();
  java.awt.Button okButton = new java.awt.Button();
  java.awt.Button cancelButton = new java.awt.Button();
  java.awt.Button helpButton = new java.awt.Button();
  //}}
    
  /**
   * Internal lock object.
   */
  private Object lockStr = "ReviseDialogLock";

  /**
   * Flag to indicate whether a descendent of this object is active.
   */
  private boolean inDescendent = false;
  
  class SymWindow extends WindowAdapter {

    /**
     * Disposes this dialog when its window is being closed.
     * 
     * @param event
     * @see java.awt.event.WindowListener#windowClosing
     */
    public void windowClosing(WindowEvent event) {
      Object object = event.getSource();
      if (object == ReviseDialog.this)
        ReviseDialog_WindowClosing(event);
    }
  }

  /**
   * Disposes of this dialog and its children cleanly.
   * 
   * @see java.awt.Window#dispose
   */
  public void dispose() {

    // Disable input methods before disposing.
    ContainerUtility.enableInputMethods(this, false);

    // Perform actual dispose
    super.dispose();
  }

  void ReviseDialog_WindowClosing(WindowEvent event) {
    dispose();
  }

  /**
   * The parent class's event handler for actions sent by this class's
   * child components. This method acts as a multiplexer between this
   * component's actionPeformed() method and the actual action method
   * implemented by the event source.
   */
  class SymAction implements java.awt.event.ActionListener {

    /**
     * Provides implementation for the ActionListener interface.
     * 
     * @param event 
     * @see java.awt.event.ActionListener#actionPerformed
     */
    public void actionPerformed(java.awt.event.ActionEvent event) {
      Object object = event.getSource();
      if (object == browseButton)
        browseButton_Action(event);
      else if (object == okButton)
        okButton_Action(event);
      else if (object == cancelButton)
        cancelButton_Action(event);
      else if (object == helpButton)
        helpButton_Action(event);
    }
  }

  void browseButton_Action(ActionEvent event) {
    if (VERBOSE) {
      System.out.println("Entering ReviseDialog.browseButton_Action()...");
    }
    try {
      // Each handler binds the dialog's context group only for the duration of the call and always
      // clears it in finally. This keeps the AWT event thread from keeping a stale context.
      WTContext.setContextGroup(contextGroup);
      launchFindPathDialog();
    }
    finally {
      WTContext.setContextGroup(null);
    }
    if (VERBOSE) {
      System.out.println("Exiting ReviseDialog.browseButton_Action()...");
    }
  }

  void cancelButton_Action(ActionEvent event) {
    processCancelAction();
  }
  
  protected void processCancelAction() {
    try {
      WTContext.setContextGroup(contextGroup);
      cancelRevise();
    }
    finally {
      WTContext.setContextGroup(null);
    }
  }

  /**
   * Returns the parent Applet. 
   * @return Applet The parent Applet
   */

  public Applet getParentApplet() {
    return parentApplet;
  }

  /**
   * @return void
   * @param parentApplet The new parent Applet.
   */

  public void setParentApplet(Applet parentApplet) {
    this.parentApplet = parentApplet;
  }

  /**
   * @return void
   * @param parentFrame The new parent Frame.
   */

  void setParentFrame(Frame parentFrame) {
    if (VERBOSE) {
      System.out.println("Entering setParentFrame() with parent -> " + parentFrame);
    }
    this.parentFrame = parentFrame;
  }

  /**
   * Returns the parent frame component.
   * @return Frame the parent Frame
   */

  Frame getParentFrame() {
    return parentFrame;
  }

  /**
   * @return void
   * @param folder The selected folder
   */

  void setSelectedFolder(Folder folder) {
    selectedFolder = folder;
  }

  /**
   * Returns the selected Folder object that represented by the string in the textfield.
   * @return Folder the selected Folder object.
   */

  Folder getSelectedFolder() {
    // look the folder up if none has been selected yet or the text names a different folder
    if (null == selectedFolder
        || !locationTextField.getText().trim().equals(selectedFolder.getFolderPath())) {
      try {

        if (VERBOSE) {
          System.out.println("  locationTextField.getText() -> " + locationTextField.getText());
        }

        // get the selected folder from the locationTextField
        selectedFolder = FolderHelper.service.getFolder(locationTextField.getText().trim());
      }
      // Report any interesting exceptions. 

      catch(WTException wex) {
        Object[] messageArgs = new Object[1];
        messageArgs[0] = wex.getLocalizedMessage();
        String localizedMessage =
          WTMessage.getLocalizedMessage(RESOURCES, "20", messageArgs, getContext().getLocale());
        MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", localizedMessage, true, wex);
        // A null return means the lookup error has already been shown to the user. Callers treat
        // null as abort without reporting again.
        return null;
      }
    }
    return selectedFolder;
  }

  /**
   * Indicates that the dialog should display the revise information for 
   * the specified object.
   * 
   * @param reviseItem The object which will be revised
   */
  public void setReviseItem(Versionable reviseItem) {
    this.reviseItem = reviseItem;

    // Only folder entries get a location. For other items the location controls are hidden and the
    // revise path never reads the folder.
    reviseFolderEntry = (this.reviseItem instanceof FolderEntry);
    if (!reviseFolderEntry) {
      this.locationLabel.setVisible(false);
      this.locationTextField.setVisible(false);
      this.browseButton.setVisible(false);
    }
    else {
      try {
        // This prefills the text field with the item's current location, so an untouched dialog
        // files the new version beside the old one.
        locationTextField.setText(FolderHelper.getLocation((FolderEntry)this.reviseItem));
      }
      catch(WTException e) {
        MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, e);
      }
    }
    // The item must also be LifeCycleManaged, or this cast throws.
    this.lifeCycleInfo.setObject((LifeCycleManaged)this.reviseItem);
  }
  /**
   * Returns the object that will be revised for this dialog.
   * 
   * @return Object The object that will be revised
   */
  public Versionable getReviseItem() {
    return reviseItem;
  }

  // Starts the folder browser used to find a location for the revised object

  void launchFindPathDialog() {
    if (VERBOSE) {
      System.out.println("Entering launchFindPathDialog()...");
    }
    // Get the parent frame for the folder browser dialog.
    Frame parentFrame = getParentFrame();
    // Without a parent frame the browser cannot be created, so Browse silently does nothing.
    if ( parentFrame != null) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      WTFolderBrowserDialog folderBrowserDialog = new WTFolderBrowserDialog((Frame)parentFrame, true);
      folderBrowserDialog.setParentApplet(getParentApplet());
      folderBrowserDialog.setInitializeCabinets(true);
      folderBrowserDialog.addAllowedClass(Folder.class);
      setCursor(Cursor.getDefaultCursor());
      if (VERBOSE) {
        System.out.println("launchFindPathDialog() about to show chooser...");
      }
      folderBrowserDialog.show();
      if (VERBOSE) {
        System.out.println("  ... done with chooser.");
      }
      Folder tempFolder = (Folder)folderBrowserDialog.getFolderEntry();

      // A null entry means the browser was closed without a choice. In that case the previous
      // selection and text are kept.
      if (tempFolder != null) {

        if (VERBOSE) {
          System.out.println("launchFindPathDialog() folder -> " + tempFolder);
        }
        setSelectedFolder((Folder)folderBrowserDialog.getFolderEntry());
        locationTextField.setText(selectedFolder.getFolderPath());
      }
    }
    if (VERBOSE) {
      System.out.println("Exiting launchFindPathDialog()...");
    }
  }

  void okButton_Action(ActionEvent event) {
    processOkAction();
  }
  
  protected void processOkAction() {
    try {
      WTContext.setContextGroup(contextGroup);
      // The revise runs on its own thread in the captured context group, so server calls do not
      // block the event thread. The context is cleared here only for the event thread.
      new WorkThread(contextGroup, REVISE).start();
    }
    finally {
      WTContext.setContextGroup(null);
    }
  }

  final static protected int REVISE = 0;

  /**
   * Performs the revise action on a separate thread.
   */

  public class WorkThread extends WTThread {

    /**
     * MIN_VALUE marks a thread built without a real action. It falls through and does nothing.
     */
    int action = Integer.MIN_VALUE;

    public WorkThread(ThreadGroup context, int action) {
      super(context);
      this.action = action;
    }

    public void run() {
      try {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        switch (action) {
          case REVISE :
            reviseObject();
            break;
          case Integer.MIN_VALUE :
            ;
        }
      }
      catch(Throwable thr) {
        thr.printStackTrace();
      }

      finally {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  void reviseObject() {
    if (VERBOSE) {
      System.out.println("Entering reviseObject()...");
    }
    try {
      // A modal dialog's cursor is left alone here. The worker thread already sets and resets the
      // wait cursor itself.
      if (!isModal()) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      // Controls are disabled while the revise runs so OK cannot start a second revise
      // concurrently. They are re-enabled in finally even when the dialog has been disposed.
      enableActions(false);

      Versionable newObject = reviseObjectAux((Versionable)reviseItem);
      // Null means the failure was already reported, so the dialog stays open for another try.
      // Only a successful revise refreshes listeners and closes it.
      if (newObject != null) {
        dispatchRefresh(0, newObject);
        dispose();
      }
    }
    finally {
      if (!isModal()) {
        setCursor(Cursor.getDefaultCursor());
      }
      enableActions(true);
    }
  }

  void cancelRevise() {
    if (VERBOSE) {
      System.out.println("Entering ReviseDialog.cancelRevise()...");
    }
    dispose();
    if (VERBOSE) {
      System.out.println("Exiting ReviseDialog.cancelRevise()...");
    }
  }

  Versionable reviseObjectAux(Versionable revisingObject) {
    if (VERBOSE) {
      System.out.println("Entering reviseObjectAux()...");
    }
    Versioned newVersion = null;

    // get the item passed into the dialog
    Versioned oldVersion = (Versioned)getReviseItem();

    try {
      // The EPM path revises a batch through reviseAll and returns directly. It never reaches the
      // folder assignment, lifecycle assignment and save used for plain versions.
      if (epmRevise) {
        ReviseOptions options = new ReviseOptions();
        options.reviseParts = true;
        EPMDocument partBuildSrc = null;
        WTKeyedHashMap tBatch = new WTKeyedHashMap();
        // For a part, only the first build source that is not a working copy is revised along with
        // it. Working copies are skipped, and any later build sources are ignored.
        if (oldVersion instanceof WTPart) {
          WTPart part = (WTPart)oldVersion;
          QueryResult epmDocumentsForRev =
            PersistenceHelper.manager.navigate(part, "buildSource", EPMBuildRule.class, false);
          while (epmDocumentsForRev.hasMoreElements()) {
            Object referent = ((EPMBuildRule)epmDocumentsForRev.nextElement()).getBuildSource();
            EPMDocument tRefDoc = (EPMDocument)referent;
            if (!wt.vc.wip.WorkInProgressHelper.isWorkingCopy(tRefDoc)) {
              partBuildSrc = (EPMDocument)referent;
              tBatch.put(partBuildSrc, options);
              break;
            }
          }
          tBatch.put(part, options);
        }
        else if (oldVersion instanceof EPMDocument) {
          // For a document, the build targets are filtered through the standard part config spec,
          // so only the versions it selects join the batch.
          wt.vc.config.ConfigSpec tConfigSpec = wt.part.WTPartStandardConfigSpec.newWTPartStandardConfigSpec();
          // Both the document and part options receive the same selected folder. A failed lookup
          // has already been reported and stops the revise.
          if (reviseFolderEntry) {
            Folder folder = this.getSelectedFolder();
            if (folder == null)
              return null;
            // file the new document and part versions in the selected folder
            options.document.folder = folder;
            options.part.folder = folder;
          }
          EPMDocument oldDoc = (EPMDocument)oldVersion;
          QueryResult assocNavQ =
            PersistenceHelper.manager.navigate(oldDoc, "buildTarget", EPMBuildRule.class);
          assocNavQ = tConfigSpec.process(assocNavQ);
          tBatch.put(oldDoc, options);
          while (assocNavQ.hasMoreElements()) {
            tBatch.put(assocNavQ.nextElement(), options);
          }
        }
        // The revised batch is keyed by the original objects, so the new version of the dialog's
        // own item is fetched by the old version.
        return (Versionable)EPMDocumentHelper.service.reviseAll(tBatch).get(oldVersion);
      }
      else {
        // A plain revise only creates the new version in memory. It is filed, given a lifecycle
        // and persisted further down.
        newVersion = VersionControlHelper.service.newVersion((Versioned)oldVersion);
      }

      if (VERBOSE) {
        System.out.println("   old item -> " + oldVersion);
        System.out.println("   new item -> " + newVersion);
      }
    }

    catch(VersionControlException vce) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, vce);
      return null;
    }
    catch(WTPropertyVetoException pve) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, pve);
      return null;
    }
    catch(WTException wtex) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, wtex);
      // Unlike the two cases above, this returns whatever newVersion holds at this point. That is
      // null whenever newVersion itself threw.
      return newVersion;
    }

    // if the revised object is a FolderEntry object, then file
    // the new version object
    if (reviseFolderEntry) {
      try {
        if (VERBOSE) {
          System.out.println("   getSelectedFolder() -> " + getSelectedFolder());
        }
        Folder folder = getSelectedFolder();

        // A null folder means the lookup error has already been shown, so the revise stops without
        // saving.
        if (folder == null)
          return null;

        FolderHelper.assignLocation((Foldered)newVersion, folder);
      }
      catch (WTException e) {
        MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, e);
        return null;
      }
    }
    // The lifecycle choice from the panel is applied before save so that it is persisted with the
    // new version.
    lifeCycleInfo.assign((LifeCycleManaged)newVersion);
    try {
      // The saved copy returned by the persistence layer is the one passed to the refresh
      // listeners, not the unsaved newVersion.
      return (Versionable)PersistenceHelper.manager.save(newVersion);
    }
    catch(WTException wtex) {
      MessageDialogLauncher.launchMessageDialog((Frame)getParent(), "", true, wtex);
      return null;
    }

  }

  /**
   * Dispatches a refresh event to all listeners that are interested in 
   * tracking the status of the receiver's structure.
   */

  private void dispatchRefresh(int operation, Object subject) {
    // Null subjects are ignored, so no event is ever dispatched without an object.
    if (subject != null) {
      RefreshEvent refreshEvent = new RefreshEvent(this, operation, subject);
      RefreshService rs = RefreshService.getRefreshService();
      rs.dispatchRefresh(refreshEvent);
    }
  }

  private void enableActions(boolean enabled) {
    locationTextField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
    okButton.setEnabled(enabled);
    cancelButton.setEnabled(enabled);
    helpButton.setEnabled(enabled);
    lifeCycleInfo.setEnabled(enabled);
  }

  void helpButton_Action(ActionEvent event) {
    processHelpAction();
  }
  
  protected void processHelpAction() {
    try {
      WTContext.setContextGroup(contextGroup);
      HelpSystem hs = getHelpSystem();
      if (hs == null)
        return;
      // product instances have their own help topic
      if (getReviseItem() instanceof WTProductInstance2) {
        hs.showHelp("ReviseInstance");
      }
      else {
        hs.showHelp("Revise");
      }
    }
    finally {
      WTContext.setContextGroup(null);
    }
  }

  /**
   * Initialize the help context.
   */
  void initializeHelp() {
    try {
      // A failure here is only printed, and the dialog still opens without a help context.
      helpContext = new NFHelpContext(this, getHelpSystem(), "Revise");
    }
    catch(Exception helpInitException) {
      helpInitException.printStackTrace();
    }
  }

  private void initHelpSystem() {
    try {
      if (helpSystem == null) {
        helpSystem =
          new NFHelpSystem("vc", getContext().getAppletContext(), getContext().getCodeBase(), "OnlineHelp", ResourceBundle
            .getBundle("wt.clients.vc.VcHelpRB"));
        // The help system is stored in the context so that other components in the same context
        // can reach it.
        getContext().put("HelpSystem", helpSystem);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the help system for this dialog window.
   * 
   * @return The help system for this component
   */
  public HelpSystem getHelpSystem() {
    if (helpSystem == null) {
      initHelpSystem();
    }
    return helpSystem;
  }

  private WTContext getContext() {
    // Context resolution order: the captured thread group first, then the parent applet, then the
    // current thread's context as a fallback.
    WTContext context = null;
    if (contextGroup != null) {
      context = WTContext.getContext(contextGroup);
    }
    else if (parentApplet != null) {
      context = WTContext.getContext(parentApplet);
    }
    if (context == null) {
      context = WTContext.getContext();
    }
    return context;
  }

  class SymKey extends java.awt.event.KeyAdapter {

    /**
     * Provides implementation for the KeyListener interface.
     * 
     * @param event 
     * @see java.awt.event.KeyListener#keyPressed
     */
    public void keyPressed(KeyEvent event) {
      Object object = event.getSource();
      if (object == okButton)
        okButton_KeyPressed(event);
      else if (object == cancelButton)
        cancelButton_KeyPressed(event);
      else if (object == helpButton)
        helpButton_KeyPressed(event);
    }
  }

  void okButton_KeyPressed(KeyEvent event) {
    // ok button selected
    if (event.getKeyCode() == KeyEvent.VK_ENTER)
      processOkAction();
  }

  void cancelButton_KeyPressed(KeyEvent event) {
    // cancel button selected
    if (event.getKeyCode() == KeyEvent.VK_ENTER)
      processCancelAction();
  }

  void helpButton_KeyPressed(KeyEvent event) {
    // help button selected
    if (event.getKeyCode() == KeyEvent.VK_ENTER)
      processHelpAction();
  }
}
// end ReviseDialog
