package wt.org;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTPropertyVetoException;

public class OrganizationServicesEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private String previousName;
    private String changeType;
    private WTCollection memberRefs;

    public OrganizationServicesEvent(String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public OrganizationServicesEvent(OrganizationServicesManager manager, String eventType, Object eventTarget) {
        super(eventType, eventTarget);
    }

    public void setPreviousName(String previousName) {
        this.previousName = previousName;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) throws WTPropertyVetoException {
        this.changeType = changeType;
    }

    public WTCollection getMemberRefs() {
        return memberRefs;
    }

    public void setMemberRefs(WTCollection memberRefs) throws WTPropertyVetoException {
        this.memberRefs = memberRefs;
    }

    public WTPrincipal getPrincipal() {
        Object target = getEventTarget();
        return (target instanceof WTPrincipal) ? (WTPrincipal) target : null;
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(OrganizationServicesEvent.class.getName(), eventType);
    }
}
