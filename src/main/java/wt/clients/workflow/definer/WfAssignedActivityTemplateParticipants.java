/*
 * Edits which users, groups, roles, actor roles, team templates and process variables are assigned
 * to an assigned-activity workflow template. A column of tab labels switches a CardLayout among a
 * user search, a group search and lists of roles, actor roles, team templates and variables, and
 * most lists are filled only when their tab is first selected. Each list's display strings map
 * back to their objects through a shared lookup table. The >> button copies the selected items
 * into the inner AssigneeMultiList, which keeps one vector per assignee kind and refuses
 * duplicates, and << removes the selected rows. Ticking a Required checkbox shows a completion
 * type choice and a numeric spinner that edit the selected assignees' completion policies. After
 * construction, initialize loads the template's current assignees; save writes the table, team
 * template and team variable back to the template, and registered listeners hear of each add and
 * remove.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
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
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.BorderPanel;
import symantec.itools.awt.Label3D;
import symantec.itools.awt.shape.HorizontalLine;
import symantec.itools.awt.util.spinner.NumericSpinner;

import wt.clients.beans.FindGroupPanel;
import wt.clients.beans.FindUserPanel;
import wt.clients.util.CheckboxMultiList;
import wt.clients.util.EnumeratedChoice;
import wt.fc.EnumeratedType;
import wt.fc.PersistenceHelper;
import wt.federation.Federated;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.project.Role;
import wt.team.TeamHelper;
import wt.team.TeamTemplateReference;
import wt.team.WfRoleHelper;
import wt.util.CollationKeyFactory;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

final class WfAssignedActivityTemplateParticipants
  extends Panel
{
  private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WfAssignedActivityTemplateParticipants.java 8     11/12/98 9:55a Dev $";

  /**
   * Each tab name is both the CardLayout card name and the value kept in currentTab.
   * setTabSelected and addButton_ActionPerformed compare these with ==, so callers must pass these
   * constants and not equal strings built elsewhere.
   */
  private static final String USERS_TAB = "usersCard";
  private static final String GROUPS_TAB = "groupsCard";
  private static final String ROLES_TAB = "rolesCard";
  private static final String ACTORS_TAB = "actorsCard";
  private static final String TEAMS_TAB = "teamsCard";
  private static final String VARIABLES_TAB = "variablesCard";
  /**
   * Starts on the users tab; setTab unmarks this tab before marking the new one.
   */
  private String currentTab = USERS_TAB;

  /**
   * Column indexes in the assignee table: display name, type label and the Required checkbox.
   */
  private static final int ASSIGNEE = 0;
  private static final int TYPE = 1;
  private static final int REQUIRED = 2;

  /**
   * validateMaxAssignees throws once the table already holds this many rows, so the 151st add
   * fails.
   */
  private static final int MAX_ASSIGNEES = 150;

  /**
   * Bold marks the selected tab label and plain marks the others; setTabSelected swaps them.
   */
  private static Font bold = new Font("Dialog", Font.BOLD, 11);
  private static Font plain = new Font("Dialog", Font.PLAIN, 11);
  
  /**
   * Supplies the template being edited and the editable flag that decides which widgets are shown.
   */
  WfAssignedActivityTemplateEditor wfAssignedActivityTemplateEditor;
  /**
   * Candidate team template references, fetched once by populateTeams; while this is non-null,
   * populateTeams does not fetch them again.
   */
  Vector teams;

  private ThreadGroup contextGroup = null;
  AssigneeMultiList assigneeTable = null;
  /**
   * Maps a kind prefix plus display string (GROUP_, ROLE_, ACTOR_, TEAM_, VAR_) to the object
   * behind a list entry, so the add button can turn selected strings back into objects. The prefix
   * keeps a role and a team of the same name apart.
   */
  private Hashtable objectHolder = new Hashtable();
  /**
   * Definer bundle, loaded in the constructor before the assignee table is built, because the
   * table's constructor reads its column headings from it.
   */
  ResourceBundle rb = null;
  /**
   * Container reference from Util.getContext, set in the constructor; the group and team lookups
   * read it, and it stays null if that lookup failed.
   */
  private WTContainerRef context_ref = null;

  /////////////////////////////////////////////////////////////////

  void initialize()
    throws WTException
  {
    // Selecting the current tab again fills its list if it is lazy, and hides the completion
    // controls until a required row is ticked.
    setTab(currentTab);
    requiredLabel.setVisible(false);
    completionTypeChoice.setVisible(false);
    completionValueSpinner.setVisible(false);
    // Empties the rows and per-kind vectors so the template's assignees load into an empty table.
    assigneeTable.clear();

   // Editable mode shows the team and team-variable drop-downs. Read-only mode shows text fields
   // in the same grid cells instead, and takes away the whole source side (tabs, lists, mover
   // buttons) and the Required panel.
   if (wfAssignedActivityTemplateEditor.isEditable())
    {
    teamChoice.setVisible(true);
    teamVarChoice.setVisible(true);
    }

    // if read-only, then hide non-used components
    else
    {
      teamTextField.setVisible(true);
      teamVarTextField.setVisible(true);
      participantsPanel.remove(fromPanel);
      requiredPanel.setVisible(false);
      validate();
    }
    
    // Each step adds one kind of the template's existing assignees. initializeTeams fills the team
    // choice before it selects the stored name, and initializeVariables fills the variable list
    // only when it needs it.
    initializePrincipals();
    initializeRoles();
    initializeActors();
    initializeTeams();
    initializeVariables();
    validate();
  }


  ////////////////////////////Principals ///////////////////////

  private synchronized void populatePrincipals () throws Exception
  {

   	// only populate the groups once
    if (findGroupPanel.getGroupCount() != 0)
      return;

    // collect the groups in sorted order
    Enumeration groups = new SortedEnumeration(
    OrganizationServicesHelper.manager.findLikeGroups("*",
    context_ref.getContainer().getContextProvider()),
    new CollationKeyFactory(WTContext.getContext().getLocale()));

      // Groups come from a wildcard "*" search in the container's context provider, sorted with
      // locale collation keys, and each is stored under GROUP_ plus its name.
      while (groups.hasMoreElements()) {
    	WTGroup group = (WTGroup)groups.nextElement();
    	String n = group.getName();
    	addToObjectHolder("GROUP_" + n, group);
      }
    }


  /**
   * Adds the template's principal assignees to the table.
   */
  private void initializePrincipals ()
    throws WTException
  {
    Enumeration els = ((WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ()).getPrincipalAssignees ();

    while (els.hasMoreElements ())
    {
      // Each element passes through Util.duplicate before it goes into the table; save later
      // removes the template's own principal assignees and adds the table's objects instead.
      WfPrincipalAssignee principalAssignee = (WfPrincipalAssignee)Util.duplicate ((WfPrincipalAssignee)els.nextElement (),true);
		// Disabled principals are skipped. Because save rebuilds the principal assignees only from
		// the table, a skipped principal is no longer on the template after the next save.
		if(!principalAssignee.getPrincipal().isDisabled())
			{
    // addAssignee selects the row it adds, so deselectAll leaves the loaded table with no
    // selection.
    assigneeTable.addAssignee (principalAssignee);
    assigneeTable.deselectAll ();
    }
  }
  
  }


  ////////////////////////////ActorRoles///////////////////////

  private synchronized void populateActors ()
    throws WTException
  {
    // A non-empty list means the actor roles were already loaded, so each call after the first
    // returns at once.
    if (actorList.getItemCount () != 0)
      return;

    // The array is wrapped in a Vector only to get an Enumeration for SortedEnumeration, which
    // orders the roles by locale collation keys of their display text.
    ActorRole[] actorRoles = ActorRole.getActorRoleSet();
    ActorRole actorRole = null;


    Enumeration unsorted = new Vector(Arrays.asList(actorRoles)).elements();
    Enumeration sorted =
        new SortedEnumeration(unsorted, new CollationKeyFactory(
        WTContext.getContext().getLocale()));
      while (sorted.hasMoreElements()) {
        actorRole = (ActorRole) sorted.nextElement();

        // populate only selectable actor roles
        if (actorRole != null && actorRole.isSelectable()) {
          // The key uses the display string, and addToObjectHolder keeps the first object stored
          // under a key, so of two roles with the same display the first sorted one is kept.
          addToObjectHolder("ACTOR_" + getFromName(actorRole), actorRole);
          actorList.addItem(getFromName(actorRole));
        }
      }
    }

  /**
   * Adds the template's actor role assignees, passing each through Util.duplicate and leaving no
   * row selected.
   */
  private void initializeActors ()
    throws WTException
  {
    Enumeration els = ((WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ()).getActorRoleAssignees ();

    while (els.hasMoreElements ())
    {
      WfActorRoleAssignee actorRoleAssignee = (WfActorRoleAssignee)Util.duplicate ((WfActorRoleAssignee)els.nextElement(),true);
      assigneeTable.addAssignee (actorRoleAssignee);
      assigneeTable.deselectAll ();
    }
  }


  ////////////////////////////Roles///////////////////////

  private synchronized void populateRoles ()
    throws WTException
  {
    // Filled once, as with actor roles.
    if (roleList.getItemCount () != 0)
      return;

	// get all roles
    ArrayList roles = WfRoleHelper.getRoleList();
    Role role = null;

    // Roles keep the order WfRoleHelper.getRoleList gives; no sorting is done here.
    for (Iterator ni = roles.iterator(); ni.hasNext(); ) {
      role = (Role)ni.next();
      addToObjectHolder("ROLE_" + getFromName(role), role);
      roleList.addItem(getFromName(role));
    }
  }


  /**
   * Adds the template's role assignees the same way as the other initialize methods.
   */
  private void initializeRoles ()
    throws WTException
  {
    Enumeration els = ((WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ()).getRoleAssignees ();

    while (els.hasMoreElements ())
    {
	  WfRoleAssignee roleAssignee = (WfRoleAssignee)Util.duplicate((WfRoleAssignee)els.nextElement(),true);
      assigneeTable.addAssignee (roleAssignee);
      assigneeTable.deselectAll ();
    }
  }


  ////////////////////////////TeamTemplates///////////////////////////

  private synchronized void populateTeams ()
    throws WTException
  {
    // Filled once; a non-empty team list means the fetch already ran.
    if (teamList.getItemCount () != 0)
      return;

    TeamTemplateReference teamRef = null;
    String lname;
    Hashtable hTable = new Hashtable();
         // The fetch runs only while teams is null, and the team choice is rebuilt with a blank
         // first item so index 0 stands for no team.
         if (teams == null) {
           teamChoice.removeAll ();
           // teamChoice_ItemStateChanged and save both treat this blank entry (index 0, or text
           // that trims to "") as no team template.
           teamChoice.addItem ("                  ");
           // Asks the team service for team templates that are candidates in the current
           // container.
           teams = TeamHelper.service.findCandidateTeamTemplates(context_ref);

           System.out.println("CHECKING TEAMHELPER :"+ teams.size());
           int size = teams.size();

           // Keyed by name, so templates that share a name keep only the last one in the vector;
           // for example, two templates both named Review leave only the later reference.
           for (int i=0; i<size; i++)

           hTable.put(getFromName((TeamTemplateReference)teams.elementAt (i)), (TeamTemplateReference)teams.elementAt (i));

           // Names are sorted by locale collation, then each goes into the team list, the team
           // choice and objectHolder under TEAM_ plus the name.
           Enumeration unsorted = hTable.keys();
           Enumeration sorted =
               new SortedEnumeration(unsorted, new CollationKeyFactory(
               WTContext.getContext().getLocale()));
             while (sorted.hasMoreElements()) {
               lname = (String)sorted.nextElement();
               teamRef = (TeamTemplateReference)hTable.get(lname);

               if (teamRef != null) {
                 addToObjectHolder("TEAM_" + lname, teamRef);
                 teamList.addItem(lname);
                 teamChoice.addItem(lname);
               }
             }
           }
         }

           /**
            * Fills the team choice first, so that the template's stored team names can be selected
            * in it.
            */
           private void initializeTeams()
             throws WTException {
               WfAssignedActivityTemplate wfActivityTemplate = (
               WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.
               getWfTemplate();

         populateTeams();


         Enumeration teamRefs = wfActivityTemplate.getTeamTemplateRefs();
         TeamTemplateReference teamRef = null;

         // When the template has several team template references, the last non-null one is left
         // shown in the choice and the text field.
         while (teamRefs.hasMoreElements ())
         {
           teamRef = (TeamTemplateReference)teamRefs.nextElement();

         if (teamRef!=null) {
           teamChoice.select(teamRef.getName());
           teamTextField.setText(teamRef.getName());
         	}
         }

         // teamVarChoice may hold only the blank item here, so selecting by name can find nothing;
         // the text field is set either way, and initializeVariables fills the choice and selects
         // the name again.
         String teamVarName = wfActivityTemplate.getTeamVariableName();

         if (teamVarName!=null) {
           teamVarChoice.select(teamVarName);
           teamVarTextField.setText(teamVarName);
         }

         // Team assignees are added from copies, like the other kinds.
         Enumeration els = wfActivityTemplate.getTeamAssignees ();
         while (els.hasMoreElements ())
         {
           WfTeamAssignee teamAssignee =(WfTeamAssignee)Util.duplicate ((WfTeamAssignee)els.nextElement(),true);
           assigneeTable.addAssignee (teamAssignee);
           assigneeTable.deselectAll ();

         }

         // The single team template reference runs last, so when it is set it overrides the
         // selection made by the loop above.
         if((wfActivityTemplate.getTeamTemplateReference()) != null) {
           String teamrefname = wfActivityTemplate.getTeamTemplateReference().getName();
           teamChoice.select(teamrefname);
           teamTextField.setText(teamrefname);
         }
       }



       //////////////////////////////Variables/////////////////////////////////////

  private synchronized void populateVariables ()
    throws WTException
  {
    // Unlike the other populate methods this one rebuilds its list on every call, so the list
    // follows the template's current context signature; focus gain and the Variables tab both call
    // it.
    WfAssignedActivityTemplate wfActivityTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ();

    variableList.removeAll ();

    ProcessDataInfo processDataInfo = wfActivityTemplate.getContextSignature();

    // Reset with a blank first item, so index 0 stands for no team variable.
    teamVarChoice.removeAll ();
    teamVarChoice.addItem ("                  ");

    WfVariableInfo[] variableInfoArray = processDataInfo.getVariableList();
    Vector variableVector = new Vector (variableInfoArray.length);
    for (int i=0; i<variableInfoArray.length; i++)
    {
      // Only variables of the user, group, role, actor role or team template types can be
      // assignees. For example, a variable approver of type wt.org.WTUser is listed as "approver
      // (wt.org.WTUser)" and stored under "VAR_approver (wt.org.WTUser)".
      if(variableInfoArray[i].getTypeName().equals("wt.org.WTUser") ||
	  	 variableInfoArray[i].getTypeName().equals("wt.org.WTGroup") ||
		 variableInfoArray[i].getTypeName().equals("wt.project.Role") ||
		 variableInfoArray[i].getTypeName().equals("wt.project.ActorRole") ||
		 variableInfoArray[i].getTypeName().equals("wt.team.TeamTemplate"))
	  	{
        variableVector.addElement (variableInfoArray[i]);
        variableList.add (getFromName (variableInfoArray[i]));
        // addToObjectHolder does not overwrite, so on later rebuilds the WfVariableInfo first
        // stored under a key is the one kept.
        addToObjectHolder ("VAR_"+getFromName (variableInfoArray[i]), variableInfoArray[i]);
	  	}


      // Only team template variables can resolve the team, and they are listed by bare name
      // without the type suffix.
      if(variableInfoArray[i].getTypeName().equals("wt.team.TeamTemplate")) {
		teamVarChoice.addItem(variableInfoArray[i].getName());
      }

      // The stored team variable is selected again on each pass, so it takes hold once its entry
      // has been added to the choice.
      String teamVarName = wfActivityTemplate.getTeamVariableName();
 	   if(teamVarName!=null) {
		teamVarChoice.select(teamVarName);
	   	teamVarTextField.setText(teamVarName);
	}
   }
  }




  /**
   * Fills the variable list only when the template already has variable assignees or a team
   * variable, then adds the assignees and selects the team variable.
   */
  private synchronized void initializeVariables ()
    throws WTException
  {

    WfVariableAssignee varAssignee;
    WfAssignedActivityTemplate wfActivityTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ();

    Enumeration els = wfActivityTemplate.getVariableAssignees ();

    // Variable assignees exist, so the list and objectHolder are filled before the copies are
    // added.
    if (els.hasMoreElements ()) {
      populateVariables ();
    while (els.hasMoreElements ())
    {
      varAssignee =(WfVariableAssignee)Util.duplicate ((WfVariableAssignee)els.nextElement(),true);
      assigneeTable.addAssignee (varAssignee);
      assigneeTable.deselectAll ();
    }
    }

    // With a team variable name set, the choice is filled and the name selected; otherwise index
    // 0, the blank entry, is selected.
    String varName = wfActivityTemplate.getTeamVariableName();
    if(varName!=null) {
      populateVariables();
      teamVarChoice.select(varName);
	}

    else
      teamVarChoice.select(0);

  }

  //////////////////////////////////////////////////////////////

  private void addToObjectHolder (String key, Object value)
  {
    // The first value stored under a key wins; later puts with the same key are ignored.
    if (! objectHolder.containsKey (key))
      objectHolder.put (key, value);
  }

  //////////////////////////////////////////////////////////////

  void save()
  {
    // Each kind is written back the same way: the template's current assignees of that kind are
    // removed, then every assignee in the table's vector for that kind is added.
    WfAssignedActivityTemplate wfActivityTemplate = (WfAssignedActivityTemplate)wfAssignedActivityTemplateEditor.getWfTemplate ();

    try
    {
      // Remove all principal assignees (any new ones added back below)
      Vector oldPrincipalAssignees = new Vector(10);
      // The old assignees are first copied into a separate vector, so the removals do not run
      // while the template's enumeration is still being walked.
      Enumeration els = wfActivityTemplate.getPrincipalAssignees();
      while (els.hasMoreElements())
      {
        oldPrincipalAssignees.addElement(els.nextElement());
      }
      for (int i=0; i<oldPrincipalAssignees.size(); i++)
      {
        wfActivityTemplate.removePrincipalAssignee ((WfPrincipalAssignee)oldPrincipalAssignees.elementAt(i));
      }

      // Add all principal assignees
      Vector newPrincipalAssignees = assigneeTable.getPrincipalAssignees ();

      // The table's vector stays null until the first add of that kind, so null simply means none
      // are added back.
      if (newPrincipalAssignees != null)
      {
        for (int i=0; i<newPrincipalAssignees.size (); i++)
          wfActivityTemplate.addPrincipalAssignee ((WfPrincipalAssignee)newPrincipalAssignees.elementAt (i));
      }

      // Remove all role assignees (any new ones added back below)
      Vector oldRoleAssignees = new Vector(10);
      els = wfActivityTemplate.getRoleAssignees();
      while (els.hasMoreElements())
      {
        oldRoleAssignees.addElement(els.nextElement());
      }
      for (int i=0; i<oldRoleAssignees.size(); i++)
      {
        wfActivityTemplate.removeRoleAssignee ((WfRoleAssignee)oldRoleAssignees.elementAt(i));
      }

      // Add all role assignees
      Vector newRoleAssignees = assigneeTable.getRoleAssignees ();

      if (newRoleAssignees != null)
        {
          for (int i=0; i<newRoleAssignees.size(); i++)
              wfActivityTemplate.addRoleAssignee ((WfRoleAssignee)newRoleAssignees.elementAt (i));
        }

            // Remove all actorRole assignees (any new ones added back below)
      Vector oldActorRoleAssignees = new Vector(10);
      els = wfActivityTemplate.getActorRoleAssignees();
      while (els.hasMoreElements())
      {
        oldActorRoleAssignees.addElement(els.nextElement());
      }
      for (int i=0; i<oldActorRoleAssignees.size(); i++)
      {
        wfActivityTemplate.removeActorRoleAssignee ((WfActorRoleAssignee)oldActorRoleAssignees.elementAt(i));
      }


      // Add all actorRole assignees
      Vector newActorRoleAssignees = assigneeTable.getActorRoleAssignees ();
      if (newActorRoleAssignees != null)
      {
        for (int i=0; i<newActorRoleAssignees.size (); i++)
          wfActivityTemplate.addActorRoleAssignee ((WfActorRoleAssignee)newActorRoleAssignees.elementAt (i));
      }

      // Remove all team assignees (any new ones added back below)
      Vector oldTeamAssignees = new Vector(10);
      els = wfActivityTemplate.getTeamAssignees();
      while (els.hasMoreElements())
      {
        oldTeamAssignees.addElement(els.nextElement());
      }
      for (int i=0; i<oldTeamAssignees.size(); i++)
      {
        wfActivityTemplate.removeTeamAssignee ((WfTeamAssignee)oldTeamAssignees.elementAt(i));
      }


      // Add all team assignees
      Vector newTeamAssignees = assigneeTable.getTeamAssignees ();
      if (newTeamAssignees != null)
      {
        for (int i=0; i<newTeamAssignees.size (); i++)
          wfActivityTemplate.addTeamAssignee ((WfTeamAssignee)newTeamAssignees.elementAt (i));
      }

      // Remove all variable assignees (any new ones added back below)
      Vector oldVariableAssignees = new Vector(10);
      els = wfActivityTemplate.getVariableAssignees();
      while (els.hasMoreElements())
      {
        oldVariableAssignees.addElement(els.nextElement());
      }
      for (int i=0; i<oldVariableAssignees.size(); i++)
      {
        wfActivityTemplate.removeVariableAssignee ((WfVariableAssignee)oldVariableAssignees.elementAt(i));
      }


      // Add all variable assignees
      Vector newVariableAssignees = assigneeTable.getVariableAssignees ();
      if (newVariableAssignees != null)
      {
        for (int i=0; i<newVariableAssignees.size (); i++)
          wfActivityTemplate.addVariableAssignee ((WfVariableAssignee)newVariableAssignees.elementAt (i));
      }
	  // Team template and team variable are saved after the assignees.
	  String teamName = teamChoice.getSelectedItem();

	  TeamTemplateReference teamRef = null;
	  // A blank selection stores a null team template reference. A lookup failure is reported,
	  // and the reference already on the template is kept.
	  if(!teamName.trim().equals("")) {
		try{
     // The template's own container is used when it has one; otherwise the lookup uses
     // Util.getContext. A choice of "  Review  " is looked up as "Review".
     if(wfActivityTemplate.getContainerReference()!=null)
				teamRef = TeamTemplateReference.newTeamTemplateReference (TeamHelper.service.getTeamTemplate(wfActivityTemplate.getContainerReference (), teamName.trim()));
       else
     teamRef = TeamTemplateReference.newTeamTemplateReference (TeamHelper.service.getTeamTemplate(Util.getContext (), teamName.trim()));

	    }
	    catch(WTException e) {
	      Util.displayException (this, e);
	      teamRef = wfActivityTemplate.getTeamTemplateReference();
	    }
	}
	// Runs for a blank choice too, which stores null.
	wfActivityTemplate.setTeamTemplateReference(teamRef);

	// The blank choice item trims to "" and is stored as null; any other name is stored as it
	// appears in the choice.
	String teamVariableName = teamVarChoice.getSelectedItem();

	if(teamVariableName.trim().equals(""))
      wfActivityTemplate.setTeamVariableName(null);
	else
      wfActivityTemplate.setTeamVariableName(teamVariableName);

     }
     catch (WTPropertyVetoException pve)
     {
       // A veto from any setter skips all the steps after it, so the kinds not yet written keep
       // their old assignees on the template.
       Util.displayException (this, pve);
     }
  }


  /**
   * The old tab is unmarked before the new one is marked, so choosing the tab that is already
   * current leaves it marked.
   */
  private void setTab(String newCurrentTab)
  {
    setTabSelected(currentTab, false);
    setTabSelected(newCurrentTab, true);
    currentTab = newCurrentTab;
  }


  /**
   * Marks or unmarks one tab label. On either call it sets the add button from that tab's
   * selection, and because setTab unmarks first and marks second, the button ends up matching the
   * new tab. Lists are filled only when their tab is being selected, and any failure, including
   * one from filling a list, is shown in a dialog.
   */
  private void setTabSelected(String tabName, boolean selected)
  {
    try {
      Label3D tab = null;

      // Tab names are compared by reference, which works because only the constants are ever
      // passed in.
      if (tabName == USERS_TAB) {
    	tab = usersTab;
	addButton.setEnabled (findUserPanel.getSelectedUser () != null);
      }
      else if (tabName == GROUPS_TAB) {
    	tab = groupsTab;
	addButton.setEnabled (findGroupPanel.getSelectedGroup () != null);
      }
      else if (tabName == ROLES_TAB) {
        if (selected)
          populateRoles ();
    	tab = rolesTab;
	addButton.setEnabled (roleList.getSelectedIndexes ().length > 0);
      }
      else if (tabName == ACTORS_TAB) {
        if (selected)
          populateActors ();
    	tab = actorsTab;
	addButton.setEnabled (actorList.getSelectedIndexes ().length > 0);
      }
      else if (tabName == TEAMS_TAB) {
        if (selected)
          populateTeams ();
    	tab = teamsTab;
	addButton.setEnabled (teamList.getSelectedIndexes ().length > 0);
      }
      else if (tabName == VARIABLES_TAB) {
        if (selected)
          populateVariables ();
    	tab = variablesTab;
	addButton.setEnabled (variableList.getSelectedIndexes ().length > 0);
      }

      if (selected)
      {
        // A flat bevel with a bold font marks the selected tab; CardLayout then shows the card
        // that has the same name.
        tab.setBevelStyle (0);
        tab.setFont (bold);
        ((CardLayout)cardPanel.getLayout ()).show (cardPanel, tabName);
      }
      else
      {
        // Unselected tabs go back to a raised bevel and a plain font.
        tab.setBevelStyle (1);
        tab.setFont (plain);
      }
    }
    catch (Exception e) {
      Util.displayException(this, e);
    }
  }


  ///////////////////////////////////////////////////////////

  private String getFromName (WTPrincipal principal)
  {
    // A user is shown as login name and full name, for example "user1 (Full Name)"; any other
    // principal shows its name only.
    if (principal instanceof WTUser)
      return principal.getName () + " (" + ((WTUser)principal).getFullName () + ")";
    else
      return principal.getName ();
  }


  /**
   * Table text matches the source text, which is what getAssignee(String, String) compares
   * against.
   */
  private String getToName (WTPrincipal principal)
  {
    return getFromName (principal);
  }


  /**
   * Type column text: one bundle string for users and another for every other principal.
   */
  private String getToType (WTPrincipal principal)
  {
    if (principal instanceof WTUser)
      return rb.getString ("215");
    else
      return rb.getString ("216");
  }


  /**
   * Enumerated values are shown by their localized display text.
   */
  private String getFromName (EnumeratedType enumeratedType)
  {
    return enumeratedType.getDisplay();
  }


  /**
   * Same text as the list entry, so table rows and list items match.
   */
  private String getToName (EnumeratedType enumeratedType)
  {
    return getFromName (enumeratedType);
  }


  /**
   * Every role row gets the same type label.
   */
  private String getToType (Role role)
  {
    return rb.getString("3");
  }




  /**
   * Every actor role row gets the same type label.
   */
  private String getToType (ActorRole actorRole)
  {
    return rb.getString ("217");
  }


  /**
   * The list entry adds the type in parentheses so variables of the same name but different types
   * can be told apart.
   */
  private String getFromName (WfVariableInfo variableInfo)
  {
    return variableInfo.getName () + " (" + variableInfo.getTypeName () + ")";
  }


  /**
   * Table rows show the bare variable name, which is what the variable searches compare against
   * getVarName.
   */
  private String getToName (WfVariableInfo variableInfo)
  {
    return variableInfo.getName ();
  }


  /**
   * The type column for a variable holds its full type class name, compared against getTypeName.
   */
  private String getToType (WfVariableInfo variableInfo)
  {
    return variableInfo.getTypeName ();
  }


  /**
   * Team templates are shown by their name.
   */
  private String getFromName (TeamTemplateReference teamTemplate)
  {
      return teamTemplate.getName();
  }


  /**
   * Same text as the list entry.
   */
  private String getToName (TeamTemplateReference teamTemplate)
  {
    return getFromName (teamTemplate);
  }


  /**
   * Every team template row gets the same type label.
   */
  private String getToType (TeamTemplateReference teamTemplate)
  {
    return rb.getString("269");
  }


  //////////////////////////////////////////////////////////////

  WfAssignedActivityTemplateParticipants(WfAssignedActivityTemplateEditor wfAssignedActivityTemplateEditor)
  {
  // Kept for isEditable and getWfTemplate calls throughout the panel.
  this.wfAssignedActivityTemplateEditor = wfAssignedActivityTemplateEditor;

  // save the context thread group
  contextGroup = WTContext.getContext().getThreadGroup();

    // The layout gives the source side (tabs, cards, mover buttons) and assignee table in one row,
    // the Required panel beside them, and a line and the team resolution row below.
    setLayout (new GridBagLayout ());
    setFont(new Font("Dialog", Font.PLAIN, 11));
    
    // Starts hidden; the caller decides when to show it.
    setSize(800, 293);
    setVisible(false);
    participantsPanel.setLayout (new GridLayout (1, 1, 0, 0));
    add (participantsPanel, new GridBagConstraintsD (0, 0, 1, 1, 1.000000, 1.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.BOTH, new Insets (10, 10, 5, 10), 0, 0));
    participantsPanel.setBounds (10, 10, 705, 222);
    fromPanel.setLayout (new GridBagLayout ());
    participantsPanel.add (fromPanel);
    fromPanel.setBounds (0, 0, 452, 222);
    // Six rows, one for each tab label.
    tabsPanel.setLayout (new GridLayout (6, 1, 0, 0));
    fromPanel.add (tabsPanel, new GridBagConstraintsD (0, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.NORTH, GridBagConstraintsD.NONE, new Insets (0, 0, 0, 0), 0, 0));
    tabsPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
    
    tabsPanel.setBounds (0, 0, 64, 144);

    // Label3D setters declare PropertyVetoException; a vetoed setting just leaves the default in
    // place.
    try {
	    usersTab.setBevelStyle (0);    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    usersTab.setText ("Users");    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (usersTab);

    usersTab.setFont(new Font("Dialog", Font.BOLD, 11));

    usersTab.setBounds (0, 0, 64, 24);

    try {
	    groupsTab.setText ("Groups");    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (groupsTab);

    groupsTab.setFont(new Font("Dialog", Font.PLAIN, 11));

    groupsTab.setBounds (0, 24, 64, 24);

    try {
	    rolesTab.setText ("Roles");    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (rolesTab);

    rolesTab.setBounds (0, 48, 64, 24);

    try {
	    actorsTab.setText ("Actors");    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (actorsTab);

    actorsTab.setBounds (0, 72, 64, 24);

    try {
	    teamsTab.setText ("TeamTemplates");
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (teamsTab);

    teamsTab.setBounds (0, 96, 64, 24);

    try {
	    variablesTab.setText ("Variables");
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    tabsPanel.add (variablesTab);

    variablesTab.setBounds (0, 120, 64, 24);

    try {
	    cardPanel.setBevelStyle (1);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setIPadBottom (0);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setIPadSides (1);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setPaddingRight (0);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setPaddingBottom (0);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setPaddingTop (0);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setIPadTop (1);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    try {
	    cardPanel.setPaddingLeft (0);
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    // Cards are added under the tab name constants, so setTabSelected can show a card by the tab's
    // name.
    cardPanel.setLayout (new CardLayout (5, 5));
    fromPanel.add (cardPanel, new GridBagConstraintsD (1, 0, 1, 1, 1.000000, 1.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.BOTH, new Insets (0, 0, 0, 0), 0, 0));
    cardPanel.setBounds (64, 0, 350, 222);
    usersPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (USERS_TAB, usersPanel);
    usersPanel.setBounds (0, 0, 20, 40);
    usersPanel.add (findUserPanel);
    findUserPanel.setBounds (5, 5, 337, 210);
    groupsPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (GROUPS_TAB, groupsPanel);
    groupsPanel.setBounds (0, 0, 20, 40);
    groupsPanel.add (findGroupPanel);
    findGroupPanel.setBounds (0, 0, 337, 200);
    rolesPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (ROLES_TAB, rolesPanel);
    rolesPanel.setBounds (5, 5, 135, 210);
    // Cards other than users start hidden; CardLayout makes the shown card visible.
    rolesPanel.setVisible (false);
    // The role list starts single-select; Ctrl-clicking or pressing Ctrl switches it to multiple
    // mode through the mouse and key handlers.
    roleList.setMultipleMode (false);
    rolesPanel.add (roleList);
    roleList.setBounds (0, 0, 335, 210);
    actorsPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (ACTORS_TAB, actorsPanel);
    actorsPanel.setBounds (5, 5, 135, 210);
    actorsPanel.setVisible (false);
    // The other lists start in multiple mode, though a plain click switches them back to single
    // mode.
    actorList.setMultipleMode (true);
    actorsPanel.add (actorList);
    actorList.setBounds (0, 0, 335, 210);
    variablesPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (VARIABLES_TAB, variablesPanel);
    variablesPanel.setBounds (5, 5, 135, 210);
    variablesPanel.setVisible (false);
    variableList.setMultipleMode (true);
    variablesPanel.add (variableList);
    variableList.setBounds (0, 0, 335, 210);
    teamsPanel.setLayout (new GridLayout (1, 1, 0, 0));
    cardPanel.add (TEAMS_TAB, teamsPanel);
    teamsPanel.setBounds (5, 5, 137, 210);
    teamsPanel.setVisible (false);
    teamList.setMultipleMode (true);
    teamsPanel.add (teamList);
    teamList.setBounds (0, 0, 337, 210);
    moverPanel.setLayout (new GridLayout (2, 1, 0, 5));
    fromPanel.add (moverPanel, new GridBagConstraintsD (2, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.NONE, new Insets (0, 5, 0, 5), 0, 0));
    moverPanel.setBounds (419, 85, 28, 51);
    addButton.setLabel (">>");
    // Both mover buttons stay disabled until a selection enables them.
    addButton.setEnabled (false);
    moverPanel.add (addButton);

    addButton.setFont(new Font("Dialog", Font.BOLD, 12));

    addButton.setBounds (0, 0, 28, 23);
    removeButton.setLabel ("<<");
    removeButton.setEnabled (false);
    moverPanel.add (removeButton);

    removeButton.setFont(new Font("Dialog", Font.BOLD, 12));

    removeButton.setBounds (0, 28, 28, 23);
    toPanel.setLayout (new GridLayout (1, 1, 0, 0));
    participantsPanel.add (toPanel);
    toPanel.setBackground (Color.white);
    toPanel.setBounds (452, 0, 252, 222);
    // Three rows: the Required label, the completion type choice and, added later, the numeric
    // spinner.
    requiredPanel.setLayout (new GridLayout (3, 1, 0, 0));
    add (requiredPanel, new GridBagConstraintsD (1, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.NONE, new Insets (0, 0, 0, 10), 0, 0));
    requiredPanel.setBounds (725, 81, 65, 75);
    requiredLabel.setText ("Required:");
    requiredPanel.add (requiredLabel);
    requiredLabel.setBounds (0, 0, 65, 25);

    try {
	    // Fills the choice with the WfCompletionType values.
	    completionTypeChoice.setEnumeratedTypeClassName ("wt.workflow.work.WfCompletionType");
    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    requiredPanel.add (completionTypeChoice);
    completionTypeChoice.setBounds (0, 25, 65, 25);

    try {
	    horizontalLine.setBevelStyle (0);    }
    catch (PropertyVetoException e) {
    	// no-op
    }

    add (horizontalLine, new GridBagConstraintsD (0, 1, 2, 1, 1.000000, 0.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.HORIZONTAL, new Insets (10, 10, 10, 10), 0, 0));
    horizontalLine.setBounds (10, 247, 580, 2);
    resolvePanel.setLayout (new GridBagLayout ());
    add (resolvePanel, new GridBagConstraintsD (0, 2, 2, 1, 1.000000, 0.000000, GridBagConstraintsD.CENTER, GridBagConstraintsD.HORIZONTAL, new Insets (0, 10, 10, 10), 0, 0));
    resolvePanel.setBounds (10, 258, 580, 25);
    teamLabel.setAlignment (Label.CENTER);
    resolvePanel.add (teamLabel, new GridBagConstraintsD (0, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.EAST, GridBagConstraintsD.NONE, new Insets (0, 0, 0, 0), 0, 0));
    teamLabel.setBounds (176, 1, 14, 22);
    // A blank placeholder gives the choice an index 0 before any teams are loaded; select can
    // throw IllegalArgumentException, which is ignored here.
    teamChoice.addItem ("                        ");
    
    try {
      teamChoice.select (0);
    }
    catch (IllegalArgumentException e) {
    	// no-op
    }
    
    resolvePanel.add (teamChoice, new GridBagConstraintsD (1, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.WEST, GridBagConstraintsD.VERTICAL, new Insets (0, 0, 0, 0), 0, 0));
    teamChoice.setBounds (190, 0, 100, 25);
    // The choice and the read-only text field share one grid cell; initialize makes one of them
    // visible depending on the editable flag.
    teamChoice.setVisible (false);
    teamTextField.setEditable (false);
    resolvePanel.add (teamTextField, new GridBagConstraintsD (1, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.WEST, GridBagConstraintsD.VERTICAL, new Insets (0, 0, 0, 0), 0, 0));
    teamTextField.setBounds (190, 0, 24, 25);
    teamTextField.setVisible (false);
    teamVarLabel.setAlignment (Label.CENTER);
    resolvePanel.add (teamVarLabel, new GridBagConstraintsD (2, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.EAST, GridBagConstraintsD.NONE, new Insets (0, 0, 0, 0), 0, 0));
    teamVarLabel.setBounds (290, 1, 14, 22);
    teamVarChoice.addItem ("                        ");
    
    try {
      teamVarChoice.select (0);
    }
    catch (IllegalArgumentException e) {
    	// no-op
    }
    
    resolvePanel.add (teamVarChoice, new GridBagConstraintsD (3, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.WEST, GridBagConstraintsD.VERTICAL, new Insets (0, 0, 0, 0), 0, 0));
    teamVarChoice.setBounds (304, 0, 100, 25);
    teamVarChoice.setVisible (false);
    teamVarTextField.setEditable (false);
    resolvePanel.add (teamVarTextField, new GridBagConstraintsD (3, 0, 1, 1, 0.000000, 0.000000, GridBagConstraintsD.WEST, GridBagConstraintsD.VERTICAL, new Insets (0, 0, 0, 0), 0, 0));
    teamVarTextField.setBounds (304, 0, 24, 25);
    teamVarTextField.setVisible (false);

    // Must be loaded before the assignee table is created, whose constructor reads headings from
    // it.
    rb = ResourceBundle.getBundle ("wt.clients.workflow.definer.DefinerRB",
				   WTContext.getContext().getLocale ());

    assigneeTable = new AssigneeMultiList ();
    toPanel.add (assigneeTable);

    try
    {
      // The spinner allows completion counts from 1 to 999999 and repeats while pressed, every 100
      // milliseconds.
      completionValueSpinner.setMin (1);
      completionValueSpinner.setMax (999999);
      completionValueSpinner.setEditable (true);
      completionValueSpinner.setNotifyWhilePressed (true);
      completionValueSpinner.setDelay (100);
    }
    catch (PropertyVetoException pve)
    {
      Util.displayException (this, pve);
    }

    requiredPanel.add (completionValueSpinner);
    completionValueSpinner.setBounds (0, 50, 65, 25);

    // The beans bundle supplies the localized users, groups, roles and actors tab labels,
    // replacing the English text set above.
    ResourceBundle rb2 = ResourceBundle.getBundle ("wt.clients.beans.BeansRB",
				   WTContext.getContext().getLocale ());

    teamLabel.setText(rb.getString("267")); //localized label
    teamVarLabel.setText(rb.getString("268")); //localized label

    try {
      usersTab.setText (rb2.getString("36")); //localized label
      groupsTab.setText (rb2.getString("35")); //localized label
      rolesTab.setText (rb2.getString("38")); //localized label
      actorsTab.setText (rb2.getString("37")); //localized label
      teamsTab.setText (rb.getString("270")); //localized label
      variablesTab.setText (rb.getString("85")); //localized label
    }

    catch (PropertyVetoException pve)
    {
      Util.displayException (this, pve);
    }

    // The Required label joins two bundle strings.
    requiredLabel.setText(rb.getString("221") + rb.getString("4"));  //localized label

    // Register listeners
    addFocusListener (new SymFocus ());
    // One item listener serves both team choices, the completion type choice and all four source
    // lists.
    SymItem lSymItem = new SymItem();
    teamChoice.addItemListener (lSymItem);
    teamVarChoice.addItemListener (lSymItem);

    SymMouse aSymMouse = new SymMouse();
    usersTab.addMouseListener (aSymMouse);
    groupsTab.addMouseListener (aSymMouse);
    rolesTab.addMouseListener (aSymMouse);
    actorsTab.addMouseListener (aSymMouse);
    teamsTab.addMouseListener (aSymMouse);
    variablesTab.addMouseListener (aSymMouse);
    horizontalLine.addMouseListener (aSymMouse);

    SymAction lSymAction = new SymAction();
    addButton.addActionListener (lSymAction);
    removeButton.addActionListener (lSymAction);
    completionTypeChoice.addItemListener(lSymItem);
    completionValueSpinner.addActionListener (lSymAction);

    SymPropertyChange lSymPropertyChange = new SymPropertyChange();
    completionValueSpinner.addPropertyChangeListener (lSymPropertyChange);

    roleList.addItemListener (lSymItem);
    actorList.addItemListener (lSymItem);
    variableList.addItemListener (lSymItem);
    teamList.addItemListener (lSymItem);

    SymKey lSymKey = new SymKey();
    roleList.addMouseListener (aSymMouse);
    actorList.addMouseListener (aSymMouse);
    variableList.addMouseListener (aSymMouse);
    teamList.addMouseListener (aSymMouse);
    roleList.addKeyListener (lSymKey);
    actorList.addKeyListener (lSymKey);
    variableList.addKeyListener (lSymKey);
    teamList.addKeyListener (lSymKey);

    findUserPanel.addPropertyChangeListener(lSymPropertyChange);
    findGroupPanel.addPropertyChangeListener(lSymPropertyChange);

	// Also listens to the spinner's inner text field, so typed values update the policies just
	// like arrow clicks.
	completionValueSpinner.addTextListener(new SpinnerTextListener ());

    try
    {
      // A failed context lookup is shown and leaves context_ref null.
      context_ref = Util.getContext();
      findUserPanel.setContainerRef(context_ref);
      findGroupPanel.setContainerRef(context_ref);
    }
    catch (WTException e)
    {
      Util.displayException (this, e);
    }
	}


  ///////////////////////////////////////////////////////////////////////////

  /**
   * Overrides [AWT] <b>addNotify</b> to widen the parent frame once the
   * component is added to it. <br>
   *
   * @see java.awt.Component#addNotify
   */
  public void addNotify ()
  {
    // Once the peer exists, the parent frame is widened to 830 pixels at its current height and
    // laid out again.
    super.addNotify ();
    Frame parentFrame = Util.getParentFrame (this);
    parentFrame.setSize (830, parentFrame.getHeight ());
    Util.getParentFrame (this).validate();
  }


  ///////////////////////////////////////////////////////////////////////////

  Panel participantsPanel = new Panel();
  Panel fromPanel = new Panel();
  Panel tabsPanel = new Panel();
  Label3D usersTab = new Label3D();
  Label3D groupsTab = new Label3D();
  Label3D rolesTab = new Label3D();
  Label3D actorsTab = new Label3D();
  Label3D teamsTab = new Label3D();
  Label3D variablesTab = new Label3D();
  /**
   * Holds one card per tab and shows the card whose name matches the selected tab.
   */
  BorderPanel cardPanel = new BorderPanel();
  Panel usersPanel = new Panel();
  FindUserPanel findUserPanel = new FindUserPanel();
  Panel groupsPanel = new Panel();
  FindGroupPanel findGroupPanel = new FindGroupPanel();
  Panel rolesPanel = new Panel();
  /**
   * Each source list shows four rows before scrolling.
   */
  List roleList = new List(4);
  Panel actorsPanel = new Panel();
  List actorList = new List(4);
  Panel variablesPanel = new Panel();
  List variableList = new List(4);
  Panel teamsPanel = new Panel();
  List teamList = new List(4);
  Panel moverPanel = new Panel();
  Button addButton = new Button();
  Button removeButton = new Button();
  Panel toPanel = new Panel();
  Panel requiredPanel = new Panel();
  Label requiredLabel = new Label();
  EnumeratedChoice completionTypeChoice = new EnumeratedChoice();
  HorizontalLine horizontalLine = new HorizontalLine();
  Panel resolvePanel = new Panel();
  Label teamLabel = new Label();
  /**
   * Blank entry at index 0 means no team template; save reads the selected name.
   */
  Choice teamChoice = new Choice();
  TextField teamTextField = new TextField(10);
  Label teamVarLabel = new Label();
  /**
   * Blank entry at index 0 means no team variable; only team template variables are listed.
   */
  Choice teamVarChoice = new Choice();
  TextField teamVarTextField = new TextField(10);
  /**
   * Spinner whose inner text field can take a text listener.
   */
  MySpinner completionValueSpinner = new MySpinner();

 ////////////////////////////////////////////////////////////////////////////////////////

class SymFocus
	extends FocusAdapter
{
  /**
   * Reacts only when the panel itself gains focus, not when one of its children does.
   */
  public void focusGained (FocusEvent event)
    {
      Object object = event.getSource ();
      if (object == WfAssignedActivityTemplateParticipants.this)
        WfAssignedActivityTemplateParticipants_FocusGained (event);
    }
}

////////////////////////////////////////////////////////////////////////////////////////

void WfAssignedActivityTemplateParticipants_FocusGained(FocusEvent event)
{
  // Rebuilds the variable list and team variable choice; failures are shown in a dialog.
  try
  {
    populateVariables ();
  }
  catch (WTException e)
  {
    Util.displayException (this, e);
  }
}


////////////////////////////////////////////////////////////////////////////////////////

   class SymItem
	implements ItemListener
{
  /**
   * The team choices, completion choice and lists are checked in separate chains, so each event
   * source reaches its own handler.
   */
  public void itemStateChanged (ItemEvent event)
    {
      Object source = event.getSource ();
      if (source == teamChoice)
        teamChoice_ItemStateChanged (event);
      else if (source == teamVarChoice)
        teamVarChoice_ItemStateChanged (event);

      if (source == completionTypeChoice)
        completionTypeChoice_itemStateChanged (event);

      if (source == roleList)
        fromList_ItemStateChanged (event);
      else if (source == actorList)
        fromList_ItemStateChanged (event);
      else if (source == variableList)
        fromList_ItemStateChanged (event);
      else if (source == teamList)
        fromList_ItemStateChanged (event);
    }
}

////////////////////////////////////////////////////////////////////////////////////////

 void teamChoice_ItemStateChanged(ItemEvent event)
 {
   // Team template and team variable are mutually exclusive: picking a real team (index above 0)
   // resets the variable choice to blank. A select call from code fires no ItemEvent in AWT, so
   // the two handlers do not trigger each other.
   if (teamChoice.getSelectedIndex () != 0)
     teamVarChoice.select(0);
 }


 /**
  * Picking a real team variable resets the team choice to blank.
  */
 void teamVarChoice_ItemStateChanged(ItemEvent event)
 {
   if (teamVarChoice.getSelectedIndex () != 0)
     teamChoice.select(0);
 }

////////////////////////////////////////////////////////////////////////////////////////


 class SymMouse
	extends MouseAdapter
{
   /**
    * Tab labels and lists are checked in separate chains; a press on any other registered source
    * matches neither and does nothing.
    */
   public void mousePressed (MouseEvent event)
    {
      Object object = event.getSource ();
      if (object == usersTab)
	      usersTab_mousePressed (event);
      else if (object == groupsTab)
        groupsTab_mousePressed (event);
      else if (object == rolesTab)
        rolesTab_mousePressed (event);
      else if (object == actorsTab)
        actorsTab_mousePressed (event);
      else if (object == teamsTab)
        teamsTab_mousePressed (event);
      else if (object == variablesTab)
        variablesTab_mousePressed (event);

      if (object == roleList)
        roleList_MousePressed (event);
      else if (object == actorList)
        actorList_MousePressed (event);
      else if (object == variableList)
        variableList_MousePressed (event);
      else if (object == teamList)
        teamList_MousePressed (event);
    }
}

////////////////////////////////////////////////////////////////////////////////////////

void usersTab_mousePressed (MouseEvent e)
  {
    // Each tab label switches the card and marks its label through setTab.
    setTab (USERS_TAB);
  }


void groupsTab_mousePressed (MouseEvent e)
  {
    setTab (GROUPS_TAB);
  }


  void rolesTab_mousePressed(MouseEvent event)
  {
    setTab (ROLES_TAB);
  }


  void actorsTab_mousePressed (MouseEvent e)
  {
    setTab (ACTORS_TAB);
  }


  void teamsTab_mousePressed (MouseEvent e)
  {
    setTab (TEAMS_TAB);
  }


  void variablesTab_mousePressed(MouseEvent event)
  {
    setTab (VARIABLES_TAB);
  }

////////////////////////////////////////////////////////////////////////////////////////


  class AssigneeMultiList
    extends CheckboxMultiList
  {
    /**
     * One vector per assignee kind, each null until the first add of that kind; the table rows and
     * these vectors are kept in step by the add and remove methods.
     */
    private Vector principalAssignees = null;
    private Vector roleAssignees = null;
    private Vector actorRoleAssignees = null;
    private Vector teamAssignees = null;
    private Vector variableAssignees = null;
    /**
     * Source object ids of federated principals not yet persisted, used to detect a second add of
     * the same one.
     */
    private Vector proxyAssignees = null;


    /**
     * Three columns with bundle headings; cells are editable only when the editor is editable.
     */
    public AssigneeMultiList ()
    {
      try
      {
        setNumberOfCols (3);
        setHeading (rb.getString ("219"), ASSIGNEE);
        setHeading (rb.getString ("220"), TYPE);
        setHeading (rb.getString ("221"), REQUIRED);
	      setEditable(wfAssignedActivityTemplateEditor.isEditable());
        initialize ();
      }

      catch (PropertyVetoException pve)
      {
        Util.displayException (this, pve);
      }

      // Clicks on Required checkboxes and row selection changes reach RequiredItemListener, which
      // updates the assignee and the completion controls.
      addItemListener(new RequiredItemListener ()); //listens for required checkbox events
      setBackground (Color.white);

      // Zero size is only a start; the one-cell GridLayout of the assignee panel sizes the table.
      setSize (0, 0);
    }


    public void initialize ()
    {
    }


     /**
      * The parent removes the row first; the completion controls are then hidden, because the rows
      * they referred to may be gone.
      */
     public void removeRow (int row)
     {
       // Be sure to call super's version of removeRow () first
       super.removeRow (row);

       requiredLabel.setVisible (false);
       completionTypeChoice.setVisible (false);
       completionValueSpinner.setVisible (false);
     }


    /**
     * Returns the live vector, or null when no principal has been added since the last clear.
     */
    public Vector getPrincipalAssignees ()
    {
      return principalAssignees;
    }


    public Vector getRoleAssignees ()
    {
      return roleAssignees;
    }

    public Vector getActorRoleAssignees ()
    {
      return actorRoleAssignees;
    }


    public Vector getTeamAssignees ()
    {
      return teamAssignees;
    }


    public Vector getVariableAssignees ()
    {
      return variableAssignees;
    }



    /**
     * Finds the assignee behind a row by comparing the row's name and type text with the text each
     * stored assignee would produce, searching principals, roles, actor roles, teams and then
     * variables, and returning the first match or null. For example, name Approver with the role
     * type label matches a role assignee whose role display is Approver.
     */
    public WfAssignee getAssignee (String principal, String type) throws WTException
    {
      WfPrincipalAssignee   principalAssignee;
      WfRoleAssignee        roleAssignee;
      WfActorRoleAssignee   actorRoleAssignee;
      WfTeamAssignee        teamAssignee;
      WfVariableAssignee    variableAssignee;
      int i;

      if (principalAssignees != null)
      {
        for (i=0; i<principalAssignees.size(); i++)
        {
          principalAssignee = (WfPrincipalAssignee)principalAssignees.elementAt (i);
          if (getToName (principalAssignee.getPrincipal().getPrincipal ()).equals (principal) &&
              getToType (principalAssignee.getPrincipal().getPrincipal ()).equals (type))
            return (WfPrincipalAssignee)principalAssignees.elementAt (i);
        }
      }

      if (roleAssignees != null)
      {
        for (i=0; i<roleAssignees.size(); i++)
        {
          roleAssignee = (WfRoleAssignee)roleAssignees.elementAt (i);
          if (getToName (roleAssignee.getRole ()).equals (principal) &&
              getToType (roleAssignee.getRole ()).equals (type))
            return (WfRoleAssignee)roleAssignees.elementAt (i);
        }
      }

      if (actorRoleAssignees != null)
      {
        for (i=0; i<actorRoleAssignees.size(); i++)
        {
          actorRoleAssignee = (WfActorRoleAssignee)actorRoleAssignees.elementAt (i);
          if (getToName (actorRoleAssignee.getActorRole ()).equals (principal) &&
              getToType (actorRoleAssignee.getActorRole ()).equals (type))
            return (WfActorRoleAssignee)actorRoleAssignees.elementAt (i);
        }
      }

      if (teamAssignees != null)
      {
        for (i=0; i<teamAssignees.size(); i++)
        {
          teamAssignee = (WfTeamAssignee)teamAssignees.elementAt (i);
          if (getToName (teamAssignee.getTeamTemplate ()).equals (principal) &&
              getToType (teamAssignee.getTeamTemplate ()).equals (type))
            return (WfTeamAssignee)teamAssignees.elementAt (i);
        }
      }

      if (variableAssignees != null)
      {
        for (i=0; i<variableAssignees.size(); i++)
        {
          variableAssignee = (WfVariableAssignee)variableAssignees.elementAt (i);
          // Variables compare raw name and type name, the same strings their rows hold.
          if (principal.equals (variableAssignee.getVarName ()) &&
              type.equals (variableAssignee.getTypeName ()))
            return (WfVariableAssignee)variableAssignees.elementAt (i);
        }
      }

      return null;
    }

    /**
     * Clears the selection, then selects every row whose name and type cells both match.
     */
    public void selectAssignee (String principal, String type)
    throws WTException
    {
      deselectAll();
      int numberOfRows = getNumberOfRows ();

      for (int i=0; i<numberOfRows; i++)
      {
        if (getCellText (i, ASSIGNEE).equals (principal) &&
            getCellText (i, TYPE).equals (type))
        {
          selectRow (i);
        }
      }
    }

    /**
     * Also forgets the recorded federated source ids, so those principals can be added again.
     */
    public void clear ()
    {
      super.clear ();
      principalAssignees = null;
      roleAssignees = null;
      actorRoleAssignees = null;
      teamAssignees = null;
      variableAssignees = null;
      proxyAssignees = null;
    }

    /**
     * Removes the first stored assignee whose rendered name and type match, then returns; the
     * caller removes the table row itself.
     */
    public void removeAssignee (String principal, String type) throws WTException
    {
      int i;
      WfPrincipalAssignee principalAssignee;
      WfRoleAssignee roleAssignee;
      WfActorRoleAssignee actorRoleAssignee;
      WfTeamAssignee teamAssignee;
      WfVariableAssignee variableAssignee;

      if (principalAssignees != null)
      {
        for (i=0; i<principalAssignees.size(); i++)
        {
          principalAssignee = (WfPrincipalAssignee)principalAssignees.elementAt (i);
          if (getToName (principalAssignee.getPrincipal().getPrincipal ()).equals (principal) &&
              getToType (principalAssignee.getPrincipal().getPrincipal ()).equals (type))
          {
            // Principal removals, like role, actor role and variable removals, notify the panel's
            // listeners.
            principalAssignees.removeElementAt(i);
            WfAssignedActivityTemplateParticipants.this.fireRemoveEvent(principalAssignee);
            return;
          }
        }
      }

      if (roleAssignees != null)
      {
        for (i=0; i<roleAssignees.size(); i++)
        {
          roleAssignee = (WfRoleAssignee)roleAssignees.elementAt (i);
          if (getToName (roleAssignee.getRole ()).equals (principal) &&
              getToType (roleAssignee.getRole ()).equals (type))
          {
            roleAssignees.removeElementAt(i);
            WfAssignedActivityTemplateParticipants.this.fireRemoveEvent(roleAssignee);
            return;
          }
        }
      }

      if (actorRoleAssignees != null)
      {
        for (i=0; i<actorRoleAssignees.size(); i++)
        {
          actorRoleAssignee = (WfActorRoleAssignee)actorRoleAssignees.elementAt (i);
          if (getToName (actorRoleAssignee.getActorRole ()).equals (principal) &&
              getToType (actorRoleAssignee.getActorRole ()).equals (type))
          {
            actorRoleAssignees.removeElementAt(i);
            WfAssignedActivityTemplateParticipants.this.fireRemoveEvent(actorRoleAssignee);
            return;
          }
        }
      }

      if (teamAssignees != null)
      {
        for (i=0; i<teamAssignees.size(); i++)
        {
          teamAssignee = (WfTeamAssignee)teamAssignees.elementAt (i);
          if (getToName (teamAssignee.getTeamTemplate ()).equals (principal) &&
              getToType (teamAssignee.getTeamTemplate ()).equals (type))
          {
            teamAssignees.removeElementAt(i);
            return;
          }
        }
      }

      if (variableAssignees != null)
      {
        for (i=0; i<variableAssignees.size(); i++)
        {
          variableAssignee = (WfVariableAssignee)variableAssignees.elementAt (i);
          if (principal.equals (variableAssignee.getVarName ()) &&
              type.equals (variableAssignee.getTypeName ()))
          {
            variableAssignees.removeElementAt(i);
            WfAssignedActivityTemplateParticipants.this.fireRemoveEvent(variableAssignee);
            return;
          }
        }
      }
    }

    /**
     * Duplicate check for principals by reference equality. A federated principal not yet
     * persisted is treated as new on its first add: its source id is recorded and null returned
     * without a scan; on a later add the id is already recorded, so the scan over
     * principalAssignees runs.
     */
    public WfPrincipalAssignee getAssignee (WTPrincipalReference principalRef)
    throws WTException
    {
      WfPrincipalAssignee principalAssignee;
      int                 i;

      // If a federated principal is not persistent yet, then he is assumed to be new,
      // i.e. his proxy is not in the DB yet, and so no need to check for duplicates.
      WTPrincipal principal = principalRef.getPrincipal();
      if (principal instanceof Federated && !PersistenceHelper.isPersistent(principal))
      {
        String sourceObjectId = ((Federated)principal).getSourceObjectId();

        // However, after one has been added, the proxy will be in the vector
        // and we need to check for duplicates or he could be added twice.

        // proxyAssignees is a vector of the source ID's for the federated proxies.
        if (proxyAssignees == null)
        {
          proxyAssignees = new Vector();
        }

        if (!proxyAssignees.contains(sourceObjectId))
        {
          // proxyAssignees doesn't contain us yet, so add us.
          proxyAssignees.addElement(sourceObjectId);
          return null; // assume not already in the list.
        }
      }


      if (principalAssignees != null)
      {
        for (i=0; i<principalAssignees.size(); i++)
        {
          principalAssignee = (WfPrincipalAssignee)principalAssignees.elementAt (i);
          if (principalRef.equals (principalAssignee.getPrincipal()))
            return principalAssignee;
        }
      }

      return null;
    }


    /**
     * The 150-row check runs before the duplicate check, so a full table throws even for an
     * assignee already present. A duplicate selects the existing row and returns false; otherwise
     * a row is appended, the assignee stored and the new row selected.
     */
    public boolean addAssignee (WfPrincipalAssignee principalAssignee)
      throws WTException
    {
      validateMaxAssignees ();

      // deselect all rows
      deselectAll();

      WTPrincipalReference principalRef          = principalAssignee.getPrincipal();
      WTPrincipal          principal             = null;
      int                  numberOfRows = 0;

      if (getAssignee (principalRef) != null)
      {
        // disallow principals to be assigned twice
        selectAssignee (getToName (principalRef.getPrincipal ()), getToType (principalRef.getPrincipal ()));
        return false;
      }

      principal = principalRef.getPrincipal ();
      numberOfRows = getNumberOfRows ();
      addTextCell (numberOfRows, ASSIGNEE, getToName (principal));
      addTextCell (numberOfRows, TYPE, getToType (principal));
      // The checkbox label is the completion summary, and getCompletionString also attaches a
      // default policy when the assignee has none.
      addCheckboxCell (numberOfRows, REQUIRED, getCompletionString (principalAssignee), principalAssignee.isRequired ());

      if (principalAssignees == null)
        principalAssignees = new Vector(5);

      principalAssignees.addElement (principalAssignee);
      selectRow (numberOfRows);
      return true;
    }

	/**
	 * Wraps the principal in a reference and a new assignee; listeners are told only when the add
	 * really happened, not for duplicates. A vetoed setPrincipal is only printed.
	 */
	public void addAssignee(WTPrincipal principal) throws WTException {
	  WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(principal);
      WfPrincipalAssignee principalAssignee = new WfPrincipalAssignee();
      try {
      	principalAssignee.setPrincipal (principalRef);
      }
      catch (WTPropertyVetoException wt){
      	wt.printStackTrace();
      }
      if (addAssignee (principalAssignee)) {
		WfAssignedActivityTemplateParticipants.this.fireAddEvent(principalAssignee);
      }
	}

    /**
     * Finds a role assignee by role equality, or returns null.
     */
    public WfRoleAssignee getAssignee (Role role)
    {
      WfRoleAssignee roleAssignee;
      int i;

      if (roleAssignees != null)
      {
        for (i=0; i<roleAssignees.size(); i++)
        {
          roleAssignee = (WfRoleAssignee)roleAssignees.elementAt (i);
          if (role.equals (roleAssignee.getRole()))
            return roleAssignee;
        }
      }

      return null;
    }


    /**
     * Same order as the principal add: limit check, duplicate selection returning false, then
     * append, store and select.
     */
    public boolean addAssignee (WfRoleAssignee roleAssignee)
      throws WTException
    {
      validateMaxAssignees ();

      // deselect all rows
      deselectAll();

      Role role                  = roleAssignee.getRole ();
      int  numberOfRows;

      if (getAssignee (role) != null)
      {
        // disallow roles to be assigned twice
        selectAssignee (getToName (role), getToType (role));
        return false;
      }

      numberOfRows = getNumberOfRows ();
      addTextCell (numberOfRows, ASSIGNEE, getToName (role));
      addTextCell (numberOfRows, TYPE, getToType (role));
      addCheckboxCell (numberOfRows, REQUIRED, getCompletionString (roleAssignee), roleAssignee.isRequired ());

      if (roleAssignees == null)
        roleAssignees = new Vector(5);

      roleAssignees.addElement (roleAssignee);
      selectRow (numberOfRows);
      return true;
    }

    /**
     * Builds a role assignee for the given role and notifies listeners only when it was added.
     */
    public void addAssignee (Role role) throws WTException
    {
      WfRoleAssignee roleAssignee = new WfRoleAssignee();
      try {
      roleAssignee.setRole (role);
      }
      catch (WTPropertyVetoException wt){
      	wt.printStackTrace();
      }
      if (addAssignee (roleAssignee)) {
		WfAssignedActivityTemplateParticipants.this.fireAddEvent(roleAssignee);
      }
    }


    /**
     * Finds an actor role assignee by equality, or returns null.
     */
    public WfActorRoleAssignee getAssignee(ActorRole role)
    {
      WfActorRoleAssignee actorRoleAssignee;
      int i;

      if (actorRoleAssignees != null)
      {
        for (i=0; i<actorRoleAssignees.size(); i++)
        {
          actorRoleAssignee = (WfActorRoleAssignee)actorRoleAssignees.elementAt (i);
          if (role.equals (actorRoleAssignee.getActorRole()))
            return actorRoleAssignee;
        }
      }

      return null;
    }


    public boolean addAssignee (WfActorRoleAssignee actorRoleAssignee)
      throws WTException
    {
      validateMaxAssignees ();

      // deselect all rows
      deselectAll();

      ActorRole actorRole                = actorRoleAssignee.getActorRole ();
      int       numberOfRows;

      if (getAssignee (actorRole) != null)
      {
        // disallow actor roles to be assigned twice
        selectAssignee (getToName (actorRole), getToType (actorRole));
        return false;
      }

      numberOfRows = getNumberOfRows ();
      addTextCell (numberOfRows, ASSIGNEE, getToName (actorRole));
      addTextCell (numberOfRows, TYPE, getToType (actorRole));
      // Actor roles never use a completion policy, so the checkbox label is always empty.
      addCheckboxCell (numberOfRows, REQUIRED, "", actorRoleAssignee.isRequired ());

      if (actorRoleAssignees == null)
        actorRoleAssignees = new Vector(1);

      actorRoleAssignees.addElement (actorRoleAssignee);
      selectRow (numberOfRows);
      return true;
    }

    /**
     * Builds an actor role assignee and notifies listeners only when it was added.
     */
    public void addAssignee (ActorRole role) throws WTException
    {
      WfActorRoleAssignee actorRoleAssignee = new WfActorRoleAssignee();
      try {
      	actorRoleAssignee.setActorRole (role);
      }
      catch (WTPropertyVetoException wt){
      	wt.printStackTrace();
      }
      if (addAssignee (actorRoleAssignee)) {
		WfAssignedActivityTemplateParticipants.this.fireAddEvent(actorRoleAssignee);
      }
    }

    /**
     * Finds a team assignee by template reference equality, or returns null.
     */
    public WfTeamAssignee getAssignee (TeamTemplateReference teamTemplate)
    {
      WfTeamAssignee teamAssignee;
      int i;

      if (teamAssignees != null)
      {
        for (i=0; i<teamAssignees.size(); i++)
        {
          teamAssignee = (WfTeamAssignee)teamAssignees.elementAt (i);
          if (teamTemplate.equals (teamAssignee.getTeamTemplate()))
            return teamAssignee;
        }
      }

      return null;
    }


    /**
     * Same steps as the other adds, but returns nothing; a duplicate just selects the existing
     * row.
     */
    public void addAssignee (WfTeamAssignee teamAssignee)
      throws WTException
    {
      validateMaxAssignees ();

      // deselect all rows
      deselectAll();

      TeamTemplateReference teamTemplate = teamAssignee.getTeamTemplate ();

      int numberOfRows;


      if (getAssignee (teamTemplate) != null)
      {
        // disallow teams to be assigned twice
        selectAssignee (getToName (teamTemplate), getToType (teamTemplate));
        return;
      }

      numberOfRows = getNumberOfRows ();
      addTextCell (numberOfRows, ASSIGNEE, getToName (teamTemplate));
      addTextCell (numberOfRows, TYPE, getToType (teamTemplate));
      addCheckboxCell (numberOfRows, REQUIRED, getCompletionString (teamAssignee), teamAssignee.isRequired ());

      if (teamAssignees == null)
        teamAssignees = new Vector(1);

      teamAssignees.addElement (teamAssignee);
      selectRow (numberOfRows);
    }

    /**
     * Builds a team assignee for the reference and adds it; a vetoed setTeamTemplate is only
     * printed.
     */
    public void addAssignee (TeamTemplateReference teamRef) throws WTException
    {
      WfTeamAssignee teamAssignee = new WfTeamAssignee();
      try {
      	teamAssignee.setTeamTemplate (teamRef);
      }
      catch (WTPropertyVetoException wt){
      	wt.printStackTrace();
      }
      addAssignee (teamAssignee);
    }

    /**
     * Matches by variable name alone, so two variables of the same name but different types count
     * as one.
     */
    public WfVariableAssignee getAssignee (String varName)
    {
      int i;

      if (variableAssignees != null)
      {
        for (i=0; i<variableAssignees.size(); i++)
        {
          WfVariableAssignee variableAssignee = (WfVariableAssignee)variableAssignees.elementAt (i);
          if (varName.equals (variableAssignee.getVarName ()))
            return variableAssignee;
        }
      }

      return null;
    }


    /**
     * Same steps as the other adds; rows show the bare variable name and its full type name.
     */
    public boolean addAssignee (WfVariableAssignee variableAssignee)
      throws WTException
    {
      validateMaxAssignees ();

      // deselect all rows
      deselectAll();

      String varName = variableAssignee.getVarName ();
      String typeName = variableAssignee.getTypeName ();

      int  numberOfRows;

      if (getAssignee (varName) != null)
      {
        // disallow variable names to be assigned twice
        selectAssignee (varName, typeName);
        return false;
      }

      numberOfRows = getNumberOfRows ();
      addTextCell (numberOfRows, ASSIGNEE, varName);
      addTextCell (numberOfRows, TYPE, typeName);
      addCheckboxCell (numberOfRows, REQUIRED, getCompletionString (variableAssignee), variableAssignee.isRequired ());

      if (variableAssignees == null)
        variableAssignees = new Vector(1);

      variableAssignees.addElement (variableAssignee);
      selectRow (numberOfRows);
      return true;
    }

    /**
     * On a successful add, listeners receive a separate WfVariableAssignee built from the same
     * info, not the object held in the table.
     */
    public void addAssignee (WfVariableInfo varInfo) throws WTException
    {
      WfVariableAssignee variableAssignee = new WfVariableAssignee(varInfo);
      if (addAssignee (variableAssignee)) {
		WfAssignedActivityTemplateParticipants.this.fireAddEvent(new WfVariableAssignee(varInfo));
      }
    }

    /**
     * The check uses >=, so with 150 rows already present the next add throws a localized
     * exception carrying the limit.
     */
    void validateMaxAssignees ()
      throws WTException
    {
      if (getNumberOfRows () >= MAX_ASSIGNEES)
      {
        Object args[] = new Object[1];
        args[0] = new Integer (MAX_ASSIGNEES);

        throw new WTException ("wt.clients.workflow.definer.DefinerRB", "223", args);
      }
    }


    /**
     * Returns the text shown beside a Required checkbox. It is empty when the assignee is not
     * required or its kind uses no policy; for NUMBER it is the count, with 0 raised to 1 first,
     * so a new NUMBER policy shows "1"; for other types it is the type's display text, or empty
     * when unnamed.
     */
    private String getCompletionString (WfAssignee assignee)
      throws WTException
    {
      // Called before the required test, so even an assignee that is not required gets a default
      // policy attached.
      WfCompletionPolicy policy = getCompletionPolicy (assignee);
      if (! assignee.isRequired ())
        return "";

      if (! usesCompletionPolicy (assignee))
        return "";

      if (policy.getName () == WfCompletionType.NUMBER)
      {
        if (policy.getValue () == 0)
        {
          try
          {
            policy.setValue (1);
          }
          catch (WTPropertyVetoException pve)
          {
            Util.displayException (this, pve);
          }
        }

        return String.valueOf (policy.getValue ());
      }
      else
      {
        if (policy.getName () == null)
          return "";
        else
          return policy.getName().getDisplay();
      }
    }

    /**
     * Attaches a fresh default policy when the assignee has none, so callers can change it at
     * once; a veto is only printed and the unattached policy is still returned.
     */
    private WfCompletionPolicy getCompletionPolicy (WfAssignee assignee)
    {
      WfCompletionPolicy policy = assignee.getCompletionPolicy ();

      if (policy == null)
      {
        try
        {
          policy = new WfCompletionPolicy ();
          assignee.setCompletionPolicy (policy);
        }
        catch (WTPropertyVetoException pve)
        {
          pve.printStackTrace ();
        }
      }

      return policy;
    }

    /**
     * Actor roles, individual users and variables of user or actor role type have no completion
     * policy; groups, roles, teams and variables of the other types do.
     */
    public boolean usesCompletionPolicy (WfAssignee assignee)
      throws WTException
    {
      if (assignee instanceof WfActorRoleAssignee)
        return false;
      else if (assignee instanceof WfPrincipalAssignee)
      {
        WTPrincipal principal = ((WfPrincipalAssignee)assignee).getPrincipal().getPrincipal();
        if (principal instanceof WTUser)
          return false;
      }
      else if (assignee instanceof WfVariableAssignee)
      {
        String typeName = ((WfVariableAssignee)assignee).getTypeName ();
        if (typeName.equals ("wt.org.WTUser") ||
            typeName.equals ("wt.project.ActorRole"))
          return false;
      }

      return true;
    }

	/**
	 * Handles ticks of the Required column and selection changes in the assignee table, then
	 * rebuilds the completion controls from the selected rows.
	 */
	class RequiredItemListener implements ItemListener {

		public void itemStateChanged (ItemEvent event)
		{
		    requiredLabel.setVisible(false);

		    // replace the completion type choice with a fresh instance
		    requiredPanel.remove(completionTypeChoice);
			// The old choice is kept only so its item listeners can be moved to the new one.
			EnumeratedChoice tempEnumChoice = completionTypeChoice; // keeps the existing choice for its listeners

			System.out.println("*******Before RequiredItemListener.itemStateChanged:: Creating new instance of EnumeratedChoice");
			// A fresh choice starts from the first completion type, with no earlier selection
			// carried over; it is hidden until a required row with a policy is found.
			completionTypeChoice = new EnumeratedChoice();
			try {
				completionTypeChoice.setEnumeratedTypeClassName ("wt.workflow.work.WfCompletionType");
			} catch(PropertyVetoException pve)
			{
			}
			completionTypeChoice.setVisible(false);
			System.out.println("*******Before RequiredItemListener.itemStateChanged:: Adding completionTypeChoice to the panel");
			requiredPanel.add(completionTypeChoice);
			System.out.println("*******After RequiredItemListener.itemStateChanged::  Adding completionTypeChoice to the panel ");
			completionTypeChoice.setBounds(0,25,65,25);

			//add Item Listeners to completionTypeChoice
			System.out.println("*******Before RequiredItemListener.itemStateChanged:: Adding item listenes to completionTypeChoice ");
			// Moving the listeners keeps completionTypeChoice_itemStateChanged wired to whichever
			// choice instance is current.
			for (int i=0; i<tempEnumChoice.getItemListeners().length; i++){
				completionTypeChoice.addItemListener (tempEnumChoice.getItemListeners()[i]);
			}
			completionValueSpinner.setVisible(false);

		    try {
		      Object completionType = null;
		      WfCompletionType curEnum = null;
		      int completionValue = -1;
		      // The remove button follows whether any row is selected.
		      int[] selectedRows = getSelectedRows ();
		      removeButton.setEnabled (selectedRows.length > 0);
		      for (int i=0; i<selectedRows.length; i++)
		      {
			int row = selectedRows[i];

			String assigneeName = assigneeTable.getCellText (row, ASSIGNEE);
			String assigneeType = assigneeTable.getCellText (row, TYPE);
			WfAssignee assignee = assigneeTable.getAssignee (assigneeName, assigneeType);

			if (assignee != null)
			{
			  // The checkbox state is written to the assignee, and the row's label is rebuilt to
			  // match.
			  assignee.setRequired (isCheckboxSelected (row, REQUIRED));

			  addCheckboxCell (row, REQUIRED, getCompletionString (assignee), assignee.isRequired ());

			  if (usesCompletionPolicy (assignee))
			  {
			    if (assignee.isRequired ())
			    {
			      requiredLabel.setVisible (true);
			      completionTypeChoice.setVisible (true);

			      WfCompletionPolicy cPolicy = assignee.getCompletionPolicy();
			      // The first required row sets the choice to its policy type; any later row with
			      // a different type resets the choice to index 0, so a mixed selection (one ALL,
			      // one NUMBER) shows the first entry.
			      if( curEnum==null)
			          {
			          curEnum = cPolicy.getName();
			          completionTypeChoice.setSelectedEnumeratedType(curEnum);
			          }
			      else
			      {
			        if (curEnum != cPolicy.getName())
			          completionTypeChoice.select (0);
			      }

			      if (cPolicy.getName() == WfCompletionType.NUMBER)
			      {
			        completionValueSpinner.setBounds (0, 50, 65, 25);
			        completionValueSpinner.setVisible (true);

			        // The spinner takes the first NUMBER row's count; a later row with a different
			        // count replaces it, so the last differing count is shown.
			        if (completionValue == -1)
			        {
			          completionValue = cPolicy.getValue ();
			          completionValueSpinner.setCurrent (completionValue);
			        }
			        else
			        {
			          if (completionValue != cPolicy.getValue ())
			            completionValueSpinner.setCurrent (cPolicy.getValue ());
			        }
			      }
			    }
			    else
			    {
			      // Unticking a row whose policy is ALL resets the choice and gives the assignee a
			      // fresh default policy.
			      if (assignee.getCompletionPolicy().getName () == WfCompletionType.ALL)
			      {
				System.out.println("*******Before getCompletionPolicy::" + assignee.getCompletionPolicy() );
				completionTypeChoice.select (0);
				assignee.setCompletionPolicy (new WfCompletionPolicy ());
				System.out.println("*******After getCompletionPolicy::" + assignee.getCompletionPolicy() );
			      }
			    }
			  }
			}
		      }
		    }
		    catch (WTException wte)
		    {
		      Util.displayException (WfAssignedActivityTemplateParticipants.this, wte);
		    }
		    catch (WTPropertyVetoException pve)
		    {
		      Util.displayException (WfAssignedActivityTemplateParticipants.this, pve);
		    }
		    catch (PropertyVetoException pve) {
		      Util.displayException (WfAssignedActivityTemplateParticipants.this, pve);
		    }
		}
	      }
    }

 ////////////////////////////////////////////////////////////////////////////////////////

 class SymAction
	implements ActionListener
{
  /**
   * Routes button presses to the add or remove handler.
   */
  public void actionPerformed (ActionEvent event)
    {
      Object object = event.getSource ();
      if (object == addButton)
        addButton_ActionPerformed (event);
      else if (object == removeButton)
        removeButton_ActionPerformed (event);
    }
}

////////////////////////////////////////////////////////////////////////////////////////

 void addButton_ActionPerformed(ActionEvent event)
{
  // Adds what is selected on the current tab. Lists can give several items, each looked up in
  // objectHolder by prefix and text. A duplicate just selects its existing row, and hitting the
  // 150 limit throws, which stops the loop and is shown in a dialog.
  try
  {
    if (currentTab == USERS_TAB)
    {
      WTUser user = findUserPanel.getSelectedUser ();
      if (user != null)
        assigneeTable.addAssignee (user);
    }
    else if (currentTab == GROUPS_TAB)
    {
      WTGroup group = findGroupPanel.getSelectedGroup ();
      if (group != null)
        assigneeTable.addAssignee (group);
    }
    else if (currentTab == ROLES_TAB)
    {
      String[] keys = roleList.getSelectedItems ();
      if (keys.length != 0)
      {
        for (int i=0; i<keys.length; i++)
          assigneeTable.addAssignee ((Role)objectHolder.get ("ROLE_" + keys[i]));
      }
    }
    else if (currentTab == ACTORS_TAB)
    {
      String[] keys = actorList.getSelectedItems ();
      if (keys.length != 0)
      {
        for (int i=0; i<keys.length; i++)
          assigneeTable.addAssignee ((ActorRole)objectHolder.get ("ACTOR_" + keys[i]));
      }
    }
    else if (currentTab == TEAMS_TAB)
    {
      String[] keys = teamList.getSelectedItems ();
      if (keys.length != 0)
      {
        for (int i=0; i<keys.length; i++)
          assigneeTable.addAssignee ((TeamTemplateReference)objectHolder.get ("TEAM_" + keys[i]));
      }
    }
    else if (currentTab == VARIABLES_TAB)
    {
      String[] keys = variableList.getSelectedItems ();
      if (keys.length != 0)
      {
        for (int i=0; i<keys.length; i++)
          assigneeTable.addAssignee ((WfVariableInfo)objectHolder.get ("VAR_" + keys[i]));
      }
    }
  }
  catch (WTException e)
  {
    Util.displayException (this, e);
  }
}

void removeButton_ActionPerformed (ActionEvent event)
{
  try
  {
    // Rows go from last to first, so removing one does not shift the indexes of those not yet
    // removed; with rows 1 and 3 selected, 3 goes first and then 1, whereas going forwards would
    // make old row 3 become row 2.
    int[] selectedRows = assigneeTable.getSelectedRows ();
    for (int i=selectedRows.length-1; i>=0; i--)
    {
      int row = selectedRows[i];
      String assigneeName = assigneeTable.getCellText (row, ASSIGNEE);
      String typeName = assigneeTable.getCellText (row, TYPE);
      // The stored assignee is removed before its row, using the name and type read from the row
      // beforehand.
      assigneeTable.removeAssignee (assigneeName, typeName);
      assigneeTable.removeRow (row);
    }

    // The selection is gone, so removing is disabled until rows are selected again.
    removeButton.setEnabled (false);
  }
  catch (WTException e)
  {
    Util.displayException (this, e);
  }
}


/**
 * Applies the chosen completion type to every selected row that uses policies, shows the spinner
 * for NUMBER, and rebuilds each row's label; switching a new policy to NUMBER makes its label read
 * "1", because getCompletionString raises 0 to 1.
 */
void completionTypeChoice_itemStateChanged (ItemEvent event)
  {
    try
    {
      completionValueSpinner.setVisible (false);

      int[] selectedRows = assigneeTable.getSelectedRows ();
      for (int i=selectedRows.length-1; i>=0; i--)
      {
        int row = selectedRows[i];
        String assigneeName = assigneeTable.getCellText (row, ASSIGNEE);
        String typeName = assigneeTable.getCellText (row, TYPE);
        WfAssignee assignee = assigneeTable.getAssignee (assigneeName, typeName);

        if (assigneeTable.usesCompletionPolicy (assignee))
        {
          WfCompletionPolicy completionPolicy = assigneeTable.getCompletionPolicy (assignee);
          completionPolicy.setName ((WfCompletionType)completionTypeChoice.getSelectedEnumeratedType ());

          if (completionPolicy.getName () == WfCompletionType.NUMBER)
          {
            completionValueSpinner.setBounds (0, 50, 65, 25);
            completionValueSpinner.setVisible (true);
          }

          assigneeTable.addCheckboxCell (row, REQUIRED, assigneeTable.getCompletionString (assignee), assignee.isRequired ());
        }
      }
    }
    catch (WTException wte)
    {
      Util.displayException (this, wte);
    }
    catch (WTPropertyVetoException pve)
    {
      Util.displayException (this, pve);
    }
  }

////////////////////////////////////////////////////////////////////////////////////////

 class SymPropertyChange
	implements PropertyChangeListener
{
  /**
   * Routes spinner and user/group search changes to their handlers.
   */
  public void propertyChange (PropertyChangeEvent event)
    {
      Object object = event.getSource ();
      if (object == completionValueSpinner)
	      completionValueSpinner_propertyChange (event);
      else if (object == findUserPanel)
        findUserPanel_propertyChange (event);
      else if (object == findGroupPanel)
        findGroupPanel_propertyChange (event);
    }
}

/**
 * Writes the spinner's current count into every selected row whose policy is NUMBER and rebuilds
 * its label; the event is not read, so the text listener can pass null.
 */
void completionValueSpinner_propertyChange (PropertyChangeEvent event)
  {
    try
    {
      int[] selectedRows = assigneeTable.getSelectedRows ();
      for (int i=selectedRows.length-1; i>=0; i--)
      {
        int row = selectedRows[i];
        String assigneeName = assigneeTable.getCellText (row, ASSIGNEE);
        String typeName = assigneeTable.getCellText (row, TYPE);
        WfAssignee assignee = assigneeTable.getAssignee (assigneeName, typeName);

        if (assigneeTable.usesCompletionPolicy (assignee))
        {
          WfCompletionPolicy completionPolicy = assigneeTable.getCompletionPolicy (assignee);
          if (completionPolicy.getName () == WfCompletionType.NUMBER)
          {
            completionPolicy.setValue (completionValueSpinner.getCurrent ());
            assigneeTable.addCheckboxCell (row, REQUIRED, assigneeTable.getCompletionString (assignee), assignee.isRequired ());
          }
        }
      }
    }
    catch (WTException wte)
    {
      Util.displayException (this, wte);
    }
    catch (WTPropertyVetoException pve)
    {
      Util.displayException (this, pve);
    }
  }

/**
 * Enables the add button whenever the list that fired holds a selection.
 */
void fromList_ItemStateChanged(ItemEvent event)
  {
    addButton.setEnabled (((List)event.getSource ()).getSelectedIndexes ().length > 0);
  }

  /**
   * Exposes the spinner's inner text field so typing can be heard.
   */
  class MySpinner extends NumericSpinner
  {
    public void addTextListener (TextListener listener)
    {
      getTextField ().addTextListener (listener);
    }

    /**
     * Returns the first TextField child of the spinner, or null when there is none.
     */
    private TextField getTextField ()
    {
      TextField textField = null;
      Component components[] = getComponents ();

      for (int i=0; i<components.length; i++)
      {
        if (components[i] instanceof TextField)
        {
          textField = (TextField)components[i];
          break;
        }
      }

      return textField;
    }
  }

  /**
   * Typing in the spinner runs the same update as an arrow change.
   */
  class SpinnerTextListener implements TextListener {
    public void textValueChanged (TextEvent event)
    {
      completionValueSpinner_propertyChange (null);
    }
  }

  /**
   * A Ctrl-click turns on multiple selection and a plain click turns it off, so a plain click
   * after a Ctrl-click selection starts over with one item.
   */
  void roleList_MousePressed(MouseEvent event)
  {
    if (event.isControlDown()) {
        if (! roleList.isMultipleMode())
          roleList.setMultipleMode (true);
      }
      else {
        if (roleList.isMultipleMode())
          roleList.setMultipleMode (false);
      }
  }


  /**
   * Same Ctrl-click rule for the actor list.
   */
  void actorList_MousePressed (MouseEvent event)
  {
    if (event.isControlDown()) {
        if (! actorList.isMultipleMode())
          actorList.setMultipleMode (true);
      }
      else {
        if (actorList.isMultipleMode())
          actorList.setMultipleMode (false);
      }
  }


  /**
   * Same Ctrl-click rule for the variable list.
   */
  void variableList_MousePressed (MouseEvent event)
  {
    if (event.isControlDown()) {
        if (! variableList.isMultipleMode())
          variableList.setMultipleMode (true);
      }
      else {
        if (variableList.isMultipleMode())
          variableList.setMultipleMode (false);
      }
  }

/**
 * Same Ctrl-click rule for the team list.
 */
void teamList_MousePressed (MouseEvent event)
{
  if (event.isControlDown()) {
      if (! teamList.isMultipleMode())
        teamList.setMultipleMode (true);
    }
    else {
      if (teamList.isMultipleMode())
        teamList.setMultipleMode (false);
    }
}

 class SymKey
	extends KeyAdapter
{
  /**
   * Routes key presses from the four source lists to their handlers.
   */
  public void keyPressed (KeyEvent event)
    {
      Object object = event.getSource ();
      if (object == roleList)
        roleList_KeyPressed (event);
      else if (object == actorList)
        actorList_KeyPressed (event);
      else if (object == variableList)
        variableList_KeyPressed (event);
      else if (object == teamList)
        teamList_KeyPressed (event);
    }
}

  /**
   * Pressing Ctrl switches the list to multiple mode and selects the earlier selection again, so
   * the current selection is kept before a Ctrl-click adds to it.
   */
  void list_KeyPressed (KeyEvent event, List list)
  {
    if (event.isControlDown()) {
      int[] selectedIndexes = list.getSelectedIndexes ();
      list.setMultipleMode (true);
      for (int i=0; i<selectedIndexes.length; i++)
        list.select (selectedIndexes[i]);
    }
  }


  void roleList_KeyPressed(KeyEvent event)
  {
    list_KeyPressed (event, roleList);
  }


  void actorList_KeyPressed(KeyEvent event)
  {
    list_KeyPressed (event, actorList);
  }


  void  variableList_KeyPressed(KeyEvent event)
  {
    list_KeyPressed (event, variableList);
  }

void teamList_KeyPressed (KeyEvent event)
{
  list_KeyPressed (event, teamList);
}

/**
 * A change in the user search enables the add button only while a user is selected.
 */
void findUserPanel_propertyChange (PropertyChangeEvent event)
  {
    findUserPanel_propertyChange_Interaction1(event);
  }

void findUserPanel_propertyChange_Interaction1(PropertyChangeEvent event)
  {
    try {
      // Any exception is ignored and the button keeps its state.
      addButton.setEnabled (findUserPanel.getSelectedUser () != null);
    }
    catch (Exception e)
    {
    }
  }


/**
 * A change in the group search enables the add button only while a group is selected.
 */
void findGroupPanel_propertyChange(PropertyChangeEvent event)
  {
    findGroupPanel_propertyChange_Interaction1(event);
  }

  void findGroupPanel_propertyChange_Interaction1(PropertyChangeEvent event)
  {
    try
    {
      addButton.setEnabled (findGroupPanel.getSelectedGroup () != null);
    }
    catch (Exception e)
    {
    }
  }

//////////////////////////////////////////////////////////////////////////


  private ArrayList<ParticipantsChangeListener> participantChangeListeners = new ArrayList<ParticipantsChangeListener>();

  /**
   * Listeners are kept in registration order and notified in that order.
   */
  void addParticipantsChangeListener(ParticipantsChangeListener listener) {
    participantChangeListeners.add(listener);
  }

  /**
   * Each call builds one event around the assignee and passes it to every registered listener.
   */
  private void fireAddEvent(WfAssignee assignee) {
    ParticipantsChangeEvent evt = new ParticipantsChangeEvent(assignee);
    for (ParticipantsChangeListener listener : participantChangeListeners) {
      listener.assigneeAdded(evt);
    }
  }
  /**
   * Same as fireAddEvent but calls assigneeRemoved.
   */
  private void fireRemoveEvent(WfAssignee assignee) {
    ParticipantsChangeEvent evt = new ParticipantsChangeEvent(assignee);
    for (ParticipantsChangeListener listener : participantChangeListeners) {
      listener.assigneeRemoved(evt);
    }
  }

}
