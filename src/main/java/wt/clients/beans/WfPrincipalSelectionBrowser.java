/*
 * An AWT panel for picking workflow participants: a tab panel for users, groups, organizations,
 * actor roles and roles sits on the left, Add/Remove buttons in the middle, and a list of chosen
 * participants on the right. The constructor builds the layout, loads localized labels, fills the
 * actor and role lists and then wires the nested listener classes, which send each event to a
 * private handler by comparing its source. Every add path goes through
 * addToSelectedParticipantsList, which replaces a duplicate row, fills an optional
 * directory-service column and resets button state. Each place that enables a button first checks
 * disableAddButton or disableRemoveButton, while disabling ignores those flags. Callers read the
 * choice through getSelectedParticipants, whose source depends on the multipleSelection and
 * showSelectedParticipants pair.
 */
package wt.clients.beans;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.BorderPanel;
import symantec.itools.awt.LabelButton;
import symantec.itools.awt.TabPanel;

import wt.access.accessResource;
import wt.clients.administrator.OrgServices;
import wt.clients.gui.MessageDialog;
import wt.clients.util.FontUtility;
import wt.clients.util.WTCell;
import wt.clients.util.WTMultiList;
import wt.fc.EnumeratedType;
import wt.fc.ReferenceDelegateFactory;
import wt.fc.WTObject;
import wt.federation.Federated;
import wt.federation.FederationHelper;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.work.WorkItem;

/**
* This bean allows a workflow user to select principals.
*
*/
public class WfPrincipalSelectionBrowser extends Panel 
{
	/**
	 * Bundle read by localize for the tab labels, button texts, panel label and column headings.
	 */
	private static final String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";

  /**
   * Localized text shown in place of the name of a principal that is not accessible; a row whose
   * first-column text equals it cannot be removed (see allowRemove). It stays null until localize
   * reaches its last steps.
   */
  private String securedInfoKey;

  /**
   * These tab indexes belong to each instance, and updateTabPanel on that instance overwrites
   * them. A hidden tab gets -1, which never matches a real panel index. The
   * starting values only matter until the first updateTabPanel runs.
   */
  private int groupTabIndex = 1;
  private int userTabIndex = 0;
  private int orgTabIndex = 2;
  private int actorTabIndex = 3;
  private int roleTabIndex = 4;

  private boolean groupSelectionTabVisible = true;
  private boolean userSelectionTabVisible = true;
  private boolean orgSelectionTabVisible = true;
  private boolean actorSelectionTabVisible = true;
  private boolean roleSelectionTabVisible = true;

	/** Boolean on whether or not to display the org tab. */
	private static final boolean DISPLAY_ORG_TAB;

  /**
   * Makes setLayout act only once per instance; getLayout returns null until that first call.
   */
  private boolean layoutInitialized = false;
  private LayoutManager layout = null;
  /**
   * Together with showSelectedParticipants this picks the mode: both false means the current tab's
   * selection is the result, otherwise the right-hand list is.
   */
  private boolean multipleSelection = true;
  private boolean showSelectedParticipants = false;
  /**
   * Starts true and is only ever set to false (by setSelectedParticipant for an inaccessible
   * reference), so after that the Remove All button stays disabled for the life of this bean.
   */
  private boolean allowRemoveAll = true;
  /**
   * When true, getSelectedParticipants wraps each WTPrincipal in a WTPrincipalReference; when
   * false it unwraps references into principals.
   */
  private boolean returnPrincipalReferences = false;
  private boolean deletedPrincipalsVisible = false;

  /**
   * Placeholder labels until localize replaces them with bundle text; updateTabPanel uses whatever
   * value these hold when it rebuilds the tabs.
   */
  private String groupSelectionTabLabel = "XGroupsX";
  private String userSelectionTabLabel = "XUsersX";
  private String orgSelectionTabLabel = "XOrganizationsX";
  private String actorSelectionTabLabel = "XActorsX";
  private String roleSelectionTabLabel = "XRolesX";

  /**
   * Maps a display string to the object behind it, for actor and role list items and for names
   * passed to setSelectedParticipant. addToObjectHolder keeps the first object stored under a key,
   * so a later object with the same display text is ignored.
   */
  private Hashtable objectHolder = new Hashtable();
  private WTContainerRef containerRef = null;
  private ThreadGroup contextGroup = null;
  /**
   * Set by populateLists once the actor and role lists are filled outside design time, so the
   * constructor fills them only once.
   */
  private boolean listsPopulated = false;
  /**
   * Both created lazily: getHelpSystem builds helpSystem, and initializeHelp builds helpContext on
   * top of it.
   */
  HelpSystem helpSystem = null;
  HelpContext helpContext = null;

  /** The listeners */
  private Vector propertyChangeListeners = null;

  private ReferenceDelegateFactory referenceDelegateFactory;
  /**
   * Font derived from the current font for the context locale in localize, then applied to every
   * child through setFont.
   */
  private Font crossLocaleFont = null;

  // true when exactly one directory service is configured
  private boolean isSingleDirectoryService = false;

	/**
	 * Reads the property with a default of true; any failure becomes an
	 * ExceptionInInitializerError, so the class cannot be loaded at all.
	 */
	static
	{
		try
		{
			DISPLAY_ORG_TAB = WTProperties.getLocalProperties().getProperty("wt.clients.teamTemplate.display_org_tab",true);
		}
		catch(Throwable throwable)
		{
			System.err.println("Error initializing " + WfPrincipalSelectionBrowser.class.getName());
			throwable.printStackTrace(System.err);
			throw new ExceptionInInitializerError(throwable);
		}
	}


public WfPrincipalSelectionBrowser()
{
	// The overridden setLayout accepts only its first call, so this GridBagLayout becomes the
	// bean's layout for good.
	setLayout(new GridBagLayout());
	setSize(750,300);
	setBackground(Color.lightGray);
	// Placeholder tab labels; updateTabPanel later replaces all tabs with localized labels. Each
	// bean setter here declares PropertyVetoException, which is ignored because a veto only leaves
	// the default value.
	try {
		String [] s1 = new String[5];
		s1 [0] = "XUsersX";
		s1 [1] = "XGroupsX";
		s1 [2] = "XOrganizationsX";
		s1 [3] = "XActorsX";
		s1 [4] = "XRolesX";
		principalSelectionTabPanel.setPanelLabels(s1);
	} catch(PropertyVetoException e) {}

	try {
		principalSelectionTabPanel.setCurrentPanelNdx(3);
	} catch(PropertyVetoException e) {}
	principalSelectionTabPanel.setBounds(0,0,368,300);
	add(principalSelectionTabPanel, new GridBagConstraintsD(0, 0, 2, 1, 1.4, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	groupSelectionTab.setLayout(new BorderLayout(0,0));
	groupSelectionTab.setVisible(false);
	groupSelectionTab.add("Center",findGroupPanel);
	findGroupPanel.setBounds(0,0,323,230);
	groupSelectionTab.setBounds(12,33,344,256);
	try {
		userSelectionTab.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	userSelectionTab.setLayout(new BorderLayout(0,0));
	userSelectionTab.setVisible(false);
	userSelectionTab.add("Center",findUserPanel);
	findUserPanel.setBounds(0,0,323,230);
	userSelectionTab.setBounds(12,33,344,256);
	// User and group tabs are added first, matching the user-then-group order that updateTabPanel
	// uses when it rebuilds the tabs.
	principalSelectionTabPanel.add(userSelectionTab);
	principalSelectionTabPanel.add(groupSelectionTab);
	try {
		groupSelectionTab.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	//The org tab is only shown when the display_org_tab property is set.
	try {
		orgSelectionTab.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	// The org tab is still added below; this flag only matters once updateTabPanel rebuilds the
	// tabs, which localize does at the end of construction.
	orgSelectionTabVisible = DISPLAY_ORG_TAB;
	orgSelectionTab.setLayout(new BorderLayout(0,0));
	orgSelectionTab.setVisible(false);
	orgSelectionTab.add("Center",findOrgPanel);
	findOrgPanel.setBounds(0,0,323,230);
	orgSelectionTab.setBounds(12,33,344,256);
	principalSelectionTabPanel.add(orgSelectionTab);
	try {
		actorSelectionTab.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	actorSelectionTab.setLayout(new BorderLayout(0,0));
	actorSelectionTab.setVisible(false);
	actorSelectionTab.setBounds(12,33,344,256);
	principalSelectionTabPanel.add(actorSelectionTab);
	actorList.setBounds(0,0,323,230);
	actorSelectionTab.add("Center",actorList);
	try {
		roleSelectionTab.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	roleSelectionTab.setLayout(new BorderLayout(0,0));
	roleSelectionTab.setBounds(12,33,344,256);
	principalSelectionTabPanel.add(roleSelectionTab);
	roleList.setBounds(0,0,323,230);
	roleSelectionTab.add("Center",roleList);
	// Four rows, one per button; all buttons start disabled and updateButtonEnable or the add
	// handlers enable them later.
	buttonsPanel.setLayout(new GridLayout(4,1,5,5));
	buttonsPanel.setBounds(368,96,107,107);
	try {
		add(buttonsPanel, new GridBagConstraintsD(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		addButton.setText("XAdd >>X");
		addButton.setBounds(0,0,107,23);
		buttonsPanel.add(addButton);
		addButton.setEnabled(false);
		addAllButton.setText("XAdd All >>X");
		addAllButton.setBounds(0,28,107,23);
		buttonsPanel.add(addAllButton);
		addAllButton.setEnabled(false);
		removeButton.setText("X<< RemoveX");
		removeButton.setBounds(0,56,107,23);
		buttonsPanel.add(removeButton);
		removeButton.setEnabled(false);
		removeAllButton.setText("X<< Remove AllX");
		removeAllButton.setBounds(0,84,107,23);
		buttonsPanel.add(removeAllButton);
		removeAllButton.setEnabled(false);
	} catch(PropertyVetoException e) {}
	try {
		selectedParticipantsPanel.setBevelStyle(BorderPanel.BEVEL_NONE);
	} catch(PropertyVetoException e) {}
	try {
		selectedParticipantsPanel.setLabel("XParticipants:X");
	} catch(PropertyVetoException e) {}
	try {
		selectedParticipantsPanel.setIPadSides(7);
	} catch(PropertyVetoException e) {}
	try {
		selectedParticipantsPanel.setPaddingRight(0);
	} catch(PropertyVetoException e) {}
	try {
		selectedParticipantsPanel.setPaddingBottom(0);
	} catch(PropertyVetoException e1) {}
	try {
		selectedParticipantsPanel.setPaddingTop(0);
	} catch(PropertyVetoException e1) {}
	try {
		selectedParticipantsPanel.setPaddingLeft(0);
	} catch(PropertyVetoException e1) {}
	try {
		selectedParticipantsPanel.setAlignStyle(BorderPanel.ALIGN_LEFT);
	} catch(PropertyVetoException e1) {}
	selectedParticipantsPanel.setLayout(new GridLayout(1,1,0,0));
	selectedParticipantsPanel.setBounds(477,12,269,286);

	// The directory-service flag must be known before the column sizes and headings are set,
	// because both arrays have one or two entries depending on it.
	try {
		setSingleDirectoryServiceFlag();

		selectedParticipantsList.setColumnSizes(getColumnSizes());
		selectedParticipantsList.setHeadings(getColumnNames());
	} catch (PropertyVetoException e) { }

	add(selectedParticipantsPanel, new GridBagConstraintsD(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 2, 2, 3), 0, 0));
	selectedParticipantsPanel.add(selectedParticipantsList);
	selectedParticipantsList.setBounds(0,0,175,125);

	// Captures the thread group of the current context when the bean is created.
	contextGroup = WTContext.getContext().getThreadGroup();
	// localize runs before populateLists and updateButtonEnable because it rebuilds the tabs and
	// sets the tab index fields those checks compare against.
	localize();
	if(listsPopulated == false)
	{
		populateLists();
	}
	updateButtonEnable(principalSelectionTabPanel.getCurrentPanelNdx());
	initializeHelp();
	// Listeners are attached last, after the lists are filled and the buttons set, so construction
	// itself triggers no handler. One SymAction instance serves all buttons and both lists,
	// dispatching by event source.
	SymAction action = new SymAction();
	SymItem item = new SymItem();
	SymPropertyChange change = new SymPropertyChange();
	principalSelectionTabPanel.addCurrentTabListener(change);
	addButton.addActionListener(action);
	addAllButton.addActionListener(action);
	removeButton.addActionListener(action);
	removeAllButton.addActionListener(action);
	actorList.addActionListener(action);
	roleList.addActionListener(action);
	selectedParticipantsList.addActionListener(action);
	selectedParticipantsList.addItemListener(item);
	SymPropertyChange change1 = new SymPropertyChange();
	findUserPanel.addPropertyChangeListener(change1);
	findGroupPanel.addPropertyChangeListener(change1);
  findOrgPanel.addPropertyChangeListener(change1);
}

/**
 * Only the first call is honoured; later calls, including any from outside, are ignored so the
 * GridBagLayout set in the constructor stays in place.
 */
public void setLayout(LayoutManager layout)
{
	if(layoutInitialized)
		return;

	layoutInitialized = true;
	this.layout = layout;
	super.setLayout(layout);
}

/**
 * Clears all the tabs. Does not remove the labels from the tabs.
 */
public void clearAllTabs() {
	if (isGroupSelectionTabVisible()) {
		findGroupPanel.groupList.clear();
	}
	if (isUserSelectionTabVisible()) {
	  findUserPanel.userList.clear();
	}
	if (isOrgSelectionTabVisible()) {
	  findOrgPanel.orgList.clear();
	}
	if (isActorSelectionTabVisible()) {
	  actorList.clear();
	}
	if (isRoleSelectionTabVisible()) {
	  roleList.clear();
	}
}
/**
 * @param label label to appear on the, Selected Participants, tab.
 */
public void setSelectedLabel(String label) {
  try {
  	selectedParticipantsPanel.setLabel(label + ":");
  } catch (PropertyVetoException pve) {}
}
public LayoutManager getLayout()
{
	if(layoutInitialized)
		return layout;
	else
		return null;
}

/**
 * Sets the multipleSelection property for this bean.
 *
 * @param multipleSelection The multipleSelection to set.
 */
public void setMultipleSelection(boolean multipleSelection) {
	this.multipleSelection = multipleSelection;
	setShowSelectedParticipants(multipleSelection);
}

/**
 * Returns true if the multipleSelection property is set for this bean.
 *
 * @return boolean True or False.
 */
public boolean isMultipleSelection() {
	return multipleSelection;
}

/**
 * Set to true if the getSelectedParticipants() method will return WTPrincipalReferences i.e true ; if else the
 * the getSelectedParticipants() method will return WTPrincipal objects i.e. the default state.
 *
 * @param pPrincipalReferences boolean. The default state is false i.e. set to return WTPrincipal objects.
 */
public void setPrincipalReferences(boolean pPrincipalReferences){
	returnPrincipalReferences = pPrincipalReferences;
}

/**
 * Shows or hides the selected participants list and the add/remove buttons.
 *
 * @param show boolean. Show selected participants if true. Default is false.
 */
public void setShowSelectedParticipants(boolean show) {
	this.showSelectedParticipants = show;
	if(!this.showSelectedParticipants) {
		this.buttonsPanel.setVisible(false);
		this.selectedParticipantsPanel.setVisible(false);
	}
	else {
		if(!multipleSelection) {
			this.buttonsPanel.setVisible(true);
			this.buttonsPanel.remove(addAllButton);
			this.buttonsPanel.remove(removeAllButton);
			this.selectedParticipantsPanel.setVisible(true);
			Dimension dim = this.selectedParticipantsList.getSize();
			// The null layout keeps the explicit size set just below instead of the GridLayout
			// filling the whole panel.
			this.selectedParticipantsPanel.setLayout(null);
			dim.setSize((selectedParticipantsPanel.getSize().width -15),65); // -15 for the scrollbar
			this.selectedParticipantsList.setSize(dim);
		}
		else
		{
			this.buttonsPanel.setVisible(true);
			this.selectedParticipantsPanel.setVisible(true);
		}

	}
}

public void setDeletedPrincipalsVisible(boolean visible){
	this.deletedPrincipalsVisible = visible;
}

public boolean isDeletedPrincipalsVisible(){
	return this.deletedPrincipalsVisible;
}


public void setGroupSelectionTabVisible(boolean groupSelectionTabVisible) {
	this.groupSelectionTabVisible = groupSelectionTabVisible;
	updateTabPanel();
}

public boolean isGroupSelectionTabVisible() {
	return this.groupSelectionTabVisible;
}

public void setUserSelectionTabVisible(boolean userSelectionTabVisible) {
	this.userSelectionTabVisible = userSelectionTabVisible;
	updateTabPanel();
}

public boolean isUserSelectionTabVisible() {
	return this.userSelectionTabVisible;
}

public void setOrgSelectionTabVisible(boolean orgSelectionTabVisible) {
	this.orgSelectionTabVisible = orgSelectionTabVisible;
	updateTabPanel();
}

public boolean isOrgSelectionTabVisible() {
	return this.orgSelectionTabVisible;
}

public void setActorSelectionTabVisible(boolean actorSelectionTabVisible) {
	this.actorSelectionTabVisible = actorSelectionTabVisible;
	updateTabPanel();
}

public boolean isActorSelectionTabVisible() {
	return this.actorSelectionTabVisible;
}

public void setRoleSelectionTabVisible(boolean roleSelectionTabVisible) {
	this.roleSelectionTabVisible = roleSelectionTabVisible;
	updateTabPanel();
}

public boolean isRoleSelectionTabVisible() {
	return this.roleSelectionTabVisible;
}

/**
 * Sets the containerRef on this bean and on the Organizations, Groups and Users tabs.
 *
 * @param containerRef The containerRef to set.
 */
public void setContainerRef(WTContainerRef containerRef) throws WTException {
	this.containerRef = containerRef;

	findGroupPanel.setContainerRef(containerRef);
	findOrgPanel.setContainerRef(containerRef);
  findUserPanel.setContainerRef(containerRef);
  updateButtonEnable(principalSelectionTabPanel.getCurrentPanelNdx());
}

/**
 * Returns the containerRef.
 *
 * @return WTContainerRef The containerRef.
 */
public WTContainerRef getContainerRef() {
	return containerRef;
}

/**
 * In single mode without a visible list, the result comes from the current tab: a Vector with the
 * one selected object, or null if that tab has no selection; if the current tab matches none of
 * the five, an empty Vector is returned. Otherwise every row of the selected list is returned in
 * row order, converted per returnPrincipalReferences.
 */
public Vector getSelectedParticipants() {
	Vector participants = new Vector();

	if(!multipleSelection && !showSelectedParticipants)
	{
		// retrieve the selected principal
        if ( principalSelectionTabPanel.getTabPanel( principalSelectionTabPanel.getCurrentPanelNdx() ) == groupSelectionTab ) {
			// for the group browsing tab, only return the selected group
            WTGroup selectedGroup = findGroupPanel.getSelectedGroup();
            if ( selectedGroup == null ) {
            	return null;
            } else {
                participants.addElement( selectedGroup );
            }
        } else if ( principalSelectionTabPanel.getTabPanel( principalSelectionTabPanel.getCurrentPanelNdx() ) == userSelectionTab ) {
            WTUser selectedUser = findUserPanel.getSelectedUser();
            if ( selectedUser == null ) {
            	return null;
            } else {
                participants.addElement( selectedUser );
            }
        } else if ( principalSelectionTabPanel.getTabPanel( principalSelectionTabPanel.getCurrentPanelNdx() ) == orgSelectionTab ) {
            WTOrganization selectedOrg = findOrgPanel.getSelectedOrg();
            if ( selectedOrg == null ) {
            	return null;
            } else {
                participants.addElement( selectedOrg );
            }
        } else if ( principalSelectionTabPanel.getTabPanel( principalSelectionTabPanel.getCurrentPanelNdx() ) == actorSelectionTab ) {
            // Actor and role list items are display strings, so the object is looked up in
            // objectHolder under that text.
            if ( actorList.getSelectedItem() == null ) {
            	return null;
            } else {
                participants.addElement( objectHolder.get( actorList.getSelectedItem() ) );
            }
        } else if ( principalSelectionTabPanel.getTabPanel( principalSelectionTabPanel.getCurrentPanelNdx() ) == roleSelectionTab ) {
            if ( roleList.getSelectedItem() == null ) {
            	return null;
            } else {
                participants.addElement( objectHolder.get( roleList.getSelectedItem() ) );
            }
        }
	} else {
		// Objects other than WTPrincipal or WTPrincipalReference, such as roles, pass through
		// unchanged in both branches.
		int numberOfParticipants = selectedParticipantsList.getNumberOfRows();
		Object object = null;
        if ( returnPrincipalReferences ) {
            for ( int i = 0; i < numberOfParticipants; i++ ) {
                object = (Object) selectedParticipantsList.getWTCell(i).getObject();
                if ( object instanceof WTPrincipal) {
					try {
						WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference( (WTPrincipal) object);
						participants.addElement(principalRef);
					} catch (WTException e){
						// A failure to build a reference is rethrown unchecked, so the caller gets
						// a runtime exception instead of a partial Vector.
						throw new WTRuntimeException(e);
					}
				} else  {
                    participants.addElement( object );
                }
            }
		} else {
            for (int i=0; i<numberOfParticipants; i++) {
                object = (Object) selectedParticipantsList.getWTCell(i).getObject();
                if ( object instanceof WTPrincipalReference ) {
                    participants.addElement( ((WTPrincipalReference)object).getObject() );
                } else {
                    participants.addElement(object);
                }
            }
		}
		participants.elements();
	}

	return participants;
}


/**
 * Created on first call; if initHelpSystem fails, the exception is printed and null is returned.
 */
public HelpSystem getHelpSystem() {
  if ( helpSystem == null ) {
	  initHelpSystem();
  }
  return helpSystem;
}

public HelpContext getHelpContext() {
	return helpContext;
}

/**
 * The listener is registered with this bean's help context and with the group, user and org find
 * panels; removeHelpListener touches only this bean's help context.
 */
public synchronized void addHelpListener( PropertyChangeListener listener ) {
  if ( helpContext == null ) {
    initializeHelp();
  }
  helpContext.addPropertyChangeListener( listener );
  findGroupPanel.addHelpListener( listener );
  findUserPanel.addHelpListener( listener );
  findOrgPanel.addHelpListener( listener );
}

public synchronized void removeHelpListener( PropertyChangeListener listener ) {
  if ( helpContext != null ) {
    helpContext.removePropertyChangeListener( listener );
  }
}

/**
 * Listeners added here receive the PRINCIPAL_SELECTED events sent by firePropertyChangeEvent;
 * duplicates are stored twice.
 */
public synchronized void addPropertyChangeListener( PropertyChangeListener listener ) {
  if ( propertyChangeListeners == null ) {
    propertyChangeListeners = new Vector();
  }
  propertyChangeListeners.addElement( listener );
}

public synchronized void removePropertyChangeListener( PropertyChangeListener listener ) {
  if ( propertyChangeListeners == null ) {
    return;
  }
  propertyChangeListeners.removeElement( listener );
  if ( propertyChangeListeners.isEmpty() ) {
    propertyChangeListeners = null;
  }
}

/**
 * Replaces the role list: the old items' keys are first removed from objectHolder so that the new
 * strings, which map to themselves, are stored; otherwise addToObjectHolder would keep the old
 * objects under equal keys.
 */
public void populateRoles( String[] roles ) {
	String[] items = this.roleList.getItems();
	for ( int i=0; i<items.length; i++ ) {
		this.objectHolder.remove( items[i] );
	}
	this.roleList.removeAll();

	for ( int i=0; i<roles.length; i++ ) {
		this.addToObjectHolder( roles[i], roles[i] );
		this.roleList.addItem( roles[i] );
	}
}

/**
 * The name is the first-column text and the object is kept in the row; because the objectHolder
 * entry is only stored if the key is new, an earlier object with the same name stays in the map.
 */
public void setSelectedParticipant( String participantName, Object selectedParticipant ) {
	addToSelectedParticipantsList( participantName, selectedParticipant );
	addToObjectHolder( participantName, selectedParticipant );
}

/**
 * Builds the display name the same way the add paths do: "name (full name)" for users, the plain
 * name for groups, the display text for roles and actor roles, and toString otherwise. An
 * inaccessible reference is shown with the secured-information text, which also turns off Remove
 * All for good.
 */
public void setSelectedParticipant( Object selectedParticipant ) {
	String participantName;
	if ( selectedParticipant instanceof WTPrincipalReference ) {
		WTPrincipalReference principal = (WTPrincipalReference) selectedParticipant;
		try {
		  if ( principal.isAccessible() ) {
			// Users are recognized by the class name stored in the reference key, so no principal
			// has to be fetched just to pick the name format.
			if ( principal.getKey().getClassname().equals( wt.org.WTUser.class.getName()) ) {
				participantName = principal.getName() + " (" + principal.getFullName() + ")";
			} else {
				participantName = principal.getName();
			}
		  } else {
			participantName = securedInfoKey;
			allowRemoveAll = false;
		}
	} catch ( WTException ex ) {
		participantName = selectedParticipant.toString();
	}
	} else if ( selectedParticipant instanceof WTUser ) {
	    WTUser currentUser = (WTUser) selectedParticipant;
		participantName = currentUser.getName() + " (" + currentUser.getFullName() + ")";
    } else if ( selectedParticipant instanceof WTGroup ) {
		WTGroup currentGroup = (WTGroup) selectedParticipant;
		participantName = currentGroup.getName();
	} else if ( selectedParticipant instanceof wt.project.Role ) {
		Role role = (Role) selectedParticipant;
        participantName = role.getDisplay();
    } else if ( selectedParticipant instanceof wt.project.ActorRole ) {
		ActorRole actorRole = (ActorRole) selectedParticipant;
		participantName = actorRole.getDisplay();
	} else {
		participantName = selectedParticipant.toString();
	}
	setSelectedParticipant( participantName, selectedParticipant );
}

/** Clear the selected participant list and the user search results. */
public void clearSelectedParticipants() {
	selectedParticipantsList.clear();
	removeButton.setEnabled( false );
	removeAllButton.setEnabled( false );
	addButton.setEnabled( false );
	addAllButton.setEnabled( false );
    findUserPanel.userList.clear();
}

/**
 * viewMode = true, only the selected participants will be displayed,
 * the selection panel and the buttons are removed. Used the component in a View-Mode.
 */
public void setViewMode(boolean viewMode) {
	if(viewMode) {
		remove(principalSelectionTabPanel);
		remove(buttonsPanel);
	}
	else {
		add(principalSelectionTabPanel, new GridBagConstraintsD(0, 0, 2, 1, 1.4, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(buttonsPanel, new GridBagConstraintsD(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
}

/**
 * Every tab is removed and the visible ones re-added in user, group, org, actor, role order, each
 * index field taking the value addTabPanel returns. For example, with the user tab hidden,
 * userTabIndex becomes -1 and the group tab is the first one added.
 */
private void updateTabPanel() {
	principalSelectionTabPanel.removeAllTabPanels();
	if (userSelectionTabVisible) {
		userTabIndex = principalSelectionTabPanel.addTabPanel(userSelectionTabLabel, true, userSelectionTab);
		userSelectionTab.setVisible(true);
	} else {
		userTabIndex = -1;
	}
	if (groupSelectionTabVisible) {
		groupTabIndex = principalSelectionTabPanel.addTabPanel(groupSelectionTabLabel, true, groupSelectionTab);
		groupSelectionTab.setVisible(true);
	} else {
		groupTabIndex = -1;
	}
	if (orgSelectionTabVisible) {
		orgTabIndex = principalSelectionTabPanel.addTabPanel(orgSelectionTabLabel, true, orgSelectionTab);
		orgSelectionTab.setVisible(true);
	} else {
		orgTabIndex = -1;
	}
	if (actorSelectionTabVisible) {
		actorTabIndex = principalSelectionTabPanel.addTabPanel(actorSelectionTabLabel, true, actorSelectionTab);
		actorSelectionTab.setVisible(true);
	} else {
		actorTabIndex = -1;
	}
	if (roleSelectionTabVisible) {
		roleTabIndex = principalSelectionTabPanel.addTabPanel(roleSelectionTabLabel, true, roleSelectionTab);
		roleSelectionTab.setVisible(true);
	} else {
		roleTabIndex = -1;
	}
	// Tab indexes may have shifted, so the add buttons are recomputed for whichever tab is now
	// current.
	updateButtonEnable(principalSelectionTabPanel.getCurrentPanelNdx());
}

/**
 * Child font updates are best effort: any exception stops the remaining child updates, but the
 * panel's own font is still set.
 */
public void setFont(Font font) {
  try {
  	addButton.setFont(font);
  	addAllButton.setFont(font);
  	removeButton.setFont(font);
  	removeAllButton.setFont(font);
  	selectedParticipantsPanel.setFont(font);
  	selectedParticipantsList.setFont(font);
  	selectedParticipantsList.setHeadingFont(font);
  	selectedParticipantsList.setCellFont(font);
  	principalSelectionTabPanel.setFont(font);
  	groupSelectionTab.setFont(font);
  	userSelectionTab.setFont(font);
    orgSelectionTab.setFont(font);
    actorSelectionTab.setFont(font);
    roleSelectionTab.setFont(font);
  } catch (Exception e) {}
  super.setFont(font);
}

/**
 * Labels, button texts and headings come from the bundle for the context locale; updateTabPanel
 * then rebuilds the tabs so the new labels show. Any exception stops the remaining steps and shows
 * a modal MessageDialog with its message.
 */
private void localize() {
  try {
  	Locale locale = WTContext.getContext().getLocale();
  	ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
    crossLocaleFont = FontUtility.getCrossLocaleFont(getFont(), locale);
  	groupSelectionTabLabel = bundle.getString("35");
  	userSelectionTabLabel = bundle.getString("36");
	orgSelectionTabLabel = bundle.getString("68");
	actorSelectionTabLabel = bundle.getString("37");
	roleSelectionTabLabel = bundle.getString("38");
    try {
  	  addButton.setText(bundle.getString("42"));
  	  addAllButton.setText(bundle.getString("43"));
  	  removeButton.setText(bundle.getString("44"));
  	  removeAllButton.setText(bundle.getString("45"));
  	} catch (PropertyVetoException pve) {}

  	selectedParticipantsPanel.setLabel(bundle.getString("46"));
    try {
  		selectedParticipantsList.setHeadings(getColumnNamesLocalized(bundle));
  	} catch (PropertyVetoException pve) {}
  	updateTabPanel();
			setFont(crossLocaleFont);
      // The secured-information text is localized last; until this line runs, securedInfoKey is
      // null and no row matches it.
      WTMessage message = new WTMessage( "wt.access.accessResource", accessResource.SECURED_INFORMATION, null );
      securedInfoKey = message.getLocalizedMessage(locale);
	} catch (Exception e) {
		MessageDialog d = new MessageDialog((java.awt.Frame)this.getParent(),true,e.getLocalizedMessage());
		d.setVisible(true);
	}
}

/**
 * A row is removable unless its first-column text is the secured-information text; for example, a
 * row added for an inaccessible reference returns false.
 */
private boolean allowRemove( int row ) {
	Object object = selectedParticipantsList.getCellText(row,0);
	if ( object.equals(securedInfoKey) ) {
		return false;
	} 
    return true;
}

/**
 * Each actor role is stored in objectHolder under its display text, and the list shows that text;
 * the first item is selected when the list is not empty.
 */
private synchronized void populateActorList() throws Exception {
	ActorRole[] roles = ActorRole.getActorRoleSet();
	for (int i = 0; i < roles.length; i++) {
      addToObjectHolder( roles[i].getDisplay(), roles[i] );
      actorList.addItem( roles[i].getDisplay() );
    }
    if ( actorList.getItemCount() > 0 ) {
      this.actorList.select( 0 );
    }
}

/**
 * Same scheme as populateActorList, using Role.getRoleSet.
 */
private synchronized void populateRoleList() throws Exception {
    Role[] roles = Role.getRoleSet();

    for ( int i = 0; i < roles.length; i++ ) {
        this.addToObjectHolder( roles[i].getDisplay(), roles[i] );
        roleList.addItem( roles[i].getDisplay() );
    }
    if ( roleList.getItemCount() > 0 ) {
      this.roleList.select( 0 );
    }
}

/**
 * First writer wins: a key already present keeps its object, so two entries with the same display
 * text resolve to the earlier one.
 */
private void addToObjectHolder( String key, Object object ) {
	if ( !objectHolder.containsKey( key ) ) { 
		objectHolder.put( key, object ); 
	}
}

/**
 * Runs when the current tab changes; the add buttons are enabled first, then updateButtonEnable
 * disables them again if the new tab has nothing to add.
 */
private void principalSelectionTabPanel_propertyChange( PropertyChangeEvent event )
{
    if(!disableAddButton) {
	    this.addButton.setEnabled( true );
	    this.addAllButton.setEnabled( true );
		}
	
	updateButtonEnable(principalSelectionTabPanel.getCurrentPanelNdx());
}

/**
 * The index is compared with each tab index field in turn; an index matching none of them leaves
 * the buttons as they are. For each tab, the buttons are enabled only when its list has at least
 * one entry and adding is not disabled, and disabled whenever the list is empty.
 */
private void updateButtonEnable(int index)
{
    boolean enableAdds;
    if (index ==groupTabIndex)
    {
        enableAdds = (findGroupPanel.getGroupCount() > 0);
        if (enableAdds)
        {
        		if(!disableAddButton) {
		          addButton.setEnabled(enableAdds);
		          addAllButton.setEnabled(enableAdds);
	          }
        }
        else
        {
          addButton.setEnabled(enableAdds);
          addAllButton.setEnabled(enableAdds);
        }
    }
    else if (index ==userTabIndex)
    {
        enableAdds = (findUserPanel.getUserCount() > 0);
        if (enableAdds)
        {
      		if(!disableAddButton) {
	        	addButton.setEnabled(enableAdds);
	          addAllButton.setEnabled(enableAdds);
	         }
        }
        else
        {
          addButton.setEnabled(enableAdds);
          addAllButton.setEnabled(enableAdds);
        }
    }
    else if (index ==orgTabIndex)
    {
        enableAdds = (findOrgPanel.getOrgCount() > 0);
        if (enableAdds)
        {
        		if(!disableAddButton) {
		          addButton.setEnabled(enableAdds);
		          addAllButton.setEnabled(enableAdds);
	    	    }
        }
        else
        {
  		addButton.setEnabled(enableAdds);
				addAllButton.setEnabled(enableAdds);
        }
    }
    else if (index ==actorTabIndex)
    {
        enableAdds = (actorList.getItemCount() > 0);
        if (enableAdds)
        {
      	if(!disableAddButton) {
	      addButton.setEnabled(enableAdds);
	      addAllButton.setEnabled(enableAdds);
	      }
        }
        else
        {
		  addButton.setEnabled(enableAdds);
		  addAllButton.setEnabled(enableAdds);
        }
    }
    else if (index ==roleTabIndex)
    {
        enableAdds = (roleList.getItemCount() > 0);
        if (enableAdds)
        {
        		if(!disableAddButton) {
		          addButton.setEnabled(enableAdds);
		          addAllButton.setEnabled(enableAdds);
		        }
        }
        else
        {
  				addButton.setEnabled(enableAdds);
				addAllButton.setEnabled(enableAdds);
        }
    }
}

/**
 * Adds the one selected item of the current tab; actor and role items are display strings resolved
 * through objectHolder. Afterwards row 0 is selected and the remove buttons are set from
 * allowRemove(0), allowRemoveAll and disableRemoveButton.
 */
private void addButton_ActionPerformed(ActionEvent event) {
	int newNdx = principalSelectionTabPanel.getCurrentPanelNdx();
	if (newNdx == userTabIndex) {
		WTUser user = findUserPanel.getSelectedUser();
		if ( user != null ) {
			addToSelectedParticipantsList(user);
		}
	} else if (newNdx == groupTabIndex) {
		WTGroup group = findGroupPanel.getSelectedGroup();
		if ( group != null ) {
			addToSelectedParticipantsList(group);
		}
	} else if (newNdx == orgTabIndex) {
		WTOrganization org = findOrgPanel.getSelectedOrg();
		if ( org != null ) {
			addToSelectedParticipantsList(org);
		}
	} else if (newNdx == roleTabIndex) {
		if ( roleList.getSelectedItem() != null ) {
			addToSelectedParticipantsList(roleList.getSelectedItem());
		}
	} else if (newNdx == actorTabIndex) {
		if ( actorList.getSelectedItem() != null ) {
			addToSelectedParticipantsList(actorList.getSelectedItem());
		}
	}
	// The same follow-up appears in every add and remove handler: select row 0, enable Remove only
	// if row 0 may be removed and removing is not disabled, and enable Remove All only if
	// allowRemoveAll holds and removing is not disabled.
	if (selectedParticipantsList.getNumberOfRows() > 0)
    {
      selectedParticipantsList.selectRow(0);
      if(allowRemove( 0 )) {
      	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
      }
      else {
          removeButton.setEnabled(allowRemove( 0 ));
      }
      if (allowRemoveAll){
      	if(!disableRemoveButton) {
			      removeAllButton.setEnabled(allowRemoveAll);
			    }
      }
      else {
          removeAllButton.setEnabled(allowRemoveAll);
      }
    }
}

/**
 * Adds every entry of the current tab's list, one call per entry, so each still goes through
 * duplicate replacement; the wait cursor covers the loop.
 */
private void addAllButton_ActionPerformed(ActionEvent event) {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	int newNdx = principalSelectionTabPanel.getCurrentPanelNdx();
	if (newNdx == userTabIndex) {
		int count = findUserPanel.getUserCount();
		for (int i=0; i<count; i++) {
			addToSelectedParticipantsList(findUserPanel.getUser(i));
		}
	} else if (newNdx == groupTabIndex) {
		int count = findGroupPanel.getGroupCount();
		for (int i=0; i<count; i++) {
			addToSelectedParticipantsList(findGroupPanel.getGroup(i));
		}
	} else if (newNdx == orgTabIndex) {
		int count = findOrgPanel.getOrgCount();
		for (int i=0; i<count; i++) {
			addToSelectedParticipantsList(findOrgPanel.getOrg(i));
		}
	} else if (newNdx == roleTabIndex) {
		for (int i=0; i<roleList.getItemCount(); i++) {
			addToSelectedParticipantsList(roleList.getItem(i));
		}
	} else if (newNdx == actorTabIndex) {
		for (int i=0; i<actorList.getItemCount(); i++) {
			addToSelectedParticipantsList(actorList.getItem(i));
		}
	}
	if (selectedParticipantsList.getNumberOfRows() > 0) {
	  selectedParticipantsList.selectRow(0);
	  if(allowRemove( 0 )) {
	  	if(!disableRemoveButton){
		    removeButton.setEnabled(allowRemove( 0 ));
		  }
 	  }
      else {
          removeButton.setEnabled(allowRemove( 0 ));
      }
    if (allowRemoveAll){
    	if(!disableRemoveButton){
		  	removeAllButton.setEnabled(allowRemoveAll);
		  }
 	  }
      else {
          removeAllButton.setEnabled(allowRemoveAll);
      }
	}
	setCursor(Cursor.getDefaultCursor());
}

/**
 * Created on first use and then reused for the reference comparisons in
 * addToSelectedParticipantsList.
 */
private synchronized ReferenceDelegateFactory getReferenceDelegateFactory() throws WTException {
	if (referenceDelegateFactory == null) {
      referenceDelegateFactory = new ReferenceDelegateFactory();
    }
	return referenceDelegateFactory;
}

private void addToSelectedParticipantsList( WTGroup group ) {
	addToSelectedParticipantsList( group.getName(), group );
}

/**
 * Users are shown as "name (full name)", for example "jsmith (John Smith)", matching
 * setSelectedParticipant.
 */
private void addToSelectedParticipantsList(WTUser user) {
	addToSelectedParticipantsList( user.getName() + " (" + user.getFullName() + ")", user );
}

/**
 * Used for actor and role items: the display string is the row text and the objectHolder entry
 * under it is the stored object.
 */
private void addToSelectedParticipantsList(String participantName) {
	addToSelectedParticipantsList(participantName, objectHolder.get(participantName));
}

/**
 * In single mode with a visible list the list is cleared, so it holds at most one row. Otherwise
 * the first row holding the same participant is found and removed, and the new row is always
 * appended at the end, so adding an existing participant moves it to the bottom rather than
 * duplicating it.
 */
private void addToSelectedParticipantsList(String participantName, Object participant) {
	int numRows = 0;
	int foundRow = -1;
	String serviceName = "";
	WTPrincipal principal = null;

    if ( !multipleSelection && showSelectedParticipants ){
    	//clean up the list if single mode is being used.
    	selectedParticipantsList.clear();
    } else {
    	numRows = selectedParticipantsList.getNumberOfRows();
	  	for (int i=0; i<numRows; i++){
        try {
            Object rowValue = selectedParticipantsList.getWTCell(i).getObject();
            // Rows match when both objects are federated with the same source, when a reference
            // and a principal denote the same principal in either order, when two persistent
            // objects have equal references, or when strings or enumerated values are equal.
            if ( rowValue instanceof Federated && participant instanceof Federated ) {
                if ( FederationHelper.haveSameSource(rowValue, participant) ) {
                    foundRow = i; break;
                }           
            } else if (rowValue instanceof WTPrincipalReference && participant instanceof WTPrincipal ) {
			    if( WTPrincipalReference.newWTPrincipalReference((WTPrincipal)participant).equals(
				  (WTPrincipalReference)rowValue) ){
				  foundRow = i; break;
				}
			} else if (rowValue instanceof WTPrincipal && participant instanceof WTPrincipalReference ) {
			    if( WTPrincipalReference.newWTPrincipalReference((WTPrincipal)rowValue).equals(
				  (WTPrincipalReference)participant) ){
				  foundRow = i; break;
			    }
		    } else if (rowValue instanceof WTObject && participant instanceof WTObject) {
			    ReferenceDelegateFactory refFactory = getReferenceDelegateFactory();
			    if( refFactory.getDelegate((WTObject)rowValue).getReference((WTObject)rowValue).equals(refFactory.getDelegate((WTObject)participant).getReference((WTObject)participant)) ){
				  foundRow = i; break;
			    }
		    } else if (rowValue instanceof String && participant instanceof String) {
                if( rowValue.equals(participant) ) {
                  foundRow = i; break;
                }
            } else if (rowValue instanceof EnumeratedType && participant instanceof EnumeratedType)  {
			    if ( rowValue.equals( participant ) ) {
                  foundRow = i; break;
			    }
		}
        } catch ( WTException e ) { }
	  }
	  if (foundRow >= 0) {
      selectedParticipantsList.removeRow(foundRow);
      if (selectedParticipantsList.getNumberOfRows() > 0)
      {
        selectedParticipantsList.selectRow(0);
        if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
            if (allowRemoveAll){
            	if(!disableRemoveButton){
			        removeAllButton.setEnabled(allowRemoveAll);
			      }
			    }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
      }
      else
      {
          removeButton.setEnabled(false);
          removeAllButton.setEnabled(false);
      }
	  }
	}
	// The new row goes at index numRows, the current row count, so it always lands after the
	// existing rows.
	numRows = selectedParticipantsList.getNumberOfRows();
	selectedParticipantsList.addWTCellImpl(numRows, 0, new WTCell(selectedParticipantsList, participantName, participant));

	// fill in the directory service column
	try {
		// A reference is resolved to its principal so the directory service can be looked up;
		// non-principal participants such as roles get no service cell.
		if (participant instanceof WTPrincipalReference) {
			principal = ((WTPrincipalReference)participant).getPrincipal();
		} else if (participant instanceof WTPrincipal) {
			principal = (WTPrincipal) participant;
		}

		if (principal != null) {
			// Secured-information rows get an empty service name, so nothing about the hidden
			// principal is looked up or shown.
			if (!participantName.equals(securedInfoKey)) {
				serviceName = OrgServices.getDirectoryServiceName(principal);
				principal.getDn();
				if (principal instanceof WTGroup) {
					WTGroup currentGroup=(WTGroup)principal;
		  		 	if (currentGroup.isInternal() == true) {
						String key = currentGroup.getUniqueDisplayIdentifier();
				 	 	int leftIndex = key.indexOf("(", 0);
						key.substring(leftIndex+1, key.indexOf(")", leftIndex));
					}
				}
			}

			// only add it if we have multiple services.
			if (!isSingleDirectoryService) {
				selectedParticipantsList.addTextCell(numRows, 1, serviceName);
			}
		}
	} catch (WTException ex) {
		// A failed lookup is rethrown unchecked, after the row has already been appended.
		throw new WTRuntimeException(ex);
	}

	if (selectedParticipantsList.getNumberOfRows() > 0 && !disableRemoveButton && allowRemoveAll) {
		// allow the removeall button to be active as long as there are
		// items in the right side list and remove all is allowed.
		removeAllButton.setEnabled( (selectedParticipantsList.getNumberOfRows() > 0));
	}
}

/**
 * With no row selected nothing is removed, but row 0 is still selected and the button state
 * recomputed.
 */
private void removeButton_ActionPerformed(ActionEvent event) {
	if (selectedParticipantsList.getSelectedRow() >= 0)
	{
		selectedParticipantsList.removeRow(selectedParticipantsList.getSelectedRow());
	}
	if (selectedParticipantsList.getNumberOfRows() > 0)
	{
		selectedParticipantsList.selectRow(0);
		if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
          if (allowRemoveAll) {
          	if(!disableRemoveButton){
		    		removeAllButton.setEnabled(allowRemoveAll);
			    }
			   }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
	}
	else
	{
		removeButton.setEnabled(false);
		removeAllButton.setEnabled(false);
	}
}

/**
 * Any state other than ItemEvent.SELECTED, such as a deselection, disables both remove buttons.
 */
private void selectedParticipantsList_itemStateChanged(ItemEvent event) {
    if (event.getStateChange() == ItemEvent.SELECTED)
    {
        int selectedNdx = selectedParticipantsList.getSelectedRow();
        if(allowRemove( selectedNdx )) {
        	if(!disableRemoveButton){
        		removeButton.setEnabled(allowRemove(selectedNdx));
        	}
        }
        else {
          removeButton.setEnabled(allowRemove( selectedNdx ));
        }
        if (allowRemoveAll) {
        	if(!disableRemoveButton){
          	removeAllButton.setEnabled(allowRemoveAll);
          }
        }
        else {
          removeAllButton.setEnabled(allowRemoveAll);
      }
    }
    else
    {
        removeButton.setEnabled(false);
        removeAllButton.setEnabled(false);
    }
}

/**
 * Clears every row, including secured-information rows that Remove would refuse.
 */
private void removeAllButton_ActionPerformed(ActionEvent event) {
	selectedParticipantsList.clear();
	removeButton.setEnabled(false);
	removeAllButton.setEnabled(false);
}

/**
 * Skipped at design time; a failure while filling the lists is printed and the cursor restored,
 * and the lists still count as populated.
 */
private void populateLists() {
  if ( !Beans.isDesignTime() ) {
	  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  try {
	    populateActorList();
	    populateRoleList();
	  } catch (Exception e) {
	    e.printStackTrace();
	  } finally {
	    setCursor(Cursor.getDefaultCursor());
	  }
	  listsPopulated = true;
  }
}

/**
 * In single mode without a visible list, a double-click only fires PRINCIPAL_SELECTED with null
 * values, so the listener must call getSelectedParticipants to learn what was chosen; otherwise
 * the selected user is added to the list as with the Add button.
 */
private void findUserPanel_DblClicked( PropertyChangeEvent event )
{
	if(!multipleSelection && !showSelectedParticipants)
	{
	    firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
	}
    else
     {
      WTUser user = findUserPanel.getSelectedUser();
      if ( user != null ) {
      	addToSelectedParticipantsList(user);
      }
    	if (selectedParticipantsList.getNumberOfRows() > 0)
    	{
      	selectedParticipantsList.selectRow(0);
      	if(allowRemove( 0 )) {
		  			if(!disableRemoveButton){
          		removeButton.setEnabled(allowRemove( 0 ));
          	}
          }
          else {
          		removeButton.setEnabled(allowRemove( 0 ));
          }
      	if (allowRemoveAll) {
      		if(!disableRemoveButton){
          	removeAllButton.setEnabled(allowRemoveAll);
          }
      	}
        else {
            removeAllButton.setEnabled(allowRemoveAll);
      	}
    	}
	}
}

/**
 * Same choice as findUserPanel_DblClicked, for the selected group.
 */
private void findGroupPanel_DblClicked( PropertyChangeEvent event )
{
	if(!multipleSelection && !showSelectedParticipants)
	{
	    firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
	}
    else
     {
        WTGroup group = findGroupPanel.getSelectedGroup();
        if ( group != null ) {
            addToSelectedParticipantsList(group);
        }
        if (selectedParticipantsList.getNumberOfRows() > 0)
        {
            selectedParticipantsList.selectRow(0);
            if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
            if (allowRemoveAll) {
            	if(!disableRemoveButton){
		  		  	removeAllButton.setEnabled(allowRemoveAll);
		  		  }
		  		 }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
        }
	}
}

/**
 * Same choice as findUserPanel_DblClicked, for the selected organization.
 */
private void findOrgPanel_DblClicked( PropertyChangeEvent event )
{
	if(!multipleSelection && !showSelectedParticipants)
	{
	    firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
	}
    else
    {
        WTOrganization org = findOrgPanel.getSelectedOrg();
        if ( org != null ) {
            addToSelectedParticipantsList(org);
        }
        if (selectedParticipantsList.getNumberOfRows() > 0)
        {
      		selectedParticipantsList.selectRow(0);
      		if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
            if (allowRemoveAll) {
            	if(!disableRemoveButton){
		  		  removeAllButton.setEnabled(allowRemoveAll);
		  		  }
		  		 }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
        }
    }
}

/**
 * Reached through the actor list's action event; in list mode the selected display string is added
 * through objectHolder.
 */
private void actorList_DblClicked( ActionEvent event )
{
	if(!multipleSelection && !showSelectedParticipants)
	{
	    firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
	}
    else
    {
        if ( actorList.getSelectedItem() != null ) {
      		addToSelectedParticipantsList(actorList.getSelectedItem());
      	}
        if (selectedParticipantsList.getNumberOfRows() > 0)
        {
      		selectedParticipantsList.selectRow(0);
      		if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
            if (allowRemoveAll) {
            	if(!disableRemoveButton){
		  		  removeAllButton.setEnabled(allowRemoveAll);
		  		 }
		  		 }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
        }
    }
}

/**
 * Same as actorList_DblClicked, for the role list.
 */
private void roleList_DblClicked( ActionEvent event )
{
	if(!multipleSelection && !showSelectedParticipants)
	{
	    firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
	}
    else
     {
        if ( roleList.getSelectedItem() != null ) {
          addToSelectedParticipantsList(roleList.getSelectedItem());
        }
        if (selectedParticipantsList.getNumberOfRows() > 0)
        {
      		selectedParticipantsList.selectRow(0);
      		if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
            if (allowRemoveAll) {
            	if(!disableRemoveButton){
		  		  removeAllButton.setEnabled(allowRemoveAll);
		  		 }
		  		 }
          else {
              removeAllButton.setEnabled(allowRemoveAll);
          }
        }
    }
}

/**
 * An action on the selected list removes the selected row, unless it is a secured-information row
 * or removing is disabled, in which case the method returns without touching the buttons.
 */
private void selectedParticipantsList_actionPerformed(ActionEvent event) {
	int removeNdx = selectedParticipantsList.getSelectedRow();
	if (removeNdx >=0) {
		if(!allowRemove( removeNdx )) {
			return;
		} else {
			if(!disableRemoveButton) selectedParticipantsList.removeRow(removeNdx);
			else return;
		}
	}
	if (selectedParticipantsList.getNumberOfRows() > 0)
	{
		selectedParticipantsList.selectRow(0);
		if(allowRemove( 0 )) {
		 	  	if(!disableRemoveButton){
			      removeButton.setEnabled(allowRemove( 0 ));
			    }
		 	    }
          else {
              removeButton.setEnabled(allowRemove( 0 ));
          }
          if (allowRemoveAll) {
          	if(!disableRemoveButton){
		    	  removeAllButton.setEnabled(allowRemoveAll);
		    	 }
				 	}
          else {
            removeAllButton.setEnabled(allowRemoveAll);
      }
	}
	else
	{
		removeButton.setEnabled(false);
		removeAllButton.setEnabled(false);
	}
}

/**
 * Registers help ids for the actor and role lists, the selected list and the four buttons; a
 * failure is printed and leaves helpContext as it was.
 */
private void initializeHelp() {
	try
	{
		helpContext = new NFHelpContext(this, this.getHelpSystem(), "WfPrincipalSelectionBrowser");
		helpContext.addComponentHelp(actorList, "actorList");
		helpContext.addComponentHelp(roleList, "roleList");
		helpContext.addComponentHelp(selectedParticipantsList, "selectedParticipantsList");
		helpContext.addComponentHelp(addButton, "addButton");
		helpContext.addComponentHelp(addAllButton, "addAllButton");
		helpContext.addComponentHelp(removeButton, "removeButton");
		helpContext.addComponentHelp(removeAllButton, "removeAllButton");
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * Builds the help system from the context's applet context, code base and help bundle, then stores
 * it in the context under "HelpSystem".
 */
private void initHelpSystem() {
  try {
    if ( helpSystem == null ) {
        helpSystem = new NFHelpSystem("beans", WTContext.getContext().getAppletContext(),
                WTContext.getContext().getCodeBase(), "OnlineHelp",
                ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB",WTContext.getContext().getLocale()));
      WTContext.getContext().put("HelpSystem",helpSystem);
    }
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
}


    /**
     * Routes action events by source; each button and list has its own handler, and an unknown
     * source is ignored.
     */
    class SymAction implements ActionListener {
		public void actionPerformed( ActionEvent event ) {
			Object object = event.getSource();
            if ( object == addButton ) {
                addButton_ActionPerformed( event );
            } else if ( object == addAllButton ) {
		        addAllButton_ActionPerformed (event);
            } else if ( object == removeButton ) {
                removeButton_ActionPerformed( event );
            } else if ( object == removeAllButton ) {
                removeAllButton_ActionPerformed( event );
            } else if ( object == actorList ) {
				actorList_DblClicked( event );
			} else if ( object == roleList ) {
				roleList_DblClicked( event );
			} else if ( object == selectedParticipantsList ) {
				selectedParticipantsList_actionPerformed( event );
            }
		}
    }

/**
 * Only item events from the selected list are handled.
 */
class SymItem implements ItemListener {
	public void itemStateChanged(ItemEvent event) {
	  Object object = event.getSource();
		if ( object == selectedParticipantsList ) {
			selectedParticipantsList_itemStateChanged( event );
    }
  }
}

/**
 * Handles tab changes and the find panels' events: a *_LIST_POPULATED event sets the add buttons
 * from the panel's result count, and PRINCIPAL_SELECTED is passed to the matching double-click
 * handler only while adding is not disabled.
 */
class SymPropertyChange implements PropertyChangeListener {
	public void propertyChange (java.beans.PropertyChangeEvent event) {
		Object object = event.getSource();
	  if (object == principalSelectionTabPanel ) {
		  principalSelectionTabPanel_propertyChange( event );
	  } else if (object == findUserPanel ) {
		  if (event.getPropertyName().equals("USER_LIST_POPULATED") ) {
          boolean enableAdds = (findUserPanel.getUserCount() > 0);
          if (enableAdds) {
          	if(!disableAddButton) {
				      addButton.setEnabled(enableAdds);
				      addAllButton.setEnabled(enableAdds);
				     }
          }
          else {
              addButton.setEnabled(enableAdds);
              addAllButton.setEnabled(enableAdds);
          }
		  } else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
        		if(!disableAddButton) findUserPanel_DblClicked(event);
      	}
	  } else if (object == findGroupPanel ) {
		  if (event.getPropertyName().equals("GROUP_LIST_POPULATED") ) {
		      boolean enableAdds = (findGroupPanel.getGroupCount() > 0);
		      if (enableAdds) {
		      	if(!disableAddButton) {
					    addButton.setEnabled(enableAdds);
				      addAllButton.setEnabled(enableAdds);
				     }
		      }
          else {
		  			addButton.setEnabled(enableAdds);
				    addAllButton.setEnabled(enableAdds);
		      }
		  } else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
			  if(!disableAddButton) findGroupPanel_DblClicked(event);
		  }
      } else if (object == findOrgPanel ) {
		  if (event.getPropertyName().equals("ORG_LIST_POPULATED") ) {
              boolean enableAdds = (findOrgPanel.getOrgCount() > 0);
              if (enableAdds) {
                if(!disableAddButton) {
		              addButton.setEnabled(enableAdds);
		              addAllButton.setEnabled(enableAdds);
	               }
              }
              else {
  								addButton.setEnabled(enableAdds);
				          addAllButton.setEnabled(enableAdds);
              }
		  } else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
              if(!disableAddButton) findOrgPanel_DblClicked(event);
		  }
	  }
  }
}

/**
* Fire a property change event
*/
private void firePropertyChangeEvent(String propertyName, Object oldVal, Object newVal) {

  PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(this, propertyName,
    oldVal, newVal);

  if ( propertyChangeListeners != null ) {
    Vector targets;
    synchronized(this) {
      targets = (Vector) propertyChangeListeners.clone();
    }
    for (int i = 0; i < targets.size(); i++) {
      try {
        ((PropertyChangeListener)targets.elementAt(i)).propertyChange(propertyChangeEvent);
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }
  }
}

// standalone test driver
public static void main(String s[]) {
  class DriverFrame extends Frame {
    public DriverFrame() {
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          dispose();
          System.exit(0);
        }
      });
      WfPrincipalSelectionBrowser wfPSB = new WfPrincipalSelectionBrowser();
      String roles[] = {"all", "create"};
      wfPSB.populateRoles(roles);
      wfPSB.setMultipleSelection(true);
      wfPSB.setDeletedPrincipalsVisible(false);
      wfPSB.setSelectedLabel("My selected stuff");
      wfPSB.setMultipleSelection(true);
      wfPSB.setViewMode(true);
      setLayout(new BorderLayout());
      setSize(750,325);
      add(wfPSB);
      wfPSB.addHelpListener(
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            try {
              if (e.getPropertyName().equals("HelpContext.toolDescription")) {
                try {
                  String toolTip = (String)e.getNewValue();
                  System.out.println("new value = "+toolTip);
                } catch (Exception ee) {
                  ee.printStackTrace();
                }
              }
            } catch (Exception eee) {

            }
          }
        }
      );
		}
		}
		DriverFrame driver = new DriverFrame();
		driver.show();
}

/**
 * true enables the add and remove buttons only where the matching disable flag is off; false
 * disables all four. The selected list follows the state in both cases.
 */
public void setButtonsState(boolean state) {
  if(state){
  	if(!disableRemoveButton){
  		removeButton.setEnabled(state);
  		removeAllButton.setEnabled(state);
  	}
  }
  else {
    removeButton.setEnabled(state);
    removeAllButton.setEnabled(state);
  }
  if(state){
  	if(!disableAddButton){
    	addButton.setEnabled(state);
	    addAllButton.setEnabled(state);
    }
  }
  else {
    addButton.setEnabled(state);
    addAllButton.setEnabled(state);
  }
  selectedParticipantsList.setEnabled(state);
}

/**
 * Passed to the user and group find panels only; the org panel does not get it.
 */
public void setSetUpParticipantWorkItem(	WorkItem theWorkItem){
	findUserPanel.workItem = theWorkItem;
	findGroupPanel.workItem = theWorkItem;
}

/**
 * Only stores the flag; buttons already enabled stay enabled until the next state update, which
 * then keeps them off.
 */
public void disableAddButtons(boolean state) {

	disableAddButton = state;

}

/**
 * Only stores the flag; it also blocks row removal through the selected list's action event.
 */
public void disableRemoveButtons(boolean state) {

	disableRemoveButton = state;

}

/**
 * Passed to the user and group find panels only.
 */
public void setSetUpParticipantRole(wt.project.Role role){
	findUserPanel.selectedRole = role;
	findGroupPanel.selectedRole = role;
}

/**
 * True only when exactly one service name comes back; null, zero or several names, or a
 * WTException, leave the flag false, which gives the two-column layout.
 */
private void setSingleDirectoryServiceFlag() {
	try {
		String[] names = OrganizationServicesHelper.manager.getDirectoryServiceNames();

		if (names != null && names.length == 1) {
			isSingleDirectoryService = true;
		}
	} catch (WTException ex) {
		System.out.println("Unable to find directory services..");
		ex.printStackTrace();
	} finally {
		System.out.println("isSingleDirectoryService = " + isSingleDirectoryService);
	}
}

/**
 * Placeholder headings set in the constructor; localize replaces them with bundle text using the
 * same column count.
 */
private String[] getColumnNames() {
	int colCount = (!isSingleDirectoryService) ? 2 :1;

	String[] columnNames = new String[colCount];
	columnNames[0] = "XParticipantX";
	// only add it if we have multiple services.
	if (!isSingleDirectoryService) columnNames[1] = "XServiceX";

	return columnNames;
}

/**
 * Two columns get "225" and "450"; a single-service setup gets one column of "400".
 */
private String[] getColumnSizes() {
	int colCount = (!isSingleDirectoryService) ? 2 :1;

	String[] values = new String[colCount];
	if (!isSingleDirectoryService) {
		values[0] = "225";
		values[1] = "450";
	} else {
		values[0] = "400";
	}

	return values;
}

/**
 * Same count rule as getColumnNames: with several services both headings are read from the bundle,
 * otherwise only the participant heading.
 */
private String[] getColumnNamesLocalized(ResourceBundle bundle) {
	int colCount = (!isSingleDirectoryService) ? 2 :1;

	String[] columnNames = new String[colCount];
	columnNames[0] = bundle.getString("66");
	// only add it if we have multiple services.
	if (!isSingleDirectoryService) columnNames[1] = bundle.getString("96");

	return columnNames;
}
/**
 * These components are created by field initializers, which run before the constructor body, so
 * the constructor can lay them out directly.
 */
BorderPanel selectedParticipantsPanel = new BorderPanel();
WTMultiList selectedParticipantsList = new WTMultiList();
BorderPanel groupSelectionTab = new BorderPanel();
WfFindGroupPanel findGroupPanel = new WfFindGroupPanel();
BorderPanel userSelectionTab = new BorderPanel();
WfFindUserPanel findUserPanel = new WfFindUserPanel();
BorderPanel orgSelectionTab = new BorderPanel();
FindOrgPanel findOrgPanel = new FindOrgPanel();
BorderPanel actorSelectionTab = new BorderPanel();
List actorList = new List(4);
BorderPanel roleSelectionTab = new BorderPanel();
List roleList = new List(4);
Panel buttonsPanel = new Panel();

LabelButton addButton = new LabelButton();
LabelButton addAllButton = new LabelButton();
LabelButton removeButton = new LabelButton();
LabelButton removeAllButton = new LabelButton();
TabPanel principalSelectionTabPanel = new TabPanel();
/**
 * Both flags are set only through disableAddButtons and disableRemoveButtons; when true they keep
 * the matching buttons from being enabled and block double-click adds and list-action removes.
 */
private boolean disableAddButton = false;
private boolean disableRemoveButton = false;
}
