package wt.org;

import java.io.Serializable;

import wt.fc.ObjectReference;

public class ElectronicIdentificationInfo implements Serializable {

    static final long serialVersionUID = 1;

    private final String oid;
    private final String fileName;
    private final String fileLocation;
    private final boolean active;
    private final String createdDate;
    private final ObjectReference reference;

    public ElectronicIdentificationInfo(String oid, String fileName, String fileLocation, boolean active, String createdDate,
            ObjectReference reference) {
        this.oid = oid;
        this.fileName = fileName;
        this.fileLocation = fileLocation;
        this.active = active;
        this.createdDate = createdDate;
        this.reference = reference;
    }

    public String getOid() {
        return oid;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public boolean isActive() {
        return active;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public ObjectReference getReference() {
        return reference;
    }
}
