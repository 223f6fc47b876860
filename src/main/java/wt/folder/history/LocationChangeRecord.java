package wt.folder.history;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class LocationChangeRecord extends WTObject {

    static final long serialVersionUID = 1;

    public static final String OBJECT_REFERENCE = "objectReference";
    public static final String OLD_LOCATION = "oldLocation";
    public static final String OLD_CONTAINER_NAME = "oldContainerName";

    public static final long EXTERNALIZATION_VERSION_UID = 7381902537448110265L;

    private ObjectReference objectReference;
    private String oldLocation;
    private String oldContainerName;

    public static LocationChangeRecord newLocationChangeRecord(Foldered foldered) throws WTException {
        LocationChangeRecord record = new LocationChangeRecord();
        record.objectReference = ObjectReference.newObjectReference(foldered);
        record.oldLocation = FolderHelper.getLocation(foldered);
        if (foldered instanceof WTContained)
            record.oldContainerName = ((WTContained) foldered).getContainerName();
        return record;
    }

    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public String getOldLocation() {
        return oldLocation;
    }

    public String getOldContainerName() {
        return oldContainerName;
    }

    public String getConceptualClassname() {
        return LocationChangeRecord.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(objectReference);
        output.writeObject(oldLocation);
        output.writeObject(oldContainerName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject();
        oldLocation = (String) input.readObject();
        oldContainerName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
        output.setString(OLD_LOCATION, oldLocation);
        output.setString(OLD_CONTAINER_NAME, oldContainerName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
        oldLocation = input.getString(OLD_LOCATION);
        oldContainerName = input.getString(OLD_CONTAINER_NAME);
    }
}
