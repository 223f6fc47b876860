package wt.fc.adminlock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;

public class AdministrativeLock implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;

    public static final String LOCK_TYPE = "lockType";

    private AdministrativeLockType lockType;

    public AdministrativeLockType getLockType() {
        return lockType;
    }

    public void setLockType(AdministrativeLockType lockType) {
        this.lockType = lockType;
    }

    public String getConceptualClassname() {
        return AdministrativeLock.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(lockType);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        lockType = (AdministrativeLockType) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(LOCK_TYPE, lockType == null ? null : lockType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(LOCK_TYPE);
        try {
            lockType = (value == null) ? null : AdministrativeLockType.toAdministrativeLockType(value);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
