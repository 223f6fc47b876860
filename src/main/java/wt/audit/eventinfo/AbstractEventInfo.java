package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.audit.AuditRecord;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractEventInfo extends WTObject implements EventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AbstractEventInfo.class.getName();

    public static final String DOMAIN_REF = "domainRef";
    public static final String INHERITED_DOMAIN = "inheritedDomain";

    private ObjectReference recordReference;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;

    public ObjectReference getRecordReference() {
        return recordReference;
    }

    public void setRecordReference(ObjectReference recordReference) throws WTPropertyVetoException {
        this.recordReference = recordReference;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    public AuditRecord getRecord() {
        return (recordReference == null) ? null : (AuditRecord) recordReference.getObject();
    }

    public void setRecord(AuditRecord record) throws WTPropertyVetoException {
        if (record == null) {
            recordReference = null;
            return;
        }
        ObjectReference reference = new ObjectReference();
        reference.setObject(record);
        recordReference = reference;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(recordReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        recordReference = (ObjectReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(RECORD_REFERENCE, recordReference, ObjectReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        recordReference = (ObjectReference) input.readObject(RECORD_REFERENCE, recordReference, ObjectReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
