package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NameAlreadyBoundException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.pom.Transaction;
import wt.query.CompositeQuerySpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.WTException;

public class StandardOrganizationServicesManager extends StandardManager
    implements OrganizationServicesManager, Serializable
{
    /**
     * Shared by all instances of this manager.
     */
    private static DirectoryInfrastructureNodeCache nodeCache;
    private static final Logger logger;

    /**
     * Returns the users, groups or organizations of the search base whose directory entries are no
     * longer valid, marks them as needing repair, and clears the flag on those that have become
     * valid again.
     */
    @Override
    public Vector listofInvalidPrincipals( Class principalClass, String searchBase ) throws WTException, QueryException
    {
        Vector invalidEntries = new Vector( 100 );
        // get list of all local entries that match the class criteria
        wt.fc.collections.WTCollection localEntries = new wt.fc.collections.WTHashSet();

        //
        // Query without access enforcement.
        //
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            if ( principalClass != null )
            {
                if ( principalClass.equals( wt.org.WTUser.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTUser.class, true, searchBase );
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition( wt.org.WTUser.class, "internal", "FALSE" ), new int[] {0});
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                }
                else if ( principalClass.equals( wt.org.WTGroup.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTGroup.class, true, searchBase );
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition( wt.org.WTGroup.class, "internal", "FALSE" ), new int[] {0});
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                }
                else if ( principalClass.equals( wt.org.WTOrganization.class ) )
                {
                    QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTOrganization.class, true, searchBase );
                    PersistenceServerHelper.manager.query( qs, ( ResultProcessor ) localEntries );
                } //endif WTUser
            }
            else
            {
                // With no class given, users and groups are queried together; organizations are
                // only covered when asked for explicitly, and any other class queries nothing and
                // returns an empty list.
                CompositeQuerySpec query = new CompositeQuerySpec();
                QuerySpec qs = getBaseQueryNotDisabled( wt.org.WTUser.class, true, searchBase );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition( wt.org.WTUser.class, "internal", "FALSE" ));
                query.addComponent( qs );
                qs = getBaseQueryNotDisabled( wt.org.WTGroup.class, false, searchBase );
                qs.appendAnd();
                qs.appendWhere(new SearchCondition( wt.org.WTGroup.class, "internal", "FALSE" ));
                query.addComponent( qs );
                PersistenceServerHelper.manager.query( query, ( ResultProcessor ) localEntries );
            }

            // store original list of persistent objects
            wt.fc.collections.WTCollection originalLocalEntries = new wt.fc.collections.WTHashSet();
            // Take the copy before validDirectoryEntries, which removes invalid principals from
            // localEntries in place; the difference between the two sets is what marks a principal
            // as invalid.
            originalLocalEntries.addAll( localEntries );

            // remove all the invalid entries
            validDirectoryEntries( localEntries );

            // Iterate over a separate copy because the loop removes users from localEntries, which
            // would otherwise be changed while it is being iterated.
            WTCollection userList = new WTHashSet();
            userList.addAll( localEntries.subCollection( WTUser.class ) );
            String autoReconnectPref = OrganizationServicesHelper.getUserAutoReconnectPreference();
            for ( Iterator i = userList.persistableCollection().iterator(); i.hasNext(); )
            {
                WTUser testUser = ( WTUser ) i.next();
                // A user still flagged for repair is taken out of the valid set, so it stays in
                // originalLocalEntries after the removeAll below and is examined again by the
                // reconnect loop.
                if ( testUser.isRepairNeeded() )
                {
                    logger.debug( " user " + testUser + " was in repaineed state, hence removing it from valid princpals list" );
                    //remove it from set
                    localEntries.remove( testUser );
                    // check if this repair needed flag is because of some serious error and we can't do anything about it.
                    if ( !OrganizationServicesHelper.isUserAutoReconnectPossible( testUser, autoReconnectPref ) )
                    {
                        logger.debug( " user " + testUser.getName() + "is in repair needed and reconnect is not possible" );
                        invalidEntries.add( testUser );
                    }
                } //endif user.isRepairNeeded()
            } //endfor userList iterator

            // keep only the entries that validDirectoryEntries removed
            // because those entries are invalid
            originalLocalEntries.removeAll( localEntries );

            // Users get one reconnect attempt before being marked invalid; groups are marked
            // invalid with no attempt. Any other principal, such as an organization, is neither
            // flagged nor reported.
            for ( Iterator i = originalLocalEntries.persistableCollection().iterator(); i.hasNext(); )
            {
                WTPrincipal p = ( WTPrincipal ) i.next();

                boolean working;
                if ( p instanceof WTUser )
                {
                    working = false;
                    try
                    {
                        WTPrincipal reconnectedUser = autoReconnectUser( (wt.org.WTUser) p, autoReconnectPref );
                        if ( reconnectedUser != null )
                            working = validDirectoryEntry( reconnectedUser );
                        else
                            working = validDirectoryEntry( p );
                    }
                    catch ( UfidException ex )
                    {
                    }
                    // A UfidException leaves working false, so a user whose reconnect fails that
                    // way is flagged and reported like any other invalid user.
                    if ( !working )
                    {
                        setRepairNeededToTrue( p );
                        invalidEntries.addElement( p );
                    }
                }
                else if ( p instanceof WTGroup )
                {
                    setRepairNeededToTrue( p );
                    invalidEntries.addElement( p );
                }
            } //end-for wtcollectoin of original candidate repairs

            // keep only the valid entries that still carry the repair-needed flag and clear it
            for ( Iterator i = localEntries.persistableIterator(); i.hasNext(); )
            {
                WTPrincipal p = ( WTPrincipal ) i.next();
                if ( p.isRepairNeeded() )
                {
                    p.setRepairNeeded( false );
                }
                else
                {
                    i.remove();
                }
            }
            // persist the cleared flags
            PersistenceServerHelper.manager.update( localEntries );
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        } //finally

        return invalidEntries;
    } //end method()




    /**
     * Validates exactly one principal.
     *
     * @param p the principal to validate
     * @return whether the directory entry of the principal is valid
     * @throws wt.util.WTException
     */
    @Override
    public boolean validDirectoryEntry( WTPrincipal p ) throws WTException
    {
        // Delegates to the collection check; the principal is valid only if it survives it.
        WTCollection tempCollection = new wt.fc.collections.WTHashSet();
        tempCollection.add( p );
        return !validDirectoryEntries( tempCollection ).isEmpty();
    }

    @Override
    public WTPrincipal validateForRepairNeeded( WTPrincipalReference pRef ) throws WTException
    {
        // A null reference yields null instead of an exception.
        if ( pRef == null )
            return null;

        WTPrincipal refP = ( WTPrincipal ) pRef.getObject();
        // A disabled principal is returned as is, without any directory check.
        if ( refP.isDisabled() )
            return refP;

        if ( logger.isDebugEnabled() )
            logger.debug( "inflate " + refP.getName() + " by reference" );

        // Principals stored in LDAP are checked through their UFID; all others are simply
        // inflated.
        if ( OrganizationServicesHelper.ldapManager.isStoredInLDAP( refP ) )
        {
            // Check if principal has a valid federation
            return _inflateByUfid( refP, false, true);
        }
        else
            return inflate( refP );

    }

    /**
     * Removes from the given collection every principal whose directory entry is not valid.
     * Upon return the collection only contains the valid entries.
     *
     * @param localEntries a <CODE>Collection</CODE> of <CODE>WTPrincipal</CODE> objects
     * @exception WTException
     */
    @Override
    public WTCollection validDirectoryEntries( WTCollection localEntries ) throws WTException
    {
        // Only a null collection returns early, because size() is never negative; an empty
        // collection still goes through the UFID lookups below.
        if ( localEntries == null || localEntries.size() < 0 )
            return localEntries;
        try
        {
            // get the UFIDs of the principals
            WTKeyedHashMap pufids = FederatableServerHelper.service.getUfids( localEntries );
            // Despite its name, this set holds the principals for which a UFID was found;
            // principals with no UFID are dropped by the retainAll below.
            Collection failedPrincipals = ( pufids != null ) ? pufids.keySet() : Collections.EMPTY_SET;

            if ( logger.isDebugEnabled() && localEntries.size() != pufids.size() )
            {
                for ( Iterator i = localEntries.persistableIterator(); i.hasNext(); )
                {
                    WTPrincipal p = ( WTPrincipal ) i.next();

                    if ( !failedPrincipals.contains( p ) )
                        logger.debug( "validDirectoryEntries " + p.getName() + " (" + PersistenceHelper.getObjectIdentifier( p ) +
                            ") is not valid because" +
                            "its UFID entry is missing" );
                }
            }

            // speedup to eliminate the unfederated entries
            localEntries.retainAll( failedPrincipals );

            if ( localEntries.isEmpty() )
                return localEntries;

            // map the UFIDs to their remote object ids
            HashMap remoteIds = FederatableServerHelper.service.getRemoteObjectIds( new Vector( pufids.values() ) );

            DirectoryContextProvider contextProvider =
                OrganizationServicesHelper.ldapManager.getDirectoryContextProvider( ( String[] ) null );

            // now all the principals in the localEntries collection have valid federation
            for ( Iterator i = pufids.wtKeySet().persistableIterator(); i.hasNext(); )
            {
                // check every single one of the Principals
                WTPrincipal p = ( WTPrincipal ) i.next();

                Ufid ufid = ( Ufid ) pufids.get( p );
                String localId = ufid != null ? ( String ) remoteIds.get( ufid ) : null;
                if ( localId == null )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                            PersistenceHelper.getObjectIdentifier( p ) +
                            ") is not valid because the local id <" +
                            localId + "> of its UFID is not a distinguished name" );
                    localEntries.remove( p );
                }
                else
                {
                    // A local id without '=' is not treated as a distinguished name and the
                    // principal is removed.
                    if ( ( localId != null && localId.indexOf( '=' ) != -1 ) )
                    {
                        String localIdService = OrganizationServicesHelper.ldapManager.getServiceForDn( localId );
                        if ( localIdService == null )
                        {
                            if ( logger.isDebugEnabled() )
                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                    PersistenceHelper.getObjectIdentifier( p ) +
                                    ") is not valid because the DN <" +
                                    localId + "> does not match any known service" );
                            localEntries.remove( p );
                        }
                        else
                        {
                            String domain = ufid.getDomain();
                            String domainService = ( domain != null ) ? DirContext.getJNDIAdapterForDomain( domain ) : null;

                            if ( domainService == null )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                        PersistenceHelper.getObjectIdentifier( p ) +
                                        ") is not valid because the domain <" +
                                        domain + "> is not recognized" );
                                localEntries.remove( p );
                            }
                            else if ( !localIdService.equalsIgnoreCase( domainService ) )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                        PersistenceHelper.getObjectIdentifier( p ) +
                                        ") is not valid because the domain <" +
                                        domain + "> from the UFID does not match the service <" +
                                        localIdService + "> derived from the DN" );
                                localEntries.remove( p );
                            }
                            else
                            {
                                String serviceClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass( domainService,
                                    p.getClass() );
                                if ( serviceClass == null || serviceClass.equals( "" ) )
                                {
                                    if ( logger.isDebugEnabled() )
                                        logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                            PersistenceHelper.getObjectIdentifier( p ) +
                                            ") is not valid because the class <" +
                                            p.getClass().getName() + "> is not supported by <" + domainService + ">" );
                                    localEntries.remove( p );
                                }
                                else
                                {
                                    boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
                                    try
                                    {
                                        String dirContextFilter = contextProvider.getSearchCriteria( domainService, p.getClass() );
                                        // With no configured search criteria, the filter matches
                                        // any entry at that DN.
                                        if ( dirContextFilter == null )
                                            dirContextFilter = "(objectclass=*)";
                                        // now query for that entry's existence in LDAP
                                        String[] result = OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(
                                            domainService, localId, dirContextFilter, LdapServices.TASK_OBJECT );
                                        if ( result == null || result.length < 1 )
                                        {
                                            if ( logger.isDebugEnabled() )
                                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                                    PersistenceHelper.getObjectIdentifier( p ) +
                                                    ") is not valid because the entry with DN <" +
                                                    localId + "> does not exist" );
                                            localEntries.remove( p );
                                        }
                                        else if ( result[0] != null &&
                                            OrganizationServicesServerHelper.normalizeDn( result[0] ).equalsIgnoreCase( localId ) )
                                        {
                                            // the entry exists with the expected DN
                                            continue;
                                        }
                                        else
                                        {
                                            if ( logger.isDebugEnabled() )
                                                logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                                    PersistenceHelper.getObjectIdentifier( p ) +
                                                    ") is not valid because its DN <" +
                                                    localId + "' does not match '" +
                                                    result[0] + ">" );
                                            localEntries.remove( p );
                                        }
                                    }
                                    finally
                                    {
                                        SessionServerHelper.manager.setAccessEnforced( prevAccess );
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if ( logger.isDebugEnabled() )
                            logger.debug( "validDirectoryEntries " + p.getName() + " (" +
                                PersistenceHelper.getObjectIdentifier( p ) +
                                ") is not valid because the local id <" +
                                localId + "> of its UFID is not a distinguished name" );
                        localEntries.remove( p );
                    }
                }
            }
            return localEntries;
        }
        catch ( Exception error )
        {
            // Non-WTException failures are wrapped, so callers only ever see WTException.
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public String getUfid( WTPrincipal p ) throws WTException
    {
        if ( p == null )
            return null;

        // If already persistent, just use the regular getter
        if ( PersistenceHelper.isPersistent( p ) )
            return FederationUtilities.getUfid( p );

        try
        {
            String repository = p.getRepository();
            if ( repository == null )
                return null;

            String localId = OrganizationServicesServerHelper.getLocalId( p );
            if ( localId == null )
                return null;

            String name = DirContext.getDomain( repository );
            if ( name == null )
            {
                // reverse the dot-separated parts of the repository name
                StringBuffer buf = new StringBuffer( 32 );
                for ( String str = repository; ; )
                {
                    if ( buf.length() > 0 )
                        buf.append( '.' );
                    int ridx = str.lastIndexOf( '.' );
                    if ( ridx == -1 )
                    {
                        buf.append( str );
                        break;
                    }
                    buf.append( str.substring( ridx + 1 ) );
                    str = str.substring( 0, ridx );
                }
                name = buf.toString();
            }
            return localId + ":" + name + "@" + name;
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public String[] translateAttributeNames( String service, String[] srcName, String[] dstName ) throws WTException
    {
        try
        {
            return DirContext.getMappings( service, srcName, dstName );
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
    }

    @Override
    public void createNode( DirectoryInfrastructureNode node ) throws WTException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "create infrastructure node " + node.getDistinguishedName() );

        // Access and administrator checks run before enforcement is switched off, so they apply to
        // the caller.
        AccessControlHelper.manager.checkAccess( node, AccessPermission.CREATE );
        OrganizationServicesHelper.checkAdministrator();

        Transaction tsx = new Transaction();
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            tsx.start();
            OrganizationServicesHelper.ldapManager.createPrincipalInLdap(node, null);
            tsx.commit();
            // Clearing the transaction after commit keeps the finally block from rolling back
            // committed work; the node is cached only once the commit has succeeded.
            tsx = null;
            nodeCache.put(node);
        }
        catch ( Exception error )
        {
            // find the innermost cause that is not a WTException
            Throwable nested;
            // Walk down through nested WTExceptions to the first cause that is not one, so a name
            // clash reported by the directory is found however deeply it is wrapped.
            for ( nested = error;
                nested != null && nested instanceof WTException;
                nested = ( ( WTException ) nested ).getNestedThrowable() ) ;
            // A clash with an existing entry is reported as a name error that carries the node's
            // name instead of the underlying exception.
            if ( nested instanceof NameAlreadyBoundException )
                throw new PrincipalNameException( null, "wt.org.orgResource", "1", new Object[]{node.getName()} );
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
            if ( tsx != null )
                tsx.rollback();
        }
    }

    public void deleteNodes( Collection<DirectoryInfrastructureNode> nodes ) throws WTException
    {
        if ( nodes == null || nodes.isEmpty() )
            return;

        if ( logger.isDebugEnabled() )
            for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
                logger.debug( "delete infrastructure node " +
                    ( ( DirectoryInfrastructureNode ) iter.next() ).getDistinguishedName() );

        // Every node is access-checked before anything is deleted, so one denied node stops the
        // whole batch before any change.
        for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            AccessControlHelper.manager.checkAccess( ( DirectoryInfrastructureNode ) iter.next(), AccessPermission.DELETE );

        OrganizationServicesHelper.checkAdministrator();

        // Context providers are built before the transaction starts, while the nodes are
        // unchanged.
        List contexts = new ArrayList( nodes.size() );
        for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            contexts.add( newDirectoryContextProvider( ( DirectoryInfrastructureNode ) iter.next() ) );

        Transaction tsx = new Transaction();
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            tsx.start();

            // Subordinate objects go first, inside the same transaction, before the nodes
            // themselves are deleted.
            _deleteSubordinateObjects( contexts );

            for ( Iterator iter = nodes.iterator(); iter.hasNext(); )
            {
                DirectoryInfrastructureNode node = ( DirectoryInfrastructureNode ) iter.next();
                String dn = node.getDistinguishedName();
                String service = OrganizationServicesHelper.ldapManager.getServiceForDn( dn );

                OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(service, dn, null);

                // Cache entries are dropped before the commit; after a rollback they stay uncached
                // and later lookups query LDAP again.
                removeNodeFromCache(node);
            }

            tsx.commit();
            tsx = null;
        }
        catch ( WTException error )
        {
            throw error;
        }
        catch ( Exception error )
        {
            throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
            if ( tsx != null )
                tsx.rollback();
        }
    }

    @Override
    public void deleteNode( DirectoryInfrastructureNode node ) throws WTException
    {
        // A null node is ignored.
        if ( node == null )
            return;

        Collection coll = new ArrayList();
        coll.add( node );
        deleteNodes( coll );
    }

    @Override
    public DirectoryInfrastructureNode getNode( String distinguishedName, DirectoryContextProvider context )
        throws WTException
    {
        // The escaped form is used both as the cache key and as the LDAP filter.
        distinguishedName = FederationUtilities.escapeFilter( distinguishedName );

        DirectoryInfrastructureNode newNode = nodeCache.get(distinguishedName, context);
        if ( newNode != null )
            return newNode;

        Enumeration e = findLikeNodes( distinguishedName, context );
        if ( e.hasMoreElements() )
        {
            newNode = ( DirectoryInfrastructureNode ) e.nextElement();
            // More than one match for a single DN is an error; no match returns null.
            if ( e.hasMoreElements() )
                throw new OrganizationServicesException( null, "wt.org.orgResource", "32",
                    new Object[]{distinguishedName} );
            return newNode;
        }

        return null;
    }

    @Override
    public void removeNodeFromCache( DirectoryInfrastructureNode node )
    {
        nodeCache.remove( node );
    }

    @Override
    public Enumeration findLikeNodes( String ldapFilter, DirectoryContextProvider context ) throws WTException
    {
        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String[] entries = OrganizationServicesHelper.ldapManager.queryNodesFromLdap(ldapFilter, context);

            ObjectVector vec = new ObjectVector();
            // A null result from LDAP yields an empty enumeration.
            if ( entries == null )
                return vec.elements();
            for ( int i = 0; i < entries.length; i++ )
            {
                DirectoryInfrastructureNode theLdapNode = new DirectoryInfrastructureNode( entries[i] );
                // Every node found is put in the shared cache, so later getNode calls for it skip
                // LDAP.
                nodeCache.put( theLdapNode );
                vec.addElement( theLdapNode );
            }
            return vec.elements();
        }
        catch ( Exception error )
        {
            if ( error instanceof WTException )
                throw ( WTException ) error;
            else
                throw new WTException(error);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public DirectoryInfrastructureNode rename( DirectoryInfrastructureNode node, String newName )
        throws WTException
    {
        AccessControlHelper.manager.checkAccess( node, AccessPermission.MODIFY );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String dn = node.getDistinguishedName();
            String parent = _getParentDn( dn );

            String service = OrganizationServicesHelper.ldapManager.getServiceForDn( dn );
            // attribute[0] is the naming attribute mapped for subtree.uniqueIdAttribute in this
            // service, with "cn" passed as the destination name.
            String[] attribute = translateAttributeNames( service, new String[]{"subtree.uniqueIdAttribute"},
                new String[]{"cn"} );
            String rdn = attribute[0] + '=' + FederationUtilities.escapeDn( newName );
            String dest;
            // With parent "ou=a,o=b", attribute "cn" and newName "X", dest is "cn=X,ou=a,o=b"; a
            // node with an empty parent gets just the new RDN.
            if ( !parent.equals( "" ) )
                dest = rdn + ',' + parent;
            else
                dest = rdn;

            DirectoryInfrastructureNode newNode = (DirectoryInfrastructureNode)_moveBranch(node,newName, dest);
            // The old node's cache entry is dropped because its DN no longer exists after the
            // move.
            removeNodeFromCache(node);
            return newNode;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public DirectoryInfrastructureNode move( DirectoryInfrastructureNode node,
        DirectoryContextProvider newLocation ) throws WTException
    {
        AccessControlHelper.manager.checkAccess( node, AccessPermission.MODIFY );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            String dn = node.getDistinguishedName();
            String service = newLocation.getPrimaryService();
            // The node keeps its own RDN, escaped again, and is placed under the creation base of
            // the new location's primary service; the null name leaves the name unchanged.
            DirectoryInfrastructureNode newNode = (DirectoryInfrastructureNode)
                                        _moveBranch(node, null, FederationUtilities.escapeDn(OrganizationServicesHelper.getRdnFromDn(dn))+ ',' +
                                                    newLocation.getCreationBase(service));
            removeNodeFromCache(node);
            return newNode;
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }

    @Override
    public void createSubtree( DirectorySubtree subtree ) throws WTException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "create subtree " + subtree.getDistinguishedName() );

        AccessControlHelper.manager.checkAccess( subtree, AccessPermission.CREATE );
        OrganizationServicesHelper.checkAdministrator();

        boolean prevAccess = SessionServerHelper.manager.setAccessEnforced( false );
        try
        {
            DirectoryContextProvider dcp = subtree.getContext();
            Object[] path = subtree.getPath();
            // A null path creates nothing; access enforcement is still restored by the finally
            // block.
            if ( path == null )
                return;

            // create every missing level of the path, top down
            for ( int i = 0; i < path.length; i++ )
            {
                Object[] partialPath = new Object[i + 1];
                System.arraycopy( path, 0, partialPath, 0, i + 1 );
                DirectorySubtree subdir = new DirectorySubtree( dcp );
                subdir.setPath( partialPath );
                if ( !subdir.exists() )
                {
                    // Path elements that are not principals must be DirectoryInfrastructureNode,
                    // or the cast fails; each createNode call repeats its own access and
                    // administrator checks.
                    if ( path[i] instanceof WTPrincipal )
                        createPrincipal( ( WTPrincipal ) path[i] );
                    else
                        createNode( ( DirectoryInfrastructureNode ) path[i] );
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced( prevAccess );
        }
    }
}
