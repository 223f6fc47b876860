/*
 * An applet that lets a user view and change which principals play each role on the team of a
 * workflow process or other team-managed object, limited by the per-role permissions a work item
 * grants. init builds the AWT layout, localizes labels, records the applet's thread group and
 * calls initialize. initialize loads the team from the "oid" parameter and the permissions from
 * the "woid" work item, then fills the role combo. Two tables hold players per role:
 * currentPlayers mirrors the stored team and newPlayers holds edits; switching roles or saving
 * first copies the selector's choices into newPlayers. Save sends both tables to the team service
 * and reloads; Reset reruns initialize.
 */
package wt.clients.workflow.tasks;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.gui.MessageDialog;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContained;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.team.RolePrincipalMap;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.WfRoleHelper;
import wt.util.WTContext;
import wt.util.WTProperties;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkflowHelper;

public class AugmentWfProcessRoles extends java.applet.Applet
{

	private static final String RESOURCE = "wt.clients.workflow.tasks.TasksRB";
	private HelpSystem helpSystem;
	private HelpContext helpContext;
	private static final String HELP_RESOURCE = "wt.clients.workflow.tasks.TasksHelpRB";
	private static final String LC_HELP_RESOURCE = "wt.clients.lifecycle.select.SelectHelpRB";

	/**
	 * Read once per class load; true makes initialize sort roles by display text, false by the
	 * role enumeration order.
	 */
	private static final boolean ignoreRoleEnumOrdering ;


	
	/**
	 * Maps each role's localized display string, as shown in the combo, back to its Role; refilled
	 * by each initialize. If two roles share a display string, the later put wins, so only that
	 * one is reachable from the combo.
	 */
	Hashtable roleHashtable = new Hashtable();
	/**
	 * Display string of the role whose players the selector shows, not the Role itself;
	 * updatePlayers relies on it still naming the previously shown role when another is picked.
	 */
	String selectedRole = null;
	Team team = null;
	TeamManaged parentObject = null;
	/**
	 * Role to Vector of principals stored on the team, filled by setCurrentPlayers and sent to the
	 * team service as the before state.
	 */
	Hashtable currentPlayers = new Hashtable();
	/**
	 * Role to Vector of principals the user wants; starts from currentPlayers' mappings and has
	 * the selected role's entry replaced by updatePlayers.
	 */
	Hashtable newPlayers = new Hashtable();
	/**
	 * Captured in init; initialize and the role-change handler install it with
	 * WTContext.setContextGroup and clear it in their finally blocks.
	 */
	ThreadGroup myThreadGroup = null;
	ResourceBundle rb = null;
	// Permissions per role: [0] visible, [1] may add, [2] may remove
	HashMap<Role, Boolean[]> roleMap = null;
	
	static {
		// flag to indicate we should ignore the ordering of role enumerates
		// for the purpose of sorting
		try {
			// A missing property defaults to true. Any failure is rethrown as
			// ExceptionInInitializerError, so the class fails to load instead of running with the
			// final flag unassigned.
			ignoreRoleEnumOrdering = WTProperties.getLocalProperties().getProperty("wt.project.ignoreRoleEnumOrdering",
					true);
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	//Sync for context  
	private static Object initSync;

	/**
	 * One lock shared by every instance of this class, so the WTContext init, start, stop and
	 * destroy calls of these applets never interleave.
	 */
	static
	{
		try {
			initSync = new Object();
		}
		catch(Throwable ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Runs after init, so parentObject is already set and picks the help topic and bundle:
	 * workflow tasks for a WfProcess, lifecycle augmentation otherwise. The role, actor and
	 * organization tabs are hidden so principals are chosen directly.
	 */
	public void start()
	{
	   synchronized(initSync)
	   {
		   WTContext.getContext().start();
		
		   super.start();
	   }	
       
       principalSelectorPanel.setRoleSelectionTabVisible(false);
	   principalSelectorPanel.setActorSelectionTabVisible(false);
       principalSelectorPanel.setOrgSelectionTabVisible(false);
	   try {
			WTContext ctx = WTContext.getContext(myThreadGroup);
			String hsTopic;
			String bundleName;
			if (parentObject instanceof WfProcess) {
				hsTopic = "Tasks";
				bundleName = HELP_RESOURCE;
			} else {
				hsTopic = "AugmentLifeCycle";
				bundleName = LC_HELP_RESOURCE;
			}
			helpSystem = new NFHelpSystem(hsTopic, ctx.getAppletContext(), ctx.getCodeBase(), "OnlineHelp",
					ResourceBundle.getBundle(bundleName, WTContext.getContext().getLocale()));
		} catch (Exception ex) {
			// A failure building the help system is only printed; rb was loaded by localize during
			// init.
			System.out.println(rb.getString("2") + ex.getLocalizedMessage());
		}
	}

	/**
	 * Stops this applet's WTContext under the shared lock before the applet itself stops.
	 */
	public void stop()
	{
        synchronized(initSync)
        {
    		WTContext.getContext().stop();	       	
    	    super.stop();
        }
	}

	/**
	 * Releases this applet's WTContext under the shared lock before the applet is destroyed.
	 */
	public void destroy()
	{
        synchronized(initSync)
        {
			WTContext.getContext().destroy(this);
	        super.destroy();
        }		
	}

	/**
	 * Builds the whole interface inside the shared lock: role chooser to the north, principal
	 * selector in the center, buttons and status bar to the south.
	 */
	public void init()
	{
        synchronized(initSync)
        {
		   WTContext.init(this);
		   setLayout(new BorderLayout(5,5));
		   setSize(739,379);
		   setFont(new Font("Dialog", Font.PLAIN, 11));
		   setBackground(new Color(12632256));
		   rolePanel = new java.awt.Panel();
		   GridBagLayout gblTmp = new GridBagLayout();
		   rolePanel.setLayout(gblTmp);
		   // The setBounds values are recomputed by the layout managers when the container is laid
		   // out.
		   rolePanel.setBounds(0,0,730,72);
		   add("North", rolePanel);
		   roleLabel = new java.awt.Label("Role");
		   roleLabel.setBounds(5,12,45,32);
		   GridBagConstraints gbc = new GridBagConstraints();
		   gbc.gridx = 0;
		   gbc.gridy = 0;
		   gbc.anchor = GridBagConstraints.EAST;
		   gbc.fill = GridBagConstraints.HORIZONTAL;
		   gbc.insets = new Insets(5, 5, 0, 0);
		   gbc.ipadx = 10;
		   gbc.ipady = 10;
		   ((GridBagLayout)rolePanel.getLayout()).setConstraints(roleLabel, gbc);
		   rolePanel.add(roleLabel);
		   roleComboBox = new java.awt.Choice();
		   roleComboBox.setBounds(60,12,58,30);
		   gbc = new GridBagConstraints();
		   gbc.gridx = 1;
		   gbc.gridy = 0;
		   gbc.weightx = 2.0;
		   gbc.anchor = GridBagConstraints.NORTHWEST;
		   gbc.fill = GridBagConstraints.NONE;
		   gbc.insets = new Insets(5, 10, 0, 5);
		   gbc.ipadx = 30;
		   gbc.ipady = 10;
		   ((GridBagLayout)rolePanel.getLayout()).setConstraints(roleComboBox, gbc);
		   rolePanel.add(roleComboBox);
		   horizontalLine = new HorizontalLine();
		   horizontalLine.setBounds(0,54,730,2);
		   horizontalLine.setForeground(new Color(8421504));
		   gbc = new GridBagConstraints();
		   gbc.gridx = 0;
		   gbc.gridy = 3;
		   gbc.gridwidth = 4;
		   gbc.fill = GridBagConstraints.HORIZONTAL;
		   gbc.insets = new Insets(10, 0, 0, 0);
		   ((GridBagLayout)rolePanel.getLayout()).setConstraints(horizontalLine, gbc);
		   rolePanel.add(horizontalLine);
		   principalSelectorHolderPanel = new java.awt.Panel();
		   principalSelectorHolderPanel.setLayout(new BorderLayout(0,0));
		   principalSelectorHolderPanel.setBounds(0,72,730,216);
		   add("Center", principalSelectorHolderPanel);
		   buttonPanel = new java.awt.Panel();
		   gblTmp = new GridBagLayout();
		   buttonPanel.setLayout(gblTmp);
		   buttonPanel.setBounds(0,307,739,72);
		   add("South", buttonPanel);
		   saveButton = new java.awt.Button();
		   saveButton.setLabel("Save");
		   saveButton.setBounds(578,5,49,22);
		   gbc = new GridBagConstraints();
		   gbc.gridx = 0;
		   gbc.gridy = 0;
		   gbc.weightx = 1.0;
		   gbc.anchor = GridBagConstraints.NORTHEAST;
		   gbc.fill = GridBagConstraints.NONE;
		   gbc.insets = new Insets(5, 0, 5, 0);
		   gbc.ipadx = 10;
		   ((GridBagLayout)buttonPanel.getLayout()).setConstraints(saveButton, gbc);
		   buttonPanel.add(saveButton);
		   resetButton = new java.awt.Button();
		   resetButton.setLabel("Reset");
		   resetButton.setBounds(632,5,52,22);
		   resetButton.setBackground(new Color(12632256));
		   gbc = new GridBagConstraints();
		   gbc.gridx = 1;
		   gbc.gridy = 0;
		   gbc.anchor = GridBagConstraints.NORTHEAST;
		   gbc.fill = GridBagConstraints.NONE;
		   gbc.insets = new Insets(5, 5, 5, 0);
		   gbc.ipadx = 10;
		   ((GridBagLayout)buttonPanel.getLayout()).setConstraints(resetButton, gbc);
		   buttonPanel.add(resetButton);
		   helpButton = new java.awt.Button();
		   helpButton.setLabel("Help");
		   helpButton.setBounds(689,5,45,22);
		   gbc = new GridBagConstraints();
		   gbc.gridx = 2;
		   gbc.gridy = 0;
		   gbc.anchor = GridBagConstraints.NORTHWEST;
		   gbc.fill = GridBagConstraints.NONE;
		   gbc.insets = new Insets(5, 5, 5, 5);
		   gbc.ipadx = 10;
		   ((GridBagLayout)buttonPanel.getLayout()).setConstraints(helpButton, gbc);
		   buttonPanel.add(helpButton);
		   statusBar = new symantec.itools.awt.StatusBar();
		   // A veto of the bevel style is ignored and the status bar keeps its default.
		   try {  statusBar.setBevelStyle(0);        }
		   catch (java.beans.PropertyVetoException e) {}
		   statusBar.setBounds(0,32,739,40);
		   gbc = new GridBagConstraints();
		   gbc.gridx = 0;
		   gbc.gridy = 1;
		   gbc.gridwidth = 3;
		   gbc.fill = GridBagConstraints.HORIZONTAL;
		   gbc.insets = new Insets(0, 0, 0, 0);
		   ((GridBagLayout)buttonPanel.getLayout()).setConstraints(statusBar, gbc);
		   // The status bar sits on row 1 under the three buttons, spanning all three columns.
		   buttonPanel.add(statusBar);
		   principalSelectorPanel = new wt.clients.beans.WfPrincipalSelectionBrowser();
		   principalSelectorHolderPanel.add("Center", principalSelectorPanel);
		   // localize runs after the labels and buttons exist, since it relabels them.
		   localize();
		   // Taken while the context just set up by WTContext.init is current, and before
		   // initialize, which installs this group.
		   myThreadGroup = WTContext.getContext().getThreadGroup();
		   initialize();
		   // Listeners are attached only after initialize has filled the combo.
		   SymAction lSymAction = new SymAction();
		   saveButton.addActionListener(lSymAction);
		   SymItem lSymItem = new SymItem();
		   roleComboBox.addItemListener(lSymItem);
		   resetButton.addActionListener(lSymAction);
		   helpButton.addActionListener(lSymAction);
        }
	}

	java.awt.Panel rolePanel;
	java.awt.Label roleLabel;
	java.awt.Choice roleComboBox;
	symantec.itools.awt.shape.HorizontalLine horizontalLine;
	java.awt.Panel principalSelectorHolderPanel;
	java.awt.Panel buttonPanel;
	java.awt.Button saveButton;
	java.awt.Button resetButton;
	java.awt.Button helpButton;
	symantec.itools.awt.StatusBar statusBar;
	wt.clients.beans.WfPrincipalSelectionBrowser principalSelectorPanel;

	/**
	 * Reloads team, parent object, permissions and role list from the server, then shows the first
	 * visible role. Also used by Reset. Any failure is shown in a dialog; the context group is
	 * cleared on every path.
	 */
	void initialize()
	{
		Team teamLocal;
		String oid;
		try
		{
			System.out.println("====> IN initialize ");
			WTContext.setContextGroup(myThreadGroup);
			oid = this.getParameter("oid");
			teamLocal = AugmentWfProcessHelper.getTeam(oid);
			team = teamLocal;
			parentObject = AugmentWfProcessHelper.setParentObject(oid);
			// Gives the selector the parent's container when the parent has one.
			if(parentObject instanceof WTContained)
				principalSelectorPanel.setContainerRef
						(((WTContained)parentObject).getContainerReference());

			Vector myroleVector = null;

			// Collect the roles the current work item may see, with their permissions
			try {

				// If "woid" does not name a WorkItem, roleMap keeps its previous value (null on
				// first run), and with null no role is listed.
				String woid = this.getParameter("woid");
				ReferenceFactory rf = new ReferenceFactory ();
				WTObject obj = (WTObject) rf.getReference(woid).getObject();
				if(obj instanceof WorkItem){
					WorkItem pwi = (WorkItem) obj;
					principalSelectorPanel.setSetUpParticipantWorkItem(pwi);
					try {
						// A failure here is reported but initialize goes on, with roleMap
						// unchanged.
						roleMap = WorkflowHelper.service.getPermissionMap(pwi);
					} catch (Exception e) {
						System.out.println("Exception:" + e);
						new MessageDialog(getTopLevelParent(this),true,e.getLocalizedMessage()).setVisible(true);
					}
				}

				ReferenceFactory rf2 = new ReferenceFactory ();
				WTObject parentObj = (WTObject) rf2.getReference(oid).getObject();
				HashMap hmAllRoles = null;
				if (parentObj instanceof WfProcess) {
					wt.workflow.engine.WfProcess process = (wt.workflow.engine.WfProcess) parentObj;
					wt.workflow.definer.WfProcessTemplate pt = (wt.workflow.definer.WfProcessTemplate) process.getTemplate().getObject();
					hmAllRoles = pt.getRolesInCurrentTemplate();
				}
				if (hmAllRoles != null) {

					if(roleMap != null){
						// Drop roles that are not part of the current template
						HashMap roleMapClone = new HashMap();
						roleMapClone.putAll(roleMap);

						for (Iterator i = roleMapClone.keySet().iterator(); i.hasNext(); ) {
							Role role = (Role) i.next();

							if(!hmAllRoles.containsKey(role)){
								roleMap.remove(role);
							}
						}
					}
				}

				if (roleMap != null)
					for (Iterator i = roleMap.keySet().iterator(); i.hasNext(); ) {
						Role r = (Role) i.next();
						// Only roles whose visible flag, index 0, is true are listed. Example: an
						// entry of [true, false, true] lists the role, then on selection disables
						// the add buttons and enables the remove buttons.
						if (roleMap.get(r)[0]) {
							if (myroleVector == null) {
								myroleVector = new Vector();
							}
							myroleVector.addElement(r);
						}
					}

			}
			catch (Exception e) {
				System.out.println("Exception:" + e);
			}


			// Disabled while refilled; re-enabled below only when at least one role was added.
			roleComboBox.setEnabled(false);
			roleComboBox.removeAll();
			if (myroleVector != null){

				if (ignoreRoleEnumOrdering) {
					WfRoleHelper.sortRoleByDisplay(myroleVector);
				} else {
					// depends on the role enumeration ordering
					WfRoleHelper.sortRoleByOrder(myroleVector); // sort method in
					// WfRoleHelper
				}

			}
			roleHashtable.clear();
			if (myroleVector != null) {
				for(int i=0; i<myroleVector.size(); i++) {
					Role r = (Role)myroleVector.elementAt(i);
					// The key is the localized display string that the combo shows, so lookups
					// by getSelectedItem() find the role.
					roleHashtable.put(r.getDisplay(WTContext.getContext().getLocale()), r);
					roleComboBox.addItem(r.getDisplay(WTContext.getContext().getLocale()));
				}

			}
			roleComboBox.setEnabled(roleComboBox.countItems() > 0);
			if (roleComboBox.countItems() > 0) {
				// A programmatic select fires no item event, so the first role's permissions and
				// players are applied here directly.
				roleComboBox.select(0);
				selectedRole = roleComboBox.getSelectedItem();
				saveButton.setEnabled(true);
				Role srole = (Role)roleHashtable.get(selectedRole);
				Boolean[] BooleanArray = roleMap.get(srole);
				//Disable add button
				if(!BooleanArray[1]){
					principalSelectorPanel.disableAddButtons(true);
				}
				else{
					principalSelectorPanel.disableAddButtons(false);
				}
				//Disable remove button
				if(!BooleanArray[2]){
					principalSelectorPanel.disableRemoveButtons(true);
				}
				else{
					principalSelectorPanel.disableRemoveButtons(false);
				}			
				principalSelectorPanel.setSetUpParticipantRole(srole);

				// setCurrentPlayers must come first, since setNewPlayers reads the newPlayers
				// entries it fills.
				setCurrentPlayers();
				setNewPlayers();
			}
			else
				saveButton.setEnabled(false);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			new MessageDialog(getTopLevelParent(this),true,ex.getLocalizedMessage()).setVisible(true);
		}
		finally
		{
			WTContext.setContextGroup(null);
			System.out.println("====> OUT initialize ");
		}
	}

	/**
	 * This gets the top level parent of a component or returns null if a frame is not found
	 */
	private Frame getTopLevelParent(Component c)
	{
		// Walks to the root of the containment chain; when that root is not a Frame, null is
		// returned and message dialogs get no owner.
		Component parent = c;
		while (parent.getParent() != null)
		{
			parent = parent.getParent();
		}

		if (parent instanceof Frame)
		{
			return ((Frame)parent);
		}
		else
		{
			return (null);
		}
	}
	/**
	 * Rebuilds currentPlayers from the team's stored role-principal mappings, then copies those
	 * mappings into newPlayers, so any unsaved edits for listed roles are overwritten.
	 */
	public void setCurrentPlayers()
	{
		try
		{
			System.out.println("==> setCurrentPlayers START");
			Enumeration currentRolePrincipals = null;
			Role role = null;
			RolePrincipalMap rpm = null;
			WTPrincipal principal = null;
			WTPrincipalReference principalParticipant = null;

			// Each listed role starts with an empty Vector, so a role with no stored players still
			// has an entry for setNewPlayers to read.
			for(Enumeration rolesEnum = roleHashtable.elements(); rolesEnum.hasMoreElements();)
			{
				role = (Role) rolesEnum.nextElement();
				currentPlayers.put(role, new Vector());
			}

			// All mappings of the team are fetched; those for roles not listed in the combo are
			// skipped below.
			currentRolePrincipals = TeamHelper.service.findRolePrincipalMap(null,null,team);

			while(currentRolePrincipals.hasMoreElements())
			{
				rpm = (RolePrincipalMap) currentRolePrincipals.nextElement();
				role = rpm.getRole();
				if(currentPlayers.containsKey(role))
				{
					principalParticipant = rpm.getPrincipalParticipant();
					if(principalParticipant != null)
					{
						// Mappings whose principal reference no longer resolves to an object are
						// skipped.
						if(principalParticipant.getObject()!=null)
						{
							principal = principalParticipant.getPrincipal();
							((Vector) currentPlayers.get(role)).add(principal);
						}
					}
				}
			}
			// putAll copies mappings, not the Vectors, so both tables point at the same Vector per
			// role until updatePlayers replaces an entry in newPlayers.
			newPlayers.putAll(currentPlayers);
		}
		catch(Exception se)
		{
			new MessageDialog(getTopLevelParent(this),true,se.getLocalizedMessage()).setVisible(true);
		}
		System.out.println("==> setCurrentPlayers END");
	}

	/**
	 * Shows the selected role's wanted players: clears the selector, then selects each non-null
	 * principal from newPlayers. Errors, including a role with no entry in newPlayers, are shown
	 * in a dialog.
	 */
	public void setNewPlayers()
	{
		principalSelectorPanel.clearSelectedParticipants();
		Role role = (Role)roleHashtable.get(selectedRole);
		try
		{
			Vector tempPlayers = null;
			WTPrincipal newPlayer = null;

			tempPlayers = ((Vector) newPlayers.get(role));
			for(Enumeration in=tempPlayers.elements(); in.hasMoreElements();)
			{
				newPlayer = (WTPrincipal) in.nextElement();
				if(newPlayer!=null)
				{
					principalSelectorPanel.setSelectedParticipant(newPlayer);
				}
			}
		}
		catch(Exception se)
		{
			new MessageDialog(getTopLevelParent(this),true,se.getLocalizedMessage()).setVisible(true);
		}
	}

	/**
	 * Saves the selector's choices for the role being left, then applies the new role's add and
	 * remove permissions and shows its wanted players, with a wait cursor meanwhile.
	 */
	void roleComboBox_ItemStateChanged(ItemEvent event)
	{
		try
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			principalSelectorPanel.clearAllTabs();
			WTContext.setContextGroup(myThreadGroup);
			// Must run before selectedRole changes, so the choices are filed under the role that
			// was shown before the combo switched.
			updatePlayers();

			selectedRole = roleComboBox.getSelectedItem();
			Role srole = (Role)roleHashtable.get(selectedRole);
			Boolean[] BooleanArray = roleMap.get(srole);
			//Disable add button
			if(!BooleanArray[1]){
				principalSelectorPanel.disableAddButtons(true);
			}
			else{
				principalSelectorPanel.disableAddButtons(false);
			}
			//Disable remove button
			if(!BooleanArray[2]){
				principalSelectorPanel.disableRemoveButtons(true);
			}
			else{
				principalSelectorPanel.disableRemoveButtons(false);
			}
			principalSelectorPanel.setSetUpParticipantRole(srole);
			setNewPlayers();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			new MessageDialog(getTopLevelParent(this),true,e.getLocalizedMessage()).setVisible(true);
		}
		finally
		{
			this.setCursor(Cursor.getDefaultCursor());
			WTContext.setContextGroup(null);
		}

	}

	/**
	 * Stores the selector's current choices as the wanted players of selectedRole, replacing that
	 * role's entry in newPlayers.
	 */
	void updatePlayers() throws Exception
	{
		Vector selectedPlayers = principalSelectorPanel.getSelectedParticipants();
		Role role = (Role)roleHashtable.get(selectedRole);
		newPlayers.put(role, selectedPlayers);
	}

	/**
	 * Routes button clicks to the handler for the save, reset or help button.
	 */
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == saveButton)
				saveButton_ActionPerformed(event);
			else if (object == resetButton)
				resetButton_ActionPerformed(event);
			else if (object == helpButton)
				helpButton_ActionPerformed(event);
		}
	}

	/**
	 * Sends the before and wanted players to the team service and redisplays from the result. The
	 * remove flag stays false on this path.
	 */
	void saveButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		Team teamLocal = null;
		boolean remove = false;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		System.out.println("saveButton_ActionPerformed START");
		
		try
		{
			// Captures edits to the shown role first, since they are only in the selector until
			// then.
			updatePlayers();
			// The team is reloaded through PersistenceHelper before the update so the service gets
			// its stored state.
			team = (Team) PersistenceHelper.manager.refresh(team);
			teamLocal = TeamHelper.service.updateAugmentTaskTeam(team,currentPlayers,newPlayers,parentObject,remove);
			team = teamLocal;
			// Reread from the combo so the redisplay shows the role still chosen.
			selectedRole = roleComboBox.getSelectedItem();
			setCurrentPlayers();
			setNewPlayers();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			new MessageDialog(getTopLevelParent(this),true,e.getLocalizedMessage()).setVisible(true);
		}
		finally
		{
			this.setCursor(Cursor.getDefaultCursor());
			System.out.println("SaveButton_ActionPerformed END");
		}
	}

	class SymItem implements java.awt.event.ItemListener
	{
		/**
		 * Forwards only events from the role combo.
		 */
		public void itemStateChanged(java.awt.event.ItemEvent event)
		{
			Object object = event.getSource();
			if (object == roleComboBox)
				roleComboBox_ItemStateChanged(event);
		}
	}

	/**
	 * Discards unsaved edits by reloading everything through initialize, which selects the first
	 * role again.
	 */
	void resetButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		initialize();
	}

	/**
	 * Loads the bundle for the context locale and relabels the controls; on a missing bundle or
	 * key a dialog is shown, and labels not yet set keep the text given in init.
	 */
	protected void localize()
	{
		try
		{
			rb = ResourceBundle.getBundle(RESOURCE,WTContext.getContext().getLocale());
			roleLabel.setText(rb.getString("7")+rb.getString("8"));
			saveButton.setLabel(rb.getString("4"));
			resetButton.setLabel(rb.getString("5"));
			helpButton.setLabel(rb.getString("6"));
		}
		catch (Exception ex)
		{
			new MessageDialog(getTopLevelParent(this),true,ex.getLocalizedMessage()).setVisible(true);
		}
	}

	/**
	 * Opens the help topic matching the parent object type chosen in start; any failure, including
	 * a help system that start could not build, is shown in a dialog.
	 */
	void helpButton_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
			if (parentObject instanceof WfProcess)
				helpSystem.showHelp("WfTasks");
			else
				helpSystem.showHelp("AugmentLifeCycleHelp");
		} catch (Exception ex) {
			ex.printStackTrace();
			new MessageDialog(getTopLevelParent(this), true, ex.getLocalizedMessage()).setVisible(true);
		}
	}
}
