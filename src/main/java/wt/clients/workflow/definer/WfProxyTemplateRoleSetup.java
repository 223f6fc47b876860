package wt.clients.workflow.definer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import wt.org.WTGroup;
import wt.project.Role;
import wt.util.WTException;
import wt.workflow.WfException;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;

/** 
  * Used to setup Source:participants and Context roles and their associations for WfProxyTemplate
  * activity object 
  */

public class WfProxyTemplateRoleSetup extends WfAssignedActivityRoleSetup { 

    /**
     * Created in initialize; other methods that use it must not run before initialize has
     * succeeded.
     */
    WfProxyTemplateRoleSetupHelper helper = null ;


    public WfProxyTemplateRoleSetup( WfTemplateObjectEditor editor,
                              WfAssignedActivityTemplateParticipants acp,
                              WfAssignedActivityResourcePool ar ) {
        super( editor, acp, ar);
    }

    /**
     * Initialize the panel
     */
    public void initialize() throws WTException {
        initializeVariables();

        // The context signature is read from the proxy template itself, not from the process being
        // edited.
        dataInfo = ((WfProxyTemplate)wfTemplateObjectEditor.getWfTemplate()).getContextSignature();
        System.out.println("mode: Initializing WfProxyActivity Setup");

        //Initialize the roles vector with Initial roles from proecss

        try {
            // If the role lookup fails, the exception is passed on to the caller and the helper is
            // not created.
            initialRoles = processTemplate.getRolesInCurrentTemplate();
            System.out.println("Initial roles size :"+initialRoles.size());
            }
        catch (WfException exception) {
            exception.printStackTrace ();
            throw exception;
       }
        helper = new WfProxyTemplateRoleSetupHelper( (WfProxyTemplateEditor)wfTemplateObjectEditor,
                                                       initialRoles);
        helper.initialize();
        populateActivityParticipants();
        populateProcessRoles();

        // selecting the Template participant list first row
        System.out.println("No of rows in current Participants List is "+currentParticipantsList.getNumberOfRows());
        // The first row is selected only when the list has rows, so an empty list is left with no
        // selection.
        if (currentParticipantsList.getNumberOfRows() > 0)
        currentParticipantsList.selectRow(0);

  }


    /**
     * routine to populate the list of activity participants.
     */

    protected void populateActivityParticipants() throws WTException {

        // The list is cleared first, so repeated calls rebuild it instead of adding duplicate
        // rows.
        currentParticipantsList.clear();

        Vector proxAssignees = helper.getAssignees();
        if( proxAssignees != null)
        {
            for (Enumeration assigneeenum = proxAssignees.elements(); assigneeenum.hasMoreElements() ; ) {
                WfAssignee assignee = (WfAssignee)assigneeenum.nextElement();

                // group principals are skipped
                if (assignee instanceof WfRoleAssignee) {
                    WfRoleAssignee assigneerole = (WfRoleAssignee)assignee;
                    currentParticipantsList.addAssignee(assigneerole.getRole().getDisplay(),
                                                        rb.getString("3"),
                                                        assigneerole);
                }
                else if (assignee instanceof WfPrincipalAssignee) {
                    WfPrincipalAssignee assigneeprincipal = (WfPrincipalAssignee)assignee;
                    // Principal assignees that resolve to a group are left off the list; only
                    // individual principals are shown.
                    if (assigneeprincipal.getPrincipal().getPrincipal() instanceof WTGroup)
                        continue ;
                        
                    currentParticipantsList.addAssignee(assigneeprincipal.getPrincipal().getDisplayName(),
                                                        rb.getString("215"),
                                                        assigneeprincipal);
                }
                else if (assignee instanceof WfActorRoleAssignee) {
                    WfActorRoleAssignee assigneeActorRole = (WfActorRoleAssignee)assignee;
                    currentParticipantsList.addAssignee(assigneeActorRole.getActorRole().getDisplay(),rb.getString("217"),assigneeActorRole);
                }
            }
        } 
    }    


    /**
     * routine to populate the process roles
     */

    private void populateProcessRoles() throws WTException {
        nameRoleMap = new HashMap();

        // First load up all process participants that can be selected
        this.getProcessTemplate();

        // Clear Out to Nameless roles resource list.
        setupList.clear();

        // Get the full vector from helper class and then use this vector to populate the process roles list
        Enumeration elements = helper.getProcessRoles().elements();
        while(elements.hasMoreElements()){
	        Role role = (Role)elements.nextElement();
	        setupList.addProcessRole(role);
        }

    }

    /**
     *
     * Method modifies the current participants and accordinly process roles needed to be modfied
     * transparently.
     */
     void updateParticipants() throws wt.util.WTException {
            // The helper adjusts initialRoles in place, dropping the old defined roles and adding
            // the recomputed ones.
            helper.updateParticipants(initialRoles);

            Vector removedVect = helper.getRemovedRoles();
            // The removed and added lists are accumulated, not replaced, so repeated updates add
            // to what is already there.
            rolesRemovedVector.addAll(removedVect);

            Vector addedVect = helper.getDefinedRoles();
            rolesAddedVector.addAll(addedVect);

            populateActivityParticipants();
            populateProcessRoles();
    }

    /**
     * Method gets the defined roles and tthen computes undefined roles and then updates the process roles
     */
     void initializeAndUpdateParticipants() throws wt.util.WTException {
           initialize();

            Vector oldVect = helper.getDefinedRoles();
            rolesAddedVector.addAll(oldVect);

            Enumeration roleEnum = oldVect.elements();
            while (roleEnum.hasMoreElements() ) {
                Role role = (Role)roleEnum.nextElement();
                // Each defined role is recorded in initialRoles once; a role that is already
                // present is left unchanged.
                helper.addToInitialRoles(initialRoles, role);
            }
            return ;
    }

}
