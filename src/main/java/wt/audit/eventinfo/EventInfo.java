package wt.audit.eventinfo;

import wt.admin.DomainAdministered;
import wt.audit.AuditRecord;
import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;

public interface EventInfo extends DomainAdministered {

    public static final String RECORD_REFERENCE = "recordReference";

    public ObjectReference getRecordReference();

    public AuditRecord getRecord();

    public void setRecord(AuditRecord record) throws WTPropertyVetoException;
}
