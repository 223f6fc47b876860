package wt.ixb.mapping;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _UfidMapping extends WTObject implements Externalizable {
    static final long serialVersionUID = 1;

    static final String CLASSNAME = UfidMapping.class.getName();

    public static final String LOCAL_UFID = "localUfid";
    public static final String BIRTH_UFID = "birthUfid";
    public static final String CONTAINER_ID = "containerId";

    String localUfid;
    String birthUfid;
    String containerId;

    public String getLocalUfid() {
        return localUfid;
    }

    public void setLocalUfid(String localUfid) throws WTPropertyVetoException {
        this.localUfid = localUfid;
    }

    public String getBirthUfid() {
        return birthUfid;
    }

    public void setBirthUfid(String birthUfid) throws WTPropertyVetoException {
        this.birthUfid = birthUfid;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) throws WTPropertyVetoException {
        this.containerId = containerId;
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -2871659301847740211L;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(localUfid);
        output.writeObject(birthUfid);
        output.writeObject(containerId);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        localUfid = (String) input.readObject();
        birthUfid = (String) input.readObject();
        containerId = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(LOCAL_UFID, localUfid);
        output.setString(BIRTH_UFID, birthUfid);
        output.setString(CONTAINER_ID, containerId);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        localUfid = input.getString(LOCAL_UFID);
        birthUfid = input.getString(BIRTH_UFID);
        containerId = input.getString(CONTAINER_ID);
    }
}
