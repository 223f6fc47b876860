package wt.locks;

import wt.events.KeyedEvent;

public class LockServiceEvent extends KeyedEvent implements java.io.Serializable
{
	static final long serialVersionUID = 1;

	public static final String PRE_LOCK = "PRE_LOCK";
	public static final String POST_LOCK = "POST_LOCK";
	public static final String PRE_UNLOCK = "PRE_UNLOCK";
	public static final String POST_UNLOCK = "POST_UNLOCK";

	public LockServiceEvent(String eventType, Object eventTarget)
	{
		super(eventType, eventTarget);
	}

	public LockServiceEvent(LockService service, String eventType, Object eventTarget)
	{
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType)
	{
		return KeyedEvent.generateEventKey(LockServiceEvent.class.getName(), eventType);
	}
}
