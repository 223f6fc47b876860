package wt.workflow.engine;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class WfEventConfiguration implements Serializable
{
	static final long serialVersionUID = 1;

	private final Set<String> overdueActions = new HashSet<String>();
	private boolean notifyOnApproachingDeadline;
	private boolean notifyOnPastDeadline;
	private final Vector<String> customEvents = new Vector<String>();

	public boolean isOverdueAction(WfOverdueActionType action)
	{
		return overdueActions.contains(action.toString());
	}

	public void setOverdueAction(WfOverdueActionType action, boolean on)
	{
		if (on)
			overdueActions.add(action.toString());
		else
			overdueActions.remove(action.toString());
	}

	public boolean isNotifyOnApproachingDeadline()
	{
		return notifyOnApproachingDeadline;
	}

	public void setNotifyOnApproachingDeadline(boolean notify)
	{
		notifyOnApproachingDeadline = notify;
	}

	public boolean isNotifyOnPastDeadline()
	{
		return notifyOnPastDeadline;
	}

	public void setNotifyOnPastDeadline(boolean notify)
	{
		notifyOnPastDeadline = notify;
	}

	public Vector<String> getCustomEvents()
	{
		return new Vector<String>(customEvents);
	}

	public void setCustomEvents(Vector<String> events)
	{
		customEvents.clear();
		customEvents.addAll(events);
	}
}
