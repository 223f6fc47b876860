package wt.epm.supportingdata;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMApplicationType;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMSupportingData extends WTObject {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String OWNER_APPLICATION = "ownerApplication";
    public static final String HOLDER_REFERENCE = "holderReference";

    String name;
    EPMApplicationType ownerApplication;
    ObjectReference holderReference;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public EPMApplicationType getOwnerApplication() {
        return ownerApplication;
    }

    public void setOwnerApplication(EPMApplicationType ownerApplication) throws WTPropertyVetoException {
        this.ownerApplication = ownerApplication;
    }

    public ObjectReference getHolderReference() {
        return holderReference;
    }

    public EPMSupportingDataHolder getHolder() {
        return holderReference == null ? null : (EPMSupportingDataHolder) holderReference.getObject();
    }

    public void setHolder(EPMSupportingDataHolder holder) throws WTPropertyVetoException, WTException {
        holderReference = holder == null ? null : ObjectReference.newObjectReference(holder);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(ownerApplication == null ? null : ownerApplication.toString());
        output.writeObject(holderReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        String application = (String) input.readObject();
        ownerApplication = application == null ? null : EPMApplicationType.toEPMApplicationType(application);
        holderReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(OWNER_APPLICATION, ownerApplication == null ? null : ownerApplication.toString());
        output.writeObject(HOLDER_REFERENCE, holderReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        String application = input.getString(OWNER_APPLICATION);
        ownerApplication = application == null ? null : EPMApplicationType.toEPMApplicationType(application);
        holderReference = (ObjectReference) input.readObject(HOLDER_REFERENCE, holderReference, ObjectReference.class, true);
    }
}
