/*
 * Collects the assignees and roles used inside the process definition that a proxy activity
 * template points to. It walks step links through assigned activities, nested proxies and blocks.
 * initialize must run before any getter: it fills assigneeVector and definedRoles, then derives
 * undefinedParentRoles from the keys of the role-count map passed to the constructor.
 * updateParticipants repeats that work after the definition changes, keeps the earlier defined
 * roles in oldDefinedRoles, and adjusts counts in the caller's map.
 */
package wt.clients.workflow.definer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.project.Role;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.workflow.WfException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfRoleAssignee;

/** 
  * An helper class  used to setup Source:participants and Context roles and their associations for WfProxyTemplate
  * activity object 
  */

class WfProxyTemplateRoleSetupHelper {

    /**
     * Accumulates every distinct assignee found in the definition; the vector is rebuilt by each
     * computeProxyAssignees call.
     */
    Vector assigneeVector = null;
    WfProxyTemplateEditor templateEditor = null ;
    WfProxyTemplate proxyTemplate = null;
    WfProcessTemplate processTemplate = null;
    /**
     * Roles of role assignees found anywhere in the walk, including inside nested proxies and
     * blocks, kept without repeats.
     */
    Vector definedRoles = null;
    Vector oldDefinedRoles = null;
    /**
     * Map of Role to Integer count held by reference, so the additions and removals made here are
     * seen by the caller that supplied it.
     */
    HashMap initialRoles;
    /**
     * Keys of initialRoles that are absent from definedRoles, offered as process roles for
     * selection.
     */
    Vector undefinedParentRoles = null;

    WfProxyTemplateRoleSetupHelper( WfProxyTemplateEditor editor, 
                                    HashMap intialroles) {
        this.templateEditor = editor ;
        System.out.println("WfProxyTemplateRoleSetupHelper constructor:");
        initialRoles  = intialroles ;
    }

    /**
     * Initialize the helper from the proxy's process definition
     */
    void initialize() throws WTException {

        proxyTemplate = (WfProxyTemplate)templateEditor.getWfTemplate();
        // The walk starts from the process template of the proxy's definition, not from the
        // enclosing process being edited.
        processTemplate = proxyTemplate.getDefinition().getProcessTemplate();
        computeProxyAssignees();
        computeUndefinedParentRoles();
    }

    /**
     * Traverse through Proxy Activity Definition to get all the assignees
     */
    private void computeProxyAssignees() throws WTException {
        // Both vectors are reset first, so a recomputation never keeps results from an earlier
        // definition.
        definedRoles = new Vector ();
        assigneeVector = new Vector();

        try {
            // The same vector object is passed down and filled in place by each recursive call;
            // the returned value is that vector.
            assigneeVector = getAllAssigneesFromTemplates
                            (PersistenceHelper.manager.navigate
                                 (processTemplate,
                                 "step",
                                 ProcessStepTemplateLink.class), assigneeVector);
        }
        catch(QueryException qe) {
            qe.printStackTrace();
            // Query failures are wrapped in a WfException so callers only deal with workflow
            // exceptions.
            throw new WfException(qe,null);            
        }
    }
    private Vector getAllAssigneesFromTemplates( Enumeration actenum, Vector assigneeVector)
        throws WTException, WfException {

            Vector allAssignees = assigneeVector;

            // Steps that are not assigned activities, proxies or blocks add nothing.
            while(actenum.hasMoreElements())
            {
                Object child = actenum.nextElement();
                if(child instanceof WfAssignedActivityTemplate) {
                   allAssignees = getAssignedActivityAssignees((WfAssignedActivityTemplate)child ,allAssignees );
                }
                else if(child instanceof WfProxyTemplate) {
                        allAssignees = getAllSubProcessActAssignees((WfProxyTemplate)child, allAssignees);
                }
                else if (child instanceof WfBlockTemplate) {
                        allAssignees = getAllInnerBlocksAssignees((WfBlockTemplate)child,allAssignees);
                }

            }
            return allAssignees;
    }

    /**
     * Only role assignees add to definedRoles; principal and actor-role assignees go only into the
     * assignee list.
     */
    private Vector getAssignedActivityAssignees(WfAssignedActivityTemplate aat, Vector assignees)
        throws WTException {
        Enumeration roleenum = aat.getRoleAssignees();
        while(roleenum.hasMoreElements())
        {
            WfAssignee rolea = (WfAssignee)roleenum.nextElement();
            addElementNoDup(assignees,rolea);

            // Elements from getRoleAssignees are cast to WfRoleAssignee to read their role.
            Role role = ((WfRoleAssignee)rolea).getRole();
            
            addElementNoDup(definedRoles,role);
        }
        Enumeration penum = aat.getPrincipalAssignees();
        while(penum.hasMoreElements())
            addElementNoDup(assignees,(WfAssignee)penum.nextElement());
        Enumeration araenum = aat.getActorRoleAssignees();
        while(araenum.hasMoreElements())
            addElementNoDup(assignees,(WfAssignee)araenum.nextElement());
            return assignees;
    }

    private Vector getAllSubProcessActAssignees( WfProxyTemplate proxyActTemplate,
                                                 Vector allassignees)
        throws WTException
     {
            // A nested proxy contributes the steps of its own target template, which are walked
            // with the same dispatch, so proxies nested to any depth are followed.
            WfProcessTemplate pt =(WfProcessTemplate) proxyActTemplate.getTargetTemplate();
            Enumeration actenum =
                            PersistenceHelper.manager.navigate
                                (pt,
                                 "step",
                                 ProcessStepTemplateLink.class);
            Vector assignees = allassignees;
            assignees = getAllAssigneesFromTemplates(actenum,assignees);
            return assignees;
    }


    /**
     * Traverse through all activities recursively.
     * Get all Assigned Activity definition first;
     * For Proxy, get the target objects and recursively traverse through them
     * Get all; blocks inside Blocks recursively
     */

    private Vector getAllInnerBlocksAssignees(
                                    WfBlockTemplate blockTemplate,
                                    Vector assignees) throws wt.workflow.WfException, WTException {

        try {    
            // Finds blocks whose parentTemplate key equals this block's object identifier, that
            // is, blocks directly inside it.
            QuerySpec qs = new QuerySpec(WfBlockTemplate.class);
            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(blockTemplate);

            SearchCondition scond =
                new SearchCondition(WfBlockTemplate.class,"parentTemplate.key", "=", oid);
            qs.appendWhere(scond, 0);

            QueryResult qr = PersistenceHelper.manager.find(qs);

            Enumeration containerActEnum = getActInBlock(blockTemplate);
            // recursively access inner blocks if any
            Object _obj = null;
            // Only the first child block returned by the query is descended into here.
            if(qr.hasMoreElements()){
                 assignees = getAllInnerBlocksAssignees((WfBlockTemplate)qr.nextElement(),assignees);
            }

            // Steps of this block are then dispatched, so any block reached through a step link is
            // walked as well; addElementNoDup keeps a block visited twice from repeating entries.
            assignees = getAllAssigneesFromTemplates(containerActEnum,assignees);
        } catch(QueryException qe) {
            qe.printStackTrace();
             throw new WfException(qe,null);
        }
            return assignees;
    }

    /**
     * Traverse through all activities in the current container recursively 
     */

    private Enumeration getActInBlock( WfContainerTemplate parentContainer) 
        throws wt.workflow.WfException, WTException {
        Object _obj = null;
        try {
            return PersistenceHelper.manager.navigate
                                        (parentContainer,
                                         "step",
                                          ProcessStepTemplateLink.class);
        } catch(QueryException qe ) {
            qe.printStackTrace();
            throw new WfException(qe,null);
        }
    }

    /**
     * Duplicate checking uses Vector.indexOf, which compares with equals, so equal assignees or
     * roles are stored once.
     */
    private void addElementNoDup(Vector vec,Object obj) {
        if(vec.indexOf(obj)<0)
            vec.addElement(obj);
    }

    /**
     * Method computes the roles which are not defined at current level but defined in parent
     */
    private void computeUndefinedParentRoles() throws WTException {

       // Falls back to the process template's own roles when no walk has filled definedRoles.
       if( definedRoles == null)
            definedRoles = processTemplate.getRoles();
      
       undefinedParentRoles = new Vector();
       // Keys come from a HashMap, so the order of undefinedParentRoles is not fixed; with keys
       // {A, B, C} and definedRoles {B}, the result holds A and C.
       Set  keyset = initialRoles.keySet(); // first get roleparticipants set defined in process
       Vector processRoles = new Vector();
       processRoles.addAll(keyset);

       Enumeration roleEnum = processRoles.elements();
       Role role=null;
       while ( roleEnum.hasMoreElements() ) {
            role = (Role)roleEnum.nextElement();
            if (definedRoles.contains(role) == false)
                addElementNoDup(undefinedParentRoles,role);                
        }
    }

    /**
     * Method recomputes the definedRoles by calling computeProxyAssignees method and then modifes the current roles in role setup object
     */
     void updateParticipants( HashMap currentRoles) throws wt.util.WTException {
           
        Role role;
        // save roles before recomputing the proxy assignees
        oldDefinedRoles =new Vector();

        // Each previously defined role is copied to oldDefinedRoles and its count in currentRoles
        // is lowered before the walk is redone.
        if( definedRoles != null) {
            for(Enumeration re = definedRoles.elements(); re.hasMoreElements();  ) {
                role = (Role)re.nextElement();
                oldDefinedRoles.add(role);
                removeFromInitialRoles(currentRoles,role);
            }
        }


          // The definition is read again because the proxy may now point to a different process
          // template.
          processTemplate = proxyTemplate.getDefinition().getProcessTemplate();
          computeProxyAssignees();

            // Each newly defined role gets a count of 1 in currentRoles unless it is already a
            // key.
            for(Enumeration re = definedRoles.elements(); re.hasMoreElements();  ) {
                role = (Role)re.nextElement();
                addToInitialRoles(currentRoles,role);
             }

         // Undefined roles are computed from the initialRoles field, which is the map given to the
         // constructor.
         computeUndefinedParentRoles();
         return ;
    }

    void addToInitialRoles(HashMap imap, Role role){
            // An existing count is left as it is; only an absent role is added with 1.
            if( imap.containsKey(role) == false)
                imap.put(role, new Integer(1));
    }

    private void removeFromInitialRoles(HashMap imap, Role role){
            // A role missing from the map is ignored.
            Integer val = (Integer)imap.get(role);
            if( val != null)
            {
                int value = val.intValue();
                value = value-1;
                // The decremented value is not put back, so a stored count of 1 leads to removal,
                // while a count of 2 leaves the entry at 2.
                if ( value <= 0)
                    imap.remove(role);
            }
    }
    /**
     * Method to get all the assignees
     */
    Vector getAssignees() {
    // Returns the live vector, so callers see and share any later changes to it.
    return assigneeVector;
    }

    /**
     * Method to return roles to be added to operating level 
     */
    Vector getProcessRoles() {
        return undefinedParentRoles ;
    }

    /**
     * Method to return roles which ae defined in proxy definition
     */
    Vector getDefinedRoles( ) {
        return definedRoles;
    }

    /**
     * Method to return roles which are removed from proxy definition
     */
    Vector getRemovedRoles( ) {
        // Null until updateParticipants has run once.
        return oldDefinedRoles;
    }
}
