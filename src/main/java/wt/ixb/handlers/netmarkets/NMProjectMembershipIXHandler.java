/*
 * Imports "projectMember" XML elements into a container's team, and writes a role's users and
 * groups under a Role node during export. An import resolves the role, adds it to the team if it
 * is absent, and saves the team. It then resolves each principal element, skips any principal that
 * cannot be found, lacks an email where that filter applies, or is already in the role, and
 * bulk-adds the rest. A snapshot from getTeamHolder is used for these duplicate checks. A second
 * TeamExportHolder, kept in the MethodContext under "TRANSACTION_CREATED_ROLES", collects the
 * roles and members added across calls; each import stores it back in a finally block once its
 * main body starts. Generic export through exportObject is refused, so export goes through the
 * static exportProjectMember.
 */
package wt.ixb.handlers.netmarkets;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamReference;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pdmlink.PDMLinkProduct;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Declared import-only with root tag "projectMember", so the framework reaches createObject,
 * findAmongExistingObjectsInternal and storeObject during import; export is served by the static
 * helpers instead.
 */
@ExportableType(handlerType = "Class", 
generateCode = false, isOnlyImport = true,
rootTag = "projectMember") 
public class NMProjectMembershipIXHandler extends _NMProjectMembershipIXHandler {

	/**
	 * The resource bundle name
	 **/
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";
	private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
	private static final NMProjectConstants.SharedTeamInfo sharedTeamTags = new NMProjectConstants.SharedTeamInfo();
	/**
	 * Export is not supported by this handler; always throws.
	 *
	 * @param obj Object to be exported
	 * @param exp Exporter context
	 * @throws WTException always
	 */
	@Override
	public void exportObject(Object obj, Exporter exp) throws WTException {

		// The error message carries the runtime class name of the rejected object.
		throw new WTException(_rb, NMIxResources.EXPORT_NOT_SUPPORTED, new Object[]{obj.getClass().getName()});

	}

	/**
	 * Exports the project members to the xml file.
	 *
	 * @param mgmtTeam ContainerTeamManaged object whose members are to be exported.
	 * @param myRole Role that is being exported.
	 * @param roleNode Xml node "<Role>".
	 * @param myExp Exporter context.
	 * @throws WTException
	 */
	public static void exportProjectMember(ContainerTeamManaged mgmtTeam,
		Role myRole, IxbElement roleNode, Exporter myExp)
		throws WTException {

		// The role element is written first, so the member values added below follow it inside
		// roleNode.
		ProjectIXUtils.addRoleElem(roleNode, myRole);

		ContainerTeamManagedInfo mgmtTeamInfo = mgmtTeam.getContainerTeamManagedInfo();
		ContainerTeamReference sharedTeamRef = mgmtTeamInfo.getSharedTeamId();
		ContainerTeamReference teamRef = mgmtTeamInfo.getContainerTeamId();
		Object teamObj = null;

		// The Role node's grandparent tag picks the source team: under "SharedTeamDef" the shared
		// team is read, otherwise the container's own team. If the chosen reference is null, only
		// the role element is written.
		String tag = roleNode.getParent().getParent().getTag();
		if (tag.equals("SharedTeamDef")) {
			if (sharedTeamRef != null) {
				teamObj = (ContainerTeam) sharedTeamRef.getObject();
				exportTeamProjectMember((ContainerTeam) teamObj, myRole, roleNode);
			}

		} else {
			if (teamRef != null) {
				teamObj = (ContainerTeam) teamRef.getObject();
				exportTeamProjectMember((ContainerTeam) teamObj, myRole, roleNode);
			}

		}
	}

	/**
	 * For users, adds a memberUserId value whose dn_Name, userEmail and userName attributes are
	 * each written only when non-null; for groups, adds memberGroupId; principals of any other
	 * type produce nothing.
	 */
	private static void exportTeamProjectMember(ContainerTeam team,
		Role myRole, IxbElement roleNode)
		throws WTException {

		List whoList = team.getAllPrincipalsForTarget(myRole);
		whoList.size();
		WTPrincipalReference whoRef;
		WTPrincipal who;
		int insize = whoList.size();
		int inx = 0;

		while (inx < insize) {

			whoRef = (WTPrincipalReference) whoList.get(inx);
			// The reference is inflated before getPrincipal so that the principal's fields are
			// loaded before they are read below.
			whoRef.inflate();
			who = whoRef.getPrincipal();

			// The check runs on the runtime class, so subclasses of WTUser or WTGroup take these
			// branches too.
			if (WTUser.class.isAssignableFrom(who.getClass())) {

				IxbElement aMemberElem = roleNode.addValue("memberUserId",
					who.getName());

				String theDN = ((WTUser) who).getDn();

				if (theDN != null) {

					aMemberElem.addAttribute("dn_Name",
						theDN);

				}

				String theEmail = ((WTUser) who).getEMail();
				if (theEmail != null) {

					aMemberElem.addAttribute("userEmail",
						theEmail);
				}

				String theFullName = ((WTUser) who).getFullName();
				if (theFullName != null) {

					aMemberElem.addAttribute("userName",
						theFullName);
				}
			} else if (WTGroup.class.isAssignableFrom(who.getClass())) {

				roleNode.addValue("memberGroupId", who.getName());

			}

			inx++;
		}

	}

	/**
	 * Imports the project membership described by the given element into the
	 * team of the target container.
	 *
	 * @param ixbElem the "projectMember" element
	 * @param impt the importer context
	 * @return always null
	 **/
	@Override
	public Object createObject(IxbElement ixbElem, Importer impt) throws WTException {

		if (NMImportProperties.VERBOSE) {
			System.out.println("=> NmProjectMembershipIXHandler.createObject - Start");
		}
		
		// All import work happens here; the null result, together with
		// findAmongExistingObjectsInternal returning null and storeObject passing the object
		// through, means no object is handed back to the framework.
		importProjectMember(ixbElem, impt);
		
		if (NMImportProperties.VERBOSE) {
			System.out.println("=> NmProjectMembershipIXHandler.createObject - End");
		}
		
		return null;
	}

	/**
	 * Same algorithm as importProjectMember, but applied to the team passed in, with the role
	 * resolved without a container and the email filter applied to every user. A missing Role
	 * element does not stop the principal loop here.
	 */
	public static Object importSharedTeamProjectMembership(ContainerTeam myTeam,
		IxbElement ixbElem, Importer impt) throws WTException {
		
		if (NMImportProperties.VERBOSE) {
			System.out.println("=> NmProjectMembershipIxHandler.importSharedTeamProjectMembership - Start");
		}
		
		Role role = null;
		boolean addRole = false;
		
		TeamExportHolder transactionRoleMember;
    	// Reuses the holder left by earlier calls in the same method context, or starts a new one.
    	// The finally block below stores it back even if the import throws, so additions recorded
    	// before a failure stay visible to later calls.
    	transactionRoleMember = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
    	if (transactionRoleMember==null) {
    		transactionRoleMember = new TeamExportHolder();
    	}
		try {
			ProjectIXUtils.checkTag(ixbElem, "projectMember");

			// Snapshot of the team's current role-principal maps. It drives both the "role already
			// present" test and the duplicate-member test, and is updated after the bulk add.
			TeamExportHolder roleMember = getTeamHolder(myTeam);

			IxbElement roleElem = ixbElem.getElement("Role");

			if (roleElem != null) {
				role = ProjectIXUtils.getRole(roleElem);

				if (NMImportProperties.VERBOSE) {
					System.out.println("   role = " + role);
				}
				
				if (role != null) {
					addRole = true;
				}
			}

			if (addRole) {
				if (NMImportProperties.VERBOSE) {
					System.out.println("   adding role: " + role.toString());
				}
				
				// The role is registered by adding it with a null principal, only when the
				// snapshot lacks it; the team is saved whether or not the role was new.
				if (!roleMember.hasRole(role)) {
					myTeam.addPrincipal(role, null);
					roleMember.addRole(role);
					transactionRoleMember.addRole(role);
					
				}
				// The saved instance replaces myTeam so that the bulk add below works on the
				// persisted team.
				myTeam = (ContainerTeam) PersistenceHelper.manager.save(myTeam);
			}

			Enumeration whoElems = ixbElem.getElements("WTPrincipalReference");
			WTPrincipalReference whoRef;
			WTPrincipal who;
			IxbElement whoElem;
			List whoList = new ArrayList();
			List whoRefList = new ArrayList();

			if (NMImportProperties.VERBOSE) {
            	System.out.println("   WTPrincipalReference, has elements = " + whoElems.hasMoreElements());
            }
			
			while (whoElems.hasMoreElements()) {
				whoElem = (IxbElement) whoElems.nextElement();
				
				// Converts the principal element into a reference; a null result means the
				// principal could not be resolved, and the element is logged and skipped.
				whoRef = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
					null, whoElem, impt);

					// get the WTPrincipal from the reference
					if (whoRef == null) {
						System.out.println("principal \"" + whoElem.getValue("name") + "\" does not exist!");
						continue;
					}
					who = whoRef.getPrincipal();
					
		            // Skip the users without email ids
		            if(who instanceof WTUser) {
		            	String email = ((WTUser) who).getEMail();
		            	// Null emails and emails made only of whitespace are both rejected; groups
		            	// are never filtered here.
		            	if (email == null || email.trim().isEmpty() ){
		            		System.out.println("Skipping principal \"" + whoElem.getValue("name") + "\" with no email!");
		            		continue;
		            	}
		            }
					
					if (NMImportProperties.VERBOSE) {
						System.out.println("   adding roleMember map entry: principal = " + who.getName() + ", role = " + role.toString());
					}
					
					// check for duplication
					if (roleMember.roleHasMember(role, whoRef)) {
						continue;
					}
					// prep for bulk create
					whoList.add(who);
					whoRefList.add(whoRef);
			}
			// One bulk call per element. When every principal was skipped, it receives an empty
			// list.
			ContainerTeamHelper.service.addMembers(myTeam, role, whoList);
			// Both holders record only the references actually passed to addMembers.
			roleMember.addMembersToRole(role, whoRefList);
			transactionRoleMember.addMembersToRole(role, whoRefList);
			
		} finally {
        	MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", transactionRoleMember);
        }

		if (NMImportProperties.VERBOSE) {
			System.out.println("=> NmProjectMembershipIxHandler.importSharedTeamProjectMembership - End");
		}
		
		return null;
	}

	private static EmailUser getUserFromTag(IxbElement ixbElem, WTContainerRef cref) throws WTException {

		// The element must be a "memberUserId" tag; lookup is delegated only after that check.
		ProjectIXUtils.checkTag(ixbElem, "memberUserId");

		return ProjectIXUtils.getUserFromMembershipTag(ixbElem, cref);
	}

	@Override
	public Object findAmongExistingObjectsInternal(IxbElement ixbElem, Importer imp)
		throws WTException {

		// Always null, so the framework finds no existing object to match and import proceeds
		// through createObject.
		return null;
	}

	/**
	 * Returns the import priority of this handler.
	 *
	 * @returns int priority
	 */
	@Override
	public int getImportPriority() throws WTException {

        return 42;
    }

	/**
	 * Resolves the managed object's team, then copies every RolePrincipalMap returned for it (role
	 * and principal arguments passed as null) into a fresh holder. The overload below does the
	 * same for a team already in hand.
	 */
	public static TeamExportHolder getTeamHolder(ContainerTeamManaged mgmtTeam)
		throws WTException {
		ContainerTeam auContainerTeam = ContainerTeamHelper.service.getContainerTeam(mgmtTeam);
		TeamExportHolder roleMember;
		roleMember = new TeamExportHolder();

		Enumeration membersEnum = ContainerTeamHelper.service.findRolePrincipalMap(null, null,
			auContainerTeam);

		while (membersEnum.hasMoreElements()) {
			roleMember.addRoleMemberMap((RolePrincipalMap) membersEnum.nextElement());
		}

		return roleMember;
	}

	public static TeamExportHolder getTeamHolder(ContainerTeam team) throws WTException {

		TeamExportHolder roleMember;
		roleMember = new TeamExportHolder();

		Enumeration membersEnum = ContainerTeamHelper.service.findRolePrincipalMap(null, null, team);

		while (membersEnum.hasMoreElements()) {
			roleMember.addRoleMemberMap((RolePrincipalMap) membersEnum.nextElement());
		}

		return roleMember;
	}

	/**
	 * Finds the group named by the element in the target container or its
	 * organization, creating it in the organization if it does not exist.
	 */
	private static WTGroup getGroupFromTag(IxbElement ixbElem, Importer imp) throws WTException {

		// Lookup order: the target container through ProjectIXUtils, then the organization (the
		// target itself if it is one, else its direct parent), and finally creation in that
		// organization. A non-organization parent ends the search with null and nothing is
		// created; for example, a project whose parent is an organization falls through to that
		// organization.
		String groupName = ixbElem.getValue();
		WTGroup retVal = null;
		
		if (NMImportProperties.VERBOSE) {
        	System.out.println("=> getGroupFromTag: " + groupName+", container = "+imp.getTargetContainerRef().getName());
        }
		
		WTContainerRef cref = imp.getTargetContainerRef();
		
		
		retVal = ProjectIXUtils.getGroupByName(cref, groupName);
		if (retVal != null) {
			if (NMImportProperties.VERBOSE) {
	        	System.out.println("   getGroupFromTag - OUT (found): " + getOid(retVal));
	        }
	        return retVal;
		}
		
		WTContainer impContainer = (WTContainer) cref.getObject();
		OrgContainer orgContainer = null;
		if (impContainer instanceof OrgContainer) {
			orgContainer = (OrgContainer) impContainer;
		} else {
			WTContainer pContainer = (WTContainer) impContainer.getContainer();
			if (pContainer instanceof OrgContainer) {
				orgContainer = (OrgContainer) pContainer;
			}
		}
		
		if (orgContainer == null) {
			if (NMImportProperties.VERBOSE) {
	        	System.out.println("   getGroupFromTag - OUT (org not found): " + getOid(null));
	        }
			return null;
		}
		
		// The spec is scoped to the organization with lookup and all-services turned off; a veto
		// while setting it is rethrown as a runtime exception.
		PrincipalSpec pSpec = new PrincipalSpec();
		try {
			pSpec.setContainerReference(WTContainerRef.newWTContainerRef(orgContainer));
			pSpec.setPerformLookup(false);
			pSpec.setIncludeAllServices(false);
		} catch (WTPropertyVetoException e) {
			throw new WTRuntimeException("Couldn't create principal spec");
		}
		
		DirectoryContextProvider[] dcps = WTContainerHelper.service.getPublicContextProviders(pSpec);
		
		// Internal-group search criteria are cleared on every provider before the group lookup.
		for (DirectoryContextProvider dcp : dcps) {
			dcp.setInternalGroupsSearchCriteria(null);
		}
		
		// Only the first provider is used, both for this lookup and for creating the group below.
		retVal = OrganizationServicesHelper.manager.getGroup(groupName, dcps[0]);
		if (retVal != null) {
			if (NMImportProperties.VERBOSE) {
	        	System.out.println("   getGroupFromTag - OUT (found in org): " + getOid(retVal));
	        }
			return retVal;
		}
		
		// The new group is built in the first provider's context and persisted into the
		// organization container.
		retVal = WTGroup.newWTGroup(groupName, dcps[0]);
		DirectoryHelperSvr.save(retVal, orgContainer);
		if (NMImportProperties.VERBOSE) {
        	System.out.println("   getGroupFromTag - OUT (created): " + getOid(retVal));
        }
		return retVal;
		
	}

	/**
	 * Adds the role and its principals described by the element to the team
	 * of the target container.
	 */
	private void importProjectMember(IxbElement ixbElem, Importer impt)
		throws WTException {
		// Only a Project2 target sets isProjectObject, which later turns on the email filter;
		// products and other containers leave it false.
		WTContainerRef ref = impt.getTargetContainerRef();
		WTContainer cont=ref.getReferencedContainer();
		ContainerTeamManaged mgmtTeam = null;
		ContainerTeam myTeam = null;
		boolean isProjectObject=false;
		Role role = null;
		boolean addRole = false;
		
		if(cont instanceof Project2){
			Project2 project2Obj=(Project2)cont;
			isProjectObject=true;
		}
		else if(cont instanceof PDMLinkProduct){
			PDMLinkProduct product = (PDMLinkProduct)cont;
		}
		TeamExportHolder transactionRoleMember;
    	transactionRoleMember = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
    	if (transactionRoleMember==null) {
    		transactionRoleMember = new TeamExportHolder();
    	}

    	// Reached only after the casts above; a null container passes through them because
    	// instanceof accepts null.
    	if (cont == null) {
			throw new WTException("No Container Specified");
		}
		 // When ProjectIXUtils.canUpdateTeam refuses, the method returns before the try block, so
		 // the transaction holder is not written back.
		 if (!ProjectIXUtils.canUpdateTeam(impt)) {
	            return;
	        }
		if (NMImportProperties.VERBOSE) {
        	System.out.println("=> importProjectMember");
        }
		try {
			ProjectIXUtils.checkTag(ixbElem, "projectMember");
	
			mgmtTeam=(ContainerTeamManaged) cont;
			// ProjectIXUtils.modifySharedTeam decides whether the shared or the container team is
			// returned; a null team ends the import with no changes.
			myTeam = ContainerTeamHelper.service.getContainerTeam(mgmtTeam,	ProjectIXUtils.modifySharedTeam(impt));
			if (myTeam == null) {
				return;
			}
	
			TeamExportHolder roleMember = getTeamHolder(myTeam);
			
			IxbElement roleElem = ixbElem.getElement("Role");
			
			// Without a Role element or a resolvable role, the method returns before touching the
			// team, since principals cannot be added to an empty role.
			if (roleElem != null) {
				role = ProjectIXUtils.getRole(roleElem, cont);
				
				if (NMImportProperties.VERBOSE) {
					System.out.println("   role = " + role);
				}
				
				if (role != null) {
					addRole = true;
				}
				else {
					if (NMImportProperties.VERBOSE) {
						System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
					}
					return;
				}
			} else {
				if (NMImportProperties.VERBOSE) {
					System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
				}
				
				return;
			}
			if (addRole) {
				if (NMImportProperties.VERBOSE) {
					System.out.println("   adding role: " + role.toString());
				}
				if (!roleMember.hasRole(role)) {
					myTeam.addPrincipal(role, null);
					roleMember.addRole(role);
					transactionRoleMember.addRole(role);
				}
				myTeam = (ContainerTeam) PersistenceHelper.manager.save(myTeam);
			}
			
			Enumeration whoElems = ixbElem.getElements("WTPrincipalReference");
			WTPrincipalReference whoRef;
			WTPrincipal who;
			IxbElement whoElem;
			List whoList = new ArrayList();
			List whoRefList = new ArrayList();

			if (NMImportProperties.VERBOSE) {
            	System.out.println("   WTPrincipalReference, has elements = " + whoElems.hasMoreElements());
            }
			
			while (whoElems.hasMoreElements()) {
				whoElem = (IxbElement) whoElems.nextElement();
				
				whoRef = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
					null, whoElem, impt);

					// get the WTPrincipal from the reference
					if (whoRef == null) {
						System.out.println("principal \"" + whoElem.getValue("name") + "\" does not exist!");
						continue;
					}
					who = whoRef.getPrincipal();
					
		            // Skip the users without email ids only for project membership
		            if(who instanceof WTUser && isProjectObject) {
		            	String email = ((WTUser) who).getEMail();
		            	if (email == null || email.trim().isEmpty() ){
		            		System.out.println("Skipping principal \"" + whoElem.getValue("name") + "\" with no email!");
		            		continue;
		            	}
		            }
					
					if (NMImportProperties.VERBOSE) {
						System.out.println("   adding roleMember map entry: principal = " + who.getName() + ", role = " + role.toString());
					}
					
					// check for duplication
					if (roleMember.roleHasMember(role, whoRef)) {
						continue;
					}
					// prep for bulk create
					whoList.add(who);
					whoRefList.add(whoRef);
			}
			
			// Adds every principal that survived the filters in a single call; the holders are
			// updated only after it returns.
			ContainerTeamHelper.service.addMembers(myTeam, role, whoList);
			roleMember.addMembersToRole(role, whoRefList);
			transactionRoleMember.addMembersToRole(role, whoRefList);
			
		}
		
		finally {
        	MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", transactionRoleMember);
        }
	}
	
	/**
     * Returns the Object Identifier associated with the given object
     * 
     * @param object
     * 
     * @throws WTException
     */
	private static ObjectIdentifier getOid(Object object) throws WTException {
        // A null object yields null; any other argument is cast to Persistable before its
        // identifier is taken.
        return object == null ? null : PersistenceHelper
                .getObjectIdentifier((Persistable) object);
    }
	
	/**
	 * Returns the given object unchanged.
	 *
	 * @param obj the object
	 * @param ixbElem the XML element representing the object as read from
	 * the XML file.
	 *
	 * @param impt the context that is doing the import
	 * @exception WTException
	 */
	@Override
	public Object storeObject(Object obj, IxbElement ixbElem, Importer impt)
		throws WTException {
		
		// Nothing is persisted here; the object from createObject, always null, is passed through
		// unchanged.
		return obj;
	}
}
