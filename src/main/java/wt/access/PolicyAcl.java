package wt.access;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Locale;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class PolicyAcl extends WTObject {

    static final long serialVersionUID = 1;

    AccessSelector selector;
    AclEntrySet entrySet;

    public static PolicyAcl newPolicyAcl(AccessSelector selector) throws WTException {
        PolicyAcl acl = new PolicyAcl();
        acl.selector = selector;
        return acl;
    }

    public AccessSelector getSelector() {
        return selector;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public String getDisplay() {
        return selector + " " + (entrySet == null ? "[]" : entrySet.getDisplay(Locale.getDefault()));
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(selector);
        output.writeObject(entrySet);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        selector = (AccessSelector) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("selector", selector, AccessSelector.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        selector = (AccessSelector) input.readObject("selector", selector, AccessSelector.class, true);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
    }
}
