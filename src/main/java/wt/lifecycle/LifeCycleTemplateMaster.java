package wt.lifecycle;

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

public class LifeCycleTemplateMaster extends WTObject implements Mastered, WTContained, Identified {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String ENABLED = "enabled";

    public static final long EXTERNALIZATION_VERSION_UID = 2981460153346012711L;

    private String name;
    private boolean enabled = true;
    private String series;
    private String description;
    private boolean routing;
    private String supportedClass;
    private WTContainerRef containerReference;

    public String getName() {
        return name;
    }

    public IdentificationObject getIdentificationObject() throws WTException {
        return LifeCycleTemplateMasterIdentity.newLifeCycleTemplateMasterIdentity(this);
    }

    public LifeCycleTemplate getLifeCycleTemplate() throws WTException {
        return LifeCycleHelper.service.getLatestIteration(this);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isRouting() {
        return routing;
    }

    public void setRouting(boolean routing) throws WTPropertyVetoException {
        this.routing = routing;
    }

    public String getSupportedClass() {
        return supportedClass;
    }

    public void setSupportedClass(String supportedClass) throws WTPropertyVetoException {
        this.supportedClass = supportedClass;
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

    public String getConceptualClassname() {
        return LifeCycleTemplateMaster.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeBoolean(enabled);
        output.writeObject(series);
        output.writeObject(containerReference);
        output.writeObject(description);
        output.writeBoolean(routing);
        output.writeObject(supportedClass);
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
        description = (String) input.readObject();
        routing = input.readBoolean();
        supportedClass = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setBoolean(ENABLED, enabled);
        output.setString(SERIES, series);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setString("description", description);
        output.setBoolean("routing", routing);
        output.setString("supportedClass", supportedClass);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        enabled = input.getBoolean(ENABLED);
        series = input.getString(SERIES);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        description = input.getString("description");
        routing = input.getBoolean("routing");
        supportedClass = input.getString("supportedClass");
    }
}
