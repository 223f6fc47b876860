package wt.folder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class FolderingInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = FolderingInfo.class.getName();

    public static final String CABINET = "cabinet";
    public static final String PARENT_FOLDER = "parentFolder";

    public static final long EXTERNALIZATION_VERSION_UID = -2396541212871365734L;

    private CabinetReference cabinet;
    private SubFolderReference parentFolder;
    private transient Folder folder;
    private transient String location;

    public FolderingInfo() {
    }

    public static FolderingInfo newFolderingInfo() {
        return new FolderingInfo();
    }

    public static FolderingInfo newFolderingInfo(Folder folder) throws WTException {
        FolderingInfo info = new FolderingInfo();
        info.folder = folder;
        info.cabinet = folder.getCabinetReference();
        if (folder instanceof SubFolder)
            info.parentFolder = SubFolderReference.newSubFolderReference((SubFolder) folder);
        return info;
    }

    public static FolderingInfo newFolderingInfo(FolderingInfo source) {
        FolderingInfo info = new FolderingInfo();
        info.cabinet = source.cabinet;
        info.parentFolder = source.parentFolder;
        info.folder = source.folder;
        info.location = source.location;
        return info;
    }

    public CabinetReference getCabinet() {
        return cabinet;
    }

    public void setCabinet(CabinetReference cabinet) {
        this.cabinet = cabinet;
    }

    public SubFolderReference getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SubFolderReference parentFolder) {
        this.parentFolder = parentFolder;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(CLASSNAME);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(cabinet);
        output.writeObject(parentFolder);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        cabinet = (CabinetReference) input.readObject();
        parentFolder = (SubFolderReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(CABINET, cabinet, CabinetReference.class, true);
        output.writeObject(PARENT_FOLDER, parentFolder, SubFolderReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        cabinet = (CabinetReference) input.readObject(CABINET, cabinet, CabinetReference.class, true);
        parentFolder = (SubFolderReference) input.readObject(PARENT_FOLDER, parentFolder, SubFolderReference.class, true);
    }
}
