package wt.workflow.engine;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.work.StandardWorkflowService;
import wt.workflow.work.WfAssignedActivity;

public class StandardWfEngineService extends StandardManager implements WfEngineService, Serializable
{
	static final long serialVersionUID = 1;
	private static final String RESOURCE = "wt.workflow.engine.engineResource";
	private static final String CLASSNAME = StandardWfEngineService.class.getName();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardWfEngineService newStandardWfEngineService() throws WTException
	{
		StandardWfEngineService instance = new StandardWfEngineService();
		instance.initialize();
		return instance;
	}

	@Override
	public WfProcess createProcess(WfProcessTemplate template, TeamTemplateReference team, WTContainerRef containerRef)
		throws WTException
	{
		WfProcess process = new WfProcess();
		process.setName(template.getName());
		process.setDescription(template.getDescription());
		process.setState(WfState.OPEN_NOT_RUNNING);
		process.setContext(new ProcessData());
		process.setTeamTemplateId(team);
		process.setTemplate(ObjectReference.newObjectReference(template));
		try
		{
			process.setContainerReference(containerRef);
			Team processTeam = (Team) PersistenceHelper.manager.store(new Team());
			if (team != null)
				for (Object players : ((TeamTemplate) team.getObject()).getRolePrincipalMap().entrySet())
					for (Object player : (Collection) ((Map.Entry) players).getValue())
						if (player != null)
							TeamHelper.service.addRolePrincipalMap((Role) ((Map.Entry) players).getKey(), ((WTPrincipalReference) player).getPrincipal(), processTeam);
			process.setTeamId(TeamReference.newTeamReference(processTeam));
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return (WfProcess) PersistenceHelper.manager.store(process);
	}

	@Override
	public WfProcess startProcess(WfProcess process, ProcessData context) throws WTException
	{
		if (!WfState.OPEN_NOT_RUNNING.equals(process.getState()))
			throw invalidTransition("START", process);
		process.setContext(context);
		process.setState(WfState.OPEN_RUNNING);
		if (process.getTimeToStart() == null)
			process.setTimeToStart(new Timestamp(System.currentTimeMillis()));
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			process = (WfProcess) PersistenceHelper.manager.save(process);
			if (process.getTemplate() != null)
				goOn(process, (WfNodeTemplate) process.getTemplate().getObject());
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
		return (WfProcess) PersistenceHelper.manager.refresh(process);
	}

	private static void goOn(WfProcess process, WfNodeTemplate from) throws WTException
	{
		QuerySpec spec = new QuerySpec(NodeTemplateLink.class);
		spec.appendWhere(new SearchCondition(NodeTemplateLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(from).getId())), new int[] { 0 });
		boolean end = false;
		for (QueryResult links = PersistenceHelper.manager.find((StatementSpec) spec); links.hasMoreElements();)
		{
			Persistable next = ((NodeTemplateLink) links.nextElement()).getRoleBObject();
			if (next instanceof WfProcessTemplate)
				end = true;
			else if (next instanceof WfAssignedActivityTemplate)
				startActivity(process, (WfAssignedActivityTemplate) next);
			else
				goOn(process, (WfNodeTemplate) next);
		}
		if (!end)
			return;
		spec = new QuerySpec(WfAssignedActivity.class);
		spec.appendWhere(new SearchCondition(WfAssignedActivity.class, "parentProcessRef.key.id", SearchCondition.EQUAL,
			Long.valueOf(PersistenceHelper.getObjectIdentifier(process).getId())), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(WfAssignedActivity.class, WfAssignedActivity.STATE, SearchCondition.EQUAL, WfState.OPEN_RUNNING), new int[] { 0 });
		if (PersistenceHelper.manager.find((StatementSpec) spec).size() == 0)
			WfEngineHelper.service.changeState((WfProcess) PersistenceHelper.manager.refresh(process), WfTransition.COMPLETE);
	}

	private static void startActivity(WfProcess process, WfAssignedActivityTemplate template) throws WTException
	{
		WfAssignedActivity activity = new WfAssignedActivity();
		activity.setName(template.getName());
		activity.setParentProcessRef(ObjectReference.newObjectReference(process));
		activity.setTemplateReference(ObjectReference.newObjectReference(template));
		activity.setContext(process.getContext());
		activity.setState(WfState.OPEN_RUNNING);
		activity = (WfAssignedActivity) PersistenceHelper.manager.store(activity);
		if (StandardWorkflowService.createWorkItems(activity, template, process) == 0)
			changeState(PersistenceHelper.getObjectIdentifier(activity), WfTransition.COMPLETE, Boolean.FALSE);
	}

	@Override
	public QueryResult getProcesses(WfState state, WTContainerRef containerRef) throws WTException
	{
		QuerySpec spec = new QuerySpec(WfProcess.class);
		spec.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef), new int[] { 0 });
		return inState(PersistenceHelper.manager.find((StatementSpec) spec), state);
	}

	@Override
	public QueryResult getAssociatedProcesses(Persistable businessObject, WfState state, WTContainerRef containerRef) throws WTException
	{
		QuerySpec spec = new QuerySpec(WfProcess.class);
		spec.appendWhere(new SearchCondition(WfProcess.class, WfProcess.BUSINESS_OBJ_REFERENCE, SearchCondition.EQUAL,
			new ReferenceFactory().getReferenceString(businessObject)), new int[] { 0 });
		if (containerRef != null)
		{
			spec.appendAnd();
			spec.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef), new int[] { 0 });
		}
		return inState(PersistenceHelper.manager.find((StatementSpec) spec), state);
	}

	private static QueryResult inState(QueryResult result, WfState state)
	{
		Vector processes = new Vector();
		while (result.hasMoreElements())
		{
			WfProcess process = (WfProcess) result.nextElement();
			if (state == null || state.includes(process.getState()))
				processes.addElement(process);
		}
		return new QueryResult(new ObjectVector(processes));
	}

	@Override
	public WfExecutionObject changeState(WfExecutionObject object, WfTransition transition) throws WTException
	{
		WfProcess process = (WfProcess) object;
		if (!WfState.OPEN.includes(process.getState()))
			throw invalidTransition(transition.toString(), process);
		process.setState(WfTransition.COMPLETE.equals(transition) ? WfState.CLOSED_COMPLETED : WfState.CLOSED_TERMINATED);
		return (WfProcess) PersistenceHelper.manager.save(process);
	}

	public static void changeState(ObjectIdentifier oid, WfTransition transition, Boolean force) throws WTException
	{
		Persistable object = PersistenceHelper.manager.refresh(oid);
		if (!(object instanceof WfAssignedActivity))
		{
			WfEngineHelper.service.changeState((WfExecutionObject) object, transition);
			return;
		}
		WfAssignedActivity activity = (WfAssignedActivity) object;
		if (!Boolean.TRUE.equals(force) && !WfState.OPEN.includes(activity.getState()))
			throw new WTException(RESOURCE, engineResource.INVALID_TRANSITION, new Object[] { transition.toString(), activity.getName(), activity.getState() });
		activity.setState(WfTransition.COMPLETE.equals(transition) ? WfState.CLOSED_COMPLETED : WfState.CLOSED_TERMINATED);
		Transaction trx = new Transaction();
		try
		{
			trx.start();
			PersistenceHelper.manager.save(activity);
			WfProcess process = activity.getParentProcess();
			if (WfTransition.COMPLETE.equals(transition) && activity.getTemplateReference() != null && WfState.OPEN_RUNNING.equals(process.getState()))
				goOn(process, (WfNodeTemplate) activity.getTemplateReference().getObject());
			trx.commit();
			trx = null;
		}
		finally
		{
			if (trx != null)
				trx.rollback();
		}
	}

	private static WTException invalidTransition(String transition, WfProcess process)
	{
		return new WTException(RESOURCE, engineResource.INVALID_TRANSITION, new Object[] { transition, process.getName(), process.getState() });
	}
}
