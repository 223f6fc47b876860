package wt.audit.configaudit;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class NullAuditEventRecorder implements AuditEventRecorder {

    public void recordEvent(KeyedEvent event) throws WTException {
    }

    public void recordMultiObjectEvent(KeyedEvent event, WTCollection targets) throws WTException {
    }
}
