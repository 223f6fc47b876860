package wt.inf.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.events.summary.CompleteSummaryEvent;
import wt.events.summary.ModifyTeamSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationServicesHelper;
import wt.org.StandardOrganizationServicesManager;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalLink;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfState;

public class StandardContainerTeamService extends StandardManager implements
        wt.inf.team.ContainerTeamServiceSvr, ContainerTeamService, java.io.Serializable
{
    private static boolean USE_RECOMPUTE_QUEUE;

    public static StandardContainerTeamService service=null;

    private static final AccessPermissionSet READ_PERMISSION_SET = new AccessPermissionSet();
    private static final Logger LOGGER;

    public void removeRole( ContainerTeam team, Role role )
        throws WTException
    {
        // get the Administrator role for the the container and compare
        String LOCAL_TEAM_RESOURCE_MSG = "wt.inf.team.teamResource";

        List containers = null;
        WTContainer container = null;
        Role adminRole;
        
        // A shared team takes its admin role from the team class. A local team takes it from the
        // first container found for the team.
        if(team.isShared())
        {
            adminRole = WTContainerHelper.getAdminRole( team.getClass() );
        }
        else
        {
            containers = findContainersForTeam( team );
            container =  (WTContainer)containers.get( 0 );
            adminRole = WTContainerHelper.getAdminRole( (ContainerTeamManaged) container );
        }
        // The admin role can never be removed. The message names the shared team, or the container
        // for a local team.
        if( role.equals( adminRole ) )
        {
            Object[] args = new Object[ 2 ];
            args[ 0 ] = adminRole.toString();
            if(team.isShared())
                args[ 1 ] = team.getName();
            else
                args[ 1 ] = container.getName();
            String msg = WTMessage.getLocalizedMessage( LOCAL_TEAM_RESOURCE_MSG, "86", args );
            throw new WTException( msg );
        }

        // MODIFY access on the team is checked while enforcement is still on. Everything after
        // line 108 runs with enforcement off.
        AccessControlHelper.manager.checkAccess( team, AccessPermission.MODIFY );

        Transaction tx = new Transaction();
        // The previous enforcement setting is kept and restored in the finally block, whether the
        // transaction commits or rolls back.
        boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            tx.start();
            WTGroup group = findContainerTeamGroup( team, "roleGroups", role.toString() );

            if(team.isShared())
            {
                // For a shared team the containers were not looked up above, so they are fetched
                // here.
                if(containers == null)
                {
                    containers = findContainersForTeam( team );
                }
                ContainerTeam containerTeam = null;
                for(int i = 0; i < containers.size();i++)
                {
                    ContainerTeamReference ref = ((ContainerTeamManaged)containers.get( i )).getContainerTeamReference();
                    if(ref != null)
                    {
                        containerTeam = (ContainerTeam)ref.getObject();
                        // For each container that has a local team, READ on the removed role group
                        // is revoked from that team's teamMembers and GUEST groups.
                        WTPrincipalReference guestUser = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup( containerTeam, "GUEST", "GUEST" ));
                        WTPrincipalReference teamUser = WTPrincipalReference.newWTPrincipalReference(findContainerTeamGroup( containerTeam, "teamMembers", "teamMembers" ));

                        AccessControlServerHelper.manager.removePermissions( group, teamUser, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER );
                        AccessControlServerHelper.manager.removePermissions( group, guestUser, READ_PERMISSION_SET, AdHocAccessKey.WNC_CONTAINER );
                        PersistenceHelper.manager.save( group );
                    }
                }
            }
            WTGroup roleGroup = null;
            Vector users = new Vector();

            ObjectVector vRoleGroups = new ObjectVector();
            String roleFullName = getRoleGroupName( role );

            // Only the first role group whose name matches the role's full name is deleted and
            // reported in a REMOVE_ROLE event; the loop then stops.
            findContainerTeamPrincipals( team.getRolePrincipalMap(), "roleGroups", vRoleGroups, true );
            for( Enumeration vRoleGroupsEnum = vRoleGroups.elements(); vRoleGroupsEnum.hasMoreElements(); )
            {
                roleGroup = (WTGroup) vRoleGroupsEnum.nextElement();
                if( roleGroup.getName().equals( roleFullName )  )
                {
                    // collect the participants to remove
                    for (Enumeration roleMembers = roleGroup.members(); roleMembers.hasMoreElements();)
                    {
                        // Members are copied out before the group is deleted, because the group
                        // cannot be enumerated once it is gone.
                        users.add( roleMembers.nextElement() );
                    }
                    // now remove the group.
                    DirectoryHelperSvr.delete( roleGroup );

                    ArrayList<Role> deletedRoles = new ArrayList<Role>( 1 );
                    deletedRoles.add( role );

                    ContainerTeamServiceEvent evt = new ContainerTeamServiceEvent( "REMOVE_ROLE", team, deletedRoles );
                    getManagerService().dispatchVetoableEvent( evt, evt.getEventKey() );

                    break;
                }
            }
            
            // The pendingUsers cleanup below applies only to local teams, using the first
            // container found.
            ContainerTeamManaged managedContainer = null;
            if(!team.isShared())
                managedContainer = (ContainerTeamManaged)findContainersForTeam( team ).get( 0 );
            
            for( Enumeration usersEnum = users.elements(); usersEnum.hasMoreElements(); )
            {
                WTPrincipal principal = (WTPrincipal) usersEnum.nextElement();
                ModifyTeamSummaryEvent.getSummaryEvent().contribute(team, createTempMap(role, principal, team), "REMOVE_PARTICIPANT");
                // The role group is already deleted here, so isMember reports whether the
                // principal still belongs through another role. Container internals are dropped
                // only when it does not.
                if(!isMember( team, principal ))
                    removePrincipalFromContainerInternals( team, principal, role );
                
                // need to remove the principal from the pendingUsers group
                if ( managedContainer != null )
                    tryToRemovePrincipalFromPendingUsersGroup( managedContainer, principal );
                
            }
            
            if ( containers != null )
            {
                try 
                {
                     dispatchVetoableMultiObjectEvent( containers, "DELETE_CONTEXT_TEAM_GROUP", team, roleGroup );
                }
                catch ( WTPropertyVetoException wpve ) {
                    throw new WTException( wpve );
                }
            }
            
            tx.commit();
            // Clearing tx marks success so the finally block skips the rollback.
            tx = null;
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
            SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
        }
    }

    public void replaceUser(ContainerTeamReference containerTeamReference, WTUser existingUser, WTUser replaceUser, boolean cpy ) throws WTException
    {
        replaceUser( containerTeamReference, existingUser, replaceUser, cpy, false );
    }

    public void recomputeMembership(
        ContainerTeamManaged context)
        throws WTException {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug( "=> recomputeMembership: " + context.getName() );
            }
            ContainerTeam containerTeam = (context.getContainerTeamReference() != null)
                ? (ContainerTeam)context.getContainerTeamReference().getObject() : null;

            ContainerTeam sharedTeam = (context.getSharedTeamReference() != null)
                ? (ContainerTeam)context.getSharedTeamReference().getObject() : null;

            // Without the queue both teams are recomputed inline. Otherwise they are recomputed by
            // object identifier with no event and no affected-user set.
            if(!USE_RECOMPUTE_QUEUE) {
                if ( containerTeam != null )
                    recompute( containerTeam, null, null );
                if ( sharedTeam != null )
                    recompute( sharedTeam, null, null );
            } else {
                if(containerTeam != null)
                    recomputeMembership( getOid( containerTeam ), null, null );
                if(sharedTeam != null)
                    recomputeMembership( getOid( sharedTeam ), null, null );
            }

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "   recomputeMembership - OUT " + context.getName() );
        }

    public void loginToContainer( WTContainerRef container, WTUser user ) throws WTException
    {
        try {
             // The vetoable CONTAINER_LOGIN event is sent before any change, so a veto aborts the
             // login as a WTException.
             ContainerTeamServiceEvent vete = new ContainerTeamServiceEvent(this, "CONTAINER_LOGIN", container.getContainer(), true);
             vete.setUser(user);
             service.getManagerService().dispatchVetoableEvent(vete, vete.getEventKey());
            WTContainer theContainer = container.getReferencedContainer();
            // Only Project2 containers keep a pendingUsers group. Logging in removes the user from
            // it with access enforcement off.
            if(theContainer instanceof Project2)
            {
                boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
                try
                {
                   ContainerTeam team = getContainerTeam( (Project2) theContainer, false);
                    if(team != null)
                    {
                        WTGroup pendingUsers = findContainerTeamGroup( team, "pendingUsers", "pendingUsers" );
                        DirectoryHelperSvr.removeMember(pendingUsers, user);
                    }
                }
                finally
                {
                    SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
                }
            }
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            throw new WTException( wpve );
        }
    }
    
    public void recomputeMembership(WTGroup group) throws WTException
    {
        // The group is evicted from the principal cache first so the member enumeration below
        // reflects its current state.
        StandardOrganizationServicesManager.getPrincipalCache().
            removePrincipal(group);

        Enumeration members = OrganizationServicesHelper.manager.
                    members(group, true);
        // A WTHashSet keeps each affected member once.
        WTCollection membersSet = new WTHashSet();
        while (members.hasMoreElements())
            membersSet.add(members.nextElement());
        
        recomputeMembership(group, "RECOMPUTE_GROUP", membersSet);
    }

    /**
     * Finds the container teams associated with the group and recomputes
     * their membership.
     **/
    public void recomputeMembership(WTGroup group, String event,
            WTCollection affectedUsers) throws WTException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> recomputeMembership(WTGroup, Set): " + group.getName() );
        }
        Object[] teams = findContainerTeams(group).toArray();

        for (int i = 0; i < teams.length; i++)
        {
            ObjectIdentifier oid = null;

            // findContainerTeams may yield identifiers, team references or persisted teams. All
            // are reduced to an ObjectIdentifier before recomputing.
            if (teams[i] instanceof ObjectIdentifier)
                oid = (ObjectIdentifier)teams[i];
            else
            if (teams[i] instanceof ContainerTeamReference)
                oid = (ObjectIdentifier)(((ContainerTeamReference)teams[i]).getKey());
            else
                oid = PersistenceHelper.getObjectIdentifier((Persistable) teams[i]);

            recomputeMembership( oid, event, affectedUsers);
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "<= recomputeMembership(WTGroup, Set): " + group.getName() );
        }
    }

    public ContainerTeamManaged inactivate(ContainerTeamManaged container, ContainerTeamManagedState inactivatedProcessState) throws WTException {
        
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> inactivate: " + container.getName() + ", state = " +
                inactivatedProcessState );
        }
        // Only a non-active state may be set here. DEFINED and RUNNING are rejected with message
        // key "7".
        if( inactivatedProcessState.equals( ContainerTeamManagedState.DEFINED ) || inactivatedProcessState.equals( ContainerTeamManagedState.RUNNING ) )
        {
            Object args[] = { inactivatedProcessState.getDisplay()};
            throw new WTException( "wt.inf.team.teamResource", "7", args );
        }
        ContainerTeamManagedState oldState = container.getCtmState();
        Transaction tx = new Transaction();
        try
        {
            tx.start();
            ContainerTeam team = (ContainerTeam) container.getContainerTeamReference().getObject();
            WTGroup teamMembersGroup = findGroup( team, "teamMembers", "teamMembers" );
            WTGroup roleGroups = findGroup( team, "roleGroups", "roleGroups" );
            // Taking roleGroups out of teamMembers reverses what activate adds at line 506.
            if( roleGroups != null && teamMembersGroup != null )
            {
                DirectoryHelperSvr.removeMember( teamMembersGroup, roleGroups );
            }
            // Running workflow processes are terminated and checkouts undone only for COMPLETED or
            // CANCELLED. Other inactive states leave them in place.
            if( inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) || inactivatedProcessState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                wt.fc.QueryResult rs = WfEngineHelper.service.getProcesses( WfState.OPEN_RUNNING, WTContainerRef.newWTContainerRef( container ) );
                terminateProcesses( rs );
                rs = WorkInProgressHelper.service.findCheckedOutObjects( container );
                WTList checkedOutObjectList = new WTArrayList();
                if( rs.hasMoreElements() )
                {
                    checkedOutObjectList.addAll( rs );
                    WorkInProgressHelper.service.undoCheckouts( checkedOutObjectList );
                }
            }
            // The container is locked and re-read before its info is changed, and the locked copy
            // is what gets updated and returned.
            container = (ContainerTeamManaged) ContainerTeamServerHelper.lock( container );
            ContainerTeamManagedInfo processInfo = container.getContainerTeamManagedInfo();
            processInfo.setActiveFlag( false );
            processInfo.setState( inactivatedProcessState );
            if ( inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) || inactivatedProcessState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                // The timestamp is truncated to whole seconds, e.g. 1700000123456 ms becomes
                // 1700000123000.
                processInfo.setActualEnd( new java.sql.Timestamp( ( ( System.currentTimeMillis() / 1000 ) * 1000 ) ) );
            }
            WTGroup invitedUsers = findContainerTeamGroup( container, "INVITED", "INVITED" );
            // The INVITED group is emptied so pending invitations lapse with the container.
            for( Enumeration principalList = invitedUsers.members(); principalList.hasMoreElements(); )
            {
                WTPrincipal guestUser = (WTPrincipal) principalList.nextElement();
                DirectoryHelperSvr.removeMember( invitedUsers, guestUser );
            }
            container.setContainerTeamManagedInfo( processInfo );
            PersistenceServerHelper.manager.update( container );
            dispatchVetoableEvent(container,"STATE_CHANGE",null,null,oldState,false );
            // The completion summary is contributed only for a Project2 reaching COMPLETED.
            if(inactivatedProcessState.equals( ContainerTeamManagedState.COMPLETED ) && container instanceof Project2) {
                CompleteSummaryEvent vsme = CompleteSummaryEvent.getSummaryEvent();
                vsme.contribute(container);
            }
            tx.commit();
            tx = null;
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            throw new WTException( wpve );
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   inactivate - OUT" );
        return container;
    }

    public void linkSharedAndLocalTeam(Vector containers) throws WTException
    {
        for(int i = 0; i < containers.size();i++)
        {
            ContainerTeamManaged managedObject = (ContainerTeamManaged)containers.get( i );
            ContainerTeamManagedInfo info = managedObject.getContainerTeamManagedInfo();
            
            ContainerTeamReference localRef = info.getContainerTeamId();
            ContainerTeamReference sharedRef = info.getSharedTeamId();
            
            // Containers without both a local and a shared team are skipped.
            if(sharedRef != null && localRef != null)
            {
                ContainerTeam sharedTeam = (ContainerTeam)sharedRef.getObject();
                ContainerTeam localTeam = (ContainerTeam)localRef.getObject();
                //only link this to local if it isnt already there
                if(!isSharedAndLocalTeamLinked( sharedTeam, localTeam) && sharedTeam.isExtendable())
                {
                    SharedLocalTeamLink link = SharedLocalTeamLink.newSharedLocalTeamLink( sharedTeam, localTeam );
                    PersistenceHelper.manager.save( link );
                }
            }
        }
    }

    public boolean isSharedAndLocalTeamLinked( ContainerTeam team, ContainerTeam localTeam ) throws IllegalArgumentException, WTException
    {
        // The first argument must be a shared team and the second a local team; any other
        // combination throws.
        if(!(team.isShared() && !localTeam.isShared()))
            throw new IllegalArgumentException("sharedTeam (first parameter) must be a shared container team, and containerTeam (second parameter) must be a non-shared local team");

        try 
        {
            QuerySpec qs = new QuerySpec();
            QuerySpec qslocal = new QuerySpec();
            QueryResult containerTeamResult = new QueryResult();
            
            qs.setAdvancedQueryEnabled(true);
            // The outer query selects the constant 1 from no table, filtered by EXISTS. It returns
            // a row exactly when a link with both keys exists.
            qs.appendSelect(new ConstantExpression(new Integer(1)), false);
            qs.appendFrom(new NullTableExpression());
            
            int idx_from = qslocal.appendClassList( SharedLocalTeamLink.class, false );
            qslocal.appendSelect( new ClassAttribute( SharedLocalTeamLink.class, "roleAObjectRef.key.id" ), idx_from, false );
            qslocal.appendWhere( new SearchCondition( SharedLocalTeamLink.class,
                    "roleAObjectRef.key", "=",
                    PersistenceHelper.getObjectIdentifier(team) ),
                idx_from );
            qslocal.appendAnd();
            
          qslocal.appendWhere( new SearchCondition( SharedLocalTeamLink.class,
                            "roleBObjectRef.key", "=",
                            PersistenceHelper.getObjectIdentifier(localTeam) ),
                idx_from );
            
            qs.appendWhere(new ExistsExpression(qslocal));
            
            containerTeamResult = PersistenceServerHelper.manager.query(qs);
            
            if(containerTeamResult.size() == 0)
                return false;
            
            return true;
        } 
        catch ( QueryException e ) {
            e.printStackTrace();
        }
        catch ( WTException e ) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    public ContainerTeamManaged activate(ContainerTeamManaged container) throws WTException {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> activate: " + container.getName() + ", state = " +
                container.getCtmState() );
        }
        // A container already RUNNING is returned unchanged, without locking or dispatching an
        // event.
        if( container.getCtmState().equals( ContainerTeamManagedState.RUNNING ) )
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "   activate - OUT: already running" );
            return container;
        }
        Vector members = new Vector();
        ContainerTeamManagedState oldState = container.getCtmState();
        Transaction tx = new Transaction();
        ContainerTeam containerTeam = null;
        try
        {
            tx.start();
            container = (ContainerTeamManaged) ContainerTeamServerHelper.lock(container);
            ContainerTeamManagedInfo processInfo = container.getContainerTeamManagedInfo();
            processInfo.setActiveFlag( true );
            processInfo.setState( ContainerTeamManagedState.RUNNING );
            // Reactivating a finished container clears its actual end date. The start date is
            // reset to now on every activation.
            if( oldState.equals( ContainerTeamManagedState.COMPLETED ) || oldState.equals( ContainerTeamManagedState.CANCELLED ) )
            {
                processInfo.setActualEnd( null );
            }
            long currentTime = System.currentTimeMillis();
            // strip off the millisecond component of the timestamp
            currentTime = ( currentTime / 1000 ) * 1000;
            processInfo.setActualStart( new java.sql.Timestamp( currentTime ) );
            container.setContainerTeamManagedInfo( processInfo );
            container = (ContainerTeamManaged) PersistenceHelper.manager.save( container );
            ContainerTeamReference pointerToContext = processInfo.getContainerTeamId();
            if( pointerToContext != null )
            {
                containerTeam = (ContainerTeam) pointerToContext.getObject();
                // Adding roleGroups into teamMembers is the reverse of the removal in inactivate.
                WTGroup roleGroup = findContainerTeamGroup( containerTeam, null, "roleGroups" );
                WTGroup teamMembersGroup = findContainerTeamGroup( containerTeam, "teamMembers", "teamMembers" );
                DirectoryHelperSvr.addMember( teamMembersGroup, roleGroup );
            }
            else
            {
                // Without a local team the shared team supplies the members to invite, but no role
                // group is linked.
                ContainerTeamReference pointerToSharedTeam = processInfo.getSharedTeamId();
                if( pointerToSharedTeam != null )
                {
                    containerTeam = (ContainerTeam) pointerToSharedTeam.getObject();
                }
            }
            WTPrincipal owner = container.getOwner();
            boolean localAccessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
            try
            {
                // Invitations are collected inside the transaction but sent only after it commits,
                // see line 541. The owner is passed so it can be treated separately.
                populateInvitationsToSend( members, containerTeam.getMembers().elements(), owner );
            }
            finally
            {
                SessionServerHelper.manager.setAccessEnforced( localAccessEnforced );
            }
            dispatchVetoableEvent(container,"STATE_CHANGE",null,null,oldState,false );
            tx.commit();
            tx = null;
        }
        catch ( WTPropertyVetoException wpve ) {
            // A veto is printed and not rethrown. tx is still set, so the finally block rolls back
            // and the caller gets the container as reloaded at line 499.
            wpve.printStackTrace();
        }
        finally
        {
            if( tx != null )
            {
                tx.rollback();
            }
        }
        try{
            // Invitations go out only after the commit succeeded (tx is null), so a vetoed state
            // change or rollback sends none. Each member gets a separate sendInvite call with a
            // one-element list.
            if( tx == null && (!members.isEmpty() && containerTeam != null))
            {
                for(Iterator itr=members.iterator();itr.hasNext();){
                    WTList memberList = new WTArrayList();
                    memberList.add(itr.next());
                    sendInvite( container, containerTeam, memberList, null, !containerTeam.isShared(), false );
                }
            }
        }
        catch ( WTPropertyVetoException wpve ) 
        {
            wpve.printStackTrace();
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   activate - OUT: state = " +
                container.getCtmState() );
        return container;
    }

    public QueryResult findRolePrincipalMap(Role role, WTPrincipal user, ContainerTeam team) throws WTException {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "=> findRolePrincipalMap: " + role + ", principal = " +
                user + ", team = " + team);
        }

        QuerySpec qs = new QuerySpec(RolePrincipalMap.class, RolePrincipalLink.class);

        // A null role or user means no filter on that attribute. AND is added only when both
        // conditions are present.
        if (role!=null)
            qs.appendWhere(new SearchCondition(RolePrincipalMap.class,
                                             "role", "=", role), 0);

        if (user!=null)
        {
            if (role!=null)
                qs.appendAnd();

            qs.appendWhere(new SearchCondition(RolePrincipalMap.class, "principalParticipant.key",
                "=", getOid(user)), 0);
        }

        // Only role-principal maps reached from this team through theRolePrincipalMap are
        // returned.
        QueryResult qr = PersistenceHelper.manager.navigate(team,
            "theRolePrincipalMap", qs, true);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug( "   findRolePrincipalMap - OUT: " + qr.size() );

        return qr;
    }

    public Enumeration findSharedTeams(OrgContainer container, boolean isModelProject) throws WTException {
        return findSharedTeams( container, isModelProject, null);
    }

    public Enumeration findContainerTeamGroups(ContainerTeamManaged context, String databaseKeys) throws WTException
    {
        Set sTeamNames = new HashSet();
        Set groups= new HashSet();

        // The first pass uses the team from getContainerTeam with false, the second with true.
        for (int i=0; i <2; i++)
        {

            ContainerTeam theTeam=getContainerTeam(context, (i==0) ? false : true);
            if ( theTeam != null)
            {
                Enumeration e=findContainerTeamGroups(theTeam, databaseKeys);

                while(e.hasMoreElements())
                {
                    WTGroup theGroup=(WTGroup) e.nextElement();

                    // Groups are matched by name, so a group from the second pass is skipped if a
                    // group of the same name was already taken.
                    if ( !sTeamNames.contains(theGroup.getName()))
                    {
                        sTeamNames.add(theGroup.getName());
                        groups.add(theGroup);

                    }//if

                }//while

            }

        }//for 2 times

        // The result comes from a HashSet, so the groups are in no particular order.
        return Collections.enumeration(groups);

    }//findContainerTeamGroups(...)


}//StandardContainerTeamService
