package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.audit.AuditRecord;
import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.WTException;

public abstract class AbstractAuditEventRecorder implements AuditEventRecorder, Externalizable {

    private static final String CLASSNAME = AbstractAuditEventRecorder.class.getName();

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final Logger logger = LogR.getLogger("wt.audit.configaudit");

    public void recordEvent(KeyedEvent event) throws WTException {
        persistEvent(event);
    }

    public void recordMultiObjectEvent(KeyedEvent event, WTCollection targets) throws WTException {
        persistMultiObjectEvent(event, targets);
    }

    protected abstract AuditRecord persistEvent(KeyedEvent event) throws WTException;

    protected abstract WTCollection persistMultiObjectEvent(KeyedEvent event, WTCollection targets) throws WTException;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(AbstractAuditEventRecorder recorder, ObjectInput input, long version, boolean skipNextVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        return true;
    }
}
