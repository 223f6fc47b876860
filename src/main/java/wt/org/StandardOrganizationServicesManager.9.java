package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
  * The <code>StandardOrganizationServicesManager</code> class is an implementation of interface 
  * OrganizationServicesManager.
  * This class provides functionality required by OrganizationServicesHelper
  * class.
  */
public class StandardOrganizationServicesManager extends StandardManager
implements OrganizationServicesManager, Serializable {
    private static final boolean DEBUG;

    private static final DebugWriter LOG;

    private static final Logger logger;

    
    @Override
    public void deleteSubtree(DirectorySubtree subtree) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("delete subtree " + subtree.getDistinguishedName());
        }

        // DELETE on the subtree and the administrator check both run while enforcement is still
        // on. Only the deletion itself runs with enforcement off.
        AccessControlHelper.manager.checkAccess(subtree, AccessPermission.DELETE);

        // make sure we are the SA
        OrganizationServicesHelper.checkAdministrator();

        boolean localEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // we are the effective SA here and so we can delete all sorts
            // of things

            // Delete the last object on the subtree's path.
            Object subtreeParentObj[] = subtree.getPath();
            
            // A subtree with no path deletes nothing and returns quietly.
            if (subtreeParentObj == null || subtreeParentObj.length < 1){
                return;
            }
            
            // Only the last object on the path is deleted. Anything that is not a user or group
            // must be a DirectoryInfrastructureNode, or the cast throws ClassCastException.
            Object subtreeParent = subtreeParentObj[subtreeParentObj.length - 1];
            
            if (subtreeParent instanceof WTUser){
                delete( (WTUser) subtreeParent );
            }
            else if (subtreeParent instanceof WTGroup){
                delete( (WTGroup) subtreeParent );
            }
            else{
                // anything that isn't a user or group is treated as an infrastructure node
                deleteNode( (DirectoryInfrastructureNode) subtreeParent );
            }            
        }
        finally {
            // The earlier enforcement state is restored, not forced back to true.
            SessionServerHelper.manager.setAccessEnforced(localEnforced);
        }
    }

    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectoryContextProvider previousProvider, String[] services)
    throws WTException {

        return new GenericDirectoryContextProvider(previousProvider, services);
    }

        @Override
        public DirectoryContextProvider newDirectoryContextProvider(String[] services, String[] options)
        throws WTException {

            return new GenericDirectoryContextProvider(services, options);
    }


    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectoryInfrastructureNode ldapContainer)
    throws WTException {

        try {
            String containerName = ldapContainer.getDistinguishedName();

            // Determine what directory service to use with this context provider based on the DN.
            String repository = OrganizationServicesHelper.ldapManager.getServiceForDn(containerName);

            // The provider is bound to the single repository that serves the DN and uses the
            // "onelevel" option.
            DirectoryContextProvider dirProvider = new GenericDirectoryContextProvider(new String[] {repository},
                                                                                       new String[] {"onelevel"});

            // set both CreationBase and SearchBase to the name of the container supplied.
            dirProvider.setCreationBase(repository, containerName);
            dirProvider.setSearchBase(repository, containerName);

            return dirProvider;
        }
        catch (Exception e) {
            // A WTException is rethrown unchanged, and any other exception is wrapped in one.
            if (e instanceof WTException)
                throw (WTException) e;
            else
                throw new WTException(e);
        }
    }
    
    @Override
    public DirectoryContextProvider newDirectoryContextProvider(DirectorySubtree subtree)
    throws WTException {

        try {
            String containerName = subtree.getDistinguishedName();
            // The provider uses the primary service of the subtree's context
            String repository = subtree.getContext().getPrimaryService();

            DirectoryContextProvider dirProvider = new GenericDirectoryContextProvider(new String[] {repository},
                                                                                       new String[] {"onelevel"});

            // set both CreationBase and SearchBase to the name of the container supplied.
            dirProvider.setCreationBase(repository, containerName);
            dirProvider.setSearchBase(repository, containerName);

            return dirProvider;
        }
        catch (Exception e) {
            if (e instanceof WTException)
                throw (WTException) e;
            else
                throw new WTException(e);
        }
    }


    @Override
    public String getOrganizationUniqueIdentifier ( OrganizationOwned orgOwnedObj ) throws WTException {
        
        String uniqueIdentifier = null;
        WTOrganization organization = null;

        // The organization is read with enforcement off, and the earlier state is restored in the
        // finally block even on the null return.
        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        
        try {
            organization = orgOwnedObj.getOrganization();
            
            if ( organization != null )  {
                uniqueIdentifier = organization.getUniqueIdentifier();
                
                // The organization name is used when it has no unique identifier. A null
                // organization gives null.
                if ( uniqueIdentifier == null ) {
                    uniqueIdentifier = organization.getName();
                }
            }
        }
        catch ( NullPointerException npe ) {
            return null;
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(pushAndEnforce);
        }
        
        return uniqueIdentifier;        
    }

    @Override
    public Enumeration parentGroups(WTPrincipal p, final boolean transitive)
    throws WTException {

        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
        ObjectVector pv;

        try {
            Enumeration allParents = Collections.enumeration(_parentGroups(p, null, null, null, null, null, transitive).values());
            // If enforcement was already off, the references are returned without any read
            // filtering. Otherwise they are converted to principals and filtered below, after
            // enforcement has been restored.
            if (!pushAndEnforce) {
                // access wasn't enforced, so no filtering is needed.
                return allParents;
            }
            // pv is assigned only on the enforced path. The early return above ensures it is never
            // read unset.
            pv = new ObjectVector();
            while (allParents.hasMoreElements()) {
                pv.addElement(((WTPrincipalReference) allParents.nextElement()).getPrincipal());
            }
        }
        finally {
            // make sure we always restore enforcement.
            SessionServerHelper.manager.setAccessEnforced(pushAndEnforce);
        }

        // filter the parents for read access with enforcement restored
        Enumeration nonFiltered = getDomainsForPrincipals(pv, AccessPermission.READ);
        ObjectVector pvFiltered = new ObjectVector();
        while (nonFiltered.hasMoreElements()) {
            WTPrincipalReference ptemp = WTPrincipalReference.newWTPrincipalReference((WTPrincipal) nonFiltered.nextElement());
            pvFiltered.addElement(ptemp);
        }
        return pvFiltered.elements();
    }

    
    /**
     * Determines if a given principal reference is accessible to the current session, while hiding any
     * notAuthorized errors.
     * 
     * 1.  If the reference's object is already in memory, then check for read access on the object directly.
     * 2.  Otherwise inflate the reference and see whether the object can be loaded.
     * 
     * Returns the reference if it is accessible, otherwise null.
     */    
    @Override
    public WTPrincipalReference isReferenceAccessible(WTPrincipalReference usrRef) throws WTException {
        // hasAccess starts as true and becomes false only on a failed check, a null inflated
        // object, or a NotAuthorized error.
        boolean hasAccess = true;
        // disable not authorized auditing for both the direct access check and the inflate.
        AccessControlServerHelper.disableNotAuthorizedAudit();
        try {
            try {
                WTPrincipal usr = (WTPrincipal) usrRef.getReadOnlyObject();
                if (usr != null) {
                    // the principal is already in memory.  Directly determine if we can access it.
                    hasAccess = AccessControlHelper.manager.hasAccess(usr, AccessPermission.READ);
                }
                else {
                    // the reference isn't resolved: inflate it and see if we can load the object.
                    usrRef.inflate();
                    usr = (WTPrincipal) usrRef.getReadOnlyObject();
                    // If the object is still null after inflating, the reference is treated as
                    // inaccessible.
                    hasAccess = (usr != null);
                }
            }
            catch (NotAuthorizedException xNotA) {
                hasAccess = false;
            }
            catch (WTRuntimeException xrt) {
                // the access exception may be nested inside a runtime exception.
                Throwable theCause = xrt.getNestedThrowable();
                // A NotAuthorized error wrapped in a runtime exception also means no access. A
                // wrapped WTException is unwrapped and rethrown. Anything else is rethrown
                // unchanged.
                if (theCause instanceof NotAuthorizedException) {
                    // the exception is really a NotAuthorized, so it isn't accessible
                    hasAccess = false;
                }
                else if (theCause instanceof WTException) {
                    // It isn't our NotAuthorized exception, so unpack the nested exception and rethrow.
                    WTException wte = (WTException) theCause;
                    throw wte;
                }
                else {
                    // some other error, rethrow the runtime exception.
                    throw xrt;
                }
            }
        }
        finally {
           // re-enable the notAuth exception auditing to it's original state.
           AccessControlServerHelper.reenableNotAuthorizedAudit();
        }

    if (hasAccess) {
        return usrRef;
    }
    else {
        return null;
    }

    }

    @Override
    public boolean removeMembers(WTGroup group, WTPrincipal[] principals)
    throws WTException, UserNotFoundException {

        // logicalDelete defaults to true.
        return removeMembers(group, principals, true);
    }

    public boolean removeMembers(WTKeyedMap oldPrincipals)
    throws WTException, UserNotFoundException {

        // logicalDelete defaults to true.
        return removeMembers(oldPrincipals, true);
    }

    /**
     * Dispatches a vetoable password change event for the given principal.
     */
    @Override
    public void dispatchPasswordChangeEvent(WTPrincipal p) throws WTException, WTPropertyVetoException {
        OrganizationServicesEvent event = new OrganizationServicesEvent(this, "PASSWORD_CHANGE", p);
        // A veto from a listener reaches the caller as the declared WTPropertyVetoException.
        getManagerService().dispatchVetoableEvent(event, event.getEventKey());
    }

    @Override
    public Enumeration findLikeActiveAndDisabledUsers(Class type, String criteria, DirectoryContextProvider[] providers)
    throws WTException {

        // first let's collect all active users with the specified criteria
        ObjectVector vec = new ObjectVector();    // holds all active users to return to user

        // we'll use this map to optimize search for matching enabled/disabled users: the name
        // of an enabled user, whose instance is not stored, is used to find a corresponding (if any) disabled user
        HashMap usersWithUniqueNames = new HashMap();

        for (int i=0; i<providers.length; i++) {
            // get active users for this provider
            Enumeration users = queryPrincipals(type, criteria, providers[i]);
            while (users.hasMoreElements()) {
                WTPrincipal user = (WTPrincipal) users.nextElement();
                // if user has already been added, skip
                if (vec.contains(user)) {
                    continue;
                }

                vec.addElement(user);

                // Only unstored users are tracked by name. A stored active user is never replaced
                // by a disabled user of the same name.
                if (!PersistenceHelper.isPersistent(user)) {
                    // keep track for possible disabled user search
                    usersWithUniqueNames.put(user.getName(), user);
                }
            }
        }

        // add the disabled users which match this criteria, replacing the corresponding
        // unstored active user if there is one
        Enumeration disabledUserVec = _queryDisabledUsers( criteria );

        // A disabled user that replaces an active one is appended at the end, so the replacement
        // does not keep the original position.
        while (disabledUserVec.hasMoreElements()) {
            WTUser disabledUser = (WTUser) disabledUserVec.nextElement();
            WTUser activeUser = (WTUser) usersWithUniqueNames.get(disabledUser.getName());
            if (activeUser != null) {
                // we have an active user in our list which corresponds to this disabled user
                // remove it and add the disabled user instead
                vec.removeElement(activeUser);
                vec.addElement(disabledUser);
            }
            else {
                // no corresponding active user, just add disabled user - it matches the criteria
                vec.addElement(disabledUser);
            }
        }

        return vec.elements();
    }

    @Override
    public Enumeration findActiveAndDisabledUsersByName(Class<?> type, String name,
                                                        DirectoryContextProvider[] providers) throws WTException {

        // find users with specified name
        return OrganizationServicesHelper.manager.findLikeActiveAndDisabledUsers(type,
                                                                                 "name='" +
                                                                                 OrganizationServicesServerHelper.escapeCriteria(name) +
                                                                                 "'", providers);
    }

    @Override
    public Enumeration findLikeDisabledUsers(String criteria) throws WTException {

        ObjectVector vec = new ObjectVector();
        
        Enumeration disabledUsers = _queryDisabledUsers(criteria);
        
        while (disabledUsers.hasMoreElements()) {
            vec.addElement(disabledUsers.nextElement());
        }
        
        return vec.elements();        
    }

    @Override
    public boolean removeMember(WTGroup group, WTPrincipal p, boolean logicalDelete)
    throws WTException, UserNotFoundException {

        // A null member fails with message 16 and a "<null>" placeholder, before any group checks.
        if (p == null) {
            // a null member is rejected before any group checks
            throw new OrganizationServicesException(
                    null,
                    "wt.org.orgResource",
                    "16",
                    new Object[] { "<null>" });
        }

        return removeMembers(group, new WTPrincipal[]{p}, logicalDelete);
    }

    public boolean removeMembers( final WTKeyedMap groupsPrincipalsMap, boolean logicalDelete)
    throws WTException {

        // A null or empty map returns false before any access or disabled-group check.
        if (groupsPrincipalsMap == null || groupsPrincipalsMap.isEmpty()) {
            return false;
        }
        
        // members cannot be removed from disabled groups
        Iterator iter = groupsPrincipalsMap.wtKeySet().persistableIterator();
        while (iter.hasNext()) {
            WTGroup group = (WTGroup) iter.next();
            if (group.isDisabled()) {
                Object ar2[] = { group.getName() };
                throw new OrganizationServicesException(null, "wt.org.orgResource", "17",  ar2);
            }
        }     
        
        // replace unstored groups in the map with their persistent equivalents
        WTArrayList unplistedPrincipals = new WTArrayList();
        
        WTKeyedMap membersByGroupsForUnplList = new WTKeyedHashMap();
        
        Iterator keysIter = groupsPrincipalsMap.wtKeySet().persistableIterator();
        while (keysIter.hasNext()) {
            Persistable key = (Persistable) keysIter.next();
            if (!PersistenceHelper.isPersistent(key)) {
                unplistedPrincipals.add(key);
                membersByGroupsForUnplList.put(key, groupsPrincipalsMap.get(key));
            }
        }
        
        if (!unplistedPrincipals.isEmpty()) {
            // the returned list is lined up with the unstored groups in order of entry
            WTArrayList plList = _getPersistables(unplistedPrincipals, true);

            int plListSize = unplistedPrincipals.size();
            for (int j = 0; j < plListSize; j++) {
                WTGroup unplistedProg = (WTGroup) unplistedPrincipals.get(j);
                WTSet tmpList = (WTSet) membersByGroupsForUnplList.get(unplistedProg);
                groupsPrincipalsMap.remove(unplistedProg);
                groupsPrincipalsMap.put(plList.get(j), tmpList);
            }
        }

        WTPrincipal [] iPrincArray = null;
        Enumeration principalsEnum = null;

        // MODIFY is checked on the groups after unstored keys have been swapped for stored ones,
        // and while enforcement is still on. Enforcement is turned off only after this check.
        AccessControlHelper.manager.checkAccess(groupsPrincipalsMap.wtKeySet(), AccessPermission.MODIFY);

        WTKeyedMap ldapObjectIdentifiers = new WTKeyedHashMap(groupsPrincipalsMap.size());

        // The transaction is created here but started only once there is something to remove. The
        // early exits above the start leave storage untouched.
        Transaction trs = new Transaction();
        boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
        
        try {            
            // collect the DN and repository of each group stored in LDAP
            Iterator wtGroups = groupsPrincipalsMap.wtKeySet().persistableIterator();
            
            while (wtGroups.hasNext()) {
                WTGroup group = (WTGroup) wtGroups.next();
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP( group )) {
                    String groupDN = group.getDn();
                    String repository = group.getRepository();
                    
                    // An LDAP group without a DN falls back to the object id of its ufid. If it
                    // still has no DN, the call fails with message 16 and the group name.
                    if (groupDN == null) {
                        // fall back to the group's ufid
                        Ufid idu = FederatableServerHelper.service.getUfid(group);
                        if (idu != null) {
                            String domain = idu.getDomain();
                            String oid = idu.getObjectId();
                            String repositoryName = DirContext.getJNDIAdapterForDomain(domain);
                            group.setDn(oid);
                            group.setRepository(repository);
                            groupDN = oid;
                            repository = repositoryName;
                        }
                        if (groupDN == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug( group.getName() + " has no DN" );
                            }
                            throw new OrganizationServicesException(
                                    null,
                                    "wt.org.orgResource",
                                    "16",
                                    new Object[] { group.getName() });
                        }
                    }
                    // If the repository is still unknown, it is derived from the group's DN.
                    if (repository == null) {
                        repository = OrganizationServicesHelper.ldapManager.getServiceForDn( groupDN );
                    }
                    // Each entry holds { DN, repository }, read later as ids[0] and ids[1].
                    ldapObjectIdentifiers.put(group, new String[] { groupDN, repository });
                }
            }
            
            // Build for each group the set of members that are actually to be removed.
            WTUser sysAdmin = OrganizationServicesHelper.getAdministrator();
            WTGroup sysAdmins = OrganizationServicesHelper.getAdministrators();

            WTKeyedMap cleanedMap = new WTKeyedHashMap(groupsPrincipalsMap.size());
            wtGroups = groupsPrincipalsMap.wtKeySet().persistableIterator();
            
            while (wtGroups.hasNext()) {
                WTGroup group = (WTGroup) wtGroups.next();
                WTSet tmpArray = (WTSet) groupsPrincipalsMap.get(group);

                WTSet wtRefs = new WTHashSet(tmpArray.size());
                WTSet needFedMembers = new WTHashSet();

                // with logicalDelete only the group's existing immediate members are removed
                HashSet immediateMembers = null;
                // With logicalDelete, only the group's direct active members are candidates
                // (non-recursive, actives only). Any other requested principal is skipped silently
                // rather than reported.
                if (logicalDelete) {
                    immediateMembers = _members(group, false, null, true);
                }
                
                // iterate over the set whose elements are principal members to be removed from the group
                Iterator membersIter = tmpArray.persistableIterator();
                while (membersIter.hasNext()) {
                    WTPrincipal member = (WTPrincipal) membersIter.next();
                    
                    if (member == null) {
                        continue; // ignore null entries
                    }
                    
                    if (logicalDelete && immediateMembers != null && !immediateMembers.contains(member)) {
                        // not an existing member, so skip it
                        continue;
                    }

                    // The sysAdmin and sysAdmins cannot be removed.
                    if (sysAdmins != null && sysAdmins.equals(group) && sysAdmin != null && sysAdmin.equals(member)) {
                        throw new OrganizationServicesException(
                                null,
                                "wt.org.orgResource",
                                "10",
                                null);
                    }

                    // Get the member's DN.
                    String memberDN = null;
                    // An LDAP-stored member uses its object identifier string as its DN. Any other
                    // member uses its stored DN.
                    boolean memberMultiRepo = OrganizationServicesHelper.ldapManager.isStoredInLDAP(member);
                    if (memberMultiRepo) {
                        memberDN = PersistenceHelper.getObjectIdentifier(member).toString();
                    }
                    else {
                        memberDN = member.getDn();
                    }

                    // active members of an LDAP group without a DN are resolved through their ufids below
                    if (OrganizationServicesHelper.ldapManager.isStoredInLDAP( group ) && !member.isDisabled()) {
                        if (memberDN == null) {
                            needFedMembers.add(member);
                            continue;
                        }
                    }

                    wtRefs.add( member );
                }

                // resolve the DNs of the collected members from their ufids
                ArrayList memberNames = new ArrayList();
                // The ufids for all deferred members of this group are fetched in one batched
                // call.
                WTKeyedHashMap cachedIds = FederatableServerHelper.service.getUfids(needFedMembers);
                Iterator iter2 = cachedIds.wtKeySet().persistableIterator();
                while (iter2.hasNext()) {
                    WTPrincipal member = (WTPrincipal) iter2.next();
                    Ufid id = (Ufid) cachedIds.get(member);
                    String memberDN = null;
                    if (id != null) {
                        memberDN = id.getObjectId();
                        member.setDn(memberDN);
                        String repo = OrganizationServicesHelper.ldapManager.getServiceForDn( memberDN );
                        member.setRepository(repo);
                    }
                    if (memberDN == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug( member.getName() + " has no DN" );
                        }
                        memberNames.add( member.getName() );
                        continue;
                    }
                    
                    wtRefs.add(member);                    
                } // while (iter2.hasNext()) {

                // get all offending user names in one message, rather than
                // one at a time
                if (memberNames.size() > 0) {
                    Object[] args = new Object[] { memberNames };
                    WTMessage[] msgs = WTMessage.getMessages("wt.org.orgResource", "16", args);
                    throw new WTException(msgs);
                }

                // A group left with no members to remove is dropped. If every group is dropped,
                // the method returns false without starting the transaction.
                if (!wtRefs.isEmpty()) {
                    // save the new reference collection for the group
                    cleanedMap.put(group, wtRefs);
                }
                
            } // while (wtGroups.hasNext())
            
            // If new principal set is empty we have nothing to update
            if (cleanedMap.isEmpty()) {
                return false;
            }
            
            // This final copy lets the anonymous rollback listener capture the cleaned map.
            final WTKeyedMap mapForTransaction = cleanedMap;
            
            // start the transaction only when there is a group in the given
            // map having members to be removed.
            trs.start();
            
            // On rollback, clear the cached parents and members of the affected groups.
            OrganizationServicesHelper.push(new TransactionListener() {
                
                @Override
                public void notifyCommit() {}
                @Override
                public void notifyRollback() {
                    if (DEBUG && DebugProperties.isReport(StandardOrganizationServicesManager.class) ) {
                        LOG.report("Handling rollback of group members removal for multi-obj groups");
                    }
                    boolean pushAndEnforce = SessionServerHelper.manager.setAccessEnforced (false);
                    try {
                        Iterator iter = mapForTransaction.wtKeySet().persistableIterator();
                        while (iter.hasNext()) {
                            WTGroup group = (WTGroup) iter.next();
                            _removeCachedMembersFromParents(group);
                            PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);

                            WTSet members = (WTSet) mapForTransaction.get(group);
                            Iterator i = members.persistableIterator();

                            while (i.hasNext()) {
                                WTPrincipal member = (WTPrincipal) i.next();
                                _removeCachedParents(member);
                            }
                        }   
                    } catch (WTException e) {
                        if(DEBUG) {
					    	if (DebugProperties.isReport(StandardOrganizationServicesManager.class)) {
						    	LOG.report("Unable to roll back group members removal for multi-obj groups");
						    }
						    if (DebugProperties.isException(StandardOrganizationServicesManager.class)) {
						    	LOG.exception(e);
						    }
                        }
                    } finally {
                        // Restoring the access enforced to the old value.
                        SessionServerHelper.manager.setAccessEnforced ( pushAndEnforce );
                    }
                }
            });
            
            // Remove LDAP memberships and collect the groups whose membership links can be deleted.
            WTKeyedMap deletableMap = new WTKeyedHashMap();
            WTSet nonDeletable = new WTHashSet();
            Iterator mapIter = mapForTransaction.wtKeySet().persistableIterator();
            while (mapIter.hasNext()) {
                WTGroup group = (WTGroup) mapIter.next();
                if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(group)) {
                    String[] ids = (String[]) ldapObjectIdentifiers.get( group );
                    // The LDAP membership is removed only when the group's repository is one of
                    // the filtered JNDI adapter names. For an LDAP group, membership links are
                    // deleted only if the group is internal or a license group. Such a group is
                    // never added to nonDeletable, so its change event is still dispatched.
                    if ( java.util.Collections.list(DirContext.getFilteredJNDIAdapterNames()).contains( ids[1] ) ){
                        OrganizationServicesHelper.ldapManager.removeMembersFromLdap(ids[1], ids[0], group, (WTHashSet)mapForTransaction.get( group ));
                    }
                    if (group.isInternal() || LicenseGroupHelper.isLicenseGroup(group))
                        deletableMap.put( group, mapForTransaction.get( group ));
                }
                else if ( checkIfInternalGroupMembershipsAreDeletable( group, logicalDelete )) {
                        deletableMap.put( group, mapForTransaction.get( group ));
                }
                else {
                    nonDeletable.add( group );
                }
            }
            
            if (!deletableMap.isEmpty()) {
                MembershipLinkServerHelper.deleteGroupMembershipLinks( deletableMap );
            }

            trs.commit();
            // Clearing the reference after the commit keeps the finally block from rolling back
            // work that is already committed.
            trs = null;
            
            // after the commit, reset the caches and dispatch the membership change events
            Iterator groupIter = mapForTransaction.wtKeySet().persistableIterator();
            while (groupIter.hasNext()) {
                WTGroup group = (WTGroup) groupIter.next();                
                _removeCachedMembersFromParents(group);
                PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(group);

                WTSet groupMembers = (WTSet) mapForTransaction.get(group);    
        
                Iterator iter1 = groupMembers.persistableIterator();
                while (iter1.hasNext()) {
                    WTPrincipal member = (WTPrincipal) iter1.next();               
                    _removeCachedParents(member);                   
                }          
                
                if ( !nonDeletable.contains( group )) {
                    createAndDispatchMembershipChangeEvent("REMOVE", (WTHashSet) groupMembers, group);
                }
            }        
            
            return true;
        }        
        catch (WTException e) {
            e.printStackTrace();
            throw  e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e);
        }       
        finally {
            // Access enforcement is restored before the rollback runs, so the rollback listener
            // turns enforcement off again itself while it clears the caches.
            SessionServerHelper.manager.setAccessEnforced (pushAndEnforce);        
            if (trs != null)
                trs.rollback();
        }
    }

    @Override
    public boolean removeMembers(WTGroup group, WTPrincipal[] principals, boolean logicalDelete)
    throws WTException {

        // A null group, a null array or an empty array returns false without any checks.
        if (group == null || principals == null || principals.length == 0) {
            return false;
        }
        
        WTKeyedMap keysMap = new WTKeyedHashMap(1); // we have one group
        WTSet membersSet = new WTHashSet(principals.length); // number of members to be removed
                                                           // with possibly aditional null members
        
        for (int i = 0; i < principals.length; i++) {
            if (principals[i] != null) {
                membersSet.add(principals[i]);
            }
        }
        
        boolean removedAny = false;
        
        // An array whose entries are all null returns false without calling the map-based removal.
        if (!membersSet.isEmpty()) {
            keysMap.put(group, membersSet);
            removedAny = removeMembers(keysMap, logicalDelete);
        }
        
        return removedAny;
    }
    
    @Override
    public Enumeration members( WTGroup group, final boolean recursive, boolean activesOnly )
    throws WTException {

        HashSet userSet = _members(group, recursive, null, activesOnly);
        Iterator it = userSet.iterator();
        
        ObjectVector pVec = new ObjectVector();
        while (it.hasNext()) {
            pVec.addElement(it.next());
        }
        // Members are filtered for READ under the caller's current enforcement.
        return getDomainsForPrincipals(pVec, AccessPermission.READ);
    }

    @Override
    public WTRolePrincipal getRolePrincipal(
        String name,
        WTContainerRef context,
        boolean throwIfAbsent,
        java.util.Locale locale)
        throws WTException
    {
        return RolesHelper.getRolePrincipal(name, context, throwIfAbsent, locale);
    }
    @Override
    public WTPrincipalReference resolveRolePrincipal(
        WTPrincipalReference rolePrincRef,
        WTContainerRef containerRef)
        throws WTException
    {
        return RolesHelper.resolveRolePrincipal(rolePrincRef, containerRef);
    }
        
    @Override
    public HashMap getRolePrincipalsForContext(WTContainerRef context, java.util.Locale locale)
        throws WTException
    {
        return RolesHelper.getRolePrincipalsForContext(context, locale);
    }
        
    
    @Override
    public WTUser findDisabledUser( long id ) throws WTException {
        QuerySpec qs = new QuerySpec( WTUser.class );

        // Only a user that has this id and is disabled matches. An active user with the same id
        // yields null.
        qs.appendWhere ( new SearchCondition(WTUser.class,"thePersistInfo.theObjectIdentifier.id","=",id),new int[]{0});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTUser.class,"disabled","TRUE"),new int[]{0});

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if(qr.hasMoreElements())
            return (WTUser) qr.nextElement();
        return null;
    }

    @Override
    public WTPrincipal getPrincipalByDN(String dn, String serviceName) throws WTException {

        logger.debug("getPrincipalByDN " + dn + " for service : " + serviceName);

        // The third argument defaults to true.
        return getPrincipalByDN(dn, serviceName, true);
    }
    
}
