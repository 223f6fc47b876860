package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.change2.ChangeActivityIfc;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EffChangeAudit extends WTObject implements Externalizable {

    static final long serialVersionUID = 1;

    public static final String AUTHORIZED_BY_REFERENCE = "authorizedByReference";

    ObjectReference authorizedByReference;

    public static EffChangeAudit newEffChangeAudit(ChangeActivityIfc authorizedBy) throws WTException, WTPropertyVetoException {
        EffChangeAudit audit = new EffChangeAudit();
        audit.initialize();
        audit.setAuthorizedByReference(authorizedBy == null ? null : ObjectReference.newObjectReference(authorizedBy));
        return audit;
    }

    public ObjectReference getAuthorizedByReference() {
        return authorizedByReference;
    }

    public void setAuthorizedByReference(ObjectReference authorizedByReference) throws WTPropertyVetoException {
        this.authorizedByReference = authorizedByReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(authorizedByReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        authorizedByReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(AUTHORIZED_BY_REFERENCE, authorizedByReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        authorizedByReference = (ObjectReference) input.readObject(AUTHORIZED_BY_REFERENCE, authorizedByReference, ObjectReference.class, true);
    }
}
