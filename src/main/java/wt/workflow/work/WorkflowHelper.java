package wt.workflow.work;

import wt.services.ServiceFactory;

public final class WorkflowHelper
{
	public static final WorkflowService service = ServiceFactory.getService(WorkflowService.class);

	private WorkflowHelper()
	{
	}
}
