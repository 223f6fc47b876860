package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.NameNotFoundException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.WTContainerHelper;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable
{
	static private final Logger logger;

	// Maximum number of UFIDs processed in one query...
	static private final int PRINCIPAL_QUERY_PAGE_SIZE;

    /**
     *  For each principal in the passed collection, lists the parent groups via parentGroups(WTPrincipal, boolean) and returns the
     *  resulting map of parent groups to all members that were in the provided collection.  This map can then be passed to the appropriate removeMembers method.
     *
     * @param collection WTCollection to find the parent groups on (Collection of WTPrincipal)
     * @exception WTException if the parent groups cannot be retrieved
     * @see #parentGroups(WTPrincipal, boolean)
     * @see #removeMembers(WTKeyedMap, boolean)
     */
    private WTKeyedMap parentGroups(WTCollection collection, boolean deep) throws WTException
    {
    	if (collection == null || collection.isEmpty())
    	{
     		// This returns a shared empty constant instead of a new map, so callers should not add
     		// to the result.
     		return CollectionsHelper.EMPTY_KEYED_MAP;
        }

        WTKeyedMap parentMap = new WTKeyedHashMap( );
        Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (principals.hasNext( ))
        {
            WTPrincipal principal = principals.next( );
            // A principal with several parents is added to each parent's set. The same principal
            // appearing twice collapses into one entry per parent.
            Enumeration parentEnum = parentGroups(principal, deep);
            while (parentEnum.hasMoreElements( ))
            {
                WTPrincipalReference parent = (WTPrincipalReference)parentEnum.nextElement( );
                WTSet members = (WTSet)parentMap.get(parent);
                if (members == null)
                {
                    members = new WTHashSet( );
                    parentMap.put (parent, members);
                }
                // Parent keys are references, children are added as objects.
                members.add(principal);
            }
        }
        return parentMap;
    }

    private void _handlePostStorePrincipals(WTCollection collection, boolean createRefs) throws WTException
    {
    	if (collection == null || collection.isEmpty())
        {
            return;
        }

        // Run without access enforcement...
        boolean old = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Don't assign UFID's to principals if that was already done in this transaction.
            if (!Transaction.containsKeyInContext(OrganizationServicesHelper.PRINCIPALS_UPDATED_FOR_ADHOCS, false, false))
            {
            	// Collect up all principals that live in the DIT...
                Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            	WTCollection ldapPrincipals = new WTHashSet();
                while (principals.hasNext( ))
            	{
            		WTPrincipal principal = principals.next( );
            		// Only principals stored in LDAP get UFIDs; the others are skipped.
            		if (!OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) continue;
            		ldapPrincipals.connect(principal, collection);
            	}
            
                if (ldapPrincipals.size() > 0) 
                	_storeUfids(ldapPrincipals, createRefs);
            }
            
            // Add every principal to the principal cache and run the new user processing for each user.
            Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            while (principals.hasNext( ))
            {
            	WTPrincipal userOrGroup = principals.next( );
    
            	// Need to add the principal to the cache...
                PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(userOrGroup), userOrGroup);
    
                if (userOrGroup instanceof WTUser)
                {
                    // A fresh factory and delegate are created for each new user.
                    NewUserProcessingDelegateFactory factory = new NewUserProcessingDelegateFactory();
                    NewUserProcessingDelegate newUserDelegate = factory.getNewUserProcessingDelegate();
                    try
                    {
                    	newUserDelegate.setUser((WTUser)userOrGroup);
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new WTException(e);
                    }
                    
                    newUserDelegate.execute();
                }
            }
        }
        finally
        {
            // This restores the caller's access-enforcement state, including when new-user
            // processing or the veto wrap throws.
            SessionServerHelper.manager.setAccessEnforced(old);
        }
    }
    
    private void _checkDeletePrincipal(WTPrincipal principal) throws WTException
    {
        // Users cannot be deleted here.
    	if (principal instanceof WTUser)
        {
            throw new OrganizationServicesException(null, "wt.org.orgResource", "9", null);
        }
        // The administrators group is reserved and can never be deleted, even when it is passed as
        // a group.
        if (principal.equals(OrganizationServicesHelper.getAdministrators()))
        {
            Object[] msgArgs = { principal.getDn(false) } ;
            throw new OrganizationServicesException(null, "wt.org.orgResource", "2", msgArgs);
        }
    }
    
    private void _checkLicenseGroup(WTPrincipal principal) throws WTException
    {
        if (principal instanceof WTGroup)
        {
        	// License groups are rejected whatever the caller's access.
        	if (LicenseGroupHelper.isLicenseGroup((WTGroup)principal))
        	{
        		throw new OrganizationServicesException(null, "wt.org.orgResource", "56", null);
        	}
        }
    }

    private void _checkDisablePrincipals(WTCollection collection) throws WTException
    {
        if (collection == null || collection.isEmpty())
        {
            return;
        }

        Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (principals.hasNext( ))
        {
        	WTPrincipal principal = principals.next( );
            if (principal.isDisabled())
            {
                Object[] msgArgs = { principal.getName() } ;
                throw new OrganizationServicesException(null, "wt.org.orgResource", "16", msgArgs);
            }
        }
        // Already-disabled principals are rejected before the access check, so that error takes
        // precedence over an access failure.
        AccessControlHelper.manager.checkAccess(collection, AccessPermission.DELETE);
        // Check for removal attempts against reserved principals...
        if (!collection.contains(OrganizationServicesHelper.getAdministrator()) &&
            !collection.contains(OrganizationServicesHelper.getAdministrators()) )
        {
            return;
        }

        WTPrincipal groupOrUser = null;
        Iterator<WTPrincipal> allPrincipals = (Iterator<WTPrincipal>)collection.persistableIterator( );
        while (allPrincipals.hasNext( ))
        {
        	WTPrincipal principal = allPrincipals.next( );
            if (principal.equals(OrganizationServicesHelper.getAdministrator()) ||
                  principal.equals(OrganizationServicesHelper.getAdministrators()))
            {
            	groupOrUser = principal;
                break;
            }
        }

        // groupOrUser is never null here. The contains checks above only let control reach this
        // point when the collection holds the administrator or the administrators group, and the
        // loop stops on that principal.
        Object[] msgArgs = { groupOrUser.getDn(false) } ;
        throw new OrganizationServicesException(null, "wt.org.orgResource", "2", msgArgs);
    }
    
    // Disables the principals: removes their memberships, deletes their UFIDs and updates the cache.
    private WTCollection _disablePrincipals(WTCollection collection) throws WTException
    {
        if (collection == null || collection.isEmpty())
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        Transaction tx = null;
        try
        {
        	WTCollection temp = new WTArrayList(collection.size( ));
            Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
            while (principals.hasNext( ))
            {
            	WTPrincipal principal = principals.next( );
    
                try
                {
                    // In case we got a lean object...
                    principal = (WTPrincipal)PersistenceServerHelper.manager.restore(principal);
                }
                catch (ObjectNoLongerExistsException nlee)
                {
                    PrincipalCacheUtil.removePrincipal(PersistenceHelper.getObjectIdentifier(principal));
    
                    // Guarantee failure if client tries to use it...
                    principal.setPersistInfo(null);
                }
                temp.add(principal);
            }
    
            // From here on the method works on the restored copies. A principal that no longer
            // exists keeps its place in the list, but with a null persist info.
            collection = (WTArrayList)temp;
    
            // The transaction starts after the restore loop, so the restores and cache removals
            // above run outside it.
            tx = new Transaction( );
            tx.start( );

            boolean debug = logger.isDebugEnabled( );

            // Get the map of all members that need to be disjoined from their
            // parent groups.
            WTKeyedMap updates = parentGroups(collection, false);

            try
            {
                // Detach the principals from their parent groups.
                removeMembers(updates, false);
            }
            catch (WTException lde)
            {
                // The cause chain is walked down through nested WTException and
                // OrganizationServicesException wrappers to the first other cause. Only a root
                // cause other than NameNotFoundException or UserNotFoundException is rethrown. A
                // chain made only of wrappers ends at null and is treated as a missing directory
                // entry.
                if (!(lde instanceof UserNotFoundException))
                {
                    Throwable thr = lde.getNestedThrowable( );
                    while (thr != null)
                    {
                        if (thr instanceof WTException)
                        {
                            thr = ((WTException)thr).getNestedThrowable( );
                            continue;
                        }
                        if (!(thr instanceof OrganizationServicesException))
                        {
                            break;
                        }
                        thr = ((OrganizationServicesException)thr).getNestedThrowable( );
                    }
                    if (thr != null && !(thr instanceof NameNotFoundException) &&
                    	!(thr instanceof UserNotFoundException))
                    {
                        throw lde;
                    }
                    if (debug)
                    {
                        logger.debug("_disablePrincipals group not found in directory service");
                    }
                }
            }

            _deleteGroupMembers(collection);

            // Delete the UFIDs and mark the principals disabled.
            WTCollection deletes = _deleteUfidsAndDisablePrincipals(collection);

            principals = (Iterator<WTPrincipal>)deletes.persistableIterator( );
            // Remove the disabled principals and their memberships from the cache.
            while (principals.hasNext( ))
            {
                WTPrincipal principal = principals.next( );
                if (principal instanceof wt.org.WTOrganization)
                {
                     PrincipalCacheUtil.removePrincipal((WTPrincipal) null);
                }
                else
                {
                    _removeCachedMembersFromParents(principal);
                    _removeCachedParents(principal);
                    PrincipalCacheUtil.removePrincipal(principal);
                }
            }

            // tx is cleared right after commit so the finally block does not roll back a committed
            // transaction.
            tx.commit( );
            tx = null;

            // Notify after the transaction has committed.
            principals = (Iterator<WTPrincipal>)deletes.persistableIterator( );
            WTPrincipal principal = null;
            while (principals.hasNext( ))
            {
                principal = principals.next( );
                if (principal instanceof wt.org.WTUser)
                {
                	OrganizationServicesHelper.ldapManager.notifyPrincipalDisabledTask(principal);
                }
            }

            return deletes;
        }
        catch (Exception ex)
        {
            // WTExceptions pass through unchanged, and other exceptions are wrapped. In both cases
            // the finally block rolls back an uncommitted transaction.
            if (ex instanceof WTException)
            {
                throw (WTException)ex;
            }
            throw new WTException(ex);
        }
        finally
        {
            if (tx != null)
            {
                tx.rollback( );
            }
        }
    }
    
    private void _deleteGroupMembers(WTCollection deletes) throws WTException
    {
        if (deletes == null || deletes.isEmpty())
        {
            return;
        }
        
        try
        {

        	Iterator<WTPrincipal> principals;
        	
        	WTKeyedMap wtKeyedMap = new WTKeyedHashMap();
        	principals = deletes.persistableIterator( );
        	while (principals.hasNext( ))
            {
        		WTPrincipal principal = principals.next();
        		
        		if (principal instanceof WTGroup)
        		{
        			WTGroup parent = (WTGroup)principal;
        			// Each group's members are captured before any removal, so the map holds the
        			// membership as it was at entry.
        			wtKeyedMap.put(parent, new WTHashSet(_members(parent, false, (HashSet)null, false)));
        		}
            }
        	
        	// Remove the members of each group
        	if (!wtKeyedMap.isEmpty())
        	{
        		try
        		{
        			removeMembers(wtKeyedMap);
        		}
        		catch (Exception x) {}
        	}
        }
    	catch (WTException x)
    	{
            // Ignore groups that are missing from the directory service.
        	Throwable thr = x.getNestedThrowable( );
        	// Only WTException wrappers are unwrapped. The error is swallowed when the root is a
        	// NameNotFoundException or when the chain ends in wrappers only.
        	while (thr != null && thr instanceof WTException)
            {
        		thr = ((WTException)thr).getNestedThrowable();
            }
        	if ( thr != null && !(thr instanceof NameNotFoundException))
        	{
        		throw x;
        	}
        	if (logger.isDebugEnabled())
        	{
        		logger.debug("disablePrincipal group not found in directory service");
        	}
        }
    }

    
    /**
     * A null group is ignored; otherwise the group is wrapped in a one-element collection for the
     * bulk method.
     */
    private void _deleteGroupMembers(WTPrincipal group) throws WTException
    {
        if (group == null)
        	return;
        WTCollection deletes = new WTArrayList(1);
        deletes.add(group);
        _deleteGroupMembers(deletes);
    }
    
    /**
	 * Deletes the UFIDs of the given principals, mangles their names and marks them disabled.
	 * @param collection WTCollection of WTPrincipal's to be disabled
     * @exception WTException if the principals cannot be disabled
	 *
	 */
    private WTCollection _deleteUfidsAndDisablePrincipals(WTCollection collection)
        throws WTException, UfidException, ObjectNoLongerExistsException,
        UserNotFoundException, WTPropertyVetoException
    {
        if (collection == null || collection.isEmpty())
        {
            return CollectionsHelper.EMPTY_COLLECTION;
        }
        
        // Collect the principals whose UFID does not start with their own class name.
		WTSet deleteUfids = new WTHashSet( );
		Iterator<WTPrincipal> principals = (Iterator<WTPrincipal>)collection.persistableIterator( );
		while (principals.hasNext( ))
		{
			WTPrincipal principal = principals.next( );
			String ufidString = getUfid(principal);
			if (ufidString != null)
			{
				StringTokenizer st = new StringTokenizer(ufidString, ":", false);
				// The first ":" token of the UFID is compared, ignoring case, with the class name.
				// A UFID without ":" is compared whole, and principals without a UFID are skipped.
				if (st.hasMoreElements() && !st.nextToken().equalsIgnoreCase(principal.getClass().getName()))
				{
					deleteUfids.add(principal);	
				}
			}
		}

		WTKeyedMap map = FederatableServerHelper.service.getUfids(deleteUfids);
        if (!map.isEmpty( ))
        {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();)
            {
                //map contains principal as key and Ufid as value
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)it.next();
                // Only principals that actually have a stored UFID are passed to deleteUfid.
                if (entry.getValue() != null)
                {
                    FederatableServerHelper.deleteUfid((WTPrincipal)entry.getKeyAsPersistable());
                }
            }
        }

        // The principals are refreshed before the name and flags change, so the save below starts
        // from the stored state.
        CollectionsServerHelper.manager.restore(collection);

        WTCollection temp = new WTHashSet();
        WTCollection nonPersistentPrincipals = new WTHashSet();

        for (Iterator it = collection.persistableIterator(); it.hasNext();)
        {
            // Mangle the name and mark the principal disabled
            WTPrincipal principal = (WTPrincipal)it.next();

            principal.setName(principal._mangleName());
            principal._setDisabled(true);
            principal.setRepairNeeded(false);
            // Non-persistent principals are changed in memory only and returned unsaved, while
            // persistent ones are saved. The returned set mixes both kinds.
            if (PersistenceHelper.isPersistent(principal))
            {
                temp.add(principal);
            }
            else
            {
                nonPersistentPrincipals.add(principal);
            }
        }

        // Each saved principal is restored again, so the caller gets the stored state after the
        // save.
        for (Iterator it = PersistenceHelper.manager.save(temp).persistableIterator(); it.hasNext();)
        {
	        Persistable p = PersistenceServerHelper.manager.restore((Persistable)it.next());
	        nonPersistentPrincipals.add(p);
		}

        return nonPersistentPrincipals;
    }

    
    /**
	 * This method is used to get the principals with their domains set.
	 * @param principals ObjectVector of WTPrincipal to have their domains looked for.
	 * @param permission the access permission required by the caller
	 * @exception WTException if the domain object cannot be retrieved.
	 *
	 */
    protected static Enumeration getDomainsForPrincipals(ObjectVector principals, AccessPermission permission)
        throws WTException
    {
    	if (principals == null)
    	{
    		return null;
    	}
   
        // When access is enforced, only the principals the caller holds the given permission on
        // are returned. Otherwise all resolved principals are returned. A null input yields null.
        return SessionServerHelper.manager.isAccessEnforced() ?
            AccessControlHelper.manager.filterObjects(_getDomainsForPrincipals(principals.getVector()), permission).elements() :
            _getDomainsForPrincipals(principals.getVector()).elements();
    }

    /**
	 * This method is used to get the principals with their domains set.
	 * @param principals Collection of WTPrincipal to have their domains looked for.
	 * @exception WTException if the domain object cannot be retrieved.
	 *
	 */
    private static ObjectVector _getDomainsForPrincipals(Collection<WTPrincipal> principals) throws WTException
    {
        if (principals == null)
        {
            return null;
        }
        
        long startTime = 0;
        long ufidSearchTime = 0;
    
        if (logger.isDebugEnabled())
        {
            startTime = System.currentTimeMillis();
        }
        ObjectVector domainedPrincipals = new ObjectVector();

		// Lookups and cache updates run with access enforcement off; the finally block restores
		// the entry state.
		boolean old = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
            int foundPrincCount = 0;		
			ArrayList nonDomainedPrincipals = new ArrayList(principals.size());

            if(logger.isDebugEnabled())
                logger.debug(" ===>_getDomainsForPrincipals: Total principals : " + principals.size());
                
			// Start by resolving which ones are already in the cache...
			for (Iterator it = principals.iterator(); it.hasNext();)
			{
				WTPrincipal p = (WTPrincipal) it.next();
				// A cache hit whose repairNeeded flag is set is treated like a miss and goes
				// through the lookup path instead.
				WTPrincipal realPrincipal = PrincipalCacheUtil.getPrincipal(p);
				
				// we filter any use of principals if repairNeeded is true. 
				if (realPrincipal != null && !realPrincipal.isRepairNeeded())
				{
					domainedPrincipals.addElement(realPrincipal);
                    foundPrincCount++;
				}

				//if nonfound, add to nonDomainedPrincipals so that
				//we can find the domains using lookups.
				else
	            {   
	                if(logger.isDebugEnabled())
	                logger.debug(" ===>_getDomainsForPrincipals: No match found in cache for principal");
	                if(OrganizationServicesHelper.ldapManager.isStoredInLDAP(p))
	                {
	                    if(logger.isDebugEnabled())
	                        logger.debug(" ===>_getDomainsForPrincipals: Principal is an external principal");
	                    if (p.isDisabled() && PersistenceHelper.isPersistent(p) )
	                    {
	                        if(logger.isDebugEnabled())
	                            logger.debug(" ===>_getDomainsForPrincipals: "+ p.getPersistInfo().getObjectIdentifier().getId() + " is a disabled external principal. So add it to domainedPrincipals list");
	                        domainedPrincipals.addElement(p);
	                    }
	                    else
	                    {
	                        nonDomainedPrincipals.add(p);
	                        if(logger.isDebugEnabled())
	                            logger.debug(" ===>_getDomainsForPrincipals: Adding principal to the list of nonDomainedPrincipals that needs to be inflated by UFID");
	                    }
	                }
	                else if (PersistenceHelper.isPersistent(p))
	                {
	                    if(logger.isDebugEnabled())
	                    {
	                        logger.debug(" ===>_getDomainsForPrincipals: "+ p.getPersistInfo().getObjectIdentifier().getId() + " is an internal principal. So add it back to the cache and the list of domainedPrincipals");
	                    }
	                    domainedPrincipals.addElement(p);
	                    // Populate the cache
	                    PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(p), p);
	                    foundPrincCount++;
	                }
	            }
			}
		
			// This early return is taken only when every principal was a usable cache hit or a
			// persistent internal principal. Disabled external principals are returned as they are
			// but are not counted, so they always force the lookup path below.
			if(foundPrincCount >= principals.size())
			{
		        if (logger.isDebugEnabled())
		            logger.debug("_getDomainsForPrincipals found all of " + foundPrincCount + " principals in cache");
		        return domainedPrincipals;
			}
			
	        if (logger.isDebugEnabled())
	            logger.debug("_getDomainsForPrincipals found " + foundPrincCount + " principals in cache");
				

	        if (logger.isDebugEnabled())
	            ufidSearchTime = System.currentTimeMillis();
	    
	        // Principals that have an object identifier get their DN and repository from their UFID.
			WTArrayList xprincipals = new WTArrayList();
			// Principals that already have an object identifier are resolved through their own
			// UFID. They are removed from nonDomainedPrincipals, so the list left behind holds
			// only principals without one.
			for (Iterator it = nonDomainedPrincipals.iterator(); it.hasNext();) 
			{
				WTPrincipal p = (WTPrincipal) it.next();
				if (PersistenceHelper.getObjectIdentifier(p) != null) 
				{
					xprincipals.add(p);
					it.remove();
				}
			}
			// The returned map holds only principals that have a UFID. Any others from xprincipals
			// are not added to the result here.
			WTKeyedHashMap newUfids = FederatableServerHelper.service.getUfids(xprincipals);
			
			for (Iterator it = newUfids.wtKeySet().persistableIterator(); it.hasNext();)
			{
				WTPrincipal p = (WTPrincipal) it.next();
				// The DN comes from the UFID's object id, and the repository is the JNDI adapter
				// for the UFID's domain.
				p.setDn(((Ufid)newUfids.get(p)).getObjectId());
				p.setRepository(DirContext.getJNDIAdapterForDomain(((Ufid)newUfids.get(p)).getDomain()));
				domainedPrincipals.addElement(p);
			}

			// Resolve the remaining external principals through the objects corresponding to their UFIDs.
			WTPrincipal[] dbPrincipals = (WTPrincipal[])nonDomainedPrincipals.toArray(new WTPrincipal[nonDomainedPrincipals.size()]);
			DirectoryKey[] dns = new DirectoryKey[dbPrincipals.length];
			Ufid[] equiValenceKey = new Ufid[dbPrincipals.length];
	
			for (int i = 0; i < dbPrincipals.length; i++) 
			{
				WTPrincipal p = dbPrincipals[i];
				String dn = null;
				String repo = null;
				
				// Build the UFID equivalent of the principal's DN and repository.
				 if ((dn = p.getDn()) != null && (repo = p.getRepository()) != null)
				{
					dns[i] = new DirectoryKey(dn, repo);
				    String dnStr = OrganizationServicesServerHelper.getLocalId(p);
					Repository r = OrganizationServicesServerHelper.getRepositoryForService(repo);
					equiValenceKey[i] = new Ufid(dnStr, r);
				}
			}

            // Query the UFIDs in pages of PRINCIPAL_QUERY_PAGE_SIZE
            int matchingPrincipalCount = 0;
            int foundUfidCount = 0;
            Vector ufids = new Vector(PRINCIPAL_QUERY_PAGE_SIZE);
			
            // Pages are numbered, not offset: fromIndex counts pages, and start is the page number
            // times the page size.
            for (int fromIndex = 0;
                fromIndex*PRINCIPAL_QUERY_PAGE_SIZE < equiValenceKey.length;
                fromIndex++)
            {
                int start = fromIndex*PRINCIPAL_QUERY_PAGE_SIZE;
                // The last page is partial only when the key count is not a multiple of the page
                // size. If the page size were 100, 250 keys give pages starting at 0, 100 and 200,
                // and the last page holds 250 % 100 = 50 keys. With 300 keys the condition is
                // never true, so all three pages hold 100.
                int count = PRINCIPAL_QUERY_PAGE_SIZE*(fromIndex+1) > equiValenceKey.length ?
                    equiValenceKey.length%PRINCIPAL_QUERY_PAGE_SIZE : PRINCIPAL_QUERY_PAGE_SIZE;

                ufids.clear();
                for (int i = start; i < start+count; i++)
                {
                    ufids.addElement(equiValenceKey[i]);
                }
        
                if (ufids.size( ) > 0)
                {                    
            		// The result is keyed by UFID. It should never hold more entries than UFIDs
            		// requested, and more is reported as a UfidException.
            		HashMap<Ufid, WTPrincipal> principalMap = (HashMap<Ufid, WTPrincipal>)FederatableServerHelper.service.findCorrespondingObjectSet(ufids);
            		// principal Map contains key=UFID, value=Principal
                    if (principalMap.size() > ufids.size())
                    {
                        //should never get here
                        throw new UfidException ("More Corresponding Objects then Number of UFIDs");
                    }
                    
            		Iterator<Ufid> ufidIter = ufids.iterator();
               		while (ufidIter.hasNext())
               		{
            			Ufid ufid = ufidIter.next();
	        			WTPrincipal princ = principalMap.get(ufid);
	        			
	        			// A matched principal whose repairNeeded flag is set is ignored. Its
	        			// original stays in dbPrincipals and gets a default domain below.
	        			if (princ != null && !princ.isRepairNeeded())
	        			{
	        				// success, now we can attempt to resolve the original request
	        				foundUfidCount++;
	        				// Only the current page's index range is scanned. Every UFID in ufids
	        				// came from this range, so a match can only be found there.
	        				for (int i = start; i < start+count; i++)
	        				{
	        					Ufid ufid2 = equiValenceKey[i];
	        					if (ufid2.equals(ufid))
	        					{
	        						WTPrincipal p = dbPrincipals[i];
	        						princ.setDn(dns[i].getDn());
	        						princ.setRepository(dns[i].getService());
	        						p.copyAttributes(princ);
		        					domainedPrincipals.addElement(princ);
		        					// The slot is nulled rather than removed so that dbPrincipals,
		        					// dns and equiValenceKey keep the same indices. The
		        					// default-domain loop below skips nulled slots, so a principal
		        					// resolved here is not added a second time.
		        					dbPrincipals[i] = null;  // I can't remove because it would mess up the array
		        					matchingPrincipalCount++;
	        						break;
	        					}
	        				}
	        			} 
               		}
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(
                    "_getDomainsForPrincipals processed " +
                    foundUfidCount + " UFID's matching " +
                    matchingPrincipalCount + " principals in " +
                    (System.currentTimeMillis() - ufidSearchTime) +
                    " msec");
            }

            // Set the default domain for all principals which do not have one 
            String defaultUserDomainName = "";

            // Look up the domain of each principal only when an exchange container exists.
            int tweakUserDomain = 0;
            // The per-principal domain lookup only runs when an exchange container exists.
            if (WTContainerHelper.service.getExchangeContainer() != null)
            {
                tweakUserDomain++;
            }
            int defaultedUserDomain = 0;

			for (int i=0; i<dbPrincipals.length; i++)
			{
                // for each principal that was not resolved above, set the default domain
                WTPrincipal prin = dbPrincipals[i];
                if(prin!=null)// dbPrincipals[i] will be null for found principals that is set into domainedPrincipals above.
                {
	                // A domain is only assigned when the principal has none or still sits in the
	                // global user domain. Any other domain already set is kept.
	                if (prin.getDomainRef() == null || prin.getDomainRef().equals(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN)) )
	                {
	                    // Work out which attribute has to be used to read domain info...
	                    String domainAttribute;
	                    if ( prin instanceof wt.org.WTUser )
	                        domainAttribute = "user.windchillDomain";
	                    else if ( prin instanceof wt.org.WTOrganization )
	                        domainAttribute = "org.windchillDomain";
	                    else
	                        domainAttribute = "group.windchillDomain";
	    
	                    // The directory mapping for the type-specific attribute picks the domain
	                    // name, and USER_DOMAIN is the fallback. An exchange-container lookup
	                    // below may then replace it.
	                    dbPrincipals[i].setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(DirContext.getMapping(dbPrincipals[i].getRepository(),
	                    		domainAttribute, AdministrativeDomainHelper.USER_DOMAIN)));
	                    
	                    AdminDomainRef domainRef = null;
	                    if (tweakUserDomain > 0)
	                    {
	                        domainRef = DirectoryHelperSvr.getDomainForPrincipal(dbPrincipals[i]);
	                    }

	                    // The domain from the exchange container lookup wins over the mapped one
	                    // whenever it is non-null and differs.
	                    if (domainRef != null && ((prin.getDomainRef() == null || !(prin.getDomainRef().equals(domainRef)))))
	                    {
	                        dbPrincipals[i].setDomainRef(domainRef);
	                    }
	                    defaultedUserDomain++;
	                }
	                // Put the principal into the vector
	    			domainedPrincipals.addElement(dbPrincipals[i]);
                }
			}
            if (logger.isDebugEnabled() && defaultedUserDomain > 0)
            {
                logger.debug(
                    "_getDomainsForPrincipals set default domains in " +
                    defaultedUserDomain + " principals");
            }
		}
		catch (WTException efe)
		{
            // WTExceptions are rethrown as they are; any other exception is wrapped.
            throw efe;
		}
        catch (Exception ex)
        {
            throw new WTException(ex);
        }
		finally
		{
			// make it go back to its entry state.
			SessionServerHelper.manager.setAccessEnforced(old);
		}

        if (logger.isDebugEnabled())
        {
            logger.debug(
                "_getDomainsForPrincipals processed " +
                domainedPrincipals.size() + " principals in " +
                (System.currentTimeMillis() - startTime) +
                " msec");
        }
		return domainedPrincipals;
    }
    
}
