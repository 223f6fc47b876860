package wt.inf.container;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _WTContainerFilter extends WTObject implements WTContained, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.inf.container.containerResource";
    static final String CLASSNAME = WTContainerFilter.class.getName();

    public static final String FILTER_TYPE = "filterType";

    String filterType;
    WTContainerRef containerReference;

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) throws WTPropertyVetoException {
        this.filterType = filterType;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return containerReference != null ? (WTContainer) containerReference.getObject() : null;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public String getContainerName() {
        return containerReference != null ? containerReference.getName() : null;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 5318462917530429184L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeObject(filterType);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WTContainerFilter) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("filterType", filterType);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        filterType = input.getString("filterType");
    }

    boolean readVersion5318462917530429184L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject();
        filterType = (String) input.readObject();
        return true;
    }

    protected boolean readVersion(WTContainerFilter thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion5318462917530429184L(input, version, superDone);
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
