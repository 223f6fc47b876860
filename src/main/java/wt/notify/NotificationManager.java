package wt.notify;

import java.util.Set;

import wt.fc.ObjectReference;
import wt.util.WTException;

public interface NotificationManager {

	void send(Notification notification) throws NotificationException, WTException;

	Set<EventCategoryInformation> getEventCategoriesInformation(String category) throws WTException;

	void createDigestSchedule(String digestSchedule, ObjectReference adminPartOrgContRef, String queueName, String queueHelperClass) throws WTException;
}
