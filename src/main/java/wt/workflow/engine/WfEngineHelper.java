package wt.workflow.engine;

import wt.services.ServiceFactory;

public final class WfEngineHelper
{
	public static final WfEngineService service = ServiceFactory.getService(WfEngineService.class);

	private WfEngineHelper()
	{
	}
}
