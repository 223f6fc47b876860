package wt.workflow.engine;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;

@RemoteInterface
public interface WfEngineService
{
	public WfProcess createProcess(WfProcessTemplate template, TeamTemplateReference team, WTContainerRef containerRef)
		throws WTException;

	public WfProcess startProcess(WfProcess process, ProcessData context) throws WTException;

	public QueryResult getProcesses(WfState state, WTContainerRef containerRef) throws WTException;

	public QueryResult getAssociatedProcesses(Persistable businessObject, WfState state, WTContainerRef containerRef) throws WTException;

	public WfExecutionObject changeState(WfExecutionObject object, WfTransition transition) throws WTException;
}
