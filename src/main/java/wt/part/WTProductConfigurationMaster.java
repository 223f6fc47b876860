package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.configuration.BaselineConfigurationMaster;
import wt.configuration.ConfiguredMaster;
import wt.enterprise.Master;
import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTProductConfigurationMaster extends Master implements BaselineConfigurationMaster {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTProductConfigurationMaster.class.getName();

    public static final String CONFIGURATION_NAME = "configurationName";
    public static final String CONFIGURATION_FOR_REFERENCE = "configurationForReference";

    public static final long EXTERNALIZATION_VERSION_UID = 6125870733916412843L;

    private String configurationName;
    private ObjectReference configurationForReference;

    public static WTProductConfigurationMaster newWTProductConfigurationMaster() throws WTException {
        WTProductConfigurationMaster master = new WTProductConfigurationMaster();
        master.initialize();
        return master;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) throws WTPropertyVetoException {
        this.configurationName = configurationName;
    }

    public ObjectReference getConfigurationForReference() {
        return configurationForReference;
    }

    public void setConfigurationForReference(ObjectReference configurationForReference) throws WTPropertyVetoException {
        this.configurationForReference = configurationForReference;
    }

    public ConfiguredMaster getConfigurationFor() {
        return configurationForReference == null ? null : (ConfiguredMaster) configurationForReference.getObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(configurationName);
        output.writeObject(configurationForReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        configurationName = (String) input.readObject();
        configurationForReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CONFIGURATION_NAME, configurationName);
        output.writeObject(CONFIGURATION_FOR_REFERENCE, configurationForReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        configurationName = input.getString(CONFIGURATION_NAME);
        configurationForReference = (ObjectReference) input.readObject(CONFIGURATION_FOR_REFERENCE, configurationForReference, ObjectReference.class, true);
    }
}
