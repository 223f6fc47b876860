/*
 * Moves a team-managed container from its local team to its shared team, and looks up such
 * containers from text. deleteLocalTeam makes the shared team's admin role group the container
 * administrators. It then has reassignAccessPolicyRules pair each local team group with its shared
 * counterpart and merge domain access rules onto it through processPolicyRulesForDomain. After
 * that it strips the local groups' ad hoc permissions, deletes those groups, clears the team id
 * and deletes the team. findContainer resolves its argument first as a container path escaped by
 * escapeLine, then as an object identifier.
 */
package wt.inf.team;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.template.creator.CreatorConstants;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Holds only static members; the three permission sets are filled once at class load and reused by
 * every deleteLocalTeam call.
 */
public class SharedTeamConversionUtility {
	

    /**
     * Key set to true in the current MethodContext for the duration of deleteLocalTeam, so other
     * code running in that same context can see it; it is removed in the finally block.
     */
    private static final String  GUEST_GROUP_DELETED = "GUEST_GROUP_DELETED";
    private static final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet READ_MODIFY_PERMISSION_SET = new AccessPermissionSet();
    private static final AccessPermissionSet ALL_PERMISSION_SET = new AccessPermissionSet();

    static {
	// Copies the CreatorConstants permission arrays into sets; any failure becomes
	// ExceptionInInitializerError, leaving the class unusable.
	try {
	    for (AccessPermission accessPermission : CreatorConstants.ALL_PERM) {
		ALL_PERMISSION_SET.add(accessPermission);
	    }

	    for (AccessPermission accessPermission : CreatorConstants.READ_PERM) {
		READ_PERMISSION_SET.add(accessPermission);
	    }

	    for (AccessPermission accessPermission : CreatorConstants.READ_MODIFY_PERM) {
		READ_MODIFY_PERMISSION_SET.add(accessPermission);
	    }
	} catch (Throwable t) {
	    throw new ExceptionInInitializerError(t);
	}
    }

	/**
	 * Returns null without throwing when neither lookup finds a ContainerTeamManaged and neither
	 * lookup threw a WTException.
	 */
	public static ContainerTeamManaged findContainer(String containerOrName) throws WTException {
	    if(containerOrName != null)
			containerOrName = containerOrName.trim();
	    String error = "";
	    ContainerTeamManaged container = null;
	    WTContainerRef containerRef = null;
	    // A null argument stays null through escapeLine.
	    String containerPath = escapeLine(containerOrName);
	    try {
	    	containerRef = WTContainerHelper.service.getByPath(containerPath);
	    } catch(WTException e) {
	    	error = error + "Container Path Exception: " + e.getLocalizedMessage();
	    }
	    // A container found by path that is not ContainerTeamManaged is ignored, and the OID
	    // lookup is tried next.
	    if (containerRef != null && containerRef.getObject() instanceof ContainerTeamManaged) {
	    	container = (ContainerTeamManaged) containerRef.getObject();
	    }
	    // The same string is reused as an object identifier, so callers may pass either a path or
	    // an OID.
	    if(container == null) {
		    try {
		    	ObjectIdentifier oid = new ObjectIdentifier(containerOrName);
		    	Persistable persistable = PersistenceHelper.manager.refresh(oid);
		    	if (persistable instanceof ContainerTeamManaged) {
		    		container = (ContainerTeamManaged) persistable;
			    }
		    } catch (WTException e) {
		    	if(error.length() > 0) {
		    		error = error + "\r\n";
		    	}
		    	error = error + "Oid Exception: " + e.getLocalizedMessage();
		    }
	    }
	    // Errors from a failed path lookup are discarded when the OID lookup succeeds; they
	    // surface only if both attempts leave container null.
	    if(container == null && error.length() > 0) {
	    	throw new WTException(error);
	    }
	    return container;	 
	}
	
	/**
	 * Escapes '=', '[' and ']' in the value part of each path segment so they are not read as
	 * syntax. Example: "/Type=X/P=A[1]" splits into "", "Type=X", "P=A[1]"; the last value "A[1]"
	 * becomes "A\[1\]", and the result is "/Type=X/P=A\[1\]".
	 */
	private static String escapeLine(String lineValue) {
	    if (lineValue == null) {
	    	return null;
	    }
	    String containerPath = "";
	    // String.split drops trailing empty strings, so a trailing slash does not survive; a
	    // leading slash yields an empty first piece and is kept.
	    String[] containerPieces = lineValue.split("/");
	    for(int c = 0; c < containerPieces.length; c++) {
	    	String container = containerPieces[c];
	    	if(container.length() > 0) {
		    	// Only the first '=' separates key from value, so "K=a=b" has value "a=b", which
		    	// becomes "a\=b".
		    	int valueIdx = container.indexOf("=");
		    	if (valueIdx > -1) {
		    		String value = container.substring(valueIdx + 1);
		    		String escaped = value.replace("=", "\\=").replace("]", "\\]").replace("[", "\\[");
		    		container = container.replace(value, escaped);
		    	}
	    	}
			containerPath = containerPath + container;
			// Rejoins the pieces with '/' between them, but not after the last one.
			if(c != (containerPieces.length - 1)) {
				containerPath = containerPath + "/";
			}
	    }
	    return containerPath;
	}

    /**
     * Does nothing when the container has no local team reference. WTExceptions are passed to the
     * caller, and steps already done are not rolled back here.
     */
    public static void deleteLocalTeam(ContainerTeamManaged container) throws WTException {
    	// A team-managed container with no local team reference is left untouched.
    	ContainerTeamReference reference = container.getContainerTeamReference();
    	if (reference != null) {
    		ContainerTeam team = (ContainerTeam) reference.getObject();
	        try {
	            MethodContext.getContext().put(GUEST_GROUP_DELETED, true);
		    	
	    		// Make the shared team's administrator group the container administrators
	            ContainerTeam sharedTeam = (ContainerTeam) container.getSharedTeamReference().getObject();
	            // Read before setAdministrators, so adminRef still names the previous
	            // administrators; their full permissions on the team are removed further down.
	            WTPrincipalReference adminRef = container.getAdministratorsReference();
	    		Role adminRole = WTContainerHelper.getAdminRole(ContainerTeam.class);
	    		// The shared team's group for the ContainerTeam admin role becomes the new
	    		// administrators; a property veto is printed and the deletion continues.
	    		WTGroup newAdminGroup = ContainerTeamHelper.service.findContainerTeamGroup(sharedTeam, "roleGroups", adminRole.toString());
	    		try {
	    			container.setAdministrators(newAdminGroup);
				} catch (WTPropertyVetoException e) {
					e.printStackTrace();
				}
	    		
	    		// Enumerations are taken before any rule is reassigned or any group is deleted.
	    		Enumeration roleGroupsEn = ContainerTeamHelper.service.findContainerTeamGroups(team, "roleGroups");
	    		Enumeration orgGroupsEn = ContainerTeamHelper.service.findContainerTeamGroups(team, "orgs");
	    		
	            // orgGroup may be null and is checked before deletion; roleGroup, userGroup,
	            // pendingUserGroup and guestGroup are deleted without a null check.
	            WTGroup roleGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, null, "roleGroups");
	            WTGroup orgGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, null, "orgs");
	            WTGroup userGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "teamMembers", "teamMembers");
	            WTGroup pendingUserGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "INVITED", "INVITED");
	            WTGroup guestGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "GUEST", "GUEST");
	
	    		// Must run while every local group still exists, so rules that name those groups
	    		// can be merged onto the shared groups before the deletions below.
	    		reassignAccessPolicyRules(container, team);
	
	            WTPrincipalReference userGroupRef = WTPrincipalReference.newWTPrincipalReference(userGroup);
	            WTPrincipalReference guestGroupRef = WTPrincipalReference.newWTPrincipalReference(guestGroup);
	            
	            // Revokes the ad hoc read grants that the member and guest groups held on the
	            // container and on the team object, under the WNC_CONTAINER key.
	            AccessControlServerHelper.manager.removePermissions(container, userGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
	            AccessControlServerHelper.manager.removePermissions(container, userGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
	            AccessControlServerHelper.manager.removePermissions(container, guestGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
	            
	            AccessControlServerHelper.manager.removePermissions(team, userGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);	            
	            AccessControlServerHelper.manager.removePermissions(team, guestGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);	            
	            // Removes the previous administrators' full ad hoc permission set from the team
	            // object.
	            AccessControlServerHelper.manager.removePermissions(team, adminRef, ALL_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER);
		
	    		Cabinet defaultCabinet = container.getDefaultCabinet();            
	    		Cabinet sysCabinet = container.getSystemCabinet();            
		
	            // Clean cabinet permissions
	    		if (container.isAllowUserToConfigureAccess()) {
	                // Members lose read-modify and guests lose read on the default cabinet, which
	                // is then saved; this happens only when the container allows users to
	                // configure access.
	                AccessControlServerHelper.manager.removePermissions(defaultCabinet, userGroupRef, READ_MODIFY_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
	    			AccessControlServerHelper.manager.removePermissions(defaultCabinet, guestGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
	    			PersistenceHelper.manager.save(defaultCabinet);
	    		}
	
	    		if (container.isAllowUserToConfigureAccess()) {
	                // The system cabinet is handled under the same condition, but members are
	                // revoked only read there.
	                AccessControlServerHelper.manager.removePermissions(sysCabinet, userGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
	    			AccessControlServerHelper.manager.removePermissions(sysCabinet, guestGroupRef, READ_PERMISSION_SET, AdHocAccessKey.WNC_ACCESS_CONTROL);
	    			PersistenceHelper.manager.save(sysCabinet);
	    		}
	            
	            // Delete Organization Groups
	            if (orgGroupsEn != null) {
	                // Deletes each organization group except the one named "orgs", which is
	                // deleted separately through orgGroup below.
	                while (orgGroupsEn.hasMoreElements()) {
	                    WTGroup oGroup = (WTGroup) orgGroupsEn.nextElement();
	                    if (!oGroup.getName().equals("orgs")) {
	                        DirectoryHelperSvr.delete(oGroup);
	                    }
	                }
	            }
	
	            // Delete Team Role Groups
	            while (roleGroupsEn.hasMoreElements()) {
	                // Each role group in the local team is deleted before their enclosing
	                // roleGroup.
	                WTGroup rGroup = (WTGroup) roleGroupsEn.nextElement();
	                DirectoryHelperSvr.delete(rGroup);
	            }
	
	            // Delete Roles Groups
	            DirectoryHelperSvr.delete(roleGroup);
	
	            // Delete Orgs Groups
	            if (orgGroup != null) {
	                DirectoryHelperSvr.delete(orgGroup);
	            }
	
	            // Delete User Group
	            DirectoryHelperSvr.delete(userGroup);
	
	            // Delete Pending User Group
	            DirectoryHelperSvr.delete(pendingUserGroup);
	
	            // Delete Guest Group
	            DirectoryHelperSvr.delete(guestGroup);
	            
	            // Clearing the container team id and persisting the container happens before the
	            // team object is deleted; a property veto is printed and the delete still
	            // proceeds.
	            try {
	            	ContainerTeamManagedInfo info = container.getContainerTeamManagedInfo();
	            	info.setContainerTeamId(null);
	            	container.setContainerTeamManagedInfo(info);
	            	PersistenceHelper.manager.modify(container);
	            } catch (WTPropertyVetoException e) {
	            	e.printStackTrace();
				}
	
	            // Finally, delete the team object
	            PersistenceHelper.manager.delete(team);
	        } finally {
	            // Runs even when a step above throws, so the flag never outlives this call.
	            MethodContext.getContext().remove(GUEST_GROUP_DELETED);
	        }
    	}
    }

    /**
     * Does nothing when the container has no shared team object.
     */
    private static void reassignAccessPolicyRules(ContainerTeamManaged container, ContainerTeam localTeam) throws WTException {
	// Find all ACLRs that have the local Role groups and reassign them
	ContainerTeam team = (ContainerTeam) container.getSharedTeamReference().getObject();
	// Put in map the local to the new shared roles
	if (team != null) {
	    // Maps each local principal reference to the shared principal reference that should
	    // inherit its rules; lookups later depend on WTPrincipalReference equality.
	    Map refMap = new HashMap();
	    Enumeration localRoles = ContainerTeamHelper.service.findContainerTeamGroups(localTeam, "roleGroups");
	    Enumeration roles = ContainerTeamHelper.service.findContainerTeamGroups(team, "roleGroups");
	    Map roleMap = new HashMap();
	    // Shared role groups are indexed by name; a later group with a duplicate name replaces the
	    // earlier one.
	    while (roles.hasMoreElements()) {
		WTPrincipal o = (WTPrincipal) roles.nextElement();
		roleMap.put(o.getName(), o);
	    }
	    // A local role group with no shared group of the same name gets no entry, so its rules are
	    // left unchanged.
	    while (localRoles.hasMoreElements()) {
		WTGroup g = (WTGroup) localRoles.nextElement();
		WTPrincipal role = (WTPrincipal) roleMap.get(g.getName());
		if (role != null) {
		    refMap.put(WTPrincipalReference.newWTPrincipalReference(g), WTPrincipalReference.newWTPrincipalReference(role));
		}
	    }
	    
	    // Put in map the local to the new shared orgs
	    Enumeration localOrgs = ContainerTeamHelper.service.findContainerTeamGroups(localTeam, "orgs");
	    Enumeration orgs = ContainerTeamHelper.service.findContainerTeamGroups(team, "orgs");
	    Map orgMap = new HashMap();
	    // Either org enumeration may be null, in which case no org pairs are added.
	    while (orgs != null && orgs.hasMoreElements()) {
		WTPrincipal o = (WTPrincipal) orgs.nextElement();
		orgMap.put(o.getName(), o);
	    }
	    while (localOrgs != null && localOrgs.hasMoreElements()) {
		WTGroup g = (WTGroup) localOrgs.nextElement();
		WTPrincipal org = (WTPrincipal) orgMap.get(g.getName());
		if (org != null) {
		    refMap.put(WTPrincipalReference.newWTPrincipalReference(g), WTPrincipalReference.newWTPrincipalReference(org));
		}
	    }

	    // Put in map the teams groups
	    WTGroup localRoleGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, null, "roleGroups");
	    WTGroup roleGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, null, "roleGroups");
	    // These fixed team groups are paired unconditionally, one local group to one shared group
	    // each.
	    refMap.put(WTPrincipalReference.newWTPrincipalReference(localRoleGroup), WTPrincipalReference.newWTPrincipalReference(roleGroup));
	    
	    WTGroup localUserGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, "teamMembers", "teamMembers");
	    WTGroup userGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "teamMembers", "teamMembers");
	    refMap.put(WTPrincipalReference.newWTPrincipalReference(localUserGroup), WTPrincipalReference.newWTPrincipalReference(userGroup));

	    WTGroup localPendingUserGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, "INVITED", "INVITED");
	    WTGroup pendingUserGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "INVITED", "INVITED");
	    refMap.put(WTPrincipalReference.newWTPrincipalReference(localPendingUserGroup), WTPrincipalReference.newWTPrincipalReference(pendingUserGroup));

	    WTGroup localGuestGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, "GUEST", "GUEST");
	    WTGroup guestGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "GUEST", "GUEST");
	    refMap.put(WTPrincipalReference.newWTPrincipalReference(localGuestGroup), WTPrincipalReference.newWTPrincipalReference(guestGroup));
	    
	    WTGroup localOrgGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, null, "orgs");
	    WTGroup orgGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, null, "orgs");
	    // The orgs group pair is added only when both teams have one.
	    if(localOrgGroup != null && orgGroup != null) {
		    refMap.put(WTPrincipalReference.newWTPrincipalReference(localOrgGroup), WTPrincipalReference.newWTPrincipalReference(orgGroup));
	    }
	    
		// Place an entry for original container administrator group
	    Role adminRole = WTContainerHelper.getAdminRole(ContainerTeam.class);
	    WTGroup newAdminGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "roleGroups", adminRole.toString());
	    // The local admin group is found by the container class's own admin role, but it is mapped
	    // to the shared team's ContainerTeam admin role group, the same group deleteLocalTeam made
	    // administrators.
	    Role containerAdminRole = WTContainerHelper.getAdminRole(container.getClass());
	    WTGroup  adminGroup = ContainerTeamHelper.service.findContainerTeamGroup(localTeam, "roleGroups", containerAdminRole.toString());
		refMap.put(WTPrincipalReference.newWTPrincipalReference(adminGroup), WTPrincipalReference.newWTPrincipalReference(newAdminGroup));
	    
	    // Rules are merged in each root domain of the container and in each domain that
	    // getChildDomains returns for that root.
	    for (AdministrativeDomain localDomain : AdministrativeDomainHelper.manager.getContainerRootDomains(WTContainerRef.newWTContainerRef(container), null)) {
		AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(localDomain);
		processPolicyRulesForDomain(refMap, domainRef);

		ArrayList childDomains = AdministrativeDomainHelper.manager.getChildDomains(domainRef);
		for (int ct = 0; ct < childDomains.size(); ct++) {
		    AdminDomainRef childDomainRef = (AdminDomainRef)  childDomains.get(ct);
		    processPolicyRulesForDomain(refMap, childDomainRef);
		}
	    }
	}
    }

    private static void processPolicyRulesForDomain(Map<WTPrincipalReference, WTPrincipalReference> refMap, AdminDomainRef domainRef) throws WTException {
	Collection localDomainRules = null;
	// Access enforcement is switched off only while the rules are read, and the earlier state is
	// restored in finally even if the read throws.
	boolean previousAccessEnforcedState = SessionServerHelper.manager.setAccessEnforced(false);
	try {
	    localDomainRules = AccessControlHelper.manager.getAccessControlRules(domainRef);
	} catch (WTException e) {
	    throw e;
	}  finally {
	    SessionServerHelper.manager.setAccessEnforced(previousAccessEnforcedState);
	}
	Iterator it = localDomainRules.iterator();
	while (it.hasNext()) {
	    AccessControlRule lrule = (AccessControlRule) it.next();
	    // Rules whose principal is not a key in refMap are skipped.
	    WTPrincipalReference newRef = (WTPrincipalReference) refMap.get(lrule.getPrincipalRef());
	    if (newRef != null) {
		// Merge the local rule's permissions into the rule for the shared principal
		AccessPermissionSet lAbsoluteDeny = lrule.getAbsoluteDenyPermissions();
		AccessPermissionSet lDeny = lrule.getDenyPermissions();
		AccessPermissionSet lGrant = lrule.getGrantPermissions();
		
		AccessPermissionSet absoluteDeny = null;
		AccessPermissionSet deny = null;
		AccessPermissionSet grant = null;
		
		// Looks for an existing rule in the same domain, type and state for the shared principal,
		// so the local permissions are merged into it rather than replacing it.
		AccessControlRule newRule = AccessControlHelper.manager.getAccessControlRule(domainRef, lrule.getTypeId(), lrule.getState(), newRef, false);
		
		if (newRule == null) {
		    absoluteDeny = new AccessPermissionSet();
		    deny = new AccessPermissionSet();
		    grant = new AccessPermissionSet();
		} else {
		    // Missing permission sets on the existing rule start as empty sets so the unions below
		    // always have a target.
		    absoluteDeny = newRule.getAbsoluteDenyPermissions() != null ? newRule.getAbsoluteDenyPermissions() : new AccessPermissionSet();
		    deny = newRule.getDenyPermissions() != null ? newRule.getDenyPermissions() : new AccessPermissionSet();
		    grant = newRule.getGrantPermissions() != null ? newRule.getGrantPermissions() : new AccessPermissionSet();
		    // The existing shared rule is deleted and then recreated with the merged sets; the
		    // local rule itself is not deleted here.
		    AccessControlHelper.manager.deleteAccessControlRule(domainRef, lrule.getTypeId(), lrule.getState(), newRef, false);
		}
		
		if (lAbsoluteDeny != null) {
		    for (AccessPermission permission : (Iterable<AccessPermission>) lAbsoluteDeny) {
			absoluteDeny.add(permission);
		    }
		}
		if (lDeny != null) {
		    for (AccessPermission permission : (Iterable<AccessPermission>) lDeny) {
			deny.add(permission);
		    }
		}
		if (lGrant != null) {
		    for (AccessPermission permission : (Iterable<AccessPermission>) lGrant) {
			grant.add(permission);
		    }
		}
		// Each set is the union of both rules. Example: local grant READ plus shared grant MODIFY
		// gives grant {READ, MODIFY}, and deny and absolute deny are merged the same way.
		AccessControlHelper.manager.createAccessControlRule(domainRef, lrule.getTypeId() , lrule.getState() , newRef , false, grant, deny, absoluteDeny);
	    }
	}
    }

    /**
     * Formats the current local time with a single-digit hour when below ten and two trailing
     * spaces; a new SimpleDateFormat is built per call, so no formatter is shared between threads.
     */
    public static String getCurrentTime() {
    	Calendar now = Calendar.getInstance();
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss  ");
    	return dateFormat.format(now.getTime());
    }

}
