/*
 * Edits, for each workflow role, the pool of resources an assigned activity template may draw on:
 * groups, team templates, the context team and other roles. A role choice picks which pool is
 * shown, and populatePools rebuilds the right-hand AssigneeMultiList from poolMap, the shared map
 * from each Role to its participant strings. Left-hand tabs load their lists on first use, the >>
 * button turns list selections into assignees, and the << button removes the selected rows. Each
 * add or remove made by the user updates poolMap for the selected role and notifies the registered
 * ParticipantsChangeListeners. A pool is shown only after a role has been selected through
 * setSelectedRole and poolMap exists.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.BorderPanel;
import symantec.itools.awt.Label3D;

import wt.clients.beans.FindGroupPanel;
import wt.clients.util.CheckboxMultiList;
import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.federation.Federated;
import wt.inf.container.WTContainerRef;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.team.WfRoleHelper;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.WfException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfResourcePool;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

/**
 * Panel whose left side offers sources (group search, team template list, context team list, role
 * list) and whose right side lists the pool of the selected role. Its mutable state lives in
 * instance fields that the inner listener classes change in response to AWT events.
 */
class WfAssignedActivityResourcePool extends Panel {
    private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WfAssignedActivityTemplateParticipants.java 8     11/12/98 9:55a Sbl $";

    /**
     * Tab keys double as CardLayout card names and as the values of currentTab; code compares them
     * with ==, which works because currentTab only ever holds one of these four constants.
     */
    private static final String GROUPS_TAB = "groupsCard";
    private static final String TEAMS_TAB = "teamsCard";
    private static final String CONTAINERTEAM_TAB = "containerTeamCard";
    private static final String ROLES_TAB = "rolesCard";
    /**
     * Column indexes of assigneeTable: column 0 holds the rendered assignee name and column 1 its
     * type text; getAssignee, selectAssignee and removeButton_ActionPerformed match rows on both.
     */
    private static final int ASSIGNEE = 0;
    private static final int TYPE = 1;
    /**
     * Row cap enforced by validateMaxAssignees: with 150 rows already shown, the next group, team
     * or role add throws a WTException; the context team add does not check it.
     */
    private static final int MAX_ASSIGNEES = 150;
    /**
     * Starts on the groups tab; setTab updates it only after the old and new tab labels have been
     * restyled.
     */
    private String currentTab = GROUPS_TAB;

    /**
     * Selected tab labels use the bold font and the others the plain one, as set in
     * setTabSelected.
     */
    private static Font bold = new Font("Dialog", Font.BOLD, 11);
    private static Font plain = new Font("Dialog", Font.PLAIN, 11);

    WfTemplateObjectEditor wfAssignedActivityTemplateEditor;
    /**
     * Team template references returned by TeamHelper for context_ref; null until populateTeams
     * first runs, after which that method never fetches them again.
     */
    Vector teams;

    private ThreadGroup contextGroup = null;
    AssigneeMultiList assigneeTable = null;
    /**
     * Maps list display text, prefixed with TEAM_ or CONTAINER_, to the object behind it;
     * addButton_ActionPerformed rebuilds the TEAM_ key from the selected list text to find the
     * reference.
     */
    private Hashtable objectHolder = new Hashtable();
    ResourceBundle rb = null;

    /**
     * Container reference obtained in the constructor; it scopes both the group search and the
     * candidate team templates.
     */
    private WTContainerRef context_ref = null;
    private ArrayList<ParticipantsChangeListener> participantChangeListeners = new ArrayList<ParticipantsChangeListener>();

    private ProcessDataInfo dataInfo = null;

    /**
     * True only while populatePools rebuilds the table, so the addAssignee overloads skip
     * fireAddEvent for rows that already exist in poolMap.
     */
    private boolean initializing = false;
    /**
     * Per-role participant strings: context team names, role string values, or WfResourcePool
     * string forms of object references. getPoolMap hands out this same map object and setPoolMap
     * replaces it.
     */
    private HashMap<Role, Vector<String>> poolMap;
    private Role selectedRole;
    /**
     * Role display name to Role, kept in step with the roleChoice items by addRole and removeRole;
     * two roles with the same display text cannot both appear.
     */
    private HashMap<String, Role> nameRoleMap = new HashMap<String, Role>();
    /**
     * Set by setSelectedRole so that the next focus gain on this panel rebuilds the table for the
     * new role.
     */
    private boolean roleChanged = false;
    
    /**
     * Parallel to roleList: item i of roleList is the display text of roleArray element i, which
     * lets addButton_ActionPerformed map selected indexes back to Role objects.
     */
    private ArrayList<Role> roleArray = new ArrayList<Role>();

    /**
     * Prepares the panel for display; it relies on the components and listeners set up by the
     * constructor.
     */
    void initialize() throws WTException {
        // Passing the current tab both deselects and reselects it, which loads that tab's list if
        // still empty and sets the >> button state.
        setTab(currentTab);
        assigneeTable.clear();

        // Editable templates show the team choices; read-only ones show the text fields instead
        // and drop the whole source side, leaving no way to add assignees.
        if (wfAssignedActivityTemplateEditor.isEditable()) {
            teamChoice.setVisible(true);
            teamVarChoice.setVisible(true);
        } else {
            teamTextField.setVisible(true);
            teamVarTextField.setVisible(true);
            participantsPanel.remove(fromPanel);
            validate();
        }

        initializeTeams();
        initializeRoles();

        dataInfo = wfAssignedActivityTemplateEditor.getContextSignature();
        // populateRoleChoice empties roleChoice, but addRole skips names already in nameRoleMap,
        // so without this clear a second initialize would leave the role choice empty.
        nameRoleMap.clear();
        populateRoleChoice();
        // Fills the table only if a role was selected earlier through setSelectedRole;
        // populateRoleChoice does not select one.
        populatePools();
    }

    /**
     * Pool strings naming the context team; the comparison ignores case, so "context team" also
     * matches.
     */
    private boolean isContainerTeam(String a_role) {
        return (a_role.equalsIgnoreCase("Context Team") ||
                a_role.equalsIgnoreCase("Container Team"));
    }

    /**
     * Role pool entries are stored as role.getStringValue(); they are recognized here by the Role
     * class name at their start, and populatePools turns them back into a Role.
     */
    private boolean isRole(String a_role) {
        return (a_role.startsWith(Role.class.getName()));
    }
    
    /**
     * Loads team templates once: returning when teamList already has items keeps repeated tab
     * selections from adding duplicates, and synchronized keeps the check and the fill together.
     */
    private synchronized void populateTeams() throws WTException {
        if (teamList.getItemCount() != 0) {
            return;
        }

        System.out.println("Called Populate team");

        String display = null;
        Hashtable sortedTable = new Hashtable();

        if (teams == null) {
            teamChoice.removeAll();

            // First item is blank
            teamChoice.addItem("                  ");
            // Index 0 of teamChoice stays blank, which the two team choice handlers treat as no
            // selection.
            teams = TeamHelper.service.findCandidateTeamTemplates(context_ref);
            System.out.println("CHECKING TEAMHELPER :" + teams.size());
            int count = teams.size();

            // Keying by display name both prepares the sort and collapses duplicates: two
            // templates with the same name leave only the later one in the list.
            for (int i = 0; i < count; i++) {
                TeamTemplateReference teamRef = (TeamTemplateReference) teams.elementAt(i);
                display = getFromName(teamRef);
                sortedTable.put(display, teamRef);
            }

            // SortedEnumeration orders the names by collation keys for the client locale, so
            // teamList and teamChoice show the same locale-aware order.
            for (Enumeration e = new SortedEnumeration (sortedTable.keys(), new CollationKeyFactory(WTContext.getContext().getLocale())); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                TeamTemplateReference refObj = (TeamTemplateReference) sortedTable.get(key);
                if (refObj != null) {
                    addToObjectHolder("TEAM_" + key, refObj);
                    teamList.addItem(key);
                    teamChoice.addItem(key);
                }
            }
        }
    }

    /**
     * Fills roleList once from WfRoleHelper, appending each role's display text and the Role
     * itself at the same index so both stay aligned; for example, the third role goes to index 2
     * of each.
     */
    private synchronized void populateRoles() throws WTException {
        if (roleList.getItemCount() != 0) {
            return;
        }
        
        ArrayList roles = WfRoleHelper.getRoleList();
        
        Role role = null;
        int count = 0;
        
        for (Object r : roles) {
            role = (Role) r;
            roleList.add(role.getDisplay(), count);
            this.roleArray.add(count, role);
            count++;
        }
    }

    /**
     * Offers a single fixed entry, Context Team, whose text becomes the assignee string that
     * addButton_ActionPerformed passes to addAssignee(String).
     */
    private synchronized void populateContainerTeam() throws WTException {
        System.out.println("Called Populate container team");
        if (containerTeamList.getItemCount() != 0) {
            return;
        }

        addToObjectHolder("CONTAINER_Context Team", "Context Team");
        containerTeamList.addItem("Context Team");
    }

    private void initializeTeams() throws WTException {
        populateTeams();
    }

    private void initializeContainerTeams() throws WTException {
        populateContainerTeam();
    }
    
    private void initializeRoles() throws WTException {
    	populateRoles();
    }

    /**
     * Keeps the first object stored under a key; later calls with the same key are ignored.
     */
    private void addToObjectHolder(String key, Object object) {
        if (!objectHolder.containsKey(key)) {
            objectHolder.put(key, object);
        }
    }

    /**
     * The old tab is restyled first, then the new one; when both are the same tab, the select pass
     * runs last and leaves it shown.
     */
    private void setTab(String tab) {
        setTabSelected(currentTab, false);
        setTabSelected(tab, true);
        currentTab = tab;
    }

    /**
     * Applies selected or unselected styling to a tab label. Selecting also loads that tab's list
     * on first use and shows its card. The >> button is set from the tab's current selection in
     * both passes, so the select pass, which setTab runs last, decides it.
     */
    private void setTabSelected(String tab, boolean select) {
        try {
            Label3D label3d = null;
            System.out.println("Setting Tab Selected :" + tab + " selected " + 
                               select);

            // Identity comparison is enough here because tab always arrives as one of the four
            // constants.
            if (tab == GROUPS_TAB) {
                label3d = groupsTab;
                addButton.setEnabled((findGroupPanel.getSelectedGroup() !=
                                      null));
            } else if (tab == TEAMS_TAB) {
                if (select) {
                    populateTeams();
                }
                label3d = teamsTab;
                addButton.setEnabled((teamList.getSelectedIndexes().length >
                                      0));
            } else if (tab == CONTAINERTEAM_TAB) {
                if (select) {
                    populateContainerTeam();
                }
                label3d = containerTeamTab;
                addButton.setEnabled((containerTeamList.getSelectedIndexes().length >
                                      0));
            } else if (tab == ROLES_TAB) {
            	if (select) {
            		populateRoles();
            	}
            	label3d = rolesTab;
            	addButton.setEnabled((roleList.getSelectedIndexes().length > 0));

            }
            // The selected label is lowered and bold and its card is brought to the front; an
            // unselected label goes back to raised and plain.
            if (select) {
                label3d.setBevelStyle(Label3D.BEVEL_LOWERED);
                label3d.setFont(bold);
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, tab);
            } else {
                label3d.setBevelStyle(Label3D.BEVEL_RAISED);
                label3d.setFont(plain);
            }
        } catch (Exception e) {
            // Errors from loading lists or restyling are shown to the user rather than propagated,
            // so a failed tab switch leaves the panel usable.
            Util.displayException(this, e);
        }
    }

    //
    // Functions for getting formatted names
    //

    private String getFromName(WTPrincipal principal) {
        // Users render as name followed by full name in parentheses, e.g. a user abc with full
        // name A B C becomes "abc (A B C)"; groups render as the bare name. These strings are what
        // getAssignee and removeAssignee compare against the row text.
        if (principal instanceof WTUser) {
            // Users name (fullname)
            return principal.getName() + " (" +
                    ((WTUser)principal).getFullName() + ")";
        } else {
            // Group name
            return principal.getName();
        }
    }
    
    /**
     * Enumerated types such as Role render as their localized display text.
     */
    private String getFromName(EnumeratedType type) {
        return type.getDisplay();
    }
    
    /**
     * To-names equal from-names, so the text written into a row and the text later compared
     * against it come from the same code.
     */
    private String getToName(final WTPrincipal principal) {
        return getFromName(principal);
    }
    
    private String getToName(final EnumeratedType type) {
        return getFromName(type);
    }

    /**
     * Type column text comes from the definer resource bundle, one key for users and another for
     * groups; because it is localized, it only matches rows built in the same locale.
     */
    private String getToType(WTPrincipal principal) {
        if (principal instanceof WTUser) {
            return rb.getString("215");
        } else {
            return rb.getString("216");
        }
    }

    private String getFromName(TeamTemplateReference teamRef) {
        return teamRef.getName();
    }

    private String getToName(TeamTemplateReference teamRef) {
        return getFromName(teamRef);
    }
    
    /**
     * Every role row gets the same type text, whichever role it is.
     */
    private String getToType(Role role) {
        return rb.getString("3");
    }

    /**
     * All team template rows share one type text; together with getToName it forms the key that
     * removeAssignee searches for.
     */
    private String getToType(TeamTemplateReference teamRef) {
        return rb.getString("269");
    }

    /**
     * Builds the whole component tree and wires the listeners; the source lists stay empty until a
     * tab is selected or initialize runs.
     */
    WfAssignedActivityResourcePool(WfTemplateObjectEditor wfAssignedActivityTemplateEditor) {
        ResourceBundle bundle1;
        // Both bundles follow the client locale from WTContext; rb is kept for later type and
        // label texts, while bundle1 only supplies the groups tab text.
        rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
                                      WTContext.getContext().getLocale());
        bundle1 = ResourceBundle.getBundle("wt.clients.beans.BeansRB",
                                           WTContext.getContext().
                                           getLocale());
        this.wfAssignedActivityTemplateEditor = wfAssignedActivityTemplateEditor;
        contextGroup = WTContext.getContext().getThreadGroup();
        setLayout(new GridBagLayout());
        setFont(new Font("Dialog", Font.PLAIN, 11));
        setSize(800, 293);
        setVisible(false);
        participantsPanel.setLayout(new GridLayout(1, 1, 0, 0));
        add(participantsPanel, new GridBagConstraintsD(0, 0, 1, 1, 1.0, 1.0,
                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                       new Insets(10, 10, 5,
                                                                  10), 0, 0));
        participantsPanel.setBounds(10, 10, 705, 222);
        fromPanel.setLayout(new GridBagLayout());
        participantsPanel.add(fromPanel);
        fromPanel.setBounds(0, 0, 752, 222);

        // Seven rows hold, top to bottom, the role label, the role choice, the pool label and the
        // four tab labels.
        tabsPanel.setLayout(new GridLayout(7, 1, 0, 0));
        fromPanel.add(tabsPanel,
                      new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
        tabsPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabsPanel.setBounds(0, 0, 64, 144);
        try {
            groupsTab.setText(bundle1.getString("35"));
            roleLabel.setText(rb.getString("363"));
            poolLabel.setText(rb.getString("364"));
        } catch (PropertyVetoException pve) {
        }
        tabsPanel.add(roleLabel);
        roleLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        roleLabel.setBounds(0, 24, 64, 24);
        tabsPanel.add(roleChoice);
        roleChoice.setFont(new Font("Dialog", Font.PLAIN, 11));
        roleChoice.setBounds(0, 24, 64, 24);
        tabsPanel.add(poolLabel);
        poolLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        poolLabel.setBounds(0, 24, 64, 24);
        tabsPanel.add(groupsTab);
        groupsTab.setFont(new Font("Dialog", Font.PLAIN, 11));
        groupsTab.setBounds(0, 24, 64, 24);
        try {
            teamsTab.setText("TeamTemplates");
        } catch (PropertyVetoException pve) {
        }
        tabsPanel.add(teamsTab);
        teamsTab.setBounds(0, 96, 64, 24);
        try {
            containerTeamTab.setText(rb.getString("377"));
        } catch (PropertyVetoException pve) {
        }
        tabsPanel.add(containerTeamTab);
        containerTeamTab.setBounds(0, 96, 64, 24);
        try {
            rolesTab.setText(rb.getString("417"));
        } catch (PropertyVetoException pve) {
        }
        tabsPanel.add(rolesTab);
        rolesTab.setBounds(0, 96, 64, 24);
        try {
            cardPanel.setBevelStyle(BorderPanel.BEVEL_RAISED);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setIPadBottom(0);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setIPadSides(1);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setPaddingRight(0);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setPaddingBottom(0);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setPaddingTop(0);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setIPadTop(1);
        } catch (PropertyVetoException pve) {
        }
        try {
            cardPanel.setPaddingLeft(0);
        } catch (PropertyVetoException pve) {
        }
        // Cards are registered under the tab constants so that setTabSelected can show one by
        // name.
        cardPanel.setLayout(new CardLayout(5, 5));
        fromPanel.add(cardPanel,
                      new GridBagConstraintsD(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));
        cardPanel.setBounds(64, 0, 550, 222);
        groupsPanel.setLayout(new GridLayout(1, 1, 0, 0));
        cardPanel.add(GROUPS_TAB, groupsPanel);
        groupsPanel.setBounds(0, 0, 20, 40);
        groupsPanel.add(findGroupPanel);
        findGroupPanel.setBounds(0, 0, 337, 200);
        teamsPanel.setLayout(new GridLayout(1, 1, 0, 0));
        cardPanel.add(TEAMS_TAB, teamsPanel);
        teamsPanel.setBounds(5, 5, 137, 210);
        teamsPanel.setVisible(false);
        teamList.setMultipleMode(true);
        teamsPanel.add(teamList);
        teamList.setBounds(0, 0, 337, 210);
        containerTeamPanel.setLayout(new GridLayout(1, 1, 0, 0));
        cardPanel.add(CONTAINERTEAM_TAB, containerTeamPanel);
        containerTeamPanel.setBounds(5, 5, 137, 210);
        containerTeamPanel.setVisible(false);
        containerTeamList.setMultipleMode(true);
        containerTeamPanel.add(containerTeamList);
        containerTeamList.setBounds(0, 0, 337, 210);
        
        rolesPanel.setLayout(new GridLayout(1, 1, 0, 0));
        cardPanel.add(ROLES_TAB, rolesPanel);
        rolesPanel.setBounds(50, 50, 137, 210);
        rolesPanel.setVisible(false);
        // roleList starts in single selection; the Ctrl-click and Ctrl-key handlers switch it to
        // multiple mode.
        roleList.setMultipleMode(false);
        rolesPanel.add(roleList);
        roleList.setBounds(0, 0, 337, 210);
        moverPanel.setLayout(new GridLayout(2, 1, 0, 5));
        fromPanel.add(moverPanel,
                      new GridBagConstraintsD(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                              new Insets(0, 5, 0, 5), 0, 0));
        moverPanel.setBounds(419, 85, 28, 51);
        // Both mover buttons start disabled; list selections enable >> and table selections enable
        // <<.
        addButton.setLabel(">>");
        addButton.setEnabled(false);
        moverPanel.add(addButton);
        addButton.setFont(new Font("Dialog", Font.BOLD, 12));
        addButton.setBounds(0, 0, 28, 23);
        removeButton.setLabel("<<");
        removeButton.setEnabled(false);
        moverPanel.add(removeButton);
        removeButton.setFont(new Font("Dialog", Font.BOLD, 12));
        removeButton.setBounds(0, 28, 28, 23);
        toPanel.setLayout(new GridLayout(1, 1, 0, 0));
        fromPanel.add(toPanel,
                      new GridBagConstraintsD(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                              new Insets(0, 5, 0, 5), 0, 0));
        toPanel.setBackground(Color.white);
        toPanel.setBounds(452, 0, 252, 222);
        teamLabel.setAlignment(Label.CENTER);
        teamLabel.setBounds(176, 1, 14, 22);
        // A blank first item gives each team choice an index 0 that means no choice.
        teamChoice.addItem("                        ");
        try {
            teamChoice.select(0);
        } catch (IllegalArgumentException iae) {
        }
        teamChoice.setBounds(190, 0, 100, 25);
        teamChoice.setVisible(false);
        teamTextField.setEditable(false);
        teamTextField.setBounds(190, 0, 24, 25);
        teamTextField.setVisible(false);
        teamVarLabel.setAlignment(Label.CENTER);
        teamVarLabel.setBounds(290, 1, 14, 22);
        teamVarChoice.addItem("                        ");
        try {
            teamVarChoice.select(0);
        } catch (IllegalArgumentException iae) {
        }
        teamVarChoice.setBounds(304, 0, 100, 25);
        teamVarChoice.setVisible(false);
        teamVarTextField.setEditable(false);
        teamVarTextField.setBounds(304, 0, 24, 25);
        teamVarTextField.setVisible(false);
        assigneeTable = new AssigneeMultiList();
        toPanel.add(assigneeTable);
        teamLabel.setText(rb.getString("267"));
        teamVarLabel.setText(rb.getString("268"));
        // Tab texts are set again from the bundles here, replacing the earlier texts; a veto is
        // reported to the user.
        try {
            groupsTab.setText(bundle1.getString("35"));
            teamsTab.setText(rb.getString("270"));
            containerTeamTab.setText(rb.getString("377"));
            rolesTab.setText(rb.getString("417"));
        } catch (PropertyVetoException pve) {
            Util.displayException(this, pve);
        }

        // One listener instance per event kind dispatches on the event source to the matching
        // handler method.
        SymItem symItem = new SymItem();
        roleChoice.addItemListener(symItem);
        teamChoice.addItemListener(symItem);
        teamVarChoice.addItemListener(symItem);
        SymMouse symMouse = new SymMouse();
        groupsTab.addMouseListener(symMouse);
        teamsTab.addMouseListener(symMouse);
        containerTeamTab.addMouseListener(symMouse);
        rolesTab.addMouseListener(symMouse);
        SymAction symAction = new SymAction();
        addButton.addActionListener(symAction);
        removeButton.addActionListener(symAction);
        SymPropertyChange symPropertyChange = new SymPropertyChange();
        teamList.addItemListener(symItem);
        containerTeamList.addItemListener(symItem);
        roleList.addItemListener(symItem);
        SymKey symKey = new SymKey();
        teamList.addMouseListener(symMouse);
        teamList.addKeyListener(symKey);
        containerTeamList.addMouseListener(symMouse);
        containerTeamList.addKeyListener(symKey);
        roleList.addMouseListener(symMouse);
        roleList.addKeyListener(symKey);
        findGroupPanel.addPropertyChangeListener(symPropertyChange);
        // Focus on the panel itself reaches SymFocus, which rebuilds the table after a role
        // change.
        addFocusListener(new SymFocus());
        // If the container cannot be obtained, the error is shown and context_ref stays null for
        // both the group search and the team lookup.
        try {
            context_ref = Util.getContext();
            findGroupPanel.setContainerRef(context_ref);
        } catch (WTException we) {
            Util.displayException(this, we);
        }
    }

    /**
     * Once the peer exists, widens the parent frame to 830 pixels, keeping its height, and
     * revalidates so the wider layout takes effect.
     */
    public void addNotify() {
        super.addNotify();
        Frame frame1 = Util.getParentFrame(this);
        frame1.setSize(830, frame1.getHeight());
        Util.getParentFrame(this).validate();
    }

    Panel participantsPanel = new Panel();
    Panel fromPanel = new Panel();
    Panel tabsPanel = new Panel();
    Label3D groupsTab = new Label3D();
    Label3D teamsTab = new Label3D();
    Label3D containerTeamTab = new Label3D();
    Label3D rolesTab = new Label3D();
    BorderPanel cardPanel = new BorderPanel();
    Label roleLabel = new Label();
    Label poolLabel = new Label();
    Choice roleChoice = new Choice();
    Panel groupsPanel = new Panel();
    FindGroupPanel findGroupPanel = new FindGroupPanel();
    Panel teamsPanel = new Panel();
    Panel containerTeamPanel = new Panel();
    Panel rolesPanel = new Panel();
    List teamList = new List(4);
    List containerTeamList = new List(4);
    List roleList = new List(4);
    Panel moverPanel = new Panel();
    Button addButton = new Button();
    Button removeButton = new Button();
    Panel toPanel = new Panel();
    Label teamLabel = new Label();
    Choice teamChoice = new Choice();
    TextField teamTextField = new TextField(10);
    Label teamVarLabel = new Label();
    Choice teamVarChoice = new Choice();
    TextField teamVarTextField = new TextField(10);

    /**
     * Routes item events: the two team choices keep each other exclusive, the three source lists
     * toggle >>, and roleChoice switches the shown pool. The single | operators evaluate every
     * comparison, which has no side effect here.
     */
    class SymItem implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            Object object = itemEvent.getSource();
            if (object == teamChoice)
                teamChoice_ItemStateChanged(itemEvent);
            else if (object == teamVarChoice)
                teamVarChoice_ItemStateChanged(itemEvent);
            else if (object == teamList | object == containerTeamList | object == roleList)
                fromList_ItemStateChanged(itemEvent);
            else if (object == roleChoice) {
                roleChoice_ItemStateChanged(itemEvent);
            }
        }
    }

    /**
     * Maps the chosen display text back to its Role through nameRoleMap; an unknown text yields
     * null, which setSelectedRole turns into clearing the table.
     */
    void roleChoice_ItemStateChanged(ItemEvent itemEvent) {
        String roleName = roleChoice.getSelectedItem();
        setSelectedRole(nameRoleMap.get(roleName));	
        
        try {
        // Rebuilds at once rather than waiting for focus; without a poolMap there is nothing to
        // show. Errors are only printed.
        if (poolMap != null) {
        	populatePools();
        }
        } catch (WTException wte) {
        	wte.printStackTrace();
        }
    }
    
    /**
     * Choosing a non-blank team resets the team variable choice to its blank item, so at most one
     * of the two names a team.
     */
    void teamChoice_ItemStateChanged(ItemEvent itemEvent) {
        if (teamChoice.getSelectedIndex() != 0) {
            teamVarChoice.select(0);
        }
    }

    /**
     * Mirror of teamChoice_ItemStateChanged: a non-blank variable clears the team choice.
     */
    void teamVarChoice_ItemStateChanged(ItemEvent itemEvent) {
        if (teamVarChoice.getSelectedIndex() != 0) {
            teamChoice.select(0);
        }
    }

    /**
     * Tab labels switch cards; presses on teamList and roleList set their selection mode. Presses
     * on containerTeamList match no branch and do nothing.
     */
    class SymMouse extends MouseAdapter {
        public void mousePressed(MouseEvent mouseEvent) {
            Object object = mouseEvent.getSource();
            if (object == groupsTab)
                groupsTab_mousePressed(mouseEvent);
            else if (object == teamsTab)
                teamsTab_mousePressed(mouseEvent);
            else if (object == containerTeamTab)
                containerTeamTab_mousePressed(mouseEvent);
            else if (object == rolesTab)
                rolesTab_mousePressed(mouseEvent);
            else if (object == teamList)
                teamList_MousePressed(mouseEvent);
            else if (object == roleList) {
            	roleList_MousePressed(mouseEvent);
            }
        }
    }
    
    /**
     * Ctrl-click switches to multiple mode so the click adds to the selection; a plain click
     * returns to single mode, for example to pick just one role.
     */
    void roleList_MousePressed(MouseEvent mouseevent) {
    	if (mouseevent.isControlDown()) {
            if (!roleList.isMultipleMode()) {
            	roleList.setMultipleMode(true);
            }
        } else {
            if (roleList.isMultipleMode()) {
            	roleList.setMultipleMode(false);
            }
        }
    }

    void groupsTab_mousePressed(MouseEvent mouseEvent) {
        setTab(GROUPS_TAB);
    }

    void teamsTab_mousePressed(MouseEvent mouseEvent) {
        System.out.println("CONTAINER TEAM: team_tab pressed");
        setTab(TEAMS_TAB);
    }

    void containerTeamTab_mousePressed(MouseEvent mouseEvent) {
        System.out.println("CONTAINER TEAM: containetteam_tab pressed");
        setTab(CONTAINERTEAM_TAB);
    }
    
    void rolesTab_mousePressed(MouseEvent mouseEvent) {
    	System.out.println("ROLES: roles_tab pressed");
    	setTab(ROLES_TAB);
    }

    //
    //   Two-column list showing each assignee of the selected role's
    //   pool and its type.
    //

    class AssigneeMultiList extends CheckboxMultiList {
        /**
         * Each table row has one backing entry: a WfPrincipalAssignee, WfTeamAssignee or
         * WfRoleAssignee in these vectors, or the single context team string. The vectors stay
         * null until their first add, and clear sets them back to null.
         */
        private Vector principalAssignees = null;
        private Vector teamAssignees = null;
        private String containerTeamAssignee = null;
        private Vector roleAssignees = null;

        /**
         * Sets up two columns with localized headings and a listener that enables << on row
         * selection; a veto is reported to the user.
         */
        public AssigneeMultiList() {
            ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
            try {
                setNumberOfCols(2); 
                setHeading(rb.getString("365"), 0); // Assignee
                setHeading(rb.getString("220"), TYPE); // Type
                addItemListener(new AssigneeListListener());
            } catch (PropertyVetoException pve) {
                Util.displayException(this, pve);
            }
            setBackground(Color.white);
            setSize(0, 0);
        }

        /**
         * Removes only the visible row; callers pair it with removeAssignee, which drops the
         * backing entry.
         */
        public void removeRow(int rowIndex) {
            super.removeRow(rowIndex);
        }

        public Vector getPrincipalAssignees() {
            return principalAssignees;
        }

        public Vector getRoleAssignees() {
        	return roleAssignees;
        }

        public Vector getTeamAssignees() {
            return teamAssignees;
        }

        /**
         * Finds a backing assignee by a row's rendered name and type text, searching principals,
         * then teams, then roles, and returns the first match; the context team is not kept in
         * these vectors, so its row yields null.
         */
        public WfAssignee getAssignee(String assigneeString, String assigneeTypeString) throws WTException {
            if (principalAssignees != null) {
                for (int i = 0; i < principalAssignees.size(); i++) {
                    WfPrincipalAssignee principalAssignee = (WfPrincipalAssignee)principalAssignees.elementAt(i);
                    String testAssigneeString = getToName(principalAssignee.getPrincipal().getPrincipal());
                    String testAssigneeTypeString = getToType(principalAssignee.getPrincipal().getPrincipal());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                        return (WfPrincipalAssignee)principalAssignees.elementAt(i);
                    }
                }
            }
            if (teamAssignees != null) {
                for (int i = 0; i < teamAssignees.size(); i++) {
                    WfTeamAssignee teamAssignee = (WfTeamAssignee)teamAssignees.elementAt(i);
                    String testAssigneeString = getToName(teamAssignee.getTeamTemplate());
                    String testAssigneeTypeString = getToType(teamAssignee.getTeamTemplate());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                        return (WfTeamAssignee)teamAssignees.elementAt(i);
                    }
                }
            }
            if (roleAssignees != null) {
                for (int i = 0; i < roleAssignees.size(); i++) {
                    WfRoleAssignee roleAssignee = (WfRoleAssignee)roleAssignees.elementAt(i);
                    String testAssigneeString = getToName(roleAssignee.getRole());
                    String testAssigneeTypeString = getToType(roleAssignee.getRole());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                        return (WfRoleAssignee)roleAssignees.elementAt(i);
                    }
                }
            }
            return null;
        }

        /**
         * Selects every row whose two cells equal the given texts, after clearing any previous
         * selection; the add paths use it to point at an existing duplicate instead of adding it
         * again.
         */
        public void selectAssignee(String assigneeString, String assigneeTypeString) throws WTException {
            deselectAll();
            for (int i = 0; i < getNumberOfRows(); i++) {
                if (getCellText(i, WfAssignedActivityResourcePool.ASSIGNEE).equals(assigneeString) &&
                    getCellText(i, WfAssignedActivityResourcePool.TYPE).equals(assigneeTypeString)) {
                    selectRow(i);
                }
            }
        }

        /**
         * Resets rows and backing entries without firing events, so poolMap and the listeners are
         * unaffected.
         */
        public void clear() {
            super.clear();
            principalAssignees = null;
            teamAssignees = null;
            containerTeamAssignee = null;
            roleAssignees = null;
        }

        /**
         * Drops the backing entry matching a row's texts and fires a remove event in the same form
         * fireAddEvent recorded, so removeFromPoolMap finds the equal string. The row itself stays
         * for the caller to remove.
         */
        public void removeAssignee(String assigneeString, String assigneeTypeString) throws WTException {
            
        	// The context team is keyed by its untranslated type text, the same literal that
        	// addAssignee(String) writes into the TYPE column.
        	if (assigneeTypeString.equalsIgnoreCase("Context Team")) {
                fireRemoveEvent(containerTeamAssignee);
                containerTeamAssignee = null;
                return;
            }

            if (principalAssignees != null) {
                for (int i = 0; i < principalAssignees.size(); i++) {
                    WfPrincipalAssignee principalAssignee = 
                        (WfPrincipalAssignee)principalAssignees.elementAt(i);
                    String testAssigneeString = 
                        getToName(principalAssignee.getPrincipal().getPrincipal());
                    String testAssigneeTypeString = 
                        getToType(principalAssignee.getPrincipal().getPrincipal());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                        // Only the first match is removed and the method returns at once; the add
                        // paths refuse duplicates, so no second equal entry is expected.
                        principalAssignees.removeElementAt(i);
                        fireRemoveEvent(principalAssignee.getPrincipal());
                        return;
                    }
                }
            }
            if (teamAssignees != null) {
                for (int i = 0; i < teamAssignees.size(); i++) {
                    WfTeamAssignee teamAssignee = (WfTeamAssignee)teamAssignees.elementAt(i);
                    String testAssigneeString = getToName(teamAssignee.getTeamTemplate());
                    String testAssigneeTypeString = getToType(teamAssignee.getTeamTemplate());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                        teamAssignees.removeElementAt(i);
                        fireRemoveEvent(teamAssignee.getTeamTemplate());
                        return;
                    }
                }
            }
            if (roleAssignees != null) {
                for (int i = 0; i < roleAssignees.size(); i++) {
                	WfRoleAssignee roleAssignee = (WfRoleAssignee) roleAssignees.elementAt(i);
                    String testAssigneeString = getToName(roleAssignee.getRole());
                    String testAssigneeTypeString = getToType(roleAssignee.getRole());
                    if ((testAssigneeString.equals(assigneeString)) &&
                        (testAssigneeTypeString.equals(assigneeTypeString))) {
                    	roleAssignees.removeElementAt(i);
                    	// Roles are reported by their string value, the same form
                    	// addAssignee(Role) used when it fired the add.
                    	fireRemoveEvent(roleAssignee.getRole().getStringValue());
                    	return;
                    }
                }
            }
        }

        /**
         * Duplicate check for roles, using Role equality against each stored WfRoleAssignee.
         */
        public WfRoleAssignee getAssignee(Role role) {
            if (roleAssignees != null) {
                for (int i = 0; i < roleAssignees.size(); i++) {
                	WfRoleAssignee roleAssignee = (WfRoleAssignee) roleAssignees.elementAt(i);
                    if (role.equals(roleAssignee.getRole())) {
                        return roleAssignee;
                    }
                }
            }
            return null;            	
        }
        
        /**
         * Duplicate check for principals, comparing the given reference with each stored
         * WfPrincipalAssignee's reference by equals.
         */
        public WfPrincipalAssignee getAssignee(WTPrincipalReference principalReference) throws WTException {
            WTPrincipal thePrincipal = principalReference.getPrincipal();
            if ((thePrincipal instanceof Federated) && (!PersistenceHelper.isPersistent(thePrincipal))) {
                ((Federated)thePrincipal).getSourceObjectId();
            }
            if (principalAssignees != null) {
                for (int i = 0; i < principalAssignees.size(); i++) {
                    WfPrincipalAssignee principalAssignee = (WfPrincipalAssignee)principalAssignees.elementAt(i);
                    if (principalReference.equals(principalAssignee.getPrincipal())) {
                        return principalAssignee;
                    }
                }
            }
            return null;            
        }

        /**
         * Wraps the role in a new WfRoleAssignee. Only a new row added outside a rebuild updates
         * poolMap and notifies listeners, so re-adding an existing role changes nothing but the
         * selection.
         */
        public void addAssignee(Role role) throws WTException {
        	
        	WfRoleAssignee roleAssignee = new WfRoleAssignee();
        	try {
        		roleAssignee.setRole(role);
        	} catch (WTPropertyVetoException wtpve) {
        		wtpve.printStackTrace();
        	}
        	boolean addSuccess = addAssignee(roleAssignee);
        	
        	if (addSuccess) {
            	if (!initializing) {
            		fireAddEvent(role.getStringValue(), "Role");
            	}
            }
        }
        
        /**
         * Checks the row cap before anything else, so a full table throws even when the role is
         * already present.
         */
        public boolean addAssignee(WfRoleAssignee roleAssignee) throws WTException {
            validateMaxAssignees();
            deselectAll();
        	
        	Role role = roleAssignee.getRole();
        	
        	// A duplicate only reselects its existing row and reports false, which keeps the
        	// caller from firing an event.
        	if (getAssignee(role) != null) {        		
        		selectAssignee(getToName(role), getToType(role));
        		return false;
        	}
        	
        	// The new row goes at the end, at an index equal to the current row count, and is
        	// selected; with 3 rows, for example, the role lands at row 3.
        	int numRows = getNumberOfRows();
        	addTextCell(numRows, ASSIGNEE, getToName(role));
        	addTextCell(numRows, TYPE, getToType(role));
        	
        	if (roleAssignees == null) {
        		roleAssignees = new Vector(5);
        	}
        	roleAssignees.addElement(roleAssignee);
        	selectRow(numRows);
        	return true;
        	
        }

        /**
         * Same flow as the role overload: cap check, deselect, reselect on duplicate, otherwise
         * append a row at the end together with its backing entry.
         */
        public boolean addAssignee(WfPrincipalAssignee principalAssignee) 
            throws WTException {
            validateMaxAssignees();
            deselectAll();
            WTPrincipalReference principalRef = principalAssignee.getPrincipal();
            if (getAssignee(principalRef) != null) {
                selectAssignee(getToName(principalRef.getPrincipal()),getToType(principalRef.getPrincipal()));
                return false;
            }
            WTPrincipal thePrincipal = principalRef.getPrincipal();
            int numRows = getNumberOfRows();
            addTextCell(numRows,ASSIGNEE,getToName(thePrincipal));
            addTextCell(numRows,TYPE,getToType(thePrincipal));
            if (principalAssignees == null) {
                principalAssignees = new Vector(5);
            }
            principalAssignees.addElement(principalAssignee);
            selectRow(numRows);
            return true;
        }

        /**
         * Entry point used by the groups tab; the principal is wrapped into a reference first.
         */
        public void addAssignee(WTPrincipal principal) throws WTException {
            addAssignee(WTPrincipalReference.newWTPrincipalReference(principal));
        }

        /**
         * Wraps the reference in a new WfPrincipalAssignee; a veto while setting it is only
         * printed and the add still proceeds.
         */
        void addAssignee(WTPrincipalReference principalRef) throws WTException {
            WfPrincipalAssignee principalAssignee = new WfPrincipalAssignee();
            try {
                principalAssignee.setPrincipal(principalRef);
            } catch (WTPropertyVetoException pve) {
                pve.printStackTrace();
            }
            boolean addSuccess = addAssignee(principalAssignee);
            if (addSuccess) {
                if (!initializing) {
                    // Any principal, user or group, is reported to listeners with the type text
                    // Group.
                    fireAddEvent(principalRef, "Group");
                }
            }
        }

        /**
         * Adds the context team row; only one may exist, so a call while containerTeamAssignee is
         * set does nothing. It skips the row cap check and always uses the literal Context Team as
         * its type.
         */
        void addAssignee(String str) {
            deselectAll();
            int numRows = getNumberOfRows();
            if (containerTeamAssignee == null) {
                addTextCell(numRows, ASSIGNEE, str);
                addTextCell(numRows, TYPE, "Context Team");
                selectRow(numRows);

                if (!initializing) {
                    fireAddEvent(str, "Context Team");
                }
                // Stored after the event fires, so removeAssignee can later fire a remove with the
                // same string.
                containerTeamAssignee = str;
            }
        }

        /**
         * Duplicate check for team templates, comparing references with equals.
         */
        public WfTeamAssignee getAssignee(TeamTemplateReference teamTemplateRef) {

            if (teamAssignees != null) {
                for (int i = 0; i < teamAssignees.size(); i++) {
                    WfTeamAssignee teamTemplateAssignee = 
                        (WfTeamAssignee)teamAssignees.elementAt(i);
                    if (teamTemplateRef.equals(teamTemplateAssignee.getTeamTemplate())) {
                        return teamTemplateAssignee;
                    }
                }
            }

            return null;
        }

        /**
         * Team template variant of the add flow; its vector starts with capacity 1.
         */
        public boolean addAssignee(WfTeamAssignee teamTemplateAssignee) throws WTException {
            validateMaxAssignees();
            deselectAll();
            TeamTemplateReference teamTemplateRef = teamTemplateAssignee.getTeamTemplate();
            if (getAssignee(teamTemplateRef) != null) {
                selectAssignee(getToName(teamTemplateRef), getToType(teamTemplateRef));
                return false;
            }
            int numRows = getNumberOfRows();
            addTextCell(numRows, ASSIGNEE, getToName(teamTemplateRef));
            addTextCell(numRows, TYPE, getToType(teamTemplateRef));
            if (teamAssignees == null) {
                teamAssignees = new Vector(1);
            }
            teamAssignees.addElement(teamTemplateAssignee);
            selectRow(numRows);
            return true;
        }

        /**
         * Wraps the reference and, for a new row outside a rebuild, records it in poolMap and
         * notifies listeners with the type text Team.
         */
        public void addAssignee(TeamTemplateReference teamTemplateRef) throws WTException {
            WfTeamAssignee teamTemplateAssignee = new WfTeamAssignee();
            try {
                teamTemplateAssignee.setTeamTemplate(teamTemplateRef);
            } catch (WTPropertyVetoException pve) {
                pve.printStackTrace();
            }

            boolean addSuccess = addAssignee(teamTemplateAssignee);
            if (addSuccess) {
                if (!initializing) {
                    fireAddEvent(teamTemplateRef, "Team");
                }
            }
        }

        /**
         * Throws the localized bundle message, with the cap as its argument, once the table holds
         * MAX_ASSIGNEES rows or more; context team rows count toward that total.
         */
        void validateMaxAssignees() throws WTException {
            if (getNumberOfRows() >= MAX_ASSIGNEES) {
                Object args[] = { new Integer(MAX_ASSIGNEES) };
                throw new WTException("wt.clients.workflow.definer.DefinerRB", "223", args);
            }
        }

        /**
         * Produces completion text for an assignee: empty when it is not required or cannot carry
         * a policy, the count for a NUMBER policy, otherwise the policy type's display text. A
         * NUMBER policy with value 0 is raised to 1 on the policy object itself, so a stored 0
         * becomes and returns "1".
         */
        private String getCompletionString(WfAssignee assignee) throws WTException {
            // Fetched before the checks, so even an assignee that gets empty text has a new policy
            // attached if it had none.
            WfCompletionPolicy cp = getCompletionPolicy(assignee);
            if (assignee.isRequired() != true) {
                return "";
            }
            if (usesCompletionPolicy(assignee) != true) {
                return "";
            }
            if (cp.getName() == WfCompletionType.NUMBER) {
                if (cp.getValue() == 0) {
                    try {
                        cp.setValue(1);
                    } catch (WTPropertyVetoException pve) {
                        Util.displayException(this, pve);
                    }
                }
                return String.valueOf(cp.getValue());
            }
            if (cp.getName() == null) {
                return "";
            } else {
                return cp.getName().getDisplay();
            }
        }

        /**
         * Attaches a fresh policy when the assignee has none, so later calls see the same policy
         * object on the assignee; a veto is only printed.
         */
        private WfCompletionPolicy getCompletionPolicy(WfAssignee assignee) {
            WfCompletionPolicy cp = assignee.getCompletionPolicy();
            if (cp == null) {
                try {
                    cp = new WfCompletionPolicy();
                    assignee.setCompletionPolicy(cp);
                } catch (WTPropertyVetoException wtpve) {
                    wtpve.printStackTrace();
                }
            }
            return cp;
        }

        /**
         * Returns false for actor role assignees, principal assignees whose principal is a user,
         * and variable assignees typed as WTUser or ActorRole; every other assignee, including
         * groups, teams and roles, uses a policy.
         */
        public boolean usesCompletionPolicy(WfAssignee assignee) throws WTException
        {
            if (assignee instanceof WfActorRoleAssignee)
                return false;

            if (assignee instanceof WfPrincipalAssignee) {
                WfPrincipalAssignee princ = (WfPrincipalAssignee)assignee;
                WTPrincipal p = princ.getPrincipal().getPrincipal();
                if (p instanceof WTUser) {
                    return false;
                }
            }
            else if (assignee instanceof WfVariableAssignee) {
                WfVariableAssignee var = (WfVariableAssignee)assignee;
                // Variable assignees are told apart by their fully qualified type name text.
                String type = var.getTypeName();
                if (type.equals("wt.org.WTUser"))
                    return false;
                if (type.equals("wt.project.ActorRole"))
                    return false;
            }
            return true;
        }
        

        /**
         * Enables << exactly when at least one row is selected.
         */
        class AssigneeListListener implements ItemListener {
            public void itemStateChanged(ItemEvent ie) {
                int[] selectedRows = getSelectedRows();
                removeButton.setEnabled(selectedRows.length > 0);
            }
        }
    }



    /**
     * Routes the two mover buttons to their handlers.
     */
    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {

            Object object = e.getSource();
            if (object == addButton)
                addButton_ActionPerformed(e);
            else if (object == removeButton)
                removeButton_ActionPerformed(e);
        }
    }


    /**
     * Adds whatever the current tab has selected. Each item goes through an addAssignee overload,
     * which fires the events; if one throws, for instance at the row cap, the loop stops there,
     * items already added stay, and the error is shown.
     */
    void addButton_ActionPerformed(ActionEvent e) {
        try {
            if (currentTab == GROUPS_TAB) {
                WTGroup group = findGroupPanel.getSelectedGroup();
                if (group != null) {
                    assigneeTable.addAssignee(group);
                }
            }
            else if (currentTab == TEAMS_TAB) {
                // Selected texts are mapped back to references through the objectHolder keys built
                // by populateTeams.
                String[] list = teamList.getSelectedItems();
                if (list.length == 0)
                    return;
                for (int i = 0; i < list.length; i++)
                    assigneeTable.addAssignee((TeamTemplateReference)objectHolder.get("TEAM_" + list[i]));
            }

            else if (currentTab == CONTAINERTEAM_TAB) {
                String[] list = containerTeamList.getSelectedItems();
                if (list.length == 0)
                    return;
                // Context team texts go straight to addAssignee(String), which ignores them once a
                // context team row exists.
                for (int i = 0; i < list.length; i++)
                    assigneeTable.addAssignee(list[i]);
            }
            else if (currentTab == ROLES_TAB) {
            	// Indexes rather than texts are used because roleArray lines up with roleList by
            	// position.
            	int[] indices = roleList.getSelectedIndexes();
            	if (indices.length == 0) {
            		return;
            	}
            	for (int i = 0; i < indices.length; i++) {
            		Role role = (Role) roleArray.get(indices[i]);
            		assigneeTable.addAssignee(role);
            	}
            }
        } catch (WTException we) {
            Util.displayException(this, we);
        }
    }

    /**
     * Removes every selected row together with its backing entry and pool string.
     */
    void removeButton_ActionPerformed(ActionEvent e) {
        try {

            int[] selectedRows = assigneeTable.getSelectedRows();

            // Walking from the last selected row down keeps earlier indexes valid; with rows 1 and
            // 3 selected, row 3 goes first, whereas removing row 1 first would shift the old row 3
            // to index 2.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                int rowIndex = selectedRows[i];
                // Cell texts are read before removeRow because they are the only key
                // removeAssignee has.
                String assigneeString = assigneeTable.getCellText(rowIndex, WfAssignedActivityResourcePool.ASSIGNEE);
                String assigneeTypeString = assigneeTable.getCellText(rowIndex, WfAssignedActivityResourcePool.TYPE);
                assigneeTable.removeAssignee(assigneeString, assigneeTypeString);
                assigneeTable.removeRow(rowIndex);
            }
            // All selected rows are gone at this point, so << is disabled until a new row is
            // selected.
            removeButton.setEnabled(false);
        } catch (WTException we) {
            Util.displayException(this, we);
        }
    }


    /**
     * Forwards property changes of the group search so that >> follows whether a group is
     * selected.
     */
    class SymPropertyChange implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {

            Object object = event.getSource();
            if (object == findGroupPanel)
                findGroupPanel_propertyChange(event);
        }
    }

    /**
     * The source is one of the three source lists; >> is enabled while it has any selection.
     */
    void fromList_ItemStateChanged(ItemEvent itemEvent) {
        addButton.setEnabled(((List)itemEvent.getSource()).
                             getSelectedIndexes().length > 0);
    }

    /**
     * Same selection-mode toggle as roleList_MousePressed, applied to the team template list.
     */
    void teamList_MousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.isControlDown()) {
            if (!teamList.isMultipleMode())
                teamList.setMultipleMode(true);
        } else {
            if (teamList.isMultipleMode())
                teamList.setMultipleMode(false);
        }
    }

    /**
     * Key presses on teamList and roleList can turn on multiple mode; containerTeamList has no
     * branch here.
     */
    class SymKey extends KeyAdapter {
        public void keyPressed(KeyEvent keyEvent) {
            Object object = keyEvent.getSource();
            if (object == teamList)
                teamList_KeyPressed(keyEvent);
            else if (object == roleList) {
            	roleList_KeyPressed(keyEvent);
            }
        }
    }

    /**
     * Holding Ctrl switches the list to multiple mode and reselects the indexes read beforehand,
     * so the existing selection survives the switch and further clicks extend it.
     */
    void list_KeyPressed(KeyEvent keyEvent, List list) {
        if (keyEvent.isControlDown()) {
            int[] seledIndx = list.getSelectedIndexes();
            list.setMultipleMode(true);
            for (int i = 0; i < seledIndx.length; i++)
                list.select(seledIndx[i]);
        }
    }
    
    void teamList_KeyPressed(KeyEvent keyEvent) {
        list_KeyPressed(keyEvent, teamList);
    }
    
    void roleList_KeyPressed(KeyEvent keyEvent) {
    	list_KeyPressed(keyEvent, roleList);
    }


    void findUserPanel_propertyChange(PropertyChangeEvent event) {

        findUserPanel_propertyChange_Interaction1(event);
    }

    void findUserPanel_propertyChange_Interaction1(PropertyChangeEvent event) {
    }

    void findGroupPanel_propertyChange(PropertyChangeEvent event) {

        findGroupPanel_propertyChange_Interaction1(event);
    }

    /**
     * Exceptions from the group search are ignored and the button keeps its previous state.
     */
    void findGroupPanel_propertyChange_Interaction1(PropertyChangeEvent event) {
        try {
            addButton.setEnabled((findGroupPanel.getSelectedGroup() != null));
        } catch (Exception e) {
        }
    }
    
    /**
     * Listeners are kept in order of registration and notified in that order by the fire methods;
     * registering one twice makes it receive each event twice.
     */
    void addParticipantsChangeListener(ParticipantsChangeListener inListener) {
    	participantChangeListeners.add(inListener);
    }
    
    /**
     * A null role clears the table without firing events and leaves selectedRole unchanged.
     * Otherwise the role becomes current, its display text is selected in roleChoice, and
     * roleChanged defers the rebuild to the next focus gain.
     */
    void setSelectedRole(Role inRole) {
    	if (inRole == null) {
    		assigneeTable.clear();
    		return;
    	}
    	selectedRole = inRole;
    	roleChoice.select(selectedRole.getDisplay());
    	roleChanged = true;
    }
    
    /**
     * Returns the live map, so later adds and removes in this panel show up in what the caller
     * holds.
     */
    HashMap<Role, Vector<String>> getPoolMap() {
    	return poolMap;
    }
    
    /**
     * Registers a role in the choice and the pool map. A role whose display text is already
     * present is ignored entirely, including addContainerTeam. A new role gets an empty pool
     * unless poolMap already has one for it, and the panel is enabled.
     */
    void addRole(Role inRole, boolean addContainerTeam) {
    	
    	if (nameRoleMap.containsKey(inRole.getDisplay())) {
    		return; // already here
    	}
    	else {
        	nameRoleMap.put(inRole.getDisplay(), inRole); 
            roleChoice.add(inRole.getDisplay());
    	}
    	
    	if (poolMap == null) {
    		poolMap = new HashMap<Role, Vector<String>>();
    	}
        if (!poolMap.containsKey(inRole)) {
        	Vector<String> participants = new Vector<String>();
        	poolMap.put(inRole, participants);
        }
        
        this.setEnabled(true);
        // The Context Team string is appended without checking whether the pool already contains
        // it.
        if (addContainerTeam) {
        	poolMap.get(inRole).add("Context Team");
        }
    }
    
    /**
     * Removes the role from the choice and its pool from poolMap; poolMap must already exist, as
     * it does after addRole. Removing the last role disables the panel.
     */
    void removeRole(Role inRole) {
    	nameRoleMap.remove(inRole.getDisplay());
    	roleChoice.remove(inRole.getDisplay());

    	poolMap.remove(inRole);
    	
    	if (roleChoice.getItemCount() == 0) {
    		this.setEnabled(false);
    	}

    }
    
    /**
     * Replaces the pool data; the table is rebuilt only later, by a role change or by focus after
     * setSelectedRole.
     */
    void setPoolMap(HashMap<Role, Vector<String>> inPoolMap) {
    	poolMap = inPoolMap;
    }    
    
    /**
     * Records the reference's string form in the selected role's pool, then tells each listener,
     * passing the same type text and role.
     */
    private void fireAddEvent(ObjectReference ref, String type) {
    	addToPoolMap(ref, selectedRole);
    	for (ParticipantsChangeListener pListener : participantChangeListeners) {
    		pListener.resourcePoolAdded(ref, type, selectedRole);
    	}    	
    }
    
    /**
     * String entries, such as role string values and the context team name, are recorded
     * unchanged.
     */
    private void fireAddEvent(String refStr, String type) {
    	addToPoolMap(refStr, selectedRole);
    	for (ParticipantsChangeListener pListener : participantChangeListeners) {
    		pListener.resourcePoolAdded(refStr, type, selectedRole);
    	}    	
    }
    
    /**
     * Mirrors fireAddEvent: the pool string is removed first, then each listener is told.
     */
    private void fireRemoveEvent(ObjectReference ref) {
    	removeFromPoolMap(ref, selectedRole);
    	for (ParticipantsChangeListener pListener : participantChangeListeners) {
    		pListener.resourcePoolRemoved(ref, selectedRole);
    	}    	    	
    }
    
    private void fireRemoveEvent(String refStr) {
    	removeFromPoolMap(refStr, selectedRole);
    	for (ParticipantsChangeListener pListener : participantChangeListeners) {
    		pListener.resourcePoolRemoved(refStr, selectedRole);
    	}    	    	
    }
    
    /**
     * Appends the string form of refObj to the pool of inRole, creating the map and vector when
     * missing; a reference whose string form cannot be built is skipped. Equal strings are not
     * checked here; the addAssignee overloads refuse duplicates before an event is fired.
     */
    void addToPoolMap(Object refObj, Role inRole) {
    	String refString = getRefString(refObj);
    	if (refString == null) {
    		return;
    	}
    	Role role = inRole;
    	
    	if (poolMap == null) {
    		poolMap = new HashMap<Role, Vector<String>>();
    	}
    	
    	Vector<String> poolStrings = poolMap.get(role);
        if (poolStrings == null) {
        	poolStrings = new Vector<String>();
        }        	
    	poolStrings.add(refString); 
        poolMap.put(role, poolStrings);
    }
    
    /**
     * Removes the first equal string from the role's pool; poolMap must be non-null, and a role
     * without a pool is left alone.
     */
    void removeFromPoolMap(Object refObj, Role inRole) {
    	String refString = getRefString(refObj);
    	Role role = inRole;
    	
    	Vector<String> poolStrings = poolMap.get(role);
    	if (poolStrings != null) {
    		poolStrings.remove(refString);
    		poolMap.put(role, poolStrings);
    	}    		
    }
    
    /**
     * Any refObj that is neither a String nor an ObjectReference fails the cast with a
     * ClassCastException.
     */
    String getRefString(Object refObj) {
    	String refString = null;
    	// Strings are stored as they are. References are converted by WfResourcePool.toString, and
    	// if that fails, the error is logged and null is returned.
    	if (refObj instanceof String) {
    		refString = (String) refObj;
    	}
    	else {
    		try {
				refString = WfResourcePool.toString((ObjectReference) refObj);
			} catch (WTException wte) {
				wte.printStackTrace();
			}
    	}
    	
    	return refString;
    	
    }
    
    /**
     * Rebuilds the table from poolMap for selectedRole, converting each stored string back into a
     * table entry.
     */
    private void populatePools() throws WTException {
        
    	// Both a selected role and pool data are needed; otherwise the table is left as it is.
    	if ((selectedRole == null) || (poolMap == null)) {
    		return;
    	}
    		// The initializing flag stays set while rows are rebuilt from poolMap, so the
    		// addAssignee overloads skip fireAddEvent and the rebuild does not append to the pool
    		// or notify listeners a second time. The flag is cleared even if an addAssignee
    		// call throws.
    		initializing = true;
    		try {
        	// clear fires no events, so emptying the table does not change the pool being read.
        	assigneeTable.clear();

    		Vector<String> participants = poolMap.get(selectedRole);
    		if (participants != null) {
    			for (String pString : participants) {
    				// Each entry is decoded by its form: a context team name, a role string value,
    				// or else a WfResourcePool reference string.
    				if (isContainerTeam(pString)) {
    					assigneeTable.addAssignee(pString);
    				}
    				else if (isRole(pString)) {
    					// Role.toEnumeratedType turns the stored string value back into the Role
    					// instance.
    					assigneeTable.addAssignee((Role)Role.toEnumeratedType(pString));
    				}
    				else {
                        ObjectReference obj = null;
                        // Empty strings are skipped without a lookup.
                        if (!pString.equals("")) {
                            obj = WfResourcePool.getObjectReference(pString);
                        }
                        if (obj instanceof WTPrincipalReference) {
                            assigneeTable.addAssignee((WTPrincipalReference)obj);
                        } else if (obj instanceof TeamTemplateReference) {
                            assigneeTable.addAssignee((TeamTemplateReference)obj);
                        } else if (obj != null) {
                            Persistable p = obj.getObject();
                            if (p instanceof TeamTemplate) {
                                TeamTemplateReference tt = TeamTemplateReference.newTeamTemplateReference((TeamTemplate)p);
                                assigneeTable.addAssignee(tt);
                            }
                        }
    				}
    			}
    		}
    		} finally {
    		initializing = false;
    		}
    		// Revalidates so that the rebuilt rows are laid out.
    		this.validate();
    		return;
    }
    
    /**
     * Rebuilds roleChoice from the roles of the enclosing process template. HashMap keys come in
     * no fixed order, so the choice order is not sorted.
     */
    private void populateRoleChoice() throws WTException {
    	WfProcessTemplate pTemplate = null;
		pTemplate = getProcessTemplate();
		
    	HashMap rolesInCurrentTemplate = null;
		roleChoice.removeAll();
		
    	try {
    		rolesInCurrentTemplate = pTemplate.getRolesInCurrentTemplate();
		} catch (WfException wfe) {
			wfe.printStackTrace();
			// The error is printed and rethrown, so initialize stops before populatePools.
			throw wfe;
		}
		
    	for (Iterator iter = rolesInCurrentTemplate.keySet().iterator(); iter.hasNext();) {
    		addRole((Role) iter.next(), false);
    	}
    }
   
    /**
     * Resolves the process template that ultimately contains the edited activity, walking up
     * through block editors.
     */
    protected WfProcessTemplate getProcessTemplate() throws WTException {
   		// Walk container template editors
   	WfProcessTemplate pTemplate = null;
       	WfContainerTemplateEditor containerEditor = null;
		
       	containerEditor = wfAssignedActivityTemplateEditor.getContainer();                                                           

       	// Determine if we are working on a process template or block template
       	// and get the root process template from the container hierarchy.
    if (containerEditor instanceof WfProcessTemplateEditor) {
           pTemplate = (WfProcessTemplate)(containerEditor.getWfTemplate());
    } else if(containerEditor instanceof WfBlockTemplateEditor) {
       	pTemplate = getProcessTemplateFromBlock((WfBlockTemplateEditor)containerEditor);
    } else {
        // Any other container kind is an error, which propagates out of initialize.
        throw new WTException("ContainerTemplate is neither of type BlockTemplate or ProcessTemplate");
	} 
	return pTemplate;
	}
    
    /**
         * Get the WfProcessTemplate given a starting WfBlockTemplateEditor
         * @return WfProcessTemplate - the process template defined within the container
         * hierarchy.
         **/
        protected WfProcessTemplate getProcessTemplateFromBlock(WfBlockTemplateEditor aBlockEditor) throws WTException {

       	WfProcessTemplate pTemplate = null;
       	WfContainerTemplateEditor containerEditor = null;

       		// Each nesting level costs one recursive call; the walk ends at the first process
       		// template editor above the block.
       		containerEditor = aBlockEditor.getContainer();                                                           

       	// Determine if we are working on a process template or block template                                         
       	// and get the root process template from the container hierarchy.
    if (containerEditor instanceof WfProcessTemplateEditor) {
           pTemplate = (WfProcessTemplate)(containerEditor.getWfTemplate());
    } else if(containerEditor instanceof WfBlockTemplateEditor) {
       	pTemplate = getProcessTemplateFromBlock((WfBlockTemplateEditor)containerEditor);
    } else {
        throw new WTException("ContainerTemplate is neither of type BlockTemplate or ProcessTemplate");
	}

       	return pTemplate;
		
}
        
        /**
         * Handles focus on the panel itself: a pending role change rebuilds the table, and the
         * flag is cleared only after that succeeds, so a failed rebuild is tried again on the next
         * focus gain.
         */
        class SymFocus extends FocusAdapter {

            public void focusGained(FocusEvent e) {
                Object object = e.getSource();
                if (object == WfAssignedActivityResourcePool.this) {
                    try {
						if (roleChanged) {
		                    populatePools();
		                    roleChanged = false;
						}
					} catch (WTException wte) {
						wte.printStackTrace();
					}
                }

            }



        }

}
