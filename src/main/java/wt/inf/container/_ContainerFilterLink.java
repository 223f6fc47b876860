package wt.inf.container;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ContainerFilterLink extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.inf.container.containerResource";
    static final String CLASSNAME = ContainerFilterLink.class.getName();

    public static final String FILTER_ROLE = "filter";
    public static final String FILTERABLE_ROLE = "filterable";
    public static final String FILTERED = "filtered";

    boolean filtered;

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) throws WTPropertyVetoException {
        this.filtered = filtered;
    }

    public WTContainerFilter getFilter() {
        return (WTContainerFilter) getRoleAObject();
    }

    public void setFilter(WTContainerFilter filter) throws WTPropertyVetoException {
        setRoleAObject(filter);
    }

    public WTContainedFilterable getFilterable() {
        return (WTContainedFilterable) getRoleBObject();
    }

    public void setFilterable(WTContainedFilterable filterable) throws WTPropertyVetoException {
        setRoleBObject(filterable);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -2871530604682619914L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeBoolean(filtered);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((ContainerFilterLink) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean("filtered", filtered);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        filtered = input.getBoolean("filtered");
    }

    boolean readVersion_2871530604682619914L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        filtered = input.readBoolean();
        return true;
    }

    protected boolean readVersion(ContainerFilterLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_2871530604682619914L(input, version, superDone);
        boolean success = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
