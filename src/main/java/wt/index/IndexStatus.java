package wt.index;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class IndexStatus extends WTObject {

    static final long serialVersionUID = 1;

    public static final String STATUS = "status";
    public static final String INDEXED_OBJECT = "indexedObject";
    public static final String CORE_NAME = "coreName";

    String status;
    long indexedObject;
    String coreName;

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(status);
        output.writeLong(indexedObject);
        output.writeObject(coreName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        status = (String) input.readObject();
        indexedObject = input.readLong();
        coreName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(STATUS, status);
        output.setLong(INDEXED_OBJECT, indexedObject);
        output.setString(CORE_NAME, coreName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        status = input.getString(STATUS);
        indexedObject = input.getLong(INDEXED_OBJECT);
        coreName = input.getString(CORE_NAME);
    }

    public String getConceptualClassname() {
        return IndexStatus.class.getName();
    }
}
