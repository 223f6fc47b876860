package wt.clients.workflow.definer;

import java.awt.Component;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.project.Role;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfTemplateObject;

/**
 *  Defines the editor panel for the Proxy Template object.
 */

public class WfProxyTemplateEditor extends WfTemplateObjectEditor
{
    private final static String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WfProxyTemplateEditor.java 23    12/09/98 5:46p devuser $";
    public final static String PROXY ;
    /**
     * The single-element list returned by getSubtypes; it is shared and returned as is, so a
     * caller that changes it changes every later result.
     */
    private static Vector subtypes;

    static {
        // The one subtype key this editor offers, and the value pasteCopyMap stamps on a pasted
        // copy.
        PROXY = "#proxy#" ;
        subtypes = new Vector(1);
        subtypes.addElement(PROXY);
    }


/**
* routine to indicate the underlying persistent type of the template
* object
* @return Class the object type
*/

    public static Class getWfTemplateClass() {

        return  WfProxyTemplate.class;
    }
/**
 * Returns a unique representation of the subtype of the object displayed.
 */

    public static Vector getSubtypes()
    {
        return subtypes;
    }

/**
 * Returns a user-friendly representation of the subtype of the object
 * displayed.
 */
    public static String getSubtypeName(String subtype)
    {
        // Every lookup below ignores the subtype argument, since this editor has only one subtype.
        return ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
                                        WTContext.getContext().getLocale()).getString("31");
    }

/**
 * Returns an icon representation of the subtype of the object displayed.
 */
    public static String getSubtypeIconName(String subtype)
    {
        return "wt/clients/images/workprox.gif";
    }

/**
 * Returns a category representation of the subtype of the object displayed.
 */
    public static String getSubtypeCategory(String subtype)
    {
        return ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
                                        WTContext.getContext().getLocale()).getString("64");
    }

/**
 * Returns a help representation of the subtype of the object displayed.
 */
    public static String getSubtypeHelp(String subtype)
    {
        return ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerHelpRB",
                                        WTContext.getContext().getLocale()).getString("14");
    }

/**
 * Get the component editor.  Initialize it if it doesn't exist.
 */

    public Component getComponent() {

        // The panel is built lazily on first request and reused afterwards, so every caller shares
        // one panel instance.
        if (super.getComponent() == null) {
            setComponent(new WfProxyTemplatePanel(this));
        }

        return super.getComponent();
    }


/**
 * Create a new Proxy Template object.  Creates the underlying persistent
 * object, and set up the attributes.
 *
 * The update table must be used in order to manage the objects in the
 * persistent store.  If an object isn't referred to, then it isn't
 * updated.
 */

    public WfNodeTemplate newWfTemplate() {

        // On a WTException the stack trace is printed and the code goes on, so node may be unset
        // or have no name when it is added to the batch.
        try {
            // get the context from the container
            context_ref = computeContainerRef();
            
            // create the base template object
            node = (WfProxyTemplate)WfProxyTemplate.newWfProxyTemplate(context_ref);

            // copy down the name
            setName(ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB",
                                             WTContext.getContext().getLocale()).getString("237"));
            ((WfProxyTemplate)node).setName(name);
        }
        catch (WTException ex) {
            ex.printStackTrace();
        }
        
        // update the attribute list
        batch.add(node);
        // Zero marks a newly created template; populateWfTemplate sets -100 for one loaded from
        // the store.
        refreshType = 0;

        return node;
    }


/**
 * Create a new Proxy Template object, along with the decoration marks  
 * that hang off objects in the container.  Creates the underlying 
 * persistent object, and the decoration marks.
 *
 * The update table must be used in order to manage the objects in the
 * persistent store.  If an object isn't referred to, then it isn't
 * updated.
 */

    public WfNodeTemplate newWfTemplate(final WfContainerTemplateEditor container) {

        // The container is set before newWfTemplate runs, because computeContainerRef may read it.
        this.container = container;
        newWfTemplate();

        try {
            ((WfTemplateObject)node).setIconName(getIconName());
            // The link ties this node to its container template, and is queued in the batch so it
            // is stored together with the node.
            processLink =
                (ProcessStepTemplateLink)ProcessStepTemplateLink.newProcessStepTemplateLink(
                                                    (WfContainerTemplate)container.getWfTemplate(),                               
                                                    (WfTemplateObject)getWfTemplate());
            batch.add(processLink);
        }
        catch (WTException ex) {
            ex.printStackTrace();
        }
        catch (WTPropertyVetoException ex) {
            ex.printStackTrace();
        }
        
        // Returns the node even when the icon or link step failed, because those failures are only
        // printed.
        return getWfTemplate();
    }


/**
 * Populate the template from the persistent instance in the underlying
 * persistent store.
 */

    public void populateWfTemplate(final WfNodeTemplate node) {
        this.node = node;

        batch.populate(node);
        // Minus 100 marks a template loaded from the store, as opposed to 0 for a new one.
        refreshType = -100;

        // The stored name is shown only when the proxy's definition reference resolves to an
        // object; otherwise the label reads "Unknown".
        if ((((WfProxyTemplate)node).getDefinitionReference() != null) &&
            (((WfProxyTemplate)node).getDefinitionReference().getObject() != null))
        {
            setName(((WfTemplateObject)node).getName());
        }
        else {
            setName("Unknown") ;
        }

        String name = ((WfTemplateObject)node).getIconName() ;
        // A null icon name leaves the editor's current icon in place.
        if (name != null) 
            setIconName(name);
    }


/**
 * Populate the template from the persistent instance in the underlying
 * persistent store.  Minimally, this includes creating the decoration 
 * marks.
 *
 * The update table must be used in order to manage the objects in the
 * persistent store.  If an object isn't referred to, then it isn't
 * updated.
 */

    public void populateWfTemplate(final WfNodeTemplate node,
                                   final WfContainerTemplateEditor container) {
        // The node is populated first, because getWfTemplate below must return it for the link
        // lookup.
        populateWfTemplate(node) ;
        this.container = container;
        // Editability follows the container, so a read-only container makes this node read-only
        // too.
        setEditable(container.isEditable());

     try {
      this.processLink =
          WfDefinerHelper.service.getProcessStepTemplateLink((WfTemplateObject)getWfTemplate());
      batch.populate(processLink);
     }
     catch (WTException ex) {
         ex.printStackTrace();
     }

    }


/**
 * Save the template the editor panel.  Copy all data from the 
 * visual component back to the template object for storing back
 * in the persistent store.
 *
 * Queue up the request to save this object.
 *
 * All exceptions are thrown to be caught later.  The exception
 * should never be thrown before this point in the save process.
 */

    public void saveWfTemplate() throws WTException {
        ((WfProxyTemplatePanel)getComponent()).save();
        // The panel's values are copied into the template before the base save queues it, so the
        // queued object holds the edited data.
        super.saveWfTemplate();

    }


/**
 * Populate a copy of the decorated template  
 * This includes adding the node and decoration to the updateTable,
 * and establishing the links between this decorated node and 
 * decorations on other related nodes.
 * <p>
 * This routine always assumes the other decorations must be
 * visited before this routine is called.  If the links through
 * some of the decorations used for navigation are missing, then
 * the routine will fail.
 */

    public void pasteCopyMap(Hashtable hm, WfContainerTemplateEditor container)
        throws WTException
    {
        //set the subtype
        setSubtype(PROXY);

        // set the name and parent of the decoration and node
        super.pasteCopyMap(hm, container);

        // resolve the enclosing process template first so a failure reaches the caller
        getProcessTemplate();
        
        // update the process template
        updateProcessTemplateAddRoles();

    }


/**
 * Delete a decorated node and decoration from the updateTable,
 * and establishing the links between this decorated node and 
 * decorations on other related nodes.
 * <p>
 * This routine relidey assumes the links have been previously
 * set up.
 */

    public void deleteWfTemplate() {
        //remove the node and decoration to the updateTable
        super.deleteWfTemplate();
        
        //remove roles from the list of roles in current process definition
        updateProcessTemplateRemoveRoles();

    }


    /**
     * appended routine to update the roles of the process template
     *
     */

    private void updateProcessTemplateAddRoles() {
        // Each of the target template's roles is added to the enclosing process definition; a
        // failure is only printed, which leaves those roles unregistered.
        try {
            //form roles list to be added to get roles to be added
            Vector rolestoadd = new Vector() ;
            if (((WfProxyTemplate)getWfTemplate()).getTargetTemplate() == null)
                return;
            // The roles are copied into a fresh list before being passed on.
            for (Role role : (Vector<Role>)
                    ((WfProxyTemplate)getWfTemplate()).getTargetTemplate().getRoles()) {
                rolestoadd.add(role) ;
            }
            // get the process template
            WfProcessTemplate processTemplate = 
                getProcessTemplate();
            processTemplate.updateRolesInCurrentTemplate(rolestoadd, null);
        }
        catch (WTException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * routine to update process template when a proxy activity gets deleted
     *
     */

    private void updateProcessTemplateRemoveRoles() {
        try {
            //form roles list to be removed to get roles to be removed
            Vector rolestoremove = new Vector() ;
            // no target template chosen yet, so no roles were added
            if (((WfProxyTemplate)getWfTemplate()).getTargetTemplate() == null)
                return;
            // These are the same target roles that were added on paste or creation, now removed
            // when the proxy is deleted.
            for (Role role : (Vector<Role>)
                    ((WfProxyTemplate)getWfTemplate()).getTargetTemplate().getRoles()) {
                rolestoremove.add(role) ;
            }
            // get the process template
            WfProcessTemplate processTemplate = 
                getProcessTemplate();
            processTemplate.updateRolesInCurrentTemplate(null, rolestoremove);
        }

        catch (WTException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resolves the top-level process template, walking up through any number of nested blocks.
     */
    private WfProcessTemplate getProcessTemplate() throws WTException {
        WfProcessTemplate processTemplate = null ;
        WfContainerTemplateEditor cont = this.getContainer() ;
        if (cont instanceof WfProcessTemplateEditor)
            processTemplate = (WfProcessTemplate)cont.getWfTemplate() ;
        else if (cont instanceof WfBlockTemplateEditor) {
            processTemplate = 
                getProcessTemplateFromBlock((WfBlockTemplateEditor)cont) ;
        }
        else {
            // Any container that is neither a process nor a block template ends the walk with this
            // error.
            throw new WTException("ContainerTemplate is neither " +
                                  "of type " +
                                  "BlockTemplate or ProcessTemplate") ;
        }
        return processTemplate ;
    }


    /**
     * Recurses through parent containers until it reaches a process editor; a cycle of blocks
     * would never end.
     */
    private WfProcessTemplate getProcessTemplateFromBlock(
                                    WfBlockTemplateEditor container)
    throws WTException
    {
        WfProcessTemplate processTemplate = null ;
        WfContainerTemplateEditor cont = container.getContainer() ;
        if (cont instanceof WfProcessTemplateEditor)
            processTemplate = (WfProcessTemplate)cont.getWfTemplate() ;
        else if (cont instanceof WfBlockTemplateEditor) {
            processTemplate = 
                getProcessTemplateFromBlock((WfBlockTemplateEditor)cont) ;
        }
        else {
            throw new WTException("ContainerTemplate is neither " +
                                  "of type " +
                                  "BlockTemplate or ProcessTemplate") ;
        }
        return processTemplate ;
    }

}
