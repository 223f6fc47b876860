package wt.inf.sharing;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionReference;

public class SharedContainerMap extends WTObject implements AdHocControlled {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SharedContainerMap.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 6120733471963095483L;

    public static final String TARGET_CONTAINER_REF = "targetContainerRef";
    public static final String SOURCE_CONTAINER_REF = "sourceContainerRef";
    public static final String TARGET_FOLDER_REF = "targetFolderRef";
    public static final String SHARED_OBJECT_REF = "sharedObjectRef";
    public static final String SHARED_VERSION_REF = "sharedVersionRef";
    public static final String SHARED_MASTER_REF = "sharedMasterRef";
    public static final String BASELINE_MEMBER_REF = "baselineMemberRef";
    public static final String CREATOR_REF = "creatorRef";
    public static final String SHARE_KEY = "shareKey";
    public static final String SHARE_TYPE = "shareType";
    public static final String SHORTCUT = "shortcut";
    public static final String ENABLED = "enabled";
    public static final String LC_STATE = "lcState";
    public static final String ITERATION_ID = "iterationId";

    WTContainerRef targetContainerRef;
    WTContainerRef sourceContainerRef;
    ObjectReference targetFolderRef;
    ObjectReference sharedObjectRef;
    VersionReference sharedVersionRef;
    ObjectReference sharedMasterRef;
    ObjectReference baselineMemberRef;
    WTPrincipalReference creatorRef;
    long shareKey;
    int shareType;
    boolean shortcut;
    boolean enabled = true;
    State lcState;
    IterationIdentifier iterationId;
    AclEntrySet entrySet;
    transient Persistable shared;

    public static SharedContainerMap newSharedContainerMap() throws WTException {
        return new SharedContainerMap();
    }

    public SharedContainerMap copy(Persistable object) throws WTException {
        SharedContainerMap map = newSharedContainerMap();
        map.targetContainerRef = targetContainerRef;
        map.sourceContainerRef = sourceContainerRef;
        map.targetFolderRef = targetFolderRef;
        map.sharedMasterRef = sharedMasterRef;
        map.baselineMemberRef = baselineMemberRef;
        map.creatorRef = creatorRef;
        map.shareKey = shareKey;
        map.shareType = shareType;
        map.shortcut = shortcut;
        map.enabled = enabled;
        map.lcState = lcState;
        if (sharedVersionRef != null && object instanceof Iterated) {
            map.sharedVersionRef = VersionReference.newVersionReference((Iterated) object);
            map.iterationId = ((Iterated) object).getIterationInfo().getIdentifier();
        } else {
            map.sharedObjectRef = ObjectReference.newObjectReference(object);
        }
        return map;
    }

    public ShareKind getShareKind() {
        if (sharedVersionRef != null)
            return ShareKind.VERSION;
        if (sharedMasterRef != null)
            return lcState == null ? ShareKind.REVISION : ShareKind.STATE;
        return ShareKind.OBJECT;
    }

    public boolean isVersionShare() {
        return sharedVersionRef != null;
    }

    public boolean isRevisionShare() {
        return sharedMasterRef != null;
    }

    public WTContainerRef getTargetContainerRef() {
        return targetContainerRef;
    }

    public void setTargetContainerRef(WTContainerRef targetContainerRef) {
        this.targetContainerRef = targetContainerRef;
    }

    public WTContainerRef getSourceContainerRef() {
        return sourceContainerRef;
    }

    public void setSourceContainerRef(WTContainerRef sourceContainerRef) {
        this.sourceContainerRef = sourceContainerRef;
    }

    public ObjectReference getTargetFolderRef() {
        return targetFolderRef;
    }

    public void setTargetFolderRef(ObjectReference targetFolderRef) {
        this.targetFolderRef = targetFolderRef;
    }

    public ObjectReference getSharedObjectRef() {
        return sharedObjectRef;
    }

    public void setSharedObjectRef(ObjectReference sharedObjectRef) {
        this.sharedObjectRef = sharedObjectRef;
    }

    public VersionReference getSharedVersionRef() {
        return sharedVersionRef;
    }

    public void setSharedVersionRef(VersionReference sharedVersionRef) {
        this.sharedVersionRef = sharedVersionRef;
    }

    public ObjectReference getSharedMasterRef() {
        return sharedMasterRef;
    }

    public void setSharedMasterRef(ObjectReference sharedMasterRef) {
        this.sharedMasterRef = sharedMasterRef;
    }

    public WTPrincipalReference getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(WTPrincipalReference creatorRef) {
        this.creatorRef = creatorRef;
    }

    public long getShareKey() {
        return shareKey;
    }

    public void setShareKey(long shareKey) {
        this.shareKey = shareKey;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public void setShortcut(boolean shortcut) {
        this.shortcut = shortcut;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public State getLcState() {
        return lcState;
    }

    public void setLcState(State lcState) {
        this.lcState = lcState;
    }

    public void setIterationId(IterationIdentifier iterationId) {
        this.iterationId = iterationId;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public void setShared(Persistable shared) {
        this.shared = shared;
    }

    public Persistable getShared() {
        if (shared != null)
            return shared;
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
        output.writeObject(creatorRef);
        output.writeBoolean(enabled);
        output.writeObject(entrySet);
        output.writeObject(iterationId);
        output.writeObject(lcState == null ? null : lcState.toString());
        output.writeLong(shareKey);
        output.writeInt(shareType);
        output.writeObject(sharedMasterRef);
        output.writeObject(sharedObjectRef);
        output.writeObject(sharedVersionRef);
        output.writeBoolean(shortcut);
        output.writeObject(sourceContainerRef);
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
        creatorRef = (WTPrincipalReference) input.readObject();
        enabled = input.readBoolean();
        entrySet = (AclEntrySet) input.readObject();
        iterationId = (IterationIdentifier) input.readObject();
        lcState = toLcState((String) input.readObject());
        shareKey = input.readLong();
        shareType = input.readInt();
        sharedMasterRef = (ObjectReference) input.readObject();
        sharedObjectRef = (ObjectReference) input.readObject();
        sharedVersionRef = (VersionReference) input.readObject();
        shortcut = input.readBoolean();
        sourceContainerRef = (WTContainerRef) input.readObject();
        targetContainerRef = (WTContainerRef) input.readObject();
        targetFolderRef = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(BASELINE_MEMBER_REF, baselineMemberRef, ObjectReference.class, true);
        output.writeObject(CREATOR_REF, creatorRef, WTPrincipalReference.class, true);
        output.setBoolean(ENABLED, enabled);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
        output.writeObject(ITERATION_ID, iterationId, IterationIdentifier.class, true);
        output.setString(LC_STATE, lcState == null ? null : lcState.toString());
        output.setLong(SHARE_KEY, shareKey);
        output.setInt(SHARE_TYPE, shareType);
        output.writeObject(SHARED_MASTER_REF, sharedMasterRef, ObjectReference.class, true);
        output.writeObject(SHARED_OBJECT_REF, sharedObjectRef, ObjectReference.class, true);
        output.writeObject(SHARED_VERSION_REF, sharedVersionRef, VersionReference.class, true);
        output.setBoolean(SHORTCUT, shortcut);
        output.writeObject(SOURCE_CONTAINER_REF, sourceContainerRef, WTContainerRef.class, true);
        output.writeObject(TARGET_CONTAINER_REF, targetContainerRef, WTContainerRef.class, true);
        output.writeObject(TARGET_FOLDER_REF, targetFolderRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        baselineMemberRef = (ObjectReference) input.readObject(BASELINE_MEMBER_REF, baselineMemberRef, ObjectReference.class, true);
        creatorRef = (WTPrincipalReference) input.readObject(CREATOR_REF, creatorRef, WTPrincipalReference.class, true);
        enabled = input.getBoolean(ENABLED);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
        iterationId = (IterationIdentifier) input.readObject(ITERATION_ID, iterationId, IterationIdentifier.class, true);
        try {
            lcState = toLcState(input.getString(LC_STATE));
        } catch (IOException e) {
            throw new DatastoreException(e);
        }
        shareKey = input.getLong(SHARE_KEY);
        shareType = input.getInt(SHARE_TYPE);
        sharedMasterRef = (ObjectReference) input.readObject(SHARED_MASTER_REF, sharedMasterRef, ObjectReference.class, true);
        sharedObjectRef = (ObjectReference) input.readObject(SHARED_OBJECT_REF, sharedObjectRef, ObjectReference.class, true);
        sharedVersionRef = (VersionReference) input.readObject(SHARED_VERSION_REF, sharedVersionRef, VersionReference.class, true);
        shortcut = input.getBoolean(SHORTCUT);
        sourceContainerRef = (WTContainerRef) input.readObject(SOURCE_CONTAINER_REF, sourceContainerRef, WTContainerRef.class, true);
        targetContainerRef = (WTContainerRef) input.readObject(TARGET_CONTAINER_REF, targetContainerRef, WTContainerRef.class, true);
        targetFolderRef = (ObjectReference) input.readObject(TARGET_FOLDER_REF, targetFolderRef, ObjectReference.class, true);
    }

    private static State toLcState(String value) throws IOException {
        try {
            return value == null ? null : State.toState(value);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
    }
}
