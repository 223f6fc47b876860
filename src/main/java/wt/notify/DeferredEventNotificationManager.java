package wt.notify;

import java.util.Iterator;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class DeferredEventNotificationManager {

	public void persistDeferredEventNotifications(StandardEventNotificationDelegate[] delegates, String eventKey) throws WTException {
		if (delegates == null)
			return;
		WTHashSet notifications = new WTHashSet(delegates.length);
		for (StandardEventNotificationDelegate delegate : delegates)
			if (delegate != null && delegate.getObjectID() != null)
				notifications.add(DeferredEventNotification.newDeferredEventNotification(delegate, eventKey));
		if (!notifications.isEmpty())
			PersistenceServerHelper.manager.insert(notifications);
	}

	public WTHashSet getDeferredEventNotifications(QueryKey[] targets) throws WTException {
		WTHashSet notifications = new WTHashSet();
		if (targets == null || targets.length == 0)
			return notifications;
		long[] ids = new long[targets.length];
		for (int i = 0; i < targets.length; i++)
			ids[i] = targets[i].getId();
		QuerySpec query = new QuerySpec(DeferredEventNotification.class);
		query.appendWhere(new SearchCondition(DeferredEventNotification.class, DeferredEventNotification.EVENT_TARGET_ID, ids), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(query); result.hasMoreElements();)
			notifications.add(result.nextElement());
		return notifications;
	}

	public void removeDeferredEventNotifications(QueryKey[] targets) throws WTException {
		removeDeferredEventNotifications(getDeferredEventNotifications(targets));
	}

	public void removeDeferredEventNotifications(WTHashSet notifications) throws WTException {
		for (Iterator i = notifications.persistableIterator(); i.hasNext();)
			PersistenceServerHelper.manager.remove((DeferredEventNotification) i.next());
	}
}
