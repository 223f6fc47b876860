package wt.inf.team;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.ContainerSpec;
import wt.org.MembershipLink;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.OidHolder;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Server-side container team service. It resolves a container's own or shared team, the groups of
 * that team, and role membership across containers.
 */
public class StandardContainerTeamService extends StandardManager
        implements ContainerTeamServiceSvr, ContainerTeamService, Serializable {

    private static final String CLASSNAME = StandardContainerTeamService.class.getName();

    private static final boolean DEBUG = DebugProperties.isDebugOn( StandardContainerTeamService.CLASSNAME );
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter( StandardContainerTeamService.CLASSNAME ) : null;

    private static final Logger LOGGER;

    /**
     * Collects group principals from the team's role-principal map. divisionBy is compared
     * case-insensitively; it picks which map entries are read and fixes the order of the returned
     * elements. A null divisionBy gathers every category. An unrecognized value, or "orgs" while
     * org groups are off, returns an empty enumeration.
     */
    @Override
    public Enumeration findContainerTeamGroups( ContainerTeam containerTeam, String divisionBy )
            throws WTException {

        ObjectVector principals = new ObjectVector();

        Map rolePrincipalMap = containerTeam.getRolePrincipalMap();

        if ( "accessGroups".equalsIgnoreCase( divisionBy ) ) {
            if ( ContainerTeamHelper.useOrgGroups() ) {
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );
            }
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "roleGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );

        } else if ( "orgs".equalsIgnoreCase( divisionBy ) && ContainerTeamHelper.useOrgGroups() ) {
            findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );

        } else if ( "membershipGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );

        } else if ( "INVITED".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );

        } else if ( "otherGroups".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "teamMembers".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );

        } else if ( "GUEST".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );

        } else if ( "pendingUsers".equalsIgnoreCase( divisionBy ) ) {
            findContainerTeamPrincipals( rolePrincipalMap, "pendingUsers", principals, false );

        } else if ( divisionBy == null ) {
            if ( ContainerTeamHelper.useOrgGroups() ) {
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, false );
                findContainerTeamPrincipals( rolePrincipalMap, "orgs", principals, true );
            }
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "teamMembers", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "roleGroups", principals, true );
            findContainerTeamPrincipals( rolePrincipalMap, "GUEST", principals, false );
            findContainerTeamPrincipals( rolePrincipalMap, "INVITED", principals, false );
        }

        return principals.elements();
    }

    @Override
    public WTGroup findContainerTeamGroup( ContainerTeam containerTeam, String startJustLike, String divisionBy )
            throws WTException {

        return findGroup( containerTeam, startJustLike, divisionBy );
    }

    @Override
    public ContainerTeam getContainerTeam( ContainerTeamManaged cfg )
            throws WTException {

        // Prefers the container's own team. The shared team is used only when the own team
        // reference has no name, and null is returned when neither reference has a name.
        ContainerTeamReference teamReference = cfg.getContainerTeamReference();
        ContainerTeamReference sharedTeamReference = cfg.getSharedTeamReference();

        // A missing own-team key with no shared reference triggers a refresh from the database
        // before the references are examined.
        if ( teamReference == null || teamReference.getKey() == null ) {
            if ( sharedTeamReference == null ) {
                cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
            }
        }

        if ( teamReference != null && teamReference.getName() != null ) {
            // The reference is deflated before delegating, and the team is then resolved again
            // from the container's info.
            teamReference.deflate();
            return getContainerTeam( cfg, false );

        } else if ( sharedTeamReference != null && sharedTeamReference.getName() != null ) {
            return getContainerTeam( cfg, true );
        }

        return null;
    }

    @Override
    public ContainerTeam getContainerTeam( ContainerTeamManaged cfg, boolean shared )
            throws WTException {

        // A container whose team info is not loaded is refreshed first.
        ContainerTeamManagedInfo info = cfg.getContainerTeamManagedInfo();
        if ( info == null ) {
            cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
            info = cfg.getContainerTeamManagedInfo();
        }

        if ( shared ) {
            ContainerTeamReference ref = info.getSharedTeamId();
            if ( ref != null ) {
                return (ContainerTeam) ref.getObject();
            }
        } else {
            ContainerTeamReference ref = info.getContainerTeamId();
            // A private team reference with no key triggers one refresh; the reference is then
            // read from the refreshed container.
            if ( ref == null || ref.getKey() == null ) {
                cfg = (ContainerTeamManaged) PersistenceHelper.manager.refresh( cfg );
                ref = cfg.getContainerTeamReference();
            }
            if ( ref != null ) {
                return (ContainerTeam) ref.getObject();
            }
        }

        return null;
    }

    /**
     * The shared team is searched only when the container's own team yields no group.
     */
    @Override
    public WTGroup findContainerTeamGroup( ContainerTeamManaged cfg, String startJustLike, String divisionBy )
            throws WTException {

        WTGroup group = null;

        ContainerTeam ctTeam = getContainerTeam( cfg, false );
        if ( ctTeam != null ) {
            group = findGroup( ctTeam, startJustLike, divisionBy );
        }

        if ( group == null ) {
            ctTeam = getContainerTeam( cfg, true );
            if ( ctTeam != null ) {
                group = findGroup( ctTeam, startJustLike, divisionBy );
            }
        }

        return group;
    }

    @Override
    public Map<WTGroup, Set<WTPrincipalReference>> getMembersMap( ContainerTeam container )
            throws WTException {

        // Role groups are gathered into a set before the bulk member lookup, so each group is
        // passed only once.
        Set set = new HashSet();
        Enumeration groups = findContainerTeamGroups( container, "roleGroups" );
        while ( groups.hasMoreElements() ) {
            set.add( (WTGroup) groups.nextElement() );
        }

        return OrganizationServicesHelper.manager.membersOfInternalGroups( set );
    }

    @Override
    public QueryResult getMembersOf( ContainerSpec spec, int recursionFlag )
            throws WTException {

        // process() removes only runs of adjacent equivalent users, so a user who appears again
        // after other users is kept again. For members A, A, B, A the output is A, B, A.
        abstract class ResultProcessor {

            QueryResult unprocessed;

            ResultProcessor( QueryResult unprocessed ) {
                this.unprocessed = unprocessed;
            }

            abstract boolean accept( ContainerTeamManaged container, WTUser user )
                    throws WTException;

            QueryResult process()
                    throws WTException {

                WTUser previous = null;
                List copy = new ArrayList( unprocessed.size() );

                while ( unprocessed.hasMoreElements() ) {

                    WTUser user = (WTUser) unprocessed.nextElement();
                    if ( PersistenceHelper.isEquivalent( user, previous ) ) {
                        continue;
                    }

                    copy.add( user );
                    previous = user;
                }

                return new QueryResult( new ObjectVector( new Vector( copy ) ) );
            }
        }

        if ( DEBUG && DebugProperties.isTrace( this ) ) {
            LOG.enter( CLASSNAME, "getMembersOf", new Object[] { spec, recursionFlag } );
        }

        StatementSpec queryStatement = ContainerTeamHelper.getMembershipQueries( spec, 2 );
        queryStatement.setAdvancedQueryEnabled( true );
        QueryResult containers = PersistenceServerHelper.manager.query( queryStatement );

        Vector members = new Vector();
        while ( containers.hasMoreElements() ) {
            Object[] row = (Object[]) containers.nextElement();
            ContainerTeamManaged owner = (ContainerTeamManaged) row[0];
            WTGroup group = findContainerTeamGroup( owner, "teamMembers", "teamMembers" );
            // The loop body is empty; the update clause appends each member of the container's
            // teamMembers group to members.
            for ( Enumeration e = OrganizationServicesHelper.manager.members( group ); e.hasMoreElements(); members.add( e.nextElement() ) ) {
                ;
            }
        }

        QueryResult result = new QueryResult( new ObjectVector( members ) );

        // The switch has only a default branch, so every recursionFlag value gets the same
        // de-duplication.
        switch ( recursionFlag ) {
            default:
                result = new ResultProcessor( result ) {

                    @Override
                    boolean accept( ContainerTeamManaged container, WTUser user )
                            throws WTException {

                        return true;
                    }
                }.process();
                break;

        }

        if ( DEBUG && DebugProperties.isReport( this ) ) {
            // The count is what de-duplication removed. For 5 collected members, 2 of which repeat
            // the one before, it logs 2.
            LOG.report( "StandardContainerTeamService --> Filtered " + ( members.size() - result.size() ) + " from query" );
        }

        if ( DEBUG && DebugProperties.isTrace( this ) ) {
            LOG.exit( CLASSNAME, "getMembersOf", "wt.fc.QueryResult [size=\"" + result.size() + "\"]" );
        }

        return result;
    }

    @Override
    public WTKeyedMap getContextTeamRoleMembers( WTUser user, Collection<Class> contextClasses, Collection<String> roleNames )
            throws WTException {

        // Returns a map from each principal holding any of the given roles, in containers of the
        // given classes that the user is a member of, to a map of container to role names. Null or
        // empty inputs yield an empty map.
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> getContextTeamRoleMembers - user: " + ( user != null ? user.getName() : null ) + "; contextClasses: " + contextClasses + "; roleNames: " + roleNames );
        }

        // Return an empty map if any input is null or empty.
        if ( user == null || contextClasses == null || contextClasses.isEmpty() || roleNames == null || roleNames.isEmpty() ) {

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "   getContextTeamRoleMembers - One of the inputs is null or empty." );
            }

            return new WTKeyedHashMap( 0 );
        }

        // Return an empty map if one or more of the contextClasses is not a subclass of ContainerTeamManaged.
        for ( Class contextClass : contextClasses ) {
            if ( !ContainerTeamManaged.class.isAssignableFrom( contextClass ) ) {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   getContextTeamRoleMembers - contextClass: <" + contextClass + "> is not ContainerTeamManaged." );
                }
                return new WTKeyedHashMap( 0 );
            }
        }

        WTKeyedMap collatedQueryResults = null;
        QueryResult userRoles_queryResult = null;
        WTSet containers = null;
        WTKeyedMap containerTeamId_container = null;
        // Access enforcement is switched off so the membership and role queries see every
        // container and role group, whatever the session user may read. The finally block restores
        // the previous setting even when a query throws, so the session is never left unenforced.
        boolean prevSession = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            // Get the container team manageds that the user is a team member of (including those that the user is a member of transitively).
            containers = getContainersUserIsMemberOf( user, contextClasses );

            // Build a map of containerTeamIda2a2 -> container.
            containerTeamId_container = new WTKeyedHashMap( containers.size() );
            for ( Iterator iterator = containers.persistableIterator(); iterator.hasNext(); ) {
                ContainerTeamManaged container = (ContainerTeamManaged) iterator.next();
                // Keys are container team references. Collation looks containers up by a
                // ContainerTeam oid built from the queried id, so these keys must refer to the
                // same team objects.
                containerTeamId_container.put( container.getContainerTeamManagedInfo().getContainerTeamId(), container );
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   getContextTeamRoleMembers - containerTeamId: " + container.getContainerTeamManagedInfo().getContainerTeamId() + "; container: " + container );
                }
            }

            // Get the principal oids holding any of the input role names in any of the containers.
            userRoles_queryResult = doGetContextTeamRoleMembersQuery( containerTeamId_container.wtKeySet().toArray( new long[] {} ), roleNames.toArray( new String[] {} ) );

        } finally {
            SessionServerHelper.manager.setAccessEnforced( prevSession );
        }

        // Collation runs after enforcement is restored, so its read checks on containers are made
        // as the session user.
        collatedQueryResults = collateGetContextTeamRoleMembersQueryResults( userRoles_queryResult, containerTeamId_container );

        List principalOids = new ArrayList();
        for ( Iterator iterator = collatedQueryResults.wtKeySet().queryKeyIterator(); iterator.hasNext(); ) {
            principalOids.add( (ObjectIdentifier) iterator.next() );
        }

        // Principals are loaded with enforcement off; read access is then applied to each
        // principal below instead.
        boolean prevSession2 = SessionServerHelper.manager.setAccessEnforced( false );
        List<WTPrincipal> principals = null;
        try {
            principals = OrganizationServicesHelper.manager.getPrincipals( principalOids );
        } finally {
            SessionServerHelper.manager.setAccessEnforced( prevSession2 );
        }

        WTKeyedMap result = new WTKeyedHashMap();
        for ( Iterator iterator = principals.iterator(); iterator.hasNext(); ) {
            // get principal or a shallow persistence reference (no lookup) if session user does not have access.
            WTPrincipal principal = (WTPrincipal) iterator.next();
            Object key;
            // Principals the session user cannot read are returned as deflated references, which
            // carry only the identity and not the principal's attributes.
            if ( AccessControlHelper.manager.hasAccess( principal, AccessPermission.READ ) ) {
                key = principal;
            } else {
                WTPrincipalReference reference = WTPrincipalReference.newWTPrincipalReference( principal );
                reference.deflate();
                key = reference;
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   Session user does not have read access for WTPrincipal: " + key );
                }
            }
            // Keys of collatedQueryResults are user oids, while key here is a principal or a
            // deflated reference. The lookup relies on the keyed map matching entries by
            // persistent identity, so either form finds the same container-to-roles map.
            result.put( key, collatedQueryResults.get( key ) );
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   getContextTeamRoleMembers - OUT" );
        }

        return result;
    }

    /**
     * Get the ContainerTeamManaged objects that a given user is a member of, including those that the user is a member of transitively (i.e. as a member of a sub group).
     *
     * @param user             WTUser to get the container team managed objects for.
     * @param contextClasses   Classes of ContainerTeamManaged types.
     * @return set of ContainerTeamManaged objects that a given user is a member of.
     */
    private WTSet getContainersUserIsMemberOf( WTUser user, Collection<Class> contextClasses )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> getContainersUserIsMemberOf - IN" );
        }

        ContainerSpec spec = new ContainerSpec( contextClasses.toArray( new Class[] {} ) );
        try {
            spec.setUser( WTPrincipalReference.newWTPrincipalReference( user ) );
        } catch ( WTPropertyVetoException exception ) {
            exception.printStackTrace();
        }
        StatementSpec sspec = ContainerTeamHelper.getMembershipQueries( spec, 2 );
        sspec.setAdvancedQueryEnabled( true );
        QueryResult queryResult = PersistenceServerHelper.manager.query( sspec );

        // Duplicate containers returned by the membership query collapse into one entry in the
        // set.
        WTSet set = new WTHashSet( queryResult );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   getContainersUserIsMemberOf - OUT" );
        }

        return set;
    }

    /**
     * Get the principal oids that are members of the role groups with any of the input role names in any of the containers.
     *
     * @param containerTeamIda2a2s containerTeamIda2a2's to which the role holder map is attached.
     * @param roleNames            Names of the roles for which members will be found.
     * @return result of database query with rows of container team id, role name and role member principal oid.
     */
    private QueryResult doGetContextTeamRoleMembersQuery( long[] containerTeamIda2a2s, String[] roleNames )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> doGetContextTeamRoleMembersQuery - containerTeamIds: " + Arrays.toString( containerTeamIda2a2s ) + "; roleNames: " + Arrays.toString( roleNames ) );
        }

        QuerySpec qc = new QuerySpec();
        qc.setAdvancedQueryEnabled( true );

        // Join chain: the container team, its RolePrincipalMap entry for "roleGroups", that
        // entry's principal (group 1), group 1's membership links to each role group (group 2,
        // named after the role), and group 2's membership links to the role members. Classes are
        // appended with false so that rows carry only the three explicit selects.
        int bt_container = qc.appendClassList( ContainerTeam.class, false );
        int bt_rpm = qc.appendClassList( RolePrincipalMap.class, false );
        int bt_wtgroup1 = qc.appendClassList( WTGroup.class, false );
        int bt_wtgroup2 = qc.appendClassList( WTGroup.class, false );
        int bt_ml1 = qc.appendClassList( MembershipLink.class, false );
        int bt_ml2 = qc.appendClassList( MembershipLink.class, false );

        // Select container team id
        ClassAttribute containerTeamIda2a2 = new ClassAttribute( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id" );
        // The select order fixes the row layout read during collation: row[0] is the container
        // team id, row[1] the role group name and row[2] the member's reference holder. Reordering
        // these selects breaks that code.
        qc.appendSelect( containerTeamIda2a2, new int[] { bt_container }, false );

        // Select roleName
        ClassAttribute roleName = new ClassAttribute( WTGroup.class, "name" );
        qc.appendSelect( roleName, new int[] { bt_wtgroup2 }, false );

        // Select roleMemberPrincipalOid
        qc.appendSelectReference( "roleBObjectRef.key", bt_ml2, false );

        // Clause 1 - select ContainerTeams
        SearchCondition sc = new SearchCondition( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id", containerTeamIda2a2s );
        qc.appendWhere( sc, new int[] { bt_container } );
        qc.appendAnd();
        // Clause2 - match ContainerTeamId with the RolePrincipalMap role holder
        ClassAttribute containerTeamIdAttrContainer = new ClassAttribute( ContainerTeam.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute containerTeamIdAttrRPM = new ClassAttribute( RolePrincipalMap.class, "theWTRoleHolder2Reference.key.id" );
        sc = new SearchCondition( containerTeamIdAttrContainer, "=", containerTeamIdAttrRPM );
        qc.appendWhere( sc, new int[] { bt_container, bt_rpm } );
        qc.appendAnd();
        // Clause 3 - select roles
        sc = new SearchCondition( RolePrincipalMap.class, "role", "=", "roleGroups" );
        qc.appendWhere( sc, new int[] { bt_rpm } );
        qc.appendAnd();

        // Clause 4 - match WTGroup1 oid with the RolePrincipalMap principal
        ClassAttribute wtGroupIdAttribute = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute troleHolder2Ref = new ClassAttribute( RolePrincipalMap.class, "principalParticipant.key.id" );
        sc = new SearchCondition( troleHolder2Ref, "=", wtGroupIdAttribute );
        qc.appendWhere( sc, new int[] { bt_rpm, bt_wtgroup1 } );
        qc.appendAnd();
        // Clause 5 - match roleRef with WTGroup1
        ClassAttribute wtgroup1 = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute roleRef = new ClassAttribute( MembershipLink.class, "roleAObjectRef.key.id" );
        sc = new SearchCondition( wtgroup1, "=", roleRef );
        qc.appendWhere( sc, new int[] { bt_wtgroup1, bt_ml1 } );
        qc.appendAnd();
        // Clause 6 - match WTGroup2 with roleBref
        ClassAttribute roleBref = new ClassAttribute( MembershipLink.class, "roleBObjectRef.key.id" );
        ClassAttribute wtgroup2 = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        sc = new SearchCondition( roleBref, "=", wtgroup2 );
        qc.appendWhere( sc, new int[] { bt_ml1, bt_wtgroup2 } );
        qc.appendAnd();
        // Clause 7 - match WTGroup2 wtgroupId with MembershipLink ref of roleMemeber pk
        ClassAttribute wtgroup2Id = new ClassAttribute( WTGroup.class, "thePersistInfo.theObjectIdentifier.id" );
        ClassAttribute roleAref = new ClassAttribute( MembershipLink.class, "roleAObjectRef.key.id" );
        sc = new SearchCondition( wtgroup2Id, "=", roleAref );
        qc.appendWhere( sc, new int[] { bt_wtgroup2, bt_ml2 } );
        qc.appendAnd();
        // Clause 8 - match role names
        sc = new SearchCondition( WTGroup.class, "name", roleNames, true );
        qc.appendWhere( sc, new int[] { bt_wtgroup2 } );

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   doGetContextTeamRoleMembersQuery - OUT" );
        }

        return PersistenceServerHelper.manager.query( qc );
    }

    /**
     * Collate the results of the getContextTeamRoleMembers queries into a single map of the WTUsers to their containers and roles.
     *
     * @param userRolesContainersQueryResult QueryResult of the role member principal oids with their role names and containerTeamIda2a2's.
     * @param containerTeamId_containers     map of containerTeamIda2a2 -> container.
     * @return map of WTUser oid to a map of container to role names.
     */
    private WTKeyedMap collateGetContextTeamRoleMembersQueryResults( QueryResult userRolesContainersQueryResult, WTKeyedMap containerTeamId_containers )
            throws WTException {

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "=> collateGetContextTeamRoleMembersQueryResults - IN" );
        }

        // Build the collection of role members and collect data about each.
        Enumeration e = userRolesContainersQueryResult.getEnumeration();

        Object object = null;

        // Map{User oid : Map{Container : RoleName array}}
        WTKeyedMap roleMemberToContainersRolesMap = new WTKeyedHashMap();
        while ( e.hasMoreElements() ) {
            Object[] row = (Object[]) (Object[]) e.nextElement();

            // The numeric id column comes back as BigDecimal and is narrowed to long.
            long containerTeamId = ( (BigDecimal) row[0] ).longValue();
            Object container = containerTeamId_containers.get( ObjectIdentifier.newObjectIdentifier( ContainerTeam.class, containerTeamId ) );
            // An unreadable container is replaced by a deflated reference. The same container may
            // therefore appear as an object for one caller and as a reference for another.
            if ( !AccessControlHelper.manager.hasAccess( container, AccessPermission.READ ) ) {
                ObjectReference reference = ObjectReference.newObjectReference( (Persistable) container );
                reference.deflate();
                container = reference;
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "   Session user does not have read access for Container: " + container );
                }
            }

            String roleName = (String) row[1];
            OidHolder roleMemberHolder = (OidHolder) row[2];
            // The member oid is rebuilt from the holder's class name and id; the type test below
            // depends on that class name.
            ObjectIdentifier roleMemberPrincipalOid = ObjectIdentifier.newObjectIdentifier( roleMemberHolder.getClassName(), ( (Number) roleMemberHolder.getId() ).longValue() );

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Query result row: "
                                + " containerTeamIda2a2: " + containerTeamId
                                + "; roleName: " + roleName
                                + "; role member principalOid: " + roleMemberPrincipalOid );
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Container: " + container );
            }

            Set<ObjectIdentifier> principalOids = new HashSet<ObjectIdentifier>();
            // Put roleMember oid in set if the member is a WTUser. If it is a WTGroup, walk its members collecting the WTUser oids
            if ( roleMemberPrincipalOid.getClassname().equals( WTUser.class.getName() ) ) {
                principalOids.add( roleMemberPrincipalOid );

            } else if ( roleMemberPrincipalOid.getClassname().equals( WTGroup.class.getName() ) ) {
                // walk group and collect user oids
                principalOids = flattenGroup( roleMemberPrincipalOid, principalOids );

            } else {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Expecting a WTUser or WTGroup oid; got oid: " + roleMemberPrincipalOid );
                }

                continue; // skip this principal
            }

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - Number of principal oids: " + principalOids.size() );
            }

            // Loop through user oids updating map
            for ( ObjectIdentifier oid : principalOids ) {
                WTKeyedMap containerRoles = (WTKeyedMap) roleMemberToContainersRolesMap.get( oid );
                if ( containerRoles == null ) {

                    WTKeyedMap containerRolesMap = new WTKeyedHashMap();

                    Collection roles = new ArrayList();
                    roles.add( roleName );

                    if ( LOGGER.isDebugEnabled() ) {
                        StringBuffer sb = new StringBuffer( "collateGetContextTeamRoleMembersQueryResults - New user oid: " + oid );
                        sb.append( "\n    container user member of: " + container );
                        sb.append( "\n    container roles user member of: " + roles );
                        LOGGER.debug( sb.toString() );
                    }

                    containerRolesMap.put( container, roles );

                    roleMemberToContainersRolesMap.put( oid, containerRolesMap );

                } else {
                    Collection roles = (Collection) containerRoles.get( container );
                    if ( roles == null ) {
                        if ( LOGGER.isDebugEnabled() ) {
                            LOGGER.debug( "collateGetContextTeamRoleMembersQueryResults - New container for user: " + container );
                        }

                        roles = new ArrayList();
                        containerRoles.put( container, roles );
                    }
                    roles.add( roleName );

                    if ( LOGGER.isDebugEnabled() ) {
                        StringBuffer sb = new StringBuffer( "collateGetContextTeamRoleMembersQueryResults - Existing user oid: " + oid );
                        sb.append( "\n    container user member of: " + container );
                        sb.append( "\n    container roles user member of: " + roles );
                        LOGGER.debug( sb.toString() );
                    }
                }
            }
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "   collateGetContextTeamRoleMembersQueryResults - OUT" );
        }

        return roleMemberToContainersRolesMap;
    }
}
