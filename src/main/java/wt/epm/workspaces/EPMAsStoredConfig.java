package wt.epm.workspaces;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;

public class EPMAsStoredConfig extends WTObject implements Baseline {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMAsStoredConfig.class.getName();

    public static final String CONFIGURATION_TYPE = "configurationType";
    public static final String DIRTY = "dirty";

    EPMConfigurationType configurationType;
    boolean dirty;

    public static EPMAsStoredConfig newEPMAsStoredConfig() {
        return new EPMAsStoredConfig();
    }

    public void setConfigurationType(EPMConfigurationType configurationType) throws WTPropertyVetoException {
        this.configurationType = configurationType;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(configurationType == null ? null : configurationType.toString());
        output.writeBoolean(dirty);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String type = (String) input.readObject();
        configurationType = type == null ? null : EPMConfigurationType.toEPMConfigurationType(type);
        dirty = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CONFIGURATION_TYPE, configurationType == null ? null : configurationType.toString());
        output.setBoolean(DIRTY, dirty);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String type = input.getString(CONFIGURATION_TYPE);
        configurationType = type == null ? null : EPMConfigurationType.toEPMConfigurationType(type);
        dirty = input.getBoolean(DIRTY);
    }
}
