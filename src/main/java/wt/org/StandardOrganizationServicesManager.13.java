package wt.org;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.OrganizationSync;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.preference.PreferenceHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.StandardUfidSrvService;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable {

  private static WTPrincipalCache principalCache;
  private static boolean STRUCTURAL_ORGS_ENABLED;
  private static final Logger logger;
  private static final RefreshSpec REMOVE_DELETE;

  /**
   Helper method to inflate a collection of WTPrincipalReference objects
   @param aCollection the wt.fc.collection.WTCollection to inflate
   @return HashSet a hashset of inflated WTPrincipal objects
   @exception WTException object re-instantiation failed
  */
  private HashSet<WTPrincipal> inflatedMembers(WTCollection aCollection) throws WTException {
    // numNotFound counts the references that were refreshed, not the principals the refresh
    // returned.
    int numFound = 0;
    int numNotFound = 0;
    HashSet aHash = new HashSet();
    WTCollection notFound = new WTHashSet();
    // Members are read with access enforcement off. The previous setting is restored in finally,
    // even when the refresh fails.
    boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      Iterator i = aCollection.iterator();
      while (i.hasNext()) {
        WTPrincipalReference anRef = (WTPrincipalReference)i.next();
        ObjectIdentifier anOID = anRef.getObjectId();
        WTPrincipal aPrincipal = PrincipalCacheUtil.getPrincipal(anOID);
        if (aPrincipal != null) {
          numFound++;
          aHash.add(aPrincipal);
          continue;
        }
        numNotFound++;
        notFound.add(anOID);
      }
      // All cache misses are refreshed in a single batch call rather than one at a time.
      CollectionsHelper.manager.refresh(notFound, REMOVE_DELETE);
      Iterator it = notFound.persistableIterator();
      while (it.hasNext()) {
        aHash.add((WTPrincipal)it.next());
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(ae);
    }
    if (logger.isDebugEnabled())
      logger.debug(">> inflatedMembers found " + numFound + " cached members, refreshed " + numNotFound + " non-cached members ");
    return aHash;
  }

  /**
   * When transitive, a group is replaced by its members, expanded under the same path set that
   * guards against cycles. When not transitive, it is added as itself.
   */
  private void addPrincipalsToHashSet(boolean transitive, HashSet parentCircuitHash, boolean lastLevel, HashSet aHashSet, WTPrincipal aMember)
    throws WTException
  {
    if (transitive && (aMember instanceof WTGroup)) {
      WTGroup aGroup = (WTGroup)aMember;
      // A group already in the path set is not expanded. It is removed afterwards so that another
      // branch may still expand it.
      if (parentCircuitHash.add(PersistenceHelper.getObjectIdentifier(aMember)))
        aHashSet.addAll(_members(aGroup, true, parentCircuitHash, lastLevel));
      parentCircuitHash.remove(PersistenceHelper.getObjectIdentifier(aMember));
    } else {
      aHashSet.add(aMember);
    }
  }

  private void _getGroupMembersFromLDAP(WTGroup group, boolean transitive, HashSet parentCircuitHash, HashSet circuitHash, String dn, String service, String domain)
    throws WTException
  {
    try
    {
      long count = 0L;
      // Members come back from LDAP as DN strings. With none, the method returns without touching
      // circuitHash.
      HashSet memberSet = OrganizationServicesHelper.ldapManager.queryGroupMembersFromLDAP(group);
      String[] members = (String[])(String[])memberSet.toArray(new String[memberSet.size()]);
      if ((members == null) || (members.length <= 0))
        return;
      if (transitive) {
        // The path set is seeded with this group's DN. A set created here is local to this call.
        if (parentCircuitHash == null) {
          parentCircuitHash = new HashSet(25);
          parentCircuitHash.add(group.getDn());
        }else if (parentCircuitHash.isEmpty()) {
          parentCircuitHash.add(group.getDn());
        }
      }
      for (int i = 0; i < members.length; i++) {
        WTPrincipal aMember = null;
        String memberDN = members[i];
        String jndiService = OrganizationServicesHelper.ldapManager.getServiceForDn(memberDN);
        boolean foundInCache = false;
        // A member whose DN maps to no configured service is skipped.
        if (jndiService != null)
        {
          aMember = PrincipalCacheUtil.getPrincipal(new DirectoryKey(memberDN, jndiService));
          if (aMember != null) {
            count += 1L;
            foundInCache = true;
            logger.debug(" Found Member Principal " + aMember.getName() + " in cache");
          }
          if(aMember == null)
          {
        	   aMember = _readPrincipal(memberDN, jndiService);
          }
          // Disabled members, members needing repair, and members that cannot be read are left
          // out.
          if ((aMember == null) || (aMember.isDisabled()) || (aMember.isRepairNeeded()))
            continue;
          if (logger.isDebugEnabled()) {
            logger.debug("Member Principal: " + aMember.getName());
          }
          if (transitive && (aMember instanceof WTGroup)) {
            if (parentCircuitHash.add(aMember.getPrincipalIdentifier())) {
              circuitHash.addAll(_members((WTGroup)aMember, true, parentCircuitHash, false));
            }
            parentCircuitHash.remove(aMember.getPrincipalIdentifier());
          }else if(!foundInCache)
          {
             // A member read from the directory is made persistable and cached by OID, so the next
             // lookup is a cache hit.
             if(!PersistenceHelper.isPersistent(aMember))
             {
            	 aMember = _getPersistable(aMember, true, true);
             }
             if(aMember != null)
             {
            	 circuitHash.add(aMember);
            	 logger.debug(" Caching Member Principal " + aMember.getName());
            	 PrincipalCacheUtil.cachePrincipal((ObjectIdentifier)aMember.getPersistInfo().getObjectIdentifier(), aMember);
             }
          }
          else
          {
        	  circuitHash.add(aMember);
          }
        }
      }
      logger.debug(" Number of Members found in Cache " + count);
    } catch (Exception e) {
      throw new WTException(e);
    }
  }

  /**
   Helper method to find a WTOrganization's User accounts.

   @param aWTOrganization A WTOrganization.
   @return HashSet of WTUsers.
   @exception WTException, directory service lookup failed.
 */
  private HashSet<WTPrincipal> _findOrganizationUsers(WTOrganization aWTOrganization) throws WTException {
    // Users whose organizationName equals the organization's name are searched in all directory
    // contexts.
    WTPrincipal[] users = _queryPrincipals(WTUser.class, "organizationName", aWTOrganization.getName(), OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null), false);
    HashSet aHashSet = new HashSet(users.length);
    for (int i = 0; i < users.length; i++) {
      aHashSet.add(users[i]);
    }

    if (!STRUCTURAL_ORGS_ENABLED) {
      return aHashSet;
    }

    String[] supportingDomains = aWTOrganization.getRegisteredSupportingServices();
    if ((supportingDomains == null) || (supportingDomains.length <= 0)) {
      return aHashSet;
    }

    // With structural organizations enabled, every user in each registered supporting service is
    // also a member.
    users = _queryPrincipals(WTUser.class, "name", "*", OrganizationServicesHelper.ldapManager.getDirectoryContextProvider(supportingDomains), false);
    for (int i = 0; i < users.length; i++) {
      aHashSet.add(users[i]);
    }

    return aHashSet;
  }

  /**
   * Return a Map containing the immediate parents.
   *
   * @param principal Principal for which immediate parents are needed.
   * @param service DN of the supplied principal, if any.
   * @param processCache The cache of WTPrincipalRefs in progress.
   * @param referenceCache The cache of WTPrincipalRefs in progress.
   * @param isTransitive boolean value.
   * @return Map the immediate parents.
   * @exception WTException, repository unavailable.
   */
  private Map _immediateParentGroups(WTPrincipal principal, String service, HashMap processCache, HashMap referenceCache, boolean isTransitive)
    throws WTException
  {
    if(principal.isDisabled())
        return Collections.EMPTY_MAP;
    
    // Internal principals skip the DN check, so service may stay null for them.
    if(!principal.isInternal())
   {
    // Tell the world we want the parents of this object...
    if (service == null) {
      service = principal.getDn();
    }
    if (service == null) {
      if (logger.isDebugEnabled())
        logger.debug(principal.getClass().getName() + ' ' + principal.getName() + " has no DN");
      return Collections.EMPTY_MAP;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("get immediate parents of '" + service + "'");
    }
    }
    HashMap parentReferences =  new HashMap(32);
    
    //add the organization as parent
    if(principal instanceof WTUser)
    {
    	WTOrganization org = (WTOrganization)getOrganization(principal);
    	if(org != null)
    	{
    		WTPrincipalReference parentRef = WTPrincipalReference.newWTPrincipalReference(org);
    		parentReferences.put(PersistenceHelper.getObjectIdentifier(org), parentRef);
    	}
    	else
    	{
    		org = WTContainerServerHelper.service.getOrganization(principal);
    		if(org != null)
    		{
    			//check if domain change required
    			Boolean isChangeDomain = (Boolean)PreferenceHelper.service.getValue("CHANGE_DOMAIN", "Windchill");
    			if(isChangeDomain ==  null) 
    				isChangeDomain = true;
    			if(isChangeDomain)
    			{
    				changeDomain(principal);
    		    }
    	    	WTPrincipalReference parentRef = WTPrincipalReference.newWTPrincipalReference(org);
    			parentReferences.put(PersistenceHelper.getObjectIdentifier(org), parentRef);
    		}
    	}
    }
    
    
    try {
      if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
        StandardUfidSrvService idService = (StandardUfidSrvService) wt.ufid.FederatableServerHelper.service;
  
        // get all of the repositories (domains) configured for WT
        String[] repos = OrganizationServicesHelper.ldapManager.getAllServices();
  
        // for each one, query LDAP for the parent groups
        for (int i = 0; i < repos.length; i++) {
          String[] parentDNs = null;
          // Only repositories listed as filtered adapters for groups are asked for parent groups.
          if (Collections.list(DirContext.getFilteredJNDIAdapterNamesForGroups()).contains(repos[i])) {
            parentDNs = OrganizationServicesHelper.ldapManager.queryParentsFromLdap(repos[i], service);
          }
          if (parentDNs != null) {
            int numParents = parentDNs.length;
            Vector objectIdentifiers = new Vector();
            Repository rep = FederatableServerHelper.getRepository(DirContext.getDomain(repos[i]));
            // build a collection of Ufids for the parents not yet cached
            for (int j = 0; j < numParents; j++) {
              String parentDN = parentDNs[j];
              if (parentDN != null) {
            	  DirectoryKey key =new DirectoryKey(parentDN, repos[i]);
                // Each parent DN is resolved from the reference cache first, then from the
                // principal cache by directory key. Only the DNs found in neither are queried by
                // Ufid.
                WTPrincipalReference ref = (WTPrincipalReference)referenceCache.get(key);
                if (ref != null)
                  parentReferences.put(ref.getKey(), ref);
                else
                {
                  ObjectIdentifier oid = principalCache.getCachedOIDByDirKey(key);
                  if (oid != null) {
                    WTPrincipal parent = PrincipalCacheUtil.getPrincipal(key);
                    WTPrincipalReference parentRef;
                    if(parent != null)
                    {
                    	parentRef = WTPrincipalReference.newWTPrincipalReference(parent);
                    }
                    else
                    {
                    	parentRef = WTPrincipalReference.newWTPrincipalReference(oid);
                    }
                    parentReferences.put(oid, parentRef);
                    referenceCache.put(key, parentRef);
                  } else {
                    objectIdentifiers.add(new Ufid(OrganizationServicesServerHelper.normalizeDn(parentDN), rep));
                  }
                }
              }
            }
            // use the Ufids to find the parent principals
            if (!objectIdentifiers.isEmpty())
            {
              // break into batches of 50
              for (int k = 0; k <= objectIdentifiers.size() / 50; k++) {
                int maxIndex = (k + 1) * 50;
                if (maxIndex > objectIdentifiers.size()) {
                  maxIndex = objectIdentifiers.size();
                }
                Vector objectIdentifiers2 = new Vector(objectIdentifiers.subList(k * 50, maxIndex));
                Map objs = idService.findCorrespondingObjectSet(objectIdentifiers2);
                for (int l = 0; l < objectIdentifiers2.size(); l++) {
                  Ufid ufid2 = (Ufid)objectIdentifiers2.elementAt(l);
                  WTPrincipal parentRef2 = (WTPrincipal)objs.get(ufid2);
                  if (parentRef2 == null) {
                    // An unresolved Ufid whose object id contains, after its first character, the
                    // lower-cased class name of a concrete persistable team-managed type or of
                    // ContainerTeam is treated as a team. It is not looked up by DN and is then
                    // skipped.
                    boolean possibleTeam = false;
                    String objectId = ufid2.getObjectId();

                    ClassInfo classinfoRoot = WTIntrospector.getClassInfo(ContainerTeamManaged.class);
                    ClassInfo[] list = classinfoRoot.getDescendentInfos();
                    for (int i3 = 0; i3 < list.length; i3++) {
                      ClassInfo thisClassinfo = list[i3];
                      if ((!thisClassinfo.isConcrete()) || (!thisClassinfo.isPersistable()) || 
                        (objectId.lastIndexOf(thisClassinfo.getClassname().toLowerCase()) <= 0)) continue;
                      possibleTeam = true;
                      break;
                    }

                    if (!possibleTeam)
                    {
                      if (objectId.lastIndexOf(ContainerTeam.class.getName().toLowerCase()) > 0) {
                        possibleTeam = true;
                      }
                    }
                    // team entries are not looked up as principals by DN
                    if (!possibleTeam)
                    {
                      parentRef2 = getPrincipalByDN(ufid2.getObjectId());
                    }
                  }
                  if (parentRef2 == null) {
                    continue;
                  }
                  // The DN and repository are set on the found parent. Its reference is cached by
                  // directory key so that later lookups in the same operation skip the Ufid query.
                  parentRef2.setDn(ufid2.getObjectId(), false);
                  parentRef2.setRepository(repos[i], false);
                  WTPrincipalReference parentRef;
                  parentRef = WTPrincipalReference.newWTPrincipalReference(parentRef2);
                  (parentRef).initialize(ufid2.getObjectId(), repos[i]);
                  parentReferences.put(PersistenceHelper.getObjectIdentifier(parentRef2), parentRef);
                  referenceCache.put(new DirectoryKey(ufid2.getObjectId(), repos[i]), parentRef);
                }
              }
            }
          }
        }
      }
      // Directory parents found above are merged with the parents from membership links.
      return _getParentsFromMembershipLink(principal, processCache, parentReferences, isTransitive);
    } catch (Exception e) {
      // A WTException is rethrown unchanged. Any other exception is wrapped.
      if ((e instanceof WTException)) {
        throw ((WTException)e);
      }
      throw new WTException(e);
    }
  }
  
	/**
	 * Helper method to synchronize the user's organization, run as administrator,
	 * when the user is in the unaffiliated or user domain.
	 * @param principal the user to synchronize
	 * @throws WTException if the synchronization fails
	 */
	private void changeDomain(WTPrincipal principal) throws WTException {
		boolean changeDomain = false;
		AdministrativeDomain domain = DomainAdministeredHelper.getAdminDomain(principal);
		// Users are synchronized only when their domain, or that domain's parent, is the
		// unaffiliated or user domain. The names are compared without case.
		if(domain.getName().equalsIgnoreCase(AdministrativeDomainHelper.UNAFFILIATED_DOMAIN) || domain.getName().equalsIgnoreCase(AdministrativeDomainHelper.USER_DOMAIN))
		{
			changeDomain = true;
		}
		else if(domain.getDomainRef().getName().equalsIgnoreCase(AdministrativeDomainHelper.USER_DOMAIN))
		{
			changeDomain = true;
		}
		
		if(changeDomain)
		{
			WTPrincipal currPrincipal = SessionHelper.getPrincipal();
			// The session runs as administrator for the sync. The original principal is restored
			// by name in finally, even on failure.
			if(!currPrincipal.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME))
			{
				SessionHelper.manager.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
			}
			try{
				OrganizationSync.syncUser(principal.getName());
			}
			catch(Exception e)
			{
				throw new WTException(e);
			}
			finally 
	    	{
				SessionHelper.manager.setPrincipal(currPrincipal.getName());
			}
		}	
	}

  /**
   * Return a Map containing the recursive parent groups of the supplied participant.
   *
   * @param participant WTGroup or WTUser; this is the child
   * @param participantService DN in the directory service for which parents are needed.
   * @param participantDomain domain name of the directory service containing participant, if any.
   * @param parentCircuitHash cyclic membership cache.
   * @param processCache The cache of WTPrincipals in progress.
   * @param referenceCache The cache of WTPrincipalReferences in progress.
   * @param isTransitive boolean whether to find recursive parents.
   * @return Map the parent groups.
   * @exception WTException, parent lookup failed.
   */
  private Map _parentGroups(WTPrincipal participant, String participantService, String participantDomain, HashSet parentCircuitHash, HashMap processCache, HashMap referenceCache, boolean isTransitive)
    throws WTException
  {
    DirectoryKey participantReference = null;
    ObjectIdentifier participantOID = null;
    if(participant.isDisabled())
    return Collections.EMPTY_MAP;
    
    // A persistent principal is answered from the cache by OID when possible. The cached map is
    // returned as is.
    if (PersistenceHelper.isPersistent(participant))
    {
      if (!isTransitive) {
        Map immediateParentGroups = PrincipalCacheUtil.getImmediateParentGroups(PersistenceHelper.getObjectIdentifier(participant));
        if (immediateParentGroups != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(participant.getName() + " has " + immediateParentGroups.size() + " cached immediate parents");
          }
          return immediateParentGroups;
        }
      }
      else {
        Map parentGroups = PrincipalCacheUtil.getParentGroups(PersistenceHelper.getObjectIdentifier(participant));
        if (parentGroups != null) {
          if (logger.isDebugEnabled()) {
            logger.debug(participant.getName() + " has " + parentGroups.size() + " cached parents");
          }
          return parentGroups;
        }
      }

      // The OID is kept only for persistent groups. Orphan and single-parent caching therefore
      // never applies to users or non-persistent principals.
      if ((participant instanceof WTGroup)) {
        participantOID = PersistenceHelper.getObjectIdentifier(participant);
      }
    }

    Map parentReferences = null;
    Map immediateParentReferences = null;

    boolean orphan = false;
    if ((participantOID != null) && (principalCache.isOrphanGroup(participantOID))) {
      parentReferences = Collections.EMPTY_MAP;
      immediateParentReferences = Collections.EMPTY_MAP;
      orphan = true;
    }

    if (!orphan)
    {
      parentReferences = new HashMap(32);
      immediateParentReferences = new HashMap(32);

      if (participantOID != null)
      {
        WTPrincipalReference ref = null;
        ObjectIdentifier singleParent = principalCache.hasOneParent(participantOID);
        if (singleParent != null)
        {
          // follow the chain of single parents from the cache
          while (true)
          {
            ref = WTPrincipalReference.newWTPrincipalReference(singleParent);

            parentReferences.put(singleParent, ref);

            if (immediateParentReferences.size() < 1) {
              immediateParentReferences.put(singleParent, ref);
            }

            if (principalCache.isOrphanGroup(singleParent)) {
              orphan = true;
              break;
            }
            singleParent = principalCache.hasOneParent(singleParent);
            if (singleParent == null) {
              break;
            }
          }

          // If the chain ended on a group that is not an orphan, the rest is resolved by
          // recursion. The orphan flag is then set only to skip the directory lookup below; it
          // does not mark this group as an orphan.
          if (!orphan) {
            parentReferences.putAll(_parentGroups(ref.getPrincipal(), null, null, parentCircuitHash, processCache, referenceCache, true));
            orphan = true;
          }
        }
      }

      if (!orphan)
      {
        if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(participant)) {
          if ((participantService == null) || (participantDomain == null)) {
            participantService = participant.getDn(false);
            participantDomain = participant.getRepository();
          }
          // When no DN is known, it is taken from the principal's Ufid and stored on the
          // principal. With still no DN there are no parents to find.
          if (participantService == null) {
            Ufid ufid = FederatableServerHelper.service.getUfid(participant);
            if (ufid != null) {
              String domain = ufid.getDomain();
              participantService = ufid.getObjectId();
              try {
                participantDomain = DirContext.getJNDIAdapterForDomain(domain);
              } catch (Exception e) {
                if ((e instanceof WTException)) {
                  throw ((WTException)e);
                }
                throw new WTException(e);
              }
              participant.setDn(participantService);
              participant.setRepository(participantDomain);
            }
            if (participantService == null) {
              if (logger.isDebugEnabled()) {
                logger.debug(participant.getName() + " has no DN");
              }
              return Collections.EMPTY_MAP;
            }
          }
          if (participantDomain == null) {
            participantDomain = OrganizationServicesHelper.ldapManager.getServiceForDn(participantService);
            participant.setRepository(participantDomain);
          }
          if (logger.isDebugEnabled()) {
            logger.debug("get parent groups of '" + participantService + "'");
          }
          participantReference = new DirectoryKey(participantService, participantDomain);
          // A principal that is not persistent can only be found in the cache by its DN and
          // repository.
          if (!PersistenceHelper.isPersistent(participant)) {
            if (!isTransitive) {
              Map immediateParentGroups = PrincipalCacheUtil.getImmediateParentGroups(participantReference);
              if (immediateParentGroups != null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("'" + participantService + "' has " + immediateParentGroups.size() + " cached immediate parents");
                }
                return immediateParentGroups;
              }
            }
            else {
              Map parentGroups = PrincipalCacheUtil.getParentGroups(participantReference);
              if (parentGroups != null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("'" + participantService + "' has " + parentGroups.size() + " cached parents");
                }
                return parentGroups;
              }
            }
          }
        }

		// The caches are created here so that every recursive call shares the same pair.
		if(referenceCache == null)
		{
		  referenceCache = new HashMap(64);
		}
		if(processCache == null)
		{
		  processCache = new HashMap(64);
		}
		immediateParentReferences = _immediateParentGroups(participant, participantService, processCache, referenceCache, isTransitive);

        Iterator parentReferenceIter = immediateParentReferences.values().iterator();

        // A persistent group with no immediate parents is recorded as an orphan, so later calls
        // return empty without a lookup.
        if ((!parentReferenceIter.hasNext()) && (participantOID != null)) {
          principalCache.addOrphanGroup(participantOID);
          parentReferences = Collections.EMPTY_MAP;
        }

        while (parentReferenceIter.hasNext())
        {
          WTPrincipalReference parentRef = (WTPrincipalReference)parentReferenceIter.next();

          ObjectIdentifier parentOID = (ObjectIdentifier)parentRef.getKey();
          // Exactly one immediate parent makes the group a single-parent link in the cache.
          if ((immediateParentReferences.size() == 1) && (participantOID != null)) {
            principalCache.addOneParentGroup(participantOID, parentOID);
          }
          ObjectIdentifier nextParent;
          if (principalCache.isOrphanGroup(parentOID)) {
            parentRef.deflate();
            parentReferences.put(parentOID, parentRef);

          }
          else
          {
            nextParent = principalCache.hasOneParent(parentOID);
            if (nextParent != null) {
              parentRef.deflate();
              parentReferences.put(parentOID, parentRef);
              ObjectIdentifier lastParent = nextParent;
              while (true) {
                // The whole single-parent chain goes into the result. parentRef ends on the
                // reference for lastParent, which the recursion below then starts from.
                parentRef = WTPrincipalReference.newWTPrincipalReference(nextParent);
                parentReferences.put(nextParent, parentRef);
                nextParent = principalCache.hasOneParent(nextParent);
                if (nextParent == null)
                  break;
                lastParent = nextParent;
              }

              // continue from the last group of the single-parent chain
              parentOID = lastParent;
              if (!principalCache.isOrphanGroup(parentOID))
              {
                if (parentCircuitHash == null) {
                  parentCircuitHash = new HashSet(25);
                }

                // The circuit set holds the groups on the current recursion path, not every group
                // visited. A group already on the path is a cycle and is not expanded again. It is
                // removed after its recursion so that another branch can still reach it.
                if (parentCircuitHash.add(parentOID)) {
                  ObjectReference oRef = ObjectReference.newObjectReference(parentRef);
                  parentReferences.put(parentOID, parentRef);
                  WTGroup aGroup = (WTGroup)oRef.getObject();
                  // Recursion is always transitive, even when the caller asked only for immediate
                  // parents. This way the full ancestry of each parent is computed and cached.
                  parentReferences.putAll(_parentGroups(aGroup, aGroup.getDn(), aGroup.getRepository(), parentCircuitHash, processCache, referenceCache, true));
                  // The reference is deflated only after the recursion has used the inflated
                  // group.
                  parentRef.deflate();
                  parentCircuitHash.remove(parentOID);
                } 
               
              }

            }
            else
            {
              if (parentCircuitHash == null) {
                parentCircuitHash = new HashSet(25);
              }

              if (parentCircuitHash.add(parentOID)) {
                ObjectReference oRef = ObjectReference.newObjectReference(parentRef);
                parentReferences.put(parentOID, parentRef);
                WTGroup aGroup = (WTGroup)oRef.getObject();
                parentReferences.putAll(_parentGroups(aGroup, aGroup.getDn(), aGroup.getRepository(), parentCircuitHash, processCache, referenceCache, true));
                parentRef.deflate();
                parentCircuitHash.remove(parentOID);
              } 
            }
          }
        }
      }
    }

    // Caching is skipped only for a persistent group with at most one parent whose directory key
    // is not cached. Its orphan or single-parent entry already stands in for it. Every other
    // participant gets its full and immediate parent maps written to the principal cache.
    if ((participantOID != null) && (parentReferences.size() <= 1) && ((participantReference == null) || (principalCache.getCachedOIDByDirKey(participantReference) == null)))
    {

    }
    else
    {		
    	if(PrincipalCacheUtil.getPrincipal(participant) == null)
    	{
            if((!PersistenceHelper.isPersistent(participant)) && (_readPrincipal(participantService, participantDomain) == null))
            {
            	participant = _getPersistable(participant, true, true);
            }
            if(participant != null)
            {
            	PrincipalCacheUtil.cachePrincipalAndAllParentGroups(participant, parentReferences, immediateParentReferences);
            }    	        
    	}
    	else
    	{
    		PrincipalCacheUtil.cacheParentAndImmediateParentGroupMap(participant, parentReferences, immediateParentReferences);
    	}  		
    }
    
    Map returnMap;
    // Immediate parents are returned for a non-transitive call, the full ancestry for a transitive
    // one.
    if (!isTransitive) {
      returnMap = immediateParentReferences;
      if (returnMap != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + participantService + "' has " + returnMap.size() + " cached immediate parents");
        }
      }
    } else {
      returnMap = parentReferences;
      if (returnMap != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + participantService + "' has " + returnMap.size() + " cached parents");
        }
      }

    }

    return returnMap;
  }

  private void _checkCreatePrincipal(WTPrincipal aPrincipal) throws WTException
  {
    // A directory-stored principal must have a DN unless it is disabled. Disabled ones are
    // accepted without one.
    if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(aPrincipal)) && 
      (aPrincipal.getDn() == null) && (!aPrincipal.isDisabled())) {
      throw new OrganizationServicesException(null, "wt.org.orgResource", "8", new Object[] { aPrincipal.getName() });
    }
  }

  private void _initializeContainerRefIfUnset(WTPrincipal thePrincipal)
    throws WTException
  {
    if (WTGroup.class.isAssignableFrom(thePrincipal.getClass())) {
      WTGroup group = (WTGroup)thePrincipal;
      if (group.getContainerReference() == null) {
        AdministrativeDomain domain = null;
        AdminDomainRef aRef = group.getDomainRef();

        // A group with no domain keeps its container reference unset.
        if (aRef == null) {
          return;
        }
        // The domain is read with access enforcement off. The previous setting is restored in
        // finally.
        boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
        try {
          domain = (AdministrativeDomain)aRef.getObject();
          group.setContainerReference(domain.getContainerReference());
        } catch (WTPropertyVetoException e) {
          throw new WTException(e);
        } finally {
          SessionServerHelper.manager.setAccessEnforced(ae);
        }
      }
    }
  }
}
