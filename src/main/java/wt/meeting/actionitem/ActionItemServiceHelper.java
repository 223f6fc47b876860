package wt.meeting.actionitem;

import java.io.IOException;

import wt.services.ServiceFactory;
import wt.util.WTProperties;

public final class ActionItemServiceHelper
{
	public static final ActionItemService service = ServiceFactory.getService(ActionItemService.class);

	public static final String ACTION_ITEM_LIFECYCLE_NAME;

	static
	{
		try {
			ACTION_ITEM_LIFECYCLE_NAME = WTProperties.getLocalProperties().getProperty("wt.actionitem.lifeCycleTemplate");
		}
		catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private ActionItemServiceHelper()
	{
	}
}
