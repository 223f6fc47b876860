package wt.notify;

public class NotifySubscriptionTargetLink extends _NotifySubscriptionTargetLink {

	static final long serialVersionUID = 1;
}
