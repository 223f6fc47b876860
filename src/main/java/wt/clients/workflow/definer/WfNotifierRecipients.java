/*
 * Builds the recipient editor for a notification method template: tab labels on the left switch a
 * card panel between pickers for users, groups, roles, actor roles, team templates, workflow
 * variables and typed email addresses, and a two-column table on the right lists the chosen
 * recipients. initialize reads each recipient category from the default value of a named variable
 * in the template's context signature and loads it into the table. save writes the table's
 * per-category vectors back into those same defaults. The add and remove buttons move items
 * between the active picker and the table. Picker lists hold display strings, and objectHolder
 * maps those strings back to the objects they stand for, while table rows are tied to stored
 * objects only by their recipient and type text.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.Label3D;

import wt.clients.beans.FindGroupPanel;
import wt.clients.beans.FindUserPanel;
import wt.clients.util.CheckboxMultiList;
import wt.fc.EnumeratedType;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.team.WfRoleHelper;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfExternalRecipientList;

final class WfNotifierRecipients extends Panel
{
    /**
     * Card names for the picker panels. setTabSelected and addButton_ActionPerformed compare tabs
     * with ==, so only these constant references select a tab; an equal string built elsewhere
     * would match none of them.
     */
    private static final String USERS_TAB = "usersCard";
    private static final String GROUPS_TAB = "groupsCard";
    private static final String ROLES_TAB = "rolesCard";
    private static final String ACTORS_TAB = "actorsCard";
    private static final String TEAMS_TAB = "teamsCard";
    private static final String VARIABLES_TAB = "variablesCard";
    private static final String EMAIL_TAB = "emailCard";

    // Prefix of role keys in the object holder
    private static final String ROLE_ITEM_PREFIX = "ROLE_";

    /**
     * Column indexes in the recipient table: RECIPIENT holds the display name and TYPE the type
     * text. The two strings together identify a row for selectRecipient and removeRecipient.
     */
    private static final int RECIPIENT = 0;
    private static final int TYPE = 1;

    /**
     * Row cap checked by validateMaxRecipients before every add; once the table holds this many
     * rows, each further add throws.
     */
    private static final int MAX_RECIPIENTS = 150;

    /**
     * Card currently shown. setTab reads it to lower the old tab label before raising the new one,
     * and addButton_ActionPerformed uses it to choose which picker supplies items.
     */
    private String currentTab = USERS_TAB;

    /**
     * Shared tab-label fonts: bold marks the selected tab and plain marks the others.
     */
    private static Font bold = new Font("Dialog", Font.BOLD, 11);
    private static Font plain = new Font("Dialog", Font.PLAIN, 11);

    /**
     * Owning editor. It supplies the method template whose context signature holds the recipient
     * defaults, the container whose signature lists the variables, and the editable flag.
     */
    WfInternalMethodTemplateEditor wfInternalMethodTemplateEditor;

    /**
     * Candidate team template references, fetched by populateTeams and kept even when empty, so
     * the lookup runs only while this is null.
     */
    Vector teams;

    private ThreadGroup contextGroup = null;
    /**
     * Container reference resolved in the constructor. It scopes the user and group searches and
     * the team template lookup, and it stays null if Util.getContext throws.
     */
    private WTContainerRef context_ref = null;

    /**
     * Right-hand table of chosen recipients. The constructor creates it only after rb is loaded,
     * because the table's own constructor reads its column headings from rb.
     */
    RecipientMultiList recipientTable = null;
    /**
     * Maps each picker display string to the object it stands for. Role keys carry
     * ROLE_ITEM_PREFIX, so a role whose display text equals an actor role's display text gets its
     * own entry. addToObjectHolder keeps the first object stored under a key.
     */
    private Hashtable objectHolder = new Hashtable();    

    // Enable ResourceBundle i18n
    ResourceBundle rb = null;

    //---------------------------------------------------------------------
    // WfNotifierRecipients methods
    //---------------------------------------------------------------------

    WfExternalRecipientList emailAddrs = new WfExternalRecipientList();

    /**
     * Loads the template's saved recipients into an emptied table. Each addRecipient call selects
     * its new row, so every loader follows it with deselectAll, and the table ends with nothing
     * selected. A WTException from any loader, such as reaching the row cap, stops the remaining
     * categories from loading and propagates to the caller.
     */
    void initialize() throws WTException 
    {
        // Re-selecting the current tab shows its card, runs that tab's lazy population and
        // refreshes the add button. setTab lowers and then raises the same label, which leaves it
        // raised correctly.
        setTab(currentTab);

        // Clearing first drops rows and category vectors from an earlier load, so repeated
        // initialize calls do not accumulate rows.
        recipientTable.clear();

        // A read-only template disables fromPanel, the container that holds the tabs, the cards,
        // the add and remove buttons and the recipient table.
        if (!wfInternalMethodTemplateEditor.isEditable())
        {
            fromPanel.setEnabled(false);
            validate();
        }

        // Loaders append rows in this order: principals, roles, actor roles, team templates,
        // variables, then email addresses. That order fixes the row order the table shows after a
        // load.
        initializePrincipals(); 
        initializeRoles();
        initializeActors();
        initializeTeams();
        initializeVariables();
        initializeEmailAddrs();
        validate();
    }

    /**
     * Once the native peer exists, the enclosing frame is widened to 750 pixels at its current
     * height and then revalidated so the wider layout takes effect.
     */
    public void addNotify() 
    {
        super.addNotify();

        Frame f = Util.getParentFrame(this);
        f.setSize(750, f.getHeight());
        Util.getParentFrame(this).validate();
    }

    private synchronized void populatePrincipals() throws Exception 
    {
        if(findGroupPanel.getGroupCount() != 0)
        {
            return;
        }

        Enumeration e = new SortedEnumeration(OrganizationServicesHelper.manager.findLikeGroups("*", context_ref.getContainer().getContextProvider()),
            new CollationKeyFactory (WTContext.getContext().getLocale()));

        while (e.hasMoreElements()) 
        {
            WTGroup group = (WTGroup)e.nextElement();
            addToObjectHolder(group.getName(), group);
        }
    }

    /**
     * Reads the 'principals' default value, a Vector of WTPrincipal, and adds each enabled
     * principal to the table. Disabled principals are skipped, so a later save leaves them out of
     * the stored list.
     */
    private void initializePrincipals() throws WTException 
    {
        Enumeration e = ((Vector) ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature().getVariableInfo("principals").getDefaultValue()).elements();
        while (e.hasMoreElements()) 
        {
            WTPrincipal p = (WTPrincipal)e.nextElement();

            if (p.isDisabled() == false) 
            {
                recipientTable.addRecipient(p);
                recipientTable.deselectAll();
            }
        }
    }

    /**
     * Fills the actor list only once; a non-empty list counts as already loaded. Each actor role
     * is keyed in objectHolder by its display text, the same text the list shows, so
     * addButton_ActionPerformed can map selections back to objects.
     */
    private synchronized void populateActors() throws WTException 
    {
        if(actorList.getItemCount() != 0)
        {
            return;
        }

        ActorRole[] actorRoles = ActorRole.getActorRoleSet();
        for(int i = 0; i < actorRoles.length; i++)
        {
            addToObjectHolder(getFromName(actorRoles[i]), actorRoles[i]);
            actorList.addItem(getFromName(actorRoles[i]));
        }
    }

    private void initializeActors() throws WTException 
    {
        Enumeration e = ((Vector) ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature().getVariableInfo("actors").getDefaultValue()).elements();
        while (e.hasMoreElements()) 
        {
            recipientTable.addRecipient((ActorRole)e.nextElement());
            recipientTable.deselectAll();
        }
    }

    /**
     * Fills the role list only once, from WfRoleHelper, and keeps only roles whose isSelectable is
     * true. Unselectable roles never appear in the picker, but initializeRoles can still put them
     * in the table from saved defaults.
     */
    private synchronized void populateRoles() throws WTException 
    {
        if(roleList.getItemCount() != 0)
        {
            return;
        }

        ArrayList list = WfRoleHelper.getRoleList(); 
        Role r = null;
        Iterator e = list.iterator();
        while (e.hasNext())
        {
            r = (Role)e.next();
            if(r.isSelectable()) 
            {
                // The key carries ROLE_ITEM_PREFIX while the list shows the bare display text.
                // Lookups must therefore add the prefix back, as the roles branch of
                // addButton_ActionPerformed does.
                addToObjectHolder(new String(ROLE_ITEM_PREFIX + getFromName(r)), r);
                roleList.addItem(getFromName(r));
            }
        }
    }

    /**
     * Adds each Role from the 'roles' default value. Unlike the picker, no isSelectable filter is
     * applied here.
     */
    private void initializeRoles() throws WTException 
    {
        Enumeration e = ((Vector) ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature().getVariableInfo("roles").getDefaultValue()).elements();
        while (e.hasMoreElements()) 
        {
            recipientTable.addRecipient((Role)e.nextElement());
            recipientTable.deselectAll();
        }
    }

    /**
     * Loads team template references for context_ref at most once and lists their names. If the
     * lookup returns no templates, teams becomes an empty non-null vector, and later calls neither
     * look up again nor add anything.
     */
    private synchronized void populateTeams() throws WTException 
    {
        if (teamList.getItemCount() != 0) 
        {
            return;
        }

        // populate team list
        if(teams == null)
        {
            // Each reference's name is both the list text and the objectHolder key. Two templates
            // with the same name therefore share one key, and the first one stored is the one
            // added.
            teams = TeamHelper.service.findCandidateTeamTemplates(context_ref);

            for (int i = 0; i < teams.size(); i++) 
            {
                String teamName = ((TeamTemplateReference)(teams.elementAt(i))).getName();
                teamList.addItem(teamName);
                addToObjectHolder(teamName, (TeamTemplateReference)(teams.elementAt(i)));
            }
        }
    }

    /**
     * Populates the team picker first, then adds the saved 'teamTemplates' defaults. That variable
     * may be absent from the signature, in which case only the picker is loaded. Each stored
     * TeamTemplate is wrapped in a new TeamTemplateReference because the table tracks team
     * recipients as references.
     */
    private void initializeTeams() throws WTException 
    {
        WfInternalMethodTemplate temp = (WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate();
        populateTeams();

        WfVariableInfo vInfo = temp.getContextSignature().getVariableInfo("teamTemplates");
        TeamTemplate teamTemplate = null;
        if (vInfo == null) return;

        Enumeration e = ((Vector) vInfo.getDefaultValue()).elements();
        while (e.hasMoreElements()) 
        {
            teamTemplate = (TeamTemplate)e.nextElement();

            recipientTable.addRecipient(TeamTemplateReference.newTeamTemplateReference(teamTemplate));
            recipientTable.deselectAll();
        }    
    }

    /**
     * Rebuilds the variable picker on every call from the container's context signature rather
     * than the method template's. It lists only variables whose type name exactly equals one of
     * the six names tested below. Picker text is 'name (type)'; for example, a variable approver
     * of type wt.org.WTUser shows as 'approver (wt.org.WTUser)'. Because addToObjectHolder keeps
     * the first object per key, a later WfVariableInfo with the same text does not replace the one
     * stored earlier.
     */
    private synchronized void populateVariables() throws WTException 
    {
        WfInternalMethodTemplate temp = (WfInternalMethodTemplate)wfInternalMethodTemplateEditor.getWfTemplate();
        // Emptying the list first keeps repeated calls, which come from tab selection, focus gain
        // and initializeVariables, from duplicating entries.
        variableList.removeAll();
        WfVariableInfo vInfoList[] = wfInternalMethodTemplateEditor.getContainer().getContextSignature().getVariableList();
        Vector vars = new Vector(vInfoList.length);
        
        for (int i = 0; i < vInfoList.length; i++)
        {
            // Type names are compared as exact strings, so a variable of any other type name,
            // including a subtype, is not offered.
            if (vInfoList[i].getTypeName().equals("wt.org.WTUser") ||
                vInfoList[i].getTypeName().equals("wt.org.WTGroup") ||
                vInfoList[i].getTypeName().equals("wt.project.Role") ||
                vInfoList[i].getTypeName().equals("wt.project.ActorRole") ||
                vInfoList[i].getTypeName().equals("wt.team.Team") ||
                vInfoList[i].getTypeName().equals("wt.team.TeamTemplate"))
            {
                vars.addElement(vInfoList[i]);

                variableList.add(getFromName(vInfoList[i]));
                addToObjectHolder(getFromName(vInfoList[i]), vInfoList[i]);
            }
        }
    }

    /**
     * Adds the saved 'variables' defaults and populates the variable picker only when there is at
     * least one. If the signature has no 'variables' entry, nothing happens.
     */
    private synchronized void initializeVariables() throws WTException 
    {
        WfVariableInfo vInfo = ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature().getVariableInfo("variables");
        if (vInfo == null) return;

        Enumeration e = null;
        e = ((Vector) vInfo.getDefaultValue()).elements();
        ProcessDataInfo pInfo = wfInternalMethodTemplateEditor.getContainer().getContextSignature();

        // Init only if 'variables' contains elements
        if (e != null && e.hasMoreElements() == true)
        {
            populateVariables();
            while (e.hasMoreElements()) 
            {
                recipientTable.addRecipient((WfVariableInfo)e.nextElement());
                recipientTable.deselectAll();
            }
        }
    }

    /**
     * Replaces emailAddrs with the saved WfExternalRecipientList and adds each address string to
     * the table. The table cell shows the address trimmed, while the stored string keeps it as
     * given.
     */
    private void initializeEmailAddrs() throws WTException 
    {
        emailAddrs = (WfExternalRecipientList) ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature().getVariableInfo("emailAddrs").getDefaultValue();
        
        Enumeration e = emailAddrs.elements();
        while (e.hasMoreElements()) 
        {
            recipientTable.addRecipient((String)e.nextElement());
            recipientTable.deselectAll();
        }
    }

    /**
     * Stores o under id only when id is new; for a duplicate id, the earlier object stays and o is
     * ignored.
     */
    private void addToObjectHolder(String id, Object o) 
    {
        if(!objectHolder.containsKey(id)) 
        {
            objectHolder.put(id, o);
        }
    }

    /**
     * Writes the table's per-category vectors back as default values of the template's recipient
     * variables. Team references become TeamTemplate objects through getTeamTemplateReferences.
     * Emails are copied into a new WfExternalRecipientList, the type initializeEmailAddrs casts
     * the value to.
     */
    void save() 
    {
        ProcessDataInfo pInfo = ((WfInternalMethodTemplate) wfInternalMethodTemplateEditor.getWfTemplate()).getContextSignature();
        WfVariableInfo vPrinc = pInfo.getVariableInfo("principals");
        WfVariableInfo vRoles = pInfo.getVariableInfo("roles");
        WfVariableInfo vActors = pInfo.getVariableInfo("actors");
        WfVariableInfo vTeamTemplates = pInfo.getVariableInfo("teamTemplates");        
        WfVariableInfo vVariables = pInfo.getVariableInfo("variables");
        WfVariableInfo vEmailAddrs = pInfo.getVariableInfo("emailAddrs");
        // Principals, roles and actor roles are handed over as the table's own Vector objects, not
        // copies. clear assigns new vectors instead of emptying these, so a later initialize does
        // not erase what was stored here.
        vPrinc.setDefaultValue(recipientTable.getPrincipals());
        vRoles.setDefaultValue(recipientTable.getRoles());
        vActors.setDefaultValue(recipientTable.getActorRoles());
        // Only these two variables are guarded, because they may be missing from the signature;
        // the other four are written unconditionally.
        if (vTeamTemplates != null) vTeamTemplates.setDefaultValue(recipientTable.getTeamTemplateReferences());
        if (vVariables != null) vVariables.setDefaultValue(recipientTable.getVariables());
        vEmailAddrs.setDefaultValue(new WfExternalRecipientList(recipientTable.getEmailAddrs().elements()));
    }

    /**
     * Lowers the current tab, raises the requested one, then records it. Order matters because
     * setTabSelected also sets the add button for the tab it handles, so the state set second, for
     * the new tab, is the one that remains.
     */
    private void setTab(String tab) 
    {
        setTabSelected(currentTab, false);
        setTabSelected(tab, true);
        currentTab = tab;
    }

    /**
     * Updates one tab label and, along the way, lazily fills that tab's picker and enables add
     * only when the picker has a selection. A selected tab gets a lowered bold label and its card
     * is shown; an unselected tab gets a raised plain label. Any exception, including a failed
     * population or a tab matching no constant so that label stays null, is shown with
     * Util.displayException instead of propagating.
     */
    private void setTabSelected(String tab, boolean selected) 
    {
        try {
            Label3D label = null;

            if (tab == USERS_TAB) 
            {
                label = usersTab;
                addButton.setEnabled((findUserPanel.getSelectedUser() != null));
            }
            else if (tab == GROUPS_TAB) 
            {
                label = groupsTab;
                addButton.setEnabled((findGroupPanel.getSelectedGroup() != null));
            }
            else if (tab == ROLES_TAB) 
            {
                populateRoles();
                label = rolesTab;
                addButton.setEnabled(roleList.getSelectedIndexes().length > 0);
            }
            else if (tab == ACTORS_TAB) 
            {
                populateActors();
                label = actorsTab;
                addButton.setEnabled(actorList.getSelectedIndexes().length > 0);
            }
            else if (tab == TEAMS_TAB) 
            {
                populateTeams();
                label = teamsTab;
                addButton.setEnabled(teamList.getSelectedIndexes().length > 0);
            }
            // Variables CardPanel
            else if (tab == VARIABLES_TAB) 
            {
                populateVariables();
                label = variablesTab;
                addButton.setEnabled(variableList.getSelectedIndexes().length > 0);
            }
            // Email CardPanel
            else if (tab == EMAIL_TAB) 
            {
                // This branch runs both when the email card is selected and when it is left, so
                // switching either way empties the address field.
                clearEmailAddr();
                label = emailTab;
            }

            if (selected == true)
            {
                label.setBevelStyle(Label3D.BEVEL_LOWERED);
                label.setFont(bold);
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, tab);
            }
            else
            {
                label.setBevelStyle(Label3D.BEVEL_RAISED);
                label.setFont(plain);
            }
        }
        catch (Exception ex) 
        {
            Util.displayException(this, ex);
        }
    }

    //---------------------------------------------------------------------
    // WfNotifierRecipients
    //---------------------------------------------------------------------

    private String getFromName(WTPrincipal p) 
    {
		// Users show as 'name (full name)'; for example, user u1 with full name User One becomes
		// 'u1 (User One)'. Other principals show only their name. The same text fills the table's
		// recipient cell.
		if(p instanceof WTUser)
		{
			return p.getName() + " (" + ((WTUser)p).getFullName() + ")";
		}
		else
		{
        	return p.getName();
		}
    }

    private String getToName(WTPrincipal p) 
    {
        return getFromName(p);
    }

    private String getToType(WTPrincipal p) 
    {
        // Type text comes from rb, with one key for WTUser and another for every other principal,
        // so a user and a group with equal display names form two distinct rows.
        return (p instanceof WTUser ? rb.getString("215") : rb.getString("216"));
    }

    /**
     * Roles and actor roles both use their localized display text, in the picker and in the table.
     */
    private String getFromName(EnumeratedType e) 
    {
        return e.getDisplay();
    }

    private String getToName(EnumeratedType e) 
    {
        return getFromName(e);
    }

    private String getToType(Role e) 
    {
        return rb.getString("3");
    }

    private String getToType(ActorRole e) 
    {
        return rb.getString("217");
    }

    private String getFromName(WfVariableInfo v) 
    {
        // Picker text includes the type, so variables with equal names but different types can be
        // told apart in the list.
        return v.getName() + " (" + v.getTypeName() + ")";
    }

    private String getToName(WfVariableInfo v) 
    {
        // In the table, the variable name and type go into separate columns, and the type cell
        // holds the raw type name rather than a bundle string.
        return v.getName();
    }

    private String getToType(WfVariableInfo v) 
    {
        return v.getTypeName();
    }

    private String getFromName(ProjectReference r) 
    {
        return r.getName();
    }

    private String getToName(ProjectReference p) 
    {
        return getFromName(p);
    }

    private String getToType(ProjectReference p) 
    {
        return rb.getString("218");
    }

    private String getFromName(TeamTemplateReference r) 
    {
        return r.getName();
    }

    private String getToName(TeamTemplateReference p) 
    {
        return getFromName(p);
    }

    private String getToType(TeamTemplateReference p) 
    {
        return rb.getString("269");
    }

    private String getFromName(String s) 
    {
        // Email text is trimmed for display. An address typed with surrounding spaces therefore
        // shows without them, and removeRecipient matches it in that trimmed form.
        return s.trim();
    }

    private String getToName(String s) 
    {
        return getFromName(s);
    }

    private String getToType(String s) 
    {
        return rb.getString("304");
    }


    /**
     * Builds the fixed AWT layout, localizes labels, creates the recipient table, wires listeners
     * and resolves the container. Tab labels first get English text, which is then overwritten
     * with bundle strings. Resolving the container comes last; if Util.getContext fails, the error
     * is shown and context_ref stays null.
     */
    WfNotifierRecipients(WfInternalMethodTemplateEditor editor) 
    {
        this.wfInternalMethodTemplateEditor = editor;
        contextGroup = WTContext.getContext().getThreadGroup();

        setLayout(new GridBagLayout());
        setBackground(java.awt.Color.lightGray);
        setFont(new Font("Dialog", Font.PLAIN, 11));
        setSize(600,293);
        setVisible(false);
        participantsPanel.setLayout(new GridLayout(1,1,0,0));
        // The outer panel holds one stretching participantsPanel. Inside it, fromPanel lays out
        // four grid-bag columns: tabs, cards, the add and remove buttons, and the recipient table.
        add(participantsPanel, new GridBagConstraintsD(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
        participantsPanel.setBounds(10,10,580,278);
        fromPanel.setLayout(new GridBagLayout());
        participantsPanel.add(fromPanel);
        fromPanel.setBounds(0,0,290,278);
        tabsPanel.setLayout(new GridLayout(8,1,0,0));
        fromPanel.add(tabsPanel, new GridBagConstraintsD(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tabsPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabsPanel.setBounds(0,0,64,144);
        // Each Label3D and BorderPanel setter can throw PropertyVetoException, so each call is
        // wrapped separately. A veto leaves that one property unchanged and construction
        // continues.
        try
            {
            usersTab.setBevelStyle(Label3D.BEVEL_LOWERED);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            usersTab.setText("Users");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(usersTab);
        usersTab.setFont(new Font("Dialog", Font.BOLD, 11));
        usersTab.setBounds(0,0,64,24);
        try
            {
            groupsTab.setText("Groups");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(groupsTab);
        groupsTab.setFont(new Font("Dialog", Font.PLAIN, 11));
        groupsTab.setBounds(0,24,64,24);
        try
            {
            rolesTab.setText("Roles");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(rolesTab);
        rolesTab.setBounds(0,48,64,24);
        try
            {
            actorsTab.setText("Actors");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(actorsTab);
        actorsTab.setBounds(0,72,64,24);
        try
            {
            teamsTab.setText("Team Templates");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(teamsTab);
        teamsTab.setBounds(0,96,64,24);
        try
            {
            variablesTab.setText("Variables");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(variablesTab);
        variablesTab.setBounds(0,120,64,24);
        try
            {
            emailTab.setText("Email");
            }
        catch (java.beans.PropertyVetoException e) {}
        tabsPanel.add(emailTab);
        emailTab.setBounds(0,144,64,24);
        try
            {
            cardPanel.setBevelStyle(symantec.itools.awt.BorderPanel.BEVEL_RAISED);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setIPadBottom(0);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setIPadSides(1);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setPaddingRight(0);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setPaddingBottom(0);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setPaddingTop(0);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setIPadTop(1);
            }
        catch (java.beans.PropertyVetoException e) {}
        try
            {
            cardPanel.setPaddingLeft(0);
            }
        catch (java.beans.PropertyVetoException e) {}
        // The card panel gets one card per tab, added under the same constant names that
        // setTabSelected passes to CardLayout.show.
        cardPanel.setLayout(new CardLayout(5,5));
        fromPanel.add(cardPanel, new GridBagConstraintsD(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        cardPanel.setBounds(64,0,188,278);
        usersPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(USERS_TAB,usersPanel);
        usersPanel.setBounds(5,5,175,266);
        usersPanel.add(findUserPanel);
        findUserPanel.setBounds(0,0,175,266);
        groupsPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(GROUPS_TAB,groupsPanel);
        groupsPanel.setBounds(5,5,175,266);
        groupsPanel.setVisible(false);
        groupsPanel.add(findGroupPanel);
        findGroupPanel.setBounds(0,0,175,266);
        rolesPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(ROLES_TAB,rolesPanel);
        rolesPanel.setBounds(5,5,175,266);
        rolesPanel.setVisible(false);
        roleList.setMultipleMode(true);
        rolesPanel.add(roleList);
        roleList.setBounds(0,0,175,266);
        actorsPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(ACTORS_TAB,actorsPanel);
        actorsPanel.setBounds(5,5,175,266);
        actorsPanel.setVisible(false);
        actorList.setMultipleMode(true);
        actorsPanel.add(actorList);
        actorList.setBounds(0,0,175,266);
        // Variables card panel UI
        variablesPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(VARIABLES_TAB,variablesPanel);
        variablesPanel.setBounds(5,5,175,266);
        variablesPanel.setVisible(false);
        variableList.setMultipleMode(true);
        variablesPanel.add(variableList);
        variableList.setBounds(0,0,175,266);
        teamsPanel.setLayout(new GridLayout(1,1,0,0));
        cardPanel.add(TEAMS_TAB,teamsPanel);
        teamsPanel.setBounds(5,5,175,266);
        teamsPanel.setVisible(false);
        teamList.setMultipleMode(true);
        teamsPanel.add(teamList);
        teamList.setBounds(0,0,175,266);
        // Email card panel UI
        emailPanel.setLayout(new GridBagLayout());
        cardPanel.add(EMAIL_TAB,emailPanel);
        emailPanel.setBounds(5,5,175,266);
        emailPanel.setVisible(false);
        emailAddrLabel.setText("Email Address:");
        emailAddrLabel.setAlignment(Label.CENTER);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 5, 5, 0);
        ((GridBagLayout)getLayout()).setConstraints(emailAddrLabel, c);
        emailPanel.add(emailAddrLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = 1;
        c2.anchor = GridBagConstraints.WEST;
        c2.fill = GridBagConstraints.NONE;
        c2.insets = new Insets(5, 5, 5, 0);
        ((GridBagLayout)getLayout()).setConstraints(emailAddrField, c2);
        emailPanel.add(emailAddrField, new GridBagConstraintsD(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        moverPanel.setLayout(new GridLayout(2,1,0,5));
        fromPanel.add(moverPanel, new GridBagConstraintsD(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        moverPanel.setBounds(257,113,28,51);
        addButton.setLabel(">>");
        addButton.setEnabled(false);
        moverPanel.add(addButton);
        addButton.setFont(new Font("Dialog", Font.BOLD, 12));
        addButton.setBounds(0,0,28,23);
        removeButton.setLabel("<<");
        removeButton.setEnabled(false);
        moverPanel.add(removeButton);
        removeButton.setFont(new Font("Dialog", Font.BOLD, 12));
        removeButton.setBounds(0,28,28,23);
        toPanel.setLayout(new GridLayout(1,1,0,0));
        fromPanel.add(toPanel, new GridBagConstraintsD(3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        toPanel.setBackground(java.awt.Color.white);
        toPanel.setBounds(290,0,290,278);

        // Localize resources
        rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());

        // This must come after rb is loaded, since the RecipientMultiList constructor reads its
        // headings from rb.
        recipientTable = new RecipientMultiList();
        // add Recipient table to the "To" panel
        toPanel.add(recipientTable);

        // Tab captions for users, groups, roles and actors come from a separate beans bundle; the
        // other captions and the email label come from rb.
        ResourceBundle rgb = ResourceBundle.getBundle("wt.clients.beans.BeansRB", WTContext.getContext().getLocale());

        try {
            // Localize components text values (Labels '...Tab')
            usersTab.setText(rgb.getString("36"));
            groupsTab.setText(rgb.getString("35"));
            rolesTab.setText(rgb.getString("38"));
            actorsTab.setText(rgb.getString("37"));
            teamsTab.setText(rb.getString("270"));
            variablesTab.setText(rb.getString("85"));
            emailTab.setText(rb.getString("304"));
            // Localize components text values (Labels '...')
            emailAddrLabel.setText(rb.getString("305"));
        }
        catch (PropertyVetoException ex)
        {
            Util.displayException(this, ex);
        }

        // When this panel gains focus, the variable picker is rebuilt so it reflects the
        // container's current variables.
        addFocusListener(new SymFocus());

        // One listener instance per event kind serves every source and dispatches on
        // event.getSource(). Selection changes in the four pickers drive the add button, and
        // clicks and key presses on the role, actor and team lists manage their selection mode.
        SymItem lSymItem = new SymItem();
        SymMouse lSymMouse = new SymMouse();
        usersTab.addMouseListener(lSymMouse);
        groupsTab.addMouseListener(lSymMouse);
        rolesTab.addMouseListener(lSymMouse);
        actorsTab.addMouseListener(lSymMouse);
        teamsTab.addMouseListener(lSymMouse);
        variablesTab.addMouseListener(lSymMouse);
        emailTab.addMouseListener(lSymMouse);
        SymAction lSymAction = new SymAction();
        addButton.addActionListener(lSymAction);
        removeButton.addActionListener(lSymAction);
        roleList.addItemListener(lSymItem);
        actorList.addItemListener(lSymItem);
        teamList.addItemListener(lSymItem);
        variableList.addItemListener(lSymItem);
        SymKey lSymKey = new SymKey();
        roleList.addMouseListener(lSymMouse);
        actorList.addMouseListener(lSymMouse);
        teamList.addMouseListener(lSymMouse);
        roleList.addKeyListener(lSymKey);
        actorList.addKeyListener(lSymKey);
        teamList.addKeyListener(lSymKey);
        // Key listener for emailAddrField
        emailAddrField.addKeyListener(lSymKey);
        SymPropertyChange lSymPropertyChange = new SymPropertyChange();
        // Property change listener for findUserPanel
        findUserPanel.addPropertyChangeListener(lSymPropertyChange);
        // Property change listener for findGroupPanel
        findGroupPanel.addPropertyChangeListener(lSymPropertyChange);
        
        try 
        { 
            // Util.getContext supplies the container that scopes the user and group searches; if
            // it throws, both find panels are left without it.
            context_ref = Util.getContext();
                         
            findUserPanel.setContainerRef(context_ref);
            findGroupPanel.setContainerRef(context_ref);                        
        }
        catch (WTException e) 
        {
            Util.displayException(this, e);
        }
    }

    java.awt.Panel participantsPanel = new java.awt.Panel();
    java.awt.Panel fromPanel = new java.awt.Panel();
    java.awt.Panel tabsPanel = new java.awt.Panel();
    symantec.itools.awt.Label3D usersTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D groupsTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D rolesTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D actorsTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D teamsTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D variablesTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.Label3D emailTab = new symantec.itools.awt.Label3D();
    symantec.itools.awt.BorderPanel cardPanel = new symantec.itools.awt.BorderPanel();
    java.awt.Panel usersPanel = new java.awt.Panel();
    FindUserPanel findUserPanel = new FindUserPanel();
    java.awt.Panel groupsPanel = new java.awt.Panel();
    FindGroupPanel findGroupPanel = new FindGroupPanel();
    java.awt.Panel rolesPanel = new java.awt.Panel();
    java.awt.List roleList = new java.awt.List(4);
    java.awt.Panel actorsPanel = new java.awt.Panel();
    java.awt.List actorList = new java.awt.List(4);
    // variablesPanel + variableList for variables CardPanel
    java.awt.Panel variablesPanel = new java.awt.Panel();
    java.awt.List variableList = new java.awt.List(4);
    // emailPanel + emailAddrLabel + emailAddrField for email CardPanel
    java.awt.Panel emailPanel = new java.awt.Panel();
    java.awt.Label emailAddrLabel = new java.awt.Label();
    java.awt.TextField emailAddrField = new java.awt.TextField();
    java.awt.Panel teamsPanel = new java.awt.Panel();
    java.awt.List teamList = new java.awt.List(4);
    java.awt.Panel moverPanel = new java.awt.Panel();
    java.awt.Button addButton = new java.awt.Button();
    java.awt.Button removeButton = new java.awt.Button();
    java.awt.Panel toPanel = new java.awt.Panel();

    /**
     * Reacts only when the focus event comes from this panel itself, not from a child component.
     */
    class SymFocus extends java.awt.event.FocusAdapter
    {
        public void focusGained(java.awt.event.FocusEvent event)
        {
            Object object = event.getSource();
            if (object == WfNotifierRecipients.this)
                WfNotifierRecipients_FocusGained(event);
        }
    }

    /**
     * Errors from the rebuild are shown rather than thrown, because a focus listener cannot throw
     * the checked WTException.
     */
    void WfNotifierRecipients_FocusGained(java.awt.event.FocusEvent event)
    {
        try 
        {
            populateVariables();
        }
        catch(WTException e) 
        {
            Util.displayException(this, e);
        }
    }

    /**
     * Every picker list routes to one handler, which bases the add button on the list that fired
     * the event.
     */
    class SymItem implements java.awt.event.ItemListener
    {
        public void itemStateChanged(java.awt.event.ItemEvent event)
        {
            Object object = event.getSource();
            if (object == roleList)
                fromList_ItemStateChanged(event);
            else if (object == actorList)
                fromList_ItemStateChanged(event);
            else if (object == variableList)
                fromList_ItemStateChanged(event);
            else if (object == teamList)
                fromList_ItemStateChanged(event);
        }
    }

    /**
     * Tab labels switch cards, and picker lists set their selection mode from the Ctrl key.
     */
    class SymMouse extends java.awt.event.MouseAdapter
    {
        public void mousePressed(java.awt.event.MouseEvent event)
        {
            Object object = event.getSource();
            if (object == usersTab)
                usersTab_mousePressed(event);
            else if (object == groupsTab)
                groupsTab_mousePressed(event);
            else if (object == rolesTab)
                rolesTab_mousePressed(event);
            else if (object == actorsTab)
                actorsTab_mousePressed(event);
            else if (object == teamsTab)
                teamsTab_mousePressed(event);
            else if (object == variablesTab)
                variablesTab_mousePressed(event);
            else if (object == emailTab)
                emailTab_mousePressed(event);
            else if (object == roleList)
                roleList_MousePressed(event);
            else if (object == actorList)
                actorList_MousePressed(event);
            else if (object == variableList)
                variableList_MousePressed(event);
            else if (object == teamList)
                teamList_MousePressed(event);
        }
    }

    /**
     * Each tab label hands its own constant to setTab, which keeps the == comparisons in
     * setTabSelected matching.
     */
    void usersTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(USERS_TAB);
    }

    void groupsTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(GROUPS_TAB);
    }

    void rolesTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(ROLES_TAB);
    }

    void actorsTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(ACTORS_TAB);
    }

    void teamsTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(TEAMS_TAB);
    }

    void variablesTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(VARIABLES_TAB);
    }

    void emailTab_mousePressed(java.awt.event.MouseEvent event)
    {
        setTab(EMAIL_TAB);
    }


    /**
     * Recipient table that keeps, besides its visible rows, one Vector per recipient kind. Rows
     * are appended in insertion order across all kinds, so a row's index says nothing about its
     * position in any vector; rows and vector entries are matched only by recipient and type text.
     * Each addRecipient overload checks the row cap, finds duplicates by equals, and leaves the
     * new or existing row selected.
     */
    class RecipientMultiList extends CheckboxMultiList
    {
        private Vector principals = new Vector();
        private Vector roles = new Vector();
        private Vector actorRoles = new Vector();
        private Vector teamReferences = new Vector();
        private Vector projectReferences = new Vector();
        private Vector variables = new Vector();
        private Vector emails = new Vector();

        /**
         * Sets two columns with headings from rb and white background.
         */
        public RecipientMultiList()
        {
            super();

            try 
            {
                setNumberOfCols(2);
                setHeading(rb.getString("106"), 0);
                setHeading(rb.getString("220"), 1);
                addItemListener(new RecipientTableItemListener());
                // Unqualified, this call resolves to the nested class's own empty initialize, not
                // to the enclosing panel's loader.
                initialize();
            }
            catch (PropertyVetoException e)
            {
                Util.displayException(this, e);
            }

            setBackground(Color.white);
            setSize(0,0);
        }

        /**
         * Remove is enabled exactly when at least one table row is selected.
         */
        class RecipientTableItemListener implements ItemListener
        {
            public void itemStateChanged(ItemEvent event)
            {
                int[] selectedRows = getSelectedRows();

                removeButton.setEnabled((selectedRows.length > 0));
            }
        }

        public void initialize() 
        {
        }

        /**
         * Returns the field itself rather than a copy, as do the roles, actor roles, variables and
         * emails getters.
         */
        public Vector getPrincipals()
        {
            return principals;
        }

        public Vector getRoles()
        {
            return roles;
        }

        public Vector getActorRoles()
        {
            return actorRoles;
        }

        /**
         * Builds a new Vector on each call by resolving every TeamTemplateReference with
         * getObject. Callers therefore get TeamTemplate objects, the form initializeTeams reads
         * back.
         */
        public Vector getTeamTemplateReferences()
        {
            Vector templates = new Vector(teamReferences.size());
            for(int i = 0; i < teamReferences.size(); i++)
            {
                templates.addElement(((TeamTemplateReference)teamReferences.elementAt(i)).getObject());
            }
            return templates;
        }

        public Vector getVariables()
        {
            return variables;
        }

        public Vector getEmailAddrs()
        {
            return emails;
        }

        /**
         * Clears the selection, then selects every row whose two cells equal the given texts. The
         * add overloads use it when the recipient is already present.
         */
        public void selectRecipient(String recipient, String type)
        throws WTException
        {
            deselectAll();

            for (int i = 0; i < getNumberOfRows(); i++)
            {
                if (getCellText(i, RECIPIENT).equals(recipient) &&
                    getCellText(i, TYPE).equals(type))
                {
                    selectRow(i);
                }
            }
        }

        /**
         * Empties the rows and assigns new category vectors instead of clearing the old ones, so
         * vectors handed out earlier, such as those given to save, keep their contents.
         */
        public void clear() 
        {
            super.clear();

            principals = new Vector();
            roles = new Vector();
            actorRoles = new Vector();
            teamReferences = new Vector();
            variables = new Vector();
            emails = new Vector();
        }

        /**
         * Checks principals, roles, actor roles, team references, variables and then emails, and
         * drops the first entry whose display name and type text match, stopping at the first hit.
         * Only the vector changes; the caller removes the table row itself.
         */
        public void removeRecipient(String recipient, String type)
        throws WTException
        {
            for (int i = 0; i < principals.size(); i++)
            {
                WTPrincipal p = (WTPrincipal)principals.elementAt(i);
                if (getToName(p).equals(recipient) &&
                    getToType(p).equals(type))
                {
                    principals.removeElementAt(i);
                    return;
                }
            }

            for (int i = 0; i < roles.size(); i++)
            {
                Role role = (Role)roles.elementAt(i);
                if (getToName(role).equals(recipient) &&
                    getToType(role).equals(type))
                {
                    roles.removeElementAt(i);
                    return;
                }
            }

            for (int i = 0; i < actorRoles.size(); i++)
            {
                ActorRole actorRole = (ActorRole)actorRoles.elementAt(i);

                if (getToName(actorRole).equals(recipient) &&
                    getToType(actorRole).equals(type))
                {
                    actorRoles.removeElementAt(i);
                    return;
                }
            }

            for (int i = 0; i < teamReferences.size(); i++)
            {
                TeamTemplateReference teamRef = (TeamTemplateReference)teamReferences.elementAt(i);

                if (getToName(teamRef).equals(recipient) &&
                    getToType(teamRef).equals(type))
                {
                    teamReferences.removeElementAt(i);
                    return;
                }
            }

            for (int i = 0; i < variables.size(); i++)
            {
                WfVariableInfo vInfo = (WfVariableInfo)variables.elementAt(i);

                if (getToName(vInfo).equals(recipient) &&
                    getToType(vInfo).equals(type))
                {
                    variables.removeElementAt(i);
                    return;
                }
            }

            for (int i = 0; i < emails.size(); i++)
            {
                String email = (String)emails.elementAt(i);

                if (getToName(email).equals(recipient) &&
                    getToType(email).equals(type))
                {
                    emails.removeElementAt(i);
                    return;
                }
            }
        }

        /**
         * Returns the stored principal equal to p by equals, or null when p is not yet in the
         * table.
         */
        public WTPrincipal getRecipient(WTPrincipal p)
        {
            if (principals != null)
            {
                for (int i = 0; i < principals.size(); i++)
                {
                    WTPrincipal pi = (WTPrincipal)principals.elementAt(i);
                    if (p.equals(pi)) return pi;
                }
            }

            return null;
        }

        /**
         * The cap is checked before the duplicate test, so with the table full, even re-adding an
         * existing principal throws. A duplicate selects its existing row instead of adding a
         * second one; a new principal gets a row at the end and is appended to principals.
         */
        public void addRecipient(WTPrincipal p)
        throws WTException
        {
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(p) != null)
            {
                selectRecipient(getToName(p), getToType(p));
                return;
            }

            // A new row always goes after the last existing row, whatever its kind.
            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(p));
            addTextCell(row, TYPE, getToType(p));

            if (principals == null) principals = new Vector(5);
            principals.addElement(p);

            // The new row is left selected; the initialize loaders undo this with deselectAll.
            selectRow(row);
        }

        /**
         * Roles are matched by equals, as in the principal lookup.
         */
        public Role getRecipient(Role r)
        {
            if (roles != null)
            {
                for (int i = 0; i < roles.size(); i++)
                {
                    Role ri = (Role)roles.elementAt(i);
                    if (r.equals(ri)) return ri;
                }
            }

            return null;
        }

        public void addRecipient(Role r)
        throws WTException
        {
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(r) != null)
            {
                selectRecipient(getToName(r), getToType(r));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(r));
            addTextCell(row, TYPE, getToType(r));

            if (roles == null) roles = new Vector(5);
            roles.addElement(r);

            selectRow(row);
        }

        /**
         * Actor roles are matched by equals; the add that follows uses the same pattern as the
         * principal overload.
         */
        public ActorRole getRecipient(ActorRole ar)
        {
            if (actorRoles != null)
            {
                for (int i = 0; i < actorRoles.size(); i++)
                {
                    ActorRole ari = (ActorRole)actorRoles.elementAt(i);
                    if (ar.equals(ari)) return ari;
                }
            }

            return null;
        }

        public void addRecipient(ActorRole ar)
        throws WTException
        {
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(ar) != null)
            {
                selectRecipient(getToName(ar), getToType(ar));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(ar));
            addTextCell(row, TYPE, getToType(ar));

            if (actorRoles == null) actorRoles = new Vector(1);
            actorRoles.addElement(ar);

            selectRow(row);
        }


        public ProjectReference getRecipient(ProjectReference p)
        {
            if (projectReferences != null)
            {
                for (int i = 0; i < projectReferences.size(); i++)
                {
                    ProjectReference pi = (ProjectReference)projectReferences.elementAt(i);
                    if (p.equals(pi)) return pi;
                }
            }

            return null;
        }

        /**
         * Team template references are matched by equals.
         */
        public TeamTemplateReference getRecipient(TeamTemplateReference p)
        {
            if (teamReferences != null)
            {
                for (int i = 0; i < teamReferences.size(); i++)
                {
                    TeamTemplateReference ti = (TeamTemplateReference)teamReferences.elementAt(i);
                    if (p.equals(ti)) return ti;
                }
            }

            return null;
        }

        public void addRecipient(ProjectReference p)
        throws WTException
        {
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(p) != null)
            {
                selectRecipient(getToName(p), getToType(p));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(p));
            addTextCell(row, TYPE, getToType(p));

            if (projectReferences == null) projectReferences = new Vector(1);
            projectReferences.addElement(p);

            selectRow(row);
        }

        /**
         * Follows the same pattern as the other overloads: cap check, duplicate selection, then a
         * new row and a new teamReferences entry.
         */
        public void addRecipient(TeamTemplateReference p)
        throws WTException
        {
            validateMaxRecipients();
            deselectAll();

            if (getRecipient(p) != null)
            {
                selectRecipient(getToName(p), getToType(p));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(p));
            addTextCell(row, TYPE, getToType(p));

            if(p == null) teamReferences = new Vector(1);
            teamReferences.addElement(p);

            selectRow(row);
        }

        /**
         * Variable infos are matched by equals; the add that follows uses the same pattern as the
         * other overloads.
         */
        public WfVariableInfo getRecipient(WfVariableInfo v)
        {
            if (variables != null)
            {
                for (int i = 0; i < variables.size(); i++)
                {
                    WfVariableInfo vi = (WfVariableInfo)variables.elementAt(i);
                    if (v.equals(vi)) return vi;
                }
            }

            return null;
        }

        public void addRecipient(WfVariableInfo v)
        throws WTException
        {
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(v) != null)
            {
                selectRecipient(getToName(v), getToType(v));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(v));
            addTextCell(row, TYPE, getToType(v));

            if (variables == null) variables = new Vector(1);
            variables.addElement(v);

            selectRow(row);
        }

        // Find email String in recipient table
        public String getRecipient(String e)
        {
            if (emails != null)
            {
                for (int i = 0; i < emails.size(); i++)
                {
                    String ei = (String)emails.elementAt(i);
                    // Addresses are compared after trimming both sides, so an address typed with
                    // trailing spaces equals the same address without them.
                    if (e.trim().equals(ei.trim())) return ei;
                }
            }

            return null;
        }

        // Add email String to recipient table
        public void addRecipient(String e)
        throws WTException
        {
            // The stored string keeps any surrounding spaces, while the table cell shows the
            // trimmed form from getToName.
            validateMaxRecipients();

            deselectAll();

            if (getRecipient(e) != null)
            {
                selectRecipient(getToName(e), getToType(e));
                return;
            }

            int row = getNumberOfRows();
            addTextCell(row, RECIPIENT, getToName(e));
            addTextCell(row, TYPE, getToType(e));

            if (emails == null) emails = new Vector(1);
            emails.addElement(e);

            selectRow(row);
        }

        /**
         * Throws a localized WTException with MAX_RECIPIENTS as its argument once the table holds
         * MAX_RECIPIENTS or more rows. With 149 rows the add goes ahead and makes 150; at 150, the
         * next add throws.
         */
        void validateMaxRecipients()
        throws WTException
        {
            if (getNumberOfRows() < MAX_RECIPIENTS) return;

            Object[] ia = { new Integer(MAX_RECIPIENTS) };
            throw new WTException("wt.clients.workflow.definer.DefinerRB",
                "223", ia);
        }
    }

    class SymAction implements java.awt.event.ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if (object == addButton)
                addButton_ActionPerformed(event);
            else if (object == removeButton)
                removeButton_ActionPerformed(event);
        }
    }

    /**
     * Moves the active picker's selection into the table. Users and groups come from the find
     * panels; roles, actors, teams and variables map each selected display string back through
     * objectHolder, with ROLE_ITEM_PREFIX added for roles. If an add throws partway through, for
     * example at the row cap, items added before it stay and the error is shown.
     */
    void addButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        try 
        {
            if(currentTab == USERS_TAB) 
            {
                WTUser u = findUserPanel.getSelectedUser();

                if (u != null) recipientTable.addRecipient(u);
            }
            else if(currentTab == GROUPS_TAB) 
            {
                WTGroup g = findGroupPanel.getSelectedGroup();

                if (g != null) recipientTable.addRecipient(g);
            }
            else if(currentTab == ROLES_TAB) 
            {
                String[] name = roleList.getSelectedItems();
                if(name.length != 0) 
                {
                    for(int i = 0; i < name.length; i++) 
                    {
                        recipientTable.addRecipient((Role)objectHolder.get(ROLE_ITEM_PREFIX + name[i]));
                    }
                }
            }
            else if(currentTab == ACTORS_TAB) 
            {
                String[] name = actorList.getSelectedItems();
                if(name.length != 0) 
                {
                    for(int i = 0; i < name.length; i++) 
                    {
                        recipientTable.addRecipient((ActorRole)objectHolder.get(name[i]));
                    }
                }
            }
            else if(currentTab == TEAMS_TAB) 
            {
                String[] name = teamList.getSelectedItems();
                if(name.length != 0) 
                {
                    for(int i = 0; i < name.length; i++) 
                    {
                        recipientTable.addRecipient((TeamTemplateReference)objectHolder.get(name[i]));
                    }
                }
            }
            // Handle variables CardPanel
            else if(currentTab == VARIABLES_TAB) 
            {
                String[] name = variableList.getSelectedItems();
                if(name.length != 0) 
                {
                    for(int i = 0; i < name.length; i++) 
                    {
                        recipientTable.addRecipient((WfVariableInfo)objectHolder.get(name[i]));
                    }
                }
            }
            // Handle email CardPanel
            else if(currentTab == EMAIL_TAB) 
            {
                // The email text is passed as typed; addRecipient and its helpers trim it for
                // display and comparison.
                String name = emailAddrField.getText();
                
                if(name != null && name.length() > 0) 
                {
                    recipientTable.addRecipient(name);
                    // After a successful add, the field is emptied and add stays disabled until a
                    // key release finds text again.
                    clearEmailAddr();
                    addButton.setEnabled(false);
                }
            }
        }
        catch (WTException e) 
        {
            Util.displayException(this, e);
        }
    }

    /**
     * Removes every selected row together with its vector entry, then disables remove.
     */
    void removeButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        try 
        {
            String recipient = null;
            String type = null;
            int[] selectedRows = recipientTable.getSelectedRows();

            // Walks the selected-row array from its end. When rows 1 and 3 are listed in that
            // order, row 3 goes first and row 1 keeps its index; removing row 1 first would move
            // the old row 3 to index 2.
            for (int i = selectedRows.length - 1; i >= 0; i--)
            {
                int row = selectedRows[i];
                recipient = recipientTable.getCellText(row, RECIPIENT);
                type = recipientTable.getCellText(row, TYPE);
                // Cell texts are read before removeRow, because removeRecipient finds the vector
                // entry from them.
                recipientTable.removeRecipient(recipient, type);
                recipientTable.removeRow(row);
            }

            removeButton.setEnabled(false);
        }
        catch (WTException e) 
        {
            Util.displayException(this, e);
        }
    }

    /**
     * Shared by the four picker lists; the list that fired decides whether add is enabled.
     */
    void fromList_ItemStateChanged(java.awt.event.ItemEvent event)
    {
        addButton.setEnabled(((java.awt.List)event.getSource()).getSelectedIndexes().length > 0);
    }

    /**
     * A click with Ctrl held puts the list in multiple-selection mode, and any other click puts it
     * in single-selection mode, so Ctrl decides whether a click can extend the selection.
     */
    void roleList_MousePressed(java.awt.event.MouseEvent event)
    {
        if (event.isControlDown()) 
        {
            roleList.setMultipleMode(true);
        }
        else 
        {
            roleList.setMultipleMode(false);
        }
    }

    /**
     * Same Ctrl rule as roleList_MousePressed, applied to actorList.
     */
    void actorList_MousePressed(java.awt.event.MouseEvent event)
    {
        if (event.isControlDown()) 
        {
            actorList.setMultipleMode(true);
        }
        else 
        {
            actorList.setMultipleMode(false);
        }
    }

    /**
     * Same Ctrl rule as roleList_MousePressed, applied to variableList.
     */
    void variableList_MousePressed(java.awt.event.MouseEvent event)
    {
        if (event.isControlDown()) 
        {
            variableList.setMultipleMode(true);
        }
        else 
        {
            variableList.setMultipleMode(false);
        }
    }

    /**
     * Same Ctrl rule as roleList_MousePressed, applied to teamList.
     */
    void teamList_MousePressed(java.awt.event.MouseEvent event)
    {
        if (event.isControlDown()) 
        {
            teamList.setMultipleMode(true);
        }
        else 
        {
            teamList.setMultipleMode(false);
        }
    }

    /**
     * keyPressed serves the picker lists and keyReleased serves the email field. The field is
     * checked on release, so its text already includes the typed character.
     */
    class SymKey extends java.awt.event.KeyAdapter
    {
        public void keyPressed(java.awt.event.KeyEvent event)
        {
            Object object = event.getSource();
            if (object == roleList)
                roleList_KeyPressed(event);
            else if (object == actorList)
                actorList_KeyPressed(event);
            else if (object == variableList)
                variableList_KeyPressed(event);
            else if (object == teamList)
                teamList_KeyPressed(event);
        }

        // Key listener for email addr
        public void keyReleased(java.awt.event.KeyEvent event)
        {
            Object object = event.getSource();
            if (object == emailAddrField)
                emailAddrField_keyReleased(event);
        }
    }

    /**
     * With Ctrl held, switches n to multiple mode and re-selects the indexes captured before the
     * switch, so the existing selection carries over into the Ctrl-click that extends it.
     */
    void list_KeyPressed(java.awt.event.KeyEvent event, java.awt.List n)
    {
        if (event.isControlDown()) 
        {
            int [] indices = n.getSelectedIndexes();
            n.setMultipleMode(true);

            for (int index=0; index < indices.length; index++)
            {
                n.select(indices[index]);
            }
        }
    }

    void roleList_KeyPressed(java.awt.event.KeyEvent event)
    {
        list_KeyPressed(event, roleList);
    }

    void actorList_KeyPressed(java.awt.event.KeyEvent event)
    {
        list_KeyPressed(event, actorList);
    }

    void variableList_KeyPressed(java.awt.event.KeyEvent event)
    {
        list_KeyPressed(event, variableList);
    }

    void teamList_KeyPressed(java.awt.event.KeyEvent event)
    {
        list_KeyPressed(event, teamList);
    }

    /**
     * Add is enabled only while the email field holds text; spaces alone count as text here.
     */
    void emailAddrField_keyReleased(java.awt.event.KeyEvent event)
    {
        addButton.setEnabled(emailAddrField.getText().length() > 0);
    }


    /**
     * The find panels report selection changes as property changes, and each one re-evaluates the
     * add button.
     */
    class SymPropertyChange implements java.beans.PropertyChangeListener
    {
        public void propertyChange(java.beans.PropertyChangeEvent event)
        {
            Object object = event.getSource();
            if (object == findUserPanel)
                findUserPanel_propertyChange(event);
            else if (object == findGroupPanel)
                findGroupPanel_propertyChange(event);
        }
    }

    /**
     * Add follows whether the user finder has a selected user.
     */
    void findUserPanel_propertyChange(java.beans.PropertyChangeEvent event)
    {
        findUserPanel_propertyChange_Interaction1(event);
    }

    void findUserPanel_propertyChange_Interaction1(java.beans.PropertyChangeEvent event)
    {
        addButton.setEnabled((findUserPanel.getSelectedUser() != null));
    }

    /**
     * Add follows whether the group finder has a selected group.
     */
    void findGroupPanel_propertyChange(java.beans.PropertyChangeEvent event)
    {
        findGroupPanel_propertyChange_Interaction1(event);
    }

    void findGroupPanel_propertyChange_Interaction1(java.beans.PropertyChangeEvent event)
    {
        addButton.setEnabled((findGroupPanel.getSelectedGroup() != null));
    }

    /**
     * Called on every switch to or from the email card and after a successful email add.
     */
    void clearEmailAddr()
    {
        emailAddrField.setText("");
    }
}
