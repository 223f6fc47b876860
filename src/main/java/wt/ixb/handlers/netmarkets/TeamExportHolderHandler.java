/*
 * Writes a container team's role-to-principal map and its per-role UI access settings to one
 * export document, and the team's guest group members to a second one. On import it reads the map
 * back into the target container's team or into a given shared team. exportObject stores both
 * documents, and exportTeamHolder writes one projectMember element per role plus an optional
 * roleAccess block from exportRoleAccess. createObject and importSharedTeamRoleMemberMap walk the
 * projectMember elements, then apply the roleAccess block in a transaction. Both member importers
 * snapshot the team's current role memberships in a TeamExportHolder so they can skip existing
 * roles and members. They also add what they create to a second holder kept in the MethodContext
 * under "TRANSACTION_CREATED_ROLES", which is shared across calls.
 */
package wt.ixb.handlers.netmarkets;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;
import com.ptc.windchill.classproxy.NmClassProxy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.netmarkets.RoleHelper;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamReference;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.team.RolePrincipalMap;
import wt.util.WTException;

/**
 * Exports the role member map and the guest members into separate documents.
 */
@ExportableType(handlerType = "Class", className = TeamExportHolder.class, generateCode = false,
                rootTag = "ExportedRoleMemberMap")
public class TeamExportHolderHandler extends _TeamExportHolderHandler {
  

	/**
	 * Stores two documents in a fixed order: the role member map first, then the guest members.
	 * The guest document is stored even when members are excluded, so it is then just an empty
	 * "ExportedGuestMembers" root.
	 */
	@Override
	public void exportObject(Object object, Exporter ixExporter) throws WTException{
		TeamExportHolder teamHolder = (TeamExportHolder)object;
		IxbDocument doc = IxbHelper.newIxbDocument();
		IxbElement root = doc.createRootElement("ExportedRoleMemberMap");
		exportTeamHolder(teamHolder,root,ixExporter);
		ixExporter.storeDocument(doc);
		
        IxbDocument doc2 = IxbHelper.newIxbDocument();          
        IxbElement roleNode = doc2.createRootElement("ExportedGuestMembers");
		if(teamHolder.isIncludeMembers()){
			// The source container is cast to ContainerTeamManaged to reach its team, so a
			// container that is not team managed fails here with a ClassCastException.
			WTContainer container = (WTContainer)(ixExporter.getSourceContainerRef().getReferencedContainer());
			ContainerTeam team = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged)container);
			WTGroup guestGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "GUEST", "GUEST");
			Enumeration guests = OrganizationServicesHelper.manager.members(guestGroup,false);
			while(guests.hasMoreElements()){
				// Each guest is wrapped in a principal reference so the same attribute handler
				// used for role members writes it.
				WTPrincipalReference gwtpr = (WTPrincipalReference) WTPrincipalReference.newWTPrincipalReference((WTPrincipal)guests.nextElement());
				IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,gwtpr, roleNode, ixExporter);
			}
		}
		ixExporter.storeDocument(doc2);
	}
	
	/**
	 * Static so callers can nest the map under their own element. If the holder has no roles,
	 * nothing is written at all, not even the wrapper element or the roleAccess block.
	 */
	public static void exportTeamHolder(TeamExportHolder object, IxbElement parent, Exporter ixExporter)throws WTException{
	    if(NMImportProperties.VERBOSE){
	        System.out.println("=> exportTeamHolder");
	    }
		Role[] roles = object.getRoles();
		if(roles == null || roles.length==0) return;
		
		// writing hierarchy only if not already at required level
		if(!parent.getTag().equals("ExportedRoleMemberMap")) parent = parent.addElement("ExportedRoleMemberMap");

	    // add role access elements for team managed containers
        WTContainer container = (WTContainer)ixExporter.getSourceContainerRef().getReferencedContainer();
	    // The roleAccess block is written only for team-managed source containers, and it comes
	    // before the projectMember elements.
	    if(container instanceof ContainerTeamManaged) {
	        // export role access map general
	        exportRoleAccess(parent, container, ixExporter);
	    }		
		for(int i=0;i < roles.length;i++){
		    if(NMImportProperties.VERBOSE){
                System.out.println("   role = " + roles[i].toString());
            }
			// One projectMember per role, holding a Role child whose roleType is the role's
			// toString value. ProjectIXUtils.getRole reads that value back on import.
			IxbElement e = parent.addElement("projectMember");
			e.addElement("Role").addAttribute("roleType", roles[i].toString());

			List members = object.getMembers(roles[i]);
			int nbMembers = members.size();
			for(int k =0; k < nbMembers; k++){
				WTPrincipalReference gwtpr = (WTPrincipalReference)members.get(k);
				// Null references in a role's member list are skipped. A role with no members
				// still gets its projectMember element, so the empty role is recreated on import.
				if ( gwtpr != null ){
				    if(NMImportProperties.VERBOSE){
	                    System.out.println("      user = " + gwtpr.getName());
	                }
		    		IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,gwtpr, e, ixExporter);
		    	}
			}
		}
        if(NMImportProperties.VERBOSE){
            System.out.println("   exportTeamHolder - OUT");
        }
	}
	
	/**
	 * Exports the roles and UI components known for the source project in a tag like this:
	 * 
	 *     <roleAccess>
	 *         <Role roleType="Maintainer">
	 *             <uiComponent name="umL.Navigation.files" value="ACCESS_COLLAPSED">
	 *             <uiComponent name="umL.Navigation.document" value="ACCESS_COLLAPSED">
	 *             ...
	 *         </Role>
	 *         ...
	 *     </roleAccess>
	 *     
	 * @param parent
	 * @param container
	 * @param ixExporter
	 * @throws WTException 
	 */
	public static void exportRoleAccess(
	        IxbElement parent, 
	        WTContainer container, 
	        Exporter ixExporter) throws WTException 
	{
        // The store type passed to the role access lookup depends on the container class. An
        // organization or any other container that is not a project, product or library falls back
        // to "project".
        String storeType;
	     // Export the role access map
        if(container instanceof Project2){
            storeType = "project";
        } else if(container instanceof PDMLinkProduct){
            storeType = "product";
        } else if(container instanceof WTLibrary) {
            storeType = "library";
        } else  {
            // org, other generic containers
            storeType = "project";
        }

        // get ui status to store out
        Map roleAccessMap = RoleHelper.getFacade().getRoleAccessMap(null, container, storeType, false);
        // An empty map produces no roleAccess element, and processRoleAccessTag then returns at
        // once on import.
        if(roleAccessMap.size() == 0) {
            return;
        }
        // store roleAccess as tag
        IxbElement eleRoleAccess = parent.addElement("roleAccess");         
        for(Iterator iterRoles = roleAccessMap.entrySet().iterator(); iterRoles.hasNext();){
            Map.Entry roleEntry = (Map.Entry) iterRoles.next();
            String roleName = (String) roleEntry.getKey();
            IxbElement eleRole = eleRoleAccess.addElement("Role");      
            eleRole.addAttribute("roleType", roleName);         
            // Each role's value is cast to HashMap, mapping component name to a status object.
            // NmClassProxy.getUIStatusString turns that status into the string written as the
            // value attribute.
            for(Iterator iterComp = ((HashMap) roleEntry.getValue()).entrySet().iterator(); iterComp.hasNext();){
                Map.Entry componentEntry = (Map.Entry) iterComp.next();
                String compName = (String) componentEntry.getKey();                     
                String displayStatus = NmClassProxy.getUIStatusString(componentEntry.getValue());
                IxbElement eleUIComp = eleRole.addElement("uiComponent");
                eleUIComp.addAttribute("name", compName);
                eleUIComp.addAttribute("value", displayStatus);
            }
        }
	}	
		
	/**
	 * only to be called with tag "ExportedRoleMemberMap"
	 */
	@Override
	public Object createObject(IxbElement parent, Importer ixImporter)throws WTException {
		    
		ProjectIXUtils.checkTag(parent, "ExportedRoleMemberMap");
		WTContainer target = (WTContainer)(ixImporter.getTargetContainerRef().getReferencedContainer());

		// When the target uses a shared team, that team is returned as the import result and the
		// element is not read. This skips both members and role access, unless the shared team is
		// extendable and the target has sharing enabled. Example: an extendable shared team on a
		// target with sharing disabled is returned unchanged.
		if ( target instanceof ContainerTeamManaged ){
			
			ContainerTeamReference sharedParentTeam = null;
			ContainerTeamManaged teamManaged = (ContainerTeamManaged) target;
			ContainerTeamManagedInfo teamInfo = teamManaged.getContainerTeamManagedInfo();
			sharedParentTeam = teamInfo.getSharedTeamId();
			if(sharedParentTeam!=null){
				ContainerTeam cTeam = (ContainerTeam)sharedParentTeam.getObject();
				if(cTeam != null && !(cTeam.isExtendable() && target.isSharingEnabled())){
					return cTeam;
				}
			}
		}

		// Members are imported in document order before role access, so roles created from
		// projectMember elements already exist when UI settings are applied.
		Enumeration elements = parent.getElements("projectMember");
		
		while ( elements.hasMoreElements() ){
			IxbElement element = (IxbElement)elements.nextElement();
			if(NMImportProperties.VERBOSE){
            	System.out.println("Importing element " + element.getTag());
            }
			importProjectMember(element, ixImporter);
		}
		processRoleAccessTag(parent, ixImporter);
		// Null is returned whenever members were imported. A team object is returned only on the
		// shared-team path above.
		return null;
	}
        
    /**
     * Builds a map from role name to a map of component name to status string. The whole map goes
     * to processRoleUIMap in one transaction, so the settings are applied together or rolled back
     * together.
     */
    protected static void processRoleAccessTag(
            IxbElement parent, 
            Importer ixImporter) 
    throws WTException, PersistenceException {
        
        // No roleAccess element means no transaction and no change.
        IxbElement roleAccessTag = parent.getElement("roleAccess");
        if(roleAccessTag == null) return;

        // get the container to set the ui comp values for
        WTContainer container = (WTContainer)(ixImporter.getTargetContainerRef().getReferencedContainer());
        
        // get the role tags and ui components map
        Enumeration associations = roleAccessTag.getElements("Role");
        // After commit, trx is set to null so the finally block does nothing. Any exception before
        // commit leaves trx set and triggers a rollback.
        Transaction trx = null;
        
        // map to store the values to set
        HashMap uiCompDisplay = new HashMap();
        
        try{
            trx = new Transaction();
            trx.start();
            
            while(associations.hasMoreElements()){
                IxbElement rNode = (IxbElement)associations.nextElement();
                Enumeration displays = rNode.getElements("uiComponent");
                // The role's toString value becomes the outer map key.
                Role role = ProjectIXUtils.getRole(rNode);
                
                // map for ui component values for current role
                HashMap componentUiMap = new HashMap();     
                
                // group to set the role on                 
                WTGroup roleGroup = getGroupForRole(role.toString(), container);

                while(displays.hasMoreElements()){
                    IxbElement display = (IxbElement)displays.nextElement();
                    String displayStatus = display.getAttribute("value");
                    String compName = display.getAttribute("name");
                    
                    // role on group; used for comp map
                    if(NMImportProperties.VERBOSE)
                        System.out.println("set compName: " + compName + " with displayStatus: " + 
                            displayStatus +
                            " in uiCompDisplay");
                    // If a component name repeats within one Role element, the later value
                    // replaces the earlier one.
                    componentUiMap.put(compName, displayStatus);
                }
                // If two Role elements share a roleType, the later element's whole component map
                // replaces the earlier one.
                uiCompDisplay.put(role.toString(), componentUiMap);         
            }
            RoleHelper.getFacade().processRoleUIMap(uiCompDisplay, container);  
            trx.commit();
            trx = null;
        } finally {
            if(trx != null){
                trx.rollback();
                trx = null;
            }
        }
        
    }
	
	private void importProjectMember(IxbElement element, Importer ixImporter)throws WTException{
		
		WTContainer target = (WTContainer)(ixImporter.getTargetContainerRef().getReferencedContainer());
		
		boolean isProject = false;
		if ( target instanceof Project2 ){
			isProject = true;
		}
		
		// The null check comes after the instanceof test, which is simply false for null, so a
		// missing target still reaches this exception.
		if ( target == null ){
			throw new WTException("No Container Specified");
		}
		
		// When the importer may not update teams, the element is skipped silently.
		if ( !ProjectIXUtils.canUpdateTeam( ixImporter ) ){
			return;
		}
		
		if(NMImportProperties.VERBOSE){
            System.out.println("=> importProjectMember");
        }
		
		// Roles and members added across every projectMember element in this method context build
		// up in one holder. The finally block puts it back even on an early return or exception,
		// so later calls still see it.
		TeamExportHolder exportTeamHolder = (TeamExportHolder)MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
        if(exportTeamHolder == null){
            exportTeamHolder = new TeamExportHolder();
        }
        
        try{
		    
		    ProjectIXUtils.checkTag(element, "projectMember");
	
		    ContainerTeamManaged containerTeamManaged = (ContainerTeamManaged)target;
		    
		    // A null team ends the import of this element. The finally block still republishes the
		    // holder.
		    ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(containerTeamManaged, ProjectIXUtils.modifySharedTeam(ixImporter));
		    
		    if(containerTeam==null){
		    	return;
		    }

    		// A snapshot of the team's memberships taken before this element. It decides which
    		// roles are new and which references are already present.
    		TeamExportHolder holder = new TeamExportHolder();
            Enumeration roleMembers = ContainerTeamHelper.service.findRolePrincipalMap(null, null ,containerTeam);
    		while(roleMembers.hasMoreElements()){
    			holder.addRoleMemberMap((RolePrincipalMap)roleMembers.nextElement());
    		}
    		      
            Enumeration elements = null;
            IxbElement element2 = element.getElement("Role");
            WTPrincipal addObj =null;
            boolean addRole = false;
            if(element2!=null){
                // The role is resolved against the target container, unlike in the shared-team
                // variant.
                Role role = ProjectIXUtils.getRole(element2,target);
                if(NMImportProperties.VERBOSE){
                    System.out.println("   role = " + role);
                }
                if(role != null){
                    addRole = true;
                    if(addRole){
                        if(NMImportProperties.VERBOSE){
                            System.out.println("   adding role: " + role.toString());
                        }
                        if(!holder.hasRole(role)){
                            // A missing role is created by adding a null principal, which leaves
                            // an empty role. The team is saved either way, and the saved instance
                            // is used from here on.
                            containerTeam.addPrincipal(role , addObj);
                            holder.addRole(role);
                            exportTeamHolder.addRole(role);
                        } 
                        containerTeam = (ContainerTeam)PersistenceHelper.manager.save(containerTeam);
                    }
                    elements = element.getElements("WTPrincipalReference");
                    if(NMImportProperties.VERBOSE){
                        System.out.println("   WTPrincipalReference, has elements = " + elements.hasMoreElements());
                    }
                    List newMembers = new ArrayList();

                    List newMwtprs = new ArrayList();
                    
                    while(elements.hasMoreElements()){
                        element2 = (IxbElement)elements.nextElement();
                        // Each reference goes through the principal reference attribute handler.
                        // Unresolved principals are reported and skipped.
                        WTPrincipalReference gwtpr = (WTPrincipalReference)IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
                        		null, element2, ixImporter);
                        
                        if (gwtpr == null) {
                            System.out.println("principal \"" + element2.getValue("name") + "\" does not exist!");
                            continue;
                        }
                        
                        WTPrincipal principal = gwtpr.getPrincipal();
                                                
                        // Only for Project2 targets must users have an email that is not blank;
                        // groups are never checked. Example: a user whose email is "  " is skipped
                        // for a project but accepted for a product.
                        if(principal instanceof WTUser && isProject) {
                            // require an email for users being added to a project if none exists
                            String email = ((WTUser)principal).getEMail();
                            if(email == null || email.trim().isEmpty()) {
                                System.out.println("Skipping principal \"" + element2.getValue("name") + "\" with no email!");
                                continue;
                            }
                        }
                        
                        if(NMImportProperties.VERBOSE){
                            System.out.println("   adding roleMember map entry: principal = " + principal.getName() +", role = " + role.toString());
                        }
                        
                        // Membership is checked against the snapshot, which is only updated after
                        // the loop ends.
                        if(holder.roleHasMember(role, gwtpr)){
                            continue;
                        }
                        newMembers.add(principal);
                        newMwtprs.add(gwtpr);
                    }
                    // Called even when the list is empty, for example when every listed principal
                    // was skipped.
                    ContainerTeamHelper.service.addMembers(containerTeam,role,newMembers);
                    // Both the local snapshot and the context-wide holder receive the same
                    // references.
                    holder.addMembersToRole(role, newMwtprs);
                    exportTeamHolder.addMembersToRole(role, newMwtprs);
                } else {
                    if(NMImportProperties.VERBOSE){
                        System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                    }
                }
            } else {
                if(NMImportProperties.VERBOSE){
                    System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                }
            }
        
        } finally {
            MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", exportTeamHolder);
        }
        
    }
	
	
	/**
	 * Same flow as importProjectMember, applied to a team the caller passes in. It has no
	 * canUpdateTeam check, resolves the role without a container, and requires an email that is
	 * not blank from every user whatever the container type.
	 */
	private static void importSharedTeamProjectMember(ContainerTeam object, IxbElement element, Importer ixImporter)throws WTException{

        if (NMImportProperties.VERBOSE) {
          System.out.println(
              "=> TeamExportHolderHandler.importSharedTeamProjectMember - Start");
        }

        TeamExportHolder exportTeamHolder = (TeamExportHolder) MethodContext
            .getContext()
            .get("TRANSACTION_CREATED_ROLES");
        if (exportTeamHolder == null) {
          exportTeamHolder = new TeamExportHolder();
        }

        try {

          ProjectIXUtils.checkTag(element, "projectMember");

          ContainerTeam containerTeam = object;
          
          // A snapshot of the shared team's current memberships, used to skip existing roles and
          // members.
          TeamExportHolder holder = getTeamHolder(object);
          Enumeration elements = null;
          IxbElement element2 = element.getElement("Role");
          boolean addRole = false;
          Role role = null;
          if (element2 != null) {
            role = ProjectIXUtils.getRole(element2);
            if (NMImportProperties.VERBOSE) {
              System.out.println("   role = " + role);
            }
            if (role != null) {
              addRole = true;
            }
          }
          // If the Role element is missing or cannot be resolved, role stays null. No principals
          // can be added to an empty role, so nothing is done for this element.
          if (!addRole) {
            return;
          }
          if (addRole) {
            if (NMImportProperties.VERBOSE) {
              System.out.println("   adding role: " + role.toString());
            }
            if (!holder.hasRole(role)) {
              containerTeam.addPrincipal(role, null);
              holder.addRole(role);
              exportTeamHolder.addRole(role);
            }
            // The saved team replaces the local one before members are added.
            containerTeam = (ContainerTeam) PersistenceHelper.manager.save(containerTeam);
          }
          elements = element.getElements("WTPrincipalReference");
          if (NMImportProperties.VERBOSE) {
            System.out.println("   WTPrincipalReference, has elements = " + elements.hasMoreElements());
          }
          List newMembers = new ArrayList();

          List newMwtprs = new ArrayList();

          while (elements.hasMoreElements()) {
            element2 = (IxbElement)elements.nextElement();
            WTPrincipalReference gwtpr = (WTPrincipalReference) IxbHndHelper.importAttribute(
                ExpImpForWTPrincipalReferenceAttr.class, null, element2, ixImporter);

            if (gwtpr == null) {
              System.out.println("principal \"" + element2.getValue("name") + "\" does not exist!");
              continue;
            }

            WTPrincipal principal = gwtpr.getPrincipal();
            
            // require an email for users being added to a shared team
            if(principal instanceof WTUser) {
                // Users with a missing or blank email are skipped; groups pass through.
                String email = ((WTUser)principal).getEMail();
                if(email == null || email.trim().isEmpty()) {
                    System.out.println("Skipping principal \"" + element2.getValue("name") + "\" with no email!");
                    continue;
                }
            }

            if (NMImportProperties.VERBOSE) {
              System.out.println("   adding roleMember map entry: principal = " + principal.getName() +", role = " + role);
            }

            // Only references already in the snapshot are skipped here.
            if (holder.roleHasMember(role, gwtpr)) {
              continue;
            }
            newMembers.add(principal);
            newMwtprs.add(gwtpr);
          }
          // An empty list is passed through when no new principals survived the checks.
          ContainerTeamHelper.service.addMembers(containerTeam, role, newMembers);
          holder.addMembersToRole(role, newMwtprs);
          exportTeamHolder.addMembersToRole(role, newMwtprs);
          if (NMImportProperties.VERBOSE) {
            System.out.println(
                "=> TeamExportHolderHandler.importSharedTeamProjectMember - End");
          }
        }
          finally {
            MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", exportTeamHolder);
          }

    
  }
	
	/**
	 * Requires the element to carry the "ExportedRoleMemberMap" tag and to sit under a
	 * "SharedTeamDef" parent, checked before any member is read. Each projectMember is imported
	 * into the given shared team, and role access is then applied. Returns null.
	 */
	public static Object importSharedTeamRoleMemberMap(ContainerTeam obj,
			IxbElement element, Importer ixImporter) throws WTException {
		 ProjectIXUtils.checkTag(element.getParent(), "SharedTeamDef");
		 
		 ProjectIXUtils.checkTag(element, "ExportedRoleMemberMap");
		 Enumeration elements = element.getElements("projectMember");

		    while ( elements.hasMoreElements() ){
		      IxbElement memberElement = (IxbElement)elements.nextElement();
		      if(NMImportProperties.VERBOSE){
		      	System.out.println("Importing element " + memberElement.getTag());
		      }
		   
		      importSharedTeamProjectMember(obj,memberElement , ixImporter);
		    }
		 // Role access is applied to the importer's target container, not to the shared team
		 // object.
		 processRoleAccessTag(element, ixImporter);
		   return null;
		
	}
	
	/**
	 * Helper for determining group for given role.
	 * @param roleName
	 * @param container
	 * @return WTGroup
	 * @throws WTException
	 */
	private static WTGroup getGroupForRole(String roleName, WTContainer container) throws WTException{
	    // "GUEST" and "teamMembers" are looked up in the "otherGroups" category and every other
	    // role in "roleGroups". Example: "Maintainer" is searched in "roleGroups". The result
	    // comes straight from the team service lookup.
	    WTGroup group = null;
	    
	    if(roleName.equals("GUEST") || roleName.equals("teamMembers")) {
	        // GUEST and teamMembers are kept in the other groups
	        group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged)container, "otherGroups", roleName);
        } else {
            // otherwise roles exist in the general role group
            group = ContainerTeamHelper.service.findContainerTeamGroup((ContainerTeamManaged)container, "roleGroups", roleName);
        }
	    return group;
	}

	  
  /**
   * Builds a new holder from every RolePrincipalMap of the team, found with no role or principal
   * filter, so it reflects the team as currently stored.
   */
  private static TeamExportHolder getTeamHolder(ContainerTeam object)throws WTException{
    TeamExportHolder holder = new TeamExportHolder();
    Enumeration roleMembers = ContainerTeamHelper.service.findRolePrincipalMap(null, null ,object);
    while(roleMembers.hasMoreElements()){
      holder.addRoleMemberMap((RolePrincipalMap)roleMembers.nextElement());
    }
    return holder;
  }

	
    @Override
    public int getImportPriority() throws WTException {
    	return 42;
    }


	/**
	 * Returns null with no storage step, since createObject and the member importers already
	 * persist their changes.
	 */
	@Override
	public Object storeObject(Object object, IxbElement element, Importer importer)
			throws WTException {
		return null;
	}
	
}
