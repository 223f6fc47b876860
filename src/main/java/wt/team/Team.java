package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class Team extends WTRoleHolder2 implements AdHocControlled {

    static final long serialVersionUID = 1;

    String name;
    AclEntrySet entrySet;

    public String getName() {
        return name;
    }

    public String getIdentity() {
        return name;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(entrySet);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        entrySet = (AclEntrySet) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
    }
}
