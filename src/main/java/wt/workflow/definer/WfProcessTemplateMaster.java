package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public class WfProcessTemplateMaster extends WTObject implements Mastered, WTContained, WfProcessDefinition, Identified {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String ENABLED = "enabled";

    public static final long EXTERNALIZATION_VERSION_UID = 6283057412039177548L;

    private String name;
    private boolean enabled = true;
    private String series;
    private WTContainerRef containerReference;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) throws WTPropertyVetoException {
        this.series = series;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public String getContainerName() {
        return (containerReference == null) ? null : containerReference.getName();
    }

    public WfProcessTemplate getProcessTemplate() throws WTException {
        return WfDefinerHelper.service.getLatestIteration(this);
    }

    public IdentificationObject getIdentificationObject() throws WTException {
        return WfProcessTemplateMasterIdentity.newWfProcessTemplateMasterIdentity(this);
    }

    public String getConceptualClassname() {
        return WfProcessTemplateMaster.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeBoolean(enabled);
        output.writeObject(series);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        enabled = input.readBoolean();
        series = (String) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setBoolean(ENABLED, enabled);
        output.setString(SERIES, series);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        enabled = input.getBoolean(ENABLED);
        series = input.getString(SERIES);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }
}
