/*
 * Shows the workflow process templates of the current container context in a checkbox table, and
 * runs actions on the selected ones. init lays out the table panel and a column of buttons, then
 * starts InitializeThread, which builds TemplateTable, attaches one ButtonListener to every button
 * and registers the applet with the RefreshService. Each button's handler reads the selected rows
 * and rebuilds each row's lookup key from its name and context cells. It then hands the row's
 * template to a task delegate, a check-in/out task or a server service, mostly on a worker thread.
 * Server-side changes come back as RefreshEvents to refreshObject, which adds, updates or removes
 * rows and then recomputes button enablement in updateButtons. The lifecycle methods and init all
 * hold one static lock.
 */
package wt.clients.workflow.definer;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.gui.ChangeIdentityDialog;
import wt.clients.gui.MessageDialog;
import wt.clients.gui.MoveObjectDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.ixb.imp.IXBImportUtility;
import wt.clients.util.CheckboxMultiList;
import wt.clients.util.ContainerUtility;
import wt.clients.util.Hotlink;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshListener;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.vc.CheckInDialog;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.clients.vc.CheckInTask;
import wt.clients.vc.CheckOutTask;
import wt.clients.vc.IterationHistoryTask;
import wt.clients.vc.UndoCheckoutTask;
import wt.clients.workflow.initiate.InitiateWorkflowApplet;
import wt.clients.workflow.initiate.InitiateWorkflowFrame;
import wt.httpgw.URLFactory;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.org.WTUser;
import wt.pom.UniquenessException;
import wt.projmgmt.admin.Project2;
import wt.security.FileAccess;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.definerResource;
import wt.workflow.externalize.WfExternalizeService;

/**
 * The inner listener and thread classes share the table, context_ref, threadGroup, rb and
 * ignoreDelete. Every handler reads table and rb, so each depends on init having built the UI and
 * on InitializeThread having created the table.
 */
public class ProcessEditor extends Applet implements RefreshListener {

   	/**
   	 * Column indices passed to the table's cell accessors. They must follow the order of the five
   	 * headings and alignments set in the TemplateTable constructor, because the name and context
   	 * columns are read back to rebuild map keys.
   	 */
   	private static final int NAME = 0;
   	private static final int CATEGORY = 1;
   	private static final int CABINET = 2;
   	private static final int ENABLED = 3;
   	private static final int CONTEXT = 4;
  	
     /**
      * Filled once by the static initializer from local properties. WT_HOME_JSP is the page that
      * HomeActionListener opens.
      */
     private static final String WT_HOME;
     private static final String WT_HOME_JSP;
     private static final String EXPORT_DIR;
	 private static final String CSV_SUFFIX = ".csv";
	
   	/**
   	 * Created by InitializeThread rather than by init. Button listeners are attached only after it
   	 * exists, so a button handler never sees it as null.
   	 */
   	TemplateTable table;
   	Panel centerPanel;
   	Label statusLabel;
   	/**
   	 * Captured from the applet's context in init. Worker threads pass it to
   	 * WTContext.setContextGroup so that context lookups on their own thread resolve to this
   	 * applet, and clear it afterwards with null.
   	 */
   	ThreadGroup threadGroup;
   	/**
   	 * Container whose templates are listed, fetched once in init through Util.getContext. It stays
   	 * null if that call throws, and is then passed as null to listing, permission checks, copy,
   	 * import and export.
   	 */
   	WTContainerRef context_ref = null;
    Button newButton;
   	Button updateButton;
   	Button viewButton;
   	Button deleteButton;
   	Button saveAsButton;
   	Button renameButton;
   	Button exportButton;
   	Button importButton;
   	Button checkoutButton;
   	Button checkinButton;
   	Button undoCheckoutButton;
   	Button historyButton;
   	Button deleteIterationButton;
   	Button initiateButton;
   	Button helpButton;
   	Button moveButton;
   	Button externalizeButton;

   	Hotlink homeLink;
	Hotlink homeLink2;

    Font dialog11 = new Font("Dialog", Font.PLAIN, 11);
    ResourceBundle rb = null;

    /**
     * Set while a delete task for a working copy runs, so that refreshObject keeps the row when
     * the resulting delete event arrives. Both delete paths reset it to false once the task
     * returns or fails.
     */
    boolean ignoreDelete = false;

    /**
     * Static, so a single lock covers every ProcessEditor instance in the JVM. init, start, stop
     * and destroy all synchronize on it, so their bodies never run at the same time.
     */
    private static Object initSync = new Object();

	/**
	 * Navigator frame of the template most recently created through NewThread. stop asks it to
	 * exit prompting before the context stops.
	 */
	private ProcessNavigatorFrame frame = null;

   	static {
       try {
	       	// A failure while reading properties is printed and then rethrown as
	       	// ExceptionInInitializerError. The class therefore fails to load, and the three final
	       	// constants are never left unassigned.
	       	WTProperties localProperties = WTProperties.getLocalProperties();
	       	WT_HOME = localProperties.getProperty("wt.home");
	       	WT_HOME_JSP = localProperties.getProperty("wt.homepage.jsp");
	       	// When the property is absent, the default is built from wt.home. For example, a home
	       	// of /srv/wt on a slash-separated system gives /srv/wt/loadFiles/WorkflowExportImport/
	       	// with a trailing separator.
	       	EXPORT_DIR = localProperties.getProperty("wt.workflow.exportImportDirectory" ,WT_HOME + File.separator + "loadFiles" + File.separator + "WorkflowExportImport" + File.separator );
       	}
       	catch (Throwable t) {
		      System.err.println("Error initializing " + ProcessEditor.class.getName());
			  t.printStackTrace(System.err);
			  throw new ExceptionInInitializerError(t);
       	}
	}

   	public void start() {
      synchronized(initSync) {
		WTContext.getContext(this).start();
  		super.start();
      }
   	}

   	public void stop() {
      synchronized(initSync) {
		// Lets an open navigator frame prompt the user before the shared context is stopped
		// underneath it.
		if (frame != null) {
			frame.exitPrompting();
		}
		WTContext.getContext(this).stop();
  		super.stop();
      }
   	}

   	public void destroy() {
      synchronized(initSync) {
		WTContext.getContext(this).destroy(this);
  		super.destroy();
   	  }
    }

  	public void init() {
	  synchronized(initSync)
	  {
       	// Another applet may already own the shared WTContext. If that applet has a containerOid
       	// parameter that differs from this one's, this instance only warns and builds no UI, so
       	// every button and the table stay null.
       	Applet applet = WTContext.getContext().getApplet();
		if (applet != null && applet.getParameter("containerOid") != null && !applet.getParameter("containerOid").equals(getParameter("containerOid")))
		{

			// Takes the third slash-separated token of the other applet's boot_class, or the last
			// token when there are fewer than three. For example, a/b/c/d yields c (count reaches
			// 3 on c and the loop breaks), and a/b yields b. The single-space default remains only
			// when there are no tokens.
			StringTokenizer tokenizer = new StringTokenizer(applet.getParameter("boot_class"), "/");

			int count = 1;
			String admin = " ";
			while (tokenizer.hasMoreTokens())
			{
				admin = tokenizer.nextToken();
				if (count++ == 3)
				{
					break;
				}
			}

           	MessageDialog dialog = new MessageDialog(this, "Warning", true, admin + " administrator is opened in another context. Please finish the work and close it before start this window.");
		    dialog.setVisible(true);

	      }
          else
          {

   	           // The layout is a two-column grid. Column 0 holds the table panel, spanning 15
   	           // rows, and the home link at row 16. Column 1 stacks the buttons from row 0 to row
   	           // 16; a top inset of 8 instead of 3 starts each new group of buttons.
   	           setLayout(new GridBagLayout());
     	       setSize(550, 475);

		       // The applet's context is initialized before the thread group and locale are read
		       // through WTContext.getContext() below.
		       WTContext.init(this);
		
			   threadGroup = WTContext.getContext().getThreadGroup();
     		   try {
     		   	   // A failure here is only displayed, and construction continues with a null
     		   	   // context_ref.
     		   	   context_ref = Util.getContext();
     		   }
     		   catch (WTException wte) {
     		   	   Util.displayException(this, wte);
     		   }
		       rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
		       setFont(dialog11);
		
		       GridBagLayout layout = (GridBagLayout)getLayout();
		       GridBagConstraints constraints = null;
		
		       // Until InitializeThread swaps in the table, the centre panel shows only the status
		       // label.
		       centerPanel = new Panel(new GridLayout());
		       constraints = new GridBagConstraints();
		       constraints.gridx = 0;
		       constraints.gridy = 0;
		       constraints.gridheight = 15;
		       constraints.weightx = 1.0;
		       constraints.weighty = 1.0;
		       constraints.fill = GridBagConstraints.BOTH;
		       layout.setConstraints(centerPanel, constraints);
		       add(centerPanel);
		
		       statusLabel = new Label(rb.getString("159"), Label.CENTER);
		       centerPanel.add(statusLabel);
		
		       // Each button uses the same resource key for its label and its action command, and
		       // ButtonListener dispatches on that key. Changing a key therefore means changing it
		       // here and in the listener.
		       initiateButton = new Button(rb.getString("158"));
		       initiateButton.setActionCommand("158");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 0;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(0, 7, 0, 0);
		       layout.setConstraints(initiateButton, constraints);
		       add(initiateButton);
		
		       newButton = new Button(rb.getString("108"));
		       newButton.setActionCommand("108");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 1;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(newButton, constraints);
		       add(newButton);
		
		       updateButton = new Button(rb.getString("25"));
		       // Buttons that act on a selection start disabled, and updateButtons enables them
		       // once rows are selected. New, import, initiate and help start enabled, but
		       // TemplateTable.initialize then resets new, import and initiate from permissions.
		       updateButton.setEnabled(false);
		       updateButton.setActionCommand("25");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 2;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(updateButton, constraints);
		       add(updateButton);
		
		       viewButton = new Button(rb.getString("156"));
		       viewButton.setEnabled(false);
		       viewButton.setActionCommand("156");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 3;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(viewButton, constraints);
		       add(viewButton);
		
		       deleteButton = new Button(rb.getString("29"));
		       deleteButton.setEnabled(false);
		       deleteButton.setActionCommand("29");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 4;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(deleteButton, constraints);
		       add(deleteButton);
		
		       renameButton = new Button(rb.getString("230"));
		       renameButton.setEnabled(false);
		       renameButton.setActionCommand("230");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 5;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(renameButton, constraints);
		       add(renameButton);
		
		       moveButton = new Button(rb.getString("378"));
		       moveButton.setEnabled(false);
		       moveButton.setActionCommand("378");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 6;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(moveButton, constraints);
		       add(moveButton);
		
		
		       saveAsButton = new Button(rb.getString("23"));
		       saveAsButton.setEnabled(false);
		       saveAsButton.setActionCommand("23");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 7;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(saveAsButton, constraints);
		       add(saveAsButton);
		
		
		       checkoutButton = new Button(rb.getString("104"));
		       checkoutButton.setEnabled(false);
		       checkoutButton.setActionCommand("104");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 8;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(checkoutButton, constraints);
		       add(checkoutButton);
		
		       checkinButton = new Button(rb.getString("105"));
		       checkinButton.setEnabled(false);
		       checkinButton.setActionCommand("105");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 9;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(checkinButton, constraints);
		       add(checkinButton);
		
		       undoCheckoutButton = new Button(rb.getString("157"));
		       undoCheckoutButton.setEnabled(false);
		       undoCheckoutButton.setActionCommand("157");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 10;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(undoCheckoutButton, constraints);
		       add(undoCheckoutButton);
		
		       historyButton = new Button(rb.getString("162"));
		       historyButton.setEnabled(false);
		       historyButton.setActionCommand("162");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 11;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(historyButton, constraints);
		       add(historyButton);
		
		       deleteIterationButton = new Button(rb.getString("258"));
		       deleteIterationButton.setEnabled(false);
		       deleteIterationButton.setActionCommand("258");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 12;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(deleteIterationButton, constraints);
		       add(deleteIterationButton);
		
		       importButton = new Button(rb.getString("224"));
		       importButton.setActionCommand("224");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 13;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(importButton, constraints);
		       add(importButton);
		
		       exportButton = new Button(rb.getString("225"));
		       exportButton.setEnabled(false);
		       exportButton.setActionCommand("225");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 14;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(exportButton, constraints);
		       add(exportButton);
		
		       externalizeButton = new Button(rb.getString("385"));
		       externalizeButton.setEnabled(false);
		       externalizeButton.setActionCommand("385");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 15;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.insets = new Insets(8, 7, 0, 0);
		       layout.setConstraints(externalizeButton, constraints);
		       add(externalizeButton);
		
		
		       helpButton = new Button(rb.getString("2"));
		       helpButton.setActionCommand("2");
		       constraints = new GridBagConstraints();
		       constraints.gridx = 1;
		       constraints.gridy = 16;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       // Anchored to the south, so the help button sits at the bottom of the last row of
		       // column 1.
		       constraints.anchor = GridBagConstraints.SOUTH;
		       constraints.insets = new Insets(3, 7, 0, 0);
		       layout.setConstraints(helpButton, constraints);
		       add(helpButton);
		
		       homeLink = new Hotlink();
			   homeLink2 = new Hotlink();
		       constraints = new GridBagConstraints();
		       constraints.gridx = 0;
		       constraints.gridy = 16;
		       constraints.fill = GridBagConstraints.HORIZONTAL;
		       constraints.anchor = GridBagConstraints.CENTER;
		       constraints.insets = new Insets(0, 0, 0, 0);
		       // This bundle is loaded with the applet's own getLocale, while rb above uses the
		       // locale of the WTContext.
		       ResourceBundle resources = ResourceBundle.getBundle("wt.clients.util.UtilRB", getLocale());
			   HomeActionListener homeListener = new HomeActionListener();
			   homeListener.setCurrentApplet(this);
   			   // Only one of the two hotlinks is ever added, depending on whether a named
   			   // installed property is present. They differ only in their label key, and both use
   			   // the same listener, which opens the home page.
   			   if (InstalledProperties.isInstalled("Windchill.PDMLink"))
			   {
				   homeLink2.setLabel(resources.getString("37"));
				   homeLink2.addActionListener(homeListener);
		 	       layout.setConstraints(homeLink2, constraints);
		 	       add(homeLink2);
			   }
			   else
   			   {
				   homeLink.setLabel(resources.getString("26"));
				   homeLink.addActionListener(homeListener);
		 	       layout.setConstraints(homeLink, constraints);
		 	       add(homeLink);			   
			   }	
		
      	       // The table and its server queries are built off the calling thread, so init
      	       // returns while the status label is still showing.
      	       new InitializeThread().start();		
		       validate();
          
    	  }
	  }	
   	}

   	/**
   	 * Switches between the wait cursor and the default cursor. Every worker sets it at the start
   	 * and clears it on its normal exit path.
   	 */
   	private void setBusy(boolean busy) {
   		if (busy == true) {
   			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      		}
      		else {
   			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      		}
   	}

   	/**
   	 * Builds the table, which queries the server, and swaps it into the centre panel in place of
   	 * the status label. It then attaches one shared ButtonListener to every button. The refresh
   	 * registration and the final validate run even when construction throws.
   	 */
   	class InitializeThread extends WTThread {

      public void run() {
         try {
     		   setBusy(true);
	          table = new TemplateTable();
	          table.setSize(500, 800);
	          // The status label must be removed first, because the panel's GridLayout would
	          // otherwise split its space between the two components.
	          centerPanel.remove(statusLabel);
	          centerPanel.add(table);
	          ButtonListener bl = new ButtonListener();
	          newButton.addActionListener(bl);
	          updateButton.addActionListener(bl);
	          viewButton.addActionListener(bl);
	          deleteButton.addActionListener(bl);
	          saveAsButton.addActionListener(bl);
	          renameButton.addActionListener(bl);
			  moveButton.addActionListener(bl);
	          checkoutButton.addActionListener(bl);
	          checkinButton.addActionListener(bl);
	          undoCheckoutButton.addActionListener(bl);
	          historyButton.addActionListener(bl);
	          deleteIterationButton.addActionListener(bl);
	          initiateButton.addActionListener(bl);
	          importButton.addActionListener(bl);
	          exportButton.addActionListener(bl);
	          externalizeButton.addActionListener(bl);
	          helpButton.addActionListener(bl);
		} 
		catch (Exception exception) {
           Util.displayException(ProcessEditor.this, exception);
	    }
			// Registration happens after the table is built, so refresh events dispatched earlier
			// are not routed to this applet.
			RefreshService.getRefreshService().addRefreshListener(ProcessEditor.this); 					setBusy(false);
		validate();
      }
	}

   /**
    * Five-column checkbox list backed by a Hashtable of ProcessInfo keyed by Server.getKey(name,
    * context). The name and context cells of a row rebuild the key used to find that row's
    * ProcessInfo, so every add, update and remove must change the cells and the map together.
    */
   class TemplateTable extends CheckboxMultiList {

      private Hashtable templates = null;

      public TemplateTable() {
			super();
		 try {
			// The heading order set here defines the meaning of the NAME through CONTEXT indices.
			// The enabled column is the only one centred.
			setNumberOfCols(5);
			setHeading(rb.getString("160"), 0);
			setHeading(rb.getString("161"), 1);
			setHeading(rb.getString("163"), 2);
			setHeading(rb.getString("21"), 3);
			setHeading(rb.getString("273"),4);
			setColumnAlignments(new String[] {"Left", "Left", "Left", "Center", "Left"});
			initialize();
		 }
		 catch (PropertyVetoException pve) {
			Util.displayException(ProcessEditor.this, pve);
      	 }
      }

    /**
     * The four fixed columns take 90, 70, 60 and 80 pixels, and the name column takes the width
     * minus 300. For example, an 800-pixel width gives the name column 500. A veto from
     * setColumnSizes leaves the previous sizes.
     */
    public void setBounds (int x, int y, int width, int height) {
      super.setBounds (x, y, width, height);
      String[] colSizes = new String[] {String.valueOf(width - 300), "90", "70", "60","80"};
      try {
         setColumnSizes(colSizes);
      }
      catch (PropertyVetoException e) {
		 //ignore
      }
    }

    /**
     * initialize runs again after every import. This flag keeps the mouse and item listeners from
     * being attached a second time.
     */
    private boolean listenersAdded = false;

    /**
     * Loads the templates of context_ref and writes one row per ProcessInfo starting at row 0,
     * then sorts the rows. It also sets the new and import buttons: new needs create permission,
     * and import needs that plus workflow-admin membership. Both are turned off when the
     * permission check throws or when no template map comes back.
     */
    public void initialize() {
    boolean wfadmin = Util.isMemberOfWfAdminGrp();
      int row = 0;
      initiateButton.setEnabled(false);
      templates = Client.getTemplates(context_ref);
      
		try{
			// Passes the session principal cast to WTUser, so the check is made for the logged-in
			// user in this container.
			boolean canCreateWorkflowTemplate = WfDefinerHelper.service.canCreateWorkflowTemplate((WTUser)SessionHelper.manager.getPrincipal(), context_ref);
			newButton.setEnabled(canCreateWorkflowTemplate);
			importButton.setEnabled(wfadmin && canCreateWorkflowTemplate);
			}
			catch(WTException wtEx){
				newButton.setEnabled(false);
				importButton.setEnabled(false);
			}
			
		 // With no template map the method returns before the listeners are attached, leaving the
		 // table empty and inert.
		 if (templates == null) {
			newButton.setEnabled(false);
            importButton.setEnabled(false);
         	return;
       }

       ProcessInfo ti = null;
       // The Hashtable gives its values in no defined order, so rows are written in arbitrary
       // order and sort() at the end sets the display order.
       Enumeration en = templates.elements();
       while (en.hasMoreElements()) {
	      ti = (ProcessInfo)en.nextElement();
        	  addCell(row, NAME,     ti.getName(),     ti.getIcon());
	      addTextCell(row, CATEGORY, ti.getCategory());
	      addTextCell(row, CABINET,  ti.getLocation());
	      addCheckboxCell(row, ENABLED, ti.isEnabled());
	      addTextCell(row, CONTEXT, ti.getOrganization());
	      row++;
	   }

	   if (!listenersAdded) {
	       addMouseListener(new TableMouseListener());
	       addItemListener(new TableItemListener());
	       listenersAdded = true;
	   }

	   sort();
    }

    /**
     * Returns null when no ProcessInfo is stored under the key, for example when a row's cells no
     * longer match the key it was stored under.
     */
    public ProcessInfo getProcessInfo(String id) {
      return (ProcessInfo)templates.get(id);
    }


    /**
     * Fetches fresh ProcessInfo from the server and writes it into the first row whose name and
     * context both match, or into a new row at the end. For example, with 4 rows and no match,
     * index stays 4 and a fifth row is written. In both cases the map entry under the name/context
     * key is replaced.
     */
    public void addTemplate(WfProcessTemplate template) throws WTException {
      ProcessInfo ti = Server.getProcessInfo(template);
      String name = ti.getName();
      String orgName = ti.getOrganization();
      int rows = table.getNumberOfRows();
      // Reuse the row of the same template, otherwise append a new one
      int index = rows;

      for (int i = 0; i < rows; i++) {
         String rowName = getCellText(i,NAME);
         String rowOrgName = getCellText(i,CONTEXT);
         // Name and context are compared separately, so a row matches only when both are equal.
         if (String.valueOf(rowName).equals(String.valueOf(name)) && String.valueOf(rowOrgName).equals(String.valueOf(orgName))) {
            index = i;
            break;
         }
      }

      addCell(index, NAME,     ti.getName(),     ti.getIcon());
      addTextCell(index, CATEGORY, ti.getCategory());
      addTextCell(index, CABINET,  ti.getLocation());
      addTextCell(index, CONTEXT,  ti.getOrganization());
      addCheckboxCell(index, ENABLED, ti.isEnabled());
      templates.put(Server.getKey(name, ti.getOrganization()), ti);
    }

    /**
     * Finds the row by the oid of its stored ProcessInfo rather than by name. This still works
     * after a rename, when the row's cells hold the old name. The old key is dropped, the info is
     * stored under the new name/context key, and the row's cells are rewritten. With no oid match
     * it falls back to addTemplate.
     */
    public void updateTemplate(WfProcessTemplate template) throws WTException {
      ProcessInfo ti = Server.getProcessInfo(template);
      String name = ti.getName();
      String oid = ti.getOid();

      int rows = table.getNumberOfRows();

      for (int i = 0; i < rows; i++) {
         String rowName = table.getCellText(i,NAME);
         String rowOrgName = table.getCellText(i,CONTEXT);
         // The row's cells rebuild the key of its map entry. This relies on every row having an
         // entry, as addTemplate and initialize ensure.
         if ( ( (ProcessInfo)templates.get(Server.getKey(rowName, rowOrgName))).getOid().equals(oid)) {
            templates.remove(Server.getKey(rowName,rowOrgName));
            templates.put(Server.getKey(name, ti.getOrganization()), ti);

            addCell(i, NAME,     ti.getName(),     ti.getIcon());
            addTextCell(i, CATEGORY, ti.getCategory());
            addTextCell(i, CABINET,  ti.getLocation());
            addCheckboxCell(i, ENABLED, ti.isEnabled());
            addTextCell(i, CONTEXT, ti.getOrganization());
            return;
         }
      }

      addTemplate(template);
    }

    /**
     * Identifies the row by the template name and the name of its container. When the container is
     * a Project2, the name of the project's own parent container is used instead. Only the first
     * matching row is removed.
     */
    public void removeTemplate(WfProcessTemplate template) {
		String name = template.getName();
    	String contName = null;
    	WTContainerRef ref = template.getContainerReference();
    	if (ref != null) {
    		if (Project2.class.isAssignableFrom(ref.getReferencedClass())) {
    			ref = ((WTContained)ref.getObject()).getContainerReference();
    		}
			contName = ((WTContainer)ref.getObject()).getName();
    	}

		int rows = table.getNumberOfRows();
		for (int i = 0; i < rows; i++) {
			if (getCellText(i, NAME).equals(name)) {
				// A row matches when its name is equal and either the template has no container
				// and the row's context cell is null or empty, or the context cell equals the
				// container name.
				if ((contName == null && (getCellText(i, CONTEXT) == null || getCellText(i, CONTEXT).length() == 0)) || getCellText(i, CONTEXT).equals(contName)) {
					removeRow(i);
					break;
				}
			}			
		}
	    // The map entry is removed even when no row matched.
	    templates.remove(Server.getKey(name, contName));
   }
   }

   /**
    * A double click starts the same ViewThread as the view button, acting on the current
    * selection.
    */
   class TableMouseListener extends MouseAdapter {

      public void mouseClicked(MouseEvent e) {
   	 if (e.getClickCount() == 2 && e.getID() == MouseEvent.MOUSE_CLICKED) {
   	    new ViewThread().start();
   	 }
   }
   }

   /**
    * Runs on every item event. A deselection only toggles the busy cursor. For each selected row,
    * it compares the enabled checkbox with the cached ProcessInfo, and when they differ it asks
    * the server to change the template's enabled state and then updates the cache. After the loop,
    * button enablement is recomputed.
    */
   class TableItemListener implements ItemListener {

      public void itemStateChanged (ItemEvent e) {
   	 ProcessEditor.this.setBusy(true);
   	 if (e.getStateChange() == ItemEvent.DESELECTED) {
         ProcessEditor.this.setBusy(false);
   	    return;
   	 }

	     int[] rows = table.getSelectedRows();
	     for (int i = 0; i < rows.length; i++) {
	         int row = rows[i];
	         String pName = table.getCellText(row,NAME);
	    	    String cName = table.getCellText(row, CONTEXT);
		     ProcessInfo ti =(ProcessInfo) table.getProcessInfo(Server.getKey(pName,cName));
		     try {
			  // The checkbox now shows what the user wants, and the cached ProcessInfo shows the
			  // state the server last confirmed. A server call is made only when the two differ.
			  if (table.isCheckboxSelected(row, ENABLED)) {
			     if (!ti.isEnabled()) {
				        Client.setTemplateEnable(pName, Boolean.TRUE, ti.getWfProcessTemplate().getContainerReference());
			    	     ti.setEnabled(true);
			 	       }
				  }
			     else {
		 	        if (ti.isEnabled()) {
	 			        Client.setTemplateEnable(pName, Boolean.FALSE, ti.getWfProcessTemplate().getContainerReference());
			    	     ti.setEnabled(false);
			   	     }
			     }
		     }
		     catch (WTException wte) {
			     Util.displayException(ProcessEditor.this, wte);
		     }
		     finally {
			     // Always writes the cached state back into the checkbox. When the server call
			     // threw, the cache was not changed, so the box reverts to its earlier state.
			     table.setCheckboxSelected(row, ENABLED, ti.isEnabled());
		     }
	     }
	     ProcessEditor.this.updateButtons();
	     ProcessEditor.this.setBusy(false);
      }
   }

   /**
    * Maps each action command, which is the resource key given to the button in init, to its
    * action. Most actions start a worker thread so that server calls stay off the event thread;
    * delete, help and move run directly in the listener.
    */
   class ButtonListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {
         String actionCmd = e.getActionCommand();
         if (actionCmd == "108") {
   	    new NewThread().start();
         }
         else if (actionCmd == "25") {
   	    new UpdateThread().start();
         }
         else if (actionCmd == "156") {
   	    new ViewThread().start();
         }
         else if (actionCmd == "29") {
   	    delete();
         }
         else if (actionCmd == "23") {
   	    new SaveAsThread().start();
         }
         else if (actionCmd == "230") {
   	    new RenameThread().start();
         }
         else if (actionCmd == "104") {
   	    new CheckoutThread().start();
         }
         else if (actionCmd == "105") {
   	    new CheckinThread().start();
         }
         else if (actionCmd == "157") {
             new UndoCheckoutThread().start();
         }
         else if (actionCmd == "162") {
             new HistoryThread().start();
         }
         else if (actionCmd == "258") {
             new DeleteIterationThread().start();
         }
         else if (actionCmd == "158") {
         	new InitiateThread().start();
         }
         else if (actionCmd == "224") {
             new ImportThread().start();
         }
         else if (actionCmd == "225") {
             new ExportThread().start();
         }
         else if (actionCmd == "2") {
             showHelp();
         }
		 else if (actionCmd == "378")
		 {
		     MoveObject();
		 }
        else if (actionCmd == "385") {
            new ExternalizeThread().start();
		 }
		 
   }
   }

   /**
    * Opens an initiation frame for the first selected row whose template is enabled, and then
    * stops. Disabled rows are skipped. A failure on one row is shown and the loop goes on to the
    * next.
    */
   class InitiateThread extends WTThread {
     public void run() {
		ProcessEditor.this.setBusy(true);
		WTContext.setContextGroup(threadGroup);
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			try {
				String name = table.getCellText(rows[i],NAME);
				String orgName = table.getCellText(rows[i], CONTEXT);
				WfProcessTemplate template = null;
				ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
				// The break inside this branch means that at most one initiation frame opens per
				// click, even when several enabled rows are selected.
				if (ti.isEnabled()) {		
					InitiateWorkflowApplet initWApplet = new InitiateWorkflowApplet(ProcessEditor.this);
					InitiateWorkflowFrame initiateWorkflowFrame = new InitiateWorkflowFrame(ti.getWfProcessTemplate(), initWApplet, ProcessEditor.this);
					initiateWorkflowFrame.setSize(750,600);				
					initiateWorkflowFrame.repaint();
					break;
				}
			}
			catch ( Exception e ) {
                Util.displayException(ProcessEditor.this, e);
			}
		}
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Asks for a .jar or .zip file, streams it to the server through Client.importTemplates with
    * the current context and locale, and shows a progress window during the call. Whatever
    * happens, including a cancelled dialog, the finally block closes the progress window, reloads
    * the table from the server and clears the busy cursor.
    */
   class ImportThread extends WTThread implements PropertyChangeListener {

   	SaveProgress progress = null;

      public void run() {
         try {
     		 ProcessEditor.this.setBusy(true);
             WTContext.setContextGroup(threadGroup);
             FileAccess fa = FileAccess.getFileAccess(Util.getParentFrame(ProcessEditor.this));
             FileDialog fd = fa.newFileDialog(Util.getParentFrame(ProcessEditor.this));
             fd.setTitle(rb.getString("224a"));
             fd.setMode(FileDialog.LOAD);
             fd.setFile("*.jar;*.zip");
             fa.FileDialog_show(fd);
             // Both parts are null when the dialog is cancelled, so nothing is imported, but the
             // finally block still reloads the table.
             String fileName = fd.getDirectory();
             String fName = fd.getFile();
             
		 	if ( fileName != null && fName != null )
		 	{
		    	
		    String fullFileName = fileName + fName;
		    // Takes the text after the last dot and compares it without regard to case, so
		    // C:/x/flows.ZIP passes. A path with no dot yields the whole path, which is rejected
		    // with an exception.
		    String ext = fullFileName.substring(fullFileName.lastIndexOf(".") + 1, fullFileName.length());
			if(! new String("zip").equalsIgnoreCase(ext) && ! new String("jar").equalsIgnoreCase(ext))
   				throw new WTException(rb.getString("225b"));
   			
			
			// The bare file name after the last separator is sent with the stream. For example,
			// /tmp/flows.zip is sent as flows.zip.
			String file = fullFileName.substring(fullFileName.lastIndexOf(File.separator) + 1 , fullFileName.length() ); 
			IXBImportUtility ixbImportUtil = new IXBImportUtility();
			IXBStreamer zipStream = new IXBStreamer(ixbImportUtil.getFileInputStream(fullFileName), file , "stream_to_server");	//zipped file
			
			IXBStreamer rootSourceFile = null;
			// These are fixed options passed through to the import call: commit false, draft
			// objects false, active context true, existing objects handled with
			// PickExistingObject, and no root, CSV or include stream.
			Boolean commit = new Boolean(false);
			Boolean activeContext = new Boolean(true);
			
			Boolean CreateDraftObjects = new Boolean(false);
			IXBStreamer csvStream = null;
			IXBStreamer IXBIncludeFile = null;
			String existingContextOption = "PickExistingObject";
			
			progress = new SaveProgress(Util.getParentFrame(ProcessEditor.this), false);
			progress.setTitle( rb.getString( "224" ) );
			progress.setSize( 400, 150 );
			progress.setVisible(true);
			progress.setProgressText( rb.getString( "224b" ) );	
			
			IXBExpImpStatus status = Client.importTemplates(context_ref, rootSourceFile, zipStream, commit, "", CreateDraftObjects, activeContext, existingContextOption, csvStream, IXBIncludeFile, WTContext.getContext().getLocale());	

            this.addPropertyChangeListener( this );
		    
			// A false outcome is reported as a WTException. The table is still reloaded in the
			// finally block.
			if (status.getOutcome() == false) {
				Util.displayException(ProcessEditor.this, new WTException(rb.getString("224c")));
			}
		 	}
 
  		  	fd.dispose();
  	  	  	WTContext.setContextGroup(null);
            
            } 
            catch (Exception exception) {
             Util.displayException(ProcessEditor.this, exception);
       	 	}  
        	finally { 
				if ( progress != null ) {
					progress.setVisible( false );
					progress.dispose();
				}
				table.initialize();
           		ProcessEditor.this.setBusy(false);
       		}
     	}

	/**
	 * Shows the text of each property change's new value in the progress window. It depends on
	 * progress already existing when the event arrives.
	 */
	public void propertyChange( PropertyChangeEvent evt ) {		
		progress.setProgressText( evt.getNewValue().toString() );
	}
      }



   /**
    * Collects the oids of all selected templates, asks for a .jar or .zip target, and has the
    * server export them into that file. Nothing is exported when there is no selection or the
    * dialog is cancelled. Errors are shown, and the busy cursor is cleared.
    */
   class ExportThread extends WTThread {

		public void run() {
		 try{
             ProcessEditor.this.setBusy(true);

             WTContext context = WTContext.getContext();
             WTContext.setContextGroup(threadGroup);


             int[] rows = table.getSelectedRows();
			   String pName, cName;
             // Every selected row must have a map entry, because its oid is read without a null
             // check.
             if (rows.length > 0) {
               Vector objectOids = new Vector();
               ProcessInfo ti = null;

			   for(int i = 0; i < rows.length; i++){
				   pName = table.getCellText(rows[i],NAME);
				   cName = table.getCellText(rows[i], CONTEXT);
				   ti = (ProcessInfo) table.getProcessInfo(Server.getKey(pName, cName));
			   	   objectOids.add(ti.getOid());
			   }
              if(objectOids.size()>0){
				FileAccess fa = FileAccess.getFileAccess(Util.getParentFrame(ProcessEditor.this));
				FileDialog fd = fa.newFileDialog(Util.getParentFrame(ProcessEditor.this));
            	fd.setTitle(rb.getString("23"));
				fd.setMode(FileDialog.SAVE);
				fd.setFile("*.jar;*.zip");
				fa.FileDialog_show(fd);
				String fileName = fd.getDirectory();
				String fName = fd.getFile();

				if((fileName != null) && (fName != null)){
				 // This local rb shadows the field. It is used only for the message thrown when
				 // the path is empty, while the other messages use ProcessEditor.this.rb.
				 ResourceBundle rb = ResourceBundle.getBundle ("wt.clients.ixb.ixbResource",wt.util.WTContext.getContext().getLocale());
     			 String filename = fileName + fName;
				 String ext = filename.substring(filename.lastIndexOf(".") + 1 , filename.length());
					// The same case-insensitive .zip/.jar rule as import. Any other extension
					// throws before any export starts.
					if(new String("zip").equalsIgnoreCase(ext) || new String("jar").equalsIgnoreCase(ext)){
							ext = null;
					}
					else{
								throw new WTException(ProcessEditor.this.rb.getString("225b"));
					}

					if ((filename != null) && !(filename.equals(""))) {
                     	// Inserts a slash after a drive letter that is not followed by one. For
                     	// example, C:out.zip becomes C:/out.zip, while C:\out.zip and C:/out.zip
                     	// stay as they are.
                     	if ((filename.indexOf(":") == 1) && (filename.length() > 2)
                           && !(filename.charAt(2) == '\\' || filename.charAt(2) == '/')) {
							String s1 = filename.substring(0,2);
							String s2 = filename.substring(2);
							filename = s1 + "/"+s2;
                     	}

						// The chosen path is put into the client context under
						// user.client_save_as_file before the export call, and also passed as the
						// export parameter.
						context.put("user.client_save_as_file", filename);
						ObjectExportParameters parameters = new ObjectExportParameters(filename);

						// A false outcome is shown as an error over the parent frame.
						IXBExpImpStatus status = Client.exportObjects(context_ref, objectOids, parameters);
						if (status.getOutcome() == false) {
						 Util.displayException(Util.getParentFrame(ProcessEditor.this),
								new WTException(ProcessEditor.this.rb.getString("225a")));
						}
		     	} 
					   else throw new WTException(rb.getString("117"));
           		  }
 				 } 
              } 
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
        }
        catch (Exception e) {
        	Util.displayException(ProcessEditor.this, e);
      	 ProcessEditor.this.setBusy(false);
        }
      } 
     }

   /**
    * For each selected row, asks for a new name and copies the template under it in context_ref.
    * It then dispatches a RefreshEvent with action 0, so refreshObject adds a row for the copy. A
    * name that already exists, a blank name, or a server uniqueness failure is shown, and the loop
    * goes on with the next row.
    */
   class SaveAsThread extends WTThread {

      public void run() {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);
         int[] rows = table.getSelectedRows();
         if (rows.length == 0) {
            return;
         }
   	    SaveProgress progress = null;
   	    for (int i = 0; i < rows.length; i++) {
   	 	try {
	         String pName = table.getCellText(rows[i],NAME);
	         String cName = table.getCellText(rows[i], CONTEXT);
	         WfProcessTemplate template = (table.getProcessInfo(Server.getKey(pName,cName))).getWfProcessTemplate();
	         String message = WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource", definerResource.SAVE_COPY_OF, null);
	         message = message + template.getName();
	         SaveAsDialog dialog = new SaveAsDialog(Util.getParentFrame(ProcessEditor.this), message);
			   dialog.setTitle( WTMessage.getLocalizedMessage( "wt.clients.workflow.definer.DefinerRB", DefinerRB.SAVE_PROCESS_AS, new Object[] { template.getName() }) );
	         dialog.show();
	         if (dialog.isSave()) {
	            String newName = dialog.getNewName();
				// Looks up the proposed name in the same context before copying, and reports an
				// existing one as already exists without calling the copy service.
				WfProcessTemplate newTemplate = WfDefinerHelper.service.getProcessDefinition(newName, context_ref, false);
				if(newTemplate != null)
				{
					dialog.dispose();
					throw new WTException( WTMessage.getLocalizedMessage( "wt.clients.workflow.definer.DefinerRB", DefinerRB.ALREADY_EXISTS, null ) );	
				}
				
	            dialog.dispose();
	            // A blank name is signalled with NullPointerException, which the handler below
	            // turns into the required-name message.
	            if (newName.trim().equals("")) {
	               throw new NullPointerException();
	            }
	            Object[] objs = {newName};

		    // A progress window is created per copy and disposed, then set to null, once the copy
		    // succeeds. The catch blocks dispose it if a copy fails.
		    if (progress == null) {
		   	 progress = new SaveProgress(Util.getParentFrame(ProcessEditor.this), false);
		    }
		    progress.show();
		    progress.setProgressText( WTMessage.getLocalizedMessage( "wt.clients.workflow.definer.DefinerRB", DefinerRB.COPYING_TO, objs) );

		    // The copy is made in the applet's context_ref, not necessarily the source template's
		    // container.
		    WfTemplateObject template2 = WfDefinerHelper.service.copyTemplateObject(template, newName, context_ref);
                    RefreshEvent event = new RefreshEvent(this, 0, template2);
		    RefreshService rs = RefreshService.getRefreshService();
                    rs.dispatchRefresh(event);

		    progress.dispose();
		    progress = null;
	          }
	       }
                catch (NullPointerException npe) {
                    if (progress != null) {
	               progress.dispose();
                    }
                    WTException wte = new WTException( "wt.clients.workflow.definer.DefinerRB", DefinerRB.REQUIRED_NAME, null );
                    Util.displayException(ProcessEditor.this, wte);
                }
	       catch (WTException wte) {
	          if (progress != null) {
	              progress.dispose();
	          }
			  
				// Follows the chain of nested throwables through WTException links until it
				// reaches a UniquenessException, a throwable that is not a WTException, or null.
				// For example, WTException, then WTException, then UniquenessException gives the
				// already-exists message, while any other chain shows the original exception.
				Throwable entry = (Throwable) wte.getNestedThrowable();
				do
				{
					if (entry instanceof UniquenessException)
					{
						break;
					}

					if (entry instanceof WTException)  //indicating that there may be a deeper level nested exception
					{
						entry = ((WTException)entry).getNestedThrowable();
					}
					else
					{
						entry = null;
					}
				}
				while (entry != null);

				if ((entry != null) && (entry instanceof UniquenessException))
				{
					WTException newWTException = new WTException( "wt.clients.workflow.definer.DefinerRB", DefinerRB.ALREADY_EXISTS, null );					
					Util.displayException(ProcessEditor.this, newWTException);
				}
				else
				{
	                Util.displayException(ProcessEditor.this, wte);
				}
	        }
	    }
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Opens the identity-change dialog on each selected template's master, copies the resulting
    * name into the cached ProcessInfo, and refreshes the row from the master's latest iteration.
    */
   class RenameThread extends WTThread {

      public void run() {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);
         int[] rows = table.getSelectedRows();
         if (rows.length == 0) {
            return;
         }
         for (int i = 0; i < rows.length; i++) {
            try {
               String pName = table.getCellText(rows[i],NAME);
               String cName = table.getCellText(rows[i], CONTEXT);
               ProcessInfo ti = table.getProcessInfo(Server.getKey(pName,cName));
               WfProcessTemplate wfp = ti.getWfProcessTemplate();
               WfProcessTemplateMaster master =(WfProcessTemplateMaster)wfp.getMaster();
               ChangeIdentityDialog change = new ChangeIdentityDialog(Util.getParentFrame(ProcessEditor.this), true);
               change.setParentApplet(ProcessEditor.this);
               change.setParentFrame(Util.getParentFrame(ProcessEditor.this));
               change.setSelectedObject( master);
               change.setIdentifiedObject ( master );
               change.show();
               ti.setName(((WfProcessTemplateMaster)change.getIdentifiedObject() ).getName() );
               // updateTemplate matches the row by oid, so it finds the row even though the name
               // cell still holds the old name. It then moves the map entry to the new key.
               table.updateTemplate(WfDefinerHelper.service.getLatestIteration(master));
	       }
               catch (WTException wte) {
	          Util.displayException(ProcessEditor.this, wte);
	       }
	    }
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Launches the create task through the delegate that the factory returns for WfProcessTemplate,
    * and keeps its navigator frame for stop. With no delegate it returns early, but the finally
    * block still clears the busy cursor.
    */
   class NewThread extends WTThread {

      public void run() {
         try {
     		ProcessEditor.this.setBusy(true);
           TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class);
           if (delegate == null) {
              return;
           }
           delegate.setParentApplet(ProcessEditor.this);
           delegate.launchCreateTask();
			// The delegate is cast to WfProcessTemplateTaskDelegate only to reach its navigator
			// frame.
			frame = ((WfProcessTemplateTaskDelegate)delegate).
					getProcessNavigatorFrame();
	     }
         catch (WTException wte) {
		  Util.displayException(ProcessEditor.this, wte);
	       }
	       finally { 
				ProcessEditor.this.setBusy(false);
			}
	    return;
   }
   }

   /**
    * Opens the update task for each selected row, sharing one delegate whose object is reset for
    * each row. A template that is neither a working copy nor local is checked out first, and its
    * working copy is what gets edited.
    */
   class UpdateThread extends WTThread {

      public void run() {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);
         int[] rows = table.getSelectedRows();
         if (rows.length > 0) {
            TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class);
            for (int i = 0; i < rows.length; i++) {
               try {
                  String name = table.getCellText(rows[i],NAME);
                  String orgName = table.getCellText(rows[i], CONTEXT);
                  ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
                  WfProcessTemplate template = null;
		  // Example: a checked-in template that is not local gets a checkout, and template becomes
		  // its working copy. A working copy or a local template leaves template null, so the
		  // stored template itself is edited.
		  if(!ti.isWorkingCopy() && !ti.isLocal()){
                     CheckOutTask coTask = new CheckOutTask(ProcessEditor.this, null, CheckInOutTaskLogic.getCheckoutFolder());
                     coTask.setCheckoutItem(ti.getWfProcessTemplate());
                     coTask.checkout();
                     template = (WfProcessTemplate) WorkInProgressHelper.service.workingCopyOf(ti.getWfProcessTemplate());
                  }
                  if (template == null) {
                    delegate.setObject(ti.getWfProcessTemplate());
                  }
                  else {
                    delegate.setObject(template);
                  }
                  delegate.setParentApplet(ProcessEditor.this);
                  delegate.launchUpdateTask();
               }
               catch (WTException wte) {
                  Util.displayException(ProcessEditor.this, wte);
               }
            }
         }
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Public so that it can also be started from the table's double-click listener. It opens a view
    * task for each selected row with a shared delegate.
    */
   public class ViewThread extends WTThread {

      public void run() {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);
         int[] rows = table.getSelectedRows();
         if (rows.length > 0) {
            TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class);
            for (int i = 0; i < rows.length; i++) {
               try {
                  String name = table.getCellText(rows[i],NAME);
                  String orgName = table.getCellText(rows[i], CONTEXT);
                  ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
                  delegate.setObject(ti.getWfProcessTemplate());
                  delegate.setParentApplet(ProcessEditor.this);
                  delegate.launchViewTask();
               }
               catch (WTException wte) {
                  Util.displayException(ProcessEditor.this, wte);
               }
            }
         }
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Checks each selected template out into the checkout folder and shows failures for each row,
    * then recomputes the buttons. The row itself is not rewritten, because refreshObject ignores
    * update events that come from a CheckOutTask.
    */
   class CheckoutThread extends WTThread {
      public void run() {
         ProcessEditor.this.setBusy(true);
         int[] rows = table.getSelectedRows();
         if (rows.length > 0) {
            for (int i = 0; i < rows.length; i++) {
               try {
                  String name = table.getCellText(rows[i],NAME);
                  String orgName = table.getCellText(rows[i], CONTEXT);
                  ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
		  CheckOutTask coTask = new CheckOutTask(ProcessEditor.this, null, CheckInOutTaskLogic.getCheckoutFolder());
                  coTask.setCheckoutItem(ti.getWfProcessTemplate());
                  coTask.checkout();
               }
               catch (WTException wte) {
	             Util.displayException(ProcessEditor.this, wte);
               }
            }
            updateButtons();
         }
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Checks each selected template back in. The target folder is the user's system folder for
    * context_ref. Each row has its own try, so one failure does not stop the others.
    */
   class CheckinThread extends WTThread {
      public void run() {
         ProcessEditor.this.setBusy(true);
         int[] rows = table.getSelectedRows();
         if (rows.length > 0) {
            for (int i = 0; i < rows.length; i++) {
               try {
                  WTProperties.getLocalProperties().getProperty("wt.admin.systemDomain", "System");
                  String name = table.getCellText(rows[i],NAME);
                  String orgName = table.getCellText(rows[i], CONTEXT);
                  ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
                        CheckInTask ciTask = new CheckInTask(ProcessEditor.this, null);
                        ciTask.setCheckinItem(ti.getWfProcessTemplate());
                        ciTask.setCheckInFolder(wt.clients.lifecycle.administrator.Util.getUserSystemFolder(context_ref));
                        ciTask.checkin();
               }
               catch (WTException wte) {
                  Util.displayException(ProcessEditor.this, wte);
               }
         catch (IOException e) {
                  Util.displayException(ProcessEditor.this, e);
               }
            }
            updateButtons();
         }
         ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * Undoes the checkout of each selected template. refreshObject ignores delete events that come
    * from an UndoCheckoutTask, so the row is kept.
    */
   class UndoCheckoutThread extends WTThread {
      public void run() {
         ProcessEditor.this.setBusy(true);
         int[] rows = table.getSelectedRows();
         if (rows.length > 0) {
            for (int i = 0; i < rows.length; i++) {
               String name = table.getCellText(rows[i],NAME);
               String orgName = table.getCellText(rows[i], CONTEXT);
               ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
               UndoCheckoutTask undoCheckout = new UndoCheckoutTask(ProcessEditor.this, null, ti.getWfProcessTemplate());
               undoCheckout.undoCheckout();
            }
            updateButtons();
         }
         ProcessEditor.this.setBusy(false);
    }
   }

   /**
    * Opens an iteration-history view for each selected template. It makes no changes, so no button
    * update follows.
    */
   class HistoryThread extends WTThread {
      public void run() {
        ProcessEditor.this.setBusy(true);
        int[] rows = table.getSelectedRows();
        if (rows.length > 0) {
           for (int i = 0; i < rows.length; i++) {
              String name = table.getCellText(rows[i],NAME);
              String orgName = table.getCellText(rows[i], CONTEXT);
              ProcessInfo ti = table.getProcessInfo(Server.getKey(name,orgName));
              IterationHistoryTask iteration = new IterationHistoryTask(ProcessEditor.this, null, ti.getWfProcessTemplate());
              iteration.iterationHistory();
           }
        }
        ProcessEditor.this.setBusy(false);
   }
   }

   /**
    * For a template whose latest iteration has a predecessor, asks for confirmation and rolls back
    * to that predecessor. A template with only one iteration goes to the delegate's delete task
    * instead. Any failure ends the whole loop and is shown.
    */
   class DeleteIterationThread extends WTThread {
      public void run() {
         ProcessEditor.this.setBusy(true);
         try {
            int[] rows = table.getSelectedRows();
            if (rows.length > 0) {
               String title = rb.getString( "258" );
               // Rows are visited from last to first, so a row removed by a delete does not shift
               // the positions of the rows still to be visited.
               for (int i = rows.length - 1; i >= 0; i--) {
                  String pName = table.getCellText(rows[i],NAME);
                  String cName = table.getCellText(rows[i], CONTEXT);
                  WfProcessTemplate wfp = (table.getProcessInfo(Server.getKey(pName,cName))).getWfProcessTemplate();
                  Iterated latestIteration = VersionControlHelper.getLatestIteration(wfp);
                  if (VersionControlHelper.hasPredecessor(latestIteration))
                  {

                     Object[] args = new Object[] {IdentityFactory.getDisplayIdentifier(wfp)};
                     String message = WTMessage.getLocalizedMessage( "wt.clients.workflow.definer.DefinerRB", DefinerRB.ITERATION_QUESTION, args );
                     int reply = JOptionPane.showConfirmDialog(ProcessEditor.this, message, title, JOptionPane.YES_NO_OPTION);

                     if (reply == JOptionPane.YES_OPTION) {
                        Iterated pred = VersionControlHelper.service.predecessorOf(latestIteration);
                        VersionControlHelper.service.rollback(latestIteration, pred);
                     }
                     // The refresh with action 1 is sent even when the user declined, and the row
                     // is rewritten from whatever iteration is now latest.
                     WfProcessTemplate temp = WfDefinerHelper.service.getLatestIteration((WfProcessTemplateMaster) wfp.getMaster());
                     RefreshEvent event = new RefreshEvent(this, 1, temp);
                     RefreshService rs = RefreshService.getRefreshService();
                     rs.dispatchRefresh(event);
                  }
                  else {
                     TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class);
                     delegate.setObject(wfp);
                     delegate.setParentApplet(ProcessEditor.this);
                     // A working copy's delete event must not remove its row. The flag is cleared
                     // in finally even when the delete task throws.
                     ignoreDelete = (table.getProcessInfo(Server.getKey(pName,cName))).isWorkingCopy();
                     try {
                        delegate.launchDeleteTask();
                     }
                     finally {
                        ignoreDelete = false;
                     }
                  }
               }
            }
         }
         catch (VersionControlException vce) {
               Util.displayException(ProcessEditor.this, vce);
         }
         catch (WTPropertyVetoException wtpve) {
               Util.displayException(ProcessEditor.this, wtpve);
         }
         catch (WTException wte) {
               Util.displayException(ProcessEditor.this, wte);
         }
         finally {
            ProcessEditor.this.setBusy(false);
        }
   }
   }

   /**
    * For each selected row, shows the externalize dialog and, if it is confirmed, reads the
    * package name and the three options. When validatePreconditionsForExtern returns true, only a
    * message is shown. Otherwise executeExtern runs, and its status map is reported through one of
    * the two status methods.
    */
   class ExternalizeThread extends WTThread
   {
      public void run()
      {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);   
         int[] rows = table.getSelectedRows();
         if (rows.length == 0)
         {
            return;
         }
   	    SaveProgress progress = null;
   	    for (int i = 0; i < rows.length; i++)
        {
   	 	   try
           {
               String pName = table.getCellText(rows[i],NAME);
               String cName = table.getCellText(rows[i], CONTEXT);
               ProcessInfo ti = table.getProcessInfo(Server.getKey(pName,cName));
               WfProcessTemplate wfp = ti.getWfProcessTemplate();
               ExternalizeExpDialog change = new ExternalizeExpDialog(Util.getParentFrame(ProcessEditor.this), "");
               change.show();
				
			   // When the dialog is not confirmed, the row is skipped silently and the loop moves
			   // on.
			   if(change.isExternalize())
			   {
				   String packageName = change.packageNameTextField.getText();
				   boolean extLatestIterations = change.extLatestIterations.isSelected();
				   boolean extAllIterations = change.extAllIterations.isSelected();
				   boolean checkoutBeforeExtern = change.checkoutBeforeExtern.isSelected();
				   System.out.println(extLatestIterations + " " + extAllIterations + " " + checkoutBeforeExtern);	

					WfExternalizeService service = (WfExternalizeService)ServiceFactory.getService(wt.workflow.externalize.WfExternalizeService.class);	   
					HashMap status = new HashMap();
					
					if(  service.validatePreconditionsForExtern(wfp, packageName, extAllIterations) )
					{
						new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("392")).show();	
					}
					else if( checkoutBeforeExtern )
					{
							// With the checkout option, the template is checked out first, and the
							// working copy is externalized instead of the selected template.
							CheckOutTask coTask  = new CheckOutTask(ProcessEditor.this, null, CheckInOutTaskLogic.getCheckoutFolder());
							coTask.setCheckoutItem(ti.getWfProcessTemplate());
							coTask.checkout();
							
							// After checkout, the row's ProcessInfo is looked up again, and the
							// working copy of its template is the one externalized.
							String pName2 = table.getCellText(rows[i],NAME);
							String cName2 = table.getCellText(rows[i], CONTEXT);
							ProcessInfo ti2 = table.getProcessInfo(Server.getKey(pName2,cName2));
							WfProcessTemplate wfp2 = (WfProcessTemplate) WorkInProgressHelper.service.workingCopyOf(ti2.getWfProcessTemplate());
						
							// The status key is WFExtExp_ followed by the object id; for example,
							// id 12345 gives WFExtExp_12345. The status methods look up this
							// template's own entry under this key.
							String statusKeyWFID2 = "WFExtExp_" + wfp2.getPersistInfo().getObjectIdentifier().getId();			   
			 				status = service.executeExtern(wfp2, extLatestIterations, extAllIterations, packageName);  
							
							if(status == null)
							{
								Thread.dumpStack();
							}		
							else
							{
								System.out.println("Externalize status = " + status);
								// A status message is shown only when exactly one of the two
								// iteration options is chosen. With both or neither, the map is
								// only printed.
								if(extAllIterations && !extLatestIterations)
								{
									showStatusMessageExtAllIterations(status, statusKeyWFID2);
								}
								else if( !extAllIterations && extLatestIterations)
								{	
									showStatusMessageExtLatestIteration(status, statusKeyWFID2);
								}
							}
					}
					else
					{

							String statusKeyWFID = "WFExtExp_" + wfp.getPersistInfo().getObjectIdentifier().getId();			   
			 				status = service.executeExtern(wfp, extLatestIterations, extAllIterations, packageName);  
							
								if(status == null)
								{
									Thread.dumpStack();
								}			
							else
							{
								System.out.println("Externalize status = " + status);
								if(extAllIterations && !extLatestIterations)
								{
									showStatusMessageExtAllIterations(status, statusKeyWFID);
								}
								else if( !extAllIterations && extLatestIterations)
								{	
									showStatusMessageExtLatestIteration(status, statusKeyWFID);
								}
							}
					}
	           }			
		   }
           catch (Exception e)
           {
               
               e.printStackTrace();
               Util.displayException(ProcessEditor.this, e);
                            if (progress != null)
               {
                   progress.dispose();
               }               
           }   
	    }
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
   }
   }

  /**
   * Opens the home page, built from WT_HOME_JSP with tab=home. It uses the applet's context when
   * an applet was set, and WTContext otherwise.
   */
  class HomeActionListener implements ActionListener
	{
		private Applet currentApplet = null;

		public void setCurrentApplet(Applet a)
		{
			currentApplet = a;
		}

		public void actionPerformed(ActionEvent ae)
		{
			try {

				URLFactory factory = new URLFactory();
				HashMap parameters = new HashMap();
				parameters.put("tab","home");
				// URLFactory builds the full URL from the configured page and the single tab
				// parameter.
				URL hrefForPdm = factory.getURL(WT_HOME_JSP,parameters);
				if (currentApplet != null)
				{
					currentApplet.getAppletContext().showDocument(hrefForPdm);
				}
				else
				{
					WTContext.getContext().showDocument(hrefForPdm);
				}
			}
	        catch (Exception e)
			{
	            Util.displayException(ProcessEditor.this, e);
			}
		}
   }


	/**
	 * Runs on the event thread. It repeatedly takes the first selected row and launches its delete
	 * task. If the first selected row afterwards still has the same name, the delete did not
	 * remove it, so the row is deselected to keep the loop from retrying it. A failure deselects
	 * the row and continues.
	 */
	void delete() {
	 	setBusy(true);
      	WTContext.setContextGroup(threadGroup);
	  	int[] rows = table.getSelectedRows();
 	  	if (rows.length > 0) {
	     	TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(WfProcessTemplate.class);
	     	// The selection is read again after each delete instead of looping over the original
	     	// array, because removing rows changes the indices.
	     	while (rows.length > 0) {
		 		int row = -1;
		 		try{
					row = rows[0];
		        	String pName = table.getCellText(row,NAME);
		       		String cName = table.getCellText(row, CONTEXT);
				 	ProcessInfo ti =(ProcessInfo) table.getProcessInfo(Server.getKey(pName, cName));
					// The delete event for a working copy must leave its row, so the flag is
					// raised around this one launch.
					if( ti.isWorkingCopy())
					  {
						ignoreDelete = true;
					  }
		         	delegate.setObject(ti.getWfProcessTemplate());
		         	delegate.setParentApplet(ProcessEditor.this);
		         	delegate.launchDeleteTask();
			 	  	ignoreDelete = false;
		         	rows = table.getSelectedRows();
			 		if (rows.length > 0) {
				    		  row = rows[0];
				     		 if (table.getCellText(row,NAME).equals(pName)) {
						 			table.deselectRow(row);
						 			rows = table.getSelectedRows();
				 			}
			    	}
        		 	updateButtons();
		    	}
        		catch(WTException e) {
					// The flag is reset on failure too, so a later unrelated delete event is not
					// ignored.
					ignoreDelete = false;
					table.deselectRow(row);
					rows = table.getSelectedRows();
                   Util.displayException(ProcessEditor.this, e);
        		}
         	}
      	}
      	WTContext.setContextGroup(null);
     	setBusy(false);
	}

	/**
	 * Clears the context group in finally, so a failure while opening help does not leave the
	 * group set on the event thread.
	 */
	private void showHelp() {
    	try {
        	WTContext.setContextGroup(threadGroup);
	    	Util.showHelp("WfAdminHelp");
	  	}
	  	finally {
	    	WTContext.setContextGroup(null);
		}

	}
	
      /**
       * Runs on the event thread and handles only a single selection; with several rows selected
       * nothing moves. After the dialog closes, the row is refreshed from the master's latest
       * iteration and matched by oid, so its context cell reflects the new location.
       */
      public void MoveObject()
      {
         ProcessEditor.this.setBusy(true);
         WTContext.setContextGroup(threadGroup);
         int[] rows = table.getSelectedRows();
         if (rows.length == 0)
         {
				return;
         }
		 
		if ( rows.length == 1 )
		{
			try
			{
            	String pName = table.getCellText(rows[0],NAME);
            	String cName = table.getCellText(rows[0], CONTEXT);
            	ProcessInfo ti = table.getProcessInfo(Server.getKey(pName,cName));
               	WfProcessTemplate wfp = ti.getWfProcessTemplate();
				MoveObjectDialog cid = new MoveObjectDialog(Util.getParentFrame(ProcessEditor.this), true);
   				cid.setParentApplet(ProcessEditor.this);
    			cid.setParentFrame(Util.getParentFrame(ProcessEditor.this));
    			cid.setSelectedObject( wfp );
    			cid.addMoveObjectPanel();
    			cid.show();
				table.updateTemplate(WfDefinerHelper.service.getLatestIteration((WfProcessTemplateMaster) wfp.getMaster()));
			}
			catch( WTException wte)
			{
				Util.displayException(ProcessEditor.this, wte);				
			}
	    }
		else if(rows.length > 1){}
         WTContext.setContextGroup(null);
         ProcessEditor.this.setBusy(false);
	}

    /**
     * With no selection, every selection-dependent button is disabled. Otherwise each flag becomes
     * true when any selected row qualifies: modify access enables update and rename, delete access
     * enables delete, and an enabled template enables initiate. If a permission check throws, the
     * flags computed so far are still applied.
     */
    private void updateButtons() {
   	 if (table.getSelectedRows().length == 0) {
   	    updateButton.setEnabled(false);
   	    viewButton.setEnabled(false);
   	    deleteButton.setEnabled(false);
   	    saveAsButton.setEnabled(false);
   	    renameButton.setEnabled(false);
   	    historyButton.setEnabled(false);
	    deleteIterationButton.setEnabled(false);
   	    checkoutButton.setEnabled(false);
   	    checkinButton.setEnabled(false);
   	    undoCheckoutButton.setEnabled(false);
   	    exportButton.setEnabled(false);
   	    initiateButton.setEnabled(false);
   	    moveButton.setEnabled(false);
   	    externalizeButton.setEnabled(false);
   	 }
   	 else {

   	    // View and history need no permission check, so any selection enables them.
   	    viewButton.setEnabled(true);
   	    historyButton.setEnabled(true);

   	    boolean alreadyCheckedOut = false;
   	    int[] rows = table.getSelectedRows();
   	    table.getSelectedRow();
		boolean PDMAdmin = Util.isMemberOfWfAdminGrp();
   	    boolean update = false;
   	    boolean checkout = false;
   	    boolean checkin = false;
   	    boolean undoCheckout = false;
		boolean createP = false;
   	    boolean delete = false;
   	    boolean deleteIteration = false;
   	    boolean temp3 = false;
		  boolean move = false; 
			int externalize = 0;

		try 
	{
   	 // createP and workflow-admin membership together decide Save As, independently of the rows
   	 // selected.
   	 createP = WfDefinerHelper.service.canCreateWorkflowTemplate((WTUser)SessionHelper.manager.getPrincipal(), context_ref);
   	 for (int i = 0; i < rows.length; i++) {

	 	      String pName = table.getCellText(rows[i],NAME);
	 	      String cName = table.getCellText(rows[i], CONTEXT);
		      ProcessInfo ti = table.getProcessInfo(Server.getKey(pName,cName));
		      WfProcessTemplate wfp = ti.getWfProcessTemplate();
		      if (AccessControlHelper.manager.hasAccess(wfp, AccessPermission.MODIFY)) {
				  update = true;
				  // The condition reduces to ti.isLocal(), because the first half also requires
				  // isLocal. So any local row with modify access enables check-in.
				  if ((ti.isWorkingCopy() && ti.isLocal()) || ti.isLocal())
				  {
		    		 checkin = true;
					 move = false;
				  }
				  if (CheckInOutTaskLogic.isCheckedOutByOther(wfp)) {
					 alreadyCheckedOut = true;
            	  }
				  // Once isCheckedOutByOther reports true for any row, alreadyCheckedOut stays
				  // true, so every later row with modify access also enables undo checkout.
				  if ((ti.isWorkingCopy() && ti.isLocal()) || alreadyCheckedOut)
				  {
					 undoCheckout = true;
                  }
			  	  // Checkout, and tentatively move, need a row that is neither a working copy, nor
			  	  // checked out, nor local.
			  	  if (!ti.isWorkingCopy() && !ti.isCheckedOut() && !ti.isLocal()) {
		    		checkout = true;
				    move = true;
		   	  	  }
			  }
			  // Deleting an iteration needs the same clean state as checkout, plus delete access.
			  if (AccessControlHelper.manager.hasAccess(wfp, AccessPermission.DELETE)) {
				 delete = true;
				 if (!ti.isWorkingCopy() && !ti.isLocal() && !ti.isCheckedOut()) {
				 deleteIteration = true;
				 }
			  }
			  if (ti.isEnabled()) {
				  temp3 = true;
			  }

			  // Move is cleared when the container offers no target references or when more than
			  // one row is selected. So it ends true only for one clean row that has somewhere to
			  // go.
			  if( MoveObjectDialog.getContainerReferences( wfp.getContainerReference() ).size() == 0 || rows.length > 1)
			  {
				 move = false;
			  }
          System.out.println(" IS MEMBER "+ Util.isMemberOfWfAdminGrp());
			  // Externalize needs exactly one selected row and workflow-admin membership.
			  if(rows != null &&  (rows.length == 1) && Util.isMemberOfWfAdminGrp() )
	     	 	{
					externalize = 1; 					
				} 
	   }
   	}
	catch (WTException wte) { }
        updateButton.setEnabled(update);
   	    deleteButton.setEnabled(delete);
   	    deleteIterationButton.setEnabled(deleteIteration);
   	    saveAsButton.setEnabled(PDMAdmin && createP);
   	    renameButton.setEnabled(update);
   	    exportButton.setEnabled(PDMAdmin && update);
   	    checkoutButton.setEnabled(checkout);
   	    checkinButton.setEnabled(checkin);
	    initiateButton.setEnabled(temp3);
   	    undoCheckoutButton.setEnabled(undoCheckout);
   	    moveButton.setEnabled(move);
   	    // It also needs checkout to be true, so the single row must have modify access and be
   	    // neither a working copy, checked out, nor local.
   	    externalizeButton.setEnabled(externalize != 0 && checkout);
	}
    }

  /**
   * Handles refresh events whose target is a WfProcessTemplate: action 0 adds or replaces a row by
   * name and context, 1 updates a row by oid, and 2 removes a row. Any template event, including
   * an unknown action, recomputes the buttons. Other targets are ignored.
   */
  public void refreshObject(RefreshEvent re) {
   	  try {
   	     Object source = re.getTarget();
   	     Object originator = re.getSource();
   	   	   if (source instanceof WfProcessTemplate) {
   	   	      WfProcessTemplate t = (WfProcessTemplate)source;
   	   	      switch(re.getAction()) {
			  	case 0:
   	   	              table.addTemplate(t);
   	   	              break;

   	   	               case 1:
   	         	      // A checkout's update event is skipped, so the row keeps showing the
   	         	      // template that was checked out.
   	         	      if (!(originator instanceof CheckOutTask)) {
   	         	         table.updateTemplate(t);
   	         	      }
   	         	      break;

   	   	          case 2:
   	   	              // A removal is skipped while ignoreDelete is set, or when the event comes
   	   	              // from check-in, the check-in dialog or undo checkout.
   	   	              if (!(ignoreDelete || originator instanceof CheckInTask || originator instanceof CheckInDialog || originator instanceof UndoCheckoutTask)) {
					 table.removeTemplate(t);
				      }
				      break;
   	   	      }

   	   	      updateButtons();
   	   	   }
        }
   	    catch (WTException e) {
   	       Util.displayException(ProcessEditor.this, e);
        }
    }

   public void removeNotify() {
      // Disable all input methods.
      ContainerUtility.enableInputMethods(this, false);
      super.removeNotify();
   }

     /**
      * Wraps the object in a RefreshEvent with this applet as the source and the given action, and
      * dispatches it to every registered listener.
      */
     private void dispatchRefreshEvent(Object changed, int eventType)
     {
       RefreshEvent event = new RefreshEvent(this, eventType, (Object) changed);
       RefreshService rs = RefreshService.getRefreshService();
       rs.dispatchRefresh(event);
     }

	/**
	 * Picks one message from the status stored under _wfID. When that status is NO_EXPRESSIONS,
	 * all entries are counted: if every entry is NO_EXPRESSIONS one message is shown, otherwise
	 * the success message. For example, {A: NO_EXPRESSIONS, B: SUCCESS} with A as _wfID counts 1
	 * of 2 and shows success. An empty map shows nothing.
	 */
	public void showStatusMessageExtLatestIteration(HashMap<String, String> temp1, String _wfID)
     {
		if(temp1.isEmpty())
		{
			return;
		}


		Iterator iterator = temp1.keySet().iterator();
		int totalKeyEntries = (temp1.keySet()).size();
		
		// Exact, case-insensitive matches are tried before the substring checks. So a status of
		// exactly SUCCESS takes the success branch, not the SUCCESS_ branch.
		if( ((String)temp1.get(_wfID)).equalsIgnoreCase("NO_EXPRESSIONS"))
		{
			int counterNoExp = 0;
	
			while (iterator.hasNext())
			{
				String keyWfId = (String)iterator.next();
				String status = (String)temp1.get(keyWfId);

				if(status.equalsIgnoreCase("NO_EXPRESSIONS"))
				{
					counterNoExp++;
				}
			}	

			// Any mix that includes another status leads to the success message rather than the
			// no-expressions message.
			if(totalKeyEntries == counterNoExp)
			{
				new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("393")).show();// NO_EXPRESSIONS
			}
			else{
					new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("396")).show();// SUCCESS
				}
		}
		else if(((String)temp1.get(_wfID)).equalsIgnoreCase("NO_MODIFICATION"))
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("394")).show();
		}
		else if(((String)temp1.get(_wfID)).equalsIgnoreCase("SUCCESS"))
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("396")).show();// success 
		}
		else if(((String)temp1.get(_wfID)).equalsIgnoreCase("SOME_MODIFICATION"))
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("395")).show();
		}
		else if(((String)temp1.get(_wfID)).contains("SUCCESS_"))
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("406")).show();
		}
		else if(((String)temp1.get(_wfID)).contains("SOME_MODIFICATION_"))
		{
			// The message is the status text from its last SOME_MODIFICATION_ onward. For example,
			// p:SOME_MODIFICATION_3 shows SOME_MODIFICATION_3.
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, ((String)temp1.get(_wfID)).substring(((String)temp1.get(_wfID)).lastIndexOf("SOME_MODIFICATION_"))).show();
		}
		else if(((String)temp1.get(_wfID)).contains("FAILURE"))
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("182"), false, rb.getString("407")).show();
		}
	}




	/**
	 * Tallies every entry of a copy of the map and shows one summary message. The priority is: all
	 * NO_EXPRESSIONS, then all NO_MODIFICATION, then success when no entry counts as a compile
	 * error or a failure, then compile error, then failure. An empty map shows nothing.
	 */
	public void showStatusMessageExtAllIterations(HashMap<String, String> temp2, String _wfID)
	{
		if(temp2.isEmpty())
		{
			return;
		}
		
		HashMap temp1 = (HashMap)temp2.clone();
	 	
		boolean b_no_expressions = false;
		boolean b_no_modification = false;
		boolean b_success = false;
		boolean b_compilation_error = false;
		boolean b_failure = false;

		int no_expressions = 0;
		int no_modification = 0;
		int success = 0;
		int compilation_error = 0;
		int failure = 0;

		Set keys = temp1.keySet();

		for(Iterator i = keys.iterator(); i.hasNext();)
		{
			String s = (String)i.next();
			String status = (String)temp1.get(s);

			if(status.equalsIgnoreCase("NO_EXPRESSIONS"))
			{
				no_expressions++;
			}
			if(status.equalsIgnoreCase("NO_MODIFICATION"))
			{
				no_modification++;
			}
			// An entry containing SOME_MODIFICATION_ counts toward both success and
			// compilation_error, so it alone is enough to block the success message.
			if( (status.equalsIgnoreCase("SUCCESS")) || (status.contains("SOME_MODIFICATION_")) )
			{
				success++;
			}
			// contains is case-sensitive, unlike the equalsIgnoreCase checks above. A plain
			// SUCCESS does not contain SUCCESS_, so it is not counted here.
			if( (status.contains("SUCCESS_")) || (status.contains("SOME_MODIFICATION_")) )
			{
				compilation_error++;
			}
			if(status.contains("FAILURE"))
			{
				failure++;
			}
			
		}

			System.out.println("temp1.size() = " + temp1.size());		
			System.out.println("noExpressionsCount = "+no_expressions);
			System.out.println("noModificationsCount = "+no_modification);
			System.out.println("successCount = "+success);
			System.out.println("compileErrorCount = "+compilation_error);
			System.out.println("failureCount = "+failure);



		// Example: {SUCCESS, SOME_MODIFICATION_2} gives success 2 and compilation_error 1, so the
		// compile-error message is shown. {NO_EXPRESSIONS, NO_MODIFICATION} matches neither
		// all-same test and, with no errors, shows success.
		if(no_expressions == temp1.size())
		{
			b_no_expressions = true;
		}
		if(no_modification == temp1.size())
		{
			b_no_modification = true;
		}
		// Success needs only zero compile errors and zero failures, so entries of NO_EXPRESSIONS
		// or NO_MODIFICATION mixed with others still lead here.
		if( (compilation_error == 0) && (failure == 0) )
		{
			b_success = true;
		}
		if(compilation_error > 0)
		{
			b_compilation_error = true;
		}
		if(failure > 0)
		{
			b_failure = true;
		}		



		System.out.println("noExpressionsFlag = "+b_no_expressions);
		System.out.println("compileErrorFlag = "+b_compilation_error);
		System.out.println("successFlag = "+b_success);
		System.out.println("failureFlag = "+b_failure);


		if(b_no_expressions)
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("405")).show();
		}
		else if(b_no_modification)
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("394")).show();// NO_MODIFICATION
		}
		else if(b_success)
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("396")).show(); // SUCCESS
		}
		else if(b_compilation_error)
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("391"), false, rb.getString("406")).show();
		}
		else if(b_failure)
		{
			new OkCancelDialog(ProcessEditor.this, rb.getString("182"), false, rb.getString("407")).show(); // FAILURE
		}
	}


}
