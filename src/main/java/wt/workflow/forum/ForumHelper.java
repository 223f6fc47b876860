package wt.workflow.forum;

import wt.services.ServiceFactory;

public final class ForumHelper
{
	public static final ForumService service = ServiceFactory.getService(ForumService.class);

	private ForumHelper()
	{
	}
}
