/*
 * An AWT panel that shows the file vault policy rules of one domain in a multi-column list, with
 * buttons to retrieve, create, update and delete rules and to open help. The value of ruleCode
 * picks local vault rules (four columns) or remote vault rules (five columns, with a site column).
 * On retrieve, FvList.populate fills fvEntries, and fvEntriesMap indexes those entries by class
 * name plus state. Create, update and delete first rebuild fvEntries from the list's current row
 * order. The panel is a RefreshService listener: a delete dispatches an entry with action 3, and
 * refreshObject applies the entries that needsWork accepts. Each button handler sets WTContext to
 * the parent applet and clears it in a finally block.
 */
package wt.clients.filevault;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.LabelButton;
import symantec.itools.awt.MultiList;
import symantec.itools.awt.StatusBar;

import wt.clients.administrator.RefreshListener;
import wt.clients.administrator.RefreshService;
import wt.clients.gui.OkCancelDialog;
import wt.clients.util.FontUtility;
import wt.fv.FvPolicyRule;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.lifecycle.State;

public class PanelFv extends java.awt.Panel implements RefreshListener {
	private HelpSystem helpSystem;
	private HelpContext helpContext;

	java.applet.Applet parentApplet = null;
	java.awt.Frame parentFrame = null;
	String domainName = null;
	private StatusBar sbrStatus = null;

	/**
	 * FvListEntry objects in the same order as the list rows. Retrieve replaces this Vector,
	 * populateEntriesFromMultiList rebuilds it, and refreshObject hands it to FvList.refreshList.
	 */
	private Vector fvEntries = new Vector();
	/**
	 * Keyed by getClassName() concatenated with getState(). populateEntriesFromMultiList builds
	 * the same key from list columns 0 and 2, so both sides must keep that form.
	 */
	private HashMap<String, FvListEntry> fvEntriesMap = new HashMap<>();

	/**
	 * A value of 2 removes the create, update and delete buttons and selects the view help topic
	 * instead of the update topic.
	 */
	private int action;
	/**
	 * Compared against fv.LOCAL_FILEVAULT_RULE and fv.REMOTE_FILEVAULT_RULE. For local rules the
	 * vault is in column 3. For remote rules the site is in column 3 and the vault in column 4.
	 */
	private int ruleCode;

	/**
	 * Replaced by FvMountInfoMaster.reset() on each retrieve and passed to every FraFvRule dialog.
	 */
	private FvMountInfoMaster _master = null;

	/**
	 * Set by removeNotify. addNotify re-registers the listener only when this is true, so the
	 * first addNotify after initAllData does not register a second time.
	 */
	private boolean refreshListenerRemoved = false;

	// fileVault specific data
	private static final String RESOURCE = "wt.clients.filevault.filevaultResource";

	private static final String HELP_RESOURCE = "wt.clients.filevault.FvHelpRB";

	/**
	 * Static and assigned in initAllData, so all panels share the bundle of the most recently
	 * built one. The handlers read it for dialog and status texts.
	 */
	static ResourceBundle RB;

	/**
	 * Static and reassigned by every constructor; initAllData applies it to the buttons and the
	 * list.
	 */
	private static Font crossLocaleFont = null;

	/**
	 * Maps a State display text to its State. btnFvUpdate_ActionPerformed uses it to turn the
	 * column 2 text back into a State.
	 */
	Hashtable states = new Hashtable();

	//-----refresh methods-------------------
	public void refreshObject(Object ob) {
		if (ob instanceof FvListEntry) {
			if ( !needsWork(ob))
				return;

			try {
				int selectedRow = mlstFVs.getSelectedRow();

				mlstFVs.setListItems(FvList.formatMultiList(FvList.refreshList(fvEntries,
																			   (FvListEntry)ob,
																			   ruleCode)));


				// Keeps the map in step with the rows, so later lookups in
				// populateEntriesFromMultiList find the new keys.
				FvList.refreshMap(fvEntriesMap, (FvListEntry)ob, ruleCode);


				int numberOfRows = mlstFVs.getNumberOfRows();

				// An empty list leaves nothing to select, so update and delete are turned off.
				if (numberOfRows == 0) {
					setFvButtonsEnabled(false);
				} else {
					if (selectedRow != -1 && numberOfRows > selectedRow)
						mlstFVs.setSelectedRow(selectedRow);
					else 
						mlstFVs.setSelectedRow(0);
					
					setFvButtonsEnabled(true);
				}

			} catch (java.beans.PropertyVetoException pve) {
				;
			}
		}
	}
	/**
	 * This method will check to see if the refresh service object belongs
	 * to the panel or another client panel
	 * @return boolean 'true' will do work 'false' will not
	 */
	private boolean needsWork(Object ob) {
		if (ruleCode == fv.LOCAL_FILEVAULT_RULE &&
			ob instanceof FvRuleListEntry) {

			// The cast requires the entry's parent to be a PanelFv. A domainName of null on the
			// parent would throw here.
			if ( ((PanelFv)((FvListEntry)ob).getParent()).getDomainName().equals(domainName)) {

				if (((FvListEntry)ob).getAction() == 0 &&
					((FvListEntry)ob).getParent() != this) 
					return false;
				else 
					return true;
			} else {
				return false;
			}


		} else if (ruleCode == fv.REMOTE_FILEVAULT_RULE &&
				   ob instanceof RemoteVaultListEntry) {

			if ( ((PanelFv)((FvListEntry)ob).getParent()).getDomainName().equals(domainName)) {

				if (((FvListEntry)ob).getAction() == 0 &&
					((FvListEntry)ob).getParent() != this) {

					return false;

				} else {
					return true;
				}

			} else {

				return false;
			}

		} else {

			return false;	    
		}        
	}

	/**
	 * Lays out the list on the left, where it takes all extra space, and a button column anchored
	 * to the top right. It then fills the state table, runs initAllData and wires one action
	 * listener to every button. The English headings and button texts set here are replaced with
	 * resource strings in initAllData.
	 */
	public PanelFv(java.applet.Applet parent,
				   java.awt.Frame parentFrame,
				   FvMountInfoMaster mast,
				   int action,
				   int ruleCode,
				   StatusBar sbrStatus,
				   String domain, HelpSystem heSystem) {

		parentApplet = parent;
		this.parentFrame = parentFrame;
		_master = mast;
		this.action = action;
		this.ruleCode = ruleCode;
		domainName = domain;
		this.sbrStatus = sbrStatus;
		helpSystem = heSystem;

		setLayout(new GridBagLayout());
		setSize(580,366);
		setBackground(Color.lightGray);
		// Replaces the instance created by the field initializer; this one is the one laid out and
		// used.
		mlstFVs = new MultiList();

		// font for headings and cells, chosen for the client locale
		Font cellFont = FontUtility.getCrossLocaleFont( new Font("SansSerif", Font.PLAIN, 11) ,
														  wt.util.WTContext.getContext(this).getLocale() );
		try {
			mlstFVs.setHeadingFont(cellFont);
		} catch (PropertyVetoException pve) {;}
		try {
			mlstFVs.setCellFont(cellFont);
		} catch (PropertyVetoException pve) {;}

		try {
			// These four headings are replaced in initAllData by localized ones: four columns for
			// local rules or five for remote rules.
			String[] tempVar = new String[4];
			tempVar[0] = "Full Class";
			tempVar[1] = "Class";
			tempVar[2] = "State";
			tempVar[3] = "File Vault";
			mlstFVs.setHeadings(tempVar);
		} catch (PropertyVetoException e) {;}
		mlstFVs.setBounds(5,5,476,356);
		crossLocaleFont = FontUtility.getCrossLocaleFont( new Font("Dialog", Font.PLAIN, 11) ,
														  wt.util.WTContext.getContext(this).getLocale() );
		mlstFVs.setFont( crossLocaleFont );
		mlstFVs.setBackground(Color.white);
		mlstFVs.setName("Classes");
		GridBagConstraints con0 = new GridBagConstraints();
		con0.gridx = 0;
		con0.gridy = 0;
		con0.weightx = 1.0;
		con0.weighty = 1.0;
		con0.fill = GridBagConstraints.BOTH;
		con0.insets = new Insets(5,5,5,0);
		((GridBagLayout) getLayout()).setConstraints(mlstFVs,con0);
		// add hands its own constraints to the GridBagLayout, which replaces the ones set just
		// above; both carry the same values.
		this.add(mlstFVs,new GridBagConstraintsD(0 , 0 , 1 , 1 , 1.0 , 1.0 , GridBagConstraints.CENTER , GridBagConstraints.BOTH , new Insets(5,5,5,0) , 0 , 0 ));
		panButtons = new Panel();
		panButtons.setLayout(new GridBagLayout());
		panButtons.setBounds(491,10,79,135);

		GridBagConstraints con1 = new GridBagConstraints();
		con1.gridx = 1;
		con1.gridy = 0;
		con1.anchor = GridBagConstraints.NORTHWEST ;
		con1.fill = GridBagConstraints.NONE;
		con1.insets = new Insets(10,10,0,10);
		con1.ipadx = 10;
		((GridBagLayout) getLayout()).setConstraints(panButtons,con1);
		this.add(panButtons,new GridBagConstraintsD(1 , 0 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.NORTHWEST , GridBagConstraints.NONE , new Insets(10,10,0,10) , 10 , 0 ));
		btnFvRetrieve = new LabelButton();
		try {
			btnFvRetrieve.setText("Retrieve");
		} catch (PropertyVetoException e) {;}
		btnFvRetrieve.setBounds(5,0,69,23);

		btnFvRetrieve.setBackground(Color.lightGray);
		btnFvRetrieve.setName("Retrieve");
		GridBagConstraints con2 = new GridBagConstraints();
		con2.gridx = 0;
		con2.gridy = 0;
		con2.anchor = GridBagConstraints.NORTHWEST ;
		con2.fill = GridBagConstraints.BOTH;
		con2.insets = new Insets(0,0,5,0);
		con2.ipadx = 10;
		((GridBagLayout) panButtons.getLayout()).setConstraints(btnFvRetrieve,con2);
		panButtons.add(btnFvRetrieve,new GridBagConstraintsD(0 , 0 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.NORTHWEST , GridBagConstraints.BOTH , new Insets(0,0,5,0) , 10 , 0 ));
		btnFvCreate = new LabelButton();
		try {
			btnFvCreate.setText("Create");
		} catch (PropertyVetoException e) {;}
		btnFvCreate.setBounds(5,28,69,23);

		btnFvCreate.setBackground(Color.lightGray);
		btnFvCreate.setName("Create");
		GridBagConstraints con3 = new GridBagConstraints();
		con3.gridx = 0;
		con3.gridy = 1;
		con3.anchor = GridBagConstraints.NORTHWEST ;
		con3.fill = GridBagConstraints.BOTH;
		con3.insets = new Insets(0,0,5,0);
		con3.ipadx = 10;
		((GridBagLayout) panButtons.getLayout()).setConstraints(btnFvCreate,con3);
		panButtons.add(btnFvCreate,new GridBagConstraintsD(0 , 1 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.NORTHWEST , GridBagConstraints.BOTH , new Insets(0,0,5,0) , 10 , 0 ));
		btnFvUpdate = new LabelButton();
		try {
			btnFvUpdate.setText("Update");
		} catch (PropertyVetoException e) {;}
		btnFvUpdate.setBounds(5,56,69,23);

		btnFvUpdate.setBackground(Color.lightGray);
		btnFvUpdate.setName("Update");
		GridBagConstraints con4 = new GridBagConstraints();
		con4.gridx = 0;
		con4.gridy = 2;
		con4.fill = GridBagConstraints.BOTH;
		con4.insets = new Insets(0,0,5,0);
		con4.ipadx = 10;
		((GridBagLayout) panButtons.getLayout()).setConstraints(btnFvUpdate,con4);
		panButtons.add(btnFvUpdate,new GridBagConstraintsD(0 , 2 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.CENTER , GridBagConstraints.BOTH , new Insets(0,0,5,0) , 10 , 0 ));
		btnFvDelete = new LabelButton();
		try {
			btnFvDelete.setText("Delete");
		} catch (PropertyVetoException e) {;}
		btnFvDelete.setBounds(5,84,69,23);

		btnFvDelete.setBackground(Color.lightGray);
		btnFvDelete.setName("Delete");
		GridBagConstraints con5 = new GridBagConstraints();
		con5.gridx = 0;
		con5.gridy = 3;
		con5.fill = GridBagConstraints.BOTH;
		con5.insets = new Insets(0,0,5,0);
		con5.ipadx = 10;
		((GridBagLayout) panButtons.getLayout()).setConstraints(btnFvDelete,con5);
		panButtons.add(btnFvDelete,new GridBagConstraintsD(0 , 3 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.CENTER , GridBagConstraints.BOTH , new Insets(0,0,5,0) , 10 , 0 ));
		btnFvHelp = new LabelButton();
		try {
			btnFvHelp.setText("Help");
		} catch (PropertyVetoException e) {;}
		btnFvHelp.setBounds(5,112,69,23);

		btnFvHelp.setBackground(Color.lightGray);
		btnFvHelp.setName("Help");
		GridBagConstraints con6 = new GridBagConstraints();
		con6.gridx = 0;
		con6.gridy = 4;
		con6.fill = GridBagConstraints.BOTH;
		con6.insets = new Insets(0,0,0,0);
		con6.ipadx = 10;
		((GridBagLayout) panButtons.getLayout()).setConstraints(btnFvHelp,con6);
		panButtons.add(btnFvHelp,new GridBagConstraintsD(0 , 4 , 1 , 1 , 0.0 , 0.0 , GridBagConstraints.CENTER , GridBagConstraints.BOTH , new Insets(0,0,0,0) , 10 , 0 ));

		// The state table must be filled before the update handler can look up a State.
		getStates();
		initAllData();


		// A single listener object serves all five buttons and dispatches on the event source.
		SymAction lSymAction = new SymAction();
		btnFvRetrieve.addActionListener(lSymAction);
		btnFvCreate.addActionListener(lSymAction);
		btnFvUpdate.addActionListener(lSymAction);
		btnFvDelete.addActionListener(lSymAction);
		btnFvHelp.addActionListener(lSymAction);

		AdminAddVault.setDisplayLocation(this);
	}
	/**
	 * Field initializers run before the constructor body, which creates these components again;
	 * the constructor's instances are the ones shown and wired.
	 */
	MultiList mlstFVs = new MultiList();
	Panel panButtons = new Panel();
	LabelButton btnFvRetrieve = new LabelButton();
	LabelButton btnFvCreate = new LabelButton();
	LabelButton btnFvUpdate = new LabelButton();
	LabelButton btnFvDelete = new LabelButton();
	LabelButton btnFvHelp = new LabelButton();
	class SymWindow extends java.awt.event.WindowAdapter {
		/**
		 * Acts only when the event source is this panel itself.
		 */
		public void windowClosing(java.awt.event.WindowEvent event) {
			Object object = event.getSource();
			if (object == PanelFv.this)
				Frame1_WindowClosing(event);
		}
	}

	/**
	 * Stops the help context and hides the panel with the applet as context. The finally block
	 * clears the context even if stopping help fails.
	 */
	void Frame1_WindowClosing(java.awt.event.WindowEvent event) {
		try {
			wt.util.WTContext.setContext(parentApplet);
			stopHelp();
			this.setVisible(false);
		} finally {
			wt.util.WTContext.setContext(null);
		} 
	}
	/**
	 * Only Retrieve and Help remain in the button column.
	 */
	private void disableUpdate() {
		panButtons.remove(btnFvCreate);
		panButtons.remove(btnFvUpdate);
		panButtons.remove(btnFvDelete);
	}
	/**
	 * Registers for refreshes, loads the resource bundle, localizes the buttons and headings, and
	 * sets the initial button state. It then builds the help context for the rule kind and mirrors
	 * help tool descriptions into the status bar. Any exception is printed and shown in a modal
	 * message dialog.
	 */
	private void initAllData() {
		RefreshService.getRefreshService().addRefreshListener(this);
		// view-only mode: no create, update or delete
		if(action == 2) {
			disableUpdate();
		}
		try {
			//get resource bundle from File Vault resources 
			RB = ResourceBundle.getBundle(RESOURCE, wt.util.WTContext.getContext().getLocale());
			btnFvRetrieve.setText(RB.getString("371") );
			btnFvCreate.setText(RB.getString("372"));
			btnFvUpdate.setText(RB.getString("61"));
			btnFvDelete.setText(RB.getString("58"));
			btnFvHelp.setText(RB.getString("3"));

			//set the fonts properly
			btnFvRetrieve.setFont( crossLocaleFont );
			btnFvCreate.setFont( crossLocaleFont );
			btnFvUpdate.setFont( crossLocaleFont );
			btnFvDelete.setFont( crossLocaleFont );
			btnFvHelp.setFont( crossLocaleFont );

		       
			// The local heading set ends with column 365, while the remote set adds site (351) and
			// vault (352) columns. Cell indexes used elsewhere depend on this layout.
			if (ruleCode == fv.LOCAL_FILEVAULT_RULE) {
				String [] tempVar = new String[4];

				tempVar[0] = RB.getString("362");
				tempVar[1] = RB.getString("363");
				tempVar[2] = RB.getString("364");
				tempVar[3] = RB.getString("365");

				mlstFVs.setHeadings(tempVar);

			} else {
				String [] tempVar = new String[5];

				tempVar[0] = RB.getString("362");
				tempVar[1] = RB.getString("363");
				tempVar[2] = RB.getString("364");
				tempVar[3] = RB.getString("351");
				tempVar[4] = RB.getString("352");

				mlstFVs.setHeadings(tempVar);

			}
			mlstFVs.setFont( crossLocaleFont );

			// A freshly built list has no rows, so update and delete start disabled until a
			// retrieve loads data.
			if (mlstFVs.getNumberOfRows() == 0) {
				setFvButtonsEnabled(false);

			} else {
				mlstFVs.setSelectedRow(0);
				setFvButtonsEnabled(true);	
			}
			if(ruleCode == fv.LOCAL_FILEVAULT_RULE) {
				initFvHelp();
			} else {
				initContentReplHelp();
			}
			// bind a property change listener to the help context
			helpContext.addPropertyChangeListener(
												  new PropertyChangeListener() {
													  public void propertyChange( PropertyChangeEvent e ) {
														  if (e.getPropertyName().equals ("HelpContext.toolDescription")) {
															  try {
																  sbrStatus.setStatusText((String) e.getNewValue());
															  } catch (Exception x) {
																  // A failure while writing to the status bar is only
																  // printed, with a localized prefix.
																  System.out.println(RB.getString("201") + x.getLocalizedMessage());
															  }
														  }
													  }
												  }
												  ); 
		} catch (Exception ex) {
			ex.printStackTrace();
			new wt.clients.gui.MessageDialog(parentFrame, true, ex.getLocalizedMessage()).setVisible(true);
		}
	}
	/**
	 * Help context "Fv" for local rules, with one help key per button.
	 */
	private void initFvHelp() throws PropertyVetoException {
		helpContext = new NFHelpContext(this, helpSystem, "Fv");
		helpContext.addComponentHelp( btnFvRetrieve, "FvRetrieve" ); 
		helpContext.addComponentHelp( btnFvCreate, "FvCreate" ); 
		helpContext.addComponentHelp( btnFvUpdate, "FvUpdate" ); 
		helpContext.addComponentHelp( btnFvDelete, "FvDelete" ); 
		helpContext.addComponentHelp( btnFvHelp, "FvHelp" ); 
	}

	/**
	 * Help context "Repl" for remote rules, with the same buttons under unprefixed keys.
	 */
	private void initContentReplHelp() throws PropertyVetoException {
		helpContext = new NFHelpContext(this, helpSystem, "Repl");
		helpContext.addComponentHelp( btnFvRetrieve, "Retrieve" ); 
		helpContext.addComponentHelp( btnFvCreate, "Create" ); 
		helpContext.addComponentHelp( btnFvUpdate, "Update" );
		helpContext.addComponentHelp( btnFvDelete, "Delete" ); 
		helpContext.addComponentHelp( btnFvHelp, "Help" );
		
	}
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == btnFvRetrieve)
				btnFvRetrieve_ActionPerformed(event);
			else if (object == btnFvCreate)
				btnFvCreate_ActionPerformed(event);
			else if (object == btnFvUpdate)
				btnFvUpdate_ActionPerformed(event);
			else if (object == btnFvDelete)
				btnFvDelete_ActionPerformed(event);
			else if (object == btnFvHelp)
				btnFvHelp_ActionPerformed(event);
		}
	}
	
	/**
	 * Clears the map and re-adds every entry. Entries that share a class-plus-state key leave only
	 * the last one.
	 */
	private void populateMap() {
		fvEntriesMap.clear();
		
		Iterator<FvListEntry> iter = fvEntries.iterator();
		while (iter.hasNext()) {
			FvListEntry entry = iter.next();
			fvEntriesMap.put(entry.getClassName() + entry.getState(), entry);
		}
	}
	
	/**
	 * Rebuilds fvEntries in the order the rows are currently shown, by looking up each row's
	 * column 0 plus column 2 text in the map. A row whose key is not in the map adds null.
	 * FvList.populate then receives the rebuilt Vector, and row indexes passed later to
	 * FvList.getRule refer to this order.
	 */
	private void populateEntriesFromMultiList() {
		int rows = mlstFVs.getNumberOfRows();
		fvEntries.clear();
		for (int i = 0; i < rows; i++) {
			String key = mlstFVs.getCellText(i, 0) + mlstFVs.getCellText(i, 2);
			fvEntries.add(fvEntriesMap.get(key));
		}	
		FvList.populate(fvEntries, ruleCode);
	}

	/**
	 * Shows the view topic when action is 2 and the update topic otherwise.
	 */
	private void btnFvHelp_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
			wt.util.WTContext.setContext(parentApplet);
			if (action == 2) {
				helpSystem.showHelp("ViewDomainVaultingRules");
			} else {
				helpSystem.showHelp("UpdateDomainVaultingRules");
			}
		} finally {
			wt.util.WTContext.setContext(null);
		}
	} 
	/**
	 * Shows a wait cursor, resets the mount master and reloads the rules for this domain and rule
	 * kind. It then rebuilds the map, fills the list and selects row 0 if any rows exist. Errors
	 * are printed and shown with a localized prefix. The finally block restores the cursor and
	 * clears the context on every path.
	 */
	void btnFvRetrieve_ActionPerformed(java.awt.event.ActionEvent event) {
      
		try {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			wt.util.WTContext.setContext(parentApplet);

			_master = FvMountInfoMaster.reset();

			mlstFVs.clear();
			// populate returns a new Vector that replaces the old one, so the map must be rebuilt
			// right after it.
			fvEntries = FvList.populate(domainName, _master, ruleCode);
			populateMap();
			mlstFVs.setListItems(FvList.formatMultiList(fvEntries));

			if (mlstFVs.getNumberOfRows() == 0) {
				setFvButtonsEnabled(false);

			} else {
				setFvButtonsEnabled(true);
				mlstFVs.setSelectedRow(0);
			}
		} catch (Exception x) {
			x.printStackTrace();
			String msg = RB.getString("203")  + x.getLocalizedMessage();
			new wt.clients.gui.MessageDialog(this, parentFrame.getTitle(), true,msg).show();
		} finally {
			wt.util.WTContext.setContext(null);
			this.setCursor(Cursor.getDefaultCursor());
		}
	} 
	void btnFvCreate_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
			// Runs before the dialog opens, so fvEntries matches the rows as they are shown now.
			populateEntriesFromMultiList();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			wt.util.WTContext.setContext(parentApplet);
			new FraFvRule(parentApplet,
						  this,
						  _master,
						  RB.getString("366"),
						  ruleCode,
						  domainName, helpSystem).setVisible(true);

		} catch(Exception e) {
			e.printStackTrace();
			new wt.clients.gui.MessageDialog(this, parentFrame.getTitle(), true, e.getLocalizedMessage()).show();

		} finally {    
			wt.util.WTContext.setContext(null);
			this.setCursor(Cursor.getDefaultCursor());
		}
	} 
	/**
	 * Collects the selected row's class (column 0), its State through the states table, and its
	 * rule through FvList.getRule, plus the vault, and for remote rules the site. It passes them
	 * to FraFvRule in edit form.
	 */
	void btnFvUpdate_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
			populateEntriesFromMultiList();
			wt.util.WTContext.setContext(parentApplet);
			int selectedRow = mlstFVs.getSelectedRow();
			// Yields null if the column text is not the display text of any State in the table.
			State state = (State) states.get(mlstFVs.getCellText(selectedRow, 2));
			FvPolicyRule rule = FvList.getRule(mlstFVs.getSelectedRow(), ruleCode);
			String siteName = null;
			String attrib;
			if(ruleCode == fv.LOCAL_FILEVAULT_RULE) {
				attrib = mlstFVs.getCellText(selectedRow, 3);
			} else {
				siteName = mlstFVs.getCellText(selectedRow, 3);
				attrib = mlstFVs.getCellText(selectedRow, 4);
			}

			new FraFvRule(parentApplet,
						  this,
						  _master,
						  RB.getString("366"),
						  ruleCode,
						  domainName,
						  helpSystem,
						  mlstFVs.getCellText(selectedRow, 0),
						  state,
						  attrib,
						  siteName,
						  rule).setVisible(true);         

		} catch (Exception e) {
			e.printStackTrace();
			new wt.clients.gui.MessageDialog(this, parentFrame.getTitle(), true, e.getLocalizedMessage()).show();

		} finally {
			wt.util.WTContext.setContext(null);
			this.setCursor(Cursor.getDefaultCursor());
		}
	} 
	/**
	 * Asks for confirmation with "class / state / vault", taken from columns 1, 2 and then 3 or 4.
	 * For example, a local row Doc, Open, v1 reads "<prefix> Doc / Open / v1". On OK it deletes
	 * the rule, tells other panels, and posts a status message.
	 */
	void btnFvDelete_ActionPerformed(java.awt.event.ActionEvent event) {

		populateEntriesFromMultiList();
		int selectedRow = mlstFVs.getSelectedRow();
		String msg = RB.getString("441") + " " +
			mlstFVs.getCellText(selectedRow, 1) + " / " +
			mlstFVs.getCellText(selectedRow, 2) + " / ";

		if(ruleCode == fv.LOCAL_FILEVAULT_RULE) {
			msg += mlstFVs.getCellText(selectedRow, 3);
		} else {
			msg += mlstFVs.getCellText(selectedRow, 4);
		}

		OkCancelDialog okCancelDialog = new OkCancelDialog(this, true, msg);

		try {
			wt.util.WTContext.setContext(parentApplet);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			sbrStatus.clear();
			okCancelDialog.show();
			if(okCancelDialog.getAction() == OkCancelDialog.OK) {

				fv.deletePolicyRule(FvList.getRule(mlstFVs.getSelectedRow(), ruleCode));

				// notify the other panels that the rule was deleted
				RefreshService refreshService = RefreshService.getRefreshService();
				String className = mlstFVs.getCellText(selectedRow, 0);
				String stateName = mlstFVs.getCellText(selectedRow, 2);
				FvListEntry entry;
				if (ruleCode == fv.LOCAL_FILEVAULT_RULE) {
					FvListEntryInfo info = new FvListEntryInfo(className,
															   stateName,
															   mlstFVs.getCellText(selectedRow, 3));
					info.setParent(this);
					info.setAction(3);
					entry = new FvRuleListEntry(info);
				} else {
					FvListEntryInfo info = new FvListEntryInfo(className,
															   stateName,
															   mlstFVs.getCellText(selectedRow, 4));
					info.setParent(this);
					info.setAction(3);
					// Remote entries also carry the site from column 3, so the receiving panels
					// can match the row.
					info.setSiteName(mlstFVs.getCellText(selectedRow, 3));
					entry = new RemoteVaultListEntry(info);
				}
				refreshService.dispatchRefresh(entry);

				sbrStatus.setStatusText(RB.getString("212"));
			} 

			// Runs after both OK and Cancel, so the list is reloaded either way.
			btnFvRetrieve_ActionPerformed(event);
		} catch (Exception fve) {
			fve.printStackTrace();
			String errMsg = RB.getString("204") + fve.getLocalizedMessage();
			new wt.clients.gui.MessageDialog(this,
											 parentFrame.getTitle(),
											 true, errMsg).show();
		} finally {
			wt.util.WTContext.setContext(null);
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Opens a report tree for this domain and rule kind, with the same context, cursor and error
	 * handling as the other handlers.
	 */
	void btnFvReport_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
			wt.util.WTContext.setContext(parentApplet);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			new FvReportTree(parentApplet).show(domainName, ruleCode);
		} catch (Exception e) {
			e.printStackTrace();
			new wt.clients.gui.MessageDialog(this, parentFrame.getTitle(), true, e.getLocalizedMessage()).show();

		} finally {
			wt.util.WTContext.setContext(null);
			this.setCursor(Cursor.getDefaultCursor());
		}
	} 
	/**
	 * Retrieve and Create stay enabled because they don't need a selected row.
	 */
	void setFvButtonsEnabled(boolean flag) {
		btnFvUpdate.setEnabled(flag);
		btnFvDelete.setEnabled(flag);
	}

	/**
	 * Fills the table from State.getStateSet(). If two states share a display text, the later one
	 * replaces the earlier.
	 */
	void getStates() {
		State[] current = State.getStateSet();

		for(int i=0; i<current.length; i++) {
			states.put(current[i].getDisplay(), current[i]);
		}
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * Re-registers after removeNotify, when the panel is added to a container again.
	 */
	public void addNotify() {
		super.addNotify();
		if (refreshListenerRemoved) {
			RefreshService.getRefreshService().addRefreshListener(this);
			refreshListenerRemoved = false;
		}
	}

	/**
	 * Unregisters before the native peer is released, and records that so addNotify can restore
	 * the registration.
	 */
	public void removeNotify() {
		RefreshService.getRefreshService().removeRefreshListener(this);
		refreshListenerRemoved = true;
		super.removeNotify();
	}

	private void stopHelp() {
		// helpContext is only set once initAllData reaches the help setup, so it can still be null
		// here.
		if ( this.helpContext != null ) {
			this.helpContext.stopIt();
		}
	}
}
