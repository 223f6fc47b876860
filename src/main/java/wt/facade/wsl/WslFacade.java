package wt.facade.wsl;

import java.util.List;

import wt.notify.DistributionList;
import wt.notify.Notification;
import wt.notify.NotificationSubscription;
import wt.services.ServiceFactory;
import wt.util.InstalledProperties;
import wt.util.WTException;

public abstract class WslFacade {

	public static boolean isInstalled() {
		return InstalledProperties.isInstalled("Windchill.WorkflowSocialLink");
	}

	public static WslFacade getInstance() {
		return ServiceFactory.getService(WslFacade.class);
	}

	public static boolean isWorkflowSocialLinkNotification(Notification notification) {
		return getInstance().isSocialLinkNotification(notification);
	}

	protected abstract boolean isSocialLinkNotification(Notification notification);

	public abstract Notification processWorkflowNotification(Notification notification) throws WTException;

	public abstract DistributionList processSubscriptionNotification(NotificationSubscription subscription, List delegates, DistributionList to, DistributionList cc, DistributionList bcc) throws WTException;
}
