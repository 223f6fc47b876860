package wt.notify.templateProcessor;

import wt.org.WTUser;
import wt.util.WTException;

public class DigestNotification extends _DigestNotification {

	static final long serialVersionUID = 1;

	public static DigestNotification newDigestNotification(WTUser recipient, DigestNotificationData notification) throws WTException {
		DigestNotification link = new DigestNotification();
		link.initialize(recipient, notification);
		return link;
	}
}
