/*
 * An AWT panel that lists each role of the editor's current workflow template in a two-column
 * checkbox list and keeps a Role-to-Boolean reset map in step with the checkboxes. The constructor
 * only builds the layout. initialize must run before save, because it fetches the context
 * signature, loads or creates the reset map and fills the list. Checkbox changes write straight
 * into that shared map through the inner list's item listener, which finds each role by its
 * display text in nameRoleMap. save drops entries for roles no longer in the template and hands
 * the map back to the data info.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.util.CheckboxMultiList;
import wt.project.Role;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfProcessTemplate;

public final class WfTemplateRoles extends Panel {
	WfTemplateObjectEditor wfTemplateObjectEditor;
	protected Panel setupPanel;
	protected RolesMultiList rolelist;
	/**
	 * Holds a reset flag per role; every role shown in the list gets an entry, false by default.
	 */
	private HashMap <Role,Boolean> roleResetMap;	
	protected ProcessDataInfo dataInfo;
	WfProcessTemplate processTemplate;
	GridBagConstraints gridBagConstraints;
	ResourceBundle rb=null;
	
	protected HashMap <Role,Integer> initialRoles;
	/**
	 * Maps the display text shown in column 0 back to its Role; two roles with the same display
	 * text collapse to one entry, and the later one wins.
	 */
	protected HashMap <String,Role> nameRoleMap=null;
	
	private Label label;
	private HorizontalLine horizontalLine = new HorizontalLine();

	public WfTemplateRoles(WfTemplateObjectEditor wfTemplateObjectEditor) {
		System.out.println("In constructor....");
		this.wfTemplateObjectEditor = wfTemplateObjectEditor;
		rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",WTContext.getContext().getLocale());
		setupPanel = new Panel();
		rolelist = new RolesMultiList();
		setupPanel.setLayout(new GridBagLayout());
		setLayout(new GridBagLayout());
		label = new Label();
		label.setText(rb.getString("418"));
		label.setAlignment(Label.RIGHT);
		setupPanel.add(label, new GridBagConstraintsD(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		label.setBounds(0, 0, 127, 22);
		try {
			horizontalLine.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
		} 		catch (java.beans.PropertyVetoException e) {}
		// The line takes the rest of row 0 (weightx 1.0, horizontal fill), so it stretches beside
		// the heading label.
		setupPanel.add(horizontalLine, new GridBagConstraintsD(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
		horizontalLine.setBounds(135, 10, 387, 2);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.gridwidth = 3;
		// ipadx adds 500 pixels to the list's width on top of its own size.
		gridBagConstraints.ipadx = 500;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.insets = new Insets(10,10,10,10);
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// This second anchor assignment replaces NORTHWEST, so the list ends up anchored at
		// LINE_START.
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		setupPanel.add(rolelist,gridBagConstraints);	
		gridBagConstraints = new GridBagConstraints();
	      gridBagConstraints.gridx = 1;
	      gridBagConstraints.gridy = 1;
	      gridBagConstraints.fill = GridBagConstraints.BOTH;
	      gridBagConstraints.weightx = 1.0;
	      gridBagConstraints.weighty = 1.0;
	      gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
	      add(setupPanel, gridBagConstraints);
		rolelist.setEnabled(true);
		rolelist.setEditable(true);		
		
	}


	public void initialize() throws WTException 
	{
		System.out.println("In initialization....");
		dataInfo = wfTemplateObjectEditor.getContextSignature();
		System.out.println("mode: Initializing WfTemplateRoles");
		initializeVariables();
	}
	
	/**
	 * Re-reads the context signature and falls back to an empty map when it holds no reset map, so
	 * later lookups and puts on roleResetMap never hit null.
	 */
	protected void initializeVariables() throws WTException {
		processTemplate = getProcessTemplate();
		dataInfo = wfTemplateObjectEditor.getContextSignature();
		roleResetMap = dataInfo.getRoleResetMap(); 
		System.out.println("roleResolutionMap: "+roleResetMap);
		if(roleResetMap == null) {
			roleResetMap = new HashMap();
		}
		populateProcessRoles(); // Populates roles in the multilist
	}
	
	public void save() throws WTException {
		// Pruning runs before the map is handed over, so flags for roles dropped from the template
		// are not saved.
		removeUnwantedData();
		dataInfo.setRoleResetMap(roleResetMap);
	}
	
	
	private void removeUnwantedData() throws WTException {
		//To remove role from resolution map if it is removed from Current template.
		processTemplate.updateRolesInCurrentTemplate(null, null);
		// Iterates over a clone because removing from roleResetMap while walking its own key set
		// would throw ConcurrentModificationException.
		HashMap <Role,Boolean > copyRoleMap = (HashMap<Role,Boolean >) roleResetMap.clone();
		
		Set <Role >keySet = copyRoleMap.keySet();
		Iterator <Role> keySetIter = keySet.iterator();
		while(keySetIter.hasNext()) {
			Role role = keySetIter.next();
			if(!processTemplate.isRoleInCurrentTemplate(role)) {
				roleResetMap.remove(role);
			}
		}
	}
	
	public void cancel() {
	}

	protected WfProcessTemplate getProcessTemplate() throws WTException {
		WfProcessTemplate processTemplate = (WfProcessTemplate) wfTemplateObjectEditor.getWfTemplate();
		return processTemplate;
	}

 

	
	/**
	 * Clears the list, then adds one row per role in the current template, ticked from its stored
	 * flag; a role with no stored flag gets an unticked box and a false entry. With template roles
	 * A and B and map {A=true}, A shows ticked, B unticked, and the map becomes {A=true, B=false}.
	 */
	private void populateProcessRoles() throws  WTException {
		Role role = null;
		nameRoleMap = new HashMap <String,Role>();
		WfProcessTemplate processTemplate = getProcessTemplate();
		
		// Clear the contents of the process roles list
		rolelist.clear();		
		try {
			initialRoles = processTemplate.getRolesInCurrentTemplate();
			System.out.println("Initial roles size :" + initialRoles.size());			
		}
		catch (wt.workflow.WfException e) {
			e.printStackTrace();
			throw e;
		}

		
		Set set = initialRoles.keySet();
		Iterator iter = set.iterator(); 
		while (iter.hasNext()) {
			role = (Role) iter.next();
			if(roleResetMap.containsKey(role)) {
				rolelist.addProcessRole(role, (Boolean)roleResetMap.get(role));
			}
			else {
				rolelist.addProcessRole(role, null);
				roleResetMap.put(role, new Boolean(false));
			}
		}
	}

	void WfTemplateRoles_FocusGained() {
		System.out.println("Focus Gained");
	}

	/**
	 * Column 0 holds the role's display text and column 1 its reset checkbox; the list listens to
	 * its own item events.
	 */
	class RolesMultiList extends CheckboxMultiList implements ItemListener {
		RolesMultiList() {
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",WTContext.getContext().getLocale());
			try {
				setNumberOfCols(2);
				setColumnAlignment(0,0);
				setColumnAlignment(1,1);
				setHeading(rb.getString("360"),(byte)0);
				setHeading("Reset",(byte)1);   // Reset
			} catch (PropertyVetoException e) {
				Util.displayException(this, e);
			}
			addItemListener(this);
			setBackground(Color.white);

			setSize(0, 0);

		}	
		

		/**
		 * Sets each row's checkbox from roleResetMap, finding the role through nameRoleMap by the
		 * row's column 0 text.
		 */
		private void updateSelection(HashMap<Role,Boolean[]>usersMap) {
			
			System.out.println("Into updateselection");
			Role role = null;
			String roleName = null;
			int selectedRowsCount = getNumberOfRows();
			
			for(int index=0;index < selectedRowsCount; index++) {
				roleName = getCellText(index,0);
				role = (Role) nameRoleMap.get(roleName);
				System.out.println("For role "+role.getFullDisplay());
				setCheckboxSelected(index,1,(Boolean)roleResetMap.get(role));
			}
		}
		
		/**
		 * Appends a row at the current row count, so rows follow the order of the calls; a null
		 * flag shows an unticked box.
		 */
		void addProcessRole(Role role, Boolean resetFlag) {
			int rowNum = getNumberOfRows();
			System.out.println("Adding Process role "+role.getDisplay());
			addTextCell(rowNum,0,role.getDisplay());
			if(resetFlag==null) {
				addCheckboxCell(rowNum, 1, "", false);				
			}
			else {
				addCheckboxCell(rowNum, 1, "", resetFlag.booleanValue());
			}
			// Add to the map  role display and role object
			nameRoleMap.put(role.getDisplay(), role);
			// Selecting row 0 after each add leaves the first row selected once the list is
			// filled.
			selectRow(0);
		}

		/**
		 * itemStateChanged ITEMListener interface function implementation.
		 * @param e is the Itemevent that caused the event. 
		 */
		public void itemStateChanged(ItemEvent e) {

			// SELECTED and DESELECTED events are both handled; the checkbox state itself is read from
			// the row, so the flag written is whatever the cell currently shows.
			
			int cellindex = getSelectedRow();	        

			// The flag is stored for the selected row's role and read back from that row's
			// checkbox cell; with no selected row (-1) nothing is written.
			Role selectedRole = getSelectedRole();
			
			if(cellindex != -1) {
				
				if(isCheckboxSelected(cellindex, 1)) {
					roleResetMap.put(selectedRole, new Boolean(true));
				} else {
					roleResetMap.put(selectedRole, new Boolean(false));
				}
			}			
	      }

		/**
		 * Returns null when no row is selected, otherwise the role whose display text is in column
		 * 0 of the selected row.
		 */
		Role getSelectedRole() {
			int selectedRow = getSelectedRow();
			System.out.println("ROLEMAP: Selected row is "+selectedRow);
			Role selectedRole = null;
			
			if(selectedRow !=-1){
				String selectedRowStr = (String)getCellText(selectedRow,0);
				selectedRole = (Role) nameRoleMap.get(selectedRowStr);
			}
			return selectedRole;
		}
	}	
	
	/**
	 * Forwards focus gained to WfTemplateRoles_FocusGained, but only for events whose source is
	 * this panel.
	 */
	class SymFocus extends FocusAdapter {
		public void focusGained(FocusEvent event) {
			if (event.getSource() == WfTemplateRoles.this) {
                WfTemplateRoles_FocusGained();
			}
		}
	}
	
}
