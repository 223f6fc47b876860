package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.pds.PersistenceCloner;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 *  Default implementation of the {@link OrganizationServicesManager} interface.
 */
public class StandardOrganizationServicesManager extends StandardManager
   implements OrganizationServicesManager, Serializable
{
   private static final boolean DEBUG;
   private static final DebugWriter LOG;
   private static final Logger     logger;

   /**
    * Copies a principal or infrastructure node, together with everything beneath it,
    * to a new directory location and removes the original directory entry.
    **/
   private Object _moveBranch(final Object branch, String backupName,
		   					String backupDn) throws WTException {

	   Object copy = null;
		String dn = null;
		String repository = null;
		String backupSvrName = null;
		String name = null;
		WTOrganizationIdentifier organizationIdentifier = null;
		WTPrincipal principal = null;
		HashSet memberSet = null;

	   try {

		   if(branch instanceof WTPrincipal)  {
			   principal = (WTPrincipal) branch;
			   dn = principal.getDn();
			   repository = principal.getRepository();

			   // A non-persistent principal is replaced by the persisted one with the same DN, so
			   // fixUfid and the cache updates work on the stored object.
			   if (!PersistenceHelper.isPersistent(principal)) {
				   principal = getPrincipalByDN(dn);
			   }

			   if (principal instanceof WTGroup) {
				   if (principal instanceof WTOrganization) {
					   organizationIdentifier = ((WTOrganization)principal)
							   .getOrganizationIdentifier();
				   } else {
					   // Members of a plain group are read before the move, because they are added
					   // to the new entry separately below. An organization's members are not
					   // copied here.
					   memberSet = _members((WTGroup)principal, false,
							   (HashSet<WTPrincipal>)null, false);
				   }

			   }

			   backupSvrName = OrganizationServicesHelper.ldapManager
					   .getServiceForDn(backupDn);
			   // The principal points at the backup location only long enough to create the new
			   // entry. The original DN, repository and name are restored further down, before the
			   // original entry is deleted.
			   principal.setDn(backupDn);
			   principal.setRepository(backupSvrName);
			   // The organization identifier is cleared before the backup entry is created. It is
			   // written to the backup entry only after the original entry has been deleted, so
			   // the two entries never hold it at the same time.
			   if (organizationIdentifier != null) {
				   ((WTOrganization)principal)
				   .setOrganizationIdentifier(null);
			   }

			   name = principal.getName();
			   // backupName, when given, applies only while the entry is created, and the old name
			   // is put back straight away. The DN returned by _createNewDirectoryEntry replaces
			   // backupDn for every later step, including the child DNs.
			   if (backupName != null) {
				   principal.setName(backupName);
				   backupDn = _createNewDirectoryEntry(principal);
				   principal.setName(name);
			   } else {
				   backupDn = _createNewDirectoryEntry(principal);
			   }

			   if (organizationIdentifier != null) {
				   ((WTOrganization)principal)
				   .setOrganizationIdentifier(
						   organizationIdentifier);
			   }

			   // update Ufid to point to the new directory entry
			   principal = fixUfid(backupDn, principal, dn);

			   // Members are re-added only for non-organization groups that have at least one
			   // member. Each value has the form "<uniqueMember mapping>=<member DN>".
			   if ( memberSet != null && memberSet.size() > 0) {
				   Transaction trx = new Transaction();
				   try {
					   String memberMapping = DirContext.getMapping(
							   backupSvrName, "group.uniqueMember");
					   trx.start();
					   String member = null;
					   List<String> list = new ArrayList<String>();
					   for ( WTPrincipal user : (HashSet<WTPrincipal>) memberSet ) {
						   member = user.getDn();
						   list.add(memberMapping + "=" + member);
					   }
					   String[] members = list.toArray(new String[list.size()]);
					   OrganizationServicesHelper.ldapManager
							   .updatePrincipalFromLdap(backupSvrName, backupDn, "add",
									   members);

					   final String backupDnSnapshot = backupDn;
					   final HashSet moveMemberSet = memberSet;
					   final String origDn = dn;
					   final String origRepository = repository;
					   // On rollback the members are added back to the original DN in the original
					   // repository, with access enforcement off. A failure there is only logged,
					   // and only when debugging is on.
					   OrganizationServicesHelper.push(new TransactionListener() {
						public void notifyCommit() {
						}

						public void notifyRollback() {
							if (DEBUG) {
							   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
								   LOG.report(
									 "Handling rollback of principal member updation for dn: "
										 + backupDnSnapshot);
							   }
							}
							boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
						      try
						      {
						         String memberMapping = DirContext.getMapping( origRepository, "group.uniqueMember" );

						         List<String> list = new ArrayList<String>();
						         for (Iterator movedMemberIterator = moveMemberSet.iterator(); movedMemberIterator.hasNext();) {
						        	 WTPrincipal user = (WTPrincipal) movedMemberIterator.next();
						        	 list.add(memberMapping + '=' + user.getDn());
						         }
						         String[] members = list.toArray(new String[list.size()]);
						         OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(origRepository, origDn, "add", members);
						      }
						      catch (Exception e3)
						      {
						         if (DEBUG) {
						            if (DebugProperties.isReport(DirectoryHelperSvr.class))
						            {
						               LOG.report("Unable rollback of principal member updation for dn: " + backupDnSnapshot);
						            }
						            if (DebugProperties.isException(DirectoryHelperSvr.class))
						            {
						               LOG.exception(e3, true);
						            }
						         }
						      }
						      finally
						      {
						         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
						      }
						}

					});
					   // Clearing trx after commit keeps the finally block from rolling back a
					   // committed transaction. trx1 and trx2 below follow the same rule.
					   trx.commit();
					   trx = null;
				   } catch(Exception wt) {
					   if(wt instanceof WTException)
						   throw (WTException)wt;
					   else throw new WTException(wt);
				   } finally {
					   if(trx !=null)
						   trx.rollback();
				   }
			   }

			   // The copy is cloned before the original DN, repository and name are restored
			   // below.
			   Object oldObj = new PersistenceCloner(principal).getClone();
			   copy = principal.cloneNonPersistableLDAP(principal, (WTPrincipal)oldObj);

		   } else {
			   // A node has no members and no identifier, so a new node is simply created at
			   // backupDn and returned as the copy.
			   DirectoryInfrastructureNode oldNode = (DirectoryInfrastructureNode)branch;
			   dn = oldNode.getDistinguishedName();
			   repository = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);

			   DirectoryInfrastructureNode newNode =
					   new DirectoryInfrastructureNode(backupDn);
			   createNode(newNode);
			   copy = newNode;
		   }

		   // The original values are restored so the deletion below targets the original entry.
		   if (principal != null) {
			   principal.setDn(dn);
			   principal.setRepository(repository);
			   principal.setName(name);
		   }

		   final WTPrincipal finalPrincipal = principal;
		   if (logger.isDebugEnabled()) {
			   logger.debug("copied " + branch.getClass().getName() + " '"
					   + dn + "' to '" + backupDn + "'");
		   }

		   /**
		    * If the branch parameter is WTOrganization or node, then use the original
		    * DN (dn) to retrieve all the users, groups and nodes under that org or node
		    * and move them beneath the backup DN
		    */
		   if (branch instanceof WTOrganization || branch instanceof DirectoryInfrastructureNode) {
			   /**
			    * We have moved the org/node to the new backup location. Time to move
			    * all the users, groups, node underneath that org/node one by one
			    */
			   String[] repositories = { repository };
			   // Only direct children are searched. Each child is moved by a recursive call, which
			   // in turn moves its own subtree. Users are moved first, then groups and
			   // organizations, then infrastructure nodes.
			   String[] searchScopes = { "onelevel" };
			   DirectoryContextProvider contextProvider = newDirectoryContextProvider(repositories, searchScopes);

			   contextProvider.setCreationBase(repository, dn);
			   contextProvider.setSearchBase(repository, dn);


			   //Move the users //
			   Enumeration usersEnum = findLikeUsers("name", "*", contextProvider);
			   int count = 0;
			   while (usersEnum.hasMoreElements()) {
				   WTPrincipal thisUser = (WTPrincipal)usersEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisUser.getDn());
				   // The child keeps its RDN and is re-parented under the entry that was actually
				   // created. For example, "uid=u1,o=A,dc=x" moved under backupDn "o=A-bak,dc=x"
				   // becomes "uid=u1,o=A-bak,dc=x".
				   _moveBranch(thisUser, null, FederationUtilities.escapeDn(cn) + ','
						   + backupDn);
				   count++;
			   }
			   if (logger.isDebugEnabled()) {
				   if ( count > 0 )
					   logger.debug("moved " + count + " users beneath " +  backupDn);
			   }

			   // Move the groups //
			   Enumeration groupsEnum = findLikeGroups("*", contextProvider);
			   int count_groups = 0;
			   int count_orgs = 0;
			   while (groupsEnum.hasMoreElements()) {
				   WTPrincipal thisGroup = (WTPrincipal)groupsEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisGroup.getDn());
				   _moveBranch(thisGroup, null, FederationUtilities.escapeDn(cn) + ','
						   + backupDn);
				   if(thisGroup instanceof WTOrganization)
					   count_orgs++;
				   else count_groups++;
			   }

			   if (logger.isDebugEnabled()) {
				   if ( count_groups > 0 )
					   logger.debug("moved " + count_groups + " groups beneath " +  backupDn);
				   if ( count_orgs > 0 )
					   logger.debug("moved " + count_orgs + " organizations beneath " +  backupDn);
			   }


			   // Move node infrastructure //
			   Enumeration nodesEnum = findLikeNodes("*", contextProvider);
			   count = 0;
			   while (nodesEnum.hasMoreElements()) {
				   DirectoryInfrastructureNode thisNode = (DirectoryInfrastructureNode)nodesEnum.nextElement();
				   String cn = OrganizationServicesHelper.getRdnFromDn(thisNode.getDistinguishedName());
				   _moveBranch(thisNode, null,
						   FederationUtilities.escapeDn(cn) + ',' + backupDn);
				   count++;
			   }
			   if (logger.isDebugEnabled()) {
				   if ( count > 0 )
					   logger.debug("moved " + count + " infrastructure nodes beneath " +  backupDn);
			   }

		   }

		   final String origDn = dn;
		   final String origRepository = repository;

		   // remove the original directory entry
		   Transaction trx1 = new Transaction();
		   // The original entry is deleted only after every child has been moved. Each recursive
		   // call deletes its own original entry, so the org or node has no subordinates left by
		   // the time it is removed here, as LDAP requires.
		   try {
			   trx1.start();
			   OrganizationServicesHelper.ldapManager
			   .deletePrincipalFromLdap(origRepository, origDn,
					   finalPrincipal);
			   trx1.commit();
			   trx1 = null;
		   } catch (Exception ex) {
			   if (ex instanceof WTException) {
				   throw (WTException) ex;
			   } else {
				   throw new WTException(ex);
			   }
		   } finally {

			   if (trx1 != null) {
				   trx1.rollback();
			   }
		   }

		   //Updating organizationIdentifier
		   // applicable only for org
		   if (organizationIdentifier != null && organizationIdentifier.getCodingSystem() != null && organizationIdentifier.getUniqueIdentifier() != null) {
			   // This runs only for organizations whose identifier has both a coding system and a
			   // unique identifier. The stored value joins the two with '$', so coding system "X"
			   // and identifier "42" give "X$42". "replace" overwrites any value already on the
			   // backup entry.
			   Transaction trx2 = new Transaction();

			   try {
				   final String uniqueOrgIdentifier = organizationIdentifier.getCodingSystem() + '$' + organizationIdentifier.getUniqueIdentifier();
				   final String dnSnapshot = backupDn;
				   trx2 = new Transaction();
				   trx2.start();
				   if (logger.isDebugEnabled()) {
					   logger.debug( "update org '" + backupDn + "' to add unique id '" + uniqueOrgIdentifier + "'" );
				   }
				   List<String> attrAddList = new ArrayList<String>();
				   attrAddList.add( DirContext.getMapping( backupSvrName, "org.ptcUniqueOrganizationIdentifier" ) + '=' + uniqueOrgIdentifier );
				   String[] attrAddArray = attrAddList.toArray( new String[attrAddList.size()] );
				   OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap( backupSvrName, backupDn, "replace", attrAddArray );

				   // On rollback the identifier is written back to the original DN in the original
				   // repository. Failures are only logged, and only when debugging is on.
				   OrganizationServicesHelper.push(new TransactionListener() {
					   public void notifyCommit() {
					   }

					   public void notifyRollback() {
						   if (DEBUG) {
							   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
								   LOG.report(
										   "Handling rollback of new directory entry updation for dn: "
										   + dnSnapshot + "to include the org ID" );
							   }
						   }

						   boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
						   try {
							   if (logger.isDebugEnabled()) {
								   logger.debug( "update org '" + origDn + "' to add unique id '" + uniqueOrgIdentifier + "'" );
							   }
							   List<String> attrAddList = new ArrayList<String>();
							   attrAddList.add( DirContext.getMapping( origRepository, "org.ptcUniqueOrganizationIdentifier" ) + '=' + uniqueOrgIdentifier );
							   String[] attrAddArray = attrAddList.toArray( new String[attrAddList.size()] );
							   OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap( origRepository, origDn, "replace", attrAddArray );
						   } catch (Exception e) {
							   if (DEBUG) {
								   if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
									   LOG.report(
											   "Unable to roll back directory entry updation for dn: "
											   + dnSnapshot + "to include the org ID" );
								   }
								   if (DebugProperties.isException(DirectoryHelperSvr.class)) {
									   LOG.exception(e, true);
								   }
							   }
						   } finally {
							   SessionServerHelper.manager.setAccessEnforced( accessEnforced );
						   }
					   }

				   });
				   trx2.commit();
				   trx2 = null;
			   } catch (Exception ex) {
				   if (ex instanceof WTException) {
					   throw (WTException) ex;
				   } else {
					   throw new WTException(ex);
				   }
			   } finally {
				   if (trx2 != null) {
					   trx2.rollback();
				   }
			   }
		   }


		   // For principals, both the old and the new directory keys are evicted from the cache.
		   // For nodes, only the original DN is removed from the node cache.
		   if (branch instanceof WTPrincipal) {
			   PrincipalCacheUtil.removePrincipal(new DirectoryKey(dn, repository));
			   PrincipalCacheUtil.removePrincipal(new DirectoryKey(backupDn, backupSvrName));
		   } else {
			   DirectoryInfrastructureNode dirInfraNode = new DirectoryInfrastructureNode(dn);
			   removeNodeFromCache(dirInfraNode);
		   }

	   } catch (final Exception e) {
		   if (e instanceof WTException) {
			   throw (WTException) e;
		   }
		   throw new WTException(e);
	   }

	   return copy;
   }


   /**
    *  Deletes users, organizations, groups and directory infrastructure beneath a set of providers
    *  @param providers the directory context providers whose children will be deleted
    *  @throws WTException if the deletion fails
    **/
   private void _deleteSubordinateObjects(final Collection<DirectoryContextProvider> providers) throws WTException
   {
      // Null or empty input deletes nothing.
      if ( ( providers == null ) || ( providers.isEmpty() ) ) {
         return;
      }
      try
      {
         // Each provider maps to a one-level sub-provider with the same creation and search base.
         // The four passes below reuse it, so only direct children of each base are deleted and
         // never the base entries themselves.
         final Map<DirectoryContextProvider, DirectoryContextProvider> parentToChildMap = new HashMap<DirectoryContextProvider, DirectoryContextProvider>( providers.size() );

         // Delete the users //

         WTSet users = new WTHashSet();
         // Deletion runs in this order: users, organizations, groups, then nodes. Each kind is
         // collected across all providers and deleted in a single call, and duplicates collapse in
         // the set.
         Map usersDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            usersDeletedCounter = new HashMap( providers.size() );
         }
         for (final DirectoryContextProvider currentProvider : providers)
         {
            // The current provider is for an org/node. Let us construct a
            // provider containing details of the org/node's creation base/search base
            String currentService = currentProvider.getPrimaryService();
            String[] currentService_arr = { currentService };
            String[] currentSearchScope = { "onelevel" };
            final DirectoryContextProvider subProvider = newDirectoryContextProvider(currentService_arr, currentSearchScope);
            subProvider.setCreationBase( currentService, currentProvider.getCreationBase( currentService ) );
            subProvider.setSearchBase( currentService, currentProvider.getSearchBase( currentService ) );

            parentToChildMap.put( currentProvider, subProvider );

            // Collect the users
            Enumeration user_enumeration = findLikeUsers("name", "*", subProvider);
            while (user_enumeration.hasMoreElements()) {
                users.add((WTUser) user_enumeration.nextElement());
            }

            if ( logger.isDebugEnabled() ) {
               // The logged figure is the running size of the shared set, so it includes children
               // of earlier providers. For example, 3 users under the first base and 2 under the
               // second are logged as 3 and 5. Providers with the same search base overwrite each
               // other's entry.
               usersDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), users.size() );
            }
         }
         if ( !users.isEmpty() ) {
            deleteUsers( users );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>) usersDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " users beneath " + entry.getKey() );
               }
            }
         }


         // Delete the orgs
         WTSet orgs = new WTHashSet();
         Map orgsDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            orgsDeletedCounter = new HashMap( providers.size() );
         }
         for (final DirectoryContextProvider currentProvider : providers)
         {
            Enumeration org_enumeration = findLikeOrganizations( "name", "*", parentToChildMap.get( currentProvider ), false );
            while (org_enumeration.hasMoreElements()) {
               orgs.add((WTOrganization) org_enumeration.nextElement());
            }

            if ( logger.isDebugEnabled() ) {
               orgsDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), orgs.size() );
            }
         }
         if ( !orgs.isEmpty() ) {
            deleteGroups( orgs );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>)orgsDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " organizations beneath " + entry.getKey() );
               }
            }
         }


         // Delete the groups //
         WTSet groups = new WTHashSet();
         Map groupsDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            groupsDeletedCounter = new HashMap( providers.size() );
         }
         for ( DirectoryContextProvider currentProvider : providers) {
            Enumeration group_enumeration = findLikeGroups( "*", parentToChildMap.get( currentProvider ) );
            while ( group_enumeration.hasMoreElements() ) {
               groups.add( (WTGroup) group_enumeration.nextElement() );
            }

            if ( logger.isDebugEnabled() ) {
               groupsDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), groups.size() );
            }
         }
         if ( !groups.isEmpty() ) {
            deleteGroups( groups );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>)groupsDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " groups beneath " + entry.getKey() );
               }
            }
         }


         // Delete the nodes //
         Set<DirectoryInfrastructureNode> nodes = new HashSet<DirectoryInfrastructureNode>();
         Map nodesDeletedCounter = null;
         if ( logger.isDebugEnabled() ) {
            nodesDeletedCounter = new HashMap( providers.size() );
         }
         for ( DirectoryContextProvider currentProvider : providers ) {
            Enumeration node_enumeration = findLikeNodes( "*", parentToChildMap.get( currentProvider ) );
            while ( node_enumeration.hasMoreElements() ) {
               nodes.add( (DirectoryInfrastructureNode) node_enumeration.nextElement() );
            }

            if ( logger.isDebugEnabled() ) {
               nodesDeletedCounter.put( currentProvider.getSearchBase( currentProvider.getPrimaryService() ), nodes.size() );
            }
         }
         if ( !nodes.isEmpty() ) {
            deleteNodes( nodes );
            if ( logger.isDebugEnabled() ) {
               for (final Map.Entry entry : (Set<Map.Entry<String, Integer>>) nodesDeletedCounter.entrySet()) {
                  logger.debug( "deleted " + entry.getValue() + " infrastructure nodes beneath " + entry.getKey() );
               }
            }
         }

      }
      catch ( WTException ex ) {
         throw ex;
      }
      catch (Exception ex) {
         throw new WTException( ex );
      }
   }


   /**
    * The second argument is passed on as the create flag, and non-persistable copies are not
    * requested.
    */
   private WTPrincipal _getPersistable(WTPrincipal principal, boolean includeCloned) throws WTException
   {
      return _getPersistable(principal, includeCloned, false);
   }

   /**
    * Resolves one principal through _getPersistables and returns the first result. It returns null
    * when nothing is found and nothing is created. A user gets its persisted name fields set
    * first.
    */
   private WTPrincipal _getPersistable(WTPrincipal principal, boolean createFlag, boolean copyNonPersistables)
		   	throws WTException
   {
      WTArrayList al = new WTArrayList();
      if (principal instanceof WTUser) {
         WTUser user = (WTUser) principal;
         user = OrganizationServicesServerHelper.setUsersPersistedNameFields(user);
         principal = user;
      }
      al.add(principal);
      WTArrayList persistables = _getPersistables(al, createFlag, copyNonPersistables);

      Iterator iter = persistables.persistableIterator();
      WTPrincipal persistablePrincipal = null;
      while (iter.hasNext()) {
        persistablePrincipal = (WTPrincipal) iter.next();
        break;
      }
     return persistablePrincipal;
   }

   private WTArrayList _getPersistables(WTArrayList ports, boolean includeClonedObject) throws WTException
   {
      return _getPersistables(ports, includeClonedObject, false);

   }

   /**
    * Access enforcement is off for the whole lookup and is restored in finally, even on failure.
    * Principals that cannot be resolved are created and added to the result only when create is
    * true.
    */
   private WTArrayList _getPersistables(WTArrayList ports, boolean create, boolean returnNonPersistableInstance) throws WTException
   {
      boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
      WTArrayList found = null;
      try
      {
         WTArrayList not_found = new WTArrayList();
         found = new WTArrayList();
         _getPersistedPrincipals(ports, not_found, found);
         _getPersistablesValidateNewPrincipals(not_found, found, returnNonPersistableInstance);

         WTArrayList temp = new WTArrayList();
         if (create && not_found.size() > 0) {

            temp = _getPersistablesCreateNew(not_found);
         }
         found.addAll(temp);

         return found;
      }
      catch (Exception e)
      {
         if (e instanceof WTException) {
            throw ((WTException)e);
         }

         throw new WTException(e);


      }
      finally
      {


         SessionServerHelper.manager.setAccessEnforced(accessEnforced);
      }
   }


/**
 *  Splits a collection of principals into those already persisted (found in the cache,
 *  resolved as the administrative user or found by Ufid) and those that are not.
 *  @param ports the principals to resolve
 *  @param not_found receives the principals that could not be resolved
 *  @param found receives the persisted principals
 *  @throws WTException
 */
	protected void _getPersistedPrincipals(WTArrayList ports, WTArrayList not_found,
					WTArrayList found) throws WTException
	{
		Iterator iter;
		WTPrincipal principal;
		WTPrincipal cached;

		for(iter = ports.persistableIterator(); iter.hasNext();) {

			principal = (WTPrincipal) iter.next();
			if (principal instanceof WTUser) {
				WTUser user = (WTUser) principal;
				user = OrganizationServicesServerHelper.setUsersPersistedNameFields(user);
				principal = user;
			}
			cached = PrincipalCacheUtil.getPrincipal(new DirectoryKey(principal.getDn(), principal.getRepository()));
			// A cached principal is used only when it is not flagged for repair. Otherwise the
			// administrative-user check may resolve it, and anything left is tried by Ufid after
			// the loop.
			if (cached != null && !cached.isRepairNeeded())
			{
				if (logger.isDebugEnabled()) {
					logger.debug("_getPersistable found " + principal.getName() + " in cache");
				}

				found.add(cached);
			}
			else if (!_principalAdminUser(principal, found))
			{
				not_found.add(principal);
			}
		}
		_getPrincipalsByUfid(not_found, found);
	}

/**
 *  Gets principals by Ufid
 *  @param not_found the unresolved principals; those found by Ufid are removed from it
 *  @param found receives the persisted principals found by Ufid
 *  @throws WTException
 */

 protected void _getPrincipalsByUfid(WTArrayList not_found,
                             WTArrayList found) throws WTException {
   Vector ufids = new Vector();;
   Ufid ufid;
   Iterator iter;
   WTPrincipal principal;

   Map originals = new HashMap( not_found.size() );
   for( iter = not_found.persistableIterator(); iter.hasNext(); )
   {
      String domain;
      String id;
      Repository repository;
      principal = (WTPrincipal) iter.next();
      // Groups not stored in LDAP are skipped and stay in not_found.
      if (principal instanceof WTGroup)
      {
         if (!OrganizationServicesHelper.ldapManager
             .isStoredInLDAP(principal))
         {
            continue;
         }
      }
      domain = null;
      try {
    	  domain = DirContext.getDomain(principal.getRepository());
      } catch (Exception ex) {
    	  throw new WTException(ex);
      }
      id = OrganizationServicesServerHelper.getLocalId(principal);

      repository = FederatableServerHelper.getRepository(domain);
      // A Ufid is built only when both a local id and a repository for the domain exist. Otherwise
      // the principal stays in not_found.
      if (id != null && repository != null)
      {
         ufid = new Ufid(id, repository);
         originals.put(ufid, principal);
         ufids.add(ufid);

      }
   }
   // All collected Ufids are resolved in a single call.
   Map temps = FederatableServerHelper.service.
       findCorrespondingObjectSet(ufids);
   for (int i = 0; i < ufids.size(); i++)
   {
      ufid = (Ufid) ufids.elementAt(i);
      principal = (WTPrincipal) (temps.get(ufid));

      if (logger.isDebugEnabled()) {
			logger.debug("_getPrincipalsByUfid: temp_principal found is "+principal);
      }

      // A stored principal flagged for repair is ignored, and the original stays in not_found.
      // Otherwise the stored object takes the caller's inflated flag, DN and repository,
      // copyAttributes is applied, and the stored object replaces the original in found.
      if( (principal !=null) && !principal.isRepairNeeded() )
      {
			 WTPrincipal temp = (WTPrincipal) originals.get(ufid);

		if (logger.isDebugEnabled()) {
	                logger.debug("_getPrincipalsByUfid: original principal is "+temp);
              }

			principal.setInflated(temp.isInflated());

			principal.setDn(temp.getDn());
			principal.setRepository(temp.getRepository());

			try {
	                temp.copyAttributes(principal);
                } catch (WTPropertyVetoException propve) {
	        throw new wt.util.WTException( propve );
                }

			found.add(principal);
			not_found.remove(originals.get(ufid));
         }

    }

 }
}
