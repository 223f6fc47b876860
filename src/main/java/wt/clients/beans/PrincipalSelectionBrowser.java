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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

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
import wt.inf.team.ContainerTeamHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.project.Role;
import wt.team.WfRoleHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Browse and select principals
 *
 */
public class PrincipalSelectionBrowser extends Panel {

    private static final String RESOURCE_BUNDLE = "wt.clients.beans.BeansRB";

    private String securedInfoKey;

    public static enum PrincipalSelectionType {PRINCIPAL, ALL_EXCEPT_PRINCIPAL};

    //indexes of the tabs in the tab panel, -1 when the tab is hidden
    private int groupTabIndex = 0;
    private int userTabIndex = 1;
    private int orgTabIndex = 2;
    private int actorTabIndex = 3;
    private int roleTabIndex = 4;

    private boolean groupSelectionTabVisible = true;
    private boolean userSelectionTabVisible = true;
    private boolean orgSelectionTabVisible = true;
    private boolean actorSelectionTabVisible = true;
    private boolean roleSelectionTabVisible = true;
    private static final boolean DISPLAY_ORG_TAB;

    private boolean layoutInitialized = false;

    private LayoutManager layout = null;

    private boolean multipleSelection = true;

    private boolean showSelectedParticipants = false;

    private boolean allowRemoveAll = true;

    // Flag to control if the principal reference instances or actual
    // WTPrincipal instances are returned in the Vector from the
    // getSelectedParticipants method.
    // Default behavior is to return WTPrincipal instances.
    private boolean returnPrincipalReferences = false;

    // This flag controls whether the radio buttons for choose what kind
    // of selection (in relation to the list of selected participants) that
    // is being returned to the application.  False means the radio
    // buttons are not displayed at all.
    private boolean allowPrincipalSelectionType = false;

    // Flag to enable/disable the ability to remove selected principals
    // from the list of selected participants.
    // If it's true, the user can remove selected principals.  False means
    // the user cannot remove any of the selected principals.
    private boolean viewOnlyMode = false;

    private String selectedPrincipalTypeTitle = null;

    private boolean deletedPrincipalsVisible= false;
    
    private String groupSelectionTabLabel = "XGroupsX";
    private String userSelectionTabLabel = "XUsersX";
    private String orgSelectionTabLabel = "XOrganizationsX";
    private String actorSelectionTabLabel = "XActorsX";
    private String roleSelectionTabLabel = "XRolesX";

    private Hashtable objectHolder = new Hashtable();

    private WTContainerRef containerRef = null;

    private ThreadGroup contextGroup = null;

    private boolean listsPopulated = false;

    HelpSystem helpSystem = null;
    HelpContext helpContext = null;

    private Vector propertyChangeListeners = null;

    private ReferenceDelegateFactory referenceDelegateFactory;
    
    private Font crossLocaleFont = null;

    static {
        try {
            // The property is read once per class load. Any failure makes the class unusable,
            // because ExceptionInInitializerError is thrown.
            DISPLAY_ORG_TAB = WTProperties.getLocalProperties().getProperty("wt.clients.teamTemplate.display_org_tab", true);
        }
        catch (Throwable e) {
            System.err.println("Error initializing " + PrincipalSelectionBrowser.class.getName());
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     *
     * Default constructor
     *
     */
    public PrincipalSelectionBrowser() {
        //{{INIT_CONTROLS
        setLayout( new GridBagLayout() );
        setSize(750,300);
        setBackground( Color.lightGray );
        try	{
            ((TabPanel) principalSelectionTabPanel).setPanelLabels(new String[] {"XGroupsX", "XUsersX", "XOrganizationsX", "XActorsX", "XRolesX"});
        }
        catch (PropertyVetoException e)	{
        }
        try	{
            ((TabPanel) principalSelectionTabPanel).setCurrentPanelNdx(3);
        }
        catch (PropertyVetoException e)	{
        }
        principalSelectionTabPanel.setBounds(0,0,368,300);
        // The tab panel takes two grid columns and grows with the window. The buttons sit in
        // column 2 at their preferred size, and the selection list fills column 3.
        add( principalSelectionTabPanel, new GridBagConstraintsD( 0, 0, 2, 1, 1.4, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        try	{
            ((BorderPanel) groupSelectionTab).setBevelStyle(BorderPanel.BEVEL_NONE);
        }
        catch (PropertyVetoException e) {
        }
        groupSelectionTab.setLayout( new BorderLayout(0,0) );
        groupSelectionTab.setVisible( false );
        groupSelectionTab.add( "Center", findGroupPanel );
        findGroupPanel.setBounds(0,0,323,230);
        groupSelectionTab.setBounds(12,33,344,256);
        principalSelectionTabPanel.add( groupSelectionTab );
        try	{
            ((BorderPanel) userSelectionTab).setBevelStyle(BorderPanel.BEVEL_NONE);
        }
        catch (PropertyVetoException e) {
        }
        userSelectionTab.setLayout( new BorderLayout(0,0) );
        userSelectionTab.setVisible( false );
        userSelectionTab.add( "Center", findUserPanel );
        findUserPanel.setBounds(0,0,323,230);
        userSelectionTab.setBounds(12,33,344,256);
        principalSelectionTabPanel.add( userSelectionTab );
        try	{
            ((BorderPanel) orgSelectionTab).setBevelStyle(BorderPanel.BEVEL_NONE);
        }
        catch (PropertyVetoException e) {
        }
        // The organization tab's visibility comes from the "display_org_tab" local property, which
        // defaults to true. It can still be changed later through setOrgSelectionTabVisible.
        orgSelectionTabVisible = DISPLAY_ORG_TAB;
        orgSelectionTab.setLayout( new BorderLayout(0,0) );
        orgSelectionTab.setVisible( false );
        orgSelectionTab.add( "Center", findOrgPanel );
        findOrgPanel.setBounds(0,0,323,230);
        orgSelectionTab.setBounds(12,33,344,256);
        principalSelectionTabPanel.add( orgSelectionTab );
        try	{
            ((BorderPanel) actorSelectionTab).setBevelStyle(BorderPanel.BEVEL_NONE);
        }
        catch (PropertyVetoException e)	{
        }
        actorSelectionTab.setLayout( new BorderLayout(0,0) );
        actorSelectionTab.setVisible( false );
        actorSelectionTab.setBounds(12,33,344,256);
        principalSelectionTabPanel.add( actorSelectionTab );
        actorList.setBounds(0,0,323,230);
        actorSelectionTab.add( "Center", actorList );
        try	{
            ((BorderPanel) roleSelectionTab).setBevelStyle(BorderPanel.BEVEL_NONE);
        }
        catch (PropertyVetoException e)	{
        }
        roleSelectionTab.setLayout( new BorderLayout(0,0) );
        roleSelectionTab.setBounds(12,33,344,256);
        principalSelectionTabPanel.add( roleSelectionTab );
        roleList.setBounds(0,0,323,230);
        roleSelectionTab.add( "Center", roleList );
        buttonsPanel.setLayout( new GridLayout( 4, 1, 5, 5 ) );
        buttonsPanel.setBounds(368,96,107,107);
        try	{
            add( buttonsPanel, new GridBagConstraintsD( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            addButton.setText("XAdd >>X");
            addButton.setBounds(0,0,107,23);
            buttonsPanel.add( addButton );
            addButton.setEnabled( false );
            addAllButton.setText("XAdd All >>X");
            addAllButton.setBounds(0,28,107,23);
            buttonsPanel.add( addAllButton );
            addAllButton.setEnabled( false );
            removeButton.setText("X<< RemoveX");
            removeButton.setBounds(0,56,107,23);
            buttonsPanel.add( removeButton );
            removeButton.setEnabled( false );
            removeAllButton.setText("X<< Remove AllX");
            removeAllButton.setBounds(0,84,107,23);
            buttonsPanel.add( removeAllButton );
            removeAllButton.setEnabled( false );
        }
        catch (PropertyVetoException e)	{
        }
        try	{
            ((BorderPanel) selectedParticipantsPanel).setBevelStyle(BorderPanel.BEVEL_NONE);
            ((BorderPanel) selectedParticipantsPanel).setLabel("XParticipants:X");
            ((BorderPanel) selectedParticipantsPanel).setIPadSides(7);
            ((BorderPanel) selectedParticipantsPanel).setPaddingRight(0);
            ((BorderPanel) selectedParticipantsPanel).setPaddingBottom(0);
            ((BorderPanel) selectedParticipantsPanel).setPaddingTop(0);
            ((BorderPanel) selectedParticipantsPanel).setPaddingLeft(0);
            ((BorderPanel) selectedParticipantsPanel).setAlignStyle(BorderPanel.ALIGN_LEFT);
        }
        catch (PropertyVetoException e) {
        }
        selectedParticipantsPanel.setLayout( new GridLayout( 1, 1, 0, 0) );
        selectedParticipantsPanel.setBounds(477,12,269,286);
        try	{
            // The sizes are given as strings, one for each of the three columns: participant,
            // qualifier, service.
            String[] columnSizes = new String[3];
            columnSizes[0] = "150";
            columnSizes[1] = "200";
            columnSizes[2] = "600";
            selectedParticipantsList.setColumnSizes(columnSizes);
        }
        catch (PropertyVetoException e)	{
        }
        try	{
            String[] headings = new String[3];
            headings[0] = "XParticipantX";
	    headings[1] = "XQualifierX";
	    headings[2] = "XServiceX";
            selectedParticipantsList.setHeadings(headings);
        }
        catch (PropertyVetoException e)	{
        }
        // Build the panel to hold the selectedParticipantsList
        selectionPanel.setLayout( new GridLayout( 1, 1, 0, 0) );
        selectionPanel.setBounds(477,12,269,286);
        add( selectionPanel, new GridBagConstraintsD( 3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 12, 2, 2, 3 ), 0, 0 ) );
        selectedParticipantsPanel.add( selectedParticipantsList );
        selectedParticipantsList.setBounds(0,0,175,125);
        selectionPanel.add( selectedParticipantsPanel );
        
        // Instantiate a panel to hold the choice for allowing the caller
        // to decide for that what "type" of selection that they'd like
        // the panel to return; a principal or all but principal selections
        try {
            ((BorderPanel) principalSelectionTypePanel).setBevelStyle(BorderPanel.BEVEL_NONE);
            ((BorderPanel) principalSelectionTypePanel).setLabel("XApplyToType:X");
            ((BorderPanel) principalSelectionTypePanel).setIPadSides(25);
            ((BorderPanel) principalSelectionTypePanel).setPaddingRight(0);
            ((BorderPanel) principalSelectionTypePanel).setPaddingBottom(0);
            ((BorderPanel) principalSelectionTypePanel).setPaddingTop(15);
            ((BorderPanel) principalSelectionTypePanel).setPaddingLeft(0);
            ((BorderPanel) principalSelectionTypePanel).setAlignStyle(BorderPanel.ALIGN_LEFT);
        }
        catch (PropertyVetoException e) {
        }
        principalSelectionTypePanel.setLayout( new BorderLayout() );
        
        Panel dummy = new Panel();
        dummy.setLayout( new BorderLayout() );
        dummy.add(principalRadio, BorderLayout.NORTH);
        principalSelectionTypePanel.add(dummy, BorderLayout.NORTH);
        Panel dummy2 = new Panel();
        dummy2.setLayout( new BorderLayout() );
        dummy2.add(allExceptPrincipalRadio, BorderLayout.NORTH);
        principalSelectionTypePanel.add(dummy2, BorderLayout.CENTER);
        
        // The button group keeps the two radios mutually exclusive. PRINCIPAL is selected at
        // start.
        principalSelectionTypeBG.add(principalRadio);
        principalSelectionTypeBG.add(allExceptPrincipalRadio);
        principalRadio.setSelected(true);

        // Turn off by default
        principalSelectionTypePanel.setVisible(false);
        principalRadio.setVisible(false);
        allExceptPrincipalRadio.setVisible(false);

        //}}

        contextGroup = WTContext.getContext().getThreadGroup();
        // Localization must come before the list population and the button update. It rebuilds the
        // tabs through updateTabPanel, which sets the tab indexes that updateButtonEnable compares
        // against.
        localize();

        // The actor and role lists are filled from the server once, in the constructor. At design
        // time nothing is loaded.
        if(!listsPopulated) {
            populateLists();
        }

        // Sets the Add buttons for whichever tab is current after localize() has built the tabs.
        updateButtonEnable(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx());

        initializeHelp();

        //{{REGISTER_LISTENERS
        SymAction lSymAction = new SymAction();
        SymItem lSymItem = new SymItem();
        SymPropertyChange lSymPropertyChange = new SymPropertyChange();
        principalSelectionTabPanel.addCurrentTabListener(lSymPropertyChange);
        addButton.addActionListener(lSymAction);
        addAllButton.addActionListener(lSymAction);
        removeButton.addActionListener(lSymAction);
        removeAllButton.addActionListener(lSymAction);
        actorList.addActionListener(lSymAction);
        roleList.addActionListener(lSymAction);
        selectedParticipantsList.addActionListener(lSymAction);
        selectedParticipantsList.addItemListener(lSymItem);
        SymPropertyChange lSymPropery = new SymPropertyChange();
        findUserPanel.addPropertyChangeListener(lSymPropery);
        findGroupPanel.addPropertyChangeListener(lSymPropery);
        findOrgPanel.addPropertyChangeListener(lSymPropery);
        //}}
    }

    /**
     *
     * Assign the layout manager
     *
     * @param layout	The layout manager to assign
     *
     */
    public void setLayout(LayoutManager layout) {
        // Only the first layout manager assigned is kept; later calls are ignored
        if(layoutInitialized) {
            return;
        }
        layoutInitialized = true;
        this.layout = layout;
        super.setLayout(layout);
    }

    public void setSelectedLabel(String label) {
        try	{
            ((BorderPanel)selectedParticipantsPanel).setLabel(label+":");
        }
        catch (PropertyVetoException e)	{
        }
    }
  
    /**
    *
    * Get the layout manager assigned to this PrincipalSelectionBrowser bean
    *
    */
    public LayoutManager getLayout() {
        // Returns null until a layout has been set. After that it always returns the first one.
        if(layoutInitialized) {
            return layout;
        }
        return null;
    }

    /**
     * Use this method to enable multiple selections.  The default is multiple selection
     *
     * @param multipleSelection
     */
    public void setMultipleSelection(boolean multipleSelection) {
        // Turning multiple selection on or off also shows or hides the selected list. Call
        // setShowSelectedParticipants afterwards to change that independently.
        this.multipleSelection = multipleSelection;
        setShowSelectedParticipants(multipleSelection);
    }

    /**
     * Return true if multiple selections are allowed
     *
     * @return boolean - true if multiple selections are allowed
     */
    public boolean isMultipleSelection() {
        return multipleSelection;
    }


    public void setPrincipalReferences(boolean returnPrincipalReferences) {
        this.returnPrincipalReferences = returnPrincipalReferences;
    }


    /**
     * Use this method to show the list of selected participants.
     *
     * @param showSelectedParticipants
     */
    public void setShowSelectedParticipants(boolean showSelectedParticipants) {
        this.showSelectedParticipants = showSelectedParticipants;
        if(showSelectedParticipants == false) {
            buttonsPanel.setVisible(false);
            selectionPanel.setVisible(false);
        }
        else {
            // Based on multipleSelection, position the remaining controls
            if(multipleSelection == false) {
                buttonsPanel.setVisible(true);
                // The Add All and Remove All buttons are removed from the panel, not just hidden.
                // Switching back to multiple selection does not add them again.
                buttonsPanel.remove(addAllButton);
                buttonsPanel.remove(removeAllButton);
                selectionPanel.setVisible(true);

                // Pull the selected participants panel out of the selection panel
                // so that we can reposition it, then add it back into the selection panel
                selectedParticipantsPanel.setLayout(null);
                // A null layout lets the fixed sizes set below hold. The list is made 65 pixels
                // tall, and its panel is 30 pixels taller to leave room for the border label.
                selectedParticipantsList.setSize(new Dimension(selectedParticipantsPanel.getSize().width, 65));
                selectionPanel.setLayout(new BorderLayout());
                selectionPanel.remove(selectedParticipantsPanel);
                selectionPanel.add(selectedParticipantsPanel, BorderLayout.NORTH);
                selectedParticipantsPanel.setSize(new Dimension(selectedParticipantsPanel.getSize().width, selectedParticipantsList.getSize().height+30));
                
                // The radio choice appears only in single selection with the list shown.
                // setAllowPrincipalSelectionType applies this layout again for that reason.
                if( allowPrincipalSelectionType ) {
                    principalSelectionTypePanel.setVisible(true);
                    principalRadio.setVisible(true);
                    allExceptPrincipalRadio.setVisible(true);
                    selectionPanel.add(principalSelectionTypePanel, BorderLayout.CENTER);
                }
            }
            else {
                buttonsPanel.setVisible(true);
                selectedParticipantsPanel.setVisible(true);
                principalSelectionTypePanel.setVisible(false);
                principalRadio.setVisible(false);
                allExceptPrincipalRadio.setVisible(false);
            }
        }
    }

    /**
     * Boolean to allow or disallow the option for the caller to
     * decide what kind of type of selection that they want to
     * be returned.  The choice is only shown for single selection
     * with the selected participants list visible.
     */
    public void setAllowPrincipalSelectionType(boolean allowPrincipalSelectionType) {
        this.allowPrincipalSelectionType = allowPrincipalSelectionType;
        // Applies the layout again so the radio panel appears or disappears right away.
        setShowSelectedParticipants(showSelectedParticipants);
    }


    public void setPrincipalSelectionTypeTitle(String selectedPrincipalTypeTitle) {
        this.selectedPrincipalTypeTitle = selectedPrincipalTypeTitle;
        if( principalSelectionTypePanel != null ) {
            try	{
                ((BorderPanel)principalSelectionTypePanel).setLabel(selectedPrincipalTypeTitle);
            }
            catch (PropertyVetoException e)	{
            }
        }
    }


    /**
    *
     * Call with boolean true to show deleted principals, false to hide
    *
    * @param visible   boolean value
    */
    public void setDeletedPrincipalsVisible(boolean visible) {
        deletedPrincipalsVisible = visible;
    }

    /**
    *
     * Get the value of the deleted principals visible flag
    *
    * @return boolean	true if deleted principal are visible
    */
    public boolean isDeletedPrincipalsVisible() {
        return deletedPrincipalsVisible;
    }


    /**
     *
     * Call with boolean true to show the groups tab, false to hide
     *
     * @param visible   boolean value
     */
    public void setGroupSelectionTabVisible(boolean visible) {
        groupSelectionTabVisible = visible;
        updateTabPanel();
    }
    /**
     *
     * Get the value of the visible flag for the groups tab
     *
     * @return boolean value of the visible flag for the groups tab
     */
    public boolean isGroupSelectionTabVisible() {
        return groupSelectionTabVisible;
    }


    /***
     *
     * Call with boolean true to show the users tab, false to hide
     *
     * @param visible   boolean value
     */
    public void setUserSelectionTabVisible(boolean visible) {
        userSelectionTabVisible = visible;
        updateTabPanel();
    }

    /**
     *
     * Get the value of the visible flag for the users tab
     *
     * @return boolean value of the visible flag for the users tab
     */
    public boolean isUserSelectionTabVisible() {
        return userSelectionTabVisible;
    }


    /**
     *
     * Call with boolean true to show the organizations tab, false to hide
     *
     * @param visible   boolean value
     */
    public void setOrgSelectionTabVisible(boolean visible) {
        orgSelectionTabVisible = visible;
        updateTabPanel();
    }
    /**
     *
     * Get the value of the visible flag for the organizations tab
     *
     * @return boolean value of the visible flag for the organizations tab
     */
    public boolean isOrgSelectionTabVisible() {
        return orgSelectionTabVisible;
    }


    /**
     *
     * Call with boolean true to show the actors tab, false to hide
     *
     * @param visible	boolean value
     */
    public void setActorSelectionTabVisible(boolean visible) {
        actorSelectionTabVisible = visible;
        updateTabPanel();
    }

    /**
     *
     * Get the value of the visible flag for the actors tab
     *
     * @return boolean value of the visible flag for the actors tab
     */
    public boolean isActorSelectionTabVisible() {
        return actorSelectionTabVisible;
    }


    /**
     *
     * Call with boolean true to show the roles tab, false to hide
     *
     * @param visible	boolean value
     */
    public void setRoleSelectionTabVisible(boolean visible) {
        roleSelectionTabVisible = visible;
        updateTabPanel();
    }
    /**
     *
     * Get the value of the visible flag for the roles tab
     *
     * @return boolean value of the visible flag for the roles tab
     */
    public boolean isRoleSelectionTabVisible() {
        return roleSelectionTabVisible;
    }


    /**
     *
     * Load the panel with data based on this container
     *
     * @param containerRef - The container from which to load principals
     */
    public void setContainerRef(WTContainerRef containerRef) throws WTException {
        // The container is passed to all three search panels, and the Add buttons are recomputed
        // for the current tab.
        this.containerRef = containerRef;
        findGroupPanel.setContainerRef(containerRef);
        findOrgPanel.setContainerRef(containerRef);
        findUserPanel.setContainerRef(containerRef);
        updateButtonEnable(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx());
    }

    /**
     * Returns the current WTContainerRef being used, which may be null
     *
     * @return the current WTContainerRef being used, which may be null
     */
    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    /**
     *
     * Method that returns the list of selected participants
     *
     * @return	Vector that contains the list of selected principals
     */
    public Vector getSelectedParticipants() {

        // In single selection without the list, the value comes from the current tab and null
        // means nothing is picked there. In every other mode, the value comes from the rows of the
        // selected participants list, and an empty list gives an empty Vector, not null.
        Vector retVector = new Vector();

        //If multipleSelection and showSelectedParticipants are false, the selection
        //is taken from the current tab

        if(multipleSelection==false  &&  showSelectedParticipants==false) {
            //This is a single selection.  Return null if nothing is selected on the current tab

            if(((TabPanel) principalSelectionTabPanel).getTabPanel(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx()) == groupSelectionTab) {
                WTGroup group = findGroupPanel.getSelectedGroup();
                if(group == null) {
                    return null;
                }
                retVector.addElement(group);
            }
            else if(((TabPanel) principalSelectionTabPanel).getTabPanel(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx()) == userSelectionTab) {
                WTUser user = findUserPanel.getSelectedUser();
                if(user == null) {
                    return null;
                }
                retVector.addElement(user);
            }
            else if(((TabPanel) principalSelectionTabPanel).getTabPanel(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx()) == orgSelectionTab) {
                WTOrganization org = findOrgPanel.getSelectedOrg();
                if(org == null) {
                    return null;
                }
                retVector.addElement(org);
            }
            else if(((TabPanel) principalSelectionTabPanel).getTabPanel(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx()) == actorSelectionTab) {
                if(actorList.getSelectedItem() == null) {
                    return null;
                }
                // Actor and role lists hold display strings. objectHolder maps each string back to
                // its ActorRole, Role or string value.
                retVector.addElement(objectHolder.get(actorList.getSelectedItem()));
            }
            else if(((TabPanel) principalSelectionTabPanel).getTabPanel(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx()) == roleSelectionTab) {
                if(roleList.getSelectedItem() == null) {
                    return null;
                }
                retVector.addElement(objectHolder.get(roleList.getSelectedItem()));
            }
        }
        else {
            // Multiple selection is enabled or the user has chosen the 'showSelectedParticipants' option in
            // which case the list of participants is from the selected list

            //Iterate through the selected list, adding values to the vector
            if(returnPrincipalReferences == true)  {  
                // Using the principal reference
                for(int i = 0; i < selectedParticipantsList.getNumberOfRows(); i++) {
                    // When references are requested, principals are wrapped as new references.
                    // Roles, actors and strings are returned unchanged, so callers must expect
                    // mixed element types.
                    Object object = (Object)selectedParticipantsList.getWTCell(i).getObject();
                    
                    // Only WTPrincipal instances can be turned into a
                    // WTPrincipalReference; anything else is returned as is.
                    if (object instanceof WTPrincipal) {
                        WTPrincipalReference principalRef;
                        try
                        {
                            principalRef = WTPrincipalReference.newWTPrincipalReference(
                                (WTPrincipal) object);
                        }
                        catch( WTException e )
                        {
                            // The public signature has no checked exceptions, so a failure to
                            // build a reference is rethrown unchecked.
                            throw new WTRuntimeException( e );
                        }
                        retVector.addElement(principalRef);
                    } else {
                    	retVector.addElement(object);
                    }
                }
            }
            else {  
                // not returning the principal reference, returns an object instead.
                for(int i = 0; i < selectedParticipantsList.getNumberOfRows(); i++) {
                    Object object = (Object)selectedParticipantsList.getWTCell(i).getObject();
                    // When references are not requested, stored references are resolved back to
                    // their objects. This can load each principal, one row at a time.
                    if (object instanceof WTPrincipalReference) {
                        // return principal
                        retVector.addElement(((WTPrincipalReference) object).getObject());
                    } else {
                        // not a principal reference, probably a string or Role, etc.
                        retVector.addElement(object);
                    }
                }
            }

            retVector.elements();
        }

        return retVector;
    }

    /**
     * This method returns what principal selection type that the caller 
     * asked for on a particular selection.
     * @return
     */
    public PrincipalSelectionType getPrincipalSelectionType() {
        // When the choice is not allowed, PRINCIPAL is reported whatever radio is selected.
        PrincipalSelectionType type = PrincipalSelectionType.PRINCIPAL;
        if(!allowPrincipalSelectionType) {
            return type;
        }
        
        if( allExceptPrincipalRadio.isSelected() ) {
            type = PrincipalSelectionType.ALL_EXCEPT_PRINCIPAL;
        }
        return type;
    }

    /**
     * Set the principal selection type
     */
    public void setPrincipalSelectionType( PrincipalSelectionType type ) {
        // A null type throws NullPointerException from the switch. Every other value selects the
        // matching radio.
        switch (type) {
        case PRINCIPAL:
            principalRadio.setSelected(true);
            break;
        case ALL_EXCEPT_PRINCIPAL:
            allExceptPrincipalRadio.setSelected(true);
            break;
        default:
            principalRadio.setSelected(true);
        }
    }
    
    /**
     * This method sets whether or not the principal selection radio buttons
     * are enabled.
     */
    public void setPrincipalSelectionTypeEnabled( boolean enabled ) {
        principalRadio.setEnabled(enabled);
        allExceptPrincipalRadio.setEnabled(enabled);
    }

    /**
    * Get the help system associated with this window
    * @return HelpSystem the help system for this window
    */
    public HelpSystem getHelpSystem() {
        // The help system is created on first request and also stored in the client context under
        // "HelpSystem".
        if (helpSystem == null) {
            initHelpSystem();
        }
        return helpSystem;
    }

    /**
    * Get the help context associated with this window
    * @return HelpContext the help context for this window
    */
    public HelpContext getHelpContext() {
        return helpContext;
    }

    /**
    * Add a an help listener to the help context for this window
    * @param listener the help listener
    */
    public synchronized void addHelpListener(PropertyChangeListener listener) {
        // If help has not been set up yet, it is created before the listener is attached. The
        // listener is also passed to the three search panels so their components report help too.
        if (helpContext == null) {
            initializeHelp();
        }
        helpContext.addPropertyChangeListener(listener);

        //Add handlers for sub components
        findGroupPanel.addHelpListener(listener);
        findUserPanel.addHelpListener(listener);
        findOrgPanel.addHelpListener(listener);
    }

    /**
    * Removes a listener from the help context
    * @param listener the help listener
    */
    public synchronized void removeHelpListener(PropertyChangeListener listener) {
        // The listener is removed only from this bean's help context, not from the search panels.
        if (helpContext != null) {
            helpContext.removePropertyChangeListener(listener);
        }
    }

    /**
     * Adds a property change listener to this list.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // The listener Vector is created on first add and set back to null when the last listener
        // is removed. firePropertyChangeEvent treats null as having no listeners.
        if (propertyChangeListeners == null) {
            propertyChangeListeners = new Vector();
        }
        propertyChangeListeners.addElement(listener);
    }

    /**
     * Removes a property change listener from this list.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeListeners != null) {
            propertyChangeListeners.removeElement(listener);
            if (propertyChangeListeners.isEmpty()) {
                propertyChangeListeners = null;
            }
        }
    }

    /**
     * Populates the roles in the roles list box.  This method redefines those roles that are currently
     * in the roles box
     *
     * @param roles - The roles to add to the role list box
     */
    public void populateRoles(String[] roles) {

        // Remove all the current roles we have
        String[] currentRoles = roleList.getItems();
        for(int i=0; i<currentRoles.length; i++) {
            objectHolder.remove(currentRoles[i]);
        }

        roleList.removeAll();

        for(int i=0; i<roles.length; i++) {
            // Each role string maps to itself, so selecting one of these roles returns the String,
            // not a Role object.
            addToObjectHolder(roles[i], roles[i]);
            roleList.addItem(roles[i]);
        }
    }

    /**
     * Set one of the selected participants by its String value and object
     * @param display - the String value of the participant (will be displayed in the display)
     * @param object - the actual object
     */
    public void setSelectedParticipant(String display, Object object) {
        // The row is added first, then the object is stored by display text. An existing mapping
        // for the same text is not replaced.
        addToSelectedParticipantsList(display, object);
        addToObjectHolder(display, object);
    }


    /**
     * Sets the selected participant for a single selection.  Obtains the display
     * string by calling toString().  You should avoid this method if possible
     * and use setSelectedParticipant(String display, Object object), as the normal
     * toString method for large objects may be different from that which you
     * would expect to see in a multiselection display.
     *
     * @param object - the actual object
     */
    public void setSelectedParticipant(Object object) {
        String display = null;

        // Only a reference whose target is accessible is shown by name. Inaccessible references
        // show the localized restricted marker, and from then on Remove All is disabled for this
        // bean because allowRemoveAll is never set back to true.
        if (object instanceof WTPrincipalReference) {
            WTPrincipalReference principal = (WTPrincipalReference) object;

            try {
                if (principal.isAccessible()) {
                    // Users are matched by the reference key's class name rather than by loading
                    // the object. They are shown as "name (full name)", the same format
                    // addToSelectedParticipantsList(WTUser) uses.
                    if (principal.getKey().getClassname().equals(wt.org.WTUser.class.getName())) {
                        display =
                                principal.getName() + " (" + principal.getFullName() + ")";
                    } else {
                        display = getPrincipalDisplay(principal);
                    }
                } else {
                    // This is a restricted object; do not allow removing all
                    display = securedInfoKey;
                    allowRemoveAll = false;
                }
            }
            catch (WTException e) {
                // If the accessibility check or the name lookup fails, the row falls back to
                // toString() of the reference instead of failing the call.
                display = object.toString();
            }
        }
        else if (object instanceof WTUser) {
            WTUser user = (WTUser) object;
            display = user.getName() + " (" + user.getFullName() + ")";
        }
        else if (object instanceof WTGroup) {
            WTGroup group = (WTGroup) object;
            display = group.getName();
        }
        else if (object instanceof wt.project.Role) {
            wt.project.Role role = (wt.project.Role) object;
            display = role.getDisplay();
        }
        else if (object instanceof wt.project.ActorRole) {
            wt.project.ActorRole role = (wt.project.ActorRole) object;
            display = role.getDisplay();
        }
        else {
            // For any type not listed above, toString() supplies the display. Passing null throws
            // NullPointerException here.
            display = object.toString();
        }

        setSelectedParticipant(display, object);

    }


    /**
     * Clear all the items from the selected participants field
     *
     */
    public void clearSelectedParticipants() {
        // Clears every row, including restricted ones, and disables both remove buttons without
        // checking allowRemoveAll.
        selectedParticipantsList.clear();
        removeButton.setEnabled(false);
        removeAllButton.setEnabled(false);
    }

    /**
     * When viewMode is true, the selection tabs and the add and remove buttons are
     * removed from the panel so that only the selected participants are shown.
     * When false, they are added back.
     *
     * @param viewMode
     */
    public void setViewMode(boolean viewMode) {
        // View mode removes the tab panel and the buttons from this container. Leaving view mode
        // adds them back without the grid constraints set in the constructor.
        if(viewMode == true) {
            viewOnlyMode = true;

            // Remove all of the components to prevent users from modifying
            remove(principalSelectionTabPanel);
            remove(buttonsPanel);
        }
        else {
            viewOnlyMode = false;


            add( principalSelectionTabPanel );
            add( buttonsPanel );
        }
    }



    /**
     * Rebuilds the tab panel from the visibility flags, in a fixed order: groups, users,
     * organizations, actors, roles. Each visible tab records the index returned by addTabPanel,
     * and each hidden tab gets -1, so later tabs shift down. For example, with groups hidden,
     * users is 0 and organizations is 1. Each instance keeps its own tab indexes.
     */
    private void updateTabPanel() {
        ((TabPanel) principalSelectionTabPanel).removeAllTabPanels();

        if(groupSelectionTabVisible == true) {
            groupTabIndex = ((TabPanel) principalSelectionTabPanel).addTabPanel(groupSelectionTabLabel, true, groupSelectionTab);
            groupSelectionTab.setVisible(true);
        }
        else {
            groupTabIndex = -1;
        }
        if(userSelectionTabVisible == true) {
            userTabIndex = ((TabPanel) principalSelectionTabPanel).addTabPanel(userSelectionTabLabel, true, userSelectionTab);
            userSelectionTab.setVisible(true);
        }
        else {
            userTabIndex = -1;
        }
        if(orgSelectionTabVisible == true) {
            orgTabIndex = ((TabPanel) principalSelectionTabPanel).addTabPanel(orgSelectionTabLabel, true, orgSelectionTab);
            orgSelectionTab.setVisible(true);
        }
        else {
            orgTabIndex = -1;
        }
        if(actorSelectionTabVisible == true) {
            actorTabIndex = ((TabPanel) principalSelectionTabPanel).addTabPanel(actorSelectionTabLabel, true, actorSelectionTab);
            actorSelectionTab.setVisible(true);
        }
        else {
            actorTabIndex = -1;
        }
        if(roleSelectionTabVisible == true) {
            roleTabIndex = ((TabPanel) principalSelectionTabPanel).addTabPanel(roleSelectionTabLabel, true, roleSelectionTab);
            roleSelectionTab.setVisible(true);
        }
        else {
            roleTabIndex = -1;
        }
        // The Add buttons are recomputed because the current tab may have changed after the
        // rebuild.
        updateButtonEnable(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx());
    }

    /**
     *
     * Assign a Font to this PrincipalSelectionBrowser
     *
     * @param font The font to assign.  Overrides java.awt.Component.setFont
     *
     */
    public void setFont(Font font) {
        // The font is passed to each child before the panel's own font is set. Any failure while
        // doing so is ignored, and the panel's own font is still set.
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
            principalSelectionTypePanel.setFont(font);
            principalRadio.setFont(font);
            allExceptPrincipalRadio.setFont(font);
        }
        catch (Exception e) {
        }
        super.setFont(font);
    }

    /**
     * Replaces the placeholder labels with localized text from the bundle, using the keys shown,
     * and applies a font suited to the locale. Any failure is shown in a dialog instead of being
     * thrown. Labels not yet set at that point keep their placeholder text, and securedInfoKey
     * stays null.
     */
    private void localize() {
        try {

            Locale loc = WTContext.getContext().getLocale();
            ResourceBundle resource = ResourceBundle.getBundle(RESOURCE_BUNDLE, loc);
            crossLocaleFont = FontUtility.getCrossLocaleFont(getFont(), loc);
            groupSelectionTabLabel = resource.getString("35");
            userSelectionTabLabel = resource.getString("36");
            orgSelectionTabLabel = resource.getString("68");
            actorSelectionTabLabel = resource.getString("37");
            roleSelectionTabLabel = resource.getString("38");

            try	{
                addButton.setText(resource.getString("42"));
                addAllButton.setText(resource.getString("43"));
                removeButton.setText(resource.getString("44"));
                removeAllButton.setText(resource.getString("45"));
            }
            catch (PropertyVetoException e)	{
            }
            ((BorderPanel)selectedParticipantsPanel).setLabel(resource.getString("46"));
            
            // Some defaults...if caller didn't give us a value.
            if( this.selectedPrincipalTypeTitle == null ) {
                // A title given before construction through setPrincipalSelectionTypeTitle is
                // kept. Otherwise the bundle supplies the default.
                this.selectedPrincipalTypeTitle = resource.getString("93");
            }
            ((BorderPanel)principalSelectionTypePanel).setLabel(selectedPrincipalTypeTitle);
            principalRadio.setText(resource.getString("94"));
            allExceptPrincipalRadio.setText(resource.getString("95"));

            try	{
                String[] headings = new String[3];
                headings[0] = resource.getString("66");
                headings[1] = resource.getString("92");
                headings[2] = resource.getString("90");
                selectedParticipantsList.setHeadings(headings);
            }
            catch (PropertyVetoException e)	{
            }

            // All the labels.
            updateTabPanel();

            // Choose the correct font for the Locale to render its data
            this.setFont(crossLocaleFont);

            // This marker is compared against the displayed text to recognize restricted rows, so
            // it must be the exact string getPrincipalDisplay uses for inaccessible references.
            securedInfoKey = (new WTMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, null)).getLocalizedMessage(loc);
        }
        catch (Exception e) {
            // The dialog's owner is cast from the parent. During construction the parent is null,
            // and a parent that is not a Frame throws ClassCastException.
            new MessageDialog((Frame)this.getParent(), true, e.getLocalizedMessage()).setVisible(true);
        }
    }

    /**
     * This method returns whether it is okay to try and remove the item
     * from the selectedParticipantsList at the specified row.
     * @param row
     * @return
     */
    private boolean allowRemove( int row ) {
        // It's okay to remove it if what is displayed on the row
        // is NOT the security marker.
        return !selectedParticipantsList.getCellText( row, 0 ).equals( securedInfoKey );
    }
    
    /**
    *
    * Populate the actors list with the actor roles
    *
    */
    synchronized private void populateActorList() throws java.lang.Exception {
        // Each actor is stored by its display text, and the list shows that text. The first entry
        // is selected so Add works without a click.
        ActorRole[] actorRolesSet = ActorRole.getActorRoleSet();
        for(int i=0; i<actorRolesSet.length; i++) {
            addToObjectHolder(actorRolesSet[i].getDisplay(), actorRolesSet[i]);
            actorList.addItem(actorRolesSet[i].getDisplay());
        }

        if(actorList.getItemCount() > 0)
        {
            actorList.select(0);
        }
    }

    /**
    *
    * Populate the role list with the roles
    *
    */
    synchronized private void populateRoleList() throws java.lang.Exception {

        // Get the workflow 'roles'
        java.util.ArrayList theRoleList = WfRoleHelper.getRoleList();

        // assign roles to our display list
        Role tmpRole = null;
        wt.project.Role role = null;
        for (Iterator iter = theRoleList.iterator(); iter.hasNext();) {
            role = (wt.project.Role)iter.next();
            String roleDisplay = role.getDisplay();
            addToObjectHolder(roleDisplay, role);
            roleList.addItem(roleDisplay);
        }

        if(this.roleList.getItemCount() > 0) {
            this.roleList.select(0);
        }
    }

    /**
     * The first object stored for a display string wins. Two objects with the same display text
     * therefore resolve to the first one, both when added from a list and when returned.
     */
    private void addToObjectHolder(String key, Object object)
    {
        if(!objectHolder.containsKey(key))
        {
            objectHolder.put(key, object);
        }
    }

    TabPanel principalSelectionTabPanel = new TabPanel();
    BorderPanel groupSelectionTab = new BorderPanel();
    FindGroupPanel findGroupPanel = new FindGroupPanel();
    BorderPanel userSelectionTab = new BorderPanel();
    FindUserPanel findUserPanel = new FindUserPanel();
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
    Panel selectionPanel = new Panel();
    BorderPanel principalSelectionTypePanel = new BorderPanel();
    ButtonGroup principalSelectionTypeBG = new ButtonGroup();
    JRadioButton principalRadio = new JRadioButton();
    JRadioButton allExceptPrincipalRadio = new JRadioButton();
    BorderPanel selectedParticipantsPanel = new BorderPanel();
    WTMultiList selectedParticipantsList = new WTMultiList();

    class SymItem implements java.awt.event.ItemListener {
        public void itemStateChanged(ItemEvent event) {
            if (event.getSource() == selectedParticipantsList)
                selectedParticipantsList_itemStateChanged(event);
        }
    }

    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object==addButton) {
                addButton_ActionPerformed(event);
            }
            else if (object==addAllButton) {
                addAllButton_ActionPerformed(event);
            }
            else if (object==removeButton) {
                removeButton_ActionPerformed(event);
            }
            else if (object==removeAllButton) {
                removeAllButton_ActionPerformed(event);
            }
            else if (object==actorList) {
                actorList_DblClicked(event);
            }
            else if (object==roleList) {
                roleList_DblClicked(event);
            }
            else if (object==selectedParticipantsList) {
                selectedParticipantsList_actionPerformed(event);
            }
        }
    }

    /**
     * Add and Add All are first enabled, then narrowed by updateButtonEnable. If the new index
     * matches no known tab, the buttons stay enabled.
     */
    private void principalSelectionTabPanel_propertyChange(PropertyChangeEvent event) {
        addButton.setEnabled(true);
        addAllButton.setEnabled(true);
        updateButtonEnable(((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx());
    }

    /**
     * Enables Add and Add All only when the tab at tabNdx has at least one entry. Hidden tabs have
     * index -1, so an index that matches no visible tab leaves both buttons as they were.
     */
    private void updateButtonEnable(int tabNdx) {
        if(tabNdx==groupTabIndex) {
            boolean groupListPopulated = (findGroupPanel.getGroupCount()>0);
            addButton.setEnabled(groupListPopulated);
            addAllButton.setEnabled(groupListPopulated);
        }
        else if(tabNdx==userTabIndex) {
            boolean userListPopulated = (findUserPanel.getUserCount() > 0);
            addButton.setEnabled(userListPopulated);
            addAllButton.setEnabled(userListPopulated);
        }

        else if(tabNdx==orgTabIndex) {
            boolean userListPopulated = (findOrgPanel.getOrgCount() > 0);
            addButton.setEnabled(userListPopulated);
            addAllButton.setEnabled(userListPopulated);
        }
        else if(tabNdx==actorTabIndex) {
            addButton.setEnabled((actorList.getItemCount() > 0));
            addAllButton.setEnabled((actorList.getItemCount() > 0));
        }
        else if(tabNdx==roleTabIndex) {
            addButton.setEnabled((roleList.getItemCount() > 0));
            addAllButton.setEnabled((roleList.getItemCount() > 0));
        }
    }

    /**
     *
     * Add the currently selected value to the selected participants list
     *
     */
    private void addButton_ActionPerformed(ActionEvent event) {
        int tabNdx = ((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx();
        if(tabNdx==userTabIndex) {
            WTUser user = findUserPanel.getSelectedUser();
            if(user != null) {
                addToSelectedParticipantsList(user);
            }
        }
        else if(tabNdx==groupTabIndex) {
            WTGroup group = findGroupPanel.getSelectedGroup();
            if(group != null) {
                addToSelectedParticipantsList(group);
            }
        }
        else if(tabNdx==orgTabIndex) {
            WTOrganization org = findOrgPanel.getSelectedOrg();
            if(org != null) {
                addToSelectedParticipantsList(org);
            }
        }
        else if(tabNdx==roleTabIndex) {
            if(roleList.getSelectedItem() != null) {
                addToSelectedParticipantsList(roleList.getSelectedItem());
            }
        }
        else if(tabNdx==actorTabIndex) {
            if(actorList.getSelectedItem() != null) {
                addToSelectedParticipantsList(actorList.getSelectedItem());
            }
        }
        
        // Unconditionally select the first item in the list.
        if( selectedParticipantsList.getNumberOfRows() > 0 ) {
            selectedParticipantsList.selectRow( 0 );
            removeButton.setEnabled(allowRemove( 0 ));
            removeAllButton.setEnabled(allowRemoveAll);
        }
        

    }

    /**
     *
     * Add all the items of the current tab to the selected participants list
     *
     */
    private void addAllButton_ActionPerformed(ActionEvent event) {

        // Set the cursor to Wait
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        int tabNdx = ((TabPanel) principalSelectionTabPanel).getCurrentPanelNdx();
        if(tabNdx==userTabIndex) {
            // Add the users directly to the list
            int userCount = findUserPanel.getUserCount();

            // Each add scans the whole list for duplicates, so adding n items costs about n
            // squared comparisons.
            for(int i=0; i<userCount; i++) {
                addToSelectedParticipantsList(findUserPanel.getUser(i));
            }
        }

        else if(tabNdx==groupTabIndex) {
            // Add the groups directly to the list
            int groupCount = findGroupPanel.getGroupCount();

            for(int i=0; i<groupCount; i++) {
                addToSelectedParticipantsList(findGroupPanel.getGroup(i));
            }
        }

        else if(tabNdx==orgTabIndex) {
            // Add the Organizations directly to the list
            int orgCount = findOrgPanel.getOrgCount();

            for(int i=0; i<orgCount; i++) {
                addToSelectedParticipantsList(findOrgPanel.getOrg(i));
            }
        }

        else if(tabNdx==roleTabIndex) {
            // Add the roles directly to the list
            for(int i=0; i<roleList.getItemCount(); i++) {
                addToSelectedParticipantsList(roleList.getItem(i));
            }
        }

        else if(tabNdx==actorTabIndex) {
            // Add the actors directly to the list
            for(int i=0; i<actorList.getItemCount(); i++) {
                addToSelectedParticipantsList(actorList.getItem(i));
            }
        }
        
        // Unconditionally select the first item in the list.
        if( selectedParticipantsList.getNumberOfRows() > 0 ) {
            selectedParticipantsList.selectRow( 0 );
            removeButton.setEnabled(allowRemove( 0 ));
            removeAllButton.setEnabled(allowRemoveAll);
        }
        

        // Return the cursor to normal pointer
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * The factory is created on first use and then reused for every duplicate comparison.
     */
    synchronized private ReferenceDelegateFactory getReferenceDelegateFactory() throws WTException {
        if (referenceDelegateFactory == null) {
            referenceDelegateFactory = new ReferenceDelegateFactory();
        }
        
        return referenceDelegateFactory;
    }
    


    private void addToSelectedParticipantsList(WTGroup group) {
        addToSelectedParticipantsList(group.getName(), group);
    }

    private void addToSelectedParticipantsList(WTUser user) {
        addToSelectedParticipantsList(user.getName() + " (" + user.getFullName() + ")", user);
    }

    /**
     * The object comes from objectHolder by display text. A string never stored there gives a row
     * whose object is null.
     */
    private void addToSelectedParticipantsList(String value) {
        addToSelectedParticipantsList(value, objectHolder.get(value));
    }

    /**
     * Adds one row to the selected participants list: the display text in column 0, the qualifier
     * in column 1 and the directory service in column 2. In single selection with the list shown,
     * the list is cleared first so it never holds more than one row. Otherwise any row for the
     * same participant is removed first and the new row is appended at the end, so adding a
     * duplicate moves it to the bottom instead of listing it twice.
     */
    private void addToSelectedParticipantsList(String display, Object object) {

        // First, remove all items from the multiselect since this is single select
        if(multipleSelection==false  &&  showSelectedParticipants==true) {
            selectedParticipantsList.clear();
        }
        else {
            // Make sure that we're not adding a duplicate to the list before adding it
                int index = -1;
                int size = selectedParticipantsList.getNumberOfRows();

                // The loop stops at the first match because index becomes non-negative. Only the
                // first equal row is ever removed, so there can be at most one duplicate per add.
                for(int i=0; i<size && index<0;  i++) {
                    try {
                        Object obj = (Object)selectedParticipantsList.getWTCell(i).getObject();

                        // Federated objects are matched by source, so the same participant from
                        // different sites counts as one row even though the two references differ.
                        if (obj instanceof Federated && object instanceof Federated) {
                            // Objects sourced from the same location are the same
                            // participant, even if their references differ because
                            // they come from different sites.
                            if (FederationHelper.haveSameSource(obj, object))
                                index = i;
                        } else if (obj instanceof WTPrincipalReference && object instanceof WTPrincipal) {
                            // A stored reference and an incoming principal are compared by turning
                            // the principal into a reference. That way a row added through
                            // setSelectedParticipant(WTPrincipalReference) still matches the same
                            // principal picked from a tab.
                            WTPrincipalReference principalReference = WTPrincipalReference.newWTPrincipalReference((WTPrincipal)object);
                            if ((principalReference.equals((WTPrincipalReference)obj))) {
                                    index = i;
                            }
                        } else if (obj instanceof WTPrincipal && object instanceof WTPrincipalReference) {
                            // This is the mirror case: the stored row holds the principal and the
                            // incoming object is a reference.
                            WTPrincipalReference pReference = WTPrincipalReference.newWTPrincipalReference((WTPrincipal)obj);
                            if ((pReference.equals((WTPrincipalReference)object))) {
                                    index = i;
                            }
                        } else if (obj instanceof WTObject && object instanceof WTObject) {
                            ReferenceDelegateFactory referenceDelegateFactory = getReferenceDelegateFactory();
                            
                            // Other persistable objects are compared by the references their
                            // delegates build, not by instance identity. Two separately fetched
                            // copies of one object therefore count as the same row.
                            if ((referenceDelegateFactory.getDelegate((WTObject)obj).getReference((WTObject)obj).equals(referenceDelegateFactory.getDelegate((WTObject)object).getReference((WTObject)object))))
                                    index = i;
                        } else if (obj instanceof String && object instanceof String){
                            // Role and actor rows are keyed by their display strings, so plain
                            // string equality is enough here.
                            if (obj.equals(object))
                                index = i;
                        } else if (obj instanceof EnumeratedType && object instanceof EnumeratedType){
                            // Enumerated types are compared with equals
                            if (obj.equals(object))
                                index = i;
                        }
                    }
                    catch (WTException e) {
                        //Suppress any errors for now
                    }
                }

                 // After a duplicate is removed, the first row is reselected and the remove
                 // buttons are set again, because the removed row may have been the selected one.
                 if (index >= 0) {
                    selectedParticipantsList.removeRow(index);
                    if (selectedParticipantsList.getNumberOfRows() > 0) {
                        selectedParticipantsList.selectRow(0);
                        removeButton.setEnabled(allowRemove( 0 ));
                        removeAllButton.setEnabled(allowRemoveAll);
                    }
                    else {
                        removeButton.setEnabled(false);
                        removeAllButton.setEnabled(false);
                    }
                }
        }

        // Given the object, get the principal associated with it
        // principal will be null only if we were given a role, etc.
        WTPrincipal principal = null;
        // By default the display text passed in is shown. The branches below may replace it with a
        // localized group name, a role principal name, or the part after the first ':'.
        String displayName = display;
        try {
            if(object instanceof WTPrincipalReference) {
                principal = (WTPrincipal)((WTPrincipalReference)object).getPrincipal();
            } else if (object instanceof WTPrincipal) {
                principal = (WTPrincipal) object;
            }
            
            if (principal instanceof WTGroup) {
            	WTGroup group = (WTGroup) principal;
                Locale loc = WTContext.getContext().getLocale();
                displayName = ContainerTeamHelper.getDisplayName(group, loc);
                
            } else if (principal instanceof WTRolePrincipal) {
                WTRolePrincipal wtrolePrincipal = (WTRolePrincipal) principal;
            	displayName = WTRolePrincipal.getDisplayName(display);

            } else if( display.indexOf(":") > 0) {
                // A role is in display, remove it from the front
                displayName = display.substring(display.indexOf(":")+1, display.length());
            }
        }
        catch( WTException e ) {
            throw new WTRuntimeException( e );
        }
        
        int numRows = selectedParticipantsList.getNumberOfRows();

        // Column 0 keeps the original object in the cell. getSelectedParticipants and the
        // duplicate check read it back from there, so this cell must hold the object and not just
        // the text.
        selectedParticipantsList.addWTCellImpl(numRows, 0, new WTCell(selectedParticipantsList, displayName, object));

        String service_raw = ""; 
        String qual_raw	= "";
        try {
            if(principal != null) {
                // Never look up this information for the protected marker,
                // it would always fail for a restricted principal
                if( !display.equals( securedInfoKey )) {
                    service_raw = OrgServices.getDirectoryServiceName(principal);
                    // Internal users are qualified by their unique display identifier. All other
                    // principals are qualified by their DN unless a branch below overrides it.
                    if (principal instanceof WTUser && ((WTUser) principal).isInternal()) {
                        qual_raw = principal.getUniqueDisplayIdentifier();
                    } else {
                        qual_raw = principal.getDn();
                    }

                    if (principal instanceof WTGroup) {
                        WTGroup group = (WTGroup) principal;
                        if (group.isInternal()) {
                            String uniqueDisplayIdentifier = group.getUniqueDisplayIdentifier();
                            // Internal groups use the text inside the first pair of parentheses of
                            // the unique display identifier. For example, "Designers (Site)" gives
                            // "Site". The code assumes the parentheses are present; without them,
                            // indexOf returns -1 and substring throws.
                            int openParaIndex = uniqueDisplayIdentifier.indexOf("(", 0);
                            int closeParaIndex = uniqueDisplayIdentifier.indexOf(")", openParaIndex);
                            qual_raw = uniqueDisplayIdentifier.substring(openParaIndex + 1, closeParaIndex);
                        }
                    } else if (principal instanceof WTRolePrincipal) {
                        String principalName = principal.getUniqueDisplayIdentifier();
                        // A role principal identifier with a parenthesis is handled like a group:
                        // the text inside the first "(...)" becomes the qualifier.
                        if (principalName.contains("(")) {
                            int openParaIndex = principalName.indexOf("(", 0);
                            int closeParaIndex = principalName.indexOf(")", openParaIndex);
                            qual_raw = principalName.substring(openParaIndex + 1, closeParaIndex);
                        } else {
                            // Without a parenthesis, the code skips displayName plus two
                            // characters and drops the last character. For a name "abc" and
                            // identifier "abc [xy]", that is substring(5, 8), which gives "xy".
                            // This depends on the identifier being at least displayName.length()+3
                            // characters long.
                            qual_raw = principalName.substring(displayName.length() + 2, principalName.length() - 1);
                        }
                    }
                }

                selectedParticipantsList.addTextCell(numRows, 1, qual_raw);
                selectedParticipantsList.addTextCell(numRows, 2, service_raw);
            
            } else if( display.indexOf(":") > 0 ) {
                  // If there's no principal then we've got a role so get the qualifier
                  qual_raw = display.substring(0, display.indexOf(":"));
                  selectedParticipantsList.addTextCell(numRows, 1, qual_raw);
            }
        } catch (WTException e) {
            // Directory lookup failures are thrown unchecked. The display cell has already been
            // added at this point, so the row stays in the list with its other columns missing.
            throw new WTRuntimeException(e);
        }

        // Make sure that we enable the removeAll button if there is anything in the list
        if(selectedParticipantsList.getNumberOfRows() > 0) {
            // Remove All is enabled only when allowRemoveAll allows it. That flag stays false once
            // a restricted principal has been set.
            removeAllButton.setEnabled(allowRemoveAll);
        }
    }

    /**
     *
     * Remove the selected value from the selected list
     *
     */
    private void removeButton_ActionPerformed(ActionEvent event) {
        // With no row selected, nothing is removed, but the buttons are still updated.
        if(selectedParticipantsList.getSelectedRow() >= 0) {
            selectedParticipantsList.removeRow(selectedParticipantsList.getSelectedRow());
        }

        // Make sure we have contents to select, then select the first
        // item in the list.  If not, disabled the buttons
        if(selectedParticipantsList.getNumberOfRows() > 0) {
            selectedParticipantsList.selectRow(0);
            removeButton.setEnabled(allowRemove( 0 ));
            removeAllButton.setEnabled(allowRemoveAll);
        }
        else {
            removeButton.setEnabled(false);
            removeAllButton.setEnabled(false);
        }

    }

    /**
     * Selecting a row enables Remove only if the row is not the restricted marker. Deselecting
     * disables both remove buttons.
     */
    private void selectedParticipantsList_itemStateChanged(ItemEvent event) {
        int itemState = event.getStateChange();

        if (itemState == ItemEvent.SELECTED) {
            int selectedRow = selectedParticipantsList.getSelectedRow();
            removeButton.setEnabled(allowRemove( selectedRow ));
            removeAllButton.setEnabled(allowRemoveAll);
        }
        else {
            removeButton.setEnabled(false);
            removeAllButton.setEnabled(false);
        }
    }

    /**
     * Remove all the items from the selected participants list
     *
     */
    private void removeAllButton_ActionPerformed(ActionEvent event) {
        // Remove All clears every row, including restricted rows. Its button is kept disabled
        // while allowRemoveAll is false.
        selectedParticipantsList.clear();
        removeButton.setEnabled(false);
        removeAllButton.setEnabled(false);
    }

    /**
     * Populate the actor and role lists
     *
     */
    private void populateLists() {
        // At design time nothing is loaded from the server.
        if(Beans.isDesignTime()) {
            return;
        }

        // Set the cursor to Wait
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try	{
            // Get the actor list first, then the role list
            populateActorList();
            populateRoleList();
        }
        catch (Exception e)	{
            // A failure while loading the actors stops the roles from loading too. The error is
            // only printed, and listsPopulated is still set.
            e.printStackTrace();
        }
        finally {
            // Return the cursor to normal pointer
            this.setCursor(Cursor.getDefaultCursor());
        }
        listsPopulated=true;
    }

    /**
     *
     * Double-click listener for the user browser list
     *
     */
    private void findUserPanel_DblClicked(PropertyChangeEvent event) {
        // With no list shown, a double-click does not add a row. It notifies listeners that a
        // principal was chosen, and they read it back with getSelectedParticipants.
        if (multipleSelection == false && showSelectedParticipants == false) {
            // This is a single selection, so get the selected principal
            // and notify the listener.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
        else {
            // Add the selected user to the selected participants list
            WTUser user = findUserPanel.getSelectedUser();
            if (user != null) {
                addToSelectedParticipantsList(user);
            }

            // Now, highlite the first thing in the list
            if (selectedParticipantsList.getNumberOfRows() >
                0) {
                selectedParticipantsList.selectRow(0);
                removeButton.setEnabled(allowRemove( 0 ));
                removeAllButton.setEnabled(allowRemoveAll);
            }
        }
    }

    /**
     *
     * Double-click listener for the group browser list
     *
     */
    private void findGroupPanel_DblClicked(PropertyChangeEvent event) {
        if (multipleSelection == false && showSelectedParticipants == false) {
            // This is a single selection, so get the selected principal
            // and notify the listener.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
        else {
            // Add the selected group to the selected participants list
            WTGroup group = findGroupPanel.getSelectedGroup();
            if (group != null) {
                addToSelectedParticipantsList(group);
            }

            // Now, highlite the first thing in the list
            if (selectedParticipantsList.getNumberOfRows() >
                0) {
                selectedParticipantsList.selectRow(0);
                removeButton.setEnabled(allowRemove( 0 ));
                removeAllButton.setEnabled(allowRemoveAll);
            }
        }
    }

    /**
     *
     * Double-click listener for the organization browser list
     *
     */
    private void findOrgPanel_DblClicked(PropertyChangeEvent event) {
        if (multipleSelection == false && showSelectedParticipants == false) {
            // This is a single selection, so get the selected organization
            // and notify the listener.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
        else {
            // Add the selected organization to the selected participants list
            WTOrganization org = findOrgPanel.getSelectedOrg();
            if (org != null) {
                addToSelectedParticipantsList(org);
            }

            // Now, highlite the first thing in the list
            if (selectedParticipantsList.getNumberOfRows() >
                0) {
                selectedParticipantsList.selectRow(0);
                removeButton.setEnabled(allowRemove( 0 ));
                removeAllButton.setEnabled(allowRemoveAll);
            }
        }
    }

    /**
     *
     * Double-click listener for the actor list
     *
     */
    private void actorList_DblClicked(ActionEvent event) {
        // Single selection without the list fires PRINCIPAL_SELECTED. Otherwise the selected actor
        // is added.
        if( (multipleSelection==false) && (showSelectedParticipants==false) ) {
            // This is a single selection, so get the selected principal
            // and notify the listener.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
        else {
            if(actorList.getSelectedItem() != null) {
                addToSelectedParticipantsList(actorList.getSelectedItem());
            }
            // Now, highlite the first thing in the list
            if(selectedParticipantsList.getNumberOfRows() > 0) {
                selectedParticipantsList.selectRow(0);
                removeButton.setEnabled(allowRemove( 0 ));
                removeAllButton.setEnabled(allowRemoveAll);
            }
        }
    }

    /**
     *
     * Double-click listener for the role list
     *
     */
    private void roleList_DblClicked(ActionEvent event) {

        // Single selection without the list fires PRINCIPAL_SELECTED. Otherwise the selected role
        // is added.
        if( (multipleSelection==false) && (showSelectedParticipants==false) ) {
            // This is a single selection, so get the selected principal
            // and notify the listener.
            firePropertyChangeEvent("PRINCIPAL_SELECTED", null, null);
        }
        else {
            if(roleList.getSelectedItem() != null) {
                addToSelectedParticipantsList(roleList.getSelectedItem());
            }
            // Now, highlite the first thing in the list
            if(selectedParticipantsList.getNumberOfRows() > 0) {
                selectedParticipantsList.selectRow(0);
                removeButton.setEnabled(allowRemove( 0 ));
                removeAllButton.setEnabled(allowRemoveAll);
            }
        }
    }

    /**
     *
     * Action listener for the selected participants list: removes the selected row
     *
     */
    private void selectedParticipantsList_actionPerformed(ActionEvent event) {
        int tmpRow = selectedParticipantsList.getSelectedRow();
        if(tmpRow >= 0) {
            // If the protected tag is the current row, exit without removing
            // it from the display.
            if( viewOnlyMode || !allowRemove( tmpRow )) {
            return;
            }
                // After a removal, the first row is reselected, so a further double-click keeps
                // removing from the top.
                selectedParticipantsList.removeRow(tmpRow);
        }

        // Make sure that we're selecting an item.  If not, disable some buttons
        if(selectedParticipantsList.getNumberOfRows() > 0) {
            selectedParticipantsList.selectRow(0);
            removeButton.setEnabled( allowRemove( 0 ));
            removeAllButton.setEnabled( allowRemoveAll );
        }
        else {
            removeButton.setEnabled(false);
            removeAllButton.setEnabled(false);
        }
    }

    /**********
    *
    * Start Help functions
    *
    ********************/

    private void initializeHelp() {
        try {
            // Help setup failures are printed, and the bean keeps working without help.
            helpContext = new NFHelpContext(this, getHelpSystem(), "PrincipalSelectionBrowser");
            helpContext.addComponentHelp(actorList, "actorList");
            helpContext.addComponentHelp(roleList, "roleList");
            helpContext.addComponentHelp(selectedParticipantsList, "selectedParticipantsList");
            helpContext.addComponentHelp(addButton, "addButton");
            helpContext.addComponentHelp(addAllButton, "addAllButton");
            helpContext.addComponentHelp(removeButton, "removeButton");
            helpContext.addComponentHelp(removeAllButton, "removeAllButton");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Loads the help system
    private void initHelpSystem() {
        try {
            //Create the help system
            if (helpSystem == null) {
                helpSystem = new NFHelpSystem("beans", WTContext.getContext().getAppletContext(),
                                              WTContext.getContext().getCodeBase(), "OnlineHelp",
                                              ResourceBundle.getBundle("wt.clients.beans.BeansHelpRB",
                                                                       WTContext.getContext().getLocale()));
                WTContext.getContext().put("HelpSystem", helpSystem);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************
    *
    * End Help functions
    *
    *******************/

    private void firePropertyChangeEvent(String property, Object oldValue, Object newValue) {
        if (propertyChangeListeners != null) {
            Vector listeners;
            synchronized (this) {
                // The listener list is copied under the lock and the listeners are called outside
                // it. A listener can then add or remove listeners during delivery without breaking
                // the loop.
                listeners = (Vector)propertyChangeListeners.clone();
            }
            PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue,
                newValue);

            int listenerCount = listeners.size();

            for (int i = 0; i < listenerCount; i++) {
                try {
                    ( (PropertyChangeListener)listeners.elementAt(i)).
                        propertyChange(event);
                }
                catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
         * Get the display String for a given WTPrincipalReference object of an
         * unknown type.
         *
         * @param prr The WTPrincipalReference to display.
         * @return The Human readable display String representing the given WTPrincipalReference.
         */
	private static String getPrincipalDisplay( WTPrincipalReference prr )	{
			String retVal;
                    Locale loc = WTContext.getContext().getLocale();
			try	{
				if( prr.isAccessible() )	{
					if(prr.getReadOnlyObject() instanceof WTGroup)	{
						WTGroup group = (WTGroup)prr.getReadOnlyObject();
						retVal = ContainerTeamHelper.getDisplayName(group, loc);
					}
					else if(prr.getReadOnlyObject() instanceof WTRolePrincipal) {
						// The teamMembers and GUEST roles use the plain display name.
						String roleStr = ((WTRolePrincipal)prr.getReadOnlyObject()).getRole().toString();
						// The teamMembers and GUEST roles show the reference's display name.
						if( roleStr.equals("teamMembers") || roleStr.equals("GUEST") ) {
							retVal = prr.getDisplayName();
						}
						else if(prr.getName().endsWith("_ORG")) {
                            WTRolePrincipal principal = (WTRolePrincipal)prr.getReadOnlyObject();
                            retVal = WTRolePrincipal.getDisplayName(prr.getName());
							
						} else {
							// Get the localized role name.
							wt.project.Role role = ((WTRolePrincipal) prr.getReadOnlyObject()).getRole();
                            // Other role principals show the role name localized for the client
                            // locale.
                            retVal = role.getDisplay(loc);
						}
					}
					else {
						retVal = prr.getDisplayName();
					}
				}
				else
					retVal = (new WTMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, null)).getLocalizedMessage(loc);
			}
			catch( WTException e )	{
				e.printStackTrace();
				// On failure, the reference's toString() is shown, so the row is still added.
				retVal = prr.toString();
			}
			return retVal;
	}



    /**
     * Routes tab changes and search-panel events. The LIST_POPULATED events enable Add by result
     * count, and PRINCIPAL_SELECTED is a double-click inside a search panel.
     */
    class SymPropertyChange implements java.beans.PropertyChangeListener {
        public void propertyChange(java.beans.PropertyChangeEvent event) {
            Object object = event.getSource();
            if ( object == principalSelectionTabPanel )
                principalSelectionTabPanel_propertyChange(event);
            else if ( object == findUserPanel ) {
                if (event.getPropertyName().equals("USER_LIST_POPULATED")) {
                    //Enable the "add" box if there are items in the user list
                    boolean userListPopulated = (findUserPanel.getUserCount() > 0);
                    addButton.setEnabled(userListPopulated);
                    addAllButton.setEnabled(userListPopulated);
                }
                else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
                    findUserPanel_DblClicked(event);
                }
            }
            else if ( object == findGroupPanel) {
                if (event.getPropertyName().equals("GROUP_LIST_POPULATED")) {
                    //Enable the "add" box if there are items in the group list
                    boolean groupListPopulated = (findGroupPanel.getGroupCount() > 0);
                    addButton.setEnabled(groupListPopulated);
                    addAllButton.setEnabled(groupListPopulated);
                }
                else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
                    findGroupPanel_DblClicked(event);
                }
            }
            else if ( object == findOrgPanel) {
                if (event.getPropertyName().equals("ORG_LIST_POPULATED")) {
                    //Enable the "add" box if there are items in the organization list
                    boolean orgListPopulated = (findOrgPanel.getOrgCount() > 0);
                    addButton.setEnabled(orgListPopulated);
                    addAllButton.setEnabled(orgListPopulated);
                }
                else if (event.getPropertyName().equals("PRINCIPAL_SELECTED")) {
                    findOrgPanel_DblClicked(event);
                }
            }
        }
    }

    public static void main(String[] args) 
    {
           class DriverFrame extends Frame
           {
                public DriverFrame() 
                {
                    addWindowListener(new WindowAdapter() 
                    {
                        public void windowClosing(WindowEvent event) 
                        {
                            dispose();
                            System.exit(0);
                        }
                    });

                    // The test frame loads two sample role strings and opens in view mode, so only
                    // the selected participants list is shown.
                    PrincipalSelectionBrowser newBean = new PrincipalSelectionBrowser();
                    newBean.populateRoles(new String[] { "all", "create" });
                    newBean.setMultipleSelection(true); // default
                    newBean.setDeletedPrincipalsVisible(false); // default
                    newBean.setSelectedLabel("My selected stuff");
                    newBean.setMultipleSelection(true); // default
                    newBean.setViewMode(true);
                    
                    this.setLayout(new BorderLayout());
                    setSize(750, 325);
                    add(newBean);
                    newBean.addHelpListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent e) {
                            try {
                                if (e.getPropertyName().equals("HelpContext.toolDescription")) {
                                    try {
                                        System.out.println("new value = " + (String)e.getNewValue());
                                    }
                                    catch (Exception exc) {
                                        exc.printStackTrace();
                                    }
                                }
                            }
                            catch (Exception exc) {
                            }
                        }
                    });

                }
           }

           DriverFrame tFrame = new DriverFrame();
           tFrame.show();
    }

    /**
     * Enables or disables the add and remove buttons and the selected
     * participants list.
     * @param state
     */
    public void setButtonsState(boolean state) {
        // This turns all four buttons on or off together, without checking the list contents, the
        // current tab or the restricted marker.
        removeButton.setEnabled(state);
        removeAllButton.setEnabled(state);
        addButton.setEnabled(state);
        addAllButton.setEnabled(state);
        selectedParticipantsList.setEnabled(state);
    }
}
