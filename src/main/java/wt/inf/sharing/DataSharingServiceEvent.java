package wt.inf.sharing;

import java.util.Arrays;
import java.util.List;

import wt.events.KeyedEvent;
import wt.util.WTException;

public class DataSharingServiceEvent extends KeyedEvent
{
	static final long serialVersionUID = 1;

	private static final String CLASSNAME = DataSharingServiceEvent.class.getName();

	public static final String ADD_SHARE = "ADD_SHARE";
	public static final String REMOVE_SHARE = "REMOVE_SHARE";
	public static final String DISABLE_SHARE = "DISABLE_SHARE";
	public static final String ENABLE_SHARE = "ENABLE_SHARE";
	public static final String SWITCH_SHARE = "SWITCH_SHARE";
	public static final String SYNC_SHARE_PERM = "SYNC_SHARE_PERM";
	public static final String SYNC_REMOVE_SHARE_PERM = "SYNC_REMOVE_SHARE_PERM";

	private static final List<String> EVENT_TYPES = Arrays.asList(ADD_SHARE, REMOVE_SHARE, DISABLE_SHARE, ENABLE_SHARE, SWITCH_SHARE, SYNC_SHARE_PERM, SYNC_REMOVE_SHARE_PERM);

	public DataSharingServiceEvent(String eventType, Object eventTarget)
	{
		super(eventType, eventTarget);
	}

	public static String generateEventKey(String eventType)
	{
		return generateEventKey(CLASSNAME, eventType);
	}

	public static void checkEventType(String eventType) throws WTException
	{
		if (!EVENT_TYPES.contains(eventType))
			throw new WTException("Unknown data sharing event type: " + eventType);
	}
}
