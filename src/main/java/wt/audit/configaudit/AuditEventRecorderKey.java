package wt.audit.configaudit;

import java.io.Serializable;

public class AuditEventRecorderKey implements Serializable {

    static final long serialVersionUID = 1;

    private final String eventKey;
    private final String objectClass;

    public AuditEventRecorderKey(String eventKey) {
        this(eventKey, null);
    }

    public AuditEventRecorderKey(String eventKey, String objectClass) {
        this.eventKey = eventKey;
        this.objectClass = objectClass;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AuditEventRecorderKey))
            return false;
        AuditEventRecorderKey other = (AuditEventRecorderKey) obj;
        return same(eventKey, other.eventKey) && same(objectClass, other.objectClass);
    }

    public int hashCode() {
        return (eventKey == null ? 0 : eventKey.hashCode()) * 31 + (objectClass == null ? 0 : objectClass.hashCode());
    }

    public String toString() {
        return objectClass == null ? eventKey : eventKey + " [" + objectClass + "]";
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
