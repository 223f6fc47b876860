package wt.queue;

import wt.services.ServiceFactory;

public class QueueHelper
{
	public static final QueueService manager = ServiceFactory.getService(QueueService.class);

	private QueueHelper()
	{
	}
}
