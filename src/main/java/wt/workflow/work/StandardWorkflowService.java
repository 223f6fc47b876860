package wt.workflow.work;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainer;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.team.RoleHolder2;
import wt.team.Team;
import wt.team.TeamReference;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.StandardWfEngineService;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

public class StandardWorkflowService extends StandardManager implements WorkflowService, Serializable
{
	static final long serialVersionUID = 1;
	private static final String CLASSNAME = StandardWorkflowService.class.getName();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardWorkflowService newStandardWorkflowService() throws WTException
	{
		StandardWorkflowService instance = new StandardWorkflowService();
		instance.initialize();
		return instance;
	}

	@Override
	public Vector getPoolMembers(WorkItem workItem, Role role) throws WTException
	{
		Set<WTPrincipalReference> members = new LinkedHashSet<WTPrincipalReference>();
		for (WTPrincipalReference reference : getPool(workItem, role))
			members.addAll(users(reference));
		return new Vector(members);
	}

	private static Set<WTPrincipalReference> users(WTPrincipalReference reference) throws WTException
	{
		Set<WTPrincipalReference> users = new LinkedHashSet<WTPrincipalReference>();
		WTPrincipal principal = reference.getPrincipal();
		if (principal instanceof WTGroup)
		{
			for (Enumeration e = OrganizationServicesHelper.manager.members((WTGroup) principal, true); e.hasMoreElements();)
			{
				Object member = e.nextElement();
				if (member instanceof WTUser)
					users.add(WTPrincipalReference.newWTPrincipalReference((WTUser) member));
			}
		}
		else if (principal instanceof WTUser)
			users.add(reference);
		return users;
	}

	@Override
	public Vector getPoolGroupObjects(WorkItem workItem, Role role) throws WTException
	{
		Vector groups = new Vector();
		for (WTPrincipalReference reference : getPool(workItem, role))
		{
			WTPrincipal principal = reference.getPrincipal();
			if (principal instanceof WTGroup && !groups.contains(principal))
				groups.addElement(principal);
		}
		return groups;
	}

	@Override
	public HashMap<Role, Boolean[]> getPermissionMap(WorkItem workItem) throws WTException
	{
		HashMap<Role, Boolean[]> permissions = new HashMap<Role, Boolean[]>();
		WfAssignee assignee = workItem.getAssignee();
		ProcessDataInfo info = getSetupInfo(workItem);
		if (assignee == null || info == null)
			return permissions;
		HashMap<Role, Boolean[]> routeInfo = info.getRouteSetupInfoForAssignee(getAssigneeKey(assignee, false));
		if (routeInfo == null && assignee instanceof WfActorRoleAssignee)
			routeInfo = info.getRouteSetupInfoForAssignee(getAssigneeKey(assignee, true));
		if (routeInfo != null)
			for (Map.Entry<Role, Boolean[]> entry : routeInfo.entrySet())
				permissions.put(entry.getKey(), entry.getValue().clone());
		return permissions;
	}

	@Override
	public WorkItem workComplete(WorkItem workItem) throws WTException
	{
		workItem.setComplete(true);
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			workItem = (WorkItem) PersistenceHelper.manager.save(workItem);
			WfAssignedActivity activity = (WfAssignedActivity) workItem.getSource().getObject();
			QuerySpec spec = new QuerySpec(WorkItem.class);
			spec.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(activity).getId())), new int[] { 0 });
			boolean done = true;
			for (QueryResult items = PersistenceHelper.manager.find(spec); items.hasMoreElements();)
				done &= ((WorkItem) items.nextElement()).isComplete();
			if (done)
			{
				for (QueryResult assignments = PersistenceHelper.manager.navigate(activity, "assignment", ActivityAssignmentLink.class); assignments.hasMoreElements();)
				{
					WfAssignment assignment = (WfAssignment) assignments.nextElement();
					assignment.setStatus("COMPLETED");
					PersistenceHelper.manager.save(assignment);
				}
				StandardWfEngineService.changeState(PersistenceHelper.getObjectIdentifier(activity), WfTransition.COMPLETE, Boolean.FALSE);
			}
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		return workItem;
	}

	public static int createWorkItems(WfAssignedActivity activity, WfAssignedActivityTemplate template, WfProcess process) throws WTException
	{
		Map<WTPrincipalReference, WfAssignee> principals = new LinkedHashMap<WTPrincipalReference, WfAssignee>();
		for (Enumeration e = template.getPrincipalAssignees(); e.hasMoreElements();)
		{
			WfPrincipalAssignee assignee = (WfPrincipalAssignee) e.nextElement();
			for (WTPrincipalReference user : users(assignee.getPrincipal()))
				principals.putIfAbsent(user, assignee);
		}
		for (Enumeration e = template.getRoleAssignees(); e.hasMoreElements();)
		{
			WfRoleAssignee assignee = (WfRoleAssignee) e.nextElement();
			Set<WTPrincipalReference> players = getPool(template.getContextSignature(), process, assignee.getRole());
			if (process.getTeamId() != null)
			{
				Collection team = (Collection) ((Team) process.getTeamId().getObject()).getRolePrincipalMap().get(assignee.getRole());
				if (team != null)
					players.addAll(team);
			}
			for (WTPrincipalReference player : players)
				for (WTPrincipalReference user : users(player))
					principals.putIfAbsent(user, assignee);
		}
		if (principals.isEmpty())
			return 0;
		WfAssignment assignment = new WfAssignment();
		assignment.setStatus("POTENTIAL");
		ActivityAssignmentLink link = new ActivityAssignmentLink();
		link.setRoleAObject(activity);
		link.setRoleBObject(PersistenceHelper.manager.store(assignment));
		PersistenceHelper.manager.store(link);
		try
		{
			for (Map.Entry<WTPrincipalReference, WfAssignee> entry : principals.entrySet())
			{
				WfPrincipalAssignee assignee = new WfPrincipalAssignee();
				assignee.setPrincipal(entry.getKey());
				assignee.setRequired(entry.getValue().isRequired());
				WorkItem workItem = WorkItem.newWorkItem();
				workItem.setSource(ObjectReference.newObjectReference(activity));
				workItem.setAssignee(assignee);
				PersistenceHelper.manager.store(workItem);
			}
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return principals.size();
	}

	private static String getAssigneeKey(WfAssignee assignee, boolean actorRoleDisplay) throws WTException
	{
		if (assignee instanceof WfRoleAssignee)
			return ((WfRoleAssignee) assignee).getRole().toString() + "_Role";
		if (assignee instanceof WfPrincipalAssignee)
			return ((WfPrincipalAssignee) assignee).getPrincipal().getDisplayName() + "_Principal";
		if (assignee instanceof WfActorRoleAssignee)
		{
			WfActorRoleAssignee actorRoleAssignee = (WfActorRoleAssignee) assignee;
			return (actorRoleDisplay ? actorRoleAssignee.getActorRole().getDisplay() : actorRoleAssignee.getActorRole().toString()) + "_ActorRole";
		}
		if (assignee instanceof WfVariableAssignee)
			return ((WfVariableAssignee) assignee).getVarName() + "_Var";
		return null;
	}

	private static WfActivity getActivity(WorkItem workItem) throws WTException
	{
		ObjectReference source = workItem.getSource();
		return source == null ? null : (WfActivity) source.getObject();
	}

	private static ProcessDataInfo getSetupInfo(WorkItem workItem) throws WTException
	{
		WfActivity activity = getActivity(workItem);
		if (activity == null || activity.getTemplateReference() == null)
			return null;
		WfTemplateObject template = (WfTemplateObject) activity.getTemplateReference().getObject();
		return template == null ? null : template.getContextSignature();
	}

	private static Set<WTPrincipalReference> getPool(WorkItem workItem, Role role) throws WTException
	{
		ProcessDataInfo info = getSetupInfo(workItem);
		return getPool(info, info == null ? null : getActivity(workItem).getParentProcess(), role);
	}

	private static Set<WTPrincipalReference> getPool(ProcessDataInfo info, WfProcess process, Role role) throws WTException
	{
		Set<WTPrincipalReference> pool = new LinkedHashSet<WTPrincipalReference>();
		if (info == null || info.getResourcePool() == null || info.getResourcePool().get(role) == null)
			return pool;
		ReferenceFactory factory = new ReferenceFactory();
		for (String entry : info.getResourcePool().get(role))
		{
			if (entry.equalsIgnoreCase("Context Team") || entry.equalsIgnoreCase("Container Team"))
			{
				WTContainer container = process == null ? null : process.getContainer();
				if (container instanceof ContainerTeamManaged)
					addParticipants(pool, ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) container));
			}
			else if (entry.startsWith(Role.class.getName()))
			{
				TeamReference teamReference = process == null ? null : process.getTeamId();
				if (teamReference != null)
				{
					Collection players = (Collection) ((Team) teamReference.getObject()).getRolePrincipalMap().get(Role.toEnumeratedType(entry));
					if (players != null)
						pool.addAll(players);
				}
			}
			else if (entry.length() > 0)
			{
				Object reference = factory.getReference(entry);
				if (reference instanceof WTPrincipalReference)
					pool.add((WTPrincipalReference) reference);
				else if (reference instanceof ObjectReference)
				{
					Persistable object = ((ObjectReference) reference).getObject();
					if (object instanceof WTPrincipal)
						pool.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) object));
					else
						addParticipants(pool, object);
				}
			}
		}
		return pool;
	}

	private static void addParticipants(Set<WTPrincipalReference> pool, Object team) throws WTException
	{
		if (team instanceof RoleHolder2)
		{
			RoleHolder2 holder = (RoleHolder2) team;
			for (Object role : holder.getRoles())
				for (Enumeration e = holder.getPrincipalTarget((Role) role); e.hasMoreElements();)
					pool.add((WTPrincipalReference) e.nextElement());
		}
		else if (team instanceof WTRoleHolder2)
			for (Object players : ((WTRoleHolder2) team).getRolePrincipalMap().values())
				pool.addAll((Collection) players);
	}
}
