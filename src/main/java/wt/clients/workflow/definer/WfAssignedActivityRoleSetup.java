/*
 * Edits, for one workflow activity, which process roles each participant can route to, and which
 * resource pools each role offers. The left list shows the activity's participants. The right side
 * pairs a list of process roles, each with three permission checkboxes, with a list of resource
 * pools for the selected role. initialize() must run first, since it sets up dataInfo, the role
 * counts and the change vectors that everything else uses. Selecting a participant writes the
 * checkbox state of the previous participant into dataInfo under a string key, then loads the new
 * participant's state. Participant add and remove events keep a per-role count in initialRoles,
 * which decides when a role row appears or disappears. save() pushes the recorded role changes to
 * the process template and writes the resource-pool map back into dataInfo.
 */
package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.util.CheckboxMultiList;
import wt.clients.util.WTCell;
import wt.clients.util.WTMultiList;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.WfException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfVariableAssignee;

/**
 * Inner classes read and write this panel's fields directly, so the selection state below is
 * shared among all the lists.
 */
public class WfAssignedActivityRoleSetup extends Panel implements ParticipantsChangeListener {

	WfTemplateObjectEditor wfTemplateObjectEditor;

	WfAssignedActivityTemplateParticipants wfAssignedActivityTemplateParticipants;
	/**
	 * Each role-assignee add event appends its role here, so the same role can appear more than
	 * once. Both vectors are replaced in initializeVariables and handed to the process template in
	 * save().
	 */
	Vector<Role> rolesAddedVector = null;
	Vector<Role> rolesRemovedVector = null;

	protected Panel currentParticipantsPanel;
	protected Panel setupPanel;
	protected AssigneeMultiList currentParticipantsList;
	protected SetupMultiList setupList;
	protected ResourcePoolList resourcePool;

	protected ProcessDataInfo dataInfo;
	/**
	 * The participant whose permissions the checkboxes currently show. Null before the first
	 * selection and after that participant is removed.
	 */
	protected WfAssignee selectedAssignee;
	/**
	 * Maps each role to three Booleans, in checkbox-column order 1 to 3. Null when dataInfo holds
	 * no entry for the selected participant.
	 */
	protected HashMap<Role, Boolean[]> selectedRouteInfo;

	WfProcessTemplate processTemplate;
	
	GridBagConstraints gridBagConstraints;

	/* Put any strings which are to be localized in a
	   ResourceBundle. */
	ResourceBundle rb = null;

	/**
	 * Role to a count. Each key has one row in setupList; add and remove events for role assignees
	 * raise and lower the count.
	 */
	protected HashMap<Role, Integer> initialRoles;

	/**
	 * Setup rows hold only the role's display text, so this map (keyed by Role.getDisplay()) turns
	 * a row back into its Role.
	 */
	protected HashMap<String, Role> nameRoleMap = null;
	
	private WfAssignedActivityResourcePool wfResourcePool;
	
	/**
	 * True while initialize() runs, so that addProcessRole does not push roles that are only being
	 * loaded into the resource pool editor.
	 */
	private boolean initialising = false;

/**
 * clickAssignee acts only when no participant row is selected, so this restores the remembered
 * selection after focus returns.
 */
void WfAssignedActivityRoleSetup_FocusGained() {
	System.out.println("Focus Gained");
	currentParticipantsList.clickAssignee( selectedAssignee );
}

/**
 * Registers with both event sources before building the lists. wfTemplateObjectEditor must be
 * non-null, because the constructor reads isEditable() at the end.
 */
public WfAssignedActivityRoleSetup(WfTemplateObjectEditor wfTemplateObjectEditor, WfAssignedActivityTemplateParticipants wfAssignedActivityTemplateParticipants, 
  WfAssignedActivityResourcePool wfResourcePool) {
	this.wfTemplateObjectEditor = wfTemplateObjectEditor;
	this.wfAssignedActivityTemplateParticipants = wfAssignedActivityTemplateParticipants;
	// Add yourself as a Listener
	if( this.wfAssignedActivityTemplateParticipants != null)
		this.wfAssignedActivityTemplateParticipants.addParticipantsChangeListener(this);
	this.wfResourcePool = wfResourcePool; 
	if(wfResourcePool != null)
		wfResourcePool.addParticipantsChangeListener(this); 
	// Column headings come from this bundle by key; the keys are used as they stand.
	rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
		WTContext.getContext().getLocale());

	currentParticipantsList = new AssigneeMultiList();
	currentParticipantsPanel = new Panel();

	// A vetoed property change is ignored, leaving the list without these headings or alignments.
	try {
		currentParticipantsList.setNumberOfCols(2);
		currentParticipantsList.setHeading(rb.getString("219"), 0);
		currentParticipantsList.setHeading(rb.getString("220"), 1);
		String[] alignments = new String[2];
		alignments[0] = "left";
		alignments[1] = "left";
		currentParticipantsList.setColumnAlignments(alignments);
	}
	catch (PropertyVetoException e) {
	}

	setupPanel = new Panel();
	setupList = new SetupMultiList();
	resourcePool = new ResourcePoolList();
	try {
		resourcePool.setMultipleMode(true);
	} catch (PropertyVetoException e) {
		System.out.println("Unable to set the resource pool to multiselect");
		e.printStackTrace();
	}

	// The participants panel takes the left cell with weight 0.25. The setup panel takes the right
	// cell with weight 2.0. Inside the setup panel, the role list spans two rows on the left and
	// the resource pool list sits in the lower right cell.
	setLayout(new GridBagLayout());

	currentParticipantsPanel.setLayout(new BorderLayout());
	currentParticipantsPanel.add(currentParticipantsList, BorderLayout.CENTER);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	gridBagConstraints.weightx = 0.25;
	add(currentParticipantsPanel, gridBagConstraints);

	setupPanel.setLayout(new GridBagLayout());
	
	// SetupList takes as much space as possible
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridheight = 2;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	gridBagConstraints.weightx = 2.0;
	gridBagConstraints.weighty = 1.0;
	setupPanel.add(setupList, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.insets = new Insets(0, 10, 0, 0);
	gridBagConstraints.weightx = 1.0;

	// ResourceList is positioned at the right
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.insets = new Insets(0, 10, 0, 0);
	gridBagConstraints.weighty = 1.0;
	gridBagConstraints.weightx = 1.0;
	setupPanel.add(resourcePool, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.insets = new Insets(0, 10, 0, 0);
	gridBagConstraints.anchor = GridBagConstraints.NORTH;
	gridBagConstraints.weightx = 2.0;
	gridBagConstraints.weighty = 1.0;
	add(setupPanel, gridBagConstraints);

	// Listen to the Focus Gained event
	addFocusListener(new SymFocus());
	
	// The resource pool list only displays entries; its rows change through populateResourcePool
	// and the resourcePoolAdded and resourcePoolRemoved callbacks.
	resourcePool.setEnabled(false);

	// In a read-only editor the role list stays enabled so rows can still be selected, which
	// drives the resource pool display, but its checkboxes cannot be edited.
	if(!wfTemplateObjectEditor.isEditable()){
	    setupList.setEnabled(true);
	    setupList.setEditable(false);
	}

}

	/**
	 * Loads the participants and process roles into the lists.
	 */
	public void initialize() throws WTException {
		// The order matters. dataInfo must be set before the pool map is taken from it. The
		// selection is reset before the lists are rebuilt, and both lists must be filled before
		// rows are selected. With no roles, the resource pool list is cleared instead.
		initialising = true;
		dataInfo = wfTemplateObjectEditor.getContextSignature();
		if (wfTemplateObjectEditor.isEditable()) {
			// Only an editable editor hands the pool map to wfResourcePool, so wfResourcePool must
			// be non-null in that mode.
			wfResourcePool.setPoolMap(dataInfo.getResourcePool());
		}
		System.out.println("mode: Initializing WfAssignedActivity Setup");
		initializeVariables();
		populateActivityParticipants();
		populateProcessRoles();
		System.out.println("No of rows in current Participants List is " + currentParticipantsList.getNumberOfRows());
		if( currentParticipantsList.getNumberOfRows()>0)
			currentParticipantsList.selectRow(0);
		if( setupList.getNumberOfRows() >0 )
			setupList.selectRow(0);
		else
			resourcePool.clear();
		initialising = false;
	}
	
	/**
	 * Fresh vectors on every call, so role changes recorded before a re-initialize are dropped.
	 */
	protected void initializeVariables() throws WTException {
		processTemplate = getProcessTemplate();
		selectedAssignee = null;
		selectedRouteInfo = null;

		rolesAddedVector = new Vector<>();
		rolesRemovedVector = new Vector<>();
	}
	
    /**
     *	Call this method when you want your changes saved.
     *  i.e. If this panel is part of Notebook Tabs, call this
     *  before going to another panel. Or if it is a popup dialog
     *  call this before popping the dialog down.
     */
    public void save() throws WTException{
		
		// selectAssignee(null) stores the current participant's checkbox state into dataInfo (when
		// editable) without loading another participant. Route entries for roles the template
		// reports as deleted are then removed, and the resource pool map is written back last.
		System.out.println("Calling processTemplate.updateRolesInCurrentTemplate");
		processTemplate.updateRolesInCurrentTemplate(rolesAddedVector,rolesRemovedVector);
		selectAssignee(null);
	
		// Also remove the unwanted data from the processdatainfo

		removeUnwantedData();
		dataInfo.setResourcePool(wfResourcePool.getPoolMap());
    }
    
    /**
     * Method to obtain the processtemplate.
     */
    protected WfProcessTemplate getProcessTemplate()  throws WTException {
	    // Walks up the editor containers. A process editor yields its template directly, a block
	    // editor is resolved recursively, and any other container throws. For example, an activity
	    // in a block nested inside another block takes two recursive calls to reach the process
	    // template.
	    WfProcessTemplate wfTemplate = null;

	    // Get hold of the container
	    WfContainerTemplateEditor container = wfTemplateObjectEditor.getContainer();

	    if( container instanceof WfProcessTemplateEditor )
	    	wfTemplate = (WfProcessTemplate)container.getWfTemplate();
	    else if( container instanceof WfBlockTemplateEditor )
	    	wfTemplate = getProcessTemplateFromBlock((WfBlockTemplateEditor)container);
	    else throw new WTException("ContainerTemplate is neither of type BlockTemplate or ProcessTemplate");
		return wfTemplate;
	}

    /**
     * Method to obtain the processtemplate from a block template.
     */
    protected WfProcessTemplate getProcessTemplateFromBlock(WfBlockTemplateEditor blockTemplate)  throws WTException {
		// Same rule as getProcessTemplate, applied one container level higher per call until a
		// process editor is reached.
		WfProcessTemplate wfTemplate = null;

		// Get hold of the container
		WfContainerTemplateEditor containerTemplate = blockTemplate.getContainer();

		if( containerTemplate instanceof WfProcessTemplateEditor )
			wfTemplate = (WfProcessTemplate)containerTemplate.getWfTemplate();
		else if( containerTemplate instanceof WfBlockTemplateEditor )
			wfTemplate = getProcessTemplateFromBlock((WfBlockTemplateEditor)containerTemplate);
		else throw new WTException("ContainerTemplate is neither of type BlockTemplate or ProcessTemplate");

		return wfTemplate;
	}

    /**
     * Method to set the current participants of the activity.
     */
    protected void populateActivityParticipants() throws WTException {
	    // Rebuilds the list from scratch in a fixed order: role assignees, principal assignees,
	    // actor role assignees, then variable assignees. Entries of any other class in each vector
	    // are skipped. Each row's first cell carries the assignee object, which itemStateChanged
	    // reads back.
	    currentParticipantsList.clear();
		
	    //Populate Role Assignees
	    Vector roleAssignees = wfAssignedActivityTemplateParticipants.assigneeTable.getRoleAssignees();
	    if( roleAssignees != null ){
		    for (int i = 0; i < roleAssignees.size(); i++ ){
			    if( roleAssignees.get(i) instanceof WfRoleAssignee ){
			  		WfRoleAssignee wfRoleAssignee = (WfRoleAssignee)roleAssignees.get(i);
					currentParticipantsList.addAssignee( wfRoleAssignee.getRole().getDisplay(), rb.getString("3"), wfRoleAssignee );
				}
			}
		}
	    //Populate Principal Assignees
	    Vector principalAssignees = wfAssignedActivityTemplateParticipants.assigneeTable.getPrincipalAssignees();
	    if( principalAssignees != null ){
		    for (int i = 0; i < principalAssignees.size(); i++ ){
		    	if( principalAssignees.get(i) instanceof WfPrincipalAssignee ){
					WfPrincipalAssignee principalAssignee =
						(WfPrincipalAssignee)principalAssignees.get(i);
					// Groups and other principals get different localized type labels in the
					// second column.
					if( principalAssignee.getPrincipal().getPrincipal() instanceof WTGroup )
						currentParticipantsList.addAssignee( principalAssignee.getPrincipal().getDisplayName(), rb.getString("216"), principalAssignee);
					else
		 				currentParticipantsList.addAssignee( principalAssignee.getPrincipal().getDisplayName(), rb.getString("215"), principalAssignee);
				}
		    }
		}
	
	    //Populate Actor Role Assignees
	    Vector actorRoleAssignees = wfAssignedActivityTemplateParticipants.assigneeTable.getActorRoleAssignees();
	    if( actorRoleAssignees != null ){
		    for (int i = 0; i < actorRoleAssignees.size(); i++ ){
		    	if( actorRoleAssignees.get(i) instanceof WfActorRoleAssignee ){
			    	WfActorRoleAssignee actorRoleAssignee = (WfActorRoleAssignee)actorRoleAssignees.get(i);
			    	currentParticipantsList.addAssignee( actorRoleAssignee.getActorRole().getDisplay(), rb.getString("217"), actorRoleAssignee );
				}
			}
		}
	    //Populate Variable Assignees
	    Vector variableAssignees = wfAssignedActivityTemplateParticipants.assigneeTable.getVariableAssignees();
	    if( variableAssignees != null ){
		for (int i = 0; i < variableAssignees.size(); i++ ){
			if( variableAssignees.get(i) instanceof WfVariableAssignee ){
				WfVariableAssignee variableAssignee = (WfVariableAssignee)variableAssignees.get(i);
				currentParticipantsList.addAssignee( variableAssignee.getVarName(), rb.getString("193"), variableAssignee);
	 		}
			}
		}
}

	/**
	 * Method called when an assignee is selected from the Current Participants List.
	 */
	private void selectAssignee(WfAssignee newSelectionAssignee) throws WTException {
		// Leaving a participant stores its edits before loading the next one, so the order of
		// these two blocks must not change. With a null argument nothing is loaded and
		// selectedAssignee keeps its previous value.
		String scannedAssignee;
		
		if (newSelectionAssignee != null)
			System.out.println("New Assignee selected :" + newSelectionAssignee.toString());
		else
			System.out.println("Null assignee. Just after pressing ok");
			
		if (selectedAssignee != null && wfTemplateObjectEditor.isEditable()) {
			System.out.println("There was an initial selection. Save previous info for :"+ selectedAssignee.toString());
			savePreviousInfo();
		}
		if (newSelectionAssignee != null) {
			selectedAssignee = newSelectionAssignee;
			System.out.println("Getting RouteSetupinfo for Assignee " + newSelectionAssignee.toString());
			selectedRouteInfo = dataInfo.getRouteSetupInfoForAssignee(buildStringFormatAssignee(newSelectionAssignee));
			if (selectedRouteInfo == null) {
				System.out.println("RouteSetup info was null");
				// No route setup info found. For an actor role assignee, look for
				// info stored under the key built from the actor role's display name
				// and move it to the regular key.
				if (newSelectionAssignee instanceof WfActorRoleAssignee) {
					System.out.println("Getting RouteSetup info for CREATOR");
					// The fallback key uses the actor role's display text instead of its
					// toString(). When an entry is found there, it is copied to the regular key
					// and the fallback entry is removed, so later lookups hit the regular key
					// directly.
					scannedAssignee = buildStringFormatCreatorAssignee(newSelectionAssignee);
					selectedRouteInfo = dataInfo.getRouteSetupInfoForAssignee(scannedAssignee);
					if (selectedRouteInfo == null)
						System.out.println("RouteSetup info for CREATOR was null");
					else {
						System.out.println("RouteSetup info for CREATOR was not null and removing for future");
						dataInfo.setRouteSetupInfoForAssignee(buildStringFormatAssignee(newSelectionAssignee), selectedRouteInfo);
						dataInfo.removeRouteSetupInfoForAssignee(buildStringFormatCreatorAssignee(newSelectionAssignee));
					}
				}
			}
			else
				System.out.println("RouteSetup info was not null");
			// A null map clears all three checkboxes on every row.
			setupList.updateSelection(selectedRouteInfo);
		}
	}
	
	/**
	 * Method to save the previous info
	 */
	private void savePreviousInfo() throws WTException {
		System.out.println("Saving previous info");
		
		// When no route info was loaded or created for the previous participant, nothing is
		// written to dataInfo.
		if (selectedRouteInfo != null) {
			System.out.println("Selected routeinfo was not null. Saving...");
			String keyStr = buildStringFormatAssignee(selectedAssignee);
			System.out.println("Saving into dataInfo :" + dataInfo.hashCode());
			dataInfo.setRouteSetupInfoForAssignee(keyStr, selectedRouteInfo);
		}
		else System.out.println("Selected route info was null, hence not saved");
	}
	
	/**
	 * Method to build the key string
	 */
	private String buildStringFormatAssignee(WfAssignee newSelectionAssignee) throws WTException {
		// The key is the assignee's identifier plus a type suffix, so a role and a principal with
		// the same text get different keys. For example, a role whose toString() is "R" gives
		// "R_Role". For any other assignee class the key is null.
		String key = null;
		if (newSelectionAssignee instanceof WfRoleAssignee)
			key = ((WfRoleAssignee) newSelectionAssignee).getRole().toString() + "_Role";
		else if (newSelectionAssignee instanceof WfPrincipalAssignee)
			key = ((WfPrincipalAssignee) newSelectionAssignee).getPrincipal().getDisplayName() + "_Principal";
		else if (newSelectionAssignee instanceof WfActorRoleAssignee)
			key = ((WfActorRoleAssignee) newSelectionAssignee).getActorRole().toString() + "_ActorRole";
		else if (newSelectionAssignee instanceof WfVariableAssignee)
			key = ((WfVariableAssignee) newSelectionAssignee).getVarName().toString() + "_Var";

		return key;
	}
	
	/**
	 * Key built from the actor role's display text; returns null for anything that is not an actor
	 * role assignee.
	 */
	private String buildStringFormatCreatorAssignee(WfAssignee newSelectionAssignee) throws WTException {
		String key = null;
		if (newSelectionAssignee instanceof WfActorRoleAssignee)
			key = ((WfActorRoleAssignee) newSelectionAssignee).getActorRole().getDisplay() + "_ActorRole";
		return key;
	}
	
	/**
	 * Method called to populate the process roles list.
	 */
	private void populateProcessRoles() throws WTException {
		// The local processTemplate shadows the field. Rows follow the iteration order of the
		// map's key set, and a WfException is printed and then rethrown to the caller of
		// initialize().
		Role role = null;
		nameRoleMap = new HashMap<>();
		WfProcessTemplate processTemplate = getProcessTemplate();
		setupList.clear();
		try {
			initialRoles = processTemplate.getRolesInCurrentTemplate();
			System.out.println("Initial roles size :" + initialRoles.size());
		}
		catch (WfException wfE) {
			wfE.printStackTrace();
			throw wfE;
		}
		Iterator roles = initialRoles.keySet().iterator();
		while (roles.hasNext()) {
			role = (Role) roles.next();
			setupList.addProcessRole(role);
		}
	}

	protected void populateResourcePool (Vector<String> pool, Role role) throws WTException { 
		resourcePool.initialize(pool, role);
	}

	/**
	 * Only role assignees change role counts, but every added assignee triggers a full rebuild of
	 * the participants list. For example, adding a second assignee for a role with count 1 stores
	 * 2 and adds no row, while a role not yet in the map gets count 1 and a new setup row.
	 * WTException is caught and printed here, not passed on.
	 */
	public void assigneeAdded(ParticipantsChangeEvent e) {
		Role role = null;
		try {
			if (e.getAssignee() instanceof WfRoleAssignee) {
				role = ((WfRoleAssignee) e.getAssignee()).getRole();
					rolesAddedVector.addElement(role);
					// Only a role not yet present gets a new row with a count of 1; a role already
					// present has its count incremented.
					if (initialRoles.get(role) == null) {
						initialRoles.put(role, new Integer(1));
						setupList.addProcessRole(role);
					} else
						initialRoles.put(role, new Integer(initialRoles.get(role).intValue() + 1));
			}
			populateActivityParticipants();
		} catch (WTException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method called when an assignee is removed from the current participants list.
	 * Removes the corresponding role once its count drops to zero and updates the
	 * current participants list.
	 */
	public void assigneeRemoved(ParticipantsChangeEvent e) {
		WfAssignee assignee = null;
		Role role = null;
		try {
			assignee = e.getAssignee();
			if (assignee instanceof WfRoleAssignee) {
				role = ((WfRoleAssignee) assignee).getRole();
					rolesRemovedVector.addElement(role);
					// For example, a count of 2 becomes 1 and is stored back, while a count of 1
					// becomes 0 and removes the role row. A role that is missing from the map is
					// only recorded in rolesRemovedVector.
					Integer countInt = ((Integer) initialRoles.get(role));
					// The count is decremented and stored back; the role is dropped from the setup
					// list once it reaches zero.
					if (countInt != null) {
						int count = countInt.intValue();
						--count;
						if (count <= 0) {
							initialRoles.remove(role);
							setupList.removeProcessRole(role);
						} else
							initialRoles.put(role, new Integer(count));
					}
			}
			// Compared by identity. Clearing the selection keeps the next selectAssignee from
			// saving checkbox state under the removed participant's key.
			if (assignee == selectedAssignee) {
				selectedAssignee = null;
				selectedRouteInfo = null;
			}
			
			// Route info entries of the removed participant are dropped from dataInfo.
			if (assignee instanceof WfRoleAssignee || assignee instanceof WfPrincipalAssignee || assignee instanceof WfActorRoleAssignee
					|| assignee instanceof WfVariableAssignee)
				dataInfo.removeRouteSetupInfoForAssignee(buildStringFormatAssignee(assignee));
			// An actor role may also have an entry under its display-text key, so that key is
			// removed as well.
			if (assignee instanceof WfActorRoleAssignee) {
				System.out.println("Removing actor CREATOR assignee");
				dataInfo.removeRouteSetupInfoForAssignee(buildStringFormatCreatorAssignee(assignee));
			}

			populateActivityParticipants();
		} catch (WTException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops route-setup entries for every role the process template reports as deleted.
	 */
	private void removeUnwantedData() {
		if (processTemplate.getDeletedRoles() != null)
			dataInfo.removeRolesFromRouteSetup(processTemplate.getDeletedRoles());
	}
	
	// Adds the added resource pool to the resourcepool list components. 
	// This is done only if the corresponding role for which this resource pool is to be added to matches 
	// the current process role that is selected from the Roles list.

	public void resourcePoolAdded(wt.fc.ObjectReference wfPrincipal, String name, Role role) {
		// Each of these callbacks forwards to the list, which ignores the change unless the role
		// is the one currently selected in the role list.
		resourcePool.addResourcePool(wfPrincipal, name, role);
	}
	public void resourcePoolAdded(String container, String name, Role role) {
		resourcePool.addResourcePool(container, name, role);
	}
	public void resourcePoolRemoved(wt.fc.ObjectReference wfPrincipal, Role role) {
		resourcePool.removeResourcePool(wfPrincipal, role);
	}
	public void resourcePoolRemoved(String wfPrincipal, Role role) {
		resourcePool.removeResourcePool(wfPrincipal, role);
	}

/**
  *	The list of current participants of the activity.
  */
 class AssigneeMultiList extends WTMultiList
 {
	/**
	 * The list registers itself for its own item events, so row selection reaches itemStateChanged
	 * below.
	 */
	AssigneeMultiList() {
		addItemListener(this);
	}

	/**
	 * Method to add assignees to the current participants list.
	 */
	public void addAssignee( String name, String type, WfAssignee object ) {
		// Appends at index equal to the current row count. Column 0 holds the assignee object,
		// column 1 the type label.
		int rowIndex = this.getNumberOfRows();
		addCellImpl(rowIndex, 0, new WTCell(this, name, object) );
		addTextCell(rowIndex, 1, type);
	}

	/**
	 *	Notifies this object that it has been selected
	 *  or deselected.
	 *
	 *	@param event ItemEvent
	 */
	public void itemStateChanged(java.awt.event.ItemEvent event)
	{
		// A negative row means nothing is selected, and then the event is ignored.
		int selectedRow = getSelectedRow();
		if( selectedRow >=0 ) {
			WfAssignee selectedAssignee = (WfAssignee)WfAssignedActivityRoleSetup.this.currentParticipantsList.getWTCell(selectedRow).getObject();
			try {
				selectAssignee(selectedAssignee);
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Acts only when no row is selected. An empty list disables the role list and clears the
	 * selected assignee. Otherwise the row holding the same assignee instance (compared by
	 * identity) is selected, or row 0 when there is no match or no previous assignee.
	 */
	void clickAssignee( WfAssignee ass) {
		WfAssignee scannedAssignee = null;
	
		if (getSelectedRow() < 0) {
			System.out.println("Click Assignee called for previouslys selected assignee");
			if (ass != null)
				System.out.println("SelectedAssignee is " + ass.toString());
			int rowCount = getNumberOfRows();
			if ( rowCount <= 0 ) {
				setupList.deselectAll();
				setupList.setEnabled(false);
				WfAssignedActivityRoleSetup.this.selectedAssignee = null;
			}
			else {
				setupList.setEnabled(true);
				if ( ass != null ) {
					boolean foundit = false;
					System.out.println("Scanning through the list");
					for ( int i = 0; i<rowCount; i++ ) {
						scannedAssignee = (WfAssignee)getWTCell(i).getObject();
						System.out.println("Current scannedAssignee is :" + scannedAssignee.toString());
						if ( scannedAssignee == ass )  {
							System.out.println("Equal found at " + i);
							selectRow(i);
							foundit = true;
							break;
						}
					}
					// Didn't find the previously selected assignee so select first row by default
					if (!foundit)
						selectRow(0);
				}
				else {
					System.out.println("no previously selected assignee. So selecting the first assignee");
					selectRow(0);
				}
			}
		}
	}
}

/**
  *	The resourcepool list.
  */
class ResourcePoolList extends WTMultiList
{
	/**
	 * Keyed by buildKey(name, type) and created on first use in addToMap.
	 */
	java.util.HashMap<String, TeamTemplateReference> teamMap = null;

	ResourcePoolList()
	{
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", 
		WTContext.getContext().getLocale());
		try
		{
			setNumberOfCols(2);
			setHeading (rb.getString("365"), 0);
			setHeading (rb.getString("220"), 1);
		}
		catch (PropertyVetoException e)
		{
			Util.displayException(this, e);
		}
	}
	
	/**
	 * Rebuilds the list from pool strings, classifying each in order: a context-team marker, a
	 * role class-name string, a principal reference ("Group"), a team template reference ("Team"),
	 * or another reference whose object is a TeamTemplate, which is converted to a team reference.
	 * Strings matching none of these add no row. A null pool leaves the list empty before sorting.
	 */
	void initialize (Vector<String> pool, Role role) throws WTException {
		clear();
		System.out.println("POOLMAP: initialize");
		if (pool != null) {
			System.out.println("POOLMAP: is not null");
		    for (String refString : pool) {
		    	if (isContainerTeam (refString)) { // This is a container team
			    	addResourcePool (refString, "Context Team", role);
			    	continue;
		    	}
		    	if (isRole(refString)) { // This is a role string
			    	addResourcePool (refString, "Role", role);
			    	continue;
		    	}

				ObjectReference objRef = null;
	
				if (!refString.equals("")) // An empty string has no object reference
					objRef = wt.workflow.definer.WfResourcePool.getObjectReference(refString);
	
				if((objRef != null) && (objRef instanceof wt.org.WTPrincipalReference)) { //if the objRef is principal we have objectRef
					addResourcePool (objRef, "Group", role);
					continue;
				}
	
				if((objRef != null) && (objRef instanceof TeamTemplateReference)){
					addResourcePool (objRef, "Team", role);
					continue;
				}
	
				if(objRef != null) { // resolve the referenced object and add it if it is a team template
					Persistable obj = objRef.getObject();
					if(obj instanceof TeamTemplate){
						TeamTemplateReference teamRef = TeamTemplateReference.newTeamTemplateReference((TeamTemplate)obj);
						addResourcePool (teamRef, "Team", role);
					}
				}
		    }
		}
		sort();
	}

	/**
	 * Method called to obtain all selected resource pools and their Class Names.
	 */
	Vector<String> getSelected() {
		int poolCount = getNumberOfRows();
		Object selPool = null;
		Vector<String> selPools = new Vector<>();
		for (int i = 0; i < poolCount; i++) {
			selPool = getWTCell(i).getObject();
			if (selPool instanceof String)
				selPools.add((String) selPool);
			else {
				try {
					selPools.add(wt.workflow.definer.WfResourcePool.toString((ObjectReference) selPool));
				} catch (WTException e) {
					e.printStackTrace();
				}
			}
		}
		return selPools;
	}

	/**
	 * Method called to add a resource pool to the list.
	 */
	void addResourcePool (Object o, String type, Role role) {
	   
	    // The role is compared by identity with the one selected in the role list. A pool for any
	    // other role is not shown.
	    if (setupList.getSelectedRole() != role) {
		return;
	    }
		  
	    System.out.println("POOLMAP: called addResourcePool");
		String displayString = null;
	   
	    // The display text depends on the object type. Role strings are shown by the role's
	    // display text; objects of other types get a null display string.
	    if (o instanceof WTPrincipalReference) {
			WTPrincipalReference principalRef = (WTPrincipalReference) o;
			displayString = principalRef.getName();
		} 
	    else if (o instanceof TeamTemplateReference) {
			TeamTemplateReference teamRef = (TeamTemplateReference) o;
			displayString = teamRef.getName();
		} 
	    else if (o instanceof String) {
		displayString = (String) o;
		if (isRole ((String)o))
		    displayString = Role.toEnumeratedType((String)o).getDisplay();
	    } 

	    else if (o instanceof Role) {
		displayString = ((Role)o).getDisplay();
	    }

	    int rowCount = getNumberOfRows();
	    addCellImpl(rowCount, 0, new WTCell (this, displayString, o) );
	    addTextCell (rowCount, 1, type);
	}

	/**
	 * Single-object form of the conversion in getSelected; returns null when conversion fails.
	 */
	String getRefString (Object obj) {
		String ref = null;
		if (obj instanceof String)
			ref = (String) obj;
		else {
			try {
				ref = wt.workflow.definer.WfResourcePool.toString((ObjectReference) obj);
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
		return ref;
	}

	void removeResourcePool (Object o, Role role) {
		
	    // Removal also applies only to the role selected in the role list, and a null object
	    // removes nothing.
	    if (o == null) {
		return;
	    }
		
	    if (setupList.getSelectedRole() != role) {
		return;
	    }

		int rowCount = getNumberOfRows();
		Object cellObj = null;

		// Rows are scanned from the end so a removal does not shift the rows still to be checked.
		// Matching compares toString() ignoring case.
		for (int i = rowCount - 1; i >= 0; i--) {
			cellObj = getWTCell(i).getObject();
			if (o.toString().equalsIgnoreCase(cellObj.toString()))
				removeRow(i);
		}
	}

	private String getFromName(TeamTemplateReference teamRef) {
		return teamRef.getName();
	}

	private String getContainerName(TeamTemplateReference teamRef) {
		TeamTemplate team = (TeamTemplate) teamRef.getObject();
		return team.getContainerReference().getName();
	}

	/**
	 * Entries are stored under name and type joined by an underscore, so the same name stored with
	 * two types keeps two separate entries.
	 */
	private void addToMap(String name, String type, TeamTemplateReference ref) {
		if (teamMap == null)
			teamMap = new HashMap<>();
		String key = buildKey(name, type);
		teamMap.put(key, ref);
	}

	private TeamTemplateReference getTeam(String name, String type) {
		String key = buildKey(name, type);
		return teamMap.get(key);
	}

	private String buildKey(String name, String type) {
		String key = name + "_" + type;
		return key;
	}

	/**
	 * Either marker matches, ignoring case.
	 */
	private boolean isContainerTeam(String strName) {
		return (strName.equalsIgnoreCase("Context Team") ||
			strName.equalsIgnoreCase("Container Team"));
	}

	/**
	 * Role strings are recognized by a case-sensitive prefix of the Role class name.
	 */
	private boolean isRole(String strName) {
		return strName.startsWith(Role.class.getName());
	}

}

/**
  *	Multi List component for showing the process roles
  *  and their three permission checkboxes.
  */
 class SetupMultiList extends CheckboxMultiList implements ItemListener {

	/**
	 * Four columns: the role's display text, then three permission checkboxes that map to indexes
	 * 0 to 2 of a route-info array.
	 */
	SetupMultiList () {
		// localize the resources
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", 
			WTContext.getContext().getLocale());

		try
		{
			setNumberOfCols(4);
			setHeading (rb.getString("360"), 0);
			setHeading (rb.getString("156"), 1);
			setHeading (rb.getString("290"), 2);
			setHeading (rb.getString("361"), 3);
		}
		catch (PropertyVetoException e)
		{
			Util.displayException(this, e);
		}

		addItemListener( this );
		setBackground(java.awt.Color.white);
		setSize (0,0);
	}

	/**
	 * Each row's role is found through nameRoleMap by its text. For example, an entry {true,
	 * false, true} checks columns 1 and 3 and clears column 2. A role with no entry, or a null
	 * map, gets all three boxes cleared.
	 */
	private void updateSelection(HashMap<Role, Boolean[]> routeInfo) {
		System.out.println("Into updateselection");
		int numRows = getNumberOfRows();
		Role scannedRole = null;
		Boolean[] permission = null;
		for (int i = 0; i < numRows; i++) {
			scannedRole = nameRoleMap.get(getCellText(i, 0));
			System.out.println("For role " + scannedRole.getFullDisplay());
			permission = null;
			if (routeInfo != null) {
				System.out.println("Routeinfo was not null");
				permission = routeInfo.get(scannedRole);
				System.out.println("Permission for role " + permission);
			}

			System.out.println("Found row for role :" + i);
			if (permission != null) {
				System.out.println("Permissions was not null");
				for (int column = 1; column <= 3; column++) {
					setCheckboxSelected(i, column, permission[column - 1].booleanValue());
					System.out.println("Setting row : " + i + " col: " + column + "permission :" + permission[column - 1].booleanValue());
				}
			}
			else {
				System.out.println("Permissions was null. Setting all to false");
				for (int column = 1; column <= 3; column++) {
					setCheckboxSelected(i, column, false);
				}
			}
		}
	}
	
	/**
	 * Method called to add a process role to the list.
	 */
	void addProcessRole( Role role )
	{
		// The new row starts with all checkboxes cleared. While the panel is initializing the role
		// is not sent to wfResourcePool. When nothing is selected, row 0 is selected.
		int rowCount = getNumberOfRows();
		System.out.println("Adding Process role " + role.getDisplay());
		addTextCell(rowCount, 0, role.getDisplay());
		addCheckboxCell (rowCount, 1, "", false);
		addCheckboxCell (rowCount, 2, "", false);
		addCheckboxCell (rowCount, 3, "", false);
		nameRoleMap.put(role.getDisplay(), role);
		
		if(!initialising && WfAssignedActivityRoleSetup.this.wfResourcePool!=null)
			WfAssignedActivityRoleSetup.this.wfResourcePool.addRole(role, true);
		
		if(getSelectedRow()==-1) 
			selectRow(0);
	}

	/**
	 * Method called to remove a process role from the list.
	 */
	void removeProcessRole( Role role )
	{
		// Each role matches at most one row. The role is then dropped from the pool editor. If the
		// pool map has become empty, the list and the pool editor's selected role are cleared;
		// otherwise a row is selected if none is.
		int rowCount = getNumberOfRows();
		for ( int i=0; i<rowCount; i++ )
		{
			// Each role matches at most one row, so the scan stops once that row is removed.
			if (nameRoleMap.get(getCellText(i, 0)) == role) {
				removeRow(i);
				nameRoleMap.remove(role.getDisplay());
				break;
			}
		}
		if(WfAssignedActivityRoleSetup.this.wfResourcePool != null)
			WfAssignedActivityRoleSetup.this.wfResourcePool.removeRole(role);
		
		if(WfAssignedActivityRoleSetup.this.wfResourcePool != null) {
			
			java.util.HashMap<Role, Vector<String>> map = null;
			//clear the resourcePool if the pool map is empty
			map = WfAssignedActivityRoleSetup.this.wfResourcePool.getPoolMap();
			if(map != null){
				if(map.size() == 0)
					{
						WfAssignedActivityRoleSetup.this.resourcePool.clear();
						WfAssignedActivityRoleSetup.this.wfResourcePool.setSelectedRole(null);
					}
				else 
					if(getSelectedRow()==-1) 
						selectRow(0); // Select the first row if nothing selected
			}
		}		
	}

	// This method is called back by the WTMultilist container.
	public void itemStateChanged (ItemEvent e) {
		// Deselect events carry nothing to store, so only other state changes are handled.
		if (e.getStateChange() == ItemEvent.DESELECTED)
			return;

		int selectedRow = getSelectedRow();
		Role role = getSelectedRole();
		java.util.HashMap<Role, Vector<String>> map = null;
		
		if (selectedRow != -1) {
			// Selecting the second or third permission also selects the first one.

			boolean notSetAllInfo = true;
			// For example, if only column 3 is checked, column 1 is checked too and {true, false,
			// true} is stored for the role. With every box clear, the role's entry is removed
			// instead.
			Boolean[] permission = new Boolean[3];
			if ( !isCheckboxSelected(selectedRow, 1) && (isCheckboxSelected(selectedRow, 2) || isCheckboxSelected(selectedRow, 3)))
				setCheckboxSelected(selectedRow, 1, true);
			for (int i = 1; i <= 3; i++) {
				if (isCheckboxSelected(selectedRow, i)) 
					notSetAllInfo = false;
				permission[i - 1] = new Boolean(isCheckboxSelected(selectedRow, i));
				System.out.println("Permission set for column :" + i + " is " + isCheckboxSelected(selectedRow, i));
			}
			//store route info when at least one permission is selected
			if (!notSetAllInfo) {

				// A map created here reaches dataInfo only when savePreviousInfo runs for this
				// participant.
				if (selectedRouteInfo == null) {
					System.out.println("Creating new selectedRouteInfo");
					selectedRouteInfo = new HashMap<>();
				}

				System.out.println("Route info added for Role :" + role);
				selectedRouteInfo.put(role, permission);
			}
			//no permission selected: drop any stored route info for the role
			if (notSetAllInfo)
				if (selectedRouteInfo != null)
					if (selectedRouteInfo.containsKey(role)) {
						selectedRouteInfo.remove(role);
					}

			//if the wfResourcePool is initialized (i.e. after open)
			//take poolMap from wfResourcePool, otherwise take it from data info
			if(WfAssignedActivityRoleSetup.this.wfResourcePool != null)
				map = WfAssignedActivityRoleSetup.this.wfResourcePool.getPoolMap();
			else
				map = WfAssignedActivityRoleSetup.this.dataInfo.getResourcePool();
			
			// A null pool for the role leaves the resource pool list empty after clearing.
			if (map != null) {
				System.out.println("POOLMAP: Fetching pool for role " + role);	
				Vector<String> pool = (Vector<String>) map.get(role);
				try {
					WfAssignedActivityRoleSetup.this.populateResourcePool(pool, role);
				} catch (WTException e1) {
					e1.printStackTrace();
				}
			}
			// Tells the pool editor which role its later changes apply to.
			if(WfAssignedActivityRoleSetup.this.wfResourcePool != null)
				WfAssignedActivityRoleSetup.this.wfResourcePool.setSelectedRole(role);
			

		}
	}
	
	/**
	 * Resolves the selected row's text through nameRoleMap; returns null when no row is selected.
	 */
	Role getSelectedRole () {

		Role role = null;
		int row = getSelectedRow();
		System.out.println("POOLMAP: Selected row is " + row);

		if (row != -1) {
			String str = getCellText(row, 0);
			role = nameRoleMap.get(str);
		}

		return role;
	}
}
 /**
  * Reacts only to focus events whose source is the outer panel.
  */
 class SymFocus extends java.awt.event.FocusAdapter
 {
	public void focusGained(java.awt.event.FocusEvent event)
	{
		Object object = event.getSource();
		if (object == WfAssignedActivityRoleSetup.this)
			WfAssignedActivityRoleSetup_FocusGained();
	}
 }
}
