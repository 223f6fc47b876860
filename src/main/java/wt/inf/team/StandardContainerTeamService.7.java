package wt.inf.team;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.QueryResult;
import wt.inf.container.OrgContainer;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.team.TeamHelper;
import wt.util.WTException;

public class StandardContainerTeamService extends StandardManager
implements ContainerTeamServiceSvr, ContainerTeamService, java.io.Serializable
{

	public static StandardContainerTeamService service = null;

	private static final Logger LOGGER = Logger.getLogger(StandardContainerTeamService.class);

	/**
	 * Find the first shared container team that has a role principal
	 * that is the given group or has the given group as a member.
	 */
	@Override
	public ContainerTeam findSharedContainerTeamForGroup(WTGroup group, OrgContainer container)
	throws WTException
	{
		ContainerTeam inheritedTeam = null;

		// Access enforcement is off for the scan so that every shared team and role is seen. The
		// old setting is restored in finally, which keeps an enclosing caller's state intact.
		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// Start scanning down the list							
			Enumeration e = findSharedTeams(container, false/*don't need to check enabled*/);
			// The scan stops at the first team that matches, but all roles of that team are still
			// walked.
			while (e.hasMoreElements() && inheritedTeam == null)
			{
				// Each row is an Object array whose first column is the selected ContainerTeam.
				Object[] ob = (Object[]) e.nextElement();
				ContainerTeam child = (ContainerTeam) ob[0];

				Map roleMap = child.getRolePrincipalMap();
				Object[] keys = roleMap.keySet().toArray();

				for ( int i = 0 ; i < keys.length ; i++ )
				{
					List partici = (List) roleMap.get( keys[i] );

					for ( int i1 = 0 ; i1 < partici.size() ; i1++ )
					{
						// Every role participant is cast to WTGroup, so a role that holds a user
						// principal throws ClassCastException here.
						WTGroup prin = (WTGroup) (((WTPrincipalReference) partici.get( i1 )).getPrincipal());

						// Also looks at membership
						if (prin.equals(group) || OrganizationServicesHelper.manager.isMember(prin, group))
						{
							inheritedTeam = child;
						}
					}
				}
			}
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);			
		}
		return inheritedTeam;
	}

	/**
	 * Find the NFT creator group in the Filter Template Creator role.
	 * 
	 * @return The group, if exists, or null if not.
	 * 
	 * @throws WTException
	 */
	@Override
	public WTGroup findNFTCreatorGroup(OrgContainer container)
	throws WTException
	{
		WTGroup nftGroup = null;

		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// Only the first role principal map is used; any further maps are ignored.
			QueryResult mapRole = TeamHelper.service.findRolePrincipalMap(Role.toRole("Filter Template Creator"), null, container);
			
			if (mapRole.hasMoreElements())
			{
				RolePrincipalMap map = (RolePrincipalMap) mapRole.nextElement();				
				
				WTPrincipalReference presult = map.getPrincipalParticipant();

				nftGroup = (presult != null) ? (WTGroup) presult.getPrincipal() : null;
			}			
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);			
		}

		// This check runs after enforcement is restored, so the caller still needs READ on the
		// group that was found.
		AccessControlHelper.manager.checkAccess(nftGroup, AccessPermission.READ);
		
		return nftGroup;
	}

   /**
    * Determines if the session user is an NFT creator, i.e. a member of the
    * group in the Filter Template Creator role. If no NFT group is found,
    * returns false.
    * 
    * The group is looked up without regard to access controls, so any
    * group the user might be in is found.
    */
	@Override
	public boolean isNFTCreator(OrgContainer container) throws WTException
	{
		WTGroup nftGroupAsAdmin = null;

		boolean enforceOld = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			QueryResult mapRole = TeamHelper.service.findRolePrincipalMap(Role.toRole("Filter Template Creator"), null, container);
			
			if (mapRole.hasMoreElements())
			{
				RolePrincipalMap map = (RolePrincipalMap) mapRole.nextElement();				
				
				WTPrincipalReference presult1 = map.getPrincipalParticipant();

				nftGroupAsAdmin = (presult1 != null) ? (WTGroup) presult1.getPrincipal() : null;
			}			

			if (nftGroupAsAdmin != null)
			{
				// Returning here still runs finally, so enforcement is restored.
				return nftGroupAsAdmin.isMember(SessionHelper.getPrincipal());
			}
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforceOld);
		}

		// Also reached when no map exists or the map has no participant.
		return false;
	}
	
	
	@Override
	public Enumeration findSharedTeams(OrgContainer container, boolean enableOnly, String containerTeamName)
	throws WTException
	{
		QuerySpec qs = new QuerySpec();
		int i = qs.appendClassList(ContainerTeam.class,true);
		int[] indexC = { i };

		// Select where containerReference.key=oid
		qs.appendWhere(new SearchCondition(ContainerTeam.class, "containerReference.key", "=", getOid(container)), indexC);
		qs.appendAnd();

		// Select where isShared = true
		qs.appendWhere(new SearchCondition(ContainerTeam.class, "shared", "TRUE"), indexC);

		// When this is false, disabled shared teams are returned too.
		if (enableOnly)
		{
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(ContainerTeam.class, "enabled", "TRUE"), indexC);
		}

		// Select where the container team name is like the given name, '*' as wildcard
		if (containerTeamName != null && !containerTeamName.equals("")) 
		{
			String name = containerTeamName;
			// For example, "Eng*" becomes "Eng%". A percent or underscore already in the name
			// keeps its LIKE meaning.
			name = name.replace('*', '%');
			
			qs.appendAnd();

			ConstantExpression constant = new ConstantExpression(name);
			((ConstantExpression) constant).setUseBind(true);
			qs.appendWhere(new SearchCondition(new ClassAttribute(ContainerTeam.class, "name"), "LIKE", constant), indexC);
		}

		Enumeration qrsht = query(qs).getEnumeration();

		return qrsht;
	}


	@Override
	protected void performStartupProcess() throws ManagerException
	{
		// finally reinstates this context, so the administrator session set below ends with
		// startup.
		SessionContext localSessionContext = SessionContext.newContext();
		try
		{
			registerAsListener();
			registerEvents();

			StandardManager localStandardManager = (StandardManager) ManagerServiceFactory.getDefault().getManager(ContainerTeamService.class);
			service = (StandardContainerTeamService) localStandardManager;
			try
			{
				SessionHelper.manager.setAdministrator();
			}
			catch (UserNotFoundException e)
			{
				// Expected during installation; OK to ignore
				LOGGER.error("Container Team Service: failed to set Administrator (ok if installation)");
				// Returning skips startScheduleQueue, so no schedule starts in that case.
				return;
			}
			catch (WTException wte)
			{
				// Any other WTException aborts startup. UserNotFoundException has to be caught
				// before this broader handler.
				throw new ManagerException(this, wte, "unable to create the CtPeriodicRecomputeQueue");
			}
			//Runs the scheduled queue to start the scheduling of the processes
			startScheduleQueue();
		}
		catch (WTException localWTException)
		{
			throw new ManagerException(this, localWTException, "Could not initialize Container Team Admin service.");
		}
		catch (Throwable localThrowable)
		{
			// Wraps every remaining error, including errors from listener registration and the
			// schedule queue.
			throw new ManagerException(this, localThrowable, "Error from listeners.");
		}
		finally
		{
			SessionContext.setContext(localSessionContext);
		}
	}
}
