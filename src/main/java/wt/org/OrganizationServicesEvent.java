package wt.org;

import wt.events.KeyedEvent;

public class OrganizationServicesEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public OrganizationServicesEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public WTPrincipal getPrincipal() {
        Object target = getEventTarget();
        return (target instanceof WTPrincipal) ? (WTPrincipal) target : null;
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(OrganizationServicesEvent.class.getName(), eventType);
    }
}
