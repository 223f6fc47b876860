package wt.notify.templateProcessor;

import wt.fc.ObjectReference;
import wt.notify.NotificationSubscription;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DigestNotificationData extends _DigestNotificationData {

	static final long serialVersionUID = 1;

	public static DigestNotificationData newDigestNotificationData() throws WTException {
		return new DigestNotificationData();
	}

	public NotificationSubscription getSubscription() {
		return (subscriptionReference == null) ? null : (NotificationSubscription) subscriptionReference.getObject();
	}

	public void setSubscription(NotificationSubscription subscription) throws WTException {
		try {
			setSubscriptionReference((subscription == null) ? null : ObjectReference.newObjectReference(subscription));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
