package wt.session;

import wt.events.KeyedEvent;
import wt.org.WTPrincipalReference;

public class SessionUserAuditEvent extends KeyedEvent
{
	public static final String LOGIN = "login";

	public SessionUserAuditEvent(String eventType, Object eventTarget) {
		super(eventType, eventTarget);
	}

	public WTPrincipalReference getPrincipalReference() {
		Object target = getEventTarget();
		return (target instanceof WTPrincipalReference) ? (WTPrincipalReference) target : null;
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(SessionUserAuditEvent.class, eventType);
	}
}
