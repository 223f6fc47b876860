package wt.effectivity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.EffContext;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class WTProductInstance extends WTObject implements EffContext, Externalizable {

    static final long serialVersionUID = 1;

    public static final String SERIAL_NUMBER = "serialNumber";

    public static final String CONFIG_ITEM_REFERENCE = "configItemReference";

    String serialNumber;

    ObjectReference configItemReference;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) throws WTPropertyVetoException {
        this.serialNumber = serialNumber;
    }

    public ObjectReference getConfigItemReference() {
        return configItemReference;
    }

    public void setConfigItemReference(ObjectReference configItemReference) throws WTPropertyVetoException {
        this.configItemReference = configItemReference;
    }

    public String getIdentity() {
        return serialNumber == null ? super.getIdentity() : serialNumber;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(serialNumber);
        output.writeObject(configItemReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        serialNumber = (String) input.readObject();
        configItemReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SERIAL_NUMBER, serialNumber);
        output.writeObject(CONFIG_ITEM_REFERENCE, configItemReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        serialNumber = input.getString(SERIAL_NUMBER);
        configItemReference = (ObjectReference) input.readObject(CONFIG_ITEM_REFERENCE, configItemReference, ObjectReference.class, true);
    }
}
