package wt.ixb.tag;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _IxExistingObjectInfo extends WTObject implements Externalizable {
    static final long serialVersionUID = 1;

    static final String CLASSNAME = IxExistingObjectInfo.class.getName();

    public static final String CONTEXT = "context";
    public static final String SUB_CONTEXT = "subContext";
    public static final String OBJECT_KEY = "objectKey";
    public static final String OBJECT_VALUE = "objectValue";

    String context;
    String subContext;
    String objectKey;
    ObjectReference objectValue;

    public String getContext() {
        return context;
    }

    public String getSubContext() {
        return subContext;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public ObjectReference getObjectValue() {
        return objectValue;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4103562917365823041L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(context);
        output.writeObject(subContext);
        output.writeObject(objectKey);
        output.writeObject(objectValue);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        context = (String) input.readObject();
        subContext = (String) input.readObject();
        objectKey = (String) input.readObject();
        objectValue = (ObjectReference) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CONTEXT, context);
        output.setString(SUB_CONTEXT, subContext);
        output.setString(OBJECT_KEY, objectKey);
        output.writeObject(OBJECT_VALUE, objectValue, ObjectReference.class, true);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        context = input.getString(CONTEXT);
        subContext = input.getString(SUB_CONTEXT);
        objectKey = input.getString(OBJECT_KEY);
        objectValue = (ObjectReference) input.readObject(OBJECT_VALUE, objectValue, ObjectReference.class, true);
    }
}
