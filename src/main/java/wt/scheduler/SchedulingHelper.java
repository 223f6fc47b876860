package wt.scheduler;

import wt.services.ServiceFactory;

public class SchedulingHelper
{
	public static final SchedulingService service = ServiceFactory.getService(SchedulingService.class);

	private SchedulingHelper()
	{
	}
}
