package wt.inf.sharing;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.VersionReference;

public class SharedContainerMap extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SharedContainerMap.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 6120733471963095482L;

    public static final String TARGET_CONTAINER_REF = "targetContainerRef";
    public static final String TARGET_FOLDER_REF = "targetFolderRef";
    public static final String SHARED_OBJECT_REF = "sharedObjectRef";
    public static final String SHARED_VERSION_REF = "sharedVersionRef";
    public static final String BASELINE_MEMBER_REF = "baselineMemberRef";

    WTContainerRef targetContainerRef;
    ObjectReference targetFolderRef;
    ObjectReference sharedObjectRef;
    VersionReference sharedVersionRef;
    ObjectReference baselineMemberRef;

    public WTContainerRef getTargetContainerRef() {
        return targetContainerRef;
    }

    public ObjectReference getTargetFolderRef() {
        return targetFolderRef;
    }

    public void setTargetFolderRef(ObjectReference targetFolderRef) {
        this.targetFolderRef = targetFolderRef;
    }

    public VersionReference getSharedVersionRef() {
        return sharedVersionRef;
    }

    public Persistable getShared() {
        if (sharedObjectRef != null)
            return sharedObjectRef.getObject();
        return (sharedVersionRef == null) ? null : sharedVersionRef.getObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(baselineMemberRef);
        output.writeObject(sharedObjectRef);
        output.writeObject(sharedVersionRef);
        output.writeObject(targetContainerRef);
        output.writeObject(targetFolderRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long sUID = input.readLong();
        if (sUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        baselineMemberRef = (ObjectReference) input.readObject();
        sharedObjectRef = (ObjectReference) input.readObject();
        sharedVersionRef = (VersionReference) input.readObject();
        targetContainerRef = (WTContainerRef) input.readObject();
        targetFolderRef = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(BASELINE_MEMBER_REF, baselineMemberRef, ObjectReference.class, true);
        output.writeObject(SHARED_OBJECT_REF, sharedObjectRef, ObjectReference.class, true);
        output.writeObject(SHARED_VERSION_REF, sharedVersionRef, VersionReference.class, true);
        output.writeObject(TARGET_CONTAINER_REF, targetContainerRef, WTContainerRef.class, true);
        output.writeObject(TARGET_FOLDER_REF, targetFolderRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        baselineMemberRef = (ObjectReference) input.readObject(BASELINE_MEMBER_REF, baselineMemberRef, ObjectReference.class, true);
        sharedObjectRef = (ObjectReference) input.readObject(SHARED_OBJECT_REF, sharedObjectRef, ObjectReference.class, true);
        sharedVersionRef = (VersionReference) input.readObject(SHARED_VERSION_REF, sharedVersionRef, VersionReference.class, true);
        targetContainerRef = (WTContainerRef) input.readObject(TARGET_CONTAINER_REF, targetContainerRef, WTContainerRef.class, true);
        targetFolderRef = (ObjectReference) input.readObject(TARGET_FOLDER_REF, targetFolderRef, ObjectReference.class, true);
    }
}
