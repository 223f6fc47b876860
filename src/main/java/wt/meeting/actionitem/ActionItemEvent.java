package wt.meeting.actionitem;

import wt.events.KeyedEvent;

public class ActionItemEvent extends KeyedEvent
{
	static final long serialVersionUID = 1;

	public static final String RESOLVE = "RESOLVE";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";

	public ActionItemEvent(String eventType, ActionItem target)
	{
		super(eventType, target);
	}

	public static String generateEventKey(String eventType)
	{
		return KeyedEvent.generateEventKey(ActionItemEvent.class.getName(), eventType);
	}
}
