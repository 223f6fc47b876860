package wt.epm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMCADNamespace extends WTObject implements java.io.Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.epmResource";
    static final String CLASSNAME = EPMCADNamespace.class.getName();

    public static final String MASTER_REFERENCE = "masterReference";
    public static final String CONTEXT_REFERENCE = "contextReference";
    public static final String CADNAME = "CADName";

    ObjectReference masterReference;
    ObjectReference contextReference;
    String CADName;

    public ObjectReference getMasterReference() {
        return masterReference;
    }

    public wt.fc.Persistable getMaster() {
        return masterReference == null ? null : masterReference.getObject();
    }

    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
        this.masterReference = masterReference;
    }

    public ObjectReference getContextReference() {
        return contextReference;
    }

    public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException {
        this.contextReference = contextReference;
    }

    public String getCADName() {
        return CADName;
    }

    public void setCADName(String CADName) throws WTPropertyVetoException {
        this.CADName = CADName;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -3367521975306271049L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(CADName);
        output.writeObject(contextReference);
        output.writeObject(masterReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        CADName = (String) input.readObject();
        contextReference = (ObjectReference) input.readObject();
        masterReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CADNAME, CADName);
        output.writeObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        CADName = input.getString(CADNAME);
        contextReference = (ObjectReference) input.readObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
    }
}
