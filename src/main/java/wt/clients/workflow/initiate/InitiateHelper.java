package wt.clients.workflow.initiate;

import wt.inf.container.WTContainerRef;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;

public final class InitiateHelper
{
	private InitiateHelper()
	{
	}

	public static WfProcess createProcess(WfProcessTemplate template, TeamTemplateReference team, WTContainerRef containerRef)
		throws WTException
	{
		return WfEngineHelper.service.createProcess(template, team, containerRef);
	}

	public static WfProcess startProcess(WfProcess process, ProcessData context) throws WTException
	{
		return WfEngineHelper.service.startProcess(process, context);
	}
}
